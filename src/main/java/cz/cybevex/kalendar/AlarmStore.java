/*
 * Keeps the pending alarms as one JSON array string in private SharedPreferences, one object per
 * Item. list, get, upsert and remove each parse the whole array, and upsert and remove change it
 * in memory and write it back through save; the static methods are synchronized on the class, so
 * their read-modify-write cycles do not interleave within one process. requestCode maps an alarm
 * id to the PendingIntent request code that AlarmScheduler uses.
 */
package cz.cybevex.kalendar;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Persistent active-alarm store used by the native exact AlarmManager path. */
public final class AlarmStore {
    private static final String PREFS = "cz.cybevex.kalendar.alarms";
    private static final String KEY = "items";

    /**
     * Immutable alarm record; title, body and dayKey turn null into empty, but id is stored as
     * given.
     */
    public static final class Item {
        /** Quiet flag, persisted together with the item. */
        public final boolean quiet;
        public final String id;
        public final long triggerAtMs;
        public final int eventId;
        public final int slot;
        public final String title;
        public final String body;
        public final String dayKey;

        public Item(String id, long triggerAtMs, int eventId, int slot, String title, String body, String dayKey) {
            this(id, triggerAtMs, eventId, slot, title, body, dayKey, false);
        }
        public Item(String id, long triggerAtMs, int eventId, int slot, String title, String body,
                    String dayKey, boolean quiet) {
            this.quiet = quiet;
            this.id = id;
            this.triggerAtMs = triggerAtMs;
            this.eventId = eventId;
            this.slot = slot;
            this.title = title == null ? "" : title;
            this.body = body == null ? "" : body;
            this.dayKey = dayKey == null ? "" : dayKey;
        }
        JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("id", id);
            o.put("triggerAtMs", triggerAtMs);
            o.put("eventId", eventId);
            o.put("slot", slot);
            o.put("title", title);
            o.put("body", body);
            o.put("dayKey", dayKey);
            o.put("quiet", quiet);
            return o;
        }
        /**
         * id and triggerAtMs are required, and getString and getLong throw when they are missing;
         * the other fields default as the constructor would, slot to 1.
         */
        static Item fromJson(JSONObject o) throws JSONException {
            return new Item(
                o.getString("id"),
                o.getLong("triggerAtMs"),
                o.optInt("eventId", 0),
                o.optInt("slot", 1),
                o.optString("title", ""),
                o.optString("body", ""),
                o.optString("dayKey", ""),
                o.optBoolean("quiet", false));
        }
    }

    private AlarmStore() {}

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized List<Item> list(Context context) {
        ArrayList<Item> out = new ArrayList<>();
        String raw = prefs(context).getString(KEY, "[]");
        try {
            JSONArray arr = new JSONArray(raw);
            // A parse error ends the loop: an unreadable stored string gives an empty list, and a
            // bad element keeps only the items before it.
            for (int i = 0; i < arr.length(); i++) out.add(Item.fromJson(arr.getJSONObject(i)));
        } catch (JSONException ignored) {}
        return out;
    }

    /** Returns the stored item with this id, or null. */
    public static synchronized Item get(Context context, String id) {
        if (id == null) return null;
        for (Item it : list(context)) if (id.equals(it.id)) return it;
        return null;
    }

    /**
     * An item with an existing id replaces it in place and keeps the list order; otherwise it is
     * appended, so ids stay unique.
     */
    public static synchronized void upsert(Context context, Item item) {
        List<Item> items = list(context);
        boolean replaced = false;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id.equals(item.id)) {
                items.set(i, item);
                replaced = true;
                break;
            }
        }
        if (!replaced) items.add(item);
        save(context, items);
    }

    public static synchronized void remove(Context context, String id) {
        List<Item> items = list(context);
        Iterator<Item> it = items.iterator();
        while (it.hasNext()) if (it.next().id.equals(id)) it.remove();
        save(context, items);
    }

    public static synchronized void clear(Context context) {
        prefs(context).edit().putString(KEY, "[]").apply();
    }

    private static void save(Context context, List<Item> items) {
        JSONArray arr = new JSONArray();
        try { for (Item item : items) arr.put(item.toJson()); } catch (JSONException ignored) {}
        // apply updates the in-memory preferences at once and writes to disk asynchronously, so a
        // following list call already sees the change.
        prefs(context).edit().putString(KEY, arr.toString()).apply();
    }

    public static int requestCode(String id) {
        if (id == null || id.isEmpty()) return 1;
        int h = id.hashCode();
        // Math.abs(Integer.MIN_VALUE) is still negative, so that hash maps to 1; otherwise the
        // code is the hash's absolute value, so id a (hash 97) gives 97 and a hash of -97 also
        // gives 97.
        return h == Integer.MIN_VALUE ? 1 : Math.abs(h);
    }
}
