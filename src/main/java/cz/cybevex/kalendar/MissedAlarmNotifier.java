/*
 * Posts a high-priority notification for a reminder whose time passed without it ringing, and
 * hands quiet items to QuietReminderNotifier instead. notifyMissed creates the channel, picks a
 * title, labels the trigger time relative to today through whenLabel and sameDay, and attaches the
 * tap action from openIntent, which QuietReminderNotifier also reuses. isRecent is a separate
 * check that callers can use to drop items older than MAX_AGE_MS. Any failure while building or
 * posting is logged, not thrown.
 */
package cz.cybevex.kalendar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Notifies the user that a reminder fired while it could not ring.
 *
 *  {@link #isRecent} clamps to 24 h: older items are not reported. */
public final class MissedAlarmNotifier {

  private static final String TAG = "MissedAlarm";
  private static final String CHANNEL_ID = "calendar_missed_alarms";
  // Plus AlarmStore.requestCode(id) % 1000.
  private static final int ID_BASE = 92000;
  /**
   * 24 × 60 × 60 × 1000 = 86,400,000 ms; the L suffixes keep the product in long arithmetic.
   */
  static final long MAX_AGE_MS = 24L * 60L * 60L * 1000L;

  private MissedAlarmNotifier() {}

  public static boolean isRecent(AlarmStore.Item item, long nowMs) {
    // Compares elapsed time, so a trigger 25 h before now (90,000,000 ms) fails, while a future
    // trigger gives a negative difference and passes; a null item is never recent.
    return item != null && nowMs - item.triggerAtMs <= MAX_AGE_MS;
  }

  public static void notifyMissed(Context context, AlarmStore.Item item) {
    if (item == null) return;
    // Quiet items are shown as a plain quiet reminder instead.
    if (item.quiet) {
      QuietReminderNotifier.show(context, item);
      return;
    }
    try {
      final Context app = context.getApplicationContext();
      final NotificationManager nm
          = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm == null) return;
      // On Android 8+ the channel must exist before notifying on it, so it is ensured on every
      // call.
      ensureChannel(app, nm);

      // The title must be non-null: a null throws here and ends in the catch below, so nothing is
      // posted.
      final String title = item.title.isEmpty()
          ? app.getString(R.string.alarm_default_title) : item.title;

      final Notification notification
          = new NotificationCompat.Builder(app, CHANNEL_ID)
              .setSmallIcon(R.mipmap.ic_launcher)
              .setContentTitle(app.getString(R.string.alarm_missed_title, title))
              .setContentText(whenLabel(app, item.triggerAtMs))
              .setPriority(NotificationCompat.PRIORITY_HIGH)
              .setCategory(Notification.CATEGORY_REMINDER)
              .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
              .setAutoCancel(true)
              .setContentIntent(openIntent(app, item))
              .build();

      // Posting again with the same id replaces the notification, so items whose request codes
      // share a remainder modulo 1000 overwrite each other.
      nm.notify(ID_BASE + (AlarmStore.requestCode(item.id) % 1000), notification);
    } catch (Exception e) {
      // Notifications may be blocked (permission denied, channel disabled):
      // never crash the caller over a notification.
      Log.w(TAG, "notify failed", e);
    }
  }

  // Today / yesterday label with the time, otherwise "d. M. H:mm" —
  // device time zone/locale.
  private static String whenLabel(Context context, long triggerAtMs) {
    final String time = new SimpleDateFormat("H:mm", Locale.getDefault())
        .format(new Date(triggerAtMs));
    final Calendar trigger = Calendar.getInstance();
    trigger.setTimeInMillis(triggerAtMs);
    final Calendar now = Calendar.getInstance();
    // Both calendars use the device's default time zone, so "today" means the local calendar day.
    if (sameDay(trigger, now)) {
      return context.getString(R.string.alarm_missed_today, time);
    }
    // Stepping now back one day lets the same check match yesterday, also across New Year because
    // Calendar rolls the year: a trigger at 23:50 on 31 Dec, checked on 1 Jan, gets the yesterday
    // label.
    now.add(Calendar.DAY_OF_YEAR, -1);
    if (sameDay(trigger, now)) {
      return context.getString(R.string.alarm_missed_yesterday, time);
    }
    // Triggers that are neither today nor yesterday, including future ones, get the full date, for
    // example "5. 3. 7:05".
    return new SimpleDateFormat("d. M. H:mm", Locale.getDefault())
        .format(new Date(triggerAtMs));
  }

  private static boolean sameDay(Calendar a, Calendar b) {
    // Both fields are needed because a day-of-year value repeats every year.
    return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
        && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
  }

  // Tapping the notification opens the item's day (and event, if any),
  // or the main screen when the item has no day.
  static PendingIntent openIntent(Context context, AlarmStore.Item item) {
    Intent intent;
    // dayKey must be non-null; it is URI-encoded so it survives intact as the d query parameter.
    if (!item.dayKey.isEmpty()) {
      String uri = "kalendar://day?d=" + Uri.encode(item.dayKey);
      // Only positive event ids are appended; zero or a negative value means the link opens just
      // the day.
      if (item.eventId > 0) uri += "&event_id=" + item.eventId;
      intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
      // Restricting the intent to this package keeps the deep link from resolving to another app.
      intent.setPackage(context.getPackageName());
    } else {
      intent = new Intent(context, MainActivity.class);
    }
    // Required because the activity is started from outside an activity context.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // The request code is derived from "missed-" + id, so each item gets its own PendingIntent and
    // FLAG_UPDATE_CURRENT refreshes it on repeat calls; FLAG_IMMUTABLE is required for
    // PendingIntents when targeting Android 12+.
    return PendingIntent.getActivity(context, AlarmStore.requestCode("missed-" + item.id),
        intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private static void ensureChannel(Context context, NotificationManager nm) {
    // Channels do not exist before Android 8; there the builder's priority sets the level instead.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    final NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
        context.getString(R.string.alarm_missed_channel_name),
        NotificationManager.IMPORTANCE_HIGH);
    channel.setDescription(context.getString(R.string.alarm_missed_channel_desc));
    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    // Recreating an existing channel does not reset its importance, so the user's changes to it
    // persist.
    nm.createNotificationChannel(channel);
  }
}
