// Stand-in for the app's API server (server list, intro step reports, nearby results, feedback,
// account check), which can't be had here. It serves plain HTTP + JSON on 127.0.0.1 from its own
// data files in stubs/standin/data/ and computes every answer from the request:
//   GET  servers[?lat=&lon=]  {"ip", "servers", "multiServers", "providers", "isp"}: the test servers
//        (all on the speed-test stand-in's host and ports unless an entry names its own host), each
//        with "distance" in whole km from the sent location (-1 without one), nearest first; the
//        "multiserver" entry stands for its "members", sent as multiServers; providers nearest
//        first; isp = the provider whose address prefix matches the caller's address (omitted if
//        none); ip = the caller's address as this server sees it.
//   GET  near?lat=&lon=       {"results"}: past results within 40 km of the location, nearest
//        first, at most 20, each with "dist" in km.
//   POST step      {"session", "step"}           -> {"ok": true}; kept, see getSteps().
//   POST feedback  {"text", "email", "session"}  -> {"ok": true, "id"}, an empty text too. See getFeedback().
//   POST login     {"login", "password"}         -> {"ok": true|false}; password = lowercase hex
//        MD5 of "login:password", compared with accounts.json.
// Errors: 404 unknown path, 400 bad request, both {"error": "..."}.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApiServer {
    /** Nearby results farther than this from the sent location are left out. */
    static final double NEAR_RADIUS_KM = 40;
    static final int NEAR_MAX = 20;

    /** One intro step report as received. */
    public static final class Step {
        public final String session;
        public final int step;

        Step(String session, int step) {
            this.session = session;
            this.step = step;
        }
    }

    /** One feedback message as received. */
    public static final class Feedback {
        public final String text;
        public final String email;
        public final String session;

        Feedback(String text, String email, String session) {
            this.text = text;
            this.email = email;
            this.session = session;
        }
    }

    private final File dataDir;
    private final String speedHost;
    private final int speedPort;
    private final int speedSslPort;
    private final int requestedPort;
    private HttpServer server;
    private final List<Step> steps = Collections.synchronizedList(new ArrayList<Step>());
    private final List<Feedback> feedback = Collections.synchronizedList(new ArrayList<Feedback>());

    /** Data from stubs/standin/data (relative to the working directory); port 0 picks a free one. */
    public ApiServer(int port, String speedHost, int speedPort, int speedSslPort) {
        this(new File("stubs/standin/data"), port, speedHost, speedPort, speedSslPort);
    }

    public ApiServer(File dataDir, int port, String speedHost, int speedPort, int speedSslPort) {
        this.dataDir = dataDir;
        this.requestedPort = port;
        this.speedHost = speedHost;
        this.speedPort = speedPort;
        this.speedSslPort = speedSslPort;
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Base URL for the app's "server_url" setting. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public List<Step> getSteps() {
        synchronized (steps) {
            return new ArrayList<>(steps);
        }
    }

    public List<Feedback> getFeedback() {
        synchronized (feedback) {
            return new ArrayList<>(feedback);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        JsonObject reply;
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            if (path.equals("/servers") && method.equals("GET")) {
                reply = servers(query, ex.getRemoteAddress().getAddress().getHostAddress());
            } else if (path.equals("/near") && method.equals("GET")) {
                reply = near(query);
            } else if (path.equals("/step") && method.equals("POST")) {
                JsonObject body = body(ex);
                steps.add(new Step(string(body, "session"), body.get("step").getAsInt()));
                reply = ok(true);
            } else if (path.equals("/feedback") && method.equals("POST")) {
                JsonObject body = body(ex);
                String text = string(body, "text");
                feedback.add(new Feedback(text, string(body, "email"), string(body, "session")));
                reply = ok(true);
                reply.addProperty("id", feedback.size());
            } else if (path.equals("/login") && method.equals("POST")) {
                reply = ok(login(body(ex)));
            } else {
                code = 404;
                reply = error("no such call: " + method + " " + path);
            }
        } catch (RuntimeException e) {
            code = 400;
            reply = error(String.valueOf(e.getMessage()));
        }
        byte[] out = new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JsonObject servers(Map<String, String> query, String clientAddress) throws IOException {
        Double lat = number(query.get("lat"));
        Double lon = number(query.get("lon"));
        Map<String, JsonObject> byId = new HashMap<>();
        List<JsonObject> servers = new ArrayList<>();
        JsonArray multiServers = new JsonArray();
        JsonObject multi = null;
        for (JsonElement e : read("servers.json")) {
            JsonObject s = server(e.getAsJsonObject(), lat, lon);
            byId.put(s.get("id").getAsString(), s);
            servers.add(s);
            if (s.has("members")) multi = s;
        }
        if (multi != null) {
            // the multiserver entry is as near as its nearest member
            int distance = -1;
            for (JsonElement id : multi.remove("members").getAsJsonArray()) {
                JsonObject member = byId.get(id.getAsString());
                multiServers.add(member);
                int d = member.get("distance").getAsInt();
                if (distance < 0 || d < distance) distance = d;
            }
            multi.addProperty("distance", distance);
        }
        List<JsonObject> providers = new ArrayList<>();
        JsonObject isp = null;
        for (JsonElement e : read("providers.json")) {
            JsonObject p = e.getAsJsonObject();
            JsonArray prefixes = p.getAsJsonArray("prefixes");
            JsonObject s = server(p, lat, lon);
            s.remove("prefixes");
            providers.add(s);
            for (JsonElement prefix : prefixes) {
                if (isp == null && clientAddress.startsWith(prefix.getAsString())) isp = s;
            }
        }
        if (lat != null && lon != null) {
            Comparator<JsonObject> nearest = Comparator.comparingInt(s -> s.get("distance").getAsInt());
            servers.sort(nearest);
            providers.sort(nearest);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("ip", clientAddress);
        reply.add("servers", array(servers));
        if (multi != null) reply.add("multiServers", multiServers);
        reply.add("providers", array(providers));
        if (isp != null) reply.add("isp", isp);
        return reply;
    }

    /** A data entry as the app gets it: the speed-test stand-in's host and ports, and the distance. */
    private JsonObject server(JsonObject entry, Double lat, Double lon) {
        JsonObject s = entry.deepCopy();
        if (!s.has("host")) s.addProperty("host", speedHost);
        s.addProperty("port", speedPort);
        s.addProperty("sslPort", speedSslPort);
        int distance = -1;
        if (lat != null && lon != null && s.has("lat") && s.has("lon")) {
            distance = (int) Math.round(haversineKm(lat, lon, s.get("lat").getAsDouble(), s.get("lon").getAsDouble()));
        }
        s.addProperty("distance", distance);
        return s;
    }

    private JsonObject near(Map<String, String> query) throws IOException {
        Double lat = number(query.get("lat"));
        Double lon = number(query.get("lon"));
        if (lat == null || lon == null) throw new IllegalArgumentException("lat and lon needed");
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : read("results.json")) {
            JsonObject r = e.getAsJsonObject().deepCopy();
            double dist = haversineKm(lat, lon, r.get("lat").getAsDouble(), r.get("lon").getAsDouble());
            if (dist <= NEAR_RADIUS_KM) {
                r.addProperty("dist", Math.round(dist * 10) / 10.0);
                found.add(r);
            }
        }
        found.sort(Comparator.comparingDouble(r -> r.get("dist").getAsDouble()));
        JsonObject reply = new JsonObject();
        reply.add("results", array(found.subList(0, Math.min(NEAR_MAX, found.size()))));
        return reply;
    }

    private boolean login(JsonObject body) throws IOException {
        String login = string(body, "login");
        String password = string(body, "password");
        for (JsonElement e : read("accounts.json")) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("login").getAsString().equals(login)) {
                return a.get("password").getAsString().equalsIgnoreCase(password);
            }
        }
        return false;
    }

    static double haversineKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private JsonArray read(String name) throws IOException {
        byte[] bytes = Files.readAllBytes(new File(dataDir, name).toPath());
        return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonArray();
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        }
        return JsonParser.parseString(buf.toString(StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static Double number(String s) {
        return s == null || s.isEmpty() ? null : Double.valueOf(s);
    }

    private static String string(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static JsonArray array(List<JsonObject> items) {
        JsonArray a = new JsonArray();
        for (JsonObject o : items) a.add(o);
        return a;
    }

    private static JsonObject ok(boolean ok) {
        JsonObject o = new JsonObject();
        o.addProperty("ok", ok);
        return o;
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    /** args: speedHost speedPort speedSslPort [apiPort]; prints the base URL and serves until killed. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 0;
        ApiServer api = new ApiServer(port, args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]));
        api.start();
        System.out.println("API server stand-in at " + api.getUrl());
    }
}
