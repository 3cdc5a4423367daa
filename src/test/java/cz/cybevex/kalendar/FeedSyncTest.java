/*
 * Tests the pull that fills the widget's stored item list from a local calendar server, and the
 * encrypted vault that holds the token and PIN the pull authenticates with. Each test seeds widget
 * prefs, the vault or the JS app's storage, then starts a server over JSON built by serverData and
 * feedItem. It then calls WidgetFeedSync.pullIfDue or places a widget, and reads back the titles
 * stored under "widget_items". The server field lets tearDown stop whatever a test started, and
 * allowNextPull clears the last-attempt mark so that a later pull in the same test fetches again.
 */
package cz.cybevex.kalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import calendarserver.CalendarServer;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/** Jobs 14 and 22: secrets kept by SecureVault, and the widget feed pulled from the server. */
public class FeedSyncTest extends TestSupport {
    /**
     * Set only by tests that start a server; the vault test never does, so it stays null there.
     */
    private CalendarServer server;

    @After
    public void tearDown() {
        // Stopping here lets the next test start its own server on a new free port.
        if (server != null) server.stop();
    }

    /**
     * Builds one feed entry dayOffset days from today; for example, dayOffset 1 gives tomorrow's
     * day key, a 10:00–11:00 slot and a reminder at 09:50. event_id is 7 for source "event" and 0
     * otherwise, so tests that need separate events overwrite it with put.
     */
    private static JSONObject feedItem(String uid, String source, int dayOffset, String title) {
        return json("uid", uid, "source", source, "title", title, "day_key", day(dayOffset),
                "starts_at", day(dayOffset) + " 10:00:00", "ends_at", day(dayOffset) + " 11:00:00",
                "color", "#ff0000", "reminder_at", day(dayOffset) + " 09:50:00",
                "reminder_delivery", "alarm", "event_id", "event".equals(source) ? 7 : 0);
    }

    private static List<String> storedTitles() throws Exception {
        // A missing key reads as "[]", so a list that was never stored yields no titles.
        return titles(new JSONArray(widgetPrefs().getString("widget_items", "[]")));
    }

    private static void allowNextPull() {
        // commit writes at once, so the very next pullIfDue already sees the mark gone.
        widgetPrefs().edit().remove("widget_feed_attempt_at").commit();
    }

    @Test
    public void saveSecretsEncryptsTokenAndPinAndTheFeedSyncUsesThem() throws Exception {
        WidgetModule widgets = module("WidgetModule");
        Result saved = new Result();
        widgets.saveSecrets(TOKEN, PIN, saved);
        // settled counts every resolve and reject, so 1 means the call settled exactly once, and a
        // null code means it resolved.
        assertEquals(1, saved.settled);
        assertNull(saved.code);

        SharedPreferences vault = app().getSharedPreferences("cz.cybevex.kalendar.vault", Context.MODE_PRIVATE);
        // The raw stored string must not contain the plain token, while SecureVault.get must still
        // return it decrypted.
        assertFalse(vault.getString("token", "").contains(TOKEN));
        assertEquals(TOKEN, SecureVault.get(app(), "token"));
        assertEquals(PIN, SecureVault.get(app(), "pin"));

        // No widget_sync_token pref is written in this test, so the successful pull below rests on
        // the token and PIN saved in the vault.
        server = server(serverData(feedItem("a", "event", 0, "Z trezoru")));
        WidgetFeedSync.pullIfDue(app());
        assertEquals(List.of("Z trezoru"), storedTitles());

        widgets.clearSecrets(new Result());
        // After clearSecrets both names read back as the empty string.
        assertEquals("", SecureVault.get(app(), "token"));
        assertEquals("", SecureVault.get(app(), "pin"));
    }

    @Test
    public void vaultEntryIsBoundToItsNameAndUndecryptableEntriesAreDropped() throws Exception {
        SecureVault.putAll(app(), TOKEN, PIN);
        SharedPreferences vault = app().getSharedPreferences("cz.cybevex.kalendar.vault", Context.MODE_PRIVATE);
        // Copies the token's stored value under the name "pin", so the check below shows an entry
        // decrypts only under the name it was written with.
        vault.edit().putString("pin", vault.getString("token", "")).commit();
        assertEquals("", SecureVault.get(app(), "pin"));
        // A failed read removes the entry as well as returning "".
        assertFalse(vault.contains("pin"));
        assertEquals(TOKEN, SecureVault.get(app(), "token"));

        // A value with no colon cannot be split into parts; reading it yields "" and deletes the
        // key.
        vault.edit().putString("token", "no-colon").commit();
        assertEquals("", SecureVault.get(app(), "token"));
        assertFalse(vault.contains("token"));
    }

    @Test
    public void refreshWorkerPullsTheFeedAndStoresTodaysNameDay() throws Exception {
        JSONObject data = serverData(feedItem("a", "event", 0, "Dnes"), feedItem("b", "task_due", 1, "Zítra"),
                feedItem("c", "event", 20, "Za 20 dní"), feedItem("d", "event", 40, "Za 40 dní"),
                feedItem("e", "birthday", 0, "Narozeniny ze serveru"));
        // Marks today in the server's day table, and the worker is expected to store both texts
        // under the widget_today_* keys.
        data.getJSONObject("days").put(day(0), json("nameday", "Albína", "is_holiday", true,
                "holiday_name", "Svátek práce"));
        server = server(data);
        // Only the PIN is set as a pref here, with no token.
        setPrefs("widget_sync_pin", PIN);

        // Placing the widget is enough: queued work runs synchronously, as set up in bootPhone, so
        // the pull has finished before the next line.
        placeWidget(CalendarWidget.class);

        // The item 40 days ahead and the server's birthday item are expected to be left out.
        assertEquals(List.of("Dnes", "Zítra", "Za 20 dní"), storedTitles());
        JSONObject first = new JSONArray(widgetPrefs().getString("widget_items", "")).getJSONObject(0);
        // Derived fields: the label comes from starts_at "…10:00:00", is_alarm from
        // reminder_delivery "alarm", and has_reminder from reminder_at.
        assertEquals("10:00", first.getString("time_label"));
        assertTrue(first.getBoolean("is_alarm"));
        assertTrue(first.getBoolean("has_reminder"));
        assertEquals("Albína", widgetPrefs().getString("widget_today_nameday", ""));
        assertEquals("Svátek práce", widgetPrefs().getString("widget_today_holiday", ""));
    }

    @Test
    public void pullMergesWithStoredItemsKeepsDeviceOnlyOnesAndDropsVanished() throws Exception {
        setPrefs("widget_sync_token", TOKEN);
        // The four stored items are a device-only "local:" uid, a server item missing from the new
        // feed, an older version of "a", and one from yesterday.
        setItems(json("uid", "local:1", "title", "Na zařízení", "day_key", day(2), "source", "birthday"),
                json("uid", "gone", "title", "Smazaná", "day_key", day(1), "source", "event", "event_id", 8),
                json("uid", "a", "title", "Stará verze", "day_key", day(0), "source", "event", "event_id", 7),
                json("uid", "old", "title", "Včera", "day_key", day(-1), "source", "event"));
        server = server(serverData(feedItem("a", "event", 0, "Nová verze")));

        WidgetFeedSync.pullIfDue(app());

        // The local item stays and comes first, "a" takes its new title, and the vanished and past
        // items are gone.
        assertEquals(List.of("Na zařízení", "Nová verze"), storedTitles());
    }

    @Test
    public void pullKeepsAtMostOneHundredFiftyItemsDeviceOnlyFirst() throws Exception {
        setPrefs("widget_sync_token", TOKEN);
        setItems(json("uid", "local:1", "title", "Moje", "day_key", day(5), "source", "event"));
        JSONObject data = serverData();
        // Adds 160 tasks spread over days 0 to 19 by i % 20; with the stored local item, 161 items
        // compete for the list.
        for (int i = 0; i < 160; i++) {
            data.getJSONArray("items").put(feedItem("s" + i, "task_due", i % 20, "Úkol " + i));
        }
        server = server(data);

        WidgetFeedSync.pullIfDue(app());

        List<String> titles = storedTitles();
        // The list is capped at 150 and the device-only item keeps index 0.
        assertEquals(150, titles.size());
        assertEquals("Moje", titles.get(0));
    }

    @Test
    public void pullReadsTheJsAppsStorageAndHoldsOutboxEditsByScope() throws Exception {
        // There are three series by event_id: 70 (a1, a2), 71 (b1 to b3) and 72 (c1).
        server = server(serverData(feedItem("a1", "event", 1, "A zítra").put("event_id", 70),
                feedItem("a2", "event", 2, "A pozítří").put("event_id", 70),
                feedItem("b1", "event", 1, "B zítra").put("event_id", 71),
                feedItem("b2", "event", 2, "B pozítří").put("event_id", 71),
                feedItem("b3", "event", 3, "B za 3 dny").put("event_id", 71),
                feedItem("c1", "event", 1, "C zítra").put("event_id", 72)));
        // Keeps the real server URL for the JS storage, then points the widget prefs at an unused
        // address. A pull that succeeds must therefore have taken the URL from that storage.
        String api = widgetPrefs().getString("widget_sync_api", "");
        setPrefs("widget_sync_api", "http://127.0.0.1:9/unused", "widget_sync_outbox", "72");
        // The JS outbox holds two edits: event 70 with scope "this" on tomorrow, and event 71 (its
        // id inside the payload) with scope "this_and_future" from the day after, with a time
        // suffix.
        String outbox = array(
                json("eventId", 70, "payload", json("edit_scope", "this", "occurrence_date", day(1))),
                json("payload", json("id", 71, "edit_scope", "this_and_future",
                        "occurrence_date", day(2) + "T00:00:00"))).toString();
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase
                .openOrCreateDatabase(app().getDatabasePath("RKStorage"), null);
        // Recreates the key–value table the JS app's storage keeps, holding the API base URL, the
        // token and the outbox.
        db.execSQL("CREATE TABLE catalystLocalStorage (key TEXT PRIMARY KEY, value TEXT)");
        for (String[] row : new String[][] {{"calendar_api_base_url", api}, {"auth_token", TOKEN},
                {"cal_outbox_v1", outbox}}) {
            db.execSQL("INSERT INTO catalystLocalStorage (key, value) VALUES (?, ?)", row);
        }
        db.close();

        WidgetFeedSync.pullIfDue(app());

        // A's day-1 occurrence and B from day 2 on are held back. C, named only in the widget-pref
        // outbox, still shows, and the rest come out in day order.
        assertEquals(List.of("B zítra", "C zítra", "A pozítří"), storedTitles());
    }

    @Test
    public void pullHonoursHideFlagsThrottleAndOffSwitch() throws Exception {
        // Both hide flags are on, so only the event survives the first pull.
        setPrefs("widget_sync_token", TOKEN, "widget_sync_hide_tasks", "1", "widget_sync_hide_due", "1");
        JSONObject data = serverData(feedItem("a", "event", 0, "Událost"),
                feedItem("t", "task_due", 0, "Úkol"), feedItem("n", "note_due", 0, "Poznámka"));
        server = server(data);
        WidgetFeedSync.pullIfDue(app());
        assertEquals(List.of("Událost"), storedTitles());

        // Within 15 minutes of the last attempt nothing is fetched.
        setPrefs("widget_sync_hide_tasks", "0");
        WidgetFeedSync.pullIfDue(app());
        // The list is unchanged even though tasks are no longer hidden, which shows that no fetch
        // happened.
        assertEquals(List.of("Událost"), storedTitles());

        allowNextPull();
        setPrefs("widget_sync_enabled", "0");
        // Sync is switched off, so nothing is fetched even though the throttle mark was cleared.
        WidgetFeedSync.pullIfDue(app());
        assertEquals(List.of("Událost"), storedTitles());

        setPrefs("widget_sync_enabled", "1");
        // No allowNextPull precedes this pull, yet it fetches, so the disabled call above left no
        // attempt mark. With only the due flag still set, the task returns and the note stays out.
        WidgetFeedSync.pullIfDue(app());
        assertEquals(List.of("Událost", "Úkol"), storedTitles());
    }
}
