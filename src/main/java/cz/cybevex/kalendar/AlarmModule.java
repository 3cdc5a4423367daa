/*
 * Exposes alarm control to React Native JavaScript as promise methods under the name AlarmModule.
 * scheduleAlarm reads a map and fills defaults, and it builds a body with AlarmInfo when none is
 * given. It then checks the exact-alarm permission and that the time is in the future, and passes
 * an AlarmStore.Item to AlarmScheduler. The other methods cancel, list or reschedule through
 * AlarmStore and AlarmScheduler, report permission and battery state, open the matching system
 * settings screens, and return the records AlarmDiag keeps. Errors inside the methods become
 * rejections with a code per method.
 */
package cz.cybevex.kalendar;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.List;

public class AlarmModule extends ReactContextBaseJavaModule {

    AlarmModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "AlarmModule";
    }

    @ReactMethod
    public void scheduleAlarm(ReadableMap alarm, Promise promise) {
        try {
            String alarmId = alarm.getString("id");
            if (alarmId == null || alarmId.isEmpty()) {
                promise.reject("INVALID", "id required");
                return;
            }
            // JavaScript numbers arrive as doubles, and the cast drops any fraction, so 1000.9
            // becomes 1000 ms.
            long triggerAtMs = (long) alarm.getDouble("triggerAtMs");
            // eventId 0 means no event, and AlarmActivity then leaves event_id off its day link.
            // slot defaults to 1, as in AlarmActivity.readExtras.
            int eventId = alarm.hasKey("eventId") ? alarm.getInt("eventId") : 0;
            int slot = alarm.hasKey("slot") ? alarm.getInt("slot") : 1;
            String title = alarm.hasKey("title") ? alarm.getString("title") : "";
            // Explicit body wins; otherwise the info body is built from the passed event data.
            String body = alarm.hasKey("body") ? alarm.getString("body") : "";
            String dayKey = alarm.hasKey("dayKey") ? alarm.getString("dayKey") : "";
            // A body that is missing, null or "" is replaced by the built info text. allDay counts
            // as false when it is missing or null.
            if (body == null || body.isEmpty()) {
                body = AlarmInfo.build(
                        optString(alarm, "startsAt"),
                        optString(alarm, "endsAt"),
                        alarm.hasKey("allDay") && !alarm.isNull("allDay") && alarm.getBoolean("allDay"),
                        optString(alarm, "location"),
                        optString(alarm, "labelName")
                );
            }

            // The permission check runs before the time check, so a past time on a device without
            // the permission rejects as EXACT_ALARM_DENIED.
            if (!AlarmScheduler.canScheduleExact(getReactApplicationContext())) {
                promise.reject("EXACT_ALARM_DENIED", "Exact alarms not permitted");
                return;
            }
            // A trigger equal to the current millisecond already counts as past.
            if (triggerAtMs <= System.currentTimeMillis()) {
                promise.reject("PAST", "triggerAtMs is in the past");
                return;
            }

            // hasKey and isNull guard getBoolean, so a missing or null quiet gives a loud alarm.
            boolean quiet =
                    alarm.hasKey("quiet") && !alarm.isNull("quiet") && alarm.getBoolean("quiet");
            AlarmStore.Item item = new AlarmStore.Item(
                    alarmId, triggerAtMs, eventId, slot, title, body, dayKey, quiet
            );
            AlarmScheduler.schedule(getReactApplicationContext(), item);
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("SCHEDULE_FAILED", e);
        }
    }

    /**
     * Turns an absent key, an explicit null or a null string into "" so AlarmInfo only receives
     * strings.
     */
    private static String optString(ReadableMap map, String key) {
        if (!map.hasKey(key) || map.isNull(key)) return "";
        String value = map.getString(key);
        return value == null ? "" : value;
    }

    @ReactMethod
    public void cancelAlarm(String id, Promise promise) {
        try {
            AlarmScheduler.cancel(getReactApplicationContext(), id);
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("CANCEL_FAILED", e);
        }
    }

    @ReactMethod
    public void cancelAllAlarms(Promise promise) {
        try {
            AlarmScheduler.cancelAll(getReactApplicationContext());
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("CANCEL_ALL_FAILED", e);
        }
    }

    @ReactMethod
    public void canScheduleExactAlarms(Promise promise) {
        try {
            promise.resolve(AlarmScheduler.canScheduleExact(getReactApplicationContext()));
        } catch (Exception e) {
            promise.reject("CHECK_FAILED", e);
        }
    }

    @ReactMethod
    public void openExactAlarmSettings(Promise promise) {
        try {
            ReactApplicationContext ctx = getReactApplicationContext();
            Intent intent;
            // API 31 and up have a screen for this single permission, while older levels open the
            // app's details screen. The package URI points either screen at this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                intent.setData(Uri.parse("package:" + ctx.getPackageName()));
            } else {
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + ctx.getPackageName()));
            }
            // Activities are started from the application context, not from an activity, so a new
            // task is required.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("SETTINGS_FAILED", e);
        }
    }

    @ReactMethod
    public void canUseFullScreenIntent(Promise promise) {
        try {
            // Below API 34 this resolves true without asking. On API 34 and up, a missing
            // NotificationManager also counts as allowed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                promise.resolve(true);
                return;
            }
            ReactApplicationContext ctx = getReactApplicationContext();
            NotificationManager nm =
                    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            boolean allowed = nm == null || nm.canUseFullScreenIntent();
            promise.resolve(allowed);
        } catch (Exception e) {
            promise.reject("CHECK_FAILED", e);
        }
    }

    @ReactMethod
    public void openFullScreenIntentSettings(Promise promise) {
        try {
            ReactApplicationContext ctx = getReactApplicationContext();
            Intent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                intent = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
            } else {
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            }
            intent.setData(Uri.parse("package:" + ctx.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("SETTINGS_FAILED", e);
        }
    }

    @ReactMethod
    public void isIgnoringBatteryOptimizations(Promise promise) {
        try {
            ReactApplicationContext ctx = getReactApplicationContext();
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            // A missing PowerManager is reported as already exempt.
            promise.resolve(pm == null || pm.isIgnoringBatteryOptimizations(ctx.getPackageName()));
        } catch (Exception e) {
            promise.reject("CHECK_FAILED", e);
        }
    }

    @ReactMethod
    public void requestIgnoreBatteryOptimizations(Promise promise) {
        // Fetched outside the try so the fallback in the catch can use it.
        ReactApplicationContext ctx = getReactApplicationContext();
        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + ctx.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
            promise.resolve(true);
        } catch (Exception e) {
            // If the direct request cannot start, for example because no activity handles it, the
            // general optimization list opens instead. The promise rejects only when both launches
            // fail.
            try {
                Intent fallback = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(fallback);
                promise.resolve(true);
            } catch (Exception e2) {
                promise.reject("SETTINGS_FAILED", e2);
            }
        }
    }

    @ReactMethod
    public void listAlarms(Promise promise) {
        try {
            List<AlarmStore.Item> items = AlarmStore.list(getReactApplicationContext());
            WritableArray array = Arguments.createArray();
            for (AlarmStore.Item item : items) {
                WritableMap map = Arguments.createMap();
                // Items go out under the same keys scheduleAlarm reads, so a listed map can be
                // passed back to scheduleAlarm.
                map.putString("id", item.id);
                // Bridge maps carry no long, so triggerAtMs goes out as a double, which is exact
                // for millisecond values up to 2^53.
                map.putDouble("triggerAtMs", item.triggerAtMs);
                map.putInt("eventId", item.eventId);
                map.putInt("slot", item.slot);
                map.putString("title", item.title);
                map.putString("body", item.body);
                map.putString("dayKey", item.dayKey);
                map.putBoolean("quiet", item.quiet);
                array.pushMap(map);
            }
            promise.resolve(array);
        } catch (Exception e) {
            promise.reject("LIST_FAILED", e);
        }
    }

    @ReactMethod
    public void getAlarmDiag(Promise promise) {
        try {
            SharedPreferences prefs = AlarmDiag.read(getReactApplicationContext());
            WritableMap map = Arguments.createMap();
            // Values never recorded come back as "", 0 and false, so a zero time means no such
            // record exists.
            map.putString("rangId", prefs.getString("rang_id", ""));
            map.putDouble("rangAt", prefs.getLong("rang_at", 0L));
            map.putBoolean("rangLocked", prefs.getBoolean("rang_locked", false));
            map.putString("shownId", prefs.getString("shown_id", ""));
            map.putDouble("shownAt", prefs.getLong("shown_at", 0L));
            map.putBoolean("shownLocked", prefs.getBoolean("shown_locked", false));
            promise.resolve(map);
        } catch (Exception e) {
            promise.reject("DIAG_FAILED", e);
        }
    }

    @ReactMethod
    public void rescheduleAll(Promise promise) {
        try {
            AlarmScheduler.rescheduleAll(getReactApplicationContext());
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("RESCHEDULE_FAILED", e);
        }
    }
}
