/*
 * Runs for every WorkManager job this scheduler enqueues. With no widgets left, it cancels all
 * refresh scheduling. Otherwise it pulls the feed if due, redraws every widget and re-arms the
 * midnight job, reporting success on both paths.
 */
package cz.cybevex.kalendar;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

/** Stáhne feed, je-li čas, a překreslí widgety. */
public class WidgetRefreshWorker extends Worker {

    public WidgetRefreshWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        if (!WidgetRefreshScheduler.hasWidgets(context)) {
            WidgetRefreshScheduler.cancel(context);
            return Result.success();
        }
        WidgetFeedSync.pullIfDue(context);
        WidgetHelper.updateAllWidgets(context);
        // The midnight job is one-shot, so re-enqueuing it here sets up the next night's run.
        // Because of REPLACE, periodic and boundary runs also reset its delay to the coming 00:01.
        WidgetRefreshScheduler.scheduleMidnightRefresh(context);
        return Result.success();
    }
}
