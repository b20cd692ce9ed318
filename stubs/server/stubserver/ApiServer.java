// Stand-in for the app's API server, which can't be had here: it answers the app's API calls from
// a data folder and serves that folder's files, on this machine only.
//   guests/<code>.json   {"events": [...]}: the events of one guest code
//   files/...            every other path, e.g. backgrounds and gallery images; 404 when missing
// Questionnaire answers, contact messages and guest-log visits are kept while it runs: answers come
// back in the entry's "useranswers" on that guest's later events requests, and every API call is
// recorded in log.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApiServer {
    final HttpServer http;
    final Path data;
    final String prefix;
    /** guest code -> questionnaire entry id -> the answers given */
    final Map<String, Map<Integer, JSONArray>> answers = new HashMap<>();
    /** Every API call: path, guest, token, and the posted fields and those in the address. */
    public final List<Map<String, String>> log = new CopyOnWriteArrayList<>();

    /** Serves data on 127.0.0.1:port; prefix is the app's header prefix. */
    public ApiServer(Path data, int port, String prefix) throws IOException {
        this.data = data;
        this.prefix = prefix.toLowerCase();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            if (!path.startsWith("api/")) {
                Path file = data.resolve("files").resolve(path).normalize();
                if (file.startsWith(data.resolve("files")) && Files.isRegularFile(file))
                    send(ex, 200, Files.readAllBytes(file));
                else
                    send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, String> call = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            call.putAll(form(String.valueOf(ex.getRequestURI().getRawQuery())));
            call.put("path", path);
            call.put("guest", header(ex, "user-identity"));
            call.put("token", header(ex, "remotenotifications-token"));
            log.add(call);
            JSONObject reply;
            synchronized (this) {
                reply = api(path, call);
            }
            send(ex, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    JSONObject api(String path, Map<String, String> call) throws Exception {
        String guest = call.get("guest");
        Path file = data.resolve("guests").resolve(guest + ".json").normalize();
        if (guest.isEmpty() || !file.getParent().equals(data.resolve("guests")) || !Files.isRegularFile(file))
            return nok(-1, "Unknown guest code " + guest);
        JSONArray events = new JSONObject(Files.readString(file)).getJSONArray("events");
        Map<Integer, JSONArray> given = answers.computeIfAbsent(guest, g -> new HashMap<>());
        switch (path) {
            case "api/events.php":
                for (JSONObject entry : find(events, null, null, "event-questionnaire"))
                    if (given.containsKey(entry.getInt("id")))
                        entry.put("useranswers", given.get(entry.getInt("id")));
                return ok(new JSONObject().put("type", "events").put("success", true).put("events", events));
            case "api/do-event-questionnaire-entry.php":
                for (JSONObject entry : find(events, call.get("event"), call.get("questionnaire"), "event-questionnaire"))
                    if (String.valueOf(entry.getInt("id")).equals(call.get("entry"))) {
                        JSONArray selected = new JSONArray();
                        for (String a : call.getOrDefault("selected", "").split("#"))
                            if (!a.isEmpty())
                                selected.put(Integer.parseInt(a));
                        given.put(entry.getInt("id"), selected);
                        return ok(null);
                    }
                return nok(-2, "No such questionnaire entry");
            case "api/do-event-contact.php":
                if (find(events, call.get("event"), call.get("contact"), "event-contact").isEmpty())
                    return nok(-2, "No such contact");
                return ok(null);
            case "api/guestlog.php":
                return ok(null);
            default:
                return nok(-3, "Unknown call " + path);
        }
    }

    /**
     * The components of the given type (in the given event and of the given id, where those are not
     * null); for questionnaires, their entries.
     */
    static List<JSONObject> find(JSONArray events, String event, String component, String type) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (int e = 0; e < events.length(); e++) {
            JSONObject ev = events.getJSONObject(e);
            if (event != null && !event.equals(String.valueOf(ev.optInt("id"))))
                continue;
            JSONArray components = ev.optJSONArray("components");
            for (int c = 0; components != null && c < components.length(); c++) {
                JSONObject co = components.getJSONObject(c);
                if (!type.equals(co.optString("type")) || (component != null && !component.equals(String.valueOf(co.optInt("id")))))
                    continue;
                JSONArray entries = co.optJSONArray("entries");
                if (type.equals("event-questionnaire"))
                    for (int i = 0; entries != null && i < entries.length(); i++)
                        found.add(entries.getJSONObject(i));
                else
                    found.add(co);
            }
        }
        return found;
    }

    String header(HttpExchange ex, String name) {
        String v = ex.getRequestHeaders().getFirst(prefix + "-" + name);
        return v == null ? "" : v;
    }

    static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    static JSONObject ok(JSONObject payload) throws Exception {
        JSONObject reply = new JSONObject().put("status", "ok");
        return payload == null ? reply : reply.put("payload", payload);
    }

    static JSONObject nok(int code, String message) throws Exception {
        return new JSONObject().put("status", "nok").put("error", new JSONObject().put("code", code).put("message", message));
    }

    static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
