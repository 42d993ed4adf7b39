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
    private final ShiftDesk desk;
    private final OrderDesk orderDesk;
    /** Message type -> handler; a new message type is one more entry here. */
    private final Map<String, BiConsumer<Connection, JsonObject>> handlers = new HashMap<>();
    /** Signed-in driver ID -> its connection. */
    private final Map<Integer, Connection> signedIn = new ConcurrentHashMap<>();
    private final Set<Connection> connections = ConcurrentHashMap.newKeySet();
    private ServerSocket listener;
    // Road events: the types of the data, the events in force (each with its time, ms)
    private final JsonArray roadEventTypes;
    private final List<JsonObject> roadEvents = new ArrayList<>();
    private int lastRoadEventId;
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
        // Road events
        roadEventTypes = root.has("roadEventTypes") ? root.getAsJsonArray("roadEventTypes") : new JsonArray();
        if (root.has("roadEvents"))
            for (JsonElement e : root.getAsJsonArray("roadEvents"))
                addRoadEvent(intOf(e.getAsJsonObject(), "typeId"), e.getAsJsonObject().get("lat").getAsDouble(),
                        e.getAsJsonObject().get("lon").getAsDouble());
        handlers.put("addRoadEvent", (c, m) -> {
            if (c.driver == null || !addRoadEvent(intOf(m, "typeId"), m.get("lat").getAsDouble(), m.get("lon").getAsDouble()))
                System.err.println("stub: road event refused: " + m);
        });
        // Shifts, crew states, the driver's data, cars and their reservation (ShiftDesk)
        desk = new ShiftDesk(root, drivers);
        for (String type : ShiftDesk.TYPES) handlers.put(type, (c, m) -> desk.handle(type, drivers.get(c.driver), m, c::send));
        // Parkings, order lists, distributions and filters, order bundle types, attributes (OrderDesk)
        orderDesk = new OrderDesk(root, drivers);
        for (String type : OrderDesk.TYPES) handlers.put(type, (c, m) -> orderDesk.handle(type, drivers.get(c.driver), m, c::send));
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

    /** The driver's state as the server holds it: its object of dispatch.json, as the requests changed it. */
    public JsonObject driver(int login) {
        return drivers.get(login);
    }

    /** The office adds a driver (the new-driver service does when it confirms an application). */
    public void addDriver(int login, String password) {
        JsonObject driver = new JsonObject();
        driver.addProperty("login", login);
        driver.addProperty("password", password);
        drivers.put(login, driver);
    }

    /** The dispatcher puts the driver's crew on a parking, or takes it off (-1); the driver is told. */
    public void registerAtParking(int login, int parkingId) {
        orderDesk.register(login, parkingId);
    }

    /** The dispatcher adds an order (fields as in dispatch.json); each driver watching a list it falls in gets that list. */
    public void addOrder(JsonObject order) {
        orderDesk.addOrder(order);
    }

    /** The order lists the driver asked for and hasn't stopped. */
    public Set<Long> watchedOrderLists(int login) {
        return orderDesk.watched(login);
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
        JsonObject types = message("roadEventTypes");
        types.add("types", roadEventTypes);
        c.send(types);
        c.send(roadEventsMessage());
        desk.signIn(driver, c::send);
        orderDesk.signIn(driver, c::send);
    }

    /** A road event of a known type at the point, as a dispatcher or a driver reports it; every driver gets the new list. */
    public boolean addRoadEvent(int typeId, double lat, double lon) {
        if (roadEventType(typeId) == null) return false;
        JsonObject event = new JsonObject();
        synchronized (roadEvents) {
            event.addProperty("id", ++lastRoadEventId);
            event.addProperty("typeId", typeId);
            event.addProperty("lat", lat);
            event.addProperty("lon", lon);
            event.addProperty("time", System.currentTimeMillis());
            roadEvents.add(event);
        }
        JsonObject list = roadEventsMessage();
        for (Connection c : signedIn.values()) c.send(list);
        return true;
    }

    /** The events in force: each lasts its type's duration, in minutes. */
    private JsonObject roadEventsMessage() {
        JsonArray events = new JsonArray();
        synchronized (roadEvents) {
            long now = System.currentTimeMillis();
            roadEvents.removeIf(e -> now - e.get("time").getAsLong() > intOf(roadEventType(intOf(e, "typeId")), "duration") * 60000L);
            for (JsonObject e : roadEvents) events.add(e);
        }
        JsonObject m = message("roadEvents");
        m.add("events", events);
        return m;
    }

    private JsonObject roadEventType(int id) {
        for (JsonElement t : roadEventTypes)
            if (intOf(t.getAsJsonObject(), "id") == id) return t.getAsJsonObject();
        return null;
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
