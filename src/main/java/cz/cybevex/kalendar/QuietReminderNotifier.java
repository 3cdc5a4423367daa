/*
 * Posts a default-priority notification for a quiet reminder, showing its title and full body,
 * with string resources as fallbacks when either is empty. It ensures its own channel on each call
 * and borrows MissedAlarmNotifier.openIntent for the tap action, so both notifiers open the same
 * day or event screen. Errors are logged rather than thrown.
 */
package cz.cybevex.kalendar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/** Shows a "quiet" reminder (Item.quiet) as a plain notification with its
 *  body in BigTextStyle. */
public final class QuietReminderNotifier {

  private static final String TAG = "QuietReminder";
  private static final String CHANNEL_ID = "calendar_quiet_reminders";
  // Plus AlarmStore.requestCode(id) % 1000.
  private static final int ID_BASE = 93000;

  private QuietReminderNotifier() {}

  /**
   * Because the tap intent comes from openIntent, it shares the "missed-" + id request code with a
   * missed-alarm notification for the same item.
   */
  public static void show(Context context, AlarmStore.Item item) {
    if (item == null) return;
    try {
      final Context app = context.getApplicationContext();
      final NotificationManager nm
          = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm == null) return;
      ensureChannel(app, nm);

      // Title and body must be non-null; a null throws and is only logged by the catch.
      final String title = item.title.isEmpty()
          ? app.getString(R.string.alarm_default_title) : item.title;
      final String body = item.body.isEmpty()
          ? app.getString(R.string.alarm_quiet_text) : item.body;

      // Collapsed view gets the body on one line; expanded shows it in full.
      final Notification notification
          = new NotificationCompat.Builder(app, CHANNEL_ID)
              .setSmallIcon(R.mipmap.ic_launcher)
              .setContentTitle(title)
              .setContentText(body.replace('\n', ' '))
              .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
              .setPriority(NotificationCompat.PRIORITY_DEFAULT)
              .setCategory(Notification.CATEGORY_REMINDER)
              .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
              .setAutoCancel(true)
              .setContentIntent(MissedAlarmNotifier.openIntent(app, item))
              .build();

      // Reposting with the same id replaces the notification; items whose request codes share a
      // remainder modulo 1000 get the same id and overwrite each other.
      nm.notify(ID_BASE + (AlarmStore.requestCode(item.id) % 1000), notification);
    } catch (Exception e) {
      Log.w(TAG, "notify failed", e);
    }
  }

  private static void ensureChannel(Context context, NotificationManager nm) {
    // Below Android 8 there are no channels; PRIORITY_DEFAULT on the builder sets the level
    // instead.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    // IMPORTANCE_DEFAULT makes a sound but does not show a heads-up popup, unlike the missed-alarm
    // channel's IMPORTANCE_HIGH.
    final NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
        context.getString(R.string.alarm_quiet_channel_name),
        NotificationManager.IMPORTANCE_DEFAULT);
    channel.setDescription(context.getString(R.string.alarm_quiet_channel_desc));
    nm.createNotificationChannel(channel);
  }
}
