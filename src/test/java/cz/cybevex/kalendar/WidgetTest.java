/*
 * Robolectric tests that place the app's widgets through TestSupport helpers, give them calendar
 * items, and check what the widgets draw, where their taps lead, and which refresh work and alarms
 * exist. The rows helper plays the launcher's side of a collection widget. It binds
 * WidgetListService for one widget id, runs its factory and inflates every row, and rowTitle,
 * tapped and openedBy then read those rows. Each test sets items and prefs before the step that
 * draws: placing a widget, calling refreshWidgets, firing an alarm or rebuilding rows.
 */
package cz.cybevex.kalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 15-17, 20, 21 and 23: widgets drawn, tapped and kept fresh. */
public class WidgetTest extends TestSupport {

    /** The rows the launcher would show, from WidgetListService's factory. */
    static List<View> rows(int widgetId) {
        // The factory learns which widget it serves only from this extra, as it would when a
        // launcher binds the service.
        Intent bound = new Intent(app(), WidgetListService.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(WidgetListService.class)
                .create().get().onGetViewFactory(bound);
        // A launcher calls onCreate and then onDataSetChanged before asking for rows, so getCount
        // and getViewAt are read only after both have run.
        factory.onCreate();
        factory.onDataSetChanged();
        List<View> out = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews row = factory.getViewAt(i);
            // RemoteViews applies a fill-in click intent only to a view flagged as a collection
            // child. Without this flag the row would carry no fill-in tag, and tapped() would find
            // nothing.
            row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
            // The FrameLayout only serves as the parent for inflating and resolving layout params.
            // The row view returned is not attached to it.
            out.add(row.apply(app(), new FrameLayout(app())));
        }
        return out;
    }

    static String rowTitle(View row) {
        return text(row, R.id.item_title);
    }

    private static Uri tapped(View row) {
        // A collection row keeps its click response as a tag under the framework's fillInIntent
        // id. Its private mFillIntent field holds the intent whose data URI a tap would merge into
        // the list's template intent.
        Object response = row.findViewById(R.id.list_item_root).getTag(com.android.internal.R.id.fillInIntent);
        return ReflectionHelpers.<Intent>getField(response, "mFillIntent").getData();
    }

    /**
     * Starts WidgetItemClickActivity with the tapped URI and returns the intent it starts. The
     * activity has to finish itself after forwarding, so one that stays open fails the test.
     */
    private static Intent openedBy(Uri data) {
        Intent tap = new Intent(app(), WidgetItemClickActivity.class).setData(data);
        WidgetItemClickActivity activity = Robolectric.buildActivity(WidgetItemClickActivity.class, tap).setup().get();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void refreshWidgetsSchedulesRefreshWorkAndRedrawsEveryWidget() throws Exception {
        // Items are set only after both widgets are placed, so the titles checked below come from
        // the redraw done by refreshWidgets.
        int full = placeWidget(CalendarWidget.class);
        int compact = placeWidget(CalendarWidgetCompact.class);
        setItems(item("a", "Oběd", "event", inMinutes(60), inMinutes(120)));

        Result result = new Result();
        ((WidgetModule) module("WidgetModule")).refreshWidgets(result);

        // refreshWidgets must settle the promise it is handed exactly once.
        assertEquals(1, result.settled);
        assertEquals("Kalendář – dnes (1)", text(widgetView(full), R.id.widget_title));
        assertEquals("Kalendář – dnes (1)", text(widgetView(compact), R.id.widget_title));
        // Each unique work, the periodic one and the midnight one, must have exactly one entry,
        // and that entry must be queued.
        assertEquals(List.of("ENQUEUED"), states("cz.cybevex.kalendar.widget.refresh.periodic"));
        assertEquals(List.of("ENQUEUED"), states("cz.cybevex.kalendar.widget.refresh.midnight"));
    }

    @Test
    public void fullWidgetDrawsItsRows() throws Exception {
        JSONObject past = item("p", "Ranní", "event", inMinutes(-180), inMinutes(-120));
        JSONObject ongoing = item("o", "Teď", "event", inMinutes(-30), inMinutes(30));
        JSONObject next = item("n", "Další", "event", inMinutes(125), inMinutes(150));
        next.put("has_reminder", true).put("is_alarm", true).put("reminder_at", inMinutes(100));
        JSONObject clash = item("c", "Souběh", "event", inMinutes(140), inMinutes(170));
        clash.put("has_reminder", true).put("reminder_at", inMinutes(100)).put("label_color", "#00aa00");
        JSONObject allDay = item("d", "Výlet", "task_due", day(0) + " 00:00:00", null).put("all_day", true);
        // Six items, one of them tomorrow, so the title counts 5. The rows run all-day first and
        // then by start time: Výlet, Ranní (past, struck through), Teď, Další, Souběh.
        setItems(past, ongoing, next, clash, allDay, item("t", "Zítra", "event", day(1) + " 10:00:00", null));
        int id = placeWidget(CalendarWidget.class);

        assertEquals("Kalendář – dnes (5)", text(widgetView(id), R.id.widget_title));
        List<View> rows = rows(id);
        assertEquals(5, rows.size());
        assertEquals("Výlet", rowTitle(rows.get(0)));
        assertEquals("Celý den", text(rows.get(0), R.id.item_time));
        CharSequence struck = ((TextView) rows.get(1).findViewById(R.id.item_title)).getText();
        assertEquals(1, ((Spanned) struck).getSpans(0, struck.length(), StrikethroughSpan.class).length);
        // substring(11, 16) cuts HH:mm from a "yyyy-MM-dd HH:mm:ss" string, as built by day(n) + "
        // 00:00:00"; for example "... 14:05:00" gives "14:05".
        assertEquals("Právě probíhá · " + ongoing.getString("starts_at").substring(11, 16),
                text(rows.get(2), R.id.item_time));
        // Další starts 125 minutes ahead, and the row shows that as "za 2 h" followed by its start
        // time.
        assertEquals("za 2 h · " + next.getString("starts_at").substring(11, 16), text(rows.get(3), R.id.item_time));
        // Další (125 to 150 minutes) and Souběh (140 to 170 minutes) overlap, so Další's conflict
        // line names Souběh with its start and end. The all-day row, which clashes with nothing,
        // hides its conflict line.
        assertEquals("Kryje se s: Souběh (" + clash.getString("starts_at").substring(11, 16) + "–"
                + clash.getString("ends_at").substring(11, 16) + ")", text(rows.get(3), R.id.item_conflict));
        assertEquals(View.GONE, rows.get(0).findViewById(R.id.item_conflict).getVisibility());
        // Další's reminder is an alarm (is_alarm), so its bell slot shows the alarm icon. Souběh's
        // plain reminder gets the bell, and the ongoing row, which has no reminder, hides the
        // slot.
        ImageView alarmIcon = rows.get(3).findViewById(R.id.item_reminder_bell);
        assertEquals(View.VISIBLE, alarmIcon.getVisibility());
        assertEquals(R.drawable.widget_ic_alarm, shadowOf(alarmIcon.getDrawable()).getCreatedFromResId());
        ImageView marker = rows.get(4).findViewById(R.id.item_indicator);
        // The expected tint is recomputed with visibleMarker from the label colour and Color.WHITE
        // rather than written out as a number.
        assertEquals(WidgetHelper.visibleMarker(Color.parseColor("#00aa00"), Color.WHITE),
                ((PorterDuffColorFilter) marker.getColorFilter()).getColor());
        ImageView bell = rows.get(4).findViewById(R.id.item_reminder_bell);
        assertEquals(R.drawable.widget_ic_bell, shadowOf(bell.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, rows.get(2).findViewById(R.id.item_reminder_bell).getVisibility());
    }

    @Test
    public void compactWidgetShowsTodayWithOngoingAndNextFirst() throws Exception {
        // The key ends in 1 because the compact widget is placed as widget id 1, which the test
        // asserts below.
        setPrefs("widget_filter_mode_1", "upcoming");
        setItems(item("a", "Dopoledne", "event", inMinutes(-150), inMinutes(-100)),
                item("b", "Pozdě", "event", inMinutes(300), inMinutes(320)),
                item("c", "Brzy", "event", inMinutes(45), inMinutes(60)),
                item("d", "Probíhá", "event", inMinutes(-10), inMinutes(10)),
                item("e", "Zítra", "event", day(1) + " 08:00:00", null));
        int id = placeWidget(CalendarWidgetCompact.class);

        assertEquals(1, id);
        List<String> titles = new ArrayList<>();
        for (View row : rows(id)) titles.add(rowTitle(row));
        // The ongoing item comes first, then the next one to start, Brzy at 45 minutes. The rest
        // of today follows in time order: Dopoledne, which is past, then Pozdě. Tomorrow's item is
        // left out, so the title counts 4.
        assertEquals(List.of("Probíhá", "Brzy", "Dopoledne", "Pozdě"), titles);
        assertEquals("Kalendář – dnes (4)", text(widgetView(id), R.id.widget_title));
    }

    @Test
    public void tappedRowOpensTheCalendarOrTheNotesAndTasksApps() throws Exception {
        // One item of each source, plus a second task. One task carries a web URL and the other a
        // tm_slot, so the two build different task links.
        setItems(item("e", "Schůzka", "event", day(0) + " 10:00:00", null).put("event_id", 9),
                item("n", "Poznámka", "note_due", day(0) + " 11:00:00", null).put("note_id", 5),
                item("t", "Úkol", "task_due", day(0) + " 12:00:00", null).put("task_id", 8)
                        .put("tm_web_url", "https://tasks.example/acme/tasks/8"),
                item("u", "Úkol 2", "task_due", day(0) + " 13:00:00", null).put("task_id", 3).put("tm_slot", 2));
        int id = placeWidget(CalendarWidget.class);
        List<View> rows = rows(id);

        Intent day = openedBy(tapped(rows.get(0)));
        assertEquals("kalendar://day?d=" + day(0) + "&event_id=9", day.getDataString());
        assertEquals(MainActivity.class.getName(), day.getComponent().getClassName());
        assertEquals("kalendar://open_note?id=5", openedBy(tapped(rows.get(1))).getDataString());
        // The task rows' URIs are checked as stored, without opening them. inst=acme is the first
        // path segment of tm_web_url, and a tm_slot gives tm=2 instead.
        assertEquals("kalendar://open_task?id=8&inst=acme", tapped(rows.get(2)).toString());
        assertEquals("kalendar://open_task?id=3&tm=2", tapped(rows.get(3)).toString());

        for (String pkg : new String[] {"cz.cybevex.poznamky", "cz.cybevex.taskmanager"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(app().getPackageManager()).installPackage(info);
        }
        rows = rows(id);
        Intent note = openedBy(tapped(rows.get(1)));
        assertEquals("poznamky://note?id=5", note.getDataString());
        assertEquals("cz.cybevex.poznamky", note.getPackage());
        Intent task = openedBy(tapped(rows.get(2)));
        assertEquals("ukoly://task?id=8&inst=acme", task.getDataString());
        assertEquals("cz.cybevex.taskmanager", task.getPackage());
        assertEquals("kalendar://open_task?id=3&tm=2", tapped(rows.get(3)).toString());
    }

    @Test
    public void headerAddSettingsAndTomorrowClicks() throws Exception {
        setItems(item("t", "Zubař", "event", day(1) + " 08:15:00", null));
        int id = placeWidget(CalendarWidget.class);
        View widget = widgetView(id);
        // With items only on the next day, the empty view names tomorrow's first item as "Zítra ·
        // HH:mm title".
        assertEquals("Zítra · 08:15 Zubař", text(widget, R.id.empty_next));

        // Each click fires that view's pending intent, so getNextStartedActivity returns what the
        // view opens. The title opens today, btn_new a new item for today, the empty line
        // tomorrow's day, and btn_settings the config screen for this widget id.
        widget.findViewById(R.id.widget_title).performClick();
        assertEquals("kalendar://day?d=" + day(0), shadowOf(app()).getNextStartedActivity().getDataString());
        widget.findViewById(R.id.btn_new).performClick();
        assertEquals("kalendar://new?d=" + day(0), shadowOf(app()).getNextStartedActivity().getDataString());
        widget.findViewById(R.id.empty_next).performClick();
        assertEquals("kalendar://day?d=" + day(1), shadowOf(app()).getNextStartedActivity().getDataString());
        widget.findViewById(R.id.btn_settings).performClick();
        Intent settings = shadowOf(app()).getNextStartedActivity();
        assertEquals(WidgetConfigActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(id, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void refreshWorkAndAlarmsFollowThePlacedWidgets() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Starts 200 minutes ahead, so the boundary alarm is due at 140 minutes from now, an hour
        // before it.
        JSONObject soon = item("s", "Brzy", "event", inMinutes(200), inMinutes(230));
        setItems(soon);
        int id = placeWidget(CalendarWidget.class);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> set = alarms.getScheduledAlarms();
        // Placing the widget sets two alarms: a daily RTC alarm and the boundary alarm. They are
        // told apart by type, so the test does not rely on their order in the list.
        assertEquals(2, set.size());
        ShadowAlarmManager.ScheduledAlarm morning = set.get(0).getType() == AlarmManager.RTC ? set.get(0) : set.get(1);
        ShadowAlarmManager.ScheduledAlarm boundary = set.get(0) == morning ? set.get(1) : set.get(0);
        assertEquals(AlarmManager.INTERVAL_DAY, morning.getIntervalMs());
        java.util.Calendar at = java.util.Calendar.getInstance();
        at.set(java.util.Calendar.HOUR_OF_DAY, 6);
        at.set(java.util.Calendar.MINUTE, 30);
        at.set(java.util.Calendar.SECOND, 0);
        // 06:30 tomorrow. The assert allows 1000 ms for the clock moving between scheduling and
        // this check.
        at.add(java.util.Calendar.DAY_OF_YEAR, 1);
        assertEquals(at.getTimeInMillis(), morning.getTriggerAtMs(), 1000);
        // Over an hour ahead the refresh comes an hour before the start.
        assertEquals(WidgetHelper.itemStartMillis(soon) - 3_600_000L, boundary.getTriggerAtMs());

        // The boundary alarm redraws the widgets and queues the feed sync.
        setItems(soon, item("x", "Nová", "event", inMinutes(300), null));
        // The stored feed attempt time is removed before firing, so the check on the feed work
        // below does not hang on an earlier attempt.
        widgetPrefs().edit().remove("widget_feed_attempt_at").commit();
        alarms.fireAlarm(boundary);
        // Runs the tasks pending on the main looper, so whatever the alarm posted there finishes
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Kalendář – dnes (2)", text(widgetView(id), R.id.widget_title));
        assertFalse(work("cz.cybevex.kalendar.widget.feed").isEmpty());

        // The launcher removes the widget: its prefs go, and so does every refresh.
        setPrefs("widget_font_size_" + id, "20");
        // Robolectric's AppWidgetManager shadow keeps placed widgets in its private widgetInfos
        // map. Removing the id makes the widget gone as far as the manager can tell before the
        // provider hears of it.
        Map<Integer, ?> placed = ReflectionHelpers.getField(
                shadowOf(AppWidgetManager.getInstance(app())), "widgetInfos");
        placed.remove(id);
        CalendarWidget provider = new CalendarWidget();
        // DELETED for the id comes first and DISABLED after it, the order in which the system
        // reports removing the last widget.
        provider.onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        provider.onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertFalse(widgetPrefs().contains("widget_font_size_" + id));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // The periodic work ends up as one cancelled entry, and the midnight work must have no
        // entry left queued.
        assertEquals(List.of("CANCELLED"), states("cz.cybevex.kalendar.widget.refresh.periodic"));
        assertFalse(states("cz.cybevex.kalendar.widget.refresh.midnight").contains("ENQUEUED"));
    }
}
