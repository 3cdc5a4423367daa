/*
 * Runs a ringing alarm as a foreground service: a start intent carries the alarm's id, title,
 * body, event id, day key and slot, which are kept in fields, shown in an ongoing full-screen
 * notification and used to start a looping alarm-stream sound that fades in, plus repeating
 * vibration. The notification's stop and snooze actions come back to onStartCommand as ACTION_STOP
 * and ACTION_SNOOZE; snooze turns the current fields into a new AlarmStore item scheduled through
 * AlarmScheduler. A five-minute timeout on the main-thread handler silences an unattended ring,
 * records it with MissedAlarmNotifier and broadcasts ACTION_SILENCED. Every stop path goes through
 * stopPlayback.
 */
package cz.cybevex.kalendar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * Foreground alarm owner: sound + vibration + notification + full-screen activity trigger.
 */
public class AlarmService extends Service {
    public static final String ACTION_START  = "cz.cybevex.kalendar.ALARM_SERVICE_START";
    public static final String ACTION_STOP   = "cz.cybevex.kalendar.ALARM_SERVICE_STOP";
    public static final String ACTION_SNOOZE = "cz.cybevex.kalendar.ALARM_SERVICE_SNOOZE";
    /** Broadcast within the app when an unattended ring has been silenced by the timeout. */
    public static final String ACTION_SILENCED = "cz.cybevex.kalendar.ALARM_SILENCED";

    public static final String EXTRA_TITLE    = "title";
    public static final String EXTRA_BODY     = "body";
    public static final String EXTRA_EVENT_ID = "event_id";
    public static final String EXTRA_DAY_KEY  = "day_key";
    public static final String EXTRA_SLOT     = "slot";
    public static final String EXTRA_SNOOZE_MINUTES = "snooze_minutes";

    private static final String TAG = "AlarmService";
    private static final int NOTIFICATION_ID = 91001;
    public static final String CHANNEL_ID = "calendar_alarms_v2";
    /**
     * Five minutes, 300000 ms, counted from the start of ringing before autoSilence fires.
     */
    private static final long RING_LIMIT_MS = 5L * 60L * 1000L;
    private static final long FADE_IN_MS = 15_000L;
    /**
     * With a 15000 ms fade and 400 ms steps, the volume is adjusted about 38 times before it
     * reaches full.
     */
    private static final long FADE_STEP_MS = 400L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private Vibrator vibrator;
    private String alarmId;
    private String title;
    private String body;
    private int eventId;
    private String dayKey;
    private int slot;
    /**
     * Wall-clock time when ringing began; it is reset once the player is prepared, so the fade
     * starts from audible playback, and it becomes the missed alarm's trigger time.
     */
    private long ringStartedAt;

    private final Runnable fadeStep = new Runnable() {
        @Override public void run() {
            MediaPlayer mp = player;
            if (mp == null) return;
            // p is the fade fraction, capped at 1, and v is p squared: at 7.5 s p is 0.5 and the
            // volume is 0.25, reaching 1.0 at 15 s.
            float p = Math.min(1f, (System.currentTimeMillis() - ringStartedAt) / (float) FADE_IN_MS);
            float v = p * p;  // quadratic ramp: quiet at first, never jarring at the end
            try { mp.setVolume(v, v); } catch (Exception ignored) {}
            // The step reposts itself until full volume; stopPlayback removes pending steps and
            // sets player to null, which ends the chain.
            if (p < 1f) handler.postDelayed(this, FADE_STEP_MS);
        }
    };

    // No alarm rings forever: an unattended alarm stops itself and becomes a missed alarm.
    private final Runnable autoSilence = this::silenceUnattended;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system recreates this sticky service after killing it;
        // with no alarm data there is nothing to ring, so the service ends.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        if (ACTION_STOP.equals(action)) {
            stopAlarm(false);
            return START_NOT_STICKY;
        }
        if (ACTION_SNOOZE.equals(action)) {
            // Extras are read first, so the snoozed item carries the alarm data even if this
            // instance was started only for the snooze; absent extras keep the current field
            // values.
            readAlarmExtras(intent);
            snooze(intent.getIntExtra(EXTRA_SNOOZE_MINUTES, 5));
            return START_NOT_STICKY;
        }

        readAlarmExtras(intent);
        ensureChannel();
        Notification notification = buildNotification();
        try {
            // On Android 10 and later the foreground type is declared as media playback to match
            // the sound played here; if that call throws, it is retried without a type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (Exception e) {
            Log.e(TAG, "startForeground failed", e);
            startForeground(NOTIFICATION_ID, notification);
        }
        startSoundAndVibrate();
        AlarmDiag.markRang(this, alarmId);
        // START_STICKY lets the system recreate the service after it is killed; that start has a
        // null intent and ends at the check above.
        return START_STICKY;
    }

    private void readAlarmExtras(Intent intent) {
        // Each field is overwritten only when its extra is present, so intents with partial data
        // keep earlier values from the same service instance.
        if (intent.hasExtra(AlarmScheduler.EXTRA_ALARM_ID)) alarmId = intent.getStringExtra(AlarmScheduler.EXTRA_ALARM_ID);
        if (intent.hasExtra(EXTRA_TITLE)) title = intent.getStringExtra(EXTRA_TITLE);
        if (intent.hasExtra(EXTRA_BODY)) body = intent.getStringExtra(EXTRA_BODY);
        if (intent.hasExtra(EXTRA_EVENT_ID)) eventId = intent.getIntExtra(EXTRA_EVENT_ID, 0);
        if (intent.hasExtra(EXTRA_DAY_KEY)) dayKey = intent.getStringExtra(EXTRA_DAY_KEY);
        if (intent.hasExtra(EXTRA_SLOT)) slot = intent.getIntExtra(EXTRA_SLOT, 1);
        // The defaults make title, body, dayKey and alarmId non-null, which buildNotification and
        // snooze rely on; an empty id becomes the fixed id active.
        if (title == null || title.isEmpty()) title = getString(R.string.alarm_default_title);
        if (body == null) body = "";
        if (dayKey == null) dayKey = "";
        if (alarmId == null || alarmId.isEmpty()) alarmId = "active";
    }

    private void ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        // A channel's settings cannot be changed in place, so the legacy channel id is removed
        // and a new one is used.
        try { manager.deleteNotificationChannel("calendar_alarms"); } catch (Exception ignored) {}
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            getString(R.string.alarm_channel_name),
            NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(getString(R.string.alarm_channel_desc));
        // Sound + vibration belong to the foreground service so the user can understand and stop
        // them explicitly from the service actions.
        channel.enableVibration(false);
        channel.setSound(null, null);
        channel.setBypassDnd(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(channel);
    }

    @SuppressWarnings("deprecation")
    private Notification buildNotification() {
        Intent activity = new Intent(this, AlarmActivity.class);
        activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.putExtra(AlarmScheduler.EXTRA_ALARM_ID, alarmId);
        activity.putExtra(EXTRA_TITLE, title);
        activity.putExtra(EXTRA_BODY, body);
        activity.putExtra(EXTRA_EVENT_ID, eventId);
        activity.putExtra(EXTRA_DAY_KEY, dayKey);
        activity.putExtra(EXTRA_SLOT, slot);
        // Request codes 0, 1 and 2 keep the full-screen, stop and snooze PendingIntents apart;
        // FLAG_UPDATE_CURRENT gives them the current alarm's extras on every rebuild.
        PendingIntent fullScreen = PendingIntent.getActivity(
            this, 0, activity,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent stop = new Intent(this, AlarmService.class).setAction(ACTION_STOP);
        PendingIntent stopPi = PendingIntent.getService(
            this, 1, stop,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The snooze intent carries every alarm field, so snooze can rebuild the item even when it
        // reaches a freshly created service instance.
        Intent snooze = new Intent(this, AlarmService.class).setAction(ACTION_SNOOZE);
        snooze.putExtra(EXTRA_SNOOZE_MINUTES, 5);
        snooze.putExtra(AlarmScheduler.EXTRA_ALARM_ID, alarmId);
        snooze.putExtra(EXTRA_TITLE, title);
        snooze.putExtra(EXTRA_BODY, body);
        snooze.putExtra(EXTRA_EVENT_ID, eventId);
        snooze.putExtra(EXTRA_DAY_KEY, dayKey);
        snooze.putExtra(EXTRA_SLOT, slot);
        PendingIntent snoozePi = PendingIntent.getService(
            this, 2, snooze,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The collapsed text joins body lines with spaces while the expanded style keeps line
        // breaks, and an empty body shows the tap-to-stop hint; notification sound and vibration
        // stay off, as on the channel, because the service plays them itself.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body.isEmpty() ? getString(R.string.alarm_tap_to_stop)
                                           : body.replace('\n', ' '))
            .setStyle(new NotificationCompat.BigTextStyle()
                .bigText(body.isEmpty() ? getString(R.string.alarm_tap_to_stop) : body))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setDefaults(0)
            .setSound(null)
            .setVibrate(null)
            .setContentIntent(fullScreen)
            .setFullScreenIntent(fullScreen, true)
            .addAction(0, getString(R.string.alarm_stop), stopPi)
            .addAction(0, getString(R.string.alarm_snooze_5), snoozePi)
            .build();
    }

    private void startSoundAndVibrate() {
        // Stopping earlier playback first keeps a second start from leaving the old player,
        // vibration or timers running, and restarts the timeout from now.
        stopPlayback();
        ringStartedAt = System.currentTimeMillis();
        handler.postDelayed(autoSilence, RING_LIMIT_MS);

        // Sound: MediaPlayer with AudioAttributes.USAGE_ALARM plays through the alarm stream.
        try {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            // With no default alarm sound the default notification sound is tried; any failure
            // while setting up the player is logged and vibration still starts.
            if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            player = new MediaPlayer();
            player.setDataSource(this, uri);
            player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
            player.setLooping(true);
            // Start muted, become audible once prepared, ease up to full.
            player.setVolume(0f, 0f);
            // Playback starts asynchronously, so the fade restarts from the moment sound begins
            // and replaces any step already queued.
            player.setOnPreparedListener(mp -> {
                mp.start();
                ringStartedAt = System.currentTimeMillis();
                handler.removeCallbacks(fadeStep);
                handler.post(fadeStep);
            });
            player.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "media player failed", e);
        }

        // Vibration repeats the pattern until playback is stopped.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager vm = (VibratorManager) getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                vibrator = vm != null ? vm.getDefaultVibrator() : null;
            } else {
                vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            }
            if (vibrator != null) {
                // Repeat index 0 loops the whole pattern: no delay, 600 ms on, 400 ms off, 600 ms
                // on, 400 ms off, a 2000 ms cycle.
                long[] pattern = {0, 600, 400, 600, 400};
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
                } else {
                    vibrator.vibrate(pattern, 0);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "vibrate failed", e);
        }
    }

    private void snooze(int minutes) {
        // Minutes below 1 fall back to 5; five minutes puts the new trigger 300000 ms after now.
        if (minutes < 1) minutes = 5;
        String base = alarmId == null ? ("snooze-" + System.currentTimeMillis()) : alarmId;
        // Stripping an earlier snooze suffix keeps ids from growing: ev7-snooze-T1 snoozed again
        // becomes ev7-snooze-T2, not ev7-snooze-T1-snooze-T2.
        if (base.contains("-snooze")) {
            base = base.substring(0, base.indexOf("-snooze"));
        }
        String snoozeId = base + "-snooze-" + System.currentTimeMillis();
        long at = System.currentTimeMillis() + minutes * 60_000L;

        // The seven-argument constructor stores the snoozed item with quiet set to false.
        AlarmStore.Item item = new AlarmStore.Item(
            snoozeId, at, eventId, slot, title, body, dayKey);
        // Ringing stops before the new alarm is armed; schedule saves the item in AlarmStore and
        // sets the exact alarm, then the notification is removed and the service ends.
        stopPlayback();
        AlarmScheduler.schedule(this, item);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /** Stops ringing; the service stops itself unless it is already being destroyed. */
    private void stopAlarm(boolean destroying) {
        stopPlayback();
        stopForeground(STOP_FOREGROUND_REMOVE);
        // onDestroy passes true because the service is already being torn down and needs no
        // stopSelf.
        if (!destroying) {
            stopSelf();
        }
    }

    /** Unattended timeout: stop ringing, record the alarm as missed and tell the app. */
    private void silenceUnattended() {
        Log.i(TAG, "alarm silenced after timeout " + alarmId);
        stopPlayback();
        try {
            // The missed record uses the time ringing began as its trigger time, or now if ringing
            // never started.
            MissedAlarmNotifier.notifyMissed(this, new AlarmStore.Item(
                alarmId != null ? alarmId : "active",
                ringStartedAt > 0 ? ringStartedAt : System.currentTimeMillis(),
                eventId, slot, title, body, dayKey));
        } catch (Exception e) {
            // Still stop ringing even if the record could not be written.
            Log.w(TAG, "missed notice failed", e);
        }
        try {
            // Package-targeted so only this app receives it.
            sendBroadcast(new Intent(ACTION_SILENCED).setPackage(getPackageName()));
        } catch (Exception ignored) {}
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void stopPlayback() {
        // Removing both callbacks keeps a queued fade step or timeout from firing after the alarm
        // was stopped or snoozed.
        handler.removeCallbacks(fadeStep);
        handler.removeCallbacks(autoSilence);
        try {
            if (player != null) {
                if (player.isPlaying()) player.stop();
                player.release();
            }
        } catch (Exception ignored) {}
        // player is set to null even if release threw, so fadeStep finds no player and the next
        // start builds a fresh one.
        player = null;
        try {
            if (vibrator != null) vibrator.cancel();
        } catch (Exception ignored) {}
    }

    @Override
    public void onDestroy() {
        // Routing through stopAlarm releases sound and vibration however the service ends.
        stopAlarm(true);
        super.onDestroy();
    }

    /** Asks the running service to stop ringing. */
    public static void requestStop(Context context) {
        Intent stop = new Intent(context, AlarmService.class).setAction(ACTION_STOP);
        try {
            // startService can throw when the app may not start services, for example from the
            // background on Android 8 and later; such failures are only logged.
            context.startService(stop);
        } catch (Exception e) {
            Log.e(TAG, "stop request failed", e);
        }
    }

    public static void requestSnooze(Context context, Intent source, int minutes) {
        Intent snooze = new Intent(context, AlarmService.class).setAction(ACTION_SNOOZE);
        // All extras of the source intent are copied, so the intent that started the ring or the
        // alarm screen supplies the alarm fields; the minutes extra is then overridden.
        snooze.putExtras(source);
        snooze.putExtra(EXTRA_SNOOZE_MINUTES, minutes);
        try {
            context.startService(snooze);
        } catch (Exception e) {
            Log.e(TAG, "snooze request failed", e);
        }
    }
}
