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
import java.util.concurrent.CopyOnWriteArrayList;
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
    /** Messages kept for the dispatcher, oldest first, as "from>to: text". */
    private final List<String> dispatcherInbox = new CopyOnWriteArrayList<>();
    /** The news published so far {text, time}, and per driver how many of them it was sent. */
    private final JsonArray news;
    private final Map<Integer, Integer> newsSent = new HashMap<>();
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
        // Messages and news
        news = root.has("news") ? root.getAsJsonArray("news") : new JsonArray();
        handlers.put("message", this::message);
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
        sendNews(login);
    }

    /**
     * A driver writes {to, text}: to a signed-in driver it is passed on, to "*" to every other signed-in driver;
     * the dispatcher keeps the rest ("0", "*", a driver not signed in). Each is confirmed, in the order received.
     */
    private void message(Connection c, JsonObject msg) {
        Integer from = c.driver;
        if (from == null) return;
        String to = msg.get("to").getAsString();
        String text = msg.get("text").getAsString();
        Connection target = to.matches("[1-9][0-9]*") ? signedIn.get(Integer.parseInt(to)) : null;
        if (to.equals("*")) {
            for (Connection other : signedIn.values()) if (other != c) other.send(chat("*", text));
        }
        if (target != null) target.send(chat(String.valueOf(from), text));
        else dispatcherInbox.add(from + ">" + to + ": " + text);
        c.send(message("messageDelivered"));
    }

    /** The dispatcher ("0") or the system ("@") writes to a driver; false when the driver is not signed in. */
    public boolean writeToDriver(int login, String from, String text) {
        Connection c = signedIn.get(login);
        if (c != null) c.send(chat(from, text));
        return c != null;
    }

    public List<String> dispatcherMessages() {
        return new ArrayList<>(dispatcherInbox);
    }

    /** The dispatcher publishes news: the signed-in drivers get it now, the others at their next sign-in. */
    public synchronized void publishNews(String text) {
        JsonObject item = new JsonObject();
        item.addProperty("text", text);
        item.addProperty("time", System.currentTimeMillis());
        news.add(item);
        for (Integer login : signedIn.keySet()) sendNews(login);
    }

    /** Sends the driver the news it has not been sent yet. */
    private synchronized void sendNews(int login) {
        Connection c = signedIn.get(login);
        for (int i = newsSent.getOrDefault(login, 0); c != null && i < news.size(); i++) {
            JsonObject m = message("news");
            m.add("text", news.get(i).getAsJsonObject().get("text"));
            m.add("time", news.get(i).getAsJsonObject().get("time"));
            c.send(m);
            newsSent.put(login, i + 1);
        }
    }

    private static JsonObject chat(String from, String text) {
        JsonObject m = message("message");
        m.addProperty("from", from);
        m.addProperty("text", text);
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
