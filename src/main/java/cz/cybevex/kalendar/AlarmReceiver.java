/*
 * Handles the exact-alarm broadcast by looking up the stored item for the alarm id and removing it
 * from AlarmStore. Quiet items go to QuietReminderNotifier. For the rest, it wakes the screen,
 * starts AlarmService and opens AlarmActivity with the item's data. Both intents use the extras
 * keys that AlarmActivity.readExtras reads.
 */
package cz.cybevex.kalendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

/**
 * Exact-alarm delivery. Posts a quiet reminder, or brings up the loud service + fullscreen.
 */
public class AlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "AlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        // Only the fire action is handled. Any other intent, or one without an alarm id, is
        // ignored.
        if (!"cz.cybevex.kalendar.ALARM_FIRE".equals(intent.getAction())) return;
        String id = intent.getStringExtra("alarm_id");
        if (id == null || id.isEmpty()) {
            Log.w(TAG, "missing alarm id");
            return;
        }
        AlarmStore.Item item = AlarmStore.get(context, id);
        if (item == null) {
            Log.w(TAG, "unknown alarm " + id);
            return;
        }
        // Removal happens before delivery, so a second broadcast for the same id finds no item and
        // is dropped as unknown.
        AlarmStore.remove(context, id);

        if (item.quiet) {
            // Quiet reminder: no loud service, no fullscreen activity.
            QuietReminderNotifier.show(context, item);
            return;
        }

        wakeScreen(context);

        Intent svc = new Intent(context, AlarmService.class);
        svc.setAction("cz.cybevex.kalendar.ALARM_SERVICE_START");
        svc.putExtra("alarm_id", id);
        svc.putExtra("title", item.title);
        svc.putExtra("body", item.body);
        svc.putExtra("event_id", item.eventId);
        svc.putExtra("day_key", item.dayKey);
        svc.putExtra("slot", item.slot);
        try {
            // API 26 and up need startForegroundService here. A failure is only logged, so the
            // activity below still opens.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(svc);
            } else {
                context.startService(svc);
            }
        } catch (Exception e) {
            Log.e(TAG, "start service failed", e);
        }

        Intent activity = new Intent(context, AlarmActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, an AlarmActivity already on top gets the new alarm
        // through onNewIntent instead of opening a second copy. NO_USER_ACTION marks the launch as
        // not caused by the user, so the covered activity gets no onUserLeaveHint.
        activity.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NO_USER_ACTION
        );
        activity.putExtra("alarm_id", id);
        activity.putExtra("title", item.title);
        activity.putExtra("body", item.body);
        activity.putExtra("event_id", item.eventId);
        activity.putExtra("day_key", item.dayKey);
        activity.putExtra("slot", item.slot);
        try {
            context.startActivity(activity);
        } catch (Exception e) {
            Log.e(TAG, "start activity failed", e);
        }
    }

    /**
     * Turns the screen on at full brightness. No reference to the lock is kept, so it ends only by
     * its 30 000 ms timeout, and ON_AFTER_RELEASE keeps the screen on briefly after that.
     */
    private static void wakeScreen(Context context) {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm == null) return;
            //noinspection deprecation
            PowerManager.WakeLock wlock = pm.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | PowerManager.ON_AFTER_RELEASE,
                    "kalendar:alarm"
            );
            wlock.acquire(30_000L);
        } catch (Exception e) {
            Log.w(TAG, "wake screen failed", e);
        }
    }
}
