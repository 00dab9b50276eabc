/*
 * Stand-in for the map servers the messenger downloads from (region manifest, map tiles, POI files,
 * street indexes, routing manifest and routing files, Nominatim-style geocoding, OSRM-style online
 * routing), for runs on this machine. It is not the real service: it serves one small made-up town,
 * "Gridville", a 5 x 5 grid of named streets that it generates itself, on loopback only.
 *
 *   java stubs/maps/MapServer.java [port]      (JDK 17, no other installs; default port 8791)
 *
 * The app keeps its own URLs unless the JVM system property oshi.maps.url names this server; it
 * then sends every map request here with its path and query kept. Endpoints:
 *   GET /maps/v2/manifest.json                 region manifest (MapManifest)
 *   GET /{z}/{x}/{y}.png                       a 256 x 256 PNG tile with the town's streets drawn
 *   GET /maps/v2/pois/{region}.json            the region's POIs (list of MapPOI)
 *   GET /maps/v2/streets/{region}.json         the region's streets [{name, city, lat, lon, highway}]
 *   GET /maps/v2/routing/manifest.json         routing manifest (RoutingManifest), with SHA-256
 *   GET /maps/v2/routing/{region}-routing.bin  the region's street graph (text: nodes and edges)
 *   GET /route/v1/{profile}/{lon},{lat};{lon},{lat}   shortest path along the grid, OSRM JSON
 *   GET /search?q=...                          POIs and streets whose name contains q, Nominatim JSON
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class MapServer {
    static final String REGION = "gridville";
    static final String CITY = "Gridville";
    static final double LAT0 = 47.2000, LON0 = 8.5000, STEP = 0.0025;
    static final int N = 5;
    static final String[] ROWS = {"Oak Street", "Maple Street", "Cedar Street", "Birch Street", "Elm Street"};
    static final String[] COLS = {"First Avenue", "Second Avenue", "Third Avenue", "Fourth Avenue", "Fifth Avenue"};
    static final String[][] POIS = {
        {"cafe", "Corner Cafe"}, {"restaurant", "Grid Bistro"}, {"pharmacy", "Town Pharmacy"},
        {"supermarket", "Market Hall"}, {"bank", "Gridville Bank"}, {"park", "Central Park"},
    };

    static double lat(int row) { return LAT0 + row * STEP; }
    static double lon(int col) { return LON0 + col * STEP; }
    static double minLat() { return lat(0) - STEP / 2; }
    static double maxLat() { return lat(N - 1) + STEP / 2; }
    static double minLon() { return lon(0) - STEP / 2; }
    static double maxLon() { return lon(N - 1) + STEP / 2; }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8791;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Every method and path goes to this one handler, and only /search reads the query, so
        // parameters a real OSRM or Nominatim server takes, such as geometries, steps, limit or
        // format, change nothing here.
        server.createContext("/", MapServer::handle);
        server.start();
        System.out.println("Map stand-in on http://127.0.0.1:" + port);
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            Matcher m;
            if (path.equals("/maps/v2/manifest.json")) {
                send(ex, 200, "application/json", manifest().getBytes(StandardCharsets.UTF_8));
            } else if ((m = Pattern.compile("/(\\d+)/(\\d+)/(\\d+)\\.png").matcher(path)).matches()) {
                send(ex, 200, "image/png", tile(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))));
            } else if (path.equals("/maps/v2/pois/" + REGION + ".json")) {
                send(ex, 200, "application/json", pois().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/maps/v2/streets/" + REGION + ".json")) {
                send(ex, 200, "application/json", streets().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/maps/v2/routing/manifest.json")) {
                send(ex, 200, "application/json", routingManifest().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/maps/v2/routing/" + REGION + "-routing.bin")) {
                send(ex, 200, "application/octet-stream", graph());
            } else if ((m = Pattern.compile("/route/v1/(\\w+)/([-\\d.]+),([-\\d.]+);([-\\d.]+),([-\\d.]+)").matcher(path)).matches()) {
                send(ex, 200, "application/json", route(m.group(1), Double.parseDouble(m.group(3)), Double.parseDouble(m.group(2)),
                        Double.parseDouble(m.group(5)), Double.parseDouble(m.group(4))).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/search")) {
                send(ex, 200, "application/json", search(param(query, "q")).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", ("no " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    static String param(String rawQuery, String name) {
        if (rawQuery == null) return "";
        for (String kv : rawQuery.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0 && kv.substring(0, i).equals(name)) return URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8);
        }
        return "";
    }

    static String q(String s) { return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }
    static String num(double d) { return String.format(Locale.ROOT, "%.6f", d); }

    // ── Manifests and region files ─────────────────────────────────────

    static String bbox() {
        return "\"min_lat\":" + num(minLat()) + ",\"max_lat\":" + num(maxLat()) + ",\"min_lon\":" + num(minLon()) + ",\"max_lon\":" + num(maxLon());
    }

    static String manifest() {
        return "{\"version\":1,\"last_updated\":\"2026-01-01T00:00:00Z\",\"regions\":[{\"id\":" + q(REGION) + ",\"name\":" + q(CITY)
                + ",\"continent\":\"Europe\",\"country\":\"Stand-in\"," + bbox() + ",\"file_size\":2097152"
                + ",\"tile_url\":\"https://maps.example/maps/v2/tiles/" + REGION + ".mbtiles\""
                + ",\"poi_url\":\"https://maps.example/maps/v2/pois/" + REGION + ".json\""
                + ",\"sha256\":\"\",\"min_zoom\":6,\"max_zoom\":13,\"version\":1}]}";
    }

    static String pois() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < POIS.length; i++) {
            int row = i % N, col = (i * 2) % N;
            if (i > 0) sb.append(',');
            sb.append("{\"id\":\"").append(REGION).append("-poi-").append(i).append("\",\"name\":").append(q(POIS[i][1]))
              .append(",\"category\":").append(q(POIS[i][0])).append(",\"lat\":").append(num(lat(row))).append(",\"lon\":").append(num(lon(col)))
              .append(",\"address\":").append(q((i + 1) * 10 + " " + ROWS[row] + ", " + CITY)).append(",\"region_id\":").append(q(REGION))
              .append(",\"tags\":[]}");
        }
        return sb.append(']').toString();
    }

    static String streets() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < N; i++) {
            if (i > 0) sb.append(',');
            sb.append("{\"name\":").append(q(ROWS[i])).append(",\"city\":").append(q(CITY)).append(",\"lat\":").append(num(lat(i)))
              .append(",\"lon\":").append(num(lon(N / 2))).append(",\"highway\":\"residential\"},");
            sb.append("{\"name\":").append(q(COLS[i])).append(",\"city\":").append(q(CITY)).append(",\"lat\":").append(num(lat(N / 2)))
              .append(",\"lon\":").append(num(lon(i))).append(",\"highway\":\"primary\"}");
        }
        return sb.append(']').toString();
    }

    /** The street graph: one node per crossing, one edge per street segment between crossings. */
    static byte[] graph() {
        StringBuilder sb = new StringBuilder("GRIDGRAPH 1\n");
        for (int r = 0; r < N; r++) for (int c = 0; c < N; c++)
            sb.append("node ").append(r * N + c).append(' ').append(num(lat(r))).append(' ').append(num(lon(c))).append('\n');
        for (int r = 0; r < N; r++) for (int c = 0; c < N; c++) {
            if (c + 1 < N) sb.append("edge ").append(r * N + c).append(' ').append(r * N + c + 1).append(' ').append(ROWS[r]).append('\n');
            if (r + 1 < N) sb.append("edge ").append(r * N + c).append(' ').append((r + 1) * N + c).append(' ').append(COLS[c]).append('\n');
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    static String routingManifest() throws Exception {
        byte[] g = graph();
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(g)) hex.append(String.format("%02x", b));
        return "{\"version\":1,\"last_updated\":\"2026-01-01\",\"files\":[{\"region_id\":" + q(REGION) + ",\"name\":" + q(CITY)
                + ",\"url\":\"https://tiles.example/maps/v2/routing/" + REGION + "-routing.bin\",\"size_compressed\":" + g.length
                + ",\"sha256\":\"" + hex + "\",\"profiles\":[\"car\",\"foot\",\"bike\"],\"version\":1," + bbox() + "}]}";
    }

    // ── Tiles ───────────────────────────────────────────────────────────

    static double tileX(double lon, int z) { return (lon + 180.0) / 360.0 * (1 << z) * 256; }
    static double tileY(double lat, int z) {
        double r = Math.toRadians(lat);
        return (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * (1 << z) * 256;
    }

    static byte[] tile(int z, int x, int y) throws IOException {
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(242, 239, 233));
        g.fillRect(0, 0, 256, 256);
        g.setColor(Color.WHITE);
        g.setStroke(new BasicStroke(Math.max(1, z - 10)));
        double ox = x * 256.0, oy = y * 256.0;
        for (int i = 0; i < N; i++) {
            g.drawLine((int) (tileX(lon(0), z) - ox), (int) (tileY(lat(i), z) - oy), (int) (tileX(lon(N - 1), z) - ox), (int) (tileY(lat(i), z) - oy));
            g.drawLine((int) (tileX(lon(i), z) - ox), (int) (tileY(lat(0), z) - oy), (int) (tileX(lon(i), z) - ox), (int) (tileY(lat(N - 1), z) - oy));
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ── Routing ─────────────────────────────────────────────────────────

    static double meters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static int nearest(double v, double base) { return (int) Math.max(0, Math.min(N - 1, Math.round((v - base) / STEP))); }

    static boolean inTown(double la, double lo) { return la >= minLat() && la <= maxLat() && lo >= minLon() && lo <= maxLon(); }

    /**
     * A shortest path on the grid: along the origin's street (its row) to the destination's
     * avenue (column), then along that avenue. Each leg is one OSRM step.
     */
    static String route(String profile, double lat1, double lon1, double lat2, double lon2) {
        // Ends are snapped to the nearest grid crossing, not to a point on the nearest street as
        // OSRM does.
        if (!inTown(lat1, lon1) || !inTown(lat2, lon2)) return "{\"code\":\"NoRoute\",\"message\":\"outside " + CITY + "\"}";
        int r1 = nearest(lat1, LAT0), c1 = nearest(lon1, LON0), r2 = nearest(lat2, LAT0), c2 = nearest(lon2, LON0);
        double speed = profile.equals("foot") ? 1.4 : profile.equals("bike") ? 4.2 : 13.9;
        List<double[]> pts = new ArrayList<>();
        for (int c = c1; ; c += Integer.signum(c2 - c1)) { pts.add(new double[]{lat(r1), lon(c)}); if (c == c2) break; }
        for (int r = r1 + Integer.signum(r2 - r1); r1 != r2; r += Integer.signum(r2 - r1)) { pts.add(new double[]{lat(r), lon(c2)}); if (r == r2) break; }
        double leg1 = meters(lat(r1), lon(c1), lat(r1), lon(c2)), leg2 = meters(lat(r1), lon(c2), lat(r2), lon(c2));
        List<String> steps = new ArrayList<>();
        String first = c1 != c2 ? ROWS[r1] : COLS[c2];
        steps.add(step("depart", null, first, c1 != c2 ? leg1 : leg2, lat(r1), lon(c1), speed));
        if (c1 != c2 && r1 != r2) {
            boolean east = c2 > c1, north = r2 > r1;
            steps.add(step("turn", east == north ? "left" : "right", COLS[c2], leg2, lat(r1), lon(c2), speed));
        }
        steps.add(step("arrive", null, r1 != r2 ? COLS[c2] : ROWS[r1], 0, lat(r2), lon(c2), speed));
        StringBuilder coords = new StringBuilder();
        for (double[] p : pts) coords.append(coords.length() > 0 ? "," : "").append('[').append(num(p[1])).append(',').append(num(p[0])).append(']');
        double dist = leg1 + leg2;
        // The geometry is always a GeoJSON LineString whatever the geometries parameter asks,
        // where OSRM defaults to an encoded polyline; the answer also lacks OSRM's top-level
        // waypoints, each leg's distance, duration and summary, and each step's geometry, mode and
        // intersections.
        return "{\"code\":\"Ok\",\"routes\":[{\"distance\":" + num(dist) + ",\"duration\":" + num(dist / speed)
                + ",\"geometry\":{\"type\":\"LineString\",\"coordinates\":[" + coords + "]},\"legs\":[{\"steps\":["
                + String.join(",", steps) + "]}]}]}";
    }

    static String step(String type, String modifier, String name, double dist, double la, double lo, double speed) {
        return "{\"distance\":" + num(dist) + ",\"duration\":" + num(dist / speed) + ",\"name\":" + q(name)
                + ",\"maneuver\":{\"type\":" + q(type) + (modifier != null ? ",\"modifier\":" + q(modifier) : "")
                + ",\"location\":[" + num(lo) + "," + num(la) + "]}}";
    }

    // ── Geocoding ───────────────────────────────────────────────────────

    static String search(String text) {
        // Unlike Nominatim, matching is a plain case-insensitive substring test on names (or an
        // exact category such as cafe), nothing is ranked or limited, results lack place_id,
        // osm_type, importance and boundingbox, and the address block comes whether or not
        // addressdetails is asked.
        String needle = text.trim().toLowerCase(Locale.ROOT);
        List<String> hits = new ArrayList<>();
        for (int i = 0; i < POIS.length && !needle.isEmpty(); i++) {
            int row = i % N, col = (i * 2) % N;
            if (POIS[i][1].toLowerCase(Locale.ROOT).contains(needle) || POIS[i][0].equals(needle.replace(' ', '_')))
                hits.add(place(100 + i, POIS[i][1], "amenity", POIS[i][0], lat(row), lon(col), ROWS[row], String.valueOf((i + 1) * 10)));
        }
        for (int i = 0; i < N && !needle.isEmpty(); i++) {
            if (ROWS[i].toLowerCase(Locale.ROOT).contains(needle)) hits.add(place(200 + i, ROWS[i], "highway", "residential", lat(i), lon(N / 2), ROWS[i], ""));
            if (COLS[i].toLowerCase(Locale.ROOT).contains(needle)) hits.add(place(300 + i, COLS[i], "highway", "primary", lat(N / 2), lon(i), COLS[i], ""));
        }
        return "[" + String.join(",", hits) + "]";
    }

    static String place(int id, String name, String category, String type, double la, double lo, String road, String house) {
        String display = name.equals(road) ? road + ", " + CITY : name + ", " + (house.isEmpty() ? "" : house + " ") + road + ", " + CITY;
        // osm_id is no OpenStreetMap id but 100 plus the POI's index, 200 plus a row's or 300 plus
        // a column's; lat and lon are strings, as in Nominatim.
        return "{\"osm_id\":" + id + ",\"name\":" + q(name) + ",\"display_name\":" + q(display) + ",\"lat\":\"" + num(la) + "\",\"lon\":\"" + num(lo)
                + "\",\"category\":" + q(category) + ",\"type\":" + q(type) + ",\"address\":{\"road\":" + q(road)
                + (house.isEmpty() ? "" : ",\"house_number\":" + q(house)) + ",\"city\":" + q(CITY) + ",\"country\":\"Stand-in\"}}";
    }
}
