package cz.cybevex.kalendar;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Alarm preferences for events of foreign (shared) calendars: the
 * "also alarm for other people" master switch and the per-event mutes.
 * With the switch off or the event muted, the alarm of a foreign calendar's
 * event is quiet. Without a known own user id (alarm_user_id &lt;= 0) or a
 * known owner of the occurrence, alarms are never quiet.
 */
final class ForeignAlarmPrefs {
    private final boolean foreignEnabled;
    private final Set<Integer> muted;
    private final int userId;

    private ForeignAlarmPrefs(boolean foreignEnabled, Set<Integer> muted, int userId) {
        this.foreignEnabled = foreignEnabled;
        this.muted = muted;
        this.userId = userId;
    }

    static ForeignAlarmPrefs load(Context context) {
        SharedPreferences p = context.getSharedPreferences("cz.cybevex.kalendar.widget", Context.MODE_PRIVATE);
        // Only the exact value "0" disables the switch. A missing key or any other value counts as
        // enabled.
        boolean enabled = !"0".equals(p.getString("alarm_foreign_enabled", "1"));
        Set<Integer> muted = new HashSet<>();
        String raw = p.getString("alarm_muted_events", "");
        if (raw != null) {
            // Comma-separated ids. Blanks, non-numbers and ids ≤ 0 are skipped, so "" yields an
            // empty set.
            for (String part : raw.split(",")) {
                try {
                    int id = Integer.parseInt(part.trim());
                    if (id > 0) muted.add(id);
                } catch (NumberFormatException ignore) {
                }
            }
        }
        int userId = 0;
        try {
            // A missing or non-numeric id stays 0, which makes isQuiet always return false.
            userId = Integer.parseInt(p.getString("alarm_user_id", "").trim());
        } catch (NumberFormatException ignore) {
        }
        return new ForeignAlarmPrefs(enabled, muted, userId);
    }

    /** True when the alarm must stay silent. */
    boolean isQuiet(int eventId, int occurrenceUserId) {
        // Own events and occurrences with an unknown owner are never silenced.
        if (userId <= 0 || occurrenceUserId <= 0 || occurrenceUserId == userId) return false;
        return !foreignEnabled || muted.contains(eventId);
    }
}
