/*
 * A small stand-in for the taxi dispatch server, which can't be had here. It speaks the app's own protocol
 * (one JSON object per line over TCP; the README lists the messages) for the app's tests and runs. Written in Java 8 syntax
 * because the build compiles it with -source 8 next to the tests.
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

public class DispatchServer {
    private static final Gson GSON = new Gson();

    private final Map<Integer, JsonObject> drivers = new HashMap<>();
    private final JsonObject settings;
    private final JsonArray bannedApps;
    /** Message type -> handler; a new message type is one more entry here. */
    private final Map<String, BiConsumer<Connection, JsonObject>> handlers = new HashMap<>();
    /** Signed-in driver ID -> its connection. */
    private final Map<Integer, Connection> signedIn = new ConcurrentHashMap<>();
    private final Set<Connection> connections = ConcurrentHashMap.newKeySet();
    // Photo inspection: the angles of dispatch.json; per driver ID the inspection asked for, and per
    // "driver/angle" the parts of a photo being uploaded and the photos waiting for the verdict.
    private final JsonObject photoInspection;
    private final Map<Integer, JsonObject> photoExams = new ConcurrentHashMap<>();
    private final Map<String, List<byte[]>> photoUploads = new ConcurrentHashMap<>();
    private final Map<String, byte[]> photos = new ConcurrentHashMap<>();
    private ServerSocket listener;
    private Thread acceptor;

    public DispatchServer(File data) throws IOException {
        JsonObject root;
        try (Reader in = Files.newBufferedReader(data.toPath(), StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(in).getAsJsonObject();
        }
        for (JsonElement d : root.getAsJsonArray("drivers")) {
            drivers.put(d.getAsJsonObject().get("login").getAsInt(), d.getAsJsonObject());
        }
        settings = root.getAsJsonObject("settings");
        bannedApps = root.getAsJsonArray("bannedApps");
        handlers.put("auth", this::auth);
        // Photo inspection
        photoInspection = root.getAsJsonObject("photoInspection");
        handlers.put("photoPart", this::photoPart);
    }

    public int start(int port) throws IOException {
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        acceptor = new Thread(this::acceptLoop, "dispatch-stub-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return listener.getLocalPort();
    }

    public void stop() {
        try {
            if (listener != null) listener.close();
        } catch (IOException ignored) { }
        for (Connection c : connections) c.close();
    }

    public boolean isSignedIn(int login) {
        return signedIn.containsKey(login);
    }

    private void acceptLoop() {
        while (!listener.isClosed()) {
            try {
                Connection c = new Connection(listener.accept());
                connections.add(c);
                Thread t = new Thread(c, "dispatch-stub-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!listener.isClosed()) System.err.println("stub: accept failed: " + e);
            }
        }
    }

    private void auth(Connection c, JsonObject msg) {
        c.signOut();
        int login = msg.get("login").getAsInt();
        int carId = msg.has("carId") ? msg.get("carId").getAsInt() : 0;
        JsonObject driver = drivers.get(login);
        String reason = null;
        if (driver == null) {
            reason = "login";
        } else if (msg.get("passwordHash").getAsInt() != driver.get("password").getAsString().hashCode()) {
            reason = "password";
        } else if (carId != 0 && carId != intOf(driver, "car")) {
            reason = "car";
        }
        JsonObject result = message("authResult");
        result.addProperty("ok", reason == null);
        if (reason != null) {
            result.addProperty("reason", reason);
            c.send(result);
            return;
        }
        c.driver = login;
        signedIn.put(login, c);
        c.send(result);
        JsonObject time = message("serverTime");
        time.addProperty("time", System.currentTimeMillis());
        c.send(time);
        JsonObject serverSettings = message("serverSettings");
        serverSettings.add("settings", settings);
        c.send(serverSettings);
        boolean block = driver.has("block") && driver.get("block").getAsBoolean();
        JsonObject state = message("driverState");
        state.addProperty("block", block);
        state.addProperty("blockSeconds", intOf(driver, "blockSeconds"));
        state.addProperty("available", !block);
        c.send(state);
        JsonObject banned = message("bannedApps");
        banned.add("apps", bannedApps);
        c.send(banned);
        if (photoExams.containsKey(login)) c.send(photoExamsMessage(photoExams.get(login)));
    }

    // ----- Photo inspection ----- //

    /** The dispatcher asks the driver for a photo inspection: angle ids of dispatch.json, planned and express. */
    public void askPhotoInspection(int login, int[] plan, int[] express) {
        JsonObject exams = new JsonObject();
        exams.add("maxPhotoSize", photoInspection.get("maxPhotoSize"));
        exams.addProperty("needPlan", plan.length > 0);
        exams.add("planTasks", angles(plan));
        exams.addProperty("needExpress", express.length > 0);
        exams.add("expressTasks", angles(express));
        photoExams.put(login, exams);
        Connection c = signedIn.get(login);
        if (c != null) c.send(photoExamsMessage(exams));
    }

    /**
     * The dispatcher's verdict on a photo the driver sent; a confirmed angle leaves the inspection, which ends
     * with the last. False when no photo of that angle waits for a verdict.
     */
    public boolean confirmPhoto(int login, int id, boolean confirmed) {
        if (photos.remove(login + "/" + id) == null) return false;
        JsonObject exams = photoExams.get(login);
        if (confirmed) {
            for (String tasks : new String[] {"planTasks", "expressTasks"}) {
                JsonArray left = new JsonArray();
                for (JsonElement angle : exams.getAsJsonArray(tasks))
                    if (intOf(angle.getAsJsonObject(), "id") != id) left.add(angle);
                exams.add(tasks, left);
            }
            exams.addProperty("needPlan", exams.getAsJsonArray("planTasks").size() > 0);
            exams.addProperty("needExpress", exams.getAsJsonArray("expressTasks").size() > 0);
            if (!exams.get("needPlan").getAsBoolean() && !exams.get("needExpress").getAsBoolean())
                photoExams.remove(login);
        }
        Connection c = signedIn.get(login);
        if (c != null) c.send(photoVerdict(id, confirmed));
        return true;
    }

    /** The photo of that angle waiting for the dispatcher's verdict, or null. */
    public byte[] photo(int login, int id) {
        return photos.get(login + "/" + id);
    }

    private JsonArray angles(int[] ids) {
        JsonArray list = new JsonArray();
        for (int id : ids) {
            JsonElement found = null;
            for (JsonElement angle : photoInspection.getAsJsonArray("angles"))
                if (intOf(angle.getAsJsonObject(), "id") == id) found = angle;
            if (found == null) throw new IllegalArgumentException("no camera angle " + id);
            list.add(found);
        }
        return list;
    }

    /**
     * A part of a photo: parts come in order, for an angle of the driver's inspection, within maxPhotoSize
     * megabytes in all; each is acknowledged, and the last makes the photo wait for the verdict. A part
     * out of those bounds ends the upload with a rejection.
     */
    private void photoPart(Connection c, JsonObject msg) {
        Integer login = c.driver;
        if (login == null) return;
        int id = intOf(msg, "id");
        int part = intOf(msg, "part");
        String key = login + "/" + id;
        byte[] data = Base64.getDecoder().decode(msg.get("data").getAsString());
        List<byte[]> parts = part == 0 ? new ArrayList<>() : photoUploads.get(key);
        long size = data.length;
        if (parts != null) for (byte[] p : parts) size += p.length;
        if (!hasAngle(photoExams.get(login), id) || parts == null || parts.size() != part || part >= intOf(msg, "parts")
                || size > photoInspection.get("maxPhotoSize").getAsDouble() * 1024 * 1024) {
            photoUploads.remove(key);
            c.send(photoVerdict(id, false));
            return;
        }
        parts.add(data);
        photoUploads.put(key, parts);
        if (parts.size() == intOf(msg, "parts")) {
            ByteArrayOutputStream photo = new ByteArrayOutputStream();
            for (byte[] p : photoUploads.remove(key)) photo.write(p, 0, p.length);
            photos.put(key, photo.toByteArray());
        }
        JsonObject ack = message("photoPartAck");
        ack.addProperty("id", id);
        ack.addProperty("part", part);
        c.send(ack);
    }

    private static boolean hasAngle(JsonObject exams, int id) {
        if (exams != null)
            for (String tasks : new String[] {"planTasks", "expressTasks"})
                for (JsonElement angle : exams.getAsJsonArray(tasks))
                    if (intOf(angle.getAsJsonObject(), "id") == id) return true;
        return false;
    }

    private static JsonObject photoExamsMessage(JsonObject exams) {
        JsonObject m = message("photoExams");
        m.add("exams", exams);
        return m;
    }

    private static JsonObject photoVerdict(int id, boolean confirmed) {
        JsonObject m = message("photoVerdict");
        m.addProperty("id", id);
        m.addProperty("confirmed", confirmed);
        return m;
    }

    private static int intOf(JsonObject o, String name) {
        return o.has(name) ? o.get(name).getAsInt() : 0;
    }

    private static JsonObject message(String type) {
        JsonObject m = new JsonObject();
        m.addProperty("type", type);
        return m;
    }

    /** One client connection with its session: the driver signed in on it, if any. */
    private final class Connection implements Runnable {
        private final Socket socket;
        private final Writer out;
        private volatile Integer driver;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        @Override
        public void run() {
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.trim().isEmpty()) continue;
                    try {
                        JsonObject msg = JsonParser.parseString(line).getAsJsonObject();
                        String type = msg.has("type") ? msg.get("type").getAsString() : null;
                        BiConsumer<Connection, JsonObject> handler = type == null ? null : handlers.get(type);
                        if (handler == null) {
                            System.err.println("stub: unknown message type, ignored: " + line);
                        } else {
                            handler.accept(this, msg);
                        }
                    } catch (RuntimeException e) {
                        System.err.println("stub: bad message, ignored: " + line + " (" + e + ")");
                    }
                }
            } catch (IOException ignored) {
                // connection closed
            } finally {
                close();
            }
        }

        synchronized void send(JsonObject msg) {
            try {
                out.write(GSON.toJson(msg));
                out.write('\n');
                out.flush();
            } catch (IOException e) {
                System.err.println("stub: send failed: " + e);
            }
        }

        void signOut() {
            Integer d = driver;
            driver = null;
            if (d != null) signedIn.remove(d, this);
        }

        void close() {
            signOut();
            connections.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) { }
        }
    }

    public static void main(String[] args) throws Exception {
        Integer port = null;
        String data = "stubs/dispatch.json";
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--data")) data = args[i + 1];
        }
        if (port == null) {
            System.err.println("usage: DispatchServer --port N [--data FILE]");
            System.exit(2);
        }
        DispatchServer server = new DispatchServer(new File(data));
        System.out.println("DispatchServer listening on 127.0.0.1:" + server.start(port));
        server.acceptor.join();
    }
}
