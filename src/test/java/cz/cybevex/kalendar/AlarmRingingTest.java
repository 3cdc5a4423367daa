/*
 * Follows an alarm from the moment its system alarm fires to the ringing service, the full-screen
 * AlarmActivity and the notices for quiet and missed alarms. Alarms are armed through
 * AlarmScheduler and delivered with the shadow AlarmManager, and then the main looper is idled so
 * that the posted work runs. The service and the activity are also started directly from a ring
 * intent that carries the alarm's id, title, body, event id, day key and slot. Assertions read the
 * started services and activities, the foreground and posted notifications, the vibrator and
 * AlarmStore. A loud alarm starts both the service and the screen, while a quiet one only posts a
 * reminder on its own channel.
 */
package cz.cybevex.kalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/** Jobs 7-10: an alarm fires, rings, is shown, and is reported when missed. */
public class AlarmRingingTest extends TestSupport {
    private ShadowAlarmManager alarmManager;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        alarmManager = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        notifications = app().getSystemService(NotificationManager.class);
    }

    /**
     * Arms one alarm a minute ahead for event 42 with the given quiet flag, then returns the last
     * entry in the shadow's list, which is taken to be the one just armed.
     */
    private ShadowAlarmManager.ScheduledAlarm schedule(String id, boolean quiet) {
        AlarmScheduler.schedule(app(), new AlarmStore.Item(id, System.currentTimeMillis() + 60_000L,
                42, 1, "Porada", "🕒 Po 9:00", "2030-03-04", quiet));
        List<ShadowAlarmManager.ScheduledAlarm> set = alarmManager.getScheduledAlarms();
        return set.get(set.size() - 1);
    }

    /**
     * Firing through the shadow only sends the PendingIntent. Idling the main looper lets the
     * receiver, and whatever it starts, run before the assertions.
     */
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        alarmManager.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The same extras a fired loud alarm hands to AlarmService. The two-line body shows how each
     * surface lays the lines out.
     */
    private Intent ringIntent() {
        return new Intent(app(), AlarmService.class).setAction(AlarmService.ACTION_START)
                .putExtra("alarm_id", "evt-42-r1-2030-03-04").putExtra("title", "Porada")
                .putExtra("body", "🕒 Po 9:00\n📍 Zasedačka").putExtra("event_id", 42)
                .putExtra("day_key", "2030-03-04").putExtra("slot", 1);
    }

    private static String title(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void firedAlarmRingsLoudOrRemindsQuietlyAndOnlyOnce() throws Exception {
        ShadowAlarmManager.ScheduledAlarm loud = schedule("evt-42-r1-2030-03-04", false);
        fire(loud);
        // A loud alarm starts the foreground service and opens the alarm screen, each with the
        // event's extras, and its store entry is consumed on delivery.
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(AlarmService.ACTION_START, service.getAction());
        assertEquals("Porada", service.getStringExtra("title"));
        assertEquals(42, service.getIntExtra("event_id", 0));
        Intent screen = shadowOf(app()).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("2030-03-04", screen.getStringExtra("day_key"));
        // Because delivery removes the entry, delivering the same alarm again does nothing.
        assertNull(AlarmStore.get(app(), "evt-42-r1-2030-03-04"));

        // The same alarm delivered again finds nothing in the store and does nothing.
        loud.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app()).getNextStartedService());
        assertNull(shadowOf(app()).getNextStartedActivity());

        // A quiet alarm starts neither the service nor the screen. It only posts a notification
        // with the alarm's title on the quiet-reminders channel.
        fire(schedule("quiet-1", true));
        assertNull(shadowOf(app()).getNextStartedService());
        assertNull(shadowOf(app()).getNextStartedActivity());
        Notification quiet = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Porada", title(quiet));
        assertEquals("calendar_quiet_reminders", quiet.getChannelId());
    }

    @Test
    public void serviceRingsWithStopAndSnoozeAndStops() {
        ServiceController<AlarmService> ring =
                Robolectric.buildService(AlarmService.class, ringIntent()).create().startCommand(0, 1);
        // The foreground notification joins the body's lines with a space, so the two-line body
        // reads '🕒 Po 9:00 📍 Zasedačka'.
        Notification shown = shadowOf(ring.get()).getLastForegroundNotification();
        assertEquals("Porada", title(shown));
        assertEquals("🕒 Po 9:00 📍 Zasedačka", text(shown));
        // The first action stops the ring and the second snoozes it for five minutes. The stop
        // action's PendingIntent carries ACTION_STOP back to the service.
        assertEquals("Stop", shown.actions[0].title.toString());
        assertEquals("Snooze 5 min", shown.actions[1].title.toString());
        assertEquals(AlarmService.ACTION_STOP,
                shadowOf(shown.actions[0].actionIntent).getSavedIntent().getAction());
        // Vibration starts with the ring and must end when the ring is stopped.
        Vibrator vibrator = app().getSystemService(VibratorManager.class).getDefaultVibrator();
        assertTrue(shadowOf(vibrator).isVibrating());

        // Sending ACTION_STOP to the running service stops it, ends the vibration and arms no
        // follow-up alarm.
        ring.withIntent(new Intent(app(), AlarmService.class).setAction(AlarmService.ACTION_STOP))
                .startCommand(0, 2);
        assertTrue(shadowOf(ring.get()).isStoppedBySelf());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertTrue(alarmManager.getScheduledAlarms().isEmpty());
    }

    @Test
    public void snoozeSchedulesTheSameAlarmMinutesLater() {
        ServiceController<AlarmService> ring =
                Robolectric.buildService(AlarmService.class, ringIntent()).create().startCommand(0, 1);
        long before = System.currentTimeMillis();
        // A snooze repeats the ring extras with ACTION_SNOOZE and a minute count of 10.
        ring.withIntent(new Intent(ringIntent()).setAction(AlarmService.ACTION_SNOOZE)
                .putExtra(AlarmService.EXTRA_SNOOZE_MINUTES, 10)).startCommand(0, 2);

        assertTrue(shadowOf(ring.get()).isStoppedBySelf());
        AlarmStore.Item snoozed = AlarmStore.list(app()).get(0);
        // The snoozed copy keeps the original id followed by '-snooze-' and then something more,
        // and it keeps the title.
        assertTrue(snoozed.id.startsWith("evt-42-r1-2030-03-04-snooze-"));
        // Ten minutes is 600,000 ms. The extra minute of slack allows for time passing during the
        // test, so the trigger must land in [before + 600000, before + 660000).
        assertTrue(snoozed.triggerAtMs >= before + 600_000L);
        assertTrue(snoozed.triggerAtMs < before + 660_000L);
        assertEquals("Porada", snoozed.title);
        // The store entry and the armed system alarm must agree on the trigger time.
        assertEquals(snoozed.triggerAtMs, alarmManager.getScheduledAlarms().get(0).getTriggerAtMs());
    }

    @Test
    public void unattendedRingIsSilencedAfterFiveMinutes() {
        ServiceController<AlarmService> ring =
                Robolectric.buildService(AlarmService.class, ringIntent()).create().startCommand(0, 1);
        // Four minutes of idling is not enough to stop the ring; the fifth minute passes the
        // timeout.
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.MINUTES);
        assertFalse(shadowOf(ring.get()).isStoppedBySelf());

        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MINUTES);
        assertTrue(shadowOf(ring.get()).isStoppedBySelf());
        // The timeout posts a missed-alarm notice for the title. It also broadcasts
        // ACTION_SILENCED limited to this package, which is what closes an open alarm screen.
        Notification missed = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Missed alarm: Porada", title(missed));
        Intent silenced = shadowOf(app()).getBroadcastIntents().get(0);
        assertEquals(AlarmService.ACTION_SILENCED, silenced.getAction());
        assertEquals(app().getPackageName(), silenced.getPackage());
    }

    @Test
    public void alarmScreenShowsTheAlarmAndItsButtonsAct() {
        Intent extras = ringIntent().setClass(app(), AlarmActivity.class);
        AlarmActivity screen = Robolectric.buildActivity(AlarmActivity.class, extras).setup().get();
        assertEquals("Porada", ((TextView) screen.findViewById(R.id.alarm_title)).getText().toString());
        assertEquals("🕒 Po 9:00\n📍 Zasedačka",
                ((TextView) screen.findViewById(R.id.alarm_body)).getText().toString());

        // Back is swallowed, so the screen cannot be dismissed without choosing one of its
        // actions.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());

        screen.findViewById(R.id.alarm_stop).performClick();
        assertEquals(AlarmService.ACTION_STOP, shadowOf(screen).getNextStartedService().getAction());
        assertEquals("kalendar://day?d=2030-03-04&event_id=42",
                shadowOf(screen).getNextStartedActivity().getDataString());
        assertTrue(screen.isFinishing());

        // Each snooze button sends ACTION_SNOOZE with its own minute count and the same alarm id,
        // then finishes. A new screen is built for each button because the previous screen is
        // already finishing.
        for (int minutes : new int[] {5, 10}) {
            AlarmActivity again = Robolectric.buildActivity(AlarmActivity.class, extras).setup().get();
            again.findViewById(minutes == 5 ? R.id.alarm_snooze_5 : R.id.alarm_snooze_10).performClick();
            Intent snooze = shadowOf(again).getNextStartedService();
            assertEquals(AlarmService.ACTION_SNOOZE, snooze.getAction());
            assertEquals(minutes, snooze.getIntExtra(AlarmService.EXTRA_SNOOZE_MINUTES, 0));
            assertEquals("evt-42-r1-2030-03-04", snooze.getStringExtra("alarm_id"));
            assertTrue(again.isFinishing());
        }
    }

    @Test
    public void alarmScreenStopsWithoutOpeningTheDayWhileLockedAndClosesWhenSilenced() {
        // While the keyguard is locked, stop still stops the ring but starts no activity, so the
        // day is not opened.
        shadowOf(app().getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        Intent extras = ringIntent().setClass(app(), AlarmActivity.class);
        // Without a body extra, the body view is hidden rather than shown empty.
        extras.removeExtra("body");
        ActivityController<AlarmActivity> controller =
                Robolectric.buildActivity(AlarmActivity.class, extras).setup();
        AlarmActivity screen = controller.get();
        assertEquals(View.GONE, screen.findViewById(R.id.alarm_body).getVisibility());
        screen.findViewById(R.id.alarm_stop).performClick();
        assertEquals(AlarmService.ACTION_STOP, shadowOf(screen).getNextStartedService().getAction());
        assertNull(shadowOf(screen).getNextStartedActivity());

        // A second screen closes when the looper delivers the package-scoped ACTION_SILENCED
        // broadcast.
        AlarmActivity other = Robolectric.buildActivity(AlarmActivity.class, extras).setup().get();
        app().sendBroadcast(new Intent(AlarmService.ACTION_SILENCED).setPackage(app().getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(other.isFinishing());
    }

    @Test
    public void missedNoticeSaysWhenAndOpensTheDayOrTheApp() {
        long now = System.currentTimeMillis();
        // Item 'a' is due now, with an empty title, event 5 and a day key. Item 'b' is a day back,
        // with event 0 and no day key. Item 'c' is three days back.
        MissedAlarmNotifier.notifyMissed(app(), new AlarmStore.Item("a", now, 5, 1, "", "", "2030-03-04"));
        MissedAlarmNotifier.notifyMissed(app(), new AlarmStore.Item("b", now - 86_400_000L, 0, 1, "B", "", ""));
        MissedAlarmNotifier.notifyMissed(app(), new AlarmStore.Item("c", now - 3 * 86_400_000L, 0, 1, "C", "", ""));

        List<Notification> all = shadowOf(notifications).getAllNotifications();
        assertEquals(3, all.size());
        // An empty title falls back to 'Reminder' in the notice title.
        Notification today = find(all, "Missed alarm: Reminder");
        assertTrue(text(today).startsWith("Today at "));
        Intent open = shadowOf(today.contentIntent).getSavedIntent();
        assertEquals("kalendar://day?d=2030-03-04&event_id=5", open.getDataString());
        assertEquals(app().getPackageName(), open.getPackage());

        Notification yesterday = find(all, "Missed alarm: B");
        assertTrue(text(yesterday).startsWith("Yesterday at "));
        // With event 0 and no day key, the notice opens MainActivity instead.
        assertEquals(MainActivity.class.getName(),
                shadowOf(yesterday.contentIntent).getSavedIntent().getComponent().getClassName());
        // Three days back there is no Today or Yesterday word, only day, month and time, for
        // example '4. 3. 9:05'.
        assertTrue(text(find(all, "Missed alarm: C")).matches("\\d{1,2}\\. \\d{1,2}\\. \\d{1,2}:\\d{2}"));

        // A quiet reminder for event 0 has the fixed text 'Calendar reminder' and links to its day
        // without an event_id parameter.
        QuietReminderNotifier.show(app(), new AlarmStore.Item("q", now, 0, 1, "Q", "", "2030-03-05", true));
        Notification quiet = find(shadowOf(notifications).getAllNotifications(), "Q");
        assertEquals("Calendar reminder", text(quiet));
        assertEquals("kalendar://day?d=2030-03-05",
                shadowOf(quiet.contentIntent).getSavedIntent().getDataString());
    }

    /**
     * Returns the first notification whose title equals the given text and fails the test if there
     * is none.
     */
    private static Notification find(List<Notification> all, String title) {
        for (Notification n : all) if (title.equals(title(n))) return n;
        throw new AssertionError("no notification " + title);
    }
}
