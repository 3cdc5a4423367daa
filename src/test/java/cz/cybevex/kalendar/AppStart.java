package cz.cybevex.kalendar;

import static cz.cybevex.kalendar.TestSupport.*;

import androidx.work.WorkInfo;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;

import calendarserver.CalendarServer;

import android.view.View;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The start: the app running under Robolectric, with the hosts' part played here. Run it with
 * {@code mvn -B test -Dtest=AppStart}; it prints what the widgets and the alarm list show.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Android creates MainApplication; its onCreate runs once WorkManager is up. The user has
        // allowed exact alarms.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        bootPhone();

        // The JS app: the server's address, the login secrets.
        JSONObject reminder = json("source", "event", "uid", "e-101", "event_id", 101,
                "title", "Porada", "day_key", inMinutes(180).substring(0, 10),
                "starts_at", inMinutes(180), "ends_at", inMinutes(240),
                "reminder_at", inMinutes(165), "reminder_delivery", "alarm", "location", "Zasedačka");
        JSONObject task = json("source", "task_due", "uid", "t-7", "task_id", 7, "title", "Odevzdat zprávu",
                "day_key", day(0), "starts_at", day(0), "all_day", true);
        JSONObject tomorrow = json("source", "event", "uid", "e-102", "event_id", 102,
                "title", "Zubař", "day_key", day(1), "starts_at", day(1) + " 08:30:00");
        JSONObject data = serverData(reminder, task, tomorrow);
        data.getJSONObject("days").put(day(0), json("nameday", "Albína", "is_holiday", false));
        CalendarServer server = server(data);
        Result saved = new Result();
        ((WidgetModule) module("WidgetModule")).saveSecrets(TOKEN, PIN, saved);

        // The launcher places one widget of each kind; the JS app asks for a redraw.
        int full = placeWidget(CalendarWidget.class);
        int compact = placeWidget(CalendarWidgetCompact.class);
        ((WidgetModule) module("WidgetModule")).refreshWidgets(new Result());

        // The system runs the work the app queued.
        for (String queued : new String[] {"cz.cybevex.kalendar.alarm.sync.periodic",
                "cz.cybevex.kalendar.widget.refresh.periodic"}) {
            for (WorkInfo w : work(queued)) {
                WorkManagerTestInitHelper.getTestDriver(app()).setPeriodDelayMet(w.getId());
            }
        }
        server.stop();

        show("CalendarWidget", full);
        show("CalendarWidgetCompact", compact);
        Result alarms = new Result();
        ((AlarmModule) module("AlarmModule")).listAlarms(alarms);
        WritableArray list = (WritableArray) alarms.value;
        System.out.println("== AlarmModule.listAlarms: " + list.size());
        for (int i = 0; i < list.size(); i++) {
            ReadableMap a = list.getMap(i);
            System.out.println("   " + a.getString("id") + " at " + new Date((long) a.getDouble("triggerAtMs"))
                    + ": " + a.getString("title") + " | " + a.getString("body").replace('\n', ' '));
        }
    }

    private static void show(String kind, int id) {
        View widget = widgetView(id);
        System.out.println("== " + kind + " #" + id + ": " + text(widget, R.id.widget_title));
        List<View> rows = WidgetTest.rows(id);
        for (View row : rows) {
            System.out.println("   " + text(row, R.id.item_title) + " | " + text(row, R.id.item_time));
        }
        if (rows.isEmpty()) {
            System.out.println("   (empty) " + text(widget, R.id.empty_detail) + " / " + text(widget, R.id.empty_next));
        }
    }
}
