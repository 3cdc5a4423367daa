package cz.cybevex.kalendar;

import android.content.Context;
import android.util.Log;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rebuilds the native alarm store from the server feed for the next HORIZON_DAYS days, scheduling
 * new alarms and cancelling ones that left the feed.
 */
public final class AlarmSync {
    private static final String TAG = "AlarmSync";

    private static final int HORIZON_DAYS = 60;
    /**
     * HORIZON_DAYS × 24 × 3,600,000 = 5,184,000,000 ms. The L suffixes keep this in long, because
     * the int product would overflow past 2,147,483,647.
     */
    private static final long HORIZON_MS = HORIZON_DAYS * 24L * 3600_000L;

    // Stored alarms whose trigger time is older than this are treated as missed.
    private static final long MISSED_GRACE_MS = 120_000L;

    /**
     * Matches the ids built in scheduleSlot. For example, "evt-42-r2-yyyy-MM-dd" gives event 42
     * and slot 2, with the date in group 3. The date group is optional, so an id without it still
     * matches and group 3 is null.
     */
    private static final Pattern ALARM_ID =
            Pattern.compile("^evt-(\\d+)-r([12])(?:-(\\d{4}-\\d{2}-\\d{2}))?$");

    private AlarmSync() {}

    /**
     * Reconciles the native alarm store with the server.
     *
     * Synchronized on the class monitor so that concurrent callers do not
     * interleave their reconciliation runs.
     */
    public static void sync(Context context) {
        synchronized (AlarmSync.class) {
            syncLocked(context);
        }
    }

    private static void syncLocked(Context context) {
        Context app = context.getApplicationContext();
        String today = WidgetHelper.todayKey();
        String end = WidgetHelper.dayKeyOffset(HORIZON_DAYS);
        // The loop below takes substring(0, 7) ("yyyy-MM"), so shorter keys would throw. Nothing
        // is done then.
        if (today.length() < 7 || end.length() < 7) return;

        // Fetch the whole horizon, month by month. Stop at the first month that
        // fails; only the months fetched before it are used.
        JSONArray items = new JSONArray();
        String fetchedEnd = "";
        // Months are compared as "yyyy-MM" strings. This orders correctly only because both parts
        // are zero-padded.
        for (String ym = today.substring(0, 7); ym.compareTo(end.substring(0, 7)) <= 0;) {
            // Only the current month starts at today; later months start on day 01.
            String from = ym.equals(today.substring(0, 7)) ? today : ym + "-01";
            JSONArray part = WidgetFeedSync.fetchRawItems(app, from, ym);
            if (part == null) break;
            for (int i = 0; i < part.length(); i++) {
                Object item = part.opt(i);
                if (item != null) items.put(item);
            }
            // Advanced only after a month was fetched, so it always marks the last fully fetched
            // day.
            fetchedEnd = lastDayOfYm(ym);
            ym = nextYm(ym);
            // nextYm returns "" on a parse failure. Stopping here prevents an endless loop.
            if (ym.isEmpty()) break;
        }
        // Trust the feed only for days that were actually fetched. Alarms inside
        // a fetched month are checked against the feed; alarms whose month was
        // not fetched (failed request or past the horizon) are left as stored.
        if (fetchedEnd.isEmpty()) {
            Log.i(TAG, "feed unavailable, alarms left as stored");
            return;
        }
        // Narrows pass 2 to fetched days. If the second month fails, end becomes the last day of
        // the first month, and alarms after it are not cancelled.
        if (fetchedEnd.compareTo(end) < 0) end = fetchedEnd;

        reconcile(app, items, today, end, WidgetFeedSync.OutboxHold.load(app));
    }

    private static void reconcile(Context context, JSONArray items, String today, String end,
                                  WidgetFeedSync.OutboxHold hold) {
        // Without exact-alarm permission nothing can be scheduled, so the
        // store is left untouched.
        if (!AlarmScheduler.canScheduleExact(context)) {
            Log.i(TAG, "exact alarms not allowed, left as stored");
            return;
        }

        // Read once, so both passes judge "future" and "missed" against the same instant.
        long now = System.currentTimeMillis();
        Set<String> wanted = new HashSet<>();
        ForeignAlarmPrefs foreignPrefs = ForeignAlarmPrefs.load(context);

        // Pass 1: schedule the alarms from the feed; every id scheduled in this
        // run is collected in `wanted` so that pass 2 keeps it.
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.optJSONObject(i);
            if (o == null) continue;
            if (!"event".equals(o.optString("source", ""))) continue;
            int eventId = o.optInt("event_id", 0);
            if (eventId <= 0) continue;
            // Alarm cizího kalendáře může být podle nastavení ztišen.
            boolean foreignQuiet = foreignPrefs.isQuiet(eventId, o.optInt("user_id", 0));

            // Id alarmu obsahuje datum výskytu; výskyt bez data se přeskočí.
            String occurrenceDate = occurrenceDate(o);
            if (!isDay(occurrenceDate)) continue;

            // Jen připomínky doručované jako budík.
            if (!"alarm".equalsIgnoreCase(o.optString("reminder_delivery", ""))) continue;

            // Výskyty zadržené outboxem se nenaplánují.
            if (hold.hidesOccurrence(eventId, occurrenceDate)) continue;

            String title = o.optString("title", "");
            if (title.isEmpty()) title = "Připomínka";
            // The server may send all_day either as a boolean or as 1.
            boolean allDay = o.optBoolean("all_day", false) || o.optInt("all_day", 0) == 1;
            String shareLabel = o.optString("share_label_name", "");
            if (shareLabel.isEmpty() || "null".equals(shareLabel)) shareLabel = "";
            String info = AlarmInfo.build(
                    o.optString("starts_at", ""),
                    o.isNull("ends_at") ? "" : o.optString("ends_at", ""),
                    allDay,
                    o.isNull("location") ? "" : o.optString("location", ""),
                    shareLabel);

            // Each slot gets its own id, so either reminder can be scheduled or missing
            // independently.
            scheduleSlot(context, wanted, eventId, 1, o.optString("reminder_at", ""),
                    title, info, occurrenceDate, now, foreignQuiet);
            scheduleSlot(context, wanted, eventId, 2, o.optString("reminder2_at", ""),
                    title, info, occurrenceDate, now, foreignQuiet);
        }

        // Pass 2: stored alarms whose trigger time passed more than the grace
        // period ago are removed, and the user is notified about recent ones.
        // Then alarms that are gone from the feed within the fetched range are
        // cancelled.
        for (AlarmStore.Item item : AlarmStore.list(context)) {
            if (item.id == null) continue;
            // Runs before the snooze and id-pattern checks, so stale snoozed and unrecognised
            // alarms are removed as well.
            if (now - item.triggerAtMs > MISSED_GRACE_MS) {
                AlarmStore.remove(context, item.id);
                if (MissedAlarmNotifier.isRecent(item, now)) {
                    MissedAlarmNotifier.notifyMissed(context, item);
                }
                continue;
            }
            // Odložené budíky žádný řádek ve feedu nemají — nesmějí se zahodit.
            if (item.id.contains("-snooze-")) continue;
            Matcher m = ALARM_ID.matcher(item.id);
            if (!m.matches()) continue; // ad-hoc/nerozpoznané id ponecháme
            String occDate = m.group(3);
            // Everything scheduled in pass 1 survives, even if its date lies outside today..end.
            if (wanted.contains(item.id)) continue;
            // Výskyty mimo načtený rozsah ponecháme; id bez data se ruší.
            if (occDate != null && (occDate.compareTo(today) < 0 || occDate.compareTo(end) > 0)) continue;
            // Reached for dated ids inside the fetched range that the feed no longer yields, and
            // for matching ids without a date.
            AlarmScheduler.cancel(context, item.id);
        }
        Log.i(TAG, "reconciled " + wanted.size());
    }

    private static void scheduleSlot(Context context, Set<String> wanted, int eventId, int slot,
                                     String reminderAt, String title, String info, String occurrenceDate,
                                     long now, boolean silent) {
        Long ms = parseLocalMs(reminderAt);
        if (ms == null) return;
        if (ms <= now) return;                    // jen budoucí připomínky
        // Only reminders in (now, now + 60 days] are scheduled. Anything later is picked up by a
        // later run.
        if (ms > now + HORIZON_MS) return;
        String id = "evt-" + eventId + "-r" + slot + "-" + occurrenceDate;
        // The feed can list the same occurrence twice; only the first one is scheduled.
        if (!wanted.add(id)) return;              // již naplánováno tímto během
        // dayKey bere přednostně occurrenceDate, až pak datum z reminder_at.
        String dayKey = dayKeyFrom(reminderAt, occurrenceDate);
        AlarmScheduler.schedule(context,
                new AlarmStore.Item(id, ms, eventId, slot, title, info, dayKey, silent));
    }

    /** Parses "yyyy-MM-dd[T ]HH:mm[:ss]" as a floating local time. */
    static Long parseLocalMs(String s) {
        if (s == null) return null;
        Matcher m = Pattern.compile(
                "^(\\d{4})-(\\d{2})-(\\d{2})[T ](\\d{2}):(\\d{2})(?::(\\d{2}))?").matcher(s.trim());
        if (!m.find()) return null;
        // getInstance starts from the current time, so every field down to MILLISECOND is
        // overwritten. The default lenient Calendar rolls out-of-range values, such as month 13,
        // forward.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, Integer.parseInt(m.group(1)));
        c.set(Calendar.MONTH, Integer.parseInt(m.group(2)) - 1);
        c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(3)));
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(4)));
        c.set(Calendar.MINUTE, Integer.parseInt(m.group(5)));
        c.set(Calendar.SECOND, m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Order of preference is occurrence_date, then the date part of starts_at, then day_key. ""
     * means no usable date.
     */
    private static String occurrenceDate(JSONObject o) {
        String explicit = o.optString("occurrence_date", "");
        if (isDay(explicit)) return explicit;
        String startsAt = o.optString("starts_at", "");
        if (startsAt.length() >= 10 && isDay(startsAt.substring(0, 10))) return startsAt.substring(0, 10);
        String dayKey = o.optString("day_key", "");
        return isDay(dayKey) ? dayKey : "";
    }

    private static String dayKeyFrom(String reminderAt, String occurrenceDate) {
        if (isDay(occurrenceDate)) return occurrenceDate;
        if (reminderAt != null && reminderAt.length() >= 10 && isDay(reminderAt.substring(0, 10))) {
            return reminderAt.substring(0, 10);
        }
        return "";
    }

    private static boolean isDay(String value) {
        return value != null && value.matches("\\d{4}-\\d{2}-\\d{2}");
    }

    /**
     * Returns the month's last day as "yyyy-MM-dd", taking leap years into account. On unparsable
     * input it falls back to day 28.
     */
    private static String lastDayOfYm(String ym) {
        try {
            int y = Integer.parseInt(ym.substring(0, 4));
            int m = Integer.parseInt(ym.substring(5, 7));
            Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, y);
            c.set(Calendar.MONTH, m - 1);
            // Day 1 is set first so that a current day of 31 cannot roll a 30-day month into the
            // next one before getActualMaximum is read.
            c.set(Calendar.DAY_OF_MONTH, 1);
            return String.format(Locale.US, "%04d-%02d-%02d",
                    y, m, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        } catch (Exception e) {
            return ym + "-28";
        }
    }

    private static String nextYm(String ym) {
        try {
            int y = Integer.parseInt(ym.substring(0, 4));
            int m = Integer.parseInt(ym.substring(5, 7));
            Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, y);
            c.set(Calendar.MONTH, m - 1);
            c.set(Calendar.DAY_OF_MONTH, 1);
            // Rolls the year, so month 12 becomes month 01 of the next year.
            c.add(Calendar.MONTH, 1);
            return String.format(Locale.US, "%04d-%02d",
                    c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
        } catch (Exception e) {
            return "";
        }
    }
}
