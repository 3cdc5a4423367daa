/*
 * Base for the Robolectric tests, playing both the phone and the JS host. Before each test it
 * shifts the default time zone so that local time is near noon, then boots the keystore provider,
 * a synchronous WorkManager and the app. After each test it closes WorkManager's database. The
 * static helpers write settings as JS would (strings in the widget prefs, WritableMaps, a
 * recording Promise). They also build JSON items and day keys, start the local calendar server
 * with widget_sync_api pointed at it, and place and read widgets through Robolectric's
 * AppWidgetManager shadow.
 */
package cz.cybevex.kalendar;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;

import androidkeystore.AndroidKeyStoreProvider;
import calendarserver.CalendarServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Security;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Plays the phone and the JS host for the tests; each test class starts from here. */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {
    /**
     * The credentials serverData seeds the server with, and which tests store as the app would.
     */
    static final String TOKEN = "tok-123";
    static final String PIN = "4321";

    static MainApplication app() {
        return (MainApplication) RuntimeEnvironment.getApplication();
    }

    /** A time zone in which it is now about noon, so that "today" items stay today. */
    @Before
    public void phone() {
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // For example, at 15:00 UTC the offset is -3, giving "GMT-03:00" and local noon; the
        // offset always lies between -11 and +12.
        int offset = 12 - utcHour;
        // The %+03d format always prints a sign and two digits, such as "+09".
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+03d:00", offset)));
        // Booting after the zone change lets the app start with the shifted zone already in place.
        bootPhone();
    }

    /**
     * The phone's part: the keystore, and WorkManager running queued work at once, as its
     * InitializationProvider would have started it before the app; then the app starts.
     */
    static void bootPhone() {
        // The provider is registered only once per JVM, although bootPhone runs before every test.
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
        // SynchronousExecutor runs queued work on the calling thread. Initialising before onCreate
        // means WorkManager calls made during app start reach this test instance.
        WorkManagerTestInitHelper.initializeTestWorkManager(app(), new Configuration.Builder()
                .setMinimumLoggingLevel(Log.DEBUG).setExecutor(new SynchronousExecutor()).build());
        app().onCreate();
    }

    @After
    public void closeWorkDatabase() {
        // Closing the database lets the next test's bootPhone initialise a fresh WorkManager.
        WorkManagerTestInitHelper.closeWorkDatabase();
    }

    /** A module of the app's React package, found by the name JS uses. */
    @SuppressWarnings("unchecked")
    static <T extends NativeModule> T module(String name) {
        // Returns the first module in package order whose getName matches exactly; with no match
        // the test fails.
        for (ReactPackage p : app().getPackages()) {
            for (NativeModule m : p.createNativeModules(new ReactApplicationContext(app()))) {
                if (m.getName().equals(name)) return (T) m;
            }
        }
        throw new AssertionError("no module " + name);
    }

    /** A JS object: strings, numbers (as doubles, like JS) and booleans. */
    static WritableMap map(Object... keyValues) {
        WritableMap map = Arguments.createMap();
        // keyValues alternate key and value, so an odd count throws on the last key. A value that
        // is neither Boolean nor Number must be a String or null, or the cast throws.
        for (int i = 0; i < keyValues.length; i += 2) {
            String key = (String) keyValues[i];
            Object v = keyValues[i + 1];
            if (v instanceof Boolean) map.putBoolean(key, (Boolean) v);
            else if (v instanceof Number) map.putDouble(key, ((Number) v).doubleValue());
            else map.putString(key, (String) v);
        }
        return map;
    }

    /**
     * A Promise that records the outcome: value and code hold the last resolve or reject, and
     * settled counts them all.
     */
    static final class Result implements Promise {
        Object value;
        String code;
        int settled;

        @Override public void resolve(Object v) { value = v; settled++; }
        @Override public void reject(String c, String message) { code = c; settled++; }
        @Override public void reject(String c, Throwable t) { code = c; settled++; }
    }

    static SharedPreferences widgetPrefs() {
        return app().getSharedPreferences(WidgetHelper.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Stores settings as the JS app does: strings in the widget prefs. */
    static void setPrefs(String... keyValues) {
        SharedPreferences.Editor e = widgetPrefs().edit();
        // commit writes synchronously, so the app reads the new values at once.
        for (int i = 0; i < keyValues.length; i += 2) e.putString(keyValues[i], keyValues[i + 1]);
        e.commit();
    }

    static void setItems(JSONObject... items) {
        setPrefs("widget_items", array(items).toString());
    }

    static JSONArray array(JSONObject... items) {
        JSONArray arr = new JSONArray();
        for (JSONObject o : items) arr.put(o);
        return arr;
    }

    static List<String> titles(JSONArray items) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) out.add(items.optJSONObject(i).optString("title"));
        return out;
    }

    static String day(int offset) {
        // The same day keys the app itself computes, so test items and app filters agree on what
        // "today" is.
        return WidgetHelper.dayKeyOffset(offset);
    }

    /** Local "yyyy-MM-dd HH:mm:ss" that many minutes from now. */
    static String inMinutes(long minutes) {
        Calendar c = Calendar.getInstance();
        // For example, minutes = 5 at 09:58:00 gives "…10:03:00"; negative values give past times.
        c.setTimeInMillis(System.currentTimeMillis() + minutes * 60_000L);
        return String.format(Locale.US, "%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS", c);
    }

    static JSONObject json(Object... keyValues) {
        return put(new JSONObject(), keyValues);
    }

    /** Adds key/value pairs to o and returns it. */
    static JSONObject put(JSONObject o, Object... keyValues) {
        try {
            // A JSONException is wrapped in an AssertionError, so callers need no throws clause.
            for (int i = 0; i < keyValues.length; i += 2) o.put((String) keyValues[i], keyValues[i + 1]);
            return o;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A widget item as the feed sync stores it. */
    static JSONObject item(String uid, String title, String source, String startsAt, String endsAt) {
        // day_key is the date part, the first ten characters of startsAt. A null endsAt is stored
        // as JSONObject.NULL, so the key is always present.
        return json("uid", uid, "title", title, "source", source,
                "day_key", startsAt.substring(0, 10), "starts_at", startsAt,
                "ends_at", endsAt == null ? JSONObject.NULL : endsAt, "all_day", false);
    }

    /** Starts the stand-in server on a free port and points the app at it. */
    static CalendarServer server(JSONObject data) throws Exception {
        // The data file is temporary and removed when the JVM exits.
        File file = File.createTempFile("calendar", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        // Port 0 leaves the choice of a free port to the server; port() reads it back to build the
        // URL.
        CalendarServer server = new CalendarServer(0, file);
        setPrefs("widget_sync_api", "http://127.0.0.1:" + server.port() + "/api.php");
        return server;
    }

    static JSONObject serverData(JSONObject... items) {
        // "days" starts empty so that tests can add per-day entries through getJSONObject("days").
        return json("credentials", json("token", TOKEN, "pin", PIN), "items", array(items),
                "days", new JSONObject());
    }

    static int placeWidget(Class<? extends AppWidgetProvider> provider) {
        // Only the compact provider gets the compact layout; every other provider gets the full
        // one.
        int layout = provider == CalendarWidgetCompact.class
                ? R.layout.widget_layout_compact : R.layout.widget_layout;
        // Returns the id the shadow assigned, which tests use for per-widget pref keys and
        // widgetView.
        return shadowOf(AppWidgetManager.getInstance(app())).createWidget(provider, layout);
    }

    static View widgetView(int id) {
        return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static List<WorkInfo> work(String uniqueName) throws Exception {
        // Blocks on the future, so the states listed are those at the moment of the call.
        return WorkManager.getInstance(app()).getWorkInfosForUniqueWork(uniqueName).get();
    }

    static List<String> states(String uniqueName) throws Exception {
        List<String> out = new ArrayList<>();
        for (WorkInfo w : work(uniqueName)) out.add(w.getState().name());
        return out;
    }
}
