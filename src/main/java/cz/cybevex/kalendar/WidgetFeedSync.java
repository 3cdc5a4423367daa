/*
 * Keeps the widget's JSON item list and today's nameday and holiday in the widget preferences in
 * step with the calendar API. Credentials, the API base URL, language, visibility switches and
 * pending outbox edits are read from the app's key-value SQLite store, the secure vault and the
 * widget preferences, in that order of preference. The current and the next month are each POSTed
 * as a form request, and the reply items are mapped to the widget schema. The mapped items are
 * merged with the stored list, which keeps device-only items and entries outside the fetched
 * grids, then written back. A stored attempt timestamp throttles runs to one per fifteen minutes,
 * and outbox rules hide events whose edits are still pending.
 */
package cz.cybevex.kalendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Synchronizace feedu widgetu: stáhne měsíční výřezy z API, namapuje položky,
 * sloučí je s uloženými a výsledek (nejvýše {@link #LIMIT} položek) zapíše do prefs widgetu.
 */
public final class WidgetFeedSync {
    /**
     * Used only when neither the key-value store nor the widget preferences give an API base URL.
     */
    private static final String DEFAULT_API = "https://calendar.example/kalendar/api.php";
    private static final String TAG = "WidgetFeedSync";
    /** Kolik dní dopředu plnit feed. */
    private static final int WINDOW_DAYS = 29;
    /** Maximální počet položek ve feedu. */
    private static final int LIMIT = 150;
    private static final long MIN_INTERVAL_MS = 15L * 60L * 1000L; // 15 min mezi pokusy o sync
    private static final String WORK_FEED = "cz.cybevex.kalendar.widget.feed";
    /**
     * Only the exact string "0" turns syncing off; a missing key or any other value leaves it on.
     */
    private static final String KEY_ENABLED = "widget_sync_enabled";
    /**
     * Epoch milliseconds of the last direct sync attempt; isDue measures the fifteen-minute gap
     * from it, and a missing key reads as 0, so the first check is always due.
     */
    private static final String KEY_ATTEMPT = "widget_feed_attempt_at";

    private WidgetFeedSync() {
    }

    /** Zařadí sync feedu na pozadí, je-li čas. Bezpečné volat kdykoli. */
    public static void enqueueIfDue(Context context) {
        // The application context is used so the request does not hold on to a short-lived
        // activity or service context.
        final Context app = context.getApplicationContext();
        // Only the throttle is checked here; the attempt timestamp is written later by pullIfDue,
        // not by enqueueing.
        if (!isDue(app)) {
            return;
        }
        try {
            OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(WidgetRefreshWorker.class).build();
            // With KEEP, a request made while unique work of this name is still pending is dropped
            // rather than queued twice; scheduling errors are ignored.
            WorkManager.getInstance(app).enqueueUniqueWork(WORK_FEED, ExistingWorkPolicy.KEEP, work);
        } catch (final Exception failure) {
        }
    }

    public static void cancel(Context context) {
        try {
            // Cancels only the unique feed work by its name; errors, such as WorkManager not being
            // initialised, are ignored.
            WorkManager.getInstance(context.getApplicationContext()).cancelUniqueWork(WORK_FEED);
        } catch (final Exception ignored) {
        }
    }

    /** Surové položky feedu pro jeden měsíční výřez, nebo null bez přihlášení či při chybě. */
    public static JSONArray fetchRawItems(Context context, String anchorDay, String yearMonth) {
        Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences("cz.cybevex.kalendar.widget", Context.MODE_PRIVATE);
        Creds c = loadCreds(app, prefs);
        // At least one of token or PIN must be present, because the request authenticates with
        // whichever is set.
        if (c.token.isEmpty() && c.pin.isEmpty()) {
            return null;
        }
        // The items come back as the API sent them, not mapped, so outbox rules and the day window
        // are not applied here.
        Fetched fetched = fetchMonth(c, anchorDay, yearMonth, WidgetHelper.todayKey());
        return fetched != null ? fetched.items : null;
    }

    /** Provede sync feedu přímo, je-li čas. */
    public static void pullIfDue(Context context) {
        final Context app = context.getApplicationContext();
        if (!isDue(app)) {
            return;
        }
        final SharedPreferences prefs = app.getSharedPreferences("cz.cybevex.kalendar.widget", Context.MODE_PRIVATE);
        // The timestamp is stored before the network work, so a failed or crashing pull still
        // counts as an attempt and the next try waits the full interval.
        prefs.edit().putLong(KEY_ATTEMPT, System.currentTimeMillis()).apply();
        try {
            pull(app, prefs);
        } catch (final Exception failure) {
            Log.w(TAG, "feed sync failed");
        }
    }

    private static boolean isDue(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("cz.cybevex.kalendar.widget", Context.MODE_PRIVATE);
        if ("0".equals(prefs.getString(KEY_ENABLED, ""))) {
            return false; // sync widgetu vypnutý
        }
        // Example: with the last attempt stored at 1,000,000 ms, a call is due again once the
        // clock reads at least 1,900,000 ms.
        return System.currentTimeMillis() - prefs.getLong(KEY_ATTEMPT, 0L) >= MIN_INTERVAL_MS;
    }

    /**
     * Jádro: stáhne aktuální a příští měsíc, namapuje položky a sloučí je s existující
     * sadou položek. Když se nic nestáhne, uložený stav zůstane beze změny.
     */
    private static void pull(Context context, SharedPreferences prefs) throws Exception {
        // Credentials are reread on every pull so a fresh login or logout in the app takes effect
        // on the next sync.
        final Creds c = loadCreds(context, prefs);
        if (c.token.isEmpty() && c.pin.isEmpty()) {
            return;
        }
        final String today = WidgetHelper.todayKey();
        // The window is today plus 29 days, thirty days inclusive; day keys are compared as
        // strings, which orders zero-padded year-month-day keys correctly.
        final String horizonDay = WidgetHelper.dayKeyOffset(WINDOW_DAYS);
        final String monthA = today.substring(0, 7);
        // The first seven characters of each key give the year-month used for the ym form field.
        final String monthB = WidgetHelper.monthKeyOffset(1).substring(0, 7);
        final List<Fetched> fetched = new ArrayList<>();
        final Fetched first = fetchMonth(c, today, monthA, today);
        if (first != null) {
            fetched.add(first);
        }
        // The check avoids fetching the same month twice if the offset key falls in the current
        // month.
        if (!monthB.equals(monthA)) {
            // The next month is anchored at its first day, while the current month is anchored at
            // today.
            final Fetched second = fetchMonth(c, monthB + "-01", monthB, today);
            if (second != null) {
                fetched.add(second);
            }
        }
        if (fetched.isEmpty()) {
            return;
        }

        final String existingRaw = prefs.getString("widget_items", "[]");
        // A null or blank stored value is treated as an empty list.
        final String raw = existingRaw != null && !existingRaw.trim().isEmpty() ? existingRaw : "[]";
        final JSONArray existing;
        try {
            existing = new JSONArray(raw);
        } catch (final Exception invalidExisting) {
            // A stored list that cannot be parsed aborts the sync without writing, so the
            // preferences are left as they were.
            return;
        }

        // Holds the grid range of each month that did download; an item from a month that failed
        // is never treated as deleted.
        final List<String[]> coveredRanges = new ArrayList<>();
        // Keyed by dedupeKey, so an item seen in both month grids (grids can overlap at month
        // edges) keeps one entry, and the later copy replaces the value at the earlier position.
        final Map<String, JSONObject> incoming = new LinkedHashMap<>();
        String freshNameday = null;
        String freshHoliday = "";
        for (final Fetched one : fetched) {
            coveredRanges.add(new String[]{one.gridStart, one.gridEnd});
            // Only the current month's fetch can set nameday, because fetchMonth reads today's
            // info only when the requested month contains today.
            if (one.nameday != null) {
                freshNameday = one.nameday;
                freshHoliday = one.holiday != null ? one.holiday : "";
            }
            for (int i = 0; i < one.items.length(); i++) {
                final JSONObject mapped = mapItem(one.items.optJSONObject(i), today, horizonDay);
                // Events with a pending outbox edit are left out, so the widget does not show the
                // server's version before the edit is sent.
                if (mapped != null && !outboxHides(c.outboxRules, mapped)) {
                    incoming.put(dedupeKey(mapped), mapped);
                }
            }
        }

        final List<JSONObject> kept = new ArrayList<>();
        for (int i = 0; i < existing.length(); i++) {
            final JSONObject item = existing.optJSONObject(i);
            if (item == null) {
                continue;
            }
            final String day = item.optString("day_key", "");
            // Stored items that have fallen before today or past the horizon are dropped.
            if (day.compareTo(today) < 0 || day.compareTo(horizonDay) > 0) {
                continue;
            }
            // Device-only items never come from the server, so a fetch can neither confirm nor
            // delete them.
            if (isDeviceOnly(item)) {
                kept.add(item);
                continue;
            }
            // Inside a downloaded grid, an item missing from the reply no longer exists on the
            // server.
            if (inRanges(day, coveredRanges) && !incoming.containsKey(dedupeKey(item))) {
                continue; // stažený měsíc položku už neobsahuje
            }
            // An item with a fresh copy in incoming is skipped here; the copy from incoming takes
            // its place.
            if (!incoming.containsKey(dedupeKey(item))) {
                kept.add(item); // položka mimo stažené měsíce zůstává
            }
        }

        // Device-only items are taken first and are not capped, so they are never pushed out by
        // server items; they stay ahead of the sorted list in the output.
        final List<JSONObject> selected = new ArrayList<>();
        final Set<String> selectedKeys = new HashSet<>();
        for (final JSONObject item : kept) {
            if (isDeviceOnly(item)) {
                selected.add(item);
                selectedKeys.add(dedupeKey(item));
            }
        }
        final List<JSONObject> merged = new ArrayList<>();
        for (final JSONObject item : kept) {
            if (!isDeviceOnly(item)) {
                merged.add(item);
            }
        }
        // Kept server items come before incoming ones, and the sort below is stable, so ties keep
        // that order.
        merged.addAll(incoming.values());

        merged.sort((left, right) -> {
            // Items sort by day key, then by the starts_at string; an item with no start time
            // sorts first within its day.
            final int byDay = left.optString("day_key", "").compareTo(right.optString("day_key", ""));
            if (byDay != 0) {
                return byDay;
            }
            return left.optString("starts_at", "").compareTo(right.optString("starts_at", ""));
        });

        // Example: 3 device-only items leave 147 slots; if device-only items alone reach 150 or
        // more, remaining clamps to 0 and no server item is added.
        int remaining = Math.max(0, LIMIT - selected.size());
        for (final JSONObject item : merged) {
            if (remaining <= 0) {
                break;
            }
            // Set.add returns false for a key already taken, so a server item with the same key as
            // a device-only item, or as an earlier item, is skipped.
            if (selectedKeys.add(dedupeKey(item))) {
                selected.add(item);
                remaining--;
            }
        }

        final JSONArray out = new JSONArray();
        for (final JSONObject item : selected) {
            out.put(item);
        }
        final SharedPreferences.Editor edit = prefs.edit();
        edit.putString("widget_items", out.toString());
        // Today's nameday and holiday are overwritten only when the current month's reply carried
        // today's data; otherwise the stored values stay.
        if (freshNameday != null) {
            edit.putString("widget_today_nameday", freshNameday);
            edit.putString("widget_today_holiday", freshHoliday != null ? freshHoliday : "");
        }
        // commit writes synchronously, so the new list is on disk before pull returns.
        edit.commit();
    }

    /** Výsledek stažení jednoho měsíce: položky, rozsah mřížky a údaje o dnešku. */
    private static final class Fetched {
        /**
         * Starts as an empty array so a Fetched object never holds null items.
         */
        JSONArray items = new JSONArray();
        /**
         * Inclusive first and last day key of the month grid, filled by gridRange.
         */
        String gridStart = "";
        String gridEnd = "";
        /**
         * Null means the reply carried no data for today, as opposed to an empty nameday.
         */
        String nameday;
        String holiday;
    }

    /**
     * Returns null for any failure, such as a non-200 status, an explicit false success, bad JSON
     * or an I/O error; the connection is always disconnected afterwards.
     */
    private static Fetched fetchMonth(
        final Creds creds,
        final String anchorDay,
        final String yearMonth,
        final String today
    ) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(creds.api).openConnection();
            connection.setRequestMethod("POST");
            // Connect and read timeouts of 12 and 15 seconds bound each of the one or two month
            // requests a pull makes.
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            if (!creds.token.isEmpty()) {
                // The token travels both as a Bearer header and as a form field, added by
                // formBody.
                connection.setRequestProperty("Authorization", "Bearer " + creds.token);
            }
            final byte[] body = formBody(creds, anchorDay, yearMonth).getBytes(StandardCharsets.UTF_8);
            // Fixed-length streaming needs the exact byte count, so the length comes from the
            // UTF-8 bytes, not from the string length.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            final int status = connection.getResponseCode();
            final InputStream stream = status >= 200 && status < 300
                ? connection.getInputStream()
                : connection.getErrorStream();
            // Only 200 is accepted; other 2xx codes return null as well, just like error statuses.
            if (status != 200 || stream == null) {
                return null;
            }
            final JSONObject payload = new JSONObject(readAll(stream));
            // A missing or null success field counts as success; only a present, false-valued flag
            // rejects the reply.
            if (payload.has("success") && !payload.isNull("success") && !flag(payload, "success")) {
                return null;
            }
            Fetched fetched = new Fetched();
            fetched.items = collectItems(payload);
            String[] grid = gridRange(payload, yearMonth);
            fetched.gridStart = grid[0];
            fetched.gridEnd = grid[1];
            // Today's day info is read only from the reply for the month that contains today.
            if (thisMonth(yearMonth, today)) {
                final JSONObject days = payload.optJSONObject("days");
                if (days != null && days.has(today) && !days.isNull(today)) {
                    final JSONObject info = days.optJSONObject(today);
                    if (info != null) {
                        fetched.nameday = text(info, "nameday");
                        // A holiday name is stored only when is_holiday is truthy; otherwise the
                        // empty string clears any earlier holiday in pull.
                        fetched.holiday = flag(info, "is_holiday") ? text(info, "holiday_name") : "";
                    }
                }
            }
            return fetched;
        } catch (final Exception failure) {
            Log.w(TAG, "month fetch failed");
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Each value is URL-encoded by append; pin, token and the two hide switches are sent only when
     * set.
     */
    private static String formBody(final Creds creds, final String anchorDay, final String yearMonth) throws Exception {
        final StringBuilder builder = new StringBuilder();
        append(builder, "action", "feed");
        append(builder, "d", anchorDay);
        append(builder, "ym", yearMonth);
        append(builder, "view", "month");
        append(builder, "lang", creds.lang);
        append(builder, "company_code", creds.company);
        if (!creds.pin.isEmpty()) {
            append(builder, "pin", creds.pin);
        }
        if (!creds.token.isEmpty()) {
            append(builder, "token", creds.token);
        }
        if (creds.hideDue) {
            append(builder, "hide_due", "1");
        }
        if (creds.hideTasks) {
            append(builder, "hide_tasks", "1");
        }
        return builder.toString();
    }

    private static void append(final StringBuilder builder, final String key, final String value) throws Exception {
        // A separator goes before every pair except the first.
        if (builder.length() > 0) {
            builder.append('&');
        }
        builder.append(URLEncoder.encode(key, "UTF-8"));
        builder.append('=');
        // URLEncoder uses form encoding, so a space becomes '+'; a null value is sent as an empty
        // value.
        builder.append(URLEncoder.encode(value != null ? value : "", "UTF-8"));
    }

    /** Položky bere z plochého pole {@code items}, jinak je posbírá ze skupin v {@code by_date}. */
    private static JSONArray collectItems(final JSONObject payload) {
        // An empty items array falls through to by_date rather than being returned as an empty
        // result.
        final JSONArray direct = payload.optJSONArray("items");
        if (direct != null && direct.length() > 0) {
            return direct;
        }
        final JSONObject byDate = payload.optJSONObject("by_date");
        final JSONArray merged = new JSONArray();
        if (byDate == null) {
            return merged;
        }
        final JSONArray dates = byDate.names();
        if (dates == null) {
            return merged;
        }
        for (int d = 0; d < dates.length(); d++) {
            // Group order follows the key order JSONObject.names() returns; pull sorts the merged
            // list afterwards anyway.
            final JSONArray group = byDate.optJSONArray(dates.optString(d, ""));
            if (group == null) {
                continue;
            }
            for (int i = 0; i < group.length(); i++) {
                final JSONObject item = group.optJSONObject(i);
                // Entries that are not JSON objects are skipped.
                if (item != null) {
                    merged.put(item);
                }
            }
        }
        return merged;
    }

    /** Item → widget schéma, nebo null. */
    private static JSONObject mapItem(final JSONObject item, final String today, final String horizonDay) {
        // Returns null when the item is missing, belongs to a device-only source, has no full
        // date, falls outside today to horizonDay, or fails to build.
        if (item == null) {
            return null;
        }
        final String source = text(item, "source");
        // These sources are device-only here, so server copies are dropped to keep them from
        // showing twice.
        if ("birthday".equals(source) || "nameday_contact".equals(source)) {
            return null;
        }
        final String day = text(item, "day_key");
        final String dateRaw = day.isEmpty() ? text(item, "starts_at") : day;
        // Only the date part is kept; a timestamp such as YYYY-MM-DDTHH:MM becomes its first ten
        // characters.
        final String dayKey = dateRaw.length() >= 10 ? dateRaw.substring(0, 10) : dateRaw;
        if (dayKey.length() < 10 || dayKey.compareTo(today) < 0 || dayKey.compareTo(horizonDay) > 0) {
            return null;
        }
        final String title = text(item, "title");
        String uid = text(item, "uid");
        if (uid.isEmpty()) {
            // Without a uid, the source, day and title form one, so dedupeKey still has a stable
            // key.
            uid = source + "-" + dayKey + "-" + title;
        }
        final String startsAt = text(item, "starts_at");
        final JSONObject out = new JSONObject();
        try {
            out.put("uid", uid);
            out.put("title", title);
            final String color = text(item, "color");
            // An empty color falls back to a fixed default color.
            out.put("color", color.isEmpty() ? "#2563eb" : color);
            String labelColor = text(item, "label_color");

            // Úkol bez label_color převezme barvu prvního štítku, který ji má.
            if (labelColor.isEmpty() && "task_due".equals(source)) {
                JSONArray labels = item.optJSONArray("labels");
                if (labels != null) {
                    for (int i = 0; i < labels.length(); i++) {
                        JSONObject lab = labels.optJSONObject(i);
                        if (lab != null) {
                            String c = text(lab, "color");
                            if (!c.isEmpty()) {
                                labelColor = c;
                                break;
                            }
                        }
                    }
                }
            }

            // Svátky se kreslí bez barvy štítku.
            if ("holiday".equals(source)) {
                labelColor = "";
            }

            // An empty label color is stored as JSON null, not as an empty string.
            out.put("label_color", labelColor.isEmpty() ? JSONObject.NULL : labelColor);
            out.put("day_key", dayKey);
            out.put("starts_at", startsAt);
            // A null or blank ends_at becomes JSON null.
            if (item.isNull("ends_at") || text(item, "ends_at").isEmpty()) {
                out.put("ends_at", JSONObject.NULL);
            } else {
                out.put("ends_at", text(item, "ends_at"));
            }
            out.put("all_day", flag(item, "all_day"));
            out.put("source", source);
            out.put("time_label", timeLabel(startsAt));
            // A reminder exists when either reminder time is non-empty.
            out.put("has_reminder", !text(item, "reminder_at").isEmpty() || !text(item, "reminder2_at").isEmpty());
            final String reminderAt = text(item, "reminder_at");
            final String reminder2At = text(item, "reminder2_at");
            out.put("reminder_at", reminderAt.isEmpty() ? JSONObject.NULL : reminderAt);
            out.put("reminder2_at", reminder2At.isEmpty() ? JSONObject.NULL : reminder2At);
            // The alarm flag applies only to events whose reminder delivery is "alarm".
            out.put("is_alarm", "event".equals(source) && "alarm".equals(text(item, "reminder_delivery")));
            putId(out, "label_id", intOrZero(item, "label_id"));
            putId(out, "note_id", intOrZero(item, "note_id"));
            final int taskId = intOrZero(item, "task_id");
            // A positive numeric task id is stored as a number; other non-empty text is kept as a
            // string, so "0" or "abc" stays text, and an absent id becomes null.
            if (taskId > 0) {
                out.put("task_id", taskId);
            } else if (!text(item, "task_id").isEmpty()) {
                out.put("task_id", text(item, "task_id"));
            } else {
                out.put("task_id", JSONObject.NULL);
            }
            putId(out, "tm_slot", intOrZero(item, "tm_slot"));
            final String tmWebUrl = text(item, "tm_web_url");
            out.put("tm_web_url", tmWebUrl.isEmpty() ? JSONObject.NULL : tmWebUrl);
            putId(out, "event_id", intOrZero(item, "event_id"));
            return out;
        } catch (final Exception failure) {
            // Any JSON error while building drops the item instead of failing the whole month.
            return null;
        }
    }

    private static void putId(final JSONObject out, final String key, final int value) throws Exception {
        // Zero or negative ids, including the 0 that intOrZero gives for missing or unparsable
        // values, are stored as JSON null.
        if (value > 0) {
            out.put(key, value);
        } else {
            out.put(key, JSONObject.NULL);
        }
    }

    private static String timeLabel(final String startsAt) {
        // A time needs at least sixteen characters with 'T' or a space at index 10; a date-only
        // value gives an empty label.
        if (startsAt == null || startsAt.length() < 16) {
            return "";
        }
        if (startsAt.charAt(10) != 'T' && startsAt.charAt(10) != ' ') {
            return "";
        }
        // Characters 11 to 15 are the hours and minutes, so YYYY-MM-DDTHH:MM:SS yields HH:MM.
        return startsAt.substring(11, 16);
    }

    private static boolean isDeviceOnly(final JSONObject item) {
        final String uid = item.optString("uid", "");
        // Items with a local: uid prefix, and the birthday and contact-nameday sources, are owned
        // by the device and survive every sync untouched.
        if (uid.startsWith("local:")) {
            return true;
        }
        final String source = item.optString("source", "");
        return "birthday".equals(source) || "nameday_contact".equals(source);
    }

    private static String dedupeKey(final JSONObject item) {
        // Events with a positive id are keyed by id and day, so each occurrence of a repeating
        // event stays distinct; example: id 42 on day D gives "e:42:D".
        final int id = intOrZero(item, "event_id");
        final String source = item.optString("source", "");
        // An item with no source is treated as an event.
        if (id > 0 && (source.isEmpty() || "event".equals(source))) {
            return "e:" + id + ":" + item.optString("day_key", "");
        }
        final String uid = item.optString("uid", "");
        if (!uid.isEmpty()) {
            return "u:" + uid;
        }
        // With no event id and no uid, day plus title is the last resort, so two untitled items on
        // one day collapse into one.
        return "t:" + item.optString("day_key", "")
            + ":" + item.optString("title", "");
    }

    private static boolean inRanges(final String day, final List<String[]> ranges) {
        for (final String[] range : ranges) {
            // Ranges with a null bound are skipped; both bounds are inclusive.
            if (range[0] == null || range[1] == null) {
                continue;
            }
            if (day.compareTo(range[0]) >= 0 && day.compareTo(range[1]) <= 0) {
                return true;
            }
        }
        return false;
    }

    private static String[] gridRange(final JSONObject payload, final String yearMonth) {
        final JSONObject meta = payload.optJSONObject("meta");
        final String gridStart = meta != null ? text(meta, "grid_start") : "";
        final String gridEnd = meta != null ? text(meta, "grid_end") : "";
        // Server grid bounds are used only when both look like full dates and are in order;
        // otherwise the plain calendar month is used.
        if (gridStart.length() >= 10 && gridEnd.length() >= 10 && gridStart.compareTo(gridEnd) <= 0) {
            return new String[]{gridStart.substring(0, 10), gridEnd.substring(0, 10)};
        }
        return new String[]{yearMonth + "-01", monthEnd(yearMonth)};
    }

    private static String monthEnd(final String yearMonth) {
        try {
            final int year = Integer.parseInt(yearMonth.substring(0, 4));
            final int month = Integer.parseInt(yearMonth.substring(5, 7));
            final Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, year);
            // The day is set to 1 before the month, so today's day number cannot roll past a
            // shorter month; a 31st moved into a 30-day month would otherwise land in the month
            // after.
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.MONTH, month - 1);
            // getActualMaximum gives the month's real length, so a leap-year February ends on day
            // 29.
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
            return String.format(Locale.US, "%04d-%02d-%02d",
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DAY_OF_MONTH));
        } catch (final Exception failure) {
            // If parsing fails, day 28 is used, which every month has.
            return yearMonth + "-28";
        }
    }

    private static boolean thisMonth(final String yearMonth, final String today) {
        // A prefix test: a year-month of seven characters matches any day key in that month.
        return today.startsWith(yearMonth);
    }

    // --- creds + outbox ---

    private static final class Creds {
        /**
         * Empty until loadCreds fills it; an empty value there is replaced by the default API.
         */
        String api = "";
        String token = "";
        String company = "";
        String pin = "";
        /**
         * Always one of cs, en or de once loadCreds has run.
         */
        String lang = "cs";
        /**
         * True means the matching items are left out of the request through hide_due or
         * hide_tasks.
         */
        boolean hideDue;
        boolean hideTasks;
        List<OutboxRule> outboxRules = new ArrayList<>();
    }

    private static final class OutboxRule {
        /**
         * Only rules with a positive event id are ever built.
         */
        int eventId;
        /**
         * "this" matches one day, "this_and_future" matches that day and later, and any other
         * value, including empty, matches every day of the event.
         */
        String scope = "";
        /**
         * Occurrence date cut to its first ten characters, or empty.
         */
        String day = "";
    }

    /** Načtená pravidla čekajících úprav z outboxu pro dotazy na jednotlivé výskyty. */
    static final class OutboxHold {
        /**
         * Rules are read once in load and reused for every hidesOccurrence call.
         */
        private final List<OutboxRule> rules;

        private OutboxHold(final List<OutboxRule> rules) {
            this.rules = rules;
        }

        static OutboxHold load(final Context context) {
            final SharedPreferences prefs = context.getSharedPreferences("cz.cybevex.kalendar.widget", Context.MODE_PRIVATE);
            final Map<String, String> storage = readAsyncStorage(context);
            // The same two outbox sources as loadCreds, so both apply the same rules.
            return new OutboxHold(outboxRules(storage.get("cal_outbox_v1"), prefs.getString("widget_sync_outbox", "")));
        }

        boolean hidesOccurrence(final int eventId, final String day) {
            // Non-positive ids never match, because outboxHides ignores them too.
            if (eventId <= 0 || rules.isEmpty()) {
                return false;
            }
            try {
                // A minimal event item with the id and day lets outboxHides apply the same scope
                // rules used during sync.
                final JSONObject stand = new JSONObject();
                stand.put("source", "event");
                stand.put("event_id", eventId);
                stand.put("day_key", day != null ? day : "");
                return outboxHides(rules, stand);
            } catch (final Exception failure) {
                return false;
            }
        }
    }

    private static Creds loadCreds(Context context, SharedPreferences prefs) {
        final Creds creds = new Creds();
        final Map<String, String> storage = readAsyncStorage(context);
        // The value from the app's key-value store wins over the widget preference; see first.
        creds.api = first(storage.get("calendar_api_base_url"), prefs.getString("widget_sync_api", ""));
        if (creds.api.isEmpty()) {
            creds.api = DEFAULT_API;
        }
        // Token precedence is secure vault, then the key-value store, then the widget preference.
        creds.token = first(SecureVault.get(context, "token"), first(storage.get("auth_token"), prefs.getString("widget_sync_token", "")));
        creds.company = first(storage.get("company_code"), prefs.getString("widget_sync_company", ""));
        // The PIN is looked up only in the secure vault and the widget preference.
        creds.pin = first(SecureVault.get(context, "pin"), prefs.getString("widget_sync_pin", ""));
        creds.lang = first(storage.get("app_language_preference"), prefs.getString("widget_lang", ""));
        // Any language other than cs, en or de, including an empty one, becomes cs.
        if (!"cs".equals(creds.lang) && !"en".equals(creds.lang) && !"de".equals(creds.lang)) {
            creds.lang = "cs";
        }
        final String dueRaw = storage.containsKey("cal_show_notes_due")
            ? storage.get("cal_show_notes_due") : prefs.getString("widget_sync_hide_due", "0");
        final String tasksRaw = storage.containsKey("cal_show_tasks")
            ? storage.get("cal_show_tasks") : prefs.getString("widget_sync_hide_tasks", "0");
        // The store keeps "show" switches, so "0" means hide; the preferences keep "hide"
        // switches, so "1" means hide. Example: a stored cal_show_tasks of "0" and a preference
        // value of "1" both hide tasks.
        creds.hideDue = storage.containsKey("cal_show_notes_due") ? "0".equals(dueRaw) : "1".equals(dueRaw);
        creds.hideTasks = storage.containsKey("cal_show_tasks") ? "0".equals(tasksRaw) : "1".equals(tasksRaw);
        creds.outboxRules = outboxRules(storage.get("cal_outbox_v1"), prefs.getString("widget_sync_outbox", ""));
        return creds;
    }

    private static String first(final String preferred, final String fallback) {
        // A whitespace-only preferred value counts as missing; the result is always trimmed and
        // never null.
        if (preferred != null && !preferred.trim().isEmpty()) {
            return preferred.trim();
        }
        return fallback != null ? fallback.trim() : "";
    }

    private static List<OutboxRule> outboxRules(final String preferredRaw, final String fallbackLegacy) {
        final List<OutboxRule> rules = new ArrayList<>();
        // When the JSON outbox parses, its rules are returned even if empty, and the legacy list
        // is not read.
        if (preferredRaw != null && !preferredRaw.isEmpty()) {
            try {
                final JSONArray outbox = new JSONArray(preferredRaw);
                for (int i = 0; i < outbox.length(); i++) {
                    final JSONObject op = outbox.optJSONObject(i);
                    if (op == null) {
                        continue;
                    }
                    final OutboxRule rule = new OutboxRule();
                    // The event id comes from eventId, or from payload.id when eventId is missing
                    // or not positive.
                    rule.eventId = intOrZero(op, "eventId");
                    final JSONObject payload = op.optJSONObject("payload");
                    if (rule.eventId <= 0 && payload != null) {
                        rule.eventId = intOrZero(payload, "id");
                    }
                    if (payload != null) {
                        rule.scope = payload.optString("edit_scope", "");
                        final String occurrence = payload.optString("occurrence_date", "");
                        if (occurrence != null && occurrence.length() >= 10) {
                            rule.day = occurrence.substring(0, 10);
                        }
                    }
                    if (rule.eventId > 0) {
                        rules.add(rule);
                    }
                }
                return rules;
            } catch (final Exception malformed) {
                // fallback
            }
        }
        // The legacy value is a comma-separated id list; its rules have no scope, so each hides
        // every occurrence of that event.
        if (fallbackLegacy != null && !fallbackLegacy.isEmpty()) {
            for (final String part : fallbackLegacy.split(",")) {
                try {
                    // Entries that are not integers are skipped one by one, without dropping the
                    // rest.
                    final int id = Integer.parseInt(part.trim());
                    if (id > 0) {
                        final OutboxRule rule = new OutboxRule();
                        rule.eventId = id;
                        rules.add(rule);
                    }
                } catch (final Exception ignored) {
                    // ignorovat neplatný údaj
                }
            }
        }
        return rules;
    }

    private static boolean outboxHides(final List<OutboxRule> rules, final JSONObject item) {
        if (rules == null || item == null) {
            return false;
        }
        // Only server events with a positive event id can be hidden.
        if (!"event".equals(item.optString("source", ""))) {
            return false;
        }
        final int eventId = intOrZero(item, "event_id");
        if (eventId <= 0) {
            return false;
        }
        final String day = item.optString("day_key", "");
        for (final OutboxRule rule : rules) {
            if (rule.eventId != eventId) {
                continue;
            }
            if ("this".equals(rule.scope)) {
                if (day.equals(rule.day)) {
                    return true;
                }
                continue;
            }
            // A this_and_future rule with no day is skipped; otherwise it hides days on or after
            // its date, so a rule for day D hides D and later but not D minus one.
            if ("this_and_future".equals(rule.scope)) {
                if (rule.day.isEmpty() || day.compareTo(rule.day) < 0) {
                    continue;
                }
            }
            // Reached for this_and_future matches and for any other scope, which hides all
            // occurrences.
            return true;
        }
        return false;
    }

    // --- AsyncStorage + HTTP helpery ---

    private static Map<String, String> readAsyncStorage(final Context context) {
        // Insertion order is kept, but lookups are by key.
        Map<String, String> map = new LinkedHashMap<>();
        readDb(context, "AsyncStorage", "Storage", map);
        // The second database is read only when the first gave no keys at all, not per missing
        // key.
        if (map.isEmpty()) {
            readDb(context, "RKStorage", "catalystLocalStorage", map);
        }
        return map;
    }

    private static void readDb(final Context context, final String dbName, final String tableName, final Map<String, String> out) {
        final File dbFile = context.getDatabasePath(dbName);
        // A missing database file leaves the map unchanged.
        if (dbFile == null || !dbFile.exists()) {
            return;
        }
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            // Opened read-only, so the widget never writes to the app's store.
            db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
            // The keys are bound as parameters; only the table name is joined into the SQL, and it
            // comes from the fixed names in readAsyncStorage.
            cursor = db.rawQuery(
                "SELECT `key`, value FROM " + tableName + " WHERE `key` IN (?,?,?,?,?,?,?)",
                new String[]{"auth_token", "calendar_api_base_url", "company_code", "app_language_preference", "cal_show_notes_due", "cal_show_tasks", "cal_outbox_v1"}
            );
            while (cursor.moveToNext()) {
                final String key = cursor.getString(0);
                // A SQL NULL value becomes an empty string, while the key stays present, which
                // still counts in the containsKey checks in loadCreds.
                final String value = cursor.isNull(1) ? "" : cursor.getString(1);
                if (key != null && !key.isEmpty()) {
                    out.put(key, value);
                }
            }
        } catch (final Exception failure) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    private static String readAll(final InputStream stream) throws Exception {
        final StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            // Reads in 2048-character chunks until end of stream; the reader and stream are closed
            // afterwards.
            char[] chunk = new char[2048];
            int n;
            while ((n = reader.read(chunk)) >= 0) {
                builder.append(chunk, 0, n);
            }
        }
        return builder.toString();
    }

    private static String text(final JSONObject obj, final String key) {
        // Missing or JSON-null keys give an empty string.
        if (obj == null || obj.isNull(key)) {
            return "";
        }
        final String value = obj.optString(key, "");
        // A literal "null" string also counts as empty, and any other value is trimmed; numbers
        // come back as their text.
        return value != null && !"null".equals(value) ? value.trim() : "";
    }

    /**
     * True for Boolean true, a non-zero number, or the text "1" or "true" in any case; "yes" and
     * everything else give false.
     */
    private static boolean flag(final JSONObject obj, final String key) {
        if (obj == null || obj.isNull(key)) {
            return false;
        }
        final Object value = obj.opt(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        final String text = String.valueOf(value);
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    /**
     * Numbers are truncated by intValue, so 3.7 gives 3; text is trimmed and parsed, and anything
     * unparsable or missing gives 0.
     */
    private static int intOrZero(final JSONObject obj, final String key) {
        if (obj == null || obj.isNull(key)) {
            return 0;
        }
        final Object value = obj.opt(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (final Exception failure) {
            return 0;
        }
    }
}
