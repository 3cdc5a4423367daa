/*
 * Renders home-screen calendar widgets from a JSON item list kept in one SharedPreferences file,
 * and stores each widget instance's appearance and filter settings in that file under keys that
 * end with the widget id. updateAllWidgets sends every id of both widget providers through
 * updateAppWidget. That method resolves the colours, picks a layout by name, draws a rounded
 * background bitmap and fills the empty-state views. It then attaches a RemoteViews list adapter
 * and the click intents, pushes the views and tells the list to reload. Filtering, sorting, the
 * conflict text and the next refresh instant are all derived from the same stored items, whose
 * "day_key", "starts_at" and "ends_at" strings are read as local wall time in the device's default
 * time zone.
 */
package cz.cybevex.kalendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only helper with no mutable state, so each call rereads the preferences and the clock.
 */
public class WidgetHelper {

    /**
     * All keys live in this single private preferences file, both the shared ones and the
     * per-widget ones. Numbers and booleans are stored as strings, so the getters below parse them
     * back.
     */
    public static final String PREFS_NAME = "cz.cybevex.kalendar.widget";

    public static final int DEFAULT_FONT_SIZE = 18;
    public static final String DEFAULT_BG_COLOR = "#FFFFFF";
    public static final String DEFAULT_BRAND_COLOR = "#0d9488";
    public static final String DEFAULT_TEXT_COLOR = "#1E293B";
    /**
     * Percent from 0 to 100, the range getBgOpacity clamps to.
     */
    public static final int DEFAULT_BG_OPACITY = 85;
    /**
     * Must be one of the three codes getLang accepts.
     */
    public static final String DEFAULT_LANG = "cs";

    /**
     * Base keys. Per-widget values get "_" plus the widget id appended by keyed.
     */
    public static final String KEY_FONT_SIZE = "widget_font_size";
    public static final String KEY_BG_COLOR = "widget_bg_color";
    public static final String KEY_TEXT_COLOR = "widget_text_color";
    public static final String KEY_BG_OPACITY = "widget_bg_opacity";
    /**
     * This key and the two "today" keys below are read without a widget suffix, so every widget
     * instance shares them.
     */
    public static final String KEY_LANG = "widget_lang";
    public static final String KEY_TODAY_HOLIDAY = "widget_today_holiday";
    public static final String KEY_TODAY_NAMEDAY = "widget_today_nameday";
    public static final String KEY_FILTER_MODE = "widget_filter_mode";
    public static final String KEY_FILTER_LABEL = "widget_filter_label";
    public static final String KEY_UPCOMING_DAYS = "widget_upcoming_days";
    public static final String KEY_SHOW_PAST = "widget_show_past";
    public static final String KEY_STRIKE_PAST = "widget_strike_past";

    /**
     * applyFilter compares modes with equals. An unrecognised non-empty mode keeps no items, while
     * null or an empty mode behaves like today.
     */
    public static final String MODE_TODAY = "today";
    public static final String MODE_UPCOMING = "upcoming";
    public static final String MODE_TASKS = "tasks";
    public static final String MODE_EVENTS = "events";
    public static final String MODE_LABEL = "label";
    public static final String DEFAULT_FILTER_MODE = MODE_TODAY;

    /**
     * normalizeUpcomingDays lets only 7, 14 or 30 through.
     */
    public static final int DEFAULT_UPCOMING_DAYS = 14;
    /**
     * A background opacity at or below this percent switches to the halo layouts. For example, 75
     * gets a halo and the default 85 does not.
     */
    public static final int TEXT_HALO_OPACITY_MAX = 75;

    /**
     * Matches the first two-digit hour:minute pair anywhere in a string, so "starts 09:30 sharp"
     * yields 09 and 30. The digits are not range-checked.
     */
    private static final Pattern TIME_HM = Pattern.compile("(\\d{2}):(\\d{2})");

    /**
     * Both provider classes are redrawn before the next refresh is scheduled, so the scheduler
     * runs after the new state has been rendered.
     */
    public static void updateAllWidgets(Context context) {
        AppWidgetManager wm = AppWidgetManager.getInstance(context);
        updateWidgetClass(context, wm, CalendarWidget.class);
        updateWidgetClass(context, wm, CalendarWidgetCompact.class);
        WidgetRefreshScheduler.scheduleNextBoundary(context);
    }

    /**
     * An empty id array, when no widgets of this class are placed, does nothing.
     */
    private static void updateWidgetClass(Context context, AppWidgetManager wm, Class<?> cls) {
        int[] ids = wm.getAppWidgetIds(new ComponentName(context, cls));
        for (int id : ids) {
            updateAppWidget(context, wm, id);
        }
    }

    /**
     * Linear search over the compact provider's ids. Any id not bound to that provider, including
     * an unknown one, is treated as a full-size widget.
     */
    public static boolean isCompactWidget(Context context, int appWidgetId) {
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return false;
        AppWidgetManager wm = AppWidgetManager.getInstance(context);
        int[] compactIds = wm.getAppWidgetIds(
                new ComponentName(context, CalendarWidgetCompact.class));
        for (int id : compactIds) {
            if (id == appWidgetId) return true;
        }
        return false;
    }

    /**
     * Per-instance key builder. For example, keyed("widget_font_size", 42) gives
     * "widget_font_size_42".
     */
    public static String keyed(String baseKey, int appWidgetId) {
        return baseKey + "_" + appWidgetId;
    }

    /**
     * Numbers are stored as strings to match parseIntPref. commit() writes synchronously, so an
     * updateAppWidget call made right afterwards reads the new values.
     */
    public static void saveAppearance(Context context, int appWidgetId,
                                      int fontSize, String bgColor, String textColor, int bgOpacity) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit()
                .putString(keyed(KEY_FONT_SIZE, appWidgetId), String.valueOf(fontSize))
                .putString(keyed(KEY_BG_COLOR, appWidgetId), bgColor)
                .putString(keyed(KEY_TEXT_COLOR, appWidgetId), textColor)
                .putString(keyed(KEY_BG_OPACITY, appWidgetId), String.valueOf(bgOpacity))
                .commit();
    }

    /**
     * A null label is stored as "", which getFilterLabel returns as "no label". With MODE_LABEL
     * and an empty label, applyFilter then matches nothing.
     */
    public static void saveFilter(Context context, int appWidgetId, String mode, String label) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit()
                .putString(keyed(KEY_FILTER_MODE, appWidgetId), mode)
                .putString(keyed(KEY_FILTER_LABEL, appWidgetId), label != null ? label : "")
                .commit();
    }

    /**
     * The value is normalised before it is saved, so a request for 10 days is stored as 14.
     */
    public static void saveUpcomingDays(Context context, int appWidgetId, int days) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit()
                .putString(keyed(KEY_UPCOMING_DAYS, appWidgetId), String.valueOf(normalizeUpcomingDays(days)))
                .commit();
    }

    /**
     * Removes every per-widget key this class writes. Shared keys such as KEY_LANG and the item
     * list remain.
     */
    public static void deleteInstancePrefs(Context context, int appWidgetId) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .remove(keyed(KEY_FONT_SIZE, appWidgetId))
                .remove(keyed(KEY_BG_COLOR, appWidgetId))
                .remove(keyed(KEY_TEXT_COLOR, appWidgetId))
                .remove(keyed(KEY_BG_OPACITY, appWidgetId))
                .remove(keyed(KEY_FILTER_MODE, appWidgetId))
                .remove(keyed(KEY_FILTER_LABEL, appWidgetId))
                .remove(keyed(KEY_UPCOMING_DAYS, appWidgetId))
                .remove(keyed(KEY_SHOW_PAST, appWidgetId))
                .remove(keyed(KEY_STRIKE_PAST, appWidgetId))
                .commit();
    }

    /**
     * With INVALID_APPWIDGET_ID the per-widget key is never read and the fallback is returned.
     * Only a missing key counts as absent; a stored empty string comes back unchanged.
     */
    private static String getStringPref(SharedPreferences prefs, String baseKey, int appWidgetId, String fallback) {
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            String perWidget = prefs.getString(keyed(baseKey, appWidgetId), null);
            if (perWidget != null) return perWidget;
        }
        return fallback;
    }

    public static String getFilterMode(SharedPreferences prefs, int appWidgetId) {
        return getStringPref(prefs, KEY_FILTER_MODE, appWidgetId, DEFAULT_FILTER_MODE);
    }

    public static String getFilterLabel(SharedPreferences prefs, int appWidgetId) {
        return getStringPref(prefs, KEY_FILTER_LABEL, appWidgetId, "");
    }

    /**
     * A missing, unparsable or unsupported stored value all end up as 14 days.
     */
    public static int getUpcomingDays(SharedPreferences prefs, int appWidgetId) {
        return normalizeUpcomingDays(parseIntPref(prefs, KEY_UPCOMING_DAYS, appWidgetId, DEFAULT_UPCOMING_DAYS));
    }

    /**
     * Stored as "1" or "0", which getShowPast reads back.
     */
    public static void saveShowPast(Context context, int appWidgetId, boolean showPast) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(keyed(KEY_SHOW_PAST, appWidgetId), showPast ? "1" : "0").commit();
    }

    /**
     * Defaults to true for an invalid id or an unset value. Only "1" or a case-insensitive "true"
     * means true; any other stored text means false.
     */
    public static boolean getShowPast(SharedPreferences prefs, int appWidgetId) {
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return true;
        String raw = prefs.getString(keyed(KEY_SHOW_PAST, appWidgetId), null);
        if (raw == null) return true;
        return "1".equals(raw) || "true".equalsIgnoreCase(raw);
    }

    /**
     * Same "1"/"0" encoding as saveShowPast.
     */
    public static void saveStrikePast(Context context, int appWidgetId, boolean strikePast) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(keyed(KEY_STRIKE_PAST, appWidgetId), strikePast ? "1" : "0").commit();
    }

    /**
     * Same parsing and defaults as getShowPast.
     */
    public static boolean getStrikePast(SharedPreferences prefs, int appWidgetId) {
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return true;
        String raw = prefs.getString(keyed(KEY_STRIKE_PAST, appWidgetId), null);
        if (raw == null) return true;
        return "1".equals(raw) || "true".equalsIgnoreCase(raw);
    }

    /**
     * True only for a timed item dated today whose end has passed. For example, an item starting
     * at 09:00 with no end counts as past from 09:00, and one running 09:00–10:00 counts as past
     * from 10:00.
     */
    public static boolean isTimedItemPastToday(JSONObject item) {
        if (!isTimedHighlightItem(item)) return false;
        String dayKey = item.optString("day_key", "");
        if (!todayKey().equals(dayKey)) return false;

        long endMs = itemEndMillis(item);
        long startMs = itemStartMillis(item);
        // A missing, unparsable or inverted end falls back to the start, so a point-in-time item
        // expires at its start time.
        if (endMs <= 0 || (startMs > 0 && endMs < startMs)) endMs = startMs;
        if (endMs <= 0) return false;

        return System.currentTimeMillis() >= endMs;
    }

    /**
     * Returns false while any set reminder is still in the future, and true once every set
     * reminder is at or before now. For example, a first reminder that has passed plus a second
     * one due in an hour gives false. With no parsable reminders it falls back to the
     * timed-past-today test.
     */
    public static boolean isReminderPassed(JSONObject item) {
        if (item == null) return false;
        long r1 = parseLocalMillis(item.optString("reminder_at", ""));
        long r2 = parseLocalMillis(item.optString("reminder2_at", ""));
        if (r1 <= 0 && r2 <= 0) {
            return isTimedItemPastToday(item);
        }
        long now = System.currentTimeMillis();
        if (r1 > 0 && r1 > now) return false;
        if (r2 > 0 && r2 > now) return false;
        return true;
    }

    /**
     * Excludes all-day items, birthdays, contact name days and holidays. The remaining items
     * qualify only with a parsable start time.
     */
    public static boolean isTimedHighlightItem(JSONObject item) {
        if (item == null) return false;
        if (item.optBoolean("all_day", false)) return false;
        String source = item.optString("source", "");
        if ("birthday".equals(source) || "nameday_contact".equals(source)) return false;
        if ("holiday".equals(source)) return false;
        return itemStartMillis(item) > 0;
    }

    /**
     * Returns 0 for a null item, a missing value or an unparsable value. Callers treat any value
     * at or below zero as absent.
     */
    public static long itemStartMillis(JSONObject item) {
        if (item == null) return 0;
        return parseLocalMillis(item.optString("starts_at", ""));
    }

    /**
     * Same 0-for-absent rule as itemStartMillis.
     */
    public static long itemEndMillis(JSONObject item) {
        if (item == null) return 0;
        return parseLocalMillis(item.optString("ends_at", ""));
    }

    /**
     * Uses a half-open interval [start, end): the item is ongoing at exactly its start but no
     * longer at its end. A missing end, or one not after the start, yields false.
     */
    public static boolean isTimedItemOngoing(JSONObject item) {
        if (!isTimedHighlightItem(item)) return false;
        long startMs = itemStartMillis(item);
        long endMs = itemEndMillis(item);
        if (startMs <= 0 || endMs <= startMs) return false;
        long now = System.currentTimeMillis();
        return now >= startMs && now < endMs;
    }

    /**
     * Upcoming means the start is strictly after now. Items with no end are still included.
     */
    public static boolean isTimedItemUpcoming(JSONObject item) {
        if (!isTimedHighlightItem(item)) return false;
        return itemStartMillis(item) > System.currentTimeMillis();
    }

    /**
     * A time range in epoch milliseconds, already clipped to one local day. The end is exclusive,
     * as spansOverlap expects.
     */
    private static final class EventSpan {
        final long start;
        final long end;
        EventSpan(long start, long end) { this.start = start; this.end = end; }
    }

    /**
     * Builds a map from event uid to a conflict sentence for each event that overlaps another
     * event on the same day. Any JSON parse failure gives an empty map. Events without a uid get
     * no entry but can still appear as the clashing partner of others. Each event is checked
     * against every other, so the cost grows quadratically with the item count.
     */
    public static Map<String, String> conflictLines(Context context) {
        List<JSONObject> events;
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            JSONArray arr = new JSONArray(prefs.getString("widget_items", "[]"));
            events = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                // eventSpan keeps only events it can turn into a span, so conflictLine never
                // compares all-day or untimed entries.
                if (eventSpan(o) != null) events.add(o);
            }
        } catch (Exception e) {
            return Collections.emptyMap();
        }
        Map<String, String> result = new HashMap<>();
        for (JSONObject item : events) {
            String uid = item.optString("uid", "").trim();
            if (uid.isEmpty()) continue;
            String line = conflictLine(context, item, events);
            if (!line.isEmpty()) result.put(uid, line);
        }
        return result;
    }

    /**
     * Returns null for non-events, all-day items, items without a parsable start, a day_key
     * shorter than 10 characters, or a start whose local date differs from day_key. An end before
     * the start is treated as equal to the start, and a zero-length event is widened to one
     * minute. The span is then clipped to that day. For example, 23:30 to 01:00 becomes 23:30 to
     * 24:00.
     */
    private static EventSpan eventSpan(JSONObject item) {
        if (item == null) return null;
        if (!"event".equals(item.optString("source", ""))) return null;
        if (item.optBoolean("all_day", false)) return null;
        long start = itemStartMillis(item);
        if (start <= 0) return null;
        String dayKey = item.optString("day_key", "");
        if (dayKey.length() < 10) return null;
        String startKey = dayKeyOf(start);
        if (!startKey.equals(dayKey.substring(0, 10))) return null;
        long end = itemEndMillis(item);
        if (end < start) end = start;
        if (end == start) end = start + 60_000L;
        long dayStart = dayStartMillis(dayKey.substring(0, 10));
        if (dayStart <= 0) return null;
        long spanStart = Math.max(start, dayStart);
        // The upper clip is the day's midnight plus a fixed 24 hours.
        long spanEnd = Math.min(end, dayStart + 24L * 60L * 60_000L);
        if (spanEnd <= spanStart) return null;
        // Spans of 12 hours or more are ignored as conflict sources. For example, 08:00–20:00 is
        // exactly 12 hours and is dropped.
        if (spanEnd - spanStart >= 12L * 60L * 60_000L) return null;
        return new EventSpan(spanStart, spanEnd);
    }

    /**
     * Local midnight of the date part of the key. Returns 0 when the key is too short or does not
     * parse.
     */
    private static long dayStartMillis(String dayKey) {
        if (dayKey == null || dayKey.length() < 10) return 0;
        return parseLocalMillis(dayKey.substring(0, 10) + " 00:00:00");
    }

    /**
     * Strict comparisons mean spans that only touch, such as 9:00–10:00 and 10:00–11:00, do not
     * overlap.
     */
    private static boolean spansOverlap(EventSpan a, EventSpan b) {
        return a.start < b.end && b.start < a.end;
    }

    /**
     * Collects the other events with the same day_key whose spans overlap this item's span. It
     * skips the item itself by reference and any entry sharing its uid, so repeated copies of one
     * event do not clash with each other. It names the earliest clash and reports how many more
     * there are, using localized string templates.
     */
    private static String conflictLine(Context context, JSONObject item, List<JSONObject> events) {
        EventSpan own = eventSpan(item);
        if (own == null) return "";
        String uid = item.optString("uid", "");
        String day = item.optString("day_key", "");
        List<JSONObject> clashes = new ArrayList<>();
        for (JSONObject other : events) {
            if (other == item) continue;
            if (!uid.isEmpty() && uid.equals(other.optString("uid", ""))) continue;
            if (!day.isEmpty() && !day.equals(other.optString("day_key", ""))) continue;
            EventSpan their = eventSpan(other);
            if (their == null) continue;
            if (spansOverlap(own, their)) clashes.add(other);
        }
        if (clashes.isEmpty()) return "";
        // Plain string comparison gives time order only because starts_at values share one
        // zero-padded layout.
        Collections.sort(clashes, (a, b) ->
                a.optString("starts_at", "").compareTo(b.optString("starts_at", "")));
        JSONObject first = clashes.get(0);
        String title = first.optString("title", "").trim();
        if (title.isEmpty()) title = getUntitledTitle(context);
        String when = conflictWhen(first, item.optString("day_key", ""));
        if (clashes.size() == 1) {
            return tr(context, "widget_conflict_same_with", title, when);
        }
        // The last argument counts the clashes beyond the named one. For example, three clashes
        // pass 2.
        return tr(context, "widget_conflict_same_with_more", title, when, clashes.size() - 1);
    }

    /**
     * Formats the named clash's time relative to the anchor day. Times on the anchor day are shown
     * bare, and other days get the short "day. month." prefix. A missing end gives a single time.
     * Both ends on the anchor day give "HH:mm–HH:mm". Both ends on one other day get one date
     * prefix, and ends on two different days get a prefix on each.
     */
    private static String conflictWhen(JSONObject first, String anchorDayKey) {
        long start = itemStartMillis(first);
        if (start <= 0) return "";
        long end = itemEndMillis(first);
        String startDay = dayKeyOf(start);
        if (end <= start) {
            return startDay.equals(anchorDayKey) ? hmOf(start)
                    : shortDayOf(start) + " " + hmOf(start);
        }
        String endDay = dayKeyOf(end);
        boolean sameDay = startDay.equals(anchorDayKey) && endDay.equals(anchorDayKey);
        if (sameDay) return hmOf(start) + "–" + hmOf(end);
        if (startDay.equals(endDay)) {
            return shortDayOf(start) + " " + hmOf(start) + "–" + hmOf(end);
        }
        return shortDayOf(start) + " " + hmOf(start) + "–" + shortDayOf(end) + " " + hmOf(end);
    }

    /**
     * Uses the default time zone, which matches how parseLocalMillis reads the item strings.
     */
    private static Calendar calendarOf(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        return cal;
    }

    /**
     * Locale.US keeps the digits ASCII and zero-padded, so day keys compare correctly as strings.
     */
    private static String dayKeyOf(long millis) {
        Calendar cal = calendarOf(millis);
        return String.format(Locale.US, "%04d-%02d-%02d",
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DAY_OF_MONTH));
    }

    private static String hmOf(long millis) {
        Calendar cal = calendarOf(millis);
        return String.format(Locale.US, "%02d:%02d",
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE));
    }

    /**
     * Day and month without zero padding, each followed by a dot.
     */
    private static String shortDayOf(long millis) {
        Calendar cal = calendarOf(millis);
        return cal.get(Calendar.DAY_OF_MONTH) + ". "
                + (cal.get(Calendar.MONTH) + 1) + ".";
    }

    /**
     * Returns the earliest future instant at which the widget content changes, or 0 if nothing is
     * due within 36 hours. Candidates are one second after each item's later reminder and the
     * start and end of every timed item. Each candidate must be more than 1.5 s ahead and less
     * than 36 h ahead. The nearest upcoming start then adds a pacing tick: every minute if it is
     * within 10 minutes, every 5 minutes if it is within the hour, and one hour before it
     * otherwise. For example, at 10:00 with the next start at 10:30, the result is 10:05 unless
     * another candidate is earlier.
     */
    public static long nextWidgetRefreshAt(Context context) {
        long now = System.currentTimeMillis();
        long next = Long.MAX_VALUE;
        long nextStart = Long.MAX_VALUE;
        long maxAhead = now + 36L * 60L * 60L * 1000L;
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            JSONArray arr = new JSONArray(prefs.getString("widget_items", "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                long r1 = parseLocalMillis(o.optString("reminder_at", ""));
                long r2 = parseLocalMillis(o.optString("reminder2_at", ""));
                // Only the later reminder matters, because isReminderPassed turns true only once
                // all set reminders have passed. The extra second makes the redraw land after the
                // reminder instant.
                long rm = Math.max(r1, r2);
                if (rm > 0) {
                    long boundary = rm + 1000L;
                    if (boundary > now + 1500L && boundary < maxAhead && boundary < next) {
                        next = boundary;
                    }
                }
                if (isTimedHighlightItem(o)) {
                    long s = itemStartMillis(o);
                    long e = itemEndMillis(o);
                    // The 1.5 s grace keeps instants at or just before now from being chosen,
                    // which would trigger another refresh immediately.
                    long grace = now + 1500L;
                    if (s > grace && s < maxAhead) {
                        if (s < next) next = s;
                        if (s < nextStart) nextStart = s;
                    }
                    if (e > grace && e < maxAhead && e < next) {
                        next = e;
                    }
                }
            }
        } catch (Exception ignored) {}
        if (nextStart < Long.MAX_VALUE) {
            long untilStart = nextStart - now;
            // Start is at most 10 minutes away, so refresh once a minute.
            if (untilStart <= 10L * 60L * 1000L) {
                long inOneMinute = now + 60L * 1000L;
                if (inOneMinute < next) next = inOneMinute;
            } else if (untilStart > 60L * 60L * 1000L) {
                long leadTime = nextStart - 60L * 60L * 1000L;
                if (leadTime > now + 1500L && leadTime < next) next = leadTime;
            } else {
                long fiveMin = now + 5L * 60L * 1000L;
                if (fiveMin < next) next = fiveMin;
            }
        }
        // 0 tells the caller that nothing needs a scheduled refresh.
        if (next == Long.MAX_VALUE) return 0;
        return next;
    }

    /**
     * Accepts "yyyy-MM-dd HH:mm:ss", the minute form "yyyy-MM-dd HH:mm" padded with ":00", and
     * either form with a 'T' separator. Text beyond 19 characters, such as fractions or a zone
     * offset, is cut off, so the value is always read as local wall time. Blank text, "null" or
     * anything shorter than 16 characters returns 0.
     */
    private static long parseLocalMillis(String raw) {
        if (raw == null) return 0;
        String s = raw.trim();
        if (s.isEmpty() || "null".equals(s)) return 0;
        s = s.replace('T', ' ');
        if (s.length() >= 19) {
            s = s.substring(0, 19);
        } else if (s.length() >= 16) {
            s = s.substring(0, 16) + ":00";
        } else {
            return 0;
        }
        try {
            // A new formatter on each call, since SimpleDateFormat is not thread-safe. Non-lenient
            // parsing rejects values such as month 13 instead of rolling them over.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            fmt.setLenient(false);
            Date d = fmt.parse(s);
            return d != null ? d.getTime() : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * No clamp is applied, so any parsable stored integer is used as the sp size.
     */
    public static int getFontSize(SharedPreferences prefs, int appWidgetId) {
        return parseIntPref(prefs, KEY_FONT_SIZE, appWidgetId, DEFAULT_FONT_SIZE);
    }

    /**
     * Clamped to 0–100, so a stored 150 reads as 100 and -5 reads as 0.
     */
    public static int getBgOpacity(SharedPreferences prefs, int appWidgetId) {
        return Math.max(0, Math.min(100, parseIntPref(prefs, KEY_BG_OPACITY, appWidgetId, DEFAULT_BG_OPACITY)));
    }

    public static String getBgColor(SharedPreferences prefs, int appWidgetId) {
        return getStringPref(prefs, KEY_BG_COLOR, appWidgetId, DEFAULT_BG_COLOR);
    }

    /**
     * Null means no explicit choice, letting the contrast colour decide. There is no shared
     * fallback, since text colour is only stored per widget.
     */
    public static String getSavedTextColor(SharedPreferences prefs, int appWidgetId) {
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return null;
        return prefs.getString(keyed(KEY_TEXT_COLOR, appWidgetId), null);
    }

    /**
     * A saved colour is normalised but not parsed here. Without one, the hex form of the automatic
     * contrast colour is returned, with alpha dropped by colorToHex.
     */
    public static String getTextColorHex(SharedPreferences prefs, int appWidgetId) {
        String saved = getSavedTextColor(prefs, appWidgetId);
        if (saved != null && !saved.isEmpty()) return normalizeHex(saved);
        return colorToHex(getContrastTextColor(getBgColor(prefs, appWidgetId),
                getBgOpacity(prefs, appWidgetId)));
    }

    /**
     * Shared across all widgets. An unknown stored code falls back to Czech.
     */
    public static String getLang(SharedPreferences prefs) {
        String l = prefs.getString(KEY_LANG, DEFAULT_LANG);
        if ("en".equals(l) || "de".equals(l) || "cs".equals(l)) return l;
        return DEFAULT_LANG;
    }

    /**
     * Returns a context whose resources resolve in the widget's language regardless of the system
     * locale. A copy of the configuration is changed, so the base context stays untouched.
     */
    public static Context wrapLocale(Context base) {
        SharedPreferences prefs = base.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String lang = getLang(prefs);
        Locale locale = Locale.forLanguageTag(lang);
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(locale);
        return base.createConfigurationContext(config);
    }

    /**
     * Looks up a string resource by name at run time. An unknown name returns the key itself, so a
     * missing translation shows up as raw text instead of failing. Every call builds a new
     * localized context.
     */
    public static String tr(Context context, String key) {
        Context localized = wrapLocale(context);
        int resId = localized.getResources()
                .getIdentifier(key, "string", localized.getPackageName());
        if (resId == 0) return key;
        return localized.getString(resId);
    }

    /**
     * Same lookup; the arguments fill the resource's format placeholders.
     */
    public static String tr(Context context, String key, Object... args) {
        Context localized = wrapLocale(context);
        int resId = localized.getResources()
                .getIdentifier(key, "string", localized.getPackageName());
        if (resId == 0) return key;
        return localized.getString(resId, args);
    }

    /**
     * Any mode not listed, including null, gets the today message.
     */
    public static String getEmptyMessage(Context context, String mode) {
        if (MODE_UPCOMING.equals(mode)) return tr(context, "widget_empty_upcoming");
        if (MODE_TASKS.equals(mode)) return tr(context, "widget_empty_tasks");
        if (MODE_EVENTS.equals(mode)) return tr(context, "widget_empty_events");
        if (MODE_LABEL.equals(mode)) return tr(context, "widget_empty_label");
        return tr(context, "widget_empty_today");
    }

    public static String getUntitledTitle(Context context) {
        return tr(context, "widget_untitled");
    }

    /**
     * Uses the saved filter mode. updateAppWidget instead forces today mode for compact widgets.
     */
    public static List<JSONObject> getFilteredItemsList(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String mode = getFilterMode(prefs, appWidgetId);
        return getFilteredItemsListForMode(context, appWidgetId, mode);
    }

    /**
     * Resolved, fully opaque ARGB colours plus the two flags that choose the halo layout variant.
     */
    public static class WidgetAppearance {
        public final int fontSize;
        public final int textColor;
        public final int subIconColor;
        public final boolean textHalo;
        public final boolean lightText;

        WidgetAppearance(int fontSize, int textColor, int subIconColor, boolean textHalo, boolean lightText) {
            this.fontSize = fontSize;
            this.textColor = textColor;
            this.subIconColor = subIconColor;
            this.textHalo = textHalo;
            this.lightText = lightText;
        }
    }

    /**
     * Text colour is forced opaque, and its lightness decides both the secondary colour and the
     * halo variant. For example, white text sets lightText, which gives a secondary colour of
     * #94A3B8.
     */
    public static WidgetAppearance getAppearance(Context context, SharedPreferences prefs, int appWidgetId) {
        int fontSize = getFontSize(prefs, appWidgetId);
        int bgOpacity = getBgOpacity(prefs, appWidgetId);
        String bgHex = getBgColor(prefs, appWidgetId);
        int textColor = opaque(resolveTextColor(prefs, appWidgetId, bgHex, bgOpacity));
        boolean lightText = isLightColor(textColor);
        int subIconColor = opaque(resolveSubTextColor(lightText));
        boolean textHalo = bgOpacity <= TEXT_HALO_OPACITY_MAX;
        return new WidgetAppearance(fontSize, textColor, subIconColor, textHalo, lightText);
    }

    /**
     * A saved colour that fails to parse falls back to the automatic contrast colour rather than
     * throwing.
     */
    private static int resolveTextColor(SharedPreferences prefs, int appWidgetId,
                                        String bgHex, int bgOpacity) {
        String saved = getSavedTextColor(prefs, appWidgetId);
        if (saved != null && !saved.isEmpty()) {
            try {
                return Color.parseColor(normalizeHex(saved));
            } catch (Exception ignored) {}
        }
        return getContrastTextColor(bgHex, bgOpacity);
    }

    /**
     * Drops alpha, so 0x80FF0000 becomes "#FF0000".
     */
    public static String colorToHex(int color) {
        return String.format("#%06X", 0xFFFFFF & color);
    }

    /**
     * Weighted sum of the raw channel values, unlike relLum, with a 0.6 threshold. For example,
     * #1E293B scores about 0.16 (dark) and #F8FAFC scores about 0.98 (light).
     */
    private static boolean isLightColor(int color) {
        double luminance = (Color.red(color) / 255.0 * 0.2126)
                + (Color.green(color) / 255.0 * 0.7152)
                + (Color.blue(color) / 255.0 * 0.0722);
        return luminance > 0.6;
    }

    public static String todayKey() {
        return dayKeyOffset(0);
    }

    /**
     * Calendar.add rolls the month and year over, so an offset of 1 on a month's last day gives
     * the next month's first.
     */
    public static String dayKeyOffset(int offsetDays) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, offsetDays);
        return String.format(Locale.US, "%04d-%02d-%02d",
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Returns a full yyyy-MM-dd key for today shifted by whole months. Calendar clamps the day
     * when the target month is shorter, so the 31st plus one month lands on the 30th of a 30-day
     * month.
     */
    public static String monthKeyOffset(int offsetMonths) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, offsetMonths);
        return String.format(Locale.US, "%04d-%02d-%02d",
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Both bounds are inclusive. String comparison works because keys are zero-padded yyyy-MM-dd.
     */
    private static boolean inUpcomingWindow(String dayKey, String todayKey, String rangeEnd) {
        if (dayKey == null || dayKey.isEmpty()) return false;
        return dayKey.compareTo(todayKey) >= 0 && dayKey.compareTo(rangeEnd) <= 0;
    }

    /**
     * Today mode, or a null or empty mode, keeps only today's items. The other modes keep items
     * from today through today plus days minus 1, with tasks also requiring source "task_due",
     * events requiring "event", and label mode requiring a matching label id. Matches are sorted
     * by day, then by itemSortRank, then by starts_at text.
     */
    public static JSONArray applyFilter(JSONArray items, String mode, int upcomingDays, String filterLabelId) {
        String today = todayKey();
        int days = normalizeUpcomingDays(upcomingDays);
        // For example, 7 days gives a range end of today+6, so 7 dates are included.
        String rangeEnd = dayKeyOffset(Math.max(0, days - 1));
        List<JSONObject> matched = new ArrayList<>();
        String labelFilter = filterLabelId != null ? filterLabelId.trim() : "";

        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            String dayKey = item.optString("day_key", "");
            String source = item.optString("source", "");

            boolean keep;
            if (MODE_TODAY.equals(mode) || mode == null || mode.isEmpty()) {
                keep = today.equals(dayKey);
            } else if (MODE_UPCOMING.equals(mode)) {
                keep = inUpcomingWindow(dayKey, today, rangeEnd);
            } else if (MODE_TASKS.equals(mode)) {
                keep = "task_due".equals(source) && inUpcomingWindow(dayKey, today, rangeEnd);
            } else if (MODE_EVENTS.equals(mode)) {
                keep = "event".equals(source) && inUpcomingWindow(dayKey, today, rangeEnd);
            } else if (MODE_LABEL.equals(mode)) {
                keep = !labelFilter.isEmpty()
                        && labelFilter.equals(itemLabelId(item))
                        && inUpcomingWindow(dayKey, today, rangeEnd);
            } else {
                keep = false;
            }
            if (keep) matched.add(item);
        }

        // List.sort is stable, so items equal on all three keys keep their stored order.
        matched.sort((a, b) -> {
            int d = a.optString("day_key", "").compareTo(b.optString("day_key", ""));
            if (d != 0) return d;
            int r = itemSortRank(a) - itemSortRank(b);
            if (r != 0) return r;
            return a.optString("starts_at", "").compareTo(b.optString("starts_at", ""));
        });

        JSONArray result = new JSONArray();
        for (JSONObject m : matched) result.put(m);
        return result;
    }

    /**
     * Only 7 and 30 pass through unchanged. Every other value, including 14 itself, 0 and
     * negatives, yields 14.
     */
    public static int normalizeUpcomingDays(int days) {
        if (days == 7 || days == 30) return days;
        return DEFAULT_UPCOMING_DAYS;
    }

    /**
     * Normalises label_id to a comparable string. An absent key, JSON null, blank text, "null" or
     * "0" all become "", meaning unlabelled. A numeric 5 becomes "5", so it matches a label id
     * stored as text.
     */
    private static String itemLabelId(JSONObject item) {
        if (item == null || !item.has("label_id") || item.isNull("label_id")) return "";
        Object raw = item.opt("label_id");
        if (raw == null) return "";
        String s = String.valueOf(raw).trim();
        if (s.isEmpty() || "null".equals(s) || "0".equals(s)) return "";
        return s;
    }

    /**
     * Orders birthdays and contact name days first, then holidays, then all-day items, then timed
     * items.
     */
    private static int itemSortRank(JSONObject item) {
        String source = item.optString("source", "");
        if ("birthday".equals(source) || "nameday_contact".equals(source)) return 0;
        if ("holiday".equals(source)) return 1;
        if (item.optBoolean("all_day", false)) return 2;
        return 3;
    }

    /**
     * Formats today as an abbreviated weekday plus day and month ("EEE d. M.") in the widget
     * language, capitalising the first letter. If formatting fails, it falls back to the plain day
     * key.
     */
    public static String formatTodayShort(Context context) {
        String lang = getLang(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
        Locale localizedLocale;
        if ("de".equals(lang)) localizedLocale = Locale.GERMAN;
        else if ("en".equals(lang)) localizedLocale = Locale.ENGLISH;
        else localizedLocale = Locale.forLanguageTag("cs-CZ");
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("EEE d. M.", localizedLocale);
            String formatted = sdf.format(new Date());
            if (formatted.length() > 0) {
                formatted = Character.toUpperCase(formatted.charAt(0)) + formatted.substring(1);
            }
            return formatted;
        } catch (Exception e) {
            return todayKey();
        }
    }

    /**
     * Same language-to-locale mapping as formatTodayShort. Anything other than de or en uses
     * Czech.
     */
    public static Locale widgetLocale(Context context) {
        String lang = getLang(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
        if ("de".equals(lang)) return Locale.GERMAN;
        if ("en".equals(lang)) return Locale.ENGLISH;
        return Locale.forLanguageTag("cs-CZ");
    }

    /**
     * Returns an empty string for a bad key or an empty result. The first letter is capitalised
     * using the widget locale's casing rules.
     */
    public static String formatWeekdayShort(Context context, String dayKey) {
        Date date = parseDayKey(dayKey);
        if (date == null) return "";
        try {
            Locale locale = widgetLocale(context);
            SimpleDateFormat sdf = new SimpleDateFormat("EEE", locale);
            String out = sdf.format(date).trim();
            if (out.isEmpty()) return "";
            return out.substring(0, 1).toUpperCase(locale) + out.substring(1);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Unpadded day and month, each followed by a dot. Returns an empty string if the key does not
     * parse.
     */
    public static String formatDayMonth(String dayKey) {
        Date date = parseDayKey(dayKey);
        if (date == null) return "";
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            return cal.get(Calendar.DAY_OF_MONTH) + ". "
                    + (cal.get(Calendar.MONTH) + 1) + ".";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Only the first 10 characters are parsed, with the default lenient parsing, so out-of-range
     * fields roll over rather than fail.
     */
    private static Date parseDayKey(String dayKey) {
        if (dayKey == null || dayKey.length() < 10) return null;
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(dayKey.substring(0, 10));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Any unlisted mode, including null, gets the today label.
     */
    public static String modeLabel(Context context, String mode) {
        if (MODE_UPCOMING.equals(mode)) return tr(context, "widget_mode_upcoming");
        if (MODE_TASKS.equals(mode)) return tr(context, "widget_mode_tasks");
        if (MODE_EVENTS.equals(mode)) return tr(context, "widget_mode_events");
        if (MODE_LABEL.equals(mode)) return tr(context, "widget_mode_label");
        return tr(context, "widget_mode_today");
    }

    /**
     * In label mode, shows the name of the entry in the shared "widget_labels" array whose id
     * equals the saved label id. A missing label id, no match, a blank name or a parse failure
     * falls back to the generic label-mode text.
     */
    public static String modeLabelForWidget(Context context, int appWidgetId, String mode) {
        if (!MODE_LABEL.equals(mode)) return modeLabel(context, mode);
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String labelId = getFilterLabel(prefs, appWidgetId);
        if (labelId == null || labelId.isEmpty()) return modeLabel(context, mode);
        try {
            JSONArray labels = new JSONArray(prefs.getString("widget_labels", "[]"));
            for (int i = 0; i < labels.length(); i++) {
                JSONObject label = labels.optJSONObject(i);
                if (label == null) continue;
                if (labelId.equals(label.optString("id", ""))) {
                    String name = label.optString("name", "").trim();
                    if (!name.isEmpty()) return name;
                }
            }
        } catch (Exception ignored) {}
        return modeLabel(context, mode);
    }

    /**
     * Plural forms are hard-coded. Czech uses one form for 1, another for 2–4, and a third for
     * everything else, so 3 gives "3 položky" and 0 or 5 give "… položek". German and English use
     * the singular only for exactly 1.
     */
    public static String formatItemCount(Context context, int count) {
        String lang = getLang(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
        if ("cs".equals(lang)) {
            if (count == 1) return "1 položka";
            if (count >= 2 && count <= 4) return count + " položky";
            return count + " položek";
        }
        if ("de".equals(lang)) {
            return count == 1 ? "1 Eintrag" : count + " Einträge";
        }
        return count == 1 ? "1 item" : count + " items";
    }

    /**
     * Blends the background luminance with a fixed 0.85 in proportion to opacity, approximating
     * what shows through a translucent background. It then picks dark slate text above 0.6 and
     * near-white text otherwise. For example, black at 50% gives 0.425 and light text, while black
     * at 20% gives 0.68 and dark text. An unparsable colour gives #333333.
     */
    public static int getContrastTextColor(String bgColorHex, int bgOpacity) {
        try {
            int bg = Color.parseColor(normalizeHex(bgColorHex));
            double lum = (Color.red(bg) / 255.0 * 0.2126)
                    + (Color.green(bg) / 255.0 * 0.7152)
                    + (Color.blue(bg) / 255.0 * 0.0722);
            double alpha = bgOpacity / 100.0;
            double eff = lum * alpha + (1.0 - alpha) * 0.85;
            return Color.parseColor(eff > 0.6 ? "#1E293B" : "#F8FAFC");
        } catch (Exception e) {
            return Color.parseColor("#333333");
        }
    }

    /**
     * Starts from 250 × 180 dp (250 × 110 dp when compact) and uses the launcher's reported
     * maximum size when present. The size is converted to pixels and clamped to 200–1200 wide and
     * 200–2000 tall. For example, 250 dp at density 2.75 gives 688 px.
     */
    private static int[] widgetBitmapSize(Context context, AppWidgetManager wm,
                                          int appWidgetId, boolean compact) {
        float density = context.getResources().getDisplayMetrics().density;
        int heightDp = compact ? 110 : 180;
        int widthDp = 250;
        try {
            Bundle opts = wm.getAppWidgetOptions(appWidgetId);
            if (opts != null) {
                int maxW = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0);
                int maxH = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
                if (maxW > 0) widthDp = maxW;
                if (maxH > 0) heightDp = maxH;
            }
        } catch (Exception ignored) {}
        int w = Math.max(200, Math.min(1200, Math.round(widthDp * density)));
        int h = Math.max(200, Math.min(2000, Math.round(heightDp * density)));
        return new int[]{w, h};
    }

    /**
     * Draws an anti-aliased filled rounded rectangle on a new ARGB bitmap, so the areas outside
     * the corners stay transparent. The radius is given in dp and scaled by screen density.
     */
    public static Bitmap createRoundedBitmap(int width, int height, int fillColor, float radiusDp,
                                             Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        float radiusPx = radiusDp * density;
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(fillColor);
        RectF rect = new RectF(0, 0, width, height);
        canvas.drawRoundRect(rect, radiusPx, radiusPx, paint);
        return output;
    }

    /**
     * Null or empty input becomes the default background colour (white), even when the caller is
     * resolving a text or brand colour. Input without '#' gets one prepended.
     */
    private static String normalizeHex(String color) {
        if (color == null || color.isEmpty()) return DEFAULT_BG_COLOR;
        return color.startsWith("#") ? color : "#" + color;
    }

    /**
     * Resolves a resource by name. It returns 0 when no such resource exists, and every caller
     * skips its step on 0.
     */
    private static int getID(Context context, String resourceName, String resourceType) {
        return context.getResources().getIdentifier(resourceName, resourceType, context.getPackageName());
    }

    /**
     * An unparsable or missing per-widget value, or an invalid id, gives the fallback.
     */
    private static int parseIntPref(SharedPreferences prefs, String baseKey, int appWidgetId, int fallback) {
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            Integer v = tryParseInt(prefs, keyed(baseKey, appWidgetId));
            if (v != null) return v;
        }
        return fallback;
    }

    private static Integer tryParseInt(SharedPreferences prefs, String key) {
        try {
            String raw = prefs.getString(key, null);
            if (raw != null) return Integer.parseInt(raw);
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Converts a percent to an alpha from 0 to 255; for example, 85 gives round(216.75) = 217. An
     * unparsable colour becomes white at that alpha. Percent values are not clamped here.
     */
    public static int withOpacity(String colorHex, int opacityPercent) {
        try {
            int base = Color.parseColor(normalizeHex(colorHex));
            int alpha = Math.round(opacityPercent * 255f / 100f);
            return Color.argb(alpha, Color.red(base), Color.green(base), Color.blue(base));
        } catch (Exception e) {
            int alpha = Math.round(opacityPercent * 255f / 100f);
            return Color.argb(alpha, 255, 255, 255);
        }
    }

    /**
     * Adjusts the brand colour until it has at least 2:1 contrast against the background. Each
     * step blends 22% toward black on a light background (relative luminance above 0.5) or toward
     * white on a dark one, for at most five steps. Alpha is dropped from both colours. If five
     * steps are not enough, the last blend is returned as is.
     */
    public static int visibleMarker(int brand, int bg) {
        int marker = Color.rgb(Color.red(brand), Color.green(brand), Color.blue(brand));
        int rgb = Color.rgb(Color.red(bg), Color.green(bg), Color.blue(bg));
        int mix = relLum(rgb) > 0.5 ? Color.BLACK : Color.WHITE;
        for (int i = 0; i < 5 && contrast(marker, rgb) < 2.0; i++) {
            marker = Color.rgb(mixChannel(Color.red(marker), Color.red(mix), 0.22f),
                    mixChannel(Color.green(marker), Color.green(mix), 0.22f),
                    mixChannel(Color.blue(marker), Color.blue(mix), 0.22f));
        }
        return marker;
    }

    /**
     * Linear interpolation: t = 0 returns a and t = 1 returns b.
     */
    private static int mixChannel(int a, int b, float t) {
        return Math.round(a * (1f - t) + b * t);
    }

    /**
     * Converts an 8-bit channel from gamma-encoded to linear light, using a straight division
     * below the 0.03928 threshold and a power curve above it.
     */
    private static double srgb(int c) {
        double v = c / 255.0;
        return v <= 0.03928 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
    }

    /**
     * Relative luminance from linearised channels, ranging from 0 for black to 1 for white.
     */
    private static double relLum(int c) {
        return srgb(Color.red(c)) * 0.2126
                + srgb(Color.green(c)) * 0.7152
                + srgb(Color.blue(c)) * 0.0722;
    }

    /**
     * Ratio from 1 to 21; for example, black against white gives 1.05 / 0.05 = 21.
     */
    private static double contrast(int a, int b) {
        double la = relLum(a), lb = relLum(b);
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
    }

    public static int opaque(int color) {
        return Color.argb(255, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Lighter grey secondary colour for light text, darker grey for dark text.
     */
    private static int resolveSubTextColor(boolean lightText) {
        return lightText
                ? Color.parseColor("#94A3B8")
                : Color.parseColor("#64748B");
    }

    /**
     * Android 12 (API 31) and later require an explicit mutability flag. Mutable is used because
     * this intent serves as the list's click template, which the system fills in per item.
     */
    private static int pendingIntentFlags() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        }
        return PendingIntent.FLAG_UPDATE_CURRENT;
    }

    /**
     * The name must exist as a layout resource; updateAppWidget falls back to the plain layout
     * when it does not. Light text selects the "_halo_dark" variant and dark text selects
     * "_halo_light".
     */
    public static String chromeLayoutName(boolean compact, WidgetAppearance appearance) {
        if (appearance != null && appearance.textHalo) {
            if (compact) {
                return appearance.lightText
                        ? "widget_layout_compact_halo_dark"
                        : "widget_layout_compact_halo_light";
            }
            return appearance.lightText
                    ? "widget_layout_halo_dark"
                    : "widget_layout_halo_light";
        }
        return compact ? "widget_layout_compact" : "widget_layout";
    }

    /**
     * Same naming rule as chromeLayoutName, applied to list rows.
     */
    public static String listItemLayoutName(boolean compact, WidgetAppearance appearance) {
        if (appearance != null && appearance.textHalo) {
            if (compact) {
                return appearance.lightText
                        ? "widget_list_item_compact_halo_dark"
                        : "widget_list_item_compact_halo_light";
            }
            return appearance.lightText
                    ? "widget_list_item_halo_dark"
                    : "widget_list_item_halo_light";
        }
        return compact ? "widget_list_item_compact" : "widget_list_item";
    }

    /**
     * Builds and pushes the full RemoteViews for one widget. Compact widgets always show today's
     * items whatever filter is saved. Styling runs inside one try block, so an exception there
     * skips the remaining styling, but the settings and add buttons are still wired and the update
     * is still sent.
     */
    static void updateAppWidget(Context context, AppWidgetManager wm, int appWidgetId) {
        final boolean compact = isCompactWidget(context, appWidgetId);
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        WidgetAppearance appearance = getAppearance(context, prefs, appWidgetId);
        int layoutId = getID(context, chromeLayoutName(compact, appearance), "layout");
        if (layoutId == 0) {
            layoutId = getID(context, compact ? "widget_layout_compact" : "widget_layout", "layout");
        }
        // Without any usable layout nothing is pushed, and the widget keeps its previous views.
        if (layoutId == 0) return;

        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);

        // Set before the try block so the add button still gets a colour if styling fails early.
        int brandColor = Color.parseColor(DEFAULT_BRAND_COLOR);

        int listViewId = getID(context, "items_list", "id");

        String todayKey = todayKey();
        // Both deep links carry today's key, computed once so the title and the add button agree.
        String todayDeepLink = "kalendar://day?d=" + todayKey;
        String createDeepLink = "kalendar://new?d=" + todayKey;

        try {
            String brand = prefs.getString("widget_brand_color", DEFAULT_BRAND_COLOR);
            String filterMode = compact ? MODE_TODAY : getFilterMode(prefs, appWidgetId);
            List<JSONObject> itemsList = getFilteredItemsListForMode(context, appWidgetId, filterMode);

            int fontSize = appearance.fontSize;
            int bgOpacity = getBgOpacity(prefs, appWidgetId);
            String bgHex = getBgColor(prefs, appWidgetId);
            // The background colour uses the saved opacity, while the text colour was resolved
            // against that same opacity in getAppearance.
            int bgColor = withOpacity(bgHex, bgOpacity);
            int textColor = appearance.textColor;
            int subIconColor = appearance.subIconColor;

            try {
                brandColor = Color.parseColor(normalizeHex(brand));
            } catch (Exception ignored) {
                brandColor = Color.parseColor(DEFAULT_BRAND_COLOR);
            }

            int bgIv = getID(context, "widget_bg", "id");
            if (bgIv != 0) {
                int[] bm = widgetBitmapSize(context, wm, appWidgetId, compact);
                // A 16 dp corner radius on a bitmap sized to the widget's reported maximum
                // dimensions.
                views.setImageViewBitmap(bgIv, createRoundedBitmap(bm[0], bm[1], bgColor, 16f, context));
            }

            int emptyIdPre = getID(context, "empty_view", "id");
            if (emptyIdPre != 0) {
                // Compact widgets and today mode show the day summary when empty; the other modes
                // show only a mode-specific message.
                if (compact || MODE_TODAY.equals(filterMode)) {
                    fillEmptyDay(views, context, prefs, fontSize, textColor, subIconColor,
                            appWidgetId);
                } else {
                    fillEmptyFilter(views, context, filterMode, fontSize, subIconColor);
                }
            }

            if (listViewId != 0) {
                Intent svcIntent = new Intent(context, WidgetListService.class);
                svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                // Giving the service intent a data URI built from its own extras makes each
                // widget's intent distinct. Otherwise intents that differ only in extras compare
                // equal, and the list adapters of different widgets could be shared.
                svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
                views.setRemoteAdapter(listViewId, svcIntent);
                Intent clickTemplate = new Intent(context, WidgetItemClickActivity.class);
                clickTemplate.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // Request code 400000 plus the id keeps one template per widget. The other codes
                // here are 200000 plus the id and 100, 102 or 103 times 100000 plus the id, which
                // stay distinct while ids are below 200000.
                PendingIntent clickPi = PendingIntent.getActivity(context, 400000 + appWidgetId,
                        clickTemplate, pendingIntentFlags());
                views.setPendingIntentTemplate(listViewId, clickPi);
                int emptyId = getID(context, "empty_view", "id");
                // The list shows this view automatically when the adapter has no rows.
                if (emptyId != 0) views.setEmptyView(listViewId, emptyId);
            }

            int titleIv = getID(context, "widget_title", "id");
            if (titleIv != 0) {
                // The header count uses the same filtered list, after hiding past items, that the
                // chosen mode produces.
                views.setTextViewText(titleIv, buildHeaderTitle(context, appWidgetId,
                        filterMode, itemsList.size(), compact));
                try {
                    views.setTextColor(titleIv, opaque(Color.parseColor(normalizeHex(brand))));
                } catch (Exception e) {
                    views.setTextColor(titleIv, opaque(Color.parseColor(DEFAULT_BRAND_COLOR)));
                }
                // The title is drawn 2 sp larger than the item text.
                views.setTextViewTextSize(titleIv, TypedValue.COMPLEX_UNIT_SP, fontSize + 2f);
                views.setOnClickPendingIntent(titleIv, createIntent(context, todayDeepLink, 102, appWidgetId));
            }

            int iconIv = getID(context, "btn_settings", "id");
            if (iconIv != 0) {
                // Tints the settings icon with the resolved text colour by calling setColorFilter
                // remotely.
                views.setInt(iconIv, "setColorFilter", textColor);
                views.setContentDescription(iconIv, tr(context, "widget_settings_cd"));
            }
        } catch (Exception ignored) {}

        // Wired outside the styling try block, so the settings and add buttons work even when
        // styling throws.
        int settingsBtn = getID(context, "btn_settings", "id");
        if (settingsBtn != 0) views.setOnClickPendingIntent(settingsBtn,
                createConfigIntent(context, appWidgetId));

        int addBtn = getID(context, "btn_new", "id");
        if (addBtn != 0) {
            views.setOnClickPendingIntent(addBtn, createIntent(context, createDeepLink, 100, appWidgetId));
            // Tinted with the brand colour, or with the default brand colour if parsing the saved
            // one failed.
            views.setInt(addBtn, "setColorFilter", brandColor);
        }

        // The views are pushed first, and then the list is told that its data changed so the
        // service reloads the rows.
        wm.updateAppWidget(appWidgetId, views);
        if (listViewId != 0) wm.notifyAppWidgetViewDataChanged(appWidgetId, listViewId);
    }

    /**
     * updateAppWidget passes the secondary colour as the colour argument. The date and tomorrow
     * lines are hidden, leaving only the mode's empty message, sized 2 sp below the font size with
     * a 12 sp minimum.
     */
    private static void fillEmptyFilter(RemoteViews views, Context context, String filterMode,
                                        int fontSize, int textColor) {
        int dateIv = getID(context, "empty_date", "id");
        int detailIv = getID(context, "empty_detail", "id");
        int nextIv = getID(context, "empty_next", "id");
        if (dateIv != 0) views.setViewVisibility(dateIv, View.GONE);
        if (nextIv != 0) views.setViewVisibility(nextIv, View.GONE);
        if (detailIv != 0) {
            views.setTextViewText(detailIv, getEmptyMessage(context, filterMode));
            views.setTextViewTextSize(detailIv, TypedValue.COMPLEX_UNIT_SP, Math.max(12, fontSize - 2));
            views.setTextColor(detailIv, opaque(textColor));
        }
    }

    /**
     * The mode label's first letter is lowercased so it fits inside the title template. The item
     * count is added through a second template only when it is above zero.
     */
    private static String buildHeaderTitle(Context context, int appWidgetId, String filterMode,
                                           int itemCount, boolean compact) {
        String modePart = modeLabelForWidget(context, appWidgetId,
                compact ? MODE_TODAY : filterMode);
        if (!modePart.isEmpty()) {
            modePart = Character.toLowerCase(modePart.charAt(0)) + modePart.substring(1);
        }
        String base = tr(context, "widget_title_with_mode", tr(context, "widget_title"), modePart);
        if (itemCount > 0) {
            return tr(context, "widget_title_count", base, itemCount);
        }
        return base;
    }

    /**
     * Fills the empty-day view with three parts. The first is today's short date, at 5 sp below
     * the font size with an 11 sp minimum. The second is the detail line: today's holiday,
     * otherwise today's name day, otherwise the free-day text. The third is a tappable preview of
     * tomorrow's first item that opens tomorrow's day view. The preview is hidden when tomorrow
     * has no items.
     */
    private static void fillEmptyDay(RemoteViews views, Context context, SharedPreferences prefs,
                                     int fontSize, int textColor, int subIconColor, int appWidgetId) {
        int dateIv = getID(context, "empty_date", "id");
        int detailIv = getID(context, "empty_detail", "id");
        int nextIv = getID(context, "empty_next", "id");
        if (dateIv != 0) {
            views.setViewVisibility(dateIv, View.VISIBLE);
            views.setTextViewText(dateIv, formatTodayShort(context));
            views.setTextViewTextSize(dateIv, TypedValue.COMPLEX_UNIT_SP, Math.max(11, fontSize - 5));
            views.setTextColor(dateIv, subIconColor);
        }
        if (detailIv != 0) {
            views.setTextViewText(detailIv, compactEmptyDetail(context, prefs));
            views.setTextViewTextSize(detailIv, TypedValue.COMPLEX_UNIT_SP, Math.max(15, fontSize));
            views.setTextColor(detailIv, textColor);
        }
        if (nextIv != 0) {
            String tomorrowLine = compactTomorrowLine(context, firstTomorrowPreview(context));
            if (tomorrowLine.isEmpty()) {
                views.setViewVisibility(nextIv, View.GONE);
            } else {
                views.setViewVisibility(nextIv, View.VISIBLE);
                views.setTextViewText(nextIv, tomorrowLine);
                views.setTextViewTextSize(nextIv, TypedValue.COMPLEX_UNIT_SP, Math.max(12, fontSize - 2));
                views.setTextColor(nextIv, subIconColor);
                views.setOnClickPendingIntent(nextIv, createIntent(context, "kalendar://day?d=" + dayKeyOffset(1), 103, appWidgetId));
            }
        }
    }

    /**
     * The holiday wins over the name day because it is checked first. Both come from shared keys,
     * not per-widget ones.
     */
    private static String compactEmptyDetail(Context context, SharedPreferences prefs) {
        String holiday = prefs.getString(KEY_TODAY_HOLIDAY, "").trim();
        if (!holiday.isEmpty()) return holiday;
        String nameday = prefs.getString(KEY_TODAY_NAMEDAY, "").trim();
        if (!nameday.isEmpty()) return tr(context, "widget_nameday_line", nameday);
        return tr(context, "widget_free_day");
    }

    /**
     * Picks the single item to preview for tomorrow. Events, tasks and notes come first, then
     * birthdays, holidays, contact name days and anything else. Ties are broken by itemSortRank
     * and then by starts_at text. Returns null on a parse failure or when tomorrow has no items.
     */
    private static JSONObject firstTomorrowPreview(Context context) {
        String tomorrowKey = dayKeyOffset(1);
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        JSONArray items;
        try {
            items = new JSONArray(prefs.getString("widget_items", "[]"));
        } catch (Exception e) {
            return null;
        }
        List<JSONObject> matched = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            if (tomorrowKey.equals(item.optString("day_key", ""))) matched.add(item);
        }
        if (matched.isEmpty()) return null;
        matched.sort((a, b) -> {
            int r = previewRank(a) - previewRank(b);
            if (r != 0) return r;
            int s = itemSortRank(a) - itemSortRank(b);
            if (s != 0) return s;
            return a.optString("starts_at", "").compareTo(b.optString("starts_at", ""));
        });
        return matched.get(0);
    }

    private static int previewRank(JSONObject item) {
        String source = item.optString("source", "");
        if ("event".equals(source) || "task_due".equals(source) || "note_due".equals(source)) return 0;
        if ("birthday".equals(source)) return 1;
        if ("holiday".equals(source)) return 2;
        if ("nameday_contact".equals(source)) return 3;
        return 4;
    }

    /**
     * Builds "<tomorrow> · 09:30 Title". The time is omitted for all-day items or when neither
     * starts_at nor time_label contains an HH:mm pair.
     */
    private static String compactTomorrowLine(Context context, JSONObject item) {
        if (item == null) return "";
        String title = item.optString("title", "").trim();
        if (title.isEmpty()) title = getUntitledTitle(context);
        String prefix = tr(context, "widget_tomorrow");
        if (item.optBoolean("all_day", false)) {
            return prefix + " · " + title;
        }
        String time = extractTimeHm(item.optString("starts_at", ""));
        if (time.isEmpty()) time = extractTimeHm(item.optString("time_label", ""));
        if (time.isEmpty()) return prefix + " · " + title;
        return prefix + " · " + time + " " + title;
    }

    private static String extractTimeHm(String raw) {
        if (raw == null) return "";
        Matcher m = TIME_HM.matcher(raw);
        if (m.find()) return m.group(1) + ":" + m.group(2);
        return "";
    }

    /**
     * Filters the stored items by mode, then drops today's finished timed items when the widget
     * hides past ones. Any parse failure gives an empty list rather than an exception.
     */
    public static List<JSONObject> getFilteredItemsListForMode(Context context, int appWidgetId, String mode) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        JSONArray allItems;
        try {
            allItems = new JSONArray(prefs.getString("widget_items", "[]"));
            int upcomingDays = getUpcomingDays(prefs, appWidgetId);
            allItems = applyFilter(allItems, mode, upcomingDays, getFilterLabel(prefs, appWidgetId));
        } catch (Exception e) {
            allItems = new JSONArray();
        }
        boolean showPast = getShowPast(prefs, appWidgetId);
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; i < allItems.length(); i++) {
            JSONObject item = allItems.optJSONObject(i);
            if (item == null) continue;
            if (!showPast && isTimedItemPastToday(item)) continue;
            result.add(item);
        }
        return result;
    }

    /**
     * Setting the package keeps the deep link inside this app. The request code is requestType
     * times 100000 plus the widget id, so each button of each widget gets its own PendingIntent,
     * and FLAG_UPDATE_CURRENT refreshes the stored link on every redraw.
     */
    private static PendingIntent createIntent(Context context, String deepLink, int requestType, int appWidgetId) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
        i.setPackage(context.getPackageName());
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, requestType * 100000 + appWidgetId, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Opens the configuration screen for this widget id, using request code 200000 plus the id.
     */
    private static PendingIntent createConfigIntent(Context context, int appWidgetId) {
        Intent i = new Intent(context, WidgetConfigActivity.class);
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, 200000 + appWidgetId, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
