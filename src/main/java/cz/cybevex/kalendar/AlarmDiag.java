/*
 * Keeps the latest ring and the latest display of an alarm in private shared preferences. Each
 * record holds an id, a time in epoch milliseconds and whether the keyguard was locked. Each mark
 * call overwrites the previous record of its kind. read hands the same preferences to
 * AlarmModule.getAlarmDiag.
 */
package cz.cybevex.kalendar;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;

/** Lightweight lockscreen diagnostics for alarm delivery. */
final class AlarmDiag {

    private static final String PREFS = "cz.cybevex.kalendar.alarm_diag";

    private AlarmDiag() {
    }

    private static SharedPreferences prefs(Context context) {
        // The application context makes every caller reach the same preferences file.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static boolean keyguardLocked(Context context) {
        KeyguardManager km =
                (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return km != null && km.isKeyguardLocked();
    }

    static void markRang(Context context, String alarmId) {
        // A null id is stored as "". apply writes in the background, so this returns without
        // waiting for the write.
        prefs(context)
                .edit()
                .putString("rang_id", alarmId == null ? "" : alarmId)
                .putLong("rang_at", System.currentTimeMillis())
                .putBoolean("rang_locked", keyguardLocked(context))
                .apply();
    }

    static void markShown(Context context, String alarmId) {
        prefs(context)
                .edit()
                .putString("shown_id", alarmId == null ? "" : alarmId)
                .putLong("shown_at", System.currentTimeMillis())
                .putBoolean("shown_locked", keyguardLocked(context))
                .apply();
    }

    static SharedPreferences read(Context context) {
        return prefs(context);
    }
}
