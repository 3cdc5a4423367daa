/*
 * Runs AlarmSync.sync as WorkManager work; any exception is logged and reported as retry, so
 * WorkManager reruns the sync later with backoff instead of treating it as done.
 */
package cz.cybevex.kalendar;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class AlarmSyncWorker extends Worker {
    private static final String TAG = "AlarmSyncWorker";

    public AlarmSyncWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        try {
            AlarmSync.sync(getApplicationContext());
            return Result.success();
        } catch (Exception e) {
            Log.w(TAG, "alarm sync failed", e);
            return Result.retry();
        }
    }
}
