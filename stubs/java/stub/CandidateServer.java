/*
 * A small stand-in for the taxi company's new-driver (candidate) service, which can't be had here. It answers the app's
 * Retrofit.TMApiService over HTTP on the JDK's com.sun.net.httpserver, JSON bodies under "data": the settings, colours,
 * attributes, photo views and referral codes of stubs/candidate.json; it stores each application after checking its
 * required fields, and its photos after checking the application's token. What the office does is a public method:
 * confirm (the driver is also added to the stub dispatch server), reject with a reason, delete. Java 8 syntax, as
 * DispatchServer.
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class CandidateServer {
    private final JsonObject data;
    private final DispatchServer dispatch;
    /** Application id -> {attributes (the fields, auth_token, state, ...), relationships, photos (view id -> base64)}. */
    private final Map<Integer, JsonObject> applications = new ConcurrentHashMap<>();
    private final AtomicInteger lastId = new AtomicInteger();
    private HttpServer http;

    public CandidateServer(File data, DispatchServer dispatch) throws IOException {
        try (Reader in = Files.newBufferedReader(data.toPath(), StandardCharsets.UTF_8)) {
            this.data = JsonParser.parseReader(in).getAsJsonObject();
        }
        this.dispatch = dispatch;
    }

    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        if (http != null) http.stop(0);
    }

    /** The stored application, or null. */
    public JsonObject application(int id) {
        return applications.get(id);
    }

    /** The office confirms: the applicant gets the driver ID and the password (as the dispatch protocol's hash). */
    public void confirm(int id, int driverId, String password) {
        JsonObject a = applications.get(id).getAsJsonObject("attributes");
        a.addProperty("driver_id", String.valueOf(driverId));
        a.addProperty("password", String.valueOf(password.hashCode()));
        dispatch.addDriver(driverId, password);
        a.addProperty("state", "confirmed");
    }

    public void reject(int id, String reason) {
        JsonObject a = applications.get(id).getAsJsonObject("attributes");
        a.addProperty("rejection_reason", reason);
        a.addProperty("state", "rejected");
    }

    public void delete(int id) {
        applications.get(id).getAsJsonObject("attributes").addProperty("is_deleted", "true");
    }

    private void handle(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().replaceAll("^/+", "").split("/");
        String token = ex.getRequestHeaders().getFirst("Authorization");
        int status = 200;
        JsonElement answer;
        try {
            JsonObject body = ex.getRequestMethod().equals("POST") ? JsonParser.parseReader(
                    new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("data") : null;
            switch (ex.getRequestMethod() + " " + path[0] + (path.length > 1 ? "/" : "")) {
                case "GET settings": answer = settings(); break;
                case "GET colors": answer = obj("colors", data.get("colors")); break;
                case "GET attributes": answer = list("attributes", "attributes"); break;
                case "GET photo_views": answer = list("photo_views", "photo_views"); break;
                case "GET referral_codes/":
                    answer = item(null, "referral_codes", obj("is_correct", new Gson().toJsonTree(
                            data.getAsJsonArray("referral_codes").contains(new Gson().toJsonTree(path[1])))));
                    break;
                case "POST candidates": answer = create(body); status = 201; break;
                case "GET candidates/": answer = candidate(Integer.parseInt(path[1]), token); break;
                case "POST photos": answer = photo(body, token); status = 201; break;
                default: throw new Refusal(404, "not found");
            }
            if (!path[0].equals("colors")) answer = obj("data", answer);
        } catch (RuntimeException e) {
            status = e instanceof Refusal ? ((Refusal) e).status : 400;
            JsonArray errors = new JsonArray();
            errors.add(obj("detail", new Gson().toJsonTree(e instanceof Refusal ? e.getMessage() : "Bad request: " + e)));
            answer = obj("errors", errors);
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    /** The settings with the photo views and the driver's and car's attributes (by scope) as relationships. */
    private JsonObject settings() {
        JsonObject rel = new JsonObject();
        rel.add("photo_views", obj("data", refs("photo_views", null)));
        rel.add("driver_attributes", obj("data", refs("attributes", "driver")));
        rel.add("car_attributes", obj("data", refs("attributes", "car")));
        JsonObject s = item(null, "settings", data.getAsJsonObject("settings"));
        s.add("relationships", rel);
        return s;
    }

    private JsonArray refs(String key, String scope) {
        JsonArray a = new JsonArray();
        for (JsonElement e : data.getAsJsonArray(key))
            if (scope == null || e.getAsJsonObject().getAsJsonArray("scopes").contains(new Gson().toJsonTree(scope)))
                a.add(item(e.getAsJsonObject().get("id").getAsInt(), key, null));
        return a;
    }

    private JsonArray list(String key, String type) {
        JsonArray a = new JsonArray();
        for (JsonElement e : data.getAsJsonArray(key)) {
            JsonObject attributes = e.getAsJsonObject().deepCopy();
            attributes.remove("id");
            a.add(item(e.getAsJsonObject().get("id").getAsInt(), type, attributes));
        }
        return a;
    }

    /** Stores a new application once its required fields are filled in (a field or a relationship's data). */
    private JsonObject create(JsonObject body) {
        JsonObject attributes = body.getAsJsonObject("attributes");
        JsonObject rel = body.has("relationships") ? body.getAsJsonObject("relationships") : new JsonObject();
        for (JsonElement f : data.getAsJsonObject("settings").getAsJsonArray("required_fields")) {
            JsonElement v = attributes.has(f.getAsString()) ? attributes.get(f.getAsString())
                    : rel.has(f.getAsString()) ? rel.getAsJsonObject(f.getAsString()).get("data") : null;
            if (v == null || v.isJsonNull() || v.toString().matches("\"\"|0|\\[]"))
                throw new Refusal(422, "The field " + f.getAsString() + " is required");
        }
        int id = lastId.incrementAndGet();
        attributes.addProperty("auth_token", UUID.randomUUID().toString());
        attributes.addProperty("state", "new");
        attributes.addProperty("is_deleted", "false");
        attributes.addProperty("taxi_phone", data.getAsJsonObject("settings").get("dispatcher_phone").getAsString());
        JsonObject application = item(id, "candidates", attributes);
        application.add("relationships", rel);
        application.add("photos", new JsonObject());
        applications.put(id, application);
        return application;
    }

    private JsonObject candidate(int id, String token) {
        JsonObject a = applications.get(id);
        if (a == null) throw new Refusal(404, "No such application");
        if (!a.getAsJsonObject("attributes").get("auth_token").getAsString().equals(token))
            throw new Refusal(401, "Wrong token");
        JsonObject answer = a.deepCopy();
        answer.remove("photos");
        return answer;
    }

    /** Keeps a photo of one of the photo views for the application whose token came with it. */
    private JsonObject photo(JsonObject body, String token) {
        JsonObject application = null;
        for (JsonObject a : applications.values())
            if (a.getAsJsonObject("attributes").get("auth_token").getAsString().equals(token)) application = a;
        if (application == null) throw new Refusal(401, "Wrong token");
        int view = body.getAsJsonObject("relationships").getAsJsonObject("view").getAsJsonObject("data").get("id").getAsInt();
        if (!refs("photo_views", null).contains(item(view, "photo_views", null)))
            throw new Refusal(422, "No such photo view");
        byte[] photo = Base64.getMimeDecoder().decode(body.getAsJsonObject("attributes").get("photo").getAsString());
        if (photo.length == 0) throw new Refusal(422, "The photo is empty");
        application.getAsJsonObject("photos").addProperty(String.valueOf(view), Base64.getEncoder().encodeToString(photo));
        return body;
    }

    private static JsonObject item(Integer id, String type, JsonObject attributes) {
        JsonObject o = new JsonObject();
        if (id != null) o.addProperty("id", id);
        o.addProperty("type", type);
        if (attributes != null) o.add("attributes", attributes);
        return o;
    }

    private static JsonObject obj(String name, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(name, value);
        return o;
    }

    /** An answer with an error status and its detail. */
    private static final class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String detail) {
            super(detail);
            this.status = status;
        }
    }
}
