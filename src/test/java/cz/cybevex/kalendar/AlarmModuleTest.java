/*
 * Drives AlarmModule the way the JS side calls it, through its promise-style methods, and checks
 * the results against the Robolectric shadows of the alarm, notification, power and package
 * managers and against AlarmStore. Each test either schedules through the module or seeds
 * AlarmStore directly, then reads back what was stored, armed or shown. Results land in a Result
 * object, and the assertions inspect its resolved value, its rejection code or how many times it
 * settled. Exact alarms are allowed at the start of every test, so a test that wants the denial
 * path has to revoke them itself.
 */
package cz.cybevex.kalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.PowerManager;
import android.provider.Settings;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

/** Jobs 1-6: the AlarmModule as JS calls it through the app's React package. */
public class AlarmModuleTest extends TestSupport {
    private AlarmModule alarms;
    /**
     * Shadow of the system AlarmManager, used to see which system alarms the module actually armed
     * and with what type and time.
     */
    private ShadowAlarmManager alarmManager;

    @Before
    public void setUp() {
        // Exact alarms must be allowed here because scheduleAlarm checks that permission even
        // before the time check; tests that want the denial set it back to false.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        alarms = module("AlarmModule");
        alarmManager = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Builds the JS-style map from alternating keys and values, then returns the Result so a
     * caller can check either the resolved value or the rejection code.
     */
    private Result schedule(Object... keyValues) {
        Result result = new Result();
        alarms.scheduleAlarm(map(keyValues), result);
        return result;
    }

    /**
     * Reads the list the way JS does and requires exactly one entry, returning it so a test can
     * check the fields kept for its single scheduled alarm.
     */
    private ReadableMap onlyListed() {
        Result list = new Result();
        alarms.listAlarms(list);
        WritableArray array = (WritableArray) list.value;
        assertEquals(1, array.size());
        return array.getMap(0);
    }

    @Test
    public void scheduleAlarmStoresItAndSetsAnExactWakeUpAlarm() {
        // One hour ahead keeps the trigger well in the future, so the PAST rejection cannot
        // interfere.
        long at = System.currentTimeMillis() + 3_600_000L;
        // No body is passed, so the listed body is built from the other fields: dates, location
        // and label each give one line and the title gives none. 2030-06-07 is a Friday, so the
        // clock line reads 'Fri 7. 6. 9:00 – 10:30', with the end showing only its time because it
        // falls on the same day. The location's double space and newline collapse into single
        // spaces, so 'Brno  \n centrum' becomes 'Brno centrum'.
        Result result = schedule("id", "evt-7-r1-2030-06-07", "triggerAtMs", at,
                "eventId", 7, "title", "Zubař", "dayKey", "2030-06-07",
                "startsAt", "2030-06-07 09:00", "endsAt", "2030-06-07 10:30",
                "location", "Brno  \n centrum", "labelName", "Zdraví");

        assertEquals(Boolean.TRUE, result.value);
        List<ShadowAlarmManager.ScheduledAlarm> set = alarmManager.getScheduledAlarms();
        assertEquals(1, set.size());
        // RTC_WAKEUP at the exact trigger time means the device is woken for the alarm rather than
        // told about it when it next wakes.
        assertEquals(AlarmManager.RTC_WAKEUP, set.get(0).getType());
        assertEquals(at, set.get(0).getTriggerAtMs());
        // The armed PendingIntent carries the fire action and the alarm id; the id is the key the
        // receiving side later looks up in AlarmStore.
        Intent fire = shadowOf(set.get(0).operation).getSavedIntent();
        assertEquals(AlarmScheduler.ACTION_FIRE, fire.getAction());
        assertEquals("evt-7-r1-2030-06-07", fire.getStringExtra("alarm_id"));
        assertEquals("🕒 Fri 7. 6. 9:00 – 10:30\n📍 Brno centrum\n🏷 Zdraví",
                onlyListed().getString("body"));
    }

    @Test
    public void scheduleAlarmRejectsMissingIdPastTimeAndDeniedExactAlarms() {
        // A minute ahead is a valid time, so the first two rejections can only come from the id,
        // which is missing entirely in one call and empty in the other.
        long future = System.currentTimeMillis() + 60_000L;
        assertEquals("INVALID", schedule("title", "x", "triggerAtMs", future).code);
        assertEquals("INVALID", schedule("id", "", "triggerAtMs", future).code);
        // One millisecond in the past is already rejected as PAST.
        assertEquals("PAST", schedule("id", "a", "triggerAtMs", System.currentTimeMillis() - 1).code);
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // The permission is checked first, so even a past time reports the denial.
        assertEquals("EXACT_ALARM_DENIED",
                schedule("id", "a", "triggerAtMs", System.currentTimeMillis() - 1).code);
        // None of the rejected calls may leave a system alarm or a store entry behind.
        assertTrue(alarmManager.getScheduledAlarms().isEmpty());
        assertTrue(AlarmStore.list(app()).isEmpty());
    }

    /**
     * Calls AlarmInfo.build directly with a start, an end, the all-day flag, a location and one
     * more optional text, and expects back only the lines it has data for.
     */
    @Test
    public void alarmInfoBodyLines() {
        // All-day: only days, a range only when the end is on another day.
        assertEquals("🕒 Fri 7. 6.", AlarmInfo.build("2030-06-07 00:00", "2030-06-07 23:59", true, null, null));
        // The 'T' separator parses as well as the space. All-day from the 7th to the 9th gives a
        // day range with a weekday on both ends, and empty strings add no lines, just as null
        // does.
        assertEquals("🕒 Fri 7. 6. – Sun 9. 6.",
                AlarmInfo.build("2030-06-07T00:00", "2030-06-09T00:00", true, "", ""));
        // A timed end on another day carries its date; an end before the start is ignored.
        assertEquals("🕒 Fri 7. 6. 22:00 – 8. 6. 1:30",
                AlarmInfo.build("2030-06-07 22:00", "2030-06-08 01:30", false, null, null));
        // The end at 21:00 comes before the 22:00 start, so only the start is shown; an end past
        // midnight instead repeats its date, as in the case above.
        assertEquals("🕒 Fri 7. 6. 22:00", AlarmInfo.build("2030-06-07 22:00", "2030-06-07 21:00", false, null, null));
        // An unparseable start drops the clock line entirely, leaving the trimmed location as the
        // only line.
        assertEquals("📍 Praha", AlarmInfo.build("bad", null, false, " Praha ", null));
    }

    @Test
    public void cancelAlarmAndCancelAllAlarms() {
        long at = System.currentTimeMillis() + 3_600_000L;
        schedule("id", "a", "triggerAtMs", at);
        schedule("id", "b", "triggerAtMs", at + 1);
        schedule("id", "c", "triggerAtMs", at + 2);

        Result cancelled = new Result();
        // Cancelling the middle one of three alarms removes both its system alarm and its store
        // entry and leaves the other two in place.
        alarms.cancelAlarm("b", cancelled);
        assertEquals(Boolean.TRUE, cancelled.value);
        assertEquals(2, alarmManager.getScheduledAlarms().size());
        assertEquals(2, AlarmStore.list(app()).size());
        assertEquals(null, AlarmStore.get(app(), "b"));

        Result all = new Result();
        // cancelAllAlarms then clears what remains, so both the shadow and the store end up empty.
        alarms.cancelAllAlarms(all);
        assertEquals(Boolean.TRUE, all.value);
        assertTrue(alarmManager.getScheduledAlarms().isEmpty());
        assertTrue(AlarmStore.list(app()).isEmpty());
    }

    @Test
    public void listAlarmsGivesEachStoredAlarm() {
        long at = System.currentTimeMillis() + 3_600_000L;
        // An explicit body is passed here, so the listed body is that text as given rather than
        // one built from dates. The quiet flag and the slot must come back unchanged too.
        schedule("id", "q", "triggerAtMs", at, "eventId", 3, "slot", 2, "title", "Tichý",
                "body", "tělo", "dayKey", "2030-01-02", "quiet", true);

        ReadableMap listed = onlyListed();
        assertEquals("q", listed.getString("id"));
        // The trigger comes back as a double, the number type JS receives, and must equal the
        // millisecond value exactly.
        assertEquals((double) at, listed.getDouble("triggerAtMs"), 0);
        assertEquals(3, listed.getInt("eventId"));
        assertEquals(2, listed.getInt("slot"));
        assertEquals("tělo", listed.getString("body"));
        assertEquals("2030-01-02", listed.getString("dayKey"));
        assertTrue(listed.getBoolean("quiet"));
    }

    @Test
    public void rescheduleAllReArmsFutureDropsPastAndReportsRecentOnes() {
        long now = System.currentTimeMillis();
        // Three stored items: one an hour ahead, one an hour past and one three days past.
        AlarmStore.upsert(app(), new AlarmStore.Item("future", now + 3_600_000L, 1, 1, "Budoucí", "", ""));
        AlarmStore.upsert(app(), new AlarmStore.Item("recent", now - 3_600_000L, 2, 1, "Nedávný", "", ""));
        AlarmStore.upsert(app(), new AlarmStore.Item("old", now - 3 * 86_400_000L, 3, 1, "Starý", "", ""));

        Result result = new Result();
        // Only the future alarm is re-armed and kept. Both past items leave the store, but only
        // the one an hour old produces a missed-alarm notice; the three-day-old one is dropped
        // without a notice.
        alarms.rescheduleAll(result);

        assertEquals(Boolean.TRUE, result.value);
        assertEquals(1, alarmManager.getScheduledAlarms().size());
        assertEquals("future", AlarmStore.list(app()).get(0).id);
        assertEquals(1, AlarmStore.list(app()).size());
        NotificationManager nm = app().getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(nm).size());
        // The notice title is 'Missed alarm: ' followed by the stored title.
        assertEquals("Missed alarm: Nedávný",
                shadowOf(nm).getAllNotifications().get(0).extras.getString("android.title"));
    }

    @Test
    public void permissionChecksAndSettingsScreens() {
        Result exact = new Result();
        alarms.canScheduleExactAlarms(exact);
        assertEquals(Boolean.TRUE, exact.value);
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // The same Result is reused, so after the permission is revoked its value reflects the
        // latest call.
        alarms.canScheduleExactAlarms(exact);
        assertEquals(Boolean.FALSE, exact.value);

        Result fullScreen = new Result();
        alarms.canUseFullScreenIntent(fullScreen);
        // The test only requires that the call settled once with a Boolean, not which value it
        // gave.
        assertEquals(1, fullScreen.settled);
        assertTrue(fullScreen.value instanceof Boolean);

        // Marking the app as exempt in the shadow PowerManager makes
        // isIgnoringBatteryOptimizations report true.
        shadowOf(app().getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(app().getPackageName(), true);
        Result battery = new Result();
        alarms.isIgnoringBatteryOptimizations(battery);
        assertEquals(Boolean.TRUE, battery.value);

        // The exact-alarm settings screen is opened for this app through a package: URI naming its
        // package.
        alarms.openExactAlarmSettings(new Result());
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, started.getAction());
        assertEquals("package:cz.cybevex.kalendar", started.getDataString());

        alarms.openFullScreenIntentSettings(new Result());
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                shadowOf(app()).getNextStartedActivity().getAction());

        // Without a screen for the direct request, the general optimisation list opens instead.
        shadowOf(app()).checkActivities(true);
        ResolveInfo list = new ResolveInfo();
        list.activityInfo = new android.content.pm.ActivityInfo();
        list.activityInfo.packageName = "com.android.settings";
        list.activityInfo.name = "Settings";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), list);
        Result request = new Result();
        alarms.requestIgnoreBatteryOptimizations(request);
        assertEquals(Boolean.TRUE, request.value);
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(app()).getNextStartedActivity().getAction());
    }

    @Test
    public void alarmDiagReportsWhatRangAndWhatWasShown() {
        // Locking the keyguard before anything rings lets both diagnostic records capture the
        // locked state.
        shadowOf(app().getSystemService(android.app.KeyguardManager.class)).setKeyguardLocked(true);
        Intent ring = new Intent(app(), AlarmService.class).setAction(AlarmService.ACTION_START)
                .putExtra("alarm_id", "evt-1-r1").putExtra("title", "Ranní");
        // Starting the service records what rang and setting up the screen records what was shown.
        // Both use the same alarm id, so the diagnostics must report that id, a time and the
        // locked flag for each.
        Robolectric.buildService(AlarmService.class, ring).create().startCommand(0, 1);
        Robolectric.buildActivity(AlarmActivity.class, new Intent(ring).setClass(app(), AlarmActivity.class))
                .setup();

        Result diag = new Result();
        alarms.getAlarmDiag(diag);
        ReadableMap map = (ReadableMap) diag.value;
        assertEquals("evt-1-r1", map.getString("rangId"));
        assertEquals("evt-1-r1", map.getString("shownId"));
        assertTrue(map.getDouble("rangAt") > 0);
        assertTrue(map.getDouble("shownAt") > 0);
        assertTrue(map.getBoolean("rangLocked"));
        assertTrue(map.getBoolean("shownLocked"));
        assertFalse(map.getString("rangId").isEmpty());
    }
}
