package cz.cybevex.kalendar;

import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

import expo.modules.notifications.service.ExpoFirebaseMessagingService;

import java.util.Map;

/** Routes incoming FCM push — handles the `cal_alarm_sync` alarm-sync
 *  wake-up in native code, and forwards everything else to Expo. */
public class KalendarFirebaseService extends ExpoFirebaseMessagingService {

  private static final String TAG = "KalendarFirebase";

  /**
   * Alarm-sync pushes return without calling super, so Expo never sees them; every other message,
   * including one with no data, goes to Expo unchanged.
   */
  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    if (isAlarmSync(remoteMessage)) {
      // Queue a background catch-up run for the alarms.
      AlarmSyncScheduler.enqueueNow(this);
      // Refresh on-device alarms immediately. Wrapped end-to-end: a throw
      // here would take down the messaging service, so a failed sync is
      // only logged.
      try {
        AlarmSync.sync(this);
      } catch (Exception e) {
        Log.w(TAG, "alarm sync failed", e);
      }
      return;
    }
    super.onMessageReceived(remoteMessage);
  }

  /**
   * False for a null message or empty data. The match is a substring test, so any value that
   * merely contains the marker also counts.
   */
  private static boolean isAlarmSync(RemoteMessage remoteMessage) {
    if (remoteMessage == null) return false;
    Map<String, String> data = remoteMessage.getData();
    if (data == null || data.isEmpty()) return false;
    // Scans all values rather than one key, so the marker is found
    // whichever key carries it.
    for (String value : data.values()) {
      if (value != null && value.contains("cal_alarm_sync")) return true;
    }
    return false;
  }
}
