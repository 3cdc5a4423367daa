/*
 * Checks WidgetHelper's rules and rendering directly, without the feed server. It covers filtering
 * by mode and day window, hiding past items, overlap lines, the next refresh time, contrast text
 * colours and title shadows, and empty-state texts in each language. Items come from
 * TestSupport.item with times relative to now, and the noon time zone set before each test keeps
 * them on their intended days. Most tests store items under widget_items and call WidgetHelper
 * with the app context.
 */
package cz.cybevex.kalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules the widget jobs rest on: filters, conflicts, refresh times, colours, empty states. */
public class WidgetRulesTest extends TestSupport {

    @Test
    public void filterModesAndDayWindows() throws Exception {
        // The items fall on day offsets 0, 6, 7, 13, 29 and -1; only "Štítek +7" has label_id 4.
        JSONArray items = array(
                item("1", "Dnes", "event", day(0) + " 09:00:00", null),
                item("2", "Úkol +6", "task_due", day(6) + " 09:00:00", null),
                item("3", "Štítek +7", "event", day(7) + " 09:00:00", null).put("label_id", 4),
                item("4", "Akce +13", "event", day(13) + " 09:00:00", null),
                item("5", "Akce +29", "event", day(29) + " 09:00:00", null),
                item("6", "Včera", "event", day(-1) + " 09:00:00", null));
        assertEquals(List.of("Dnes"), titles(WidgetHelper.applyFilter(items, "today", 7, "")));
        // A null mode gives the same result as "today".
        assertEquals(List.of("Dnes"), titles(WidgetHelper.applyFilter(items, null, 7, "")));
        // With 7 days, offset 6 is in and offset 7 is out, so the window covers offsets 0 to 6.
        assertEquals(List.of("Dnes", "Úkol +6"), titles(WidgetHelper.applyFilter(items, "upcoming", 7, "")));
        // With 21 days, offset 13 is in but 29 is out; yesterday's item appears in no mode.
        assertEquals(List.of("Dnes", "Úkol +6", "Štítek +7", "Akce +13"),
                titles(WidgetHelper.applyFilter(items, "upcoming", 21, "")));
        // "events" drops the task_due item.
        assertEquals(List.of("Dnes", "Štítek +7", "Akce +13", "Akce +29"),
                titles(WidgetHelper.applyFilter(items, "events", 30, "")));
        assertEquals(List.of("Úkol +6"), titles(WidgetHelper.applyFilter(items, "tasks", 7, "")));
        assertEquals(List.of("Štítek +7"), titles(WidgetHelper.applyFilter(items, "label", 14, "4")));
        // An empty label id matches no item, and so does an unknown mode.
        assertEquals(List.of(), titles(WidgetHelper.applyFilter(items, "label", 14, "")));
        assertEquals(List.of(), titles(WidgetHelper.applyFilter(items, "other", 14, "")));
    }

    @Test
    public void hiddenPastItemsLeaveOnlyWhatIsStillAhead() throws Exception {
        setItems(item("p", "Proběhlá", "event", inMinutes(-120), inMinutes(-60)),
                item("o", "Probíhá", "event", inMinutes(-5), inMinutes(60)),
                item("d", "Celodenní", "event", day(0) + " 00:00:00", null).put("all_day", true));
        // The key suffix ties the pref to widget id 7; widget 8 has no such pref and shows all
        // three items.
        setPrefs("widget_show_past_7", "0");
        List<String> shown = new ArrayList<>();
        for (JSONObject o : WidgetHelper.getFilteredItemsList(app(), 7)) shown.add(o.getString("title"));
        // The item that has ended is dropped; the ongoing one and the all-day one stay, with the
        // all-day item first.
        assertEquals(List.of("Celodenní", "Probíhá"), shown);
        assertEquals(3, WidgetHelper.getFilteredItemsList(app(), 8).size());
    }

    @Test
    public void conflictLinesNameTheEarliestClashAndCountTheRest() throws Exception {
        String d = day(2);
        // A, B and C overlap each other. "Navazuje" starts exactly when C ends, and the long block
        // spans them all.
        setItems(item("a", "A", "event", d + " 09:00:00", d + " 10:00:00"),
                item("b", "B", "event", d + " 09:30:00", d + " 10:30:00"),
                item("c", "C", "event", d + " 09:45:00", d + " 11:00:00"),
                item("t", "Navazuje", "event", d + " 11:00:00", d + " 12:00:00"),
                item("l", "Celý blok", "event", d + " 08:00:00", d + " 20:00:00"),
                item("u", "Úkol", "task_due", d + " 09:00:00", d + " 10:00:00"));
        Map<String, String> lines = WidgetHelper.conflictLines(app());
        // Each line names the earliest-starting item it clashes with and counts the rest, so A
        // names B and both B and C name A.
        assertEquals("Kryje se s: B (09:30–10:30) a 1 dalšími", lines.get("a"));
        assertEquals("Kryje se s: A (09:00–10:00) a 1 dalšími", lines.get("b"));
        assertEquals("Kryje se s: A (09:00–10:00) a 1 dalšími", lines.get("c"));
        assertFalse(lines.containsKey("t"));
        assertFalse(lines.containsKey("l"));
        // The touching item, the long block and the task get no line.
        assertFalse(lines.containsKey("u"));
    }

    @Test
    public void nextRefreshFollowsTheNearestStartEndOrReminder() throws Exception {
        // Taken before the calls, so the assertions allow a 2-second tolerance.
        long now = System.currentTimeMillis();
        setItems();
        // An empty list gives 0.
        assertEquals(0, WidgetHelper.nextWidgetRefreshAt(app()));

        setItems(item("s", "Za 5 min", "event", inMinutes(5), inMinutes(20)));
        // A start 5 minutes away means a refresh in one minute, and a start 30 minutes away means
        // one in five minutes.
        assertEquals(now + 60_000L, WidgetHelper.nextWidgetRefreshAt(app()), 2_000);
        setItems(item("s", "Za 30 min", "event", inMinutes(30), inMinutes(50)));
        assertEquals(now + 300_000L, WidgetHelper.nextWidgetRefreshAt(app()), 2_000);

        JSONObject ongoing = item("o", "Běží", "event", inMinutes(-10), inMinutes(90));
        ongoing.put("reminder_at", inMinutes(70));
        setItems(ongoing);
        // For the ongoing item, the reminder 70 minutes away comes before its end 90 minutes away,
        // so the refresh lands one second after the reminder.
        assertEquals(AlarmSync.parseLocalMs(ongoing.getString("reminder_at")) + 1000L,
                WidgetHelper.nextWidgetRefreshAt(app()));
        setItems(item("f", "Pozítří", "event", day(2) + " 23:00:00", null));
        // An item that only starts two days ahead gives 0.
        assertEquals(0, WidgetHelper.nextWidgetRefreshAt(app()));
    }

    @Test
    public void contrastAndHaloLayoutsFollowBackgroundAndOpacity() throws Exception {
        // A dark background gives light text and a white one gives dark text. An unparseable
        // colour falls back to "#333333" whatever the opacity.
        assertEquals(Color.parseColor("#F8FAFC"), WidgetHelper.getContrastTextColor("#000000", 50));
        assertEquals(Color.parseColor("#1E293B"), WidgetHelper.getContrastTextColor("FFFFFF", 85));
        assertEquals(Color.parseColor("#333333"), WidgetHelper.getContrastTextColor("nope", 85));

        int full = placeWidget(CalendarWidget.class);
        int compact = placeWidget(CalendarWidgetCompact.class);
        setItems(item("a", "Položka", "event", inMinutes(60), null));
        // Each case holds the opacity, the background colour and the shadow colour expected on the
        // title and the first row. At 75 the shadow depends on the background; at 76 it is 0.
        int[][] cases = {{75, 0x0F172A, 0xCC000000}, {75, 0xFFFFFF, 0xCCFFFFFF}, {76, 0x0F172A, 0}};
        for (int[] c : cases) {
            for (int id : new int[] {full, compact}) {
                // Both widgets get the same settings under their own id-suffixed keys.
                setPrefs("widget_bg_opacity_" + id, String.valueOf(c[0]),
                        "widget_bg_color_" + id, WidgetHelper.colorToHex(c[1]));
            }
            WidgetHelper.updateAllWidgets(app());
            for (int id : new int[] {full, compact}) {
                View widget = widgetView(id);
                assertEquals(c[2], ((TextView) widget.findViewById(R.id.widget_title)).getShadowColor());
                View row = WidgetTest.rows(id).get(0);
                assertEquals(c[2], ((TextView) row.findViewById(R.id.item_title)).getShadowColor());
                assertEquals("Položka", WidgetTest.rowTitle(row));
            }
        }
    }

    @Test
    public void emptyStatesInTheWidgetsLanguage() throws Exception {
        int id = placeWidget(CalendarWidget.class);
        setPrefs("widget_today_holiday", "Štědrý den", "widget_today_nameday", "Adam");
        WidgetHelper.updateAllWidgets(app());
        View widget = widgetView(id);
        // With no items, the empty state shows today's short date.
        assertEquals(WidgetHelper.formatTodayShort(app()), text(widget, R.id.empty_date));
        // The holiday is shown instead of the name day, and empty_next stays hidden.
        assertEquals("Štědrý den", text(widget, R.id.empty_detail));
        assertEquals(View.GONE, widget.findViewById(R.id.empty_next).getVisibility());

        setPrefs("widget_today_holiday", "");
        WidgetHelper.updateAllWidgets(app());
        // With the holiday cleared, the name day fills the detail line.
        assertEquals("Svátek má Adam", text(widgetView(id), R.id.empty_detail));

        String[][] languages = {{"en", "Free day", "Calendar – today", "No tasks"},
                {"de", "Freier Tag", "Kalender – heute", "Keine Aufgaben"},
                {"cs", "Volný den", "Kalendář – dnes", "Žádné úkoly"}};
        for (String[] lang : languages) {
            // Clearing the name day and choosing today mode leaves the plain free-day text in each
            // language.
            setPrefs("widget_lang", lang[0], "widget_today_nameday", "", "widget_filter_mode_" + id, "today");
            WidgetHelper.updateAllWidgets(app());
            assertEquals(lang[1], text(widgetView(id), R.id.empty_detail));
            assertEquals(lang[2], text(widgetView(id), R.id.widget_title));
            // Tasks mode shows its own empty text and hides the date line.
            setPrefs("widget_filter_mode_" + id, "tasks");
            WidgetHelper.updateAllWidgets(app());
            assertEquals(lang[3], text(widgetView(id), R.id.empty_detail));
            assertEquals(View.GONE, widgetView(id).findViewById(R.id.empty_date).getVisibility());
        }
        // An unknown key comes back unchanged as its own text.
        assertTrue(WidgetHelper.tr(app(), "no_such_key").equals("no_such_key"));
    }
}
