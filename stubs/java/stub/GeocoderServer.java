/*
 * A small stand-in for the outside geocoder (Yandex's HTTP geocoder), which can't be had here. It answers
 * GET ?geocode=... the way utils.YandexGeoCoding reads it (response.GeoObjectCollection.featureMember[].GeoObject)
 * from the addresses of stubs/geocoder.json: a text query finds the addresses holding all its words (within
 * ll/spn when rspn=1), "lon,lat" finds the nearest address within 300 m. Written in Java 8 syntax.
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class GeocoderServer {
    private static final double NEAR_METRES = 300;

    private final JsonArray addresses;
    private HttpServer http;

    public GeocoderServer(File data) throws IOException {
        try (Reader in = Files.newBufferedReader(data.toPath(), StandardCharsets.UTF_8)) {
            addresses = JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("addresses");
        }
    }

    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        if (http != null) http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // The apikey, format, results and lang parameters are never read, so the reply is always
        // JSON with every match and no key is needed. The public geocoder wants an apikey, answers
        // XML unless format=json, and returns at most "results" objects, 10 by default.
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        String geocode = q.get("geocode");
        byte[] body;
        int code = 200;
        if (geocode == null || geocode.trim().isEmpty()) {
            code = 400;
            body = "{\"message\":\"geocode is missing\"}".getBytes(StandardCharsets.UTF_8);
        } else {
            JsonArray found = geocode.matches("\\s*-?[0-9.]+\\s*,\\s*-?[0-9.]+\\s*")
                    ? nearest(geocode) : search(geocode, q);
            // The collection holds only featureMember, with no metaDataProperty carrying the
            // request and the count found, which the public geocoder's GeoObjectCollection
            // includes.
            JsonObject collection = new JsonObject();
            collection.add("featureMember", found);
            JsonObject response = new JsonObject();
            response.add("GeoObjectCollection", collection);
            JsonObject root = new JsonObject();
            root.add("response", response);
            body = root.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The addresses holding every word of the text; with rspn=1 only those inside ll +- spn/2. */
    private JsonArray search(String text, Map<String, String> q) {
        String[] words = text.toLowerCase(Locale.ROOT).trim().split("[\\s,]+");
        double[] ll = pair(q.get("ll"));
        double[] spn = pair(q.get("spn"));
        boolean inSpan = "1".equals(q.get("rspn")) && ll != null && spn != null;
        JsonArray found = new JsonArray();
        for (JsonElement e : addresses) {
            JsonObject a = e.getAsJsonObject();
            String full = (str(a, "street") + " " + str(a, "house") + " " + str(a, "locality")).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String w : words) all &= full.contains(w);
            if (all && (!inSpan || Math.abs(num(a, "lon") - ll[0]) <= spn[0] / 2 && Math.abs(num(a, "lat") - ll[1]) <= spn[1] / 2))
                found.add(feature(a));
        }
        return found;
    }

    /** The address nearest to "lon,lat", if one lies within NEAR_METRES. */
    private JsonArray nearest(String lonLat) {
        // A "lon,lat" query yields at most one address, and none beyond 300 m. The public geocoder
        // returns a list of objects around the point (house, street, district, locality and so
        // on).
        double[] p = pair(lonLat);
        JsonObject best = null;
        double bestMetres = NEAR_METRES;
        for (JsonElement e : addresses) {
            JsonObject a = e.getAsJsonObject();
            double dLat = Math.toRadians(num(a, "lat") - p[1]);
            double dLon = Math.toRadians(num(a, "lon") - p[0]) * Math.cos(Math.toRadians(p[1]));
            double metres = 6371000 * Math.sqrt(dLat * dLat + dLon * dLon);
            if (metres <= bestMetres) {
                best = a;
                bestMetres = metres;
            }
        }
        JsonArray found = new JsonArray();
        if (best != null) found.add(feature(best));
        return found;
    }

    /** One featureMember entry in the geocoder's shape: a house, or a street when the address has no house. */
    private static JsonObject feature(JsonObject a) {
        boolean house = !str(a, "house").isEmpty();
        JsonObject thoroughfare = new JsonObject();
        thoroughfare.addProperty("ThoroughfareName", str(a, "street"));
        if (house) {
            JsonObject premise = new JsonObject();
            premise.addProperty("PremiseNumber", str(a, "house"));
            thoroughfare.add("Premise", premise);
        }
        JsonObject locality = new JsonObject();
        locality.addProperty("LocalityName", str(a, "locality"));
        locality.add("Thoroughfare", thoroughfare);
        JsonObject sub = new JsonObject();
        sub.addProperty("SubAdministrativeAreaName", str(a, "locality"));
        sub.add("Locality", locality);
        JsonObject country = new JsonObject();
        country.add("AdministrativeArea", wrap("SubAdministrativeArea", sub));
        JsonObject meta = new JsonObject();
        meta.addProperty("precision", house ? "exact" : "street");
        meta.addProperty("kind", house ? "house" : "street");
        meta.add("AddressDetails", wrap("Country", country));
        JsonObject point = new JsonObject();
        point.addProperty("pos", str(a, "lon") + " " + str(a, "lat"));
        JsonObject geo = new JsonObject();
        geo.addProperty("name", house ? str(a, "street") + ", " + str(a, "house") : str(a, "street"));
        geo.add("metaDataProperty", wrap("GeocoderMetaData", meta));
        geo.add("Point", point);
        return wrap("GeoObject", geo);
    }

    private static JsonObject wrap(String name, JsonObject inner) {
        JsonObject o = new JsonObject();
        o.add(name, inner);
        return o;
    }

    private static String str(JsonObject o, String name) {
        return o.has(name) ? o.get(name).getAsString() : "";
    }

    private static double num(JsonObject o, String name) {
        return o.get(name).getAsDouble();
    }

    /** "a,b" as two numbers, or null. */
    private static double[] pair(String s) {
        if (s == null) return null;
        String[] p = s.split(",");
        try {
            return new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    public static void main(String[] args) throws Exception {
        Integer port = null;
        String data = "stubs/geocoder.json";
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--data")) data = args[i + 1];
        }
        if (port == null) {
            System.err.println("usage: GeocoderServer --port N [--data FILE]");
            System.exit(2);
        }
        System.out.println("GeocoderServer listening on http://127.0.0.1:" + new GeocoderServer(new File(data)).start(port) + "/");
    }
}
