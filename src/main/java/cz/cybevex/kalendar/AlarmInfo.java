/*
 * Turns event data into an alarm body of up to three lines: time, location and label. Each line
 * has an emoji prefix and is left out when its value is empty. whenLine parses the times with
 * AlarmSync.parseLocalMs and formats them in the default locale and time zone. When every input is
 * empty, the result is "".
 */
package cz.cybevex.kalendar;

import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Builds a compact, human body text for a Kalendář alarm from event data.
 */
public final class AlarmInfo {

    private AlarmInfo() {
    }

    /**
     * @param startsAt local datetime, may be null
     * @param endsAt local datetime, may be null
     * @param allDay whole-day event
     * @param location free text, may be null
     * @param labelName category label name, may be null
     */
    public static String build(
            @Nullable String startsAt,
            @Nullable String endsAt,
            boolean allDay,
            @Nullable String location,
            @Nullable String labelName
    ) {
        StringBuilder body = new StringBuilder();

        String when = whenLine(startsAt, endsAt, allDay);
        if (!when.isEmpty()) append(body, "🕒 " + when);

        String loc = clean(location);
        if (!loc.isEmpty()) append(body, "📍 " + loc);

        String label = clean(labelName);
        if (!label.isEmpty()) append(body, "🏷 " + label);

        return body.toString();
    }

    private static void append(StringBuilder body, String line) {
        // A newline goes only between lines, so the body never starts or ends with one.
        if (body.length() > 0) body.append('\n');
        body.append(line);
    }

    private static String clean(@Nullable String value) {
        if (value == null) return "";
        // Collapses any whitespace run, newlines included, to one space and then trims, so "
        // Room\n  4 " becomes "Room 4".
        return value.replaceAll("\\s+", " ").trim();
    }

    private static String whenLine(@Nullable String startsAt, @Nullable String endsAt, boolean allDay) {
        Long startMs = AlarmSync.parseLocalMs(startsAt);
        // Without a parsed start there is no time line at all. An end that fails to parse, or is
        // not after the start, is treated as absent.
        if (startMs == null) return "";
        Long endMs = AlarmSync.parseLocalMs(endsAt);
        boolean hasEnd = endMs != null && endMs > startMs;

        Locale loc = Locale.getDefault();
        // "Pá 5. 6." — compact, locale-agnostic enough for utility UI.
        SimpleDateFormat day = new SimpleDateFormat("EEE d. M.", loc);
        SimpleDateFormat time = new SimpleDateFormat("H:mm", loc);
        SimpleDateFormat dayTime = new SimpleDateFormat("d. M. H:mm", loc);

        Date start = new Date(startMs);
        // All-day events show days only: a single day, or "first – last" when the end falls on
        // another calendar day.
        if (allDay) {
            String startDay = day.format(start);
            if (hasEnd && !sameDay(startMs, endMs)) {
                return startDay + " – " + day.format(new Date(endMs));
            }
            return startDay;
        }

        String head = day.format(start) + " " + time.format(start);
        if (hasEnd) {
            Date end = new Date(endMs);
            // An end on the same day adds only its time, as in "… 9:00 – 10:30". An end on a later
            // day adds its day and time.
            String tail = sameDay(startMs, endMs) ? time.format(end) : dayTime.format(end);
            return head + " – " + tail;
        }
        return head;
    }

    /**
     * Compares year and day of year in the default time zone, so instants one minute apart across
     * midnight count as different days.
     */
    private static boolean sameDay(long a, long b) {
        Calendar ca = Calendar.getInstance();
        ca.setTimeInMillis(a);
        Calendar cb = Calendar.getInstance();
        cb.setTimeInMillis(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)
                && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }
}
