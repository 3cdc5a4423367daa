/*
 * Runs in-process on the loopback address: each request's body is parsed as a URL-encoded form and
 * the data file is read again. The token comes from the form, or else from a Bearer header, and a
 * matching token or a matching pin alone lets the request through. Any exception, such as a
 * missing or malformed ym, becomes a 400 answer carrying the exception's message.
 */
package calendarserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.temporal.TemporalAdjusters;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the calendar server's api.php (action=feed), on 127.0.0.1 at the given port. Each
 * request is answered from the JSON data file, read anew every time:
 * {"credentials": {"token": "...", "pin": "..."}, "items": [...], "days": {"yyyy-MM-dd": {...}}}.
 * A wrong token or pin gets 401; otherwise the items whose day lies in the Monday-to-Sunday grid
 * of the month ym, less task_due items for hide_tasks=1 and note_due items for hide_due=1, and the
 * grid's days.
 *
 * Run: java -cp ... calendarserver.CalendarServer PORT DATA_FILE
 */
public final class CalendarServer {
    private final HttpServer http;
    private final File dataFile;

    public CalendarServer(int port, File dataFile) throws IOException {
        this.dataFile = dataFile;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api.php", this::handle);
        http.start();
    }

    /** The port listened on; a port of 0 asks for a free one. */
    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        CalendarServer server = new CalendarServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("api: http://127.0.0.1:" + server.port() + "/api.php");
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            Map<String, String> form = parseForm(new String(
                    exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()),
                    StandardCharsets.UTF_8));
            String bearer = exchange.getRequestHeaders().getFirst("Authorization");
            String token = form.getOrDefault("token",
                    bearer != null && bearer.startsWith("Bearer ") ? bearer.substring(7) : "");
            if (!"POST".equals(exchange.getRequestMethod()) || !"feed".equals(form.get("action"))) {
                status = 400;
                answer = failure("bad request");
            } else if (!authorized(data.optJSONObject("credentials"), token, form.get("pin"))) {
                status = 401;
                answer = failure("unauthorized");
            } else {
                answer = feed(data, YearMonth.parse(form.get("ym")),
                        "1".equals(form.get("hide_tasks")), "1".equals(form.get("hide_due")));
            }
        } catch (Exception e) {
            status = 400;
            answer = failure(String.valueOf(e.getMessage()));
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static boolean authorized(JSONObject credentials, String token, String pin) {
        if (credentials == null) return false;
        String wantToken = credentials.optString("token", "");
        String wantPin = credentials.optString("pin", "");
        return (!wantToken.isEmpty() && wantToken.equals(token))
                || (!wantPin.isEmpty() && wantPin.equals(pin));
    }

    private static JSONObject feed(JSONObject data, YearMonth ym, boolean hideTasks, boolean hideDue)
            throws Exception {
        LocalDate start = ym.atDay(1).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        LocalDate end = ym.atEndOfMonth().with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY));
        JSONArray items = new JSONArray();
        JSONArray all = data.optJSONArray("items");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            String source = item.optString("source", "");
            if (hideTasks && "task_due".equals(source)) continue;
            if (hideDue && "note_due".equals(source)) continue;
            String day = item.optString("day_key", "");
            if (day.isEmpty()) day = item.optString("starts_at", "");
            if (day.length() < 10) continue;
            LocalDate date = LocalDate.parse(day.substring(0, 10));
            if (!date.isBefore(start) && !date.isAfter(end)) items.put(item);
        }
        JSONObject known = data.optJSONObject("days");
        JSONObject days = new JSONObject();
        for (LocalDate d = start; !d.isAfter(end); d = d.plusDays(1)) {
            JSONObject info = known != null ? known.optJSONObject(d.toString()) : null;
            days.put(d.toString(), info != null ? info : new JSONObject()
                    .put("nameday", "").put("is_holiday", false).put("holiday_name", ""));
        }
        return new JSONObject()
                .put("success", true)
                .put("items", items)
                .put("meta", new JSONObject()
                        .put("grid_start", start.toString()).put("grid_end", end.toString()))
                .put("days", days);
    }

    private static JSONObject failure(String error) {
        try {
            return new JSONObject().put("success", false).put("error", error);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }
}
