/*
 * Stand-in for the agency backend (v2/api/...) and its news feed (/feed/atom), which can't be had.
 * A small working server on the JDK's HttpServer that answers the calls the app makes from the
 * data it ships (backend/data.json) and serves backend/media/. Not the real service.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    private static final double EARTH_RADIUS_MILES = 3958.8;
    private static final Pattern PART_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Map<String, String> MEDIA_TYPES = Map.of(
            "png", "image/png", "mp3", "audio/mpeg", "mp4", "video/mp4");

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final JsonObject data;
    private final TimeZone zone;
    private final HttpServer server;
    private final List<Map<String, String>> tips = new CopyOnWriteArrayList<>();
    private final List<Map<String, String>> devices = new CopyOnWriteArrayList<>();
    private final Set<String> failNext = ConcurrentHashMap.newKeySet();

    private BackendServer(int port) throws IOException {
        try (Reader reader = new InputStreamReader(
                BackendServer.class.getResourceAsStream("/backend/data.json"), StandardCharsets.UTF_8)) {
            data = gson.fromJson(reader, JsonObject.class);
        }
        zone = TimeZone.getTimeZone(data.get("time_zone").getAsString());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts serving on the port (0 = a free one). */
    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs until killed; port from args[0], default 8080. */
    public static void main(String[] args) {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in on http://127.0.0.1:" + backend.getPort() + "/");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The next request for the path (e.g. "/v2/api/sheriffMessage") is answered 503, as by a busy server. */
    public void failNext(String path) {
        failNext.add(path);
    }

    /** The tips received: their text fields, path, filename and file_size. */
    public List<Map<String, String>> getTips() {
        return new ArrayList<>(tips);
    }

    /** The devices registered: device_id, device_token, platform. */
    public List<Map<String, String>> getDevices() {
        return new ArrayList<>(devices);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
            if (failNext.remove(path)) {
                send(ex, 503, "text/plain", "Service unavailable".getBytes(StandardCharsets.UTF_8));
                return;
            }
            switch (path) {
                case "/v2/api/location":
                    sendJson(ex, 200, data.get("locations"));
                    break;
                case "/v2/api/bulletin":
                    sendJson(ex, 200, bulletins(query, base));
                    break;
                case "/v2/api/get_categories":
                    sendJson(ex, 200, data.get("categories"));
                    break;
                case "/v2/api/get_homeland_categories":
                    sendJson(ex, 200, data.get("homeland_categories"));
                    break;
                case "/v2/api/sheriffMessage":
                    JsonObject message = data.getAsJsonObject("sheriff_message");
                    sendJson(ex, 200, Map.of("html", message.get("html").getAsString(),
                            "image_url", base + "media/" + message.get("image").getAsString()));
                    break;
                case "/v2/api/register_device":
                    registerDevice(ex);
                    break;
                case "/v2/api/create_tip":
                case "/v2/api/create_homeland_tip":
                    createTip(ex, path.substring("/v2/api/".length()));
                    break;
                case "/feed/atom":
                    feed(ex, query, base);
                    break;
                default:
                    if (path.startsWith("/media/")) {
                        media(ex, path.substring("/media/".length()));
                    } else {
                        send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                    }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /**
     * By id; else by location_filter_ids; else within radius miles of lat/lon; else by location_id.
     * Expired bulletins are left out.
     */
    private List<Map<String, Object>> bulletins(Map<String, String> q, String base) {
        boolean hasPosition = !isEmpty(q.get("lat")) && !isEmpty(q.get("lon"));
        double lat = hasPosition ? Double.parseDouble(q.get("lat")) : 0;
        double lon = hasPosition ? Double.parseDouble(q.get("lon")) : 0;
        double radius = isEmpty(q.get("radius")) ? 10 : Double.parseDouble(q.get("radius"));
        String ids = !isEmpty(q.get("location_filter_ids")) ? q.get("location_filter_ids")
                : hasPosition ? null : q.getOrDefault("location_id", "");
        List<String> wantedIds = ids == null ? null : Arrays.asList(ids.split(","));

        Map<String, String> names = new HashMap<>();
        for (JsonElement l : data.getAsJsonArray("locations")) {
            names.put(l.getAsJsonObject().get("id").getAsString(), l.getAsJsonObject().get("name").getAsString());
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(zone);
        long now = System.currentTimeMillis();

        List<Map<String, Object>> result = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("bulletins")) {
            JsonObject b = e.getAsJsonObject();
            long expiresIn = b.get("expires_in_minutes").getAsLong();
            double bLat = b.get("lat").getAsDouble();
            double bLon = b.get("lon").getAsDouble();
            double distance = hasPosition ? haversine(lat, lon, bLat, bLon) : -1;
            List<String> locationIds = new ArrayList<>();
            List<String> locationNames = new ArrayList<>();
            for (JsonElement id : b.getAsJsonArray("locations")) {
                locationIds.add(id.getAsString());
                locationNames.add(names.get(id.getAsString()));
            }
            boolean wanted = q.containsKey("id") ? b.get("id").getAsString().equals(q.get("id"))
                    : wantedIds != null ? !Collections.disjoint(wantedIds, locationIds)
                    : distance <= radius;
            if (expiresIn <= 0 || !wanted) {
                continue;
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", b.get("id").getAsLong());
            m.put("title", b.get("title").getAsString());
            m.put("description", b.get("description").getAsString());
            m.put("media_type", b.get("media_type").getAsString());
            m.put("file_path", b.get("file").isJsonNull() ? null : base + "media/" + b.get("file").getAsString());
            m.put("location", String.join(",", locationIds));
            m.put("geo_location_type", "circle");
            m.put("geo_location", bLat + "," + bLon);
            m.put("radius", b.get("radius").getAsString());
            m.put("expired", "0");
            m.put("expires_in", format.format(new Date(now + expiresIn * 60000)));
            m.put("creation_date", format.format(new Date(now - b.get("minutes_ago").getAsLong() * 60000)));
            m.put("offset", zone.getOffset(now) / 3600000);
            m.put("is_inside", hasPosition && distance <= b.get("radius").getAsDouble() ? 1 : 0);
            m.put("is_disabled_push", 0);
            m.put("distance", hasPosition ? Math.round(distance * 100) / 100.0 : -1.0);
            m.put("locationArray", locationNames);
            result.add(m);
        }
        return result;
    }

    private static double haversine(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_RADIUS_MILES * Math.asin(Math.sqrt(a));
    }

    private void registerDevice(HttpExchange ex) throws IOException {
        Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (isEmpty(form.get("device_id")) || isEmpty(form.get("device_token"))) {
            sendJson(ex, 400, Map.of("success", 0, "message", "device_id and device_token are required"));
            return;
        }
        Map<String, String> device = new LinkedHashMap<>();
        for (String key : new String[]{"device_id", "device_token", "platform"}) {
            device.put(key, form.get(key));
        }
        devices.removeIf(d -> d.get("device_id").equals(device.get("device_id")));
        devices.add(device);
        System.out.println("Device registered: " + device);
        sendJson(ex, 200, Map.of("success", 1, "message", "Device registered"));
    }

    /** Parses the multipart/form-data body; of tip_file_content only the size is kept. */
    private void createTip(HttpExchange ex, String path) throws IOException {
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        // ISO-8859-1 maps each byte to one char, so binary parts keep their size.
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> tip = new LinkedHashMap<>();
        tip.put("path", path);
        for (String part : body.split(Pattern.quote("--" + boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(headersEnd < 0 ? "" : part.substring(0, headersEnd));
            if (!name.find()) {
                continue;
            }
            // The CRLF before the next delimiter belongs to the delimiter.
            String value = part.substring(headersEnd + 4, part.length() - 2);
            if (name.group(1).equals("tip_file_content")) {
                tip.put("file_size", String.valueOf(value.length()));
            } else {
                tip.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        if (isEmpty(tip.get("tip_description")) || tip.get("tip_description").trim().isEmpty()) {
            sendJson(ex, 400, Map.of("success", 0, "message", "tip_description is required"));
            return;
        }
        tips.add(tip);
        System.out.println("Tip received: " + tip);
        sendJson(ex, 200, Map.of("success", 1, "message", "Tip received"));
    }

    /** The Atom feed's page-th page of news entries; 404 past the last page. */
    private void feed(HttpExchange ex, Map<String, String> q, String base) throws IOException {
        JsonArray news = data.getAsJsonArray("news");
        int size = data.get("news_page_size").getAsInt();
        int page = isEmpty(q.get("paged")) ? 1 : Integer.parseInt(q.get("paged"));
        int from = (page - 1) * size;
        if (page < 1 || from >= news.size()) {
            send(ex, 404, "text/plain", "No such page".getBytes(StandardCharsets.UTF_8));
            return;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        format.setTimeZone(zone);
        long now = System.currentTimeMillis();
        String self = base + "feed/atom?paged=" + page;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<feed xmlns=\"http://www.w3.org/2005/Atom\">\n<title>Agency news</title>\n<id>")
                .append(escape(base + "feed/atom")).append("</id>\n<updated>").append(format.format(new Date(now)))
                .append("</updated>\n<link rel=\"self\" href=\"").append(escape(self)).append("\"/>\n");
        for (int i = from; i < Math.min(from + size, news.size()); i++) {
            JsonObject n = news.get(i).getAsJsonObject();
            String text = escape(n.get("text").getAsString());
            String date = format.format(new Date(now - n.get("days_ago").getAsLong() * 86400000L));
            String link = self + "#entry-" + (i + 1);
            xml.append("<entry>\n<title>").append(escape(n.get("title").getAsString())).append("</title>\n")
                    .append("<link rel=\"alternate\" href=\"").append(escape(link)).append("\"/>\n")
                    .append("<id>").append(escape(link)).append("</id>\n<published>").append(date)
                    .append("</published>\n<updated>").append(date).append("</updated>\n")
                    .append("<author><name>Public Affairs</name></author>\n")
                    .append("<summary type=\"html\">").append(escape("<p>" + text + "</p>")).append("</summary>\n")
                    .append("<content type=\"html\">").append(escape("<img src=\"" + base
                            + "media/placeholder.png\" alt=\"\"/><p>" + text + "</p>")).append("</content>\n</entry>\n");
        }
        xml.append("</feed>\n");
        send(ex, 200, "application/atom+xml; charset=UTF-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void media(HttpExchange ex, String name) throws IOException {
        InputStream in = name.matches("[\\w-]+\\.\\w+")
                ? BackendServer.class.getResourceAsStream("/backend/media/" + name) : null;
        if (in == null) {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try (in) {
            String type = MEDIA_TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1), "application/octet-stream");
            send(ex, 200, type, in.readAllBytes());
        }
    }

    private void sendJson(HttpExchange ex, int code, Object body) throws IOException {
        send(ex, code, "application/json; charset=UTF-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
