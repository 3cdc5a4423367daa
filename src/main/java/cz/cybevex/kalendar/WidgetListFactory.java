/*
 * Supplies the rows of a home-screen collection widget from JSON item objects. onDataSetChanged
 * reloads the item list (only today's items when the widget is compact), reads the appearance
 * preferences and the conflict lines, and picks at most one "next" item. getViewAt then builds
 * each row from that shared state. A row is styled as past (muted and struck through when
 * strikePast is on), ongoing or next (bold, with a wider indicator bar), and gets a relative or
 * dated time label, an optional conflict line, a reminder icon and a fill-in intent. That intent's
 * URI opens the tasks app, the notes app or a kalendar: link. Layouts and view IDs are looked up
 * by resource name, and any ID that resolves to 0 makes that part of the row be skipped.
 */
package cz.cybevex.kalendar;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * RemoteViewsFactory pro widget seznamu událostí s barevným indikátorem.
 */
public class WidgetListFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Package names passed to isPackageInstalled; they decide whether a task or note click opens
     * the other app or falls back to a kalendar: link.
     */
    private static final String TASKS_PACKAGE = "cz.cybevex.taskmanager";
    private static final String NOTES_PACKAGE = "cz.cybevex.poznamky";
    private static final int CONFLICT_COLOR = Color.parseColor("#DC2626");
    /**
     * Finds the first pair of two-digit hours and minutes anywhere in a string, so "starts
     * 09:30:00" yields 09:30, while "9:30" has no match.
     */
    private static final Pattern TIME_HM = Pattern.compile("(\\d{2}):(\\d{2})");
    /** Nadcházející položka z dnešního plánu, která začne do této doby je zvýrazněná (12 h). */
    private static final long NEXT_HIGHLIGHT_WINDOW_MS = 12L * 60L * 60L * 1000L;

    private final Context context;
    private final int appWidgetId;
    /**
     * Filled only in onDataSetChanged and read by getCount, getViewAt and getItemId, so positions
     * stay consistent between those calls.
     */
    private final List<JSONObject> items = new ArrayList<>();
    /**
     * Row layout resource ID from resolveItemLayout; while it is 0, getViewAt returns null for
     * every position.
     */
    private int itemLayoutId;
    private boolean compact;
    /**
     * fontSize, the colors and strikePast start with defaults that apply only until the first
     * onDataSetChanged overwrites them from the preferences.
     */
    private int fontSize = WidgetHelper.DEFAULT_FONT_SIZE;
    private int textColor = Color.parseColor("#333333");
    private int subIconColor = Color.parseColor("#64748B");
    private boolean strikePast = true;
    /** Reálná výplň widgetu — pruh/barvy se kreslí nad ní (ne skrz RemoteViews alpha). */
    private int barSurface = Color.WHITE;
    /** UID položky, která je teď nejbližší nadcházející (prázdné = žádná). */
    private String nextHighlightUid = "";
    /**
     * Maps an item's trimmed uid to its conflict text; it starts empty, so a lookup before the
     * first load gives null.
     */
    private Map<String, String> conflictByUid = Collections.emptyMap();

    /**
     * Keeps the application context. The widget ID comes from the intent extra and is
     * INVALID_APPWIDGET_ID when the extra is missing.
     */
    public WidgetListFactory(Context context, Intent intent) {
        this.context = context.getApplicationContext();
        this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    @Override
    public void onCreate() {
        // The layout is first resolved with a null appearance. onDataSetChanged resolves it again
        // once the appearance is known.
        compact = WidgetHelper.isCompactWidget(context, appWidgetId);
        resolveItemLayout(null);
    }

    @Override
    public void onDataSetChanged() {
        // Compact mode is read again on every refresh instead of being kept from onCreate.
        compact = WidgetHelper.isCompactWidget(context, appWidgetId);
        // The list is rebuilt from scratch, so items dropped from the source disappear on the next
        // refresh.
        items.clear();
        if (compact) {
            // Kompaktní widget ukazuje jen dnešní položky.
            items.addAll(WidgetHelper.getFilteredItemsListForMode(context, appWidgetId,
                    "today"));
        } else {
            items.addAll(WidgetHelper.getFilteredItemsList(context, appWidgetId));
        }
        SharedPreferences prefs = context.getSharedPreferences("cz.cybevex.kalendar.widget", Context.MODE_PRIVATE);
        WidgetHelper.WidgetAppearance appearance = WidgetHelper.getAppearance(context, prefs, appWidgetId);
        fontSize = appearance.fontSize;
        textColor = appearance.textColor;
        subIconColor = appearance.subIconColor;
        strikePast = WidgetHelper.getStrikePast(prefs, appWidgetId);
        // The widget background color at full opacity. markerColor uses it as the surface that the
        // bar color must stay visible against.
        barSurface = WidgetHelper.withOpacity(WidgetHelper.getBgColor(prefs, appWidgetId), 100);
        // Runs after the appearance is read, because the layout name can depend on it.
        resolveItemLayout(appearance);
        conflictByUid = WidgetHelper.conflictLines(context);
        // Must follow the reload, because it scans items, and must come before pinHighlightsToTop,
        // which reads nextHighlightUid.
        refreshNextHighlight();
        // Only compact widgets are reordered; the full list keeps the order that WidgetHelper
        // returned.
        if (compact) pinHighlightsToTop();
    }

    /**
     * Probíhající položky přesune nahoru, za ně nejbližší nadcházející a pak ostatní.
     */
    private void pinHighlightsToTop() {
        // A stable three-way partition, where each group keeps its relative order. For example,
        // [A, B(ongoing), C(next), D] becomes [B, C, A, D].
        List<JSONObject> ongoing = new ArrayList<>();
        List<JSONObject> rest = new ArrayList<>();
        JSONObject nextItem = null;
        for (JSONObject obj : items) {
            if (WidgetHelper.isTimedItemOngoing(obj)) {
                ongoing.add(obj);
                continue;
            }
            // Only the first item with the highlighted uid is pinned, and an item that is also
            // ongoing has already gone to the ongoing group.
            if (nextItem == null && !nextHighlightUid.isEmpty()
                    && itemUid(obj).equals(nextHighlightUid)) {
                nextItem = obj;
                continue;
            }
            rest.add(obj);
        }
        items.clear();
        items.addAll(ongoing);
        if (nextItem != null) items.add(nextItem);
        items.addAll(rest);
    }

    /**
     * Najde nejbližší nadcházející dnešní položku, která začne do NEXT_HIGHLIGHT_WINDOW_MS.
     */
    private void refreshNextHighlight() {
        // Reset first, so an old uid is not kept when no item qualifies this time.
        nextHighlightUid = "";
        String todayKey = WidgetHelper.todayKey();
        long now = System.currentTimeMillis();
        long bestStart = Long.MAX_VALUE;
        for (JSONObject obj : items) {
            // Only items whose day_key equals today's key can be highlighted.
            if (!todayKey.equals(obj.optString("day_key", ""))) continue;
            if (!WidgetHelper.isTimedItemUpcoming(obj)) continue;
            long start = WidgetHelper.itemStartMillis(obj);
            // The start must be strictly in the future and at most 12 h (43,200,000 ms) away. The
            // strict < keeps the earlier list item on ties. At 10:00, starts at 10:30 and 11:00
            // pick 10:30, while a start at 23:00 is 13 h away and is skipped.
            if (start > now && start - now <= NEXT_HIGHLIGHT_WINDOW_MS && start < bestStart) {
                bestStart = start;
                nextHighlightUid = itemUid(obj);
            }
        }
    }

    /**
     * Falls back to starts_at + "|" + title when uid is blank, so two uid-less items with the same
     * start and title share one key. Conflict lookup and getItemId use the raw uid, not this key.
     */
    private static String itemUid(JSONObject obj) {
        if (obj == null) return "";
        String uid = obj.optString("uid", "").trim();
        return uid.isEmpty() ? obj.optString("starts_at", "") + "|" + obj.optString("title", "") : uid;
    }

    /**
     * Tries three names in turn: the one WidgetHelper.listItemLayoutName picks, then the default
     * compact or full item layout, then the full one. It stays 0 only if none of them exists.
     */
    private void resolveItemLayout(WidgetHelper.WidgetAppearance appearance) {
        String layoutName = WidgetHelper.listItemLayoutName(compact, appearance);
        itemLayoutId = context.getResources().getIdentifier(layoutName, "layout", context.getPackageName());
        if (itemLayoutId == 0) {
            itemLayoutId = context.getResources().getIdentifier(
                    compact ? "widget_list_item_compact" : "widget_list_item", "layout", context.getPackageName());
        }
        if (itemLayoutId == 0) {
            itemLayoutId = context.getResources().getIdentifier("widget_list_item", "layout", context.getPackageName());
        }
    }

    @Override
    public void onDestroy() { items.clear(); }

    @Override
    public int getCount() { return items.size(); }

    @Override
    public RemoteViews getViewAt(int position) {
        // No row is built without a resolved layout or for a position outside items.
        if (itemLayoutId == 0 || position < 0 || position >= items.size()) return null;

        RemoteViews rv = new RemoteViews(context.getPackageName(), itemLayoutId);
        JSONObject item = items.get(position);

        // IDs are looked up by name for each row. A layout without one of these views yields 0,
        // and that part is skipped below.
        int titleId = context.getResources().getIdentifier("item_title", "id", context.getPackageName());
        int timeId = context.getResources().getIdentifier("item_time", "id", context.getPackageName());
        int conflictId = context.getResources().getIdentifier("item_conflict", "id", context.getPackageName());
        int indicatorId = context.getResources().getIdentifier("item_indicator", "id", context.getPackageName());
        int bellId = context.getResources().getIdentifier("item_reminder_bell", "id", context.getPackageName());
        int rootId = context.getResources().getIdentifier("list_item_root", "id", context.getPackageName());

        // The three states are exclusive, in the order past, ongoing, next. An ongoing item that
        // is also the highlighted uid is styled as ongoing, and past items win only when
        // strikePast is on.
        boolean pastItem = strikePast && WidgetHelper.isTimedItemPastToday(item);
        // Probíhající položka (jen pokud není prošlá).
        boolean ongoingItem = !pastItem && WidgetHelper.isTimedItemOngoing(item);
        // Nejbližší nadcházející dnešní položka (jen pokud není zrovna probíhající).
        boolean nextItem = !pastItem && !ongoingItem && !nextHighlightUid.isEmpty()
                && itemUid(item).equals(nextHighlightUid);
        // Prošlou položku ztlumíme; čas je v barvě textu jen u probíhající
        // a nejbližší nadcházející položky.
        int titleColor = WidgetHelper.opaque(pastItem ? subIconColor : textColor);
        int timeColor = WidgetHelper.opaque((pastItem || (!ongoingItem && !nextItem))
                ? subIconColor : textColor);

        if (titleId != 0) {
            String rawTitle = item.optString("title", "").trim();
            // A blank title is replaced by the text from WidgetHelper.getUntitledTitle.
            CharSequence title = rawTitle.isEmpty()
                    ? WidgetHelper.getUntitledTitle(context)
                    : rawTitle;
            // A title is either struck through or bold, never both.
            if (pastItem) {
                title = withStrike(title);
            } else if (ongoingItem || nextItem) {
                title = withBold(title);
            }
            rv.setTextViewText(titleId, title);
            rv.setTextViewTextSize(titleId, TypedValue.COMPLEX_UNIT_SP, fontSize);
            rv.setTextColor(titleId, titleColor);
        }
        if (timeId != 0) {
            // Both branches set visibility, so a reused row never keeps the previous item's time
            // view state.
            CharSequence timeLabel = formatTimeLabelForRow(item, ongoingItem, nextItem);
            if (timeLabel == null || timeLabel.length() == 0) {
                rv.setViewVisibility(timeId, View.GONE);
            } else {
                rv.setViewVisibility(timeId, View.VISIBLE);
                rv.setTextViewText(timeId, pastItem ? withStrike(timeLabel) : timeLabel);
                // The secondary text is 4 sp smaller with a floor of 10: font 16 gives 12, and 12
                // gives 10.
                rv.setTextViewTextSize(timeId, TypedValue.COMPLEX_UNIT_SP, Math.max(10, fontSize - 4));
                rv.setTextColor(timeId, timeColor);
            }
        }

        // The lookup uses the trimmed raw uid, so the starts_at|title fallback from itemUid is
        // never used to find conflicts.
        String conflictLine = conflictByUid.get(item.optString("uid", "").trim());
        if (conflictId != 0) {
            if (conflictLine != null && !conflictLine.isEmpty()) {
                rv.setViewVisibility(conflictId, View.VISIBLE);
                rv.setTextViewText(conflictId, conflictLine);
                rv.setTextViewTextSize(conflictId, TypedValue.COMPLEX_UNIT_SP, Math.max(10, fontSize - 4));
                rv.setTextColor(conflictId, WidgetHelper.opaque(CONFLICT_COLOR));
            } else {
                rv.setViewVisibility(conflictId, View.GONE);
            }
        }

        // Barva pruhu je upravená tak, aby byla vidět na pozadí widgetu.
        int indicatorColor = markerColor(item);
        // The bar color is applied through setColorFilter. Its size changes need Android 12 (S);
        // older versions keep the layout's size. Any exception hides the bar.
        if (indicatorId != 0) {
            try {
                rv.setInt(indicatorId, "setColorFilter", indicatorColor);
                rv.setViewVisibility(indicatorId, View.VISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    boolean hasConflict = conflictLine != null && !conflictLine.isEmpty();
                    // Zvýrazněné položky mají širší pruh.
                    if (ongoingItem || nextItem) {
                        // Only ongoing or next rows get the 9 dp width; other rows set no width
                        // here.
                        rv.setViewLayoutWidth(indicatorId, 9f, TypedValue.COMPLEX_UNIT_DIP);
                    }
                    if (ongoingItem || nextItem || hasConflict) {
                        // Kompaktní řádky jsou nižší, proto kratší pruh.
                        float fullH = compact ? 42f : 46f;
                        float lightH = compact ? 28f : 32f;
                        rv.setViewLayoutHeight(indicatorId,
                                hasConflict ? fullH : lightH, TypedValue.COMPLEX_UNIT_DIP);
                    }
                }
            } catch (Exception ignored) {
                rv.setViewVisibility(indicatorId, View.GONE);
            }
        }

        if (bellId != 0) {
            // There is a reminder when has_reminder is true or when reminder_at is non-empty and
            // not the literal text "null".
            boolean hasReminder = item.optBoolean("has_reminder", false);
            if (!hasReminder) {
                String reminderAt = item.optString("reminder_at", "").trim();
                hasReminder = reminderAt.length() > 0 && !reminderAt.equals("null");
            }
            if (hasReminder) {
                // The alarm icon is used when is_alarm is true or reminder_delivery equals "alarm"
                // in any case. If the drawable is missing, the view still shows its layout image.
                boolean isAlarm = item.optBoolean("is_alarm", false)
                        || "alarm".equalsIgnoreCase(item.optString("reminder_delivery", ""));
                int bellDrawableId = context.getResources().getIdentifier(
                        isAlarm ? "widget_ic_alarm" : "widget_ic_bell", "drawable", context.getPackageName());
                if (bellDrawableId != 0) {
                    rv.setImageViewResource(bellId, bellDrawableId);
                }
                rv.setViewVisibility(bellId, View.VISIBLE);
                // Připomínka se splněným časem = šedá (vypršela), jinak barva události.
                int base = WidgetHelper.opaque(subIconColor);
                if (!WidgetHelper.isReminderPassed(item)) {
                    try { base = Color.parseColor(item.optString("color", "#2563eb")); }
                    catch (Exception ignored) { base = Color.parseColor("#0d9488"); }
                }
                rv.setInt(bellId, "setColorFilter", base);
            } else {
                rv.setViewVisibility(bellId, View.GONE);
            }
        }

        // Měkké zvýraznění — jen u probíhající položky, jemný tónovaný fill řádku.
        if (rootId != 0) {
            // The tint is set on every row because collection rows are reused, and a previous tint
            // would otherwise stay.
            int rowTint = Color.TRANSPARENT;
            if (ongoingItem) {
                // Only ongoing rows get a tint; if computing it fails, the row stays transparent.
                try { rowTint = softRowTint(markerColor(item), textColor); } catch (Exception ignored) {}
            }
            rv.setInt(rootId, "setBackgroundColor", rowTint);
        }

        if (rootId != 0) {
            // The fill-in intent carries only the data URI from buildItemClickUri for this item.
            Intent fillIn = new Intent();
            fillIn.setData(buildItemClickUri(item));
            rv.setOnClickFillInIntent(rootId, fillIn);
        }
        return rv;
    }

    /**
     * Any exception, including an unknown package name, counts as not installed.
     */
    private boolean isPackageInstalled(String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private Uri buildItemClickUri(JSONObject item) {
        String source = item.optString("source", "");
        String dayKey = item.optString("day_key", "");
        if ("task_due".equals(source)) {
            String taskId = item.optString("task_id", "").trim();
            // When optString gives an empty string for a non-null task_id, the raw value is
            // converted with String.valueOf.
            if (taskId.isEmpty() && !item.isNull("task_id")) {
                taskId = String.valueOf(item.opt("task_id")).trim();
            }
            // The text "null" and an empty id both fall through to the day link.
            if (!taskId.isEmpty() && !"null".equals(taskId)) {
                int tmSlot = item.optInt("tm_slot", 1);
                String inst = slugFromWebUrl(item.optString("tm_web_url", "").trim());
                // tm_slot 2 always routes to the calendar, even when the tasks app is installed.
                boolean toCalendar = tmSlot == 2 || !isPackageInstalled(TASKS_PACKAGE);
                if (toCalendar) {
                    Uri.Builder b = new Uri.Builder()
                            .scheme("kalendar")
                            .authority("open_task")
                            .appendQueryParameter("id", taskId);
                    if (tmSlot == 2) {
                        b.appendQueryParameter("tm", "2");
                    }
                    if (!inst.isEmpty()) {
                        b.appendQueryParameter("inst", inst);
                    }
                    return b.build();
                }
                Uri.Builder b = new Uri.Builder()
                        .scheme("ukoly")
                        .authority("task")
                        .appendQueryParameter("id", taskId);
                if (!inst.isEmpty()) {
                    b.appendQueryParameter("inst", inst);
                }
                return b.build();
            }
        }
        if ("note_due".equals(source)) {
            long noteId = 0;
            // Reads note_id as a number first, then parses it as a string. A parse failure leaves
            // 0, and 0 or a negative id falls through to the day link.
            if (!item.isNull("note_id")) {
                noteId = item.optLong("note_id", 0);
                if (noteId <= 0) {
                    try {
                        noteId = Long.parseLong(item.optString("note_id", "0"));
                    } catch (Exception ignored) {}
                }
            }
            if (noteId > 0) {
                if (isPackageInstalled(NOTES_PACKAGE)) {
                    return new Uri.Builder()
                            .scheme("poznamky")
                            .authority("note")
                            .appendQueryParameter("id", String.valueOf(noteId))
                            .build();
                }
                return new Uri.Builder()
                        .scheme("kalendar")
                        .authority("open_note")
                        .appendQueryParameter("id", String.valueOf(noteId))
                        .build();
            }
        }
        Uri.Builder b = new Uri.Builder()
                .scheme("kalendar")
                .authority("day")
                .appendQueryParameter("d", dayKey);
        // event_id is added only for source "event" with a positive id.
        if ("event".equals(source) && !item.isNull("event_id")) {
            long eventId = item.optLong("event_id", 0);
            if (eventId > 0) {
                b.appendQueryParameter("event_id", String.valueOf(eventId));
            }
        }
        return b.build();
    }

    /**
     * label_color wins unless it is blank or "null"; otherwise color is used. A result of 0, which
     * is a failed parse or a fully transparent value, retries color with the default. The final
     * color then passes through visibleMarker against barSurface.
     */
    private int markerColor(JSONObject item) {
        String bar = item.optString("label_color", "").trim();
        int color = parseHex((bar.isEmpty() || "null".equalsIgnoreCase(bar))
                ? item.optString("color", "#CCCCCC") : bar, 0);
        if (color == 0) {
            color = parseHex(item.optString("color", ""), Color.parseColor("#CCCCCC"));
        }
        // Upraví barvu tak, aby byla vidět na pozadí widgetu.
        return WidgetHelper.visibleMarker(color, barSurface);
    }

    // Hex → barva; fallback, pokud se nepodaří naparsovat/je "null".
    private static int parseHex(String raw, int fallback) {
        if (raw == null) return fallback;
        raw = raw.trim();
        if (raw.isEmpty() || "null".equalsIgnoreCase(raw)) return fallback;
        // A bare hex value gets a '#' added, so "2563eb" parses like "#2563eb"; any parse error
        // returns the fallback.
        if (!raw.startsWith("#")) raw = "#" + raw;
        try {
            return Color.parseColor(raw);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static CharSequence withStrike(CharSequence text) {
        SpannableStringBuilder sb = new SpannableStringBuilder(text);
        // The span covers the whole text, including an empty one.
        sb.setSpan(new StrikethroughSpan(), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    /**
     * Měkký tónovaný fill pro zvýrazněný řádek: markerColor smíchaný (22 %)
     * s tmavým nebo bílým podkladem podle jasu barvy textu.
     */
    private static int softRowTint(int markerColor, int textColor) {
        // Světlý text (tmavé téma) -> tmavý podklad; tmavý text -> bílý podklad.
        double lum = (0.2126 * Color.red(textColor) + 0.7152 * Color.green(textColor)
                + 0.0722 * Color.blue(textColor)) / 255.0;
        // The overlay depends on how bright the text is. White text gives 1.0, above 0.6, so the
        // dark overlay is used. Text of #333333 gives 51/255 = 0.2, so the white overlay is used.
        int overlay = lum > 0.6 ? Color.parseColor("#0F172A") : Color.WHITE;
        // The mix is 22 % marker and 78 % overlay. A marker channel of 200 over white gives
        // round(44 + 198.9) = 243, and the result is fully opaque.
        float a = 0.22f;
        int r = mix(Color.red(markerColor), Color.red(overlay), a);
        int g = mix(Color.green(markerColor), Color.green(overlay), a);
        int b = mix(Color.blue(markerColor), Color.blue(overlay), a);
        return Color.rgb(r, g, b);
    }

    private static int mix(int a, int b, float weight) {
        // weight applies to a, and the rest applies to b.
        return Math.round(a * weight + b * (1f - weight));
    }

    private static CharSequence withBold(CharSequence text) {
        SpannableStringBuilder sb = new SpannableStringBuilder(text);
        sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    /**
     * Builds the label in this order: ongoing gives the bold ongoing text plus the time, and next
     * gives a bold relative label plus the time. Otherwise a row for today shows only the time. A
     * row for another day shows a bold "<weekday> <day-month>", then " · " and the time.
     */
    private CharSequence formatTimeLabelForRow(JSONObject item, boolean ongoingItem, boolean nextItem) {
        String timePart = rowTimePart(item);
        if (ongoingItem) {
            String ongoingLabel = WidgetHelper.tr(context, "widget_ongoing");
            SpannableStringBuilder ongoing = new SpannableStringBuilder(ongoingLabel);
            ongoing.setSpan(new StyleSpan(Typeface.BOLD), 0, ongoing.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (timePart != null && !timePart.isEmpty()) {
                ongoing.append(" · ");
                ongoing.append(timePart);
            }
            return ongoing;
        }
        if (nextItem) {
            String until = relativeUntilStart(item);
            // When relativeUntilStart returns empty, because there is no start or it is more than
            // 12 h away, the next item gets the ordinary label below.
            if (!until.isEmpty()) {
                SpannableStringBuilder upcoming = new SpannableStringBuilder(until);
                upcoming.setSpan(new StyleSpan(Typeface.BOLD), 0, upcoming.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (timePart != null && !timePart.isEmpty()) {
                    upcoming.append(" · ");
                    upcoming.append(timePart);
                }
                return upcoming;
            }
        }
        String dayKey = item.optString("day_key", "").trim();
        String todayKey = WidgetHelper.todayKey();
        // A missing day_key is treated as today.
        if (dayKey.isEmpty() || todayKey.equals(dayKey)) {
            return timePart;
        }
        String weekday = WidgetHelper.formatWeekdayShort(context, dayKey);
        String dayMonth = WidgetHelper.formatDayMonth(dayKey);
        StringBuilder datePart = new StringBuilder();
        if (!weekday.isEmpty()) {
            datePart.append(weekday);
        }
        if (!dayMonth.isEmpty()) {
            if (datePart.length() > 0) {
                datePart.append(' ');
            }
            datePart.append(dayMonth);
        }
        // When both date formatters return empty, only the time is shown.
        if (datePart.length() == 0) {
            return timePart;
        }
        SpannableStringBuilder out = new SpannableStringBuilder(datePart);
        out.setSpan(new StyleSpan(Typeface.BOLD), 0, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (timePart != null && !timePart.isEmpty()) {
            out.append(" · ");
            out.append(timePart);
        }
        return out;
    }

    private String rowTimePart(JSONObject item) {
        // An all-day item shows the translated prefix instead of a time. Otherwise the HH:MM comes
        // from starts_at, then from time_label, and an empty result hides the time view.
        if (item.optBoolean("all_day", false)) {
            return WidgetHelper.tr(context, "widget_all_day_prefix");
        }
        String startsAt = extractTimeHm(item.optString("starts_at", ""));
        if (startsAt.isEmpty()) {
            startsAt = extractTimeHm(item.optString("time_label", ""));
        }
        return startsAt;
    }

    /** Relativní „za X" k nejbližší položce — jen pokud začne do NEXT_HIGHLIGHT_WINDOW_MS. */
    private String relativeUntilStart(JSONObject item) {
        // A start of 0 or below means unknown and gives no label.
        long start = WidgetHelper.itemStartMillis(item);
        if (start <= 0) return "";
        long ms = start - System.currentTimeMillis();
        if (ms > NEXT_HIGHLIGHT_WINDOW_MS) return "";
        // Starts at most 45 s away, including ones already past, show the "in a moment" text.
        if (ms <= 45_000) return WidgetHelper.tr(context, "widget_in_moment");
        // Minutes are floored with a floor of 1: 50 s gives 1 minute and 59.9 min gives 59. From
        // 60 min on, whole hours are floored, so 119 min shows 1 hour.
        long minutes = Math.max(1, ms / 60_000);
        if (minutes < 60) {
            return WidgetHelper.tr(context, "widget_in_minutes", (int) minutes);
        }
        long hours = Math.max(1, minutes / 60);
        return WidgetHelper.tr(context, "widget_in_hours", (int) hours);
    }

    private static String extractTimeHm(String raw) {
        if (raw == null) {
            return "";
        }
        Matcher matcher = TIME_HM.matcher(raw);
        if (matcher.find()) {
            return matcher.group(1) + ":" + matcher.group(2);
        }
        return "";
    }

    /**
     * Returns the first non-empty path segment: "/team1/board/7" gives "team1". A blank URL, no
     * path or any exception gives "".
     */
    private static String slugFromWebUrl(String webUrl) {
        if (webUrl == null || webUrl.trim().isEmpty()) {
            return "";
        }
        try {
            String path = Uri.parse(webUrl.trim()).getPath();
            if (path == null) {
                return "";
            }
            for (String part : path.split("/")) {
                if (part != null && !part.isEmpty()) {
                    return part;
                }
            }
        } catch (Exception ignored) {}
        return "";
    }

    /**
     * A null return lets the host show its default loading view.
     */
    @Override
    public RemoteViews getLoadingView() { return null; }

    /**
     * All rows in one data set use the same itemLayoutId, so one view type covers them.
     */
    @Override
    public int getViewTypeCount() { return 1; }

    @Override
    public long getItemId(int position) {
        if (position < 0 || position >= items.size()) {
            return position;
        }
        return items.get(position).optString("uid", String.valueOf(position)).hashCode();
    }

    /**
     * Stable IDs rely on getItemId returning the same value for the same uid across refreshes.
     */
    @Override
    public boolean hasStableIds() { return true; }
}
