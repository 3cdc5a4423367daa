/*
 * Arms and disarms exact wake-up alarms that broadcast ACTION_FIRE to AlarmReceiver, and keeps
 * AlarmStore in step so that rescheduleAll can re-arm every stored future item later. Each alarm's
 * PendingIntent is rebuilt from its id through firePendingIntent, so schedule and cancel reach the
 * same system alarm when the id matches. Past-due items found while rescheduling are dropped from
 * the store and may be reported as missed.
 */
package cz.cybevex.kalendar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * Schedules Kalendar alarms through the platform alarm manager.
 * Scheduled items are kept in {@link AlarmStore} so they can be rescheduled later.
 */
public final class AlarmScheduler {
    public static final String ACTION_FIRE = "cz.cybevex.kalendar.ALARM_FIRE";
    public static final String EXTRA_ALARM_ID = "alarm_id";

    private static final String TAG = "AlarmScheduler";

    private AlarmScheduler() {}

    public static boolean canScheduleExact(Context context) {
        // Before Android 12, exact alarms need no runtime grant, so the check passes without
        // asking the alarm manager.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        return manager != null && manager.canScheduleExactAlarms();
    }

    public static void schedule(Context context, AlarmStore.Item item) {
        if (item == null || item.id == null || item.id.isEmpty()) return;
        long now = System.currentTimeMillis();
        if (item.triggerAtMs <= now) {
            Log.w(TAG, "skip past alarm " + item.id);
            return;
        }
        // The item is stored before arming, so it stays in the store even when the alarm manager
        // is missing or exact scheduling is refused.
        AlarmStore.upsert(context, item);

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) return;
        PendingIntent pi = firePendingIntent(context, item.id);
        try {
            // Exact alarms may be denied by the system; the SecurityException is logged.
            manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, item.triggerAtMs, pi);
            Log.i(TAG, "scheduled " + item.id + " at " + item.triggerAtMs);
        } catch (SecurityException e) {
            Log.e(TAG, "exact alarm denied for " + item.id, e);
        }
    }

    public static void cancel(Context context, String alarmId) {
        if (alarmId == null || alarmId.isEmpty()) return;
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The system matches PendingIntents by request code, component and action, not by extras,
        // so rebuilding one for the same id cancels the alarm that schedule set.
        if (manager != null) manager.cancel(firePendingIntent(context, alarmId));
        AlarmStore.remove(context, alarmId);
        Log.i(TAG, "cancelled " + alarmId);
    }

    public static void cancelAll(Context context) {
        for (AlarmStore.Item item : AlarmStore.list(context)) {
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (manager != null) manager.cancel(firePendingIntent(context, item.id));
        }
        AlarmStore.clear(context);
        Log.i(TAG, "cancelled all");
    }

    public static void rescheduleAll(Context context) {
        long now = System.currentTimeMillis();
        for (AlarmStore.Item item : AlarmStore.list(context)) {
            // Past-due items are removed rather than re-armed; only those that MissedAlarmNotifier
            // judges recent produce a notice.
            if (item.triggerAtMs <= now) {
                AlarmStore.remove(context, item.id);
                if (MissedAlarmNotifier.isRecent(item, now)) {
                    MissedAlarmNotifier.notifyMissed(context, item);
                }
                continue;
            }
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (manager == null) continue;
            PendingIntent pi = firePendingIntent(context, item.id);
            try {
                manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, item.triggerAtMs, pi);
            } catch (SecurityException e) {
                Log.e(TAG, "reschedule denied " + item.id, e);
            }
        }
    }

    private static PendingIntent firePendingIntent(Context context, String alarmId) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(ACTION_FIRE);
        intent.putExtra(EXTRA_ALARM_ID, alarmId);
        // The request code comes from the id's hash, which tells apart ids with different hashes;
        // FLAG_UPDATE_CURRENT refreshes the extras when the same id is scheduled again.
        int code = AlarmStore.requestCode(alarmId);
        return PendingIntent.getBroadcast(
            context.getApplicationContext(), code, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
