/*
 * Keeps the home-screen widgets refreshed through WorkManager and AlarmManager: a periodic job
 * every 30 minutes, a one-shot job just after midnight, a daily inexact alarm at 6:30, and an
 * alarm or job at the next boundary reported by WidgetHelper. Alarms broadcast ACTION_REFRESH to
 * WidgetRefreshReceiver through PendingIntents told apart only by request code. Rebuilding the
 * same PendingIntent lets cancel match and remove them. When neither widget provider has an
 * instance, scheduling calls cancel everything instead of adding work.
 */
package cz.cybevex.kalendar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/** Plánování osvěžení widgetů: po půlnoci, ráno, periodicky a na hranicích událostí. */
public final class WidgetRefreshScheduler {

    /**
     * Set as the action on both alarm broadcasts built by refreshPendingIntent.
     */
    public static final String ACTION_REFRESH = "cz.cybevex.kalendar.WIDGET_REFRESH";

    /**
     * Unique work names: enqueuing under the same name applies the KEEP or REPLACE policy instead
     * of adding a second job, and cancel removes the jobs by these names.
     */
    private static final String WORK_PERIODIC = "cz.cybevex.kalendar.widget.refresh.periodic";
    private static final String WORK_MIDNIGHT = "cz.cybevex.kalendar.widget.refresh.midnight";
    private static final String WORK_BOUNDARY = "cz.cybevex.kalendar.widget.refresh.boundary";
    /**
     * Distinct request codes keep the morning and boundary PendingIntents separate. With equal
     * codes, the identical intents would resolve to one PendingIntent, so setting or cancelling
     * one alarm would also hit the other.
     */
    private static final int MORNING_REQUEST_CODE = 71001;
    private static final int BOUNDARY_REQUEST_CODE = 71002;
    private static final int MORNING_HOUR = 6;
    private static final int MORNING_MINUTE = 30;

    private WidgetRefreshScheduler() {}

    public static boolean hasWidgets(Context context) {
        AppWidgetManager awm = AppWidgetManager.getInstance(context);
        // True if either the full or the compact widget provider has at least one placed instance.
        return awm.getAppWidgetIds(new ComponentName(context, CalendarWidget.class)).length > 0
                || awm.getAppWidgetIds(new ComponentName(context, CalendarWidgetCompact.class)).length > 0;
    }

    /** Zajistí periodické i denní osvěžení; bez widgetů vše zruší. */
    public static void ensureScheduled(Context context) {
        Context appContext = context.getApplicationContext();
        if (!hasWidgets(appContext)) {
            cancel(appContext);
            return;
        }
        try {
            // A 30-minute period with a 15-minute flex lets each run fall anywhere in the last 15
            // minutes of its window. KEEP leaves an existing schedule untouched, so repeated calls
            // do not restart the period.
            PeriodicWorkRequest periodic = new PeriodicWorkRequest.Builder(
                    WidgetRefreshWorker.class, 30, TimeUnit.MINUTES,
                    15, TimeUnit.MINUTES).build();
            WorkManager.getInstance(appContext).enqueueUniquePeriodicWork(
                    WORK_PERIODIC, ExistingPeriodicWorkPolicy.KEEP, periodic);
            // This shares the try with the periodic enqueue, so an exception there also skips the
            // midnight job. The alarms below are set in either case.
            scheduleMidnightRefresh(appContext);
        } catch (Exception ignored) {
        }
        scheduleMorningAlarm(appContext);
        scheduleNextBoundary(appContext);
    }

    /** Naplánuje jednorázové osvěžení krátce po půlnoci. */
    public static void scheduleMidnightRefresh(Context context) {
        Context appContext = context.getApplicationContext();
        if (!hasWidgets(appContext)) return;
        try {
            // The delay targets 00:01. REPLACE discards any pending midnight job, so the most
            // recent call's delay is the one that counts.
            long delay = millisUntilNext(0, 1);
            OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(WidgetRefreshWorker.class)
                    .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                    .build();
            WorkManager.getInstance(appContext).enqueueUniqueWork(
                    WORK_MIDNIGHT, ExistingWorkPolicy.REPLACE, work);
        } catch (Exception ignored) {
        }
    }

    /** Zruší všechny naplánované práce a budíky osvěžení. */
    public static void cancel(Context context) {
        Context appContext = context.getApplicationContext();
        try {
            WorkManager wm = WorkManager.getInstance(appContext);
            wm.cancelUniqueWork(WORK_PERIODIC);
            wm.cancelUniqueWork(WORK_MIDNIGHT);
            wm.cancelUniqueWork(WORK_BOUNDARY);
            WidgetFeedSync.cancel(appContext);
        } catch (Exception ignored) {}
        AlarmManager am = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            // Cancelling works because refreshPendingIntent rebuilds an equal PendingIntent, with
            // the same receiver, action and request code, as the one used when setting.
            am.cancel(morningPendingIntent(appContext));
            am.cancel(boundaryPendingIntent(appContext));
        }
    }

    /** Naplánuje osvěžení na nejbližší hranici; bez možnosti budíku přes WorkManager. */
    public static void scheduleNextBoundary(Context context) {
        Context appContext = context.getApplicationContext();
        AlarmManager am = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        // The previous boundary alarm and job are cleared first, so at most one boundary refresh
        // is pending. If the widgets are gone, the method returns right after clearing.
        if (am != null) am.cancel(boundaryPendingIntent(appContext));
        try {
            WorkManager.getInstance(appContext).cancelUniqueWork(WORK_BOUNDARY);
        } catch (Exception ignored) {}
        if (!hasWidgets(appContext)) return;
        long boundaryAt = WidgetHelper.nextWidgetRefreshAt(appContext);
        // A non-positive value means there is no upcoming boundary, so nothing new is scheduled.
        if (boundaryAt <= 0) return;
        // Only the WorkManager fallback uses this delay. It is floored at 5 s, so a boundary
        // already 2 s in the past gives 5000 ms instead of a negative delay.
        long delay = Math.max(5_000, boundaryAt - System.currentTimeMillis());
        PendingIntent intent = boundaryPendingIntent(appContext);
        if (am != null) {
            try {
                // Below Android 12 (S), exact alarms need no permission. From S on, they are used
                // only if canScheduleExactAlarms allows it; otherwise a while-idle alarm that may
                // fire late is set.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()) {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, boundaryAt, intent);
                } else {
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, boundaryAt, intent);
                }
                // Returning here means the WorkManager fallback runs only when AlarmManager is
                // unavailable or setting the alarm threw SecurityException.
                return;
            } catch (SecurityException ignored) {
                // Fallback přes WorkManager níže.
            }
        }
        try {
            OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(WidgetRefreshWorker.class)
                    .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                    .build();
            WorkManager.getInstance(appContext).enqueueUniqueWork(
                    WORK_BOUNDARY, ExistingWorkPolicy.REPLACE, work);
        } catch (Exception ignored) {}
    }

    /** Okamžité osvěžení všech widgetů. */
    public static void refreshNow(Context context) {
        WidgetHelper.updateAllWidgets(context.getApplicationContext());
    }

    private static void scheduleMorningAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        PendingIntent pi = morningPendingIntent(context);
        // RTC does not wake the device, so the alarm is delivered at the next wake after 6:30. It
        // repeats roughly daily from the first occurrence.
        am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis()
                + millisUntilNext(MORNING_HOUR, MORNING_MINUTE),
                AlarmManager.INTERVAL_DAY, pi);
    }

    private static PendingIntent morningPendingIntent(Context context) {
        return refreshPendingIntent(context, MORNING_REQUEST_CODE);
    }

    private static PendingIntent boundaryPendingIntent(Context context) {
        return refreshPendingIntent(context, BOUNDARY_REQUEST_CODE);
    }

    private static PendingIntent refreshPendingIntent(Context context, int requestCode) {
        Intent intent = new Intent(context, WidgetRefreshReceiver.class);
        intent.setAction(ACTION_REFRESH);
        return PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static long millisUntilNext(int hour, int minute) {
        Calendar target = Calendar.getInstance();
        target.set(Calendar.HOUR_OF_DAY, hour);
        target.set(Calendar.MINUTE, minute);
        target.set(Calendar.SECOND, 0);
        target.set(Calendar.MILLISECOND, 0);
        // A 15 s margin pushes targets that are too close to tomorrow. For example, at 06:29:50
        // the 06:30 target is 10 s away, so the result is about 24 h.
        if (target.getTimeInMillis() <= System.currentTimeMillis() + 15_000) {
            target.add(Calendar.DAY_OF_YEAR, 1);
        }
        return target.getTimeInMillis() - System.currentTimeMillis();
    }
}
