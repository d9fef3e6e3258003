// Stand-in for the network the app calls: AirVisual's nearest_city API, Google's geocoding API and
// the Firebase Storage download of keys.txt, answered from the small data files in stubs/data
// (folder from the system property "stubs.dir"), re-read on every request.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class StubServer {

    /** A station farther than this from the caller is not "near": city_not_found. */
    private static final double MAX_STATION_DISTANCE_KM = 150.0;
    private static final double EARTH_RADIUS_KM = 6371.0;

    private static StubServer shared;

    private final HttpServer server;

    /** Only tests set this: when not null, storage/keys.txt serves this text instead of keys.csv's keys. */
    public volatile String keysOverride;

    private StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        ExecutorService executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "StubServer");
                thread.setDaemon(true);
                return thread;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                StubServer.this.handle(exchange);
            }
        });
        server.start();
    }

    /**
     * Starts the one shared server of this JVM (later calls return the same one) and points the
     * app at it through the system properties airvisual.url, geocoding.url and firebase.storage.url.
     */
    public static synchronized StubServer start() {
        if (shared == null) {
            try {
                shared = new StubServer();
            } catch (IOException e) {
                throw new IllegalStateException("stub server did not start", e);
            }
        }
        System.setProperty("airvisual.url", shared.url());
        System.setProperty("geocoding.url", shared.url());
        System.setProperty("firebase.storage.url", shared.url() + "storage/");
        return shared;
    }

    /** "http://127.0.0.1:PORT/" */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    // ---- dispatch ----

    private static class Response {
        final int status;
        final String contentType;
        final String body;

        Response(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private void handle(HttpExchange exchange) {
        try {
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            Response response;
            try {
                response = route(exchange);
            } catch (Exception e) {
                response = text(500, "stub server error: " + e);
            }
            send(exchange, response, head);
        } catch (IOException e) {
            // the client went away
        } finally {
            exchange.close();
        }
    }

    private Response route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        if ("/v2/nearest_city".equals(path)) {
            return nearestCity(exchange, query);
        } else if ("/maps/api/geocode/json".equals(path)) {
            return geocode(query);
        } else if ("/storage/keys.txt".equals(path)) {
            return keys();
        }
        return text(404, "not found: " + path);
    }

    private static void send(HttpExchange exchange, Response response, boolean head) throws IOException {
        byte[] bytes = response.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        if (head || bytes.length == 0) {
            exchange.sendResponseHeaders(response.status, -1);
            return;
        }
        exchange.sendResponseHeaders(response.status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    // ---- AirVisual: GET /v2/nearest_city?lat=..&lon=..&key=.. (or only key: placed by IP) ----

    private Response nearestCity(HttpExchange exchange, Map<String, String> query) throws IOException {
        String key = query.get("key");
        String keyStatus = null;
        if (key != null) {
            for (Map<String, String> row : readCsv("keys.csv")) {
                if (key.equals(row.get("key"))) {
                    keyStatus = row.get("status");
                    break;
                }
            }
        }
        if ("403".equals(keyStatus)) {
            return fail(403, "call_limit_reached");
        } else if ("402".equals(keyStatus)) {
            return fail(402, "payment_required");
        } else if (!"200".equals(keyStatus)) {
            // missing key, unknown key, or a status this stand-in does not know
            return fail(403, "incorrect_api_key");
        }

        double lat;
        double lon;
        if (!query.containsKey("lat")) {
            String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
            Map<String, String> place = null;
            for (Map<String, String> row : readCsv("ips.csv")) {
                if (ip.equals(row.get("ip"))) {
                    place = row;
                    break;
                }
            }
            if (place == null) {
                return fail(404, "city_not_found");
            }
            lat = Double.parseDouble(place.get("lat"));
            lon = Double.parseDouble(place.get("lon"));
        } else {
            lat = Double.parseDouble(query.get("lat"));
            lon = Double.parseDouble(query.get("lon"));
        }

        Map<String, String> nearest = null;
        double nearestKm = Double.MAX_VALUE;
        for (Map<String, String> station : readCsv("stations.csv")) {
            double km = distanceKm(lat, lon,
                    Double.parseDouble(station.get("lat")), Double.parseDouble(station.get("lon")));
            if (km < nearestKm) {
                nearestKm = km;
                nearest = station;
            }
        }
        if (nearest == null || nearestKm > MAX_STATION_DISTANCE_KM) {
            return fail(404, "city_not_found");
        }

        Map<String, String> s = nearest;
        // Both main-pollutant fields are fixed at p2 here, while AirVisual reports the pollutant
        // actually measured as the main one; every other value comes from the chosen row of
        // stations.csv.
        String body = String.format(Locale.ROOT,
                "{\"status\":\"success\",\"data\":{\"api_id\":%s,\"city\":\"%s\",\"state\":\"%s\",\"country\":\"%s\","
                        + "\"location\":{\"type\":\"Point\",\"coordinates\":[%s,%s]},"
                        + "\"current\":{\"weather\":{\"ts\":\"%s\",\"tp\":%s,\"pr\":%s,\"hu\":%s,\"ws\":%s,\"wd\":%s},"
                        + "\"pollution\":{\"ts\":\"%s\",\"aqius\":%s,\"mainus\":\"p2\",\"aqicn\":%s,\"maincn\":\"p2\"}}}}",
                num(s.get("api_id")), esc(s.get("city")), esc(s.get("state")), esc(s.get("country")),
                num(s.get("lon")), num(s.get("lat")),
                esc(s.get("ts")), num(s.get("tp")), num(s.get("pr")), num(s.get("hu")), num(s.get("ws")), num(s.get("wd")),
                esc(s.get("ts")), num(s.get("aqius")), num(s.get("aqicn")));
        return json(200, body);
    }

    private static Response fail(int status, String message) {
        return json(status, String.format(Locale.ROOT,
                "{\"status\":\"fail\",\"data\":{\"message\":\"%s\"}}", esc(message)));
    }

    /** Great-circle (haversine) distance in km. */
    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }

    // ---- Google geocoding: GET /maps/api/geocode/json?address=..&key=.. ----

    private Response geocode(Map<String, String> query) throws IOException {
        // The key parameter is never read here, whereas Google's Geocoding API answers
        // REQUEST_DENIED for a missing or invalid key.
        String address = query.get("address");
        if (address != null && !address.trim().isEmpty()) {
            String wanted = address.trim().toLowerCase(Locale.ROOT);
            for (Map<String, String> place : readCsv("places.csv")) {
                // Only a whole-name match, ignoring case and outer spaces, is found, unlike
                // Google, which also resolves partial or differently written addresses.
                if (wanted.equals(place.get("name").trim().toLowerCase(Locale.ROOT))) {
                    return json(200, String.format(Locale.ROOT,
                            "{\"results\":[{\"formatted_address\":\"%s\",\"geometry\":{\"location\":{\"lat\":%s,\"lng\":%s}}}],\"status\":\"OK\"}",
                            esc(place.get("name")), num(place.get("lat")), num(place.get("lng"))));
                }
            }
        }
        // A missing or blank address also lands here as ZERO_RESULTS, while Google answers
        // INVALID_REQUEST when no address or other lookup parameter is given.
        return json(200, "{\"results\":[],\"status\":\"ZERO_RESULTS\"}");
    }

    // ---- Firebase Storage: GET/HEAD /storage/keys.txt ----

    private Response keys() throws IOException {
        String override = keysOverride;
        if (override != null) {
            return new Response(200, "text/plain; charset=utf-8", override);
        }
        StringBuilder line = new StringBuilder();
        for (Map<String, String> row : readCsv("keys.csv")) {
            if (line.length() > 0) {
                line.append(',');
            }
            line.append(row.get("key"));
        }
        return new Response(200, "text/plain; charset=utf-8", line.toString());
    }

    // ---- helpers ----

    private static Response json(int status, String body) {
        return new Response(status, "application/json; charset=utf-8", body);
    }

    private static Response text(int status, String body) {
        return new Response(status, "text/plain; charset=utf-8", body);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            if (!query.containsKey(name)) {
                query.put(name, value);
            }
        }
        return query;
    }

    /** Rows of a CSV file in the data folder, keyed by the names in its header line. */
    private static List<Map<String, String>> readCsv(String fileName) throws IOException {
        Path dir = Paths.get(System.getProperty("stubs.dir", "stubs/data"));
        List<String> lines = Files.readAllLines(dir.resolve(fileName), StandardCharsets.UTF_8);
        List<Map<String, String>> rows = new ArrayList<>();
        String[] header = null;
        for (String line : lines) {
            if (line.trim().isEmpty()) {
                continue;
            }
            String[] cells = line.split(",", -1);
            if (header == null) {
                header = cells;
                continue;
            }
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < header.length; i++) {
                row.put(header[i].trim(), i < cells.length ? cells[i].trim() : "");
            }
            rows.add(row);
        }
        return rows;
    }

    /** A number as JSON text: whole values without a fraction, others as Java prints them. */
    private static String num(String text) {
        double value = Double.parseDouble(text);
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            throw new NumberFormatException("not a JSON number: " + text);
        }
        if (value == Math.rint(value) && Math.abs(value) < 1e15) {
            return String.format(Locale.ROOT, "%d", (long) value);
        }
        return Double.toString(value);
    }

    /** Minimal JSON string escaping. */
    private static String esc(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
