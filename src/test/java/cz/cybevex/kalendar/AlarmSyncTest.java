/*
 * Checks AlarmSync, which fetches the calendar feed from a local test server and brings AlarmStore
 * and the system alarms in line with it. Each test starts a server with chosen occurrences and
 * seeds the store where needed. It then runs a sync directly, through a push message or through
 * the periodic worker, and reads the store and the shadow alarm manager. The sync token preference
 * is set to the test token in setUp, so the feed answers unless a test changes it, and any server
 * a test started is stopped afterwards.
 */
package cz.cybevex.kalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;

import androidx.work.WorkInfo;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.messaging.RemoteMessage;

import calendarserver.CalendarServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

/** Jobs 11-13: alarms rebuilt from the server feed, on push and periodically. */
public class AlarmSyncTest extends TestSupport {
    private CalendarServer server;
    /**
     * Today's day key, used to build the ids of seeded entries.
     */
    private final String today = day(0);

    @Before
    public void setUp() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // The feed only answers with the right token, so every test starts out authorised.
        setPrefs("widget_sync_token", TOKEN);
    }

    @After
    public void tearDown() {
        // Guarded because a test can fail before it starts a server.
        if (server != null) server.stop();
    }

    /** An event occurrence with an alarm reminder that many minutes from now. */
    private static JSONObject event(int eventId, long reminderInMinutes, Object... more) {
        // The event starts 30 minutes after its reminder and ends an hour after that, so a
        // reminder at +120 gives a start at +150 and an end at +210 minutes. The day key is the
        // date part of the start.
        String starts = inMinutes(reminderInMinutes + 30);
        // The extra pairs are added on top, which tests use to switch delivery to push or to add a
        // user_id.
        return put(json("source", "event", "uid", "e" + eventId, "event_id", eventId,
                "title", "Událost " + eventId, "day_key", starts.substring(0, 10),
                "starts_at", starts, "ends_at", inMinutes(reminderInMinutes + 90),
                "reminder_at", inMinutes(reminderInMinutes), "reminder_delivery", "alarm",
                "location", "Sál", "share_label_name", "Práce"), more);
    }

    /**
     * Rebuilds the store id a sync gives an occurrence, in the form evt-<event>-r1-<day key>.
     */
    private static String id(int eventId, JSONObject o) {
        return "evt-" + eventId + "-r1-" + o.optString("day_key");
    }

    /**
     * Seeds a store entry directly, as if an earlier sync had made it.
     */
    private void store(String id, long triggerAtMs) {
        AlarmStore.upsert(app(), new AlarmStore.Item(id, triggerAtMs, 1, 1, "Uložený", "", today));
    }

    private int scheduledCount() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms().size();
    }

    @Test
    public void syncBuildsAlarmsFromTheServerFeed() throws Exception {
        JSONObject wanted = event(10, 120);
        // Event 11 asks for push delivery, so it must not become an alarm.
        server = server(serverData(wanted, event(11, 180, "reminder_delivery", "push")));
        // Two seeded entries that are not in the feed, one an hour ahead and one ten minutes past;
        // the sync must remove both.
        store("evt-12-r1-" + today, System.currentTimeMillis() + 3_600_000L);
        store("evt-13-r1-" + today, System.currentTimeMillis() - 600_000L);

        AlarmSync.sync(app());

        AlarmStore.Item item = AlarmStore.get(app(), id(10, wanted));
        assertNotNull(item);
        assertFalse(item.quiet);
        assertEquals("Událost 10", item.title);
        // The body ends with lines built from the feed's location and share_label_name.
        assertTrue(item.body.endsWith("\n📍 Sál\n🏷 Práce"));
        assertNull(AlarmStore.get(app(), "evt-12-r1-" + today));
        assertNull(AlarmStore.get(app(), "evt-13-r1-" + today));
        assertEquals(1, AlarmStore.list(app()).size());
        assertEquals(1, scheduledCount());
        assertEquals(1, shadowOf(app().getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void reconcileQuietRulesHorizonAndHolds() throws Exception {
        // The user is 5 and foreign alarms are on. Event 21 is muted, and the non-numeric 'x' does
        // not break that list. Event 23 is listed in the outbox.
        setPrefs("alarm_user_id", "5", "alarm_foreign_enabled", "1", "alarm_muted_events", "21,x",
                "widget_sync_outbox", "23");
        JSONObject own = event(20, 60, "user_id", 5);
        JSONObject mutedForeign = event(21, 60, "user_id", 9);
        JSONObject foreign = event(22, 60, "user_id", 9);
        JSONObject held = event(23, 60);
        // Sixty-one days out lies beyond the sync horizon, so no alarm is made for it.
        JSONObject beyondHorizon = event(24, 61L * 24 * 60);
        server = server(serverData(own, mutedForeign, foreign, held, beyondHorizon));

        AlarmSync.sync(app());

        assertFalse(AlarmStore.get(app(), id(20, own)).quiet);
        assertTrue(AlarmStore.get(app(), id(21, mutedForeign)).quiet);
        assertFalse(AlarmStore.get(app(), id(22, foreign)).quiet);
        // The event held by the outbox gets no alarm.
        assertNull(AlarmStore.get(app(), id(23, held)));
        assertNull(AlarmStore.get(app(), id(24, beyondHorizon)));

        // With the switch off every foreign alarm is quiet.
        setPrefs("alarm_foreign_enabled", "0");
        AlarmSync.sync(app());
        assertTrue(AlarmStore.get(app(), id(22, foreign)).quiet);
    }

    @Test
    public void reconcileCancelsOnlyInsideTheFetchedRangeAndKeepsSnoozes() throws Exception {
        // An empty feed, so which entries are removed depends only on the fetched range and the id
        // form.
        server = server(serverData());
        long later = System.currentTimeMillis() + 3_600_000L;
        store("evt-30-r1-" + day(1), later);
        // Day 200 lies outside the fetched range and survives, while tomorrow lies inside it and
        // is removed.
        store("evt-31-r2-" + day(200), later);
        store("evt-32-r1-" + today + "-snooze-1", later);
        store("adhoc", later);
        // Snoozed copies and ids not of the evt form are kept, but an evt id with no trailing day
        // is removed.
        store("evt-33-r1", later);

        AlarmSync.sync(app());

        assertNull(AlarmStore.get(app(), "evt-30-r1-" + day(1)));
        assertNotNull(AlarmStore.get(app(), "evt-31-r2-" + day(200)));
        assertNotNull(AlarmStore.get(app(), "evt-32-r1-" + today + "-snooze-1"));
        assertNotNull(AlarmStore.get(app(), "adhoc"));
        assertNull(AlarmStore.get(app(), "evt-33-r1"));
    }

    @Test
    public void refusedFeedOrDeniedExactAlarmsLeaveTheStoreAlone() throws Exception {
        server = server(serverData(event(40, 60)));
        store("evt-41-r1-" + day(1), System.currentTimeMillis() + 3_600_000L);
        // A wrong token makes the feed refuse, and the store keeps its entry.
        setPrefs("widget_sync_token", "wrong");
        AlarmSync.sync(app());
        assertEquals(1, AlarmStore.list(app()).size());

        setPrefs("widget_sync_token", TOKEN);
        // With exact alarms denied, the sync also leaves the existing entry in place rather than
        // dropping it.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        AlarmSync.sync(app());
        assertEquals("evt-41-r1-" + day(1), AlarmStore.list(app()).get(0).id);
        assertEquals(1, AlarmStore.list(app()).size());
    }

    @Test
    public void alarmSyncPushSyncsAtOnceAndOtherPushesGoToExpo() throws Exception {
        JSONObject wanted = event(50, 90);
        server = server(serverData(wanted));
        // The messaging service is built under Robolectric so that onMessageReceived can be called
        // directly.
        KalendarFirebaseService push = Robolectric.buildService(KalendarFirebaseService.class).create().get();

        // A push without the cal_alarm_sync kind neither syncs nor queues the immediate sync work.
        push.onMessageReceived(new RemoteMessage.Builder("app").addData("title", "Nová zpráva").build());
        assertTrue(AlarmStore.list(app()).isEmpty());
        assertTrue(work("cz.cybevex.kalendar.alarm.sync.now").isEmpty());

        // The alarm-sync kind syncs at once, so the alarm exists as soon as the call returns, and
        // it also queues one item of the immediate sync work.
        push.onMessageReceived(new RemoteMessage.Builder("app").addData("kind", "cal_alarm_sync").build());
        assertNotNull(AlarmStore.get(app(), id(50, wanted)));
        assertEquals(1, work("cz.cybevex.kalendar.alarm.sync.now").size());
    }

    @Test
    public void periodicSyncIsScheduledAtAppStartAndRunsAlarmSync() throws Exception {
        // The periodic work is queued before the test does anything, because MainApplication's
        // start schedules it.
        WorkInfo periodic = work("cz.cybevex.kalendar.alarm.sync.periodic").get(0);
        assertEquals(WorkInfo.State.ENQUEUED, periodic.getState());

        JSONObject wanted = event(60, 90);
        server = server(serverData(wanted));
        // Marking the period as met runs the worker, which syncs against the server started just
        // before.
        WorkManagerTestInitHelper.getTestDriver(app()).setPeriodDelayMet(periodic.getId());
        assertNotNull(AlarmStore.get(app(), id(60, wanted)));
    }
}
