/*
 * Keeps background alarm syncs queued through WorkManager: one unique periodic job and one unique
 * on-demand job, both running AlarmSyncWorker under separate names, so either can be requested
 * repeatedly without piling up duplicates.
 */
package cz.cybevex.kalendar;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public final class AlarmSyncScheduler {
    private static final String WORK_NOW = "cz.cybevex.kalendar.alarm.sync.now";
    private static final String WORK_PERIODIC = "cz.cybevex.kalendar.alarm.sync.periodic";

    private AlarmSyncScheduler() {}

    public static void ensureScheduled(Context context) {
        try {
            // Every 30 minutes with a 15-minute flex window.
            PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(
                    AlarmSyncWorker.class, 30, TimeUnit.MINUTES, 15, TimeUnit.MINUTES).build();
            // KEEP leaves an already-enqueued periodic job and its timing untouched, so calling
            // this often does not restart the 30-minute cycle.
            WorkManager.getInstance(context.getApplicationContext())
                    .enqueueUniquePeriodicWork(WORK_PERIODIC, ExistingPeriodicWorkPolicy.KEEP, req);
        } catch (Exception ignored) {
        }
    }

    /** Runs a sync right away, replacing a pending one-time sync. */
    public static void enqueueNow(Context context) {
        try {
            OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(AlarmSyncWorker.class).build();
            // REPLACE cancels a pending or running one-time sync of this name before enqueuing the
            // new one; WorkManager exceptions are swallowed so the caller carries on.
            WorkManager.getInstance(context.getApplicationContext())
                    .enqueueUniqueWork(WORK_NOW, ExistingWorkPolicy.REPLACE, req);
        } catch (Exception ignored) {
        }
    }
}
