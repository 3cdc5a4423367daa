package cz.cybevex.kalendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the morning and event-boundary refresh alarms of {@link WidgetRefreshScheduler}. */
public class WidgetRefreshReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !WidgetRefreshScheduler.ACTION_REFRESH.equals(intent.getAction())) return;
        // The feed sync runs in the background when due; the widgets are redrawn now, which also
        // arms the next boundary alarm.
        WidgetFeedSync.enqueueIfDue(context);
        WidgetRefreshScheduler.refreshNow(context);
    }
}
