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
import com.google.gson.JsonPrimitive;

import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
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
    private final ShiftDesk desk;
    /** Balance and priority data by driver login: accounts with their operations, priorities, dynamic history. */
    private final JsonObject balances;
    private final OrderDesk orderDesk;
    private final OrderHistory orderHistory;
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
    // Photo inspection: the angles of dispatch.json; per driver ID the inspection asked for, and per
    // "driver/angle" the parts of a photo being uploaded and the photos waiting for the verdict.
    private final JsonObject photoInspection;
    private final Map<Integer, JsonObject> photoExams = new ConcurrentHashMap<>();
    private final Map<String, List<byte[]>> photoUploads = new ConcurrentHashMap<>();
    private final Map<String, byte[]> photos = new ConcurrentHashMap<>();
    private ServerSocket listener;
    // Road events: the types of the data, the events in force (each with its time, ms)
    private final JsonArray roadEventTypes;
    private final List<JsonObject> roadEvents = new ArrayList<>();
    private int lastRoadEventId;
    private Thread acceptor;
    /** The SOS alarms received, oldest first, as "login lat lon". */
    private final List<String> alarms = new CopyOnWriteArrayList<>();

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
        for (String type : ShiftDesk.TYPES) handlers.put(type, (c, m) -> desk.handle(type, drivers.get(c.driver), m, answer -> {
            c.send(answer);
            // a charge or a refund changes the main account too
            JsonObject accounts = balanceOf(c);
            if (accounts != null && answer.get("type").getAsString().equals("balance"))
                synchronized (accounts) {
                    c.send(message("mainAccount", account(mainAccountOf(c, accounts))));
                }
        }));
        // Balance and priority
        balances = root.has("balanceAndPriority") ? root.getAsJsonObject("balanceAndPriority") : new JsonObject();
        handlers.put("getAccounts", this::getAccounts);
        handlers.put("getOperations", this::getOperations);
        handlers.put("getDynPriorities", this::getDynPriorities);
        handlers.put("buyPriority", this::buyPriority);
        // Messages and news
        news = root.has("news") ? root.getAsJsonArray("news") : new JsonArray();
        handlers.put("message", this::message);
        // Photo inspection
        photoInspection = root.getAsJsonObject("photoInspection");
        handlers.put("photoPart", this::photoPart);
        // Parkings, order lists, distributions and filters, order bundle types, attributes (OrderDesk)
        orderDesk = new OrderDesk(root, drivers);
        for (String type : OrderDesk.TYPES) handlers.put(type, (c, m) -> orderDesk.handle(type, drivers.get(c.driver), m, c::send));
        // Order history and rating the last order (OrderHistory)
        orderHistory = new OrderHistory(drivers);
        for (String type : OrderHistory.TYPES) handlers.put(type, (c, m) -> orderHistory.handle(type, drivers.get(c.driver), m, c::send));
        // SOS: recorded for the dispatcher and acknowledged
        handlers.put("alarm", (c, m) -> {
            if (c.driver == null) return;
            alarms.add(c.driver + " " + m.get("lat").getAsDouble() + " " + m.get("lon").getAsDouble());
            c.send(message("alarmAck"));
        });
        // The bill: the order's result joins the history; a paid order gets its fiscal data, the text of its check's QR code
        handlers.put("closeOrder", (c, m) -> {
            final JsonObject closed = c.driver == null ? null : orderDesk.close(c.driver, m);
            if (closed == null) {
                System.err.println("stub: no such order to close: " + m);
                return;
            }
            closeOrder(c.driver, closed);
            if (!m.get("paid").getAsBoolean()) return;
            final JsonObject fiscal = message("fiscal");
            fiscal.add("orderId", m.get("orderId"));
            fiscal.addProperty("qrCode", String.format(java.util.Locale.ROOT, "t=%d&s=%.2f&i=%d", System.currentTimeMillis() / 1000,
                    m.get("sum").getAsDouble(), m.get("orderId").getAsInt()));
            c.send(fiscal);
        });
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

    /**
     * The dispatcher gives the driver an order (free, or already the driver's): it becomes the current order, Accepted, or waits
     * in the driver's queue behind the current one; the driver is told. False for an unknown order or another driver's.
     */
    public boolean assignOrder(int login, int orderId) {
        return orderDesk.assign(login, orderId);
    }

    /** The dispatcher moves the driver's current order to a state (Accepted, Waiting, Inside, Border); false when there is none. */
    public boolean setOrderState(int login, String state) {
        return orderDesk.setState(login, state);
    }

    /** The dispatcher cancels the driver's current order; the driver is told; false when there is none. */
    public boolean cancelOrder(int login) {
        return orderDesk.setState(login, "None");
    }

    /** The client paid the driver's current order in the client's app; the driver is told; false when there is none. */
    public boolean clientPaid(int login) {
        return orderDesk.clientPaid(login);
    }

    /** The driver's current order as the server holds it (with its "state", "data" and "terms"), null for none. */
    public JsonObject currentOrder(int login) {
        return orderDesk.current(login);
    }

    public List<String> alarms() {
        return new ArrayList<>(alarms);
    }

    /** The order lists the driver asked for and hasn't stopped. */
    public Set<Long> watchedOrderLists(int login) {
        return orderDesk.watched(login);
    }

    /** The driver closed the order (fields as in dispatch.json): it joins the driver's history and is the one to rate. */
    public void closeOrder(int login, JsonObject order) {
        Connection c = signedIn.get(login);
        orderHistory.closeOrder(drivers.get(login), order, c == null ? null : c::send);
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
        pushBalanceAndPriority(c);
        sendNews(login);
        if (photoExams.containsKey(login)) c.send(photoExamsMessage(photoExams.get(login)));
        orderDesk.signIn(driver, c::send);
        orderHistory.signIn(driver, c::send);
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

    // ----- Balance and priority ----- //

    private JsonObject balanceOf(Connection c) {
        Integer login = c.driver;
        return login == null ? null : balances.getAsJsonObject(String.valueOf(login));
    }

    /** The main account: its amount is the driver's balance, which the shift desk charges too. */
    private JsonObject mainAccountOf(Connection c, JsonObject data) {
        JsonObject main = findById(data.getAsJsonArray("accounts"), intOf(data, "mainAccount"));
        main.add("amount", drivers.get(c.driver).get("balance"));
        return main;
    }

    /** At sign-in: the main account, the operations rights, the accounts version; the priorities for sale before the priority. */
    private void pushBalanceAndPriority(Connection c) {
        JsonObject data = balanceOf(c);
        if (data == null) return;
        synchronized (data) {
            c.send(message("mainAccount", account(mainAccountOf(c, data))));
            c.send(message("operationsAllowed", data.getAsJsonObject("operationsAllowed")));
            c.send(message("accountsVersion", "version", data.get("accountsVersion")));
            c.send(message("sellPriorities", data.getAsJsonObject("sellPriorities")));
            c.send(message("driverPriority", data.getAsJsonObject("priority")));
            c.send(message("rating", "rating", data.get("rating")));
            c.send(message("prioritySettings", "canShowHistDynPriority", data.get("canShowHistDynPriority")));
        }
    }

    /** The accounts other than the main one, and the balances of all. */
    private void getAccounts(Connection c, JsonObject msg) {
        JsonObject data = balanceOf(c);
        if (data == null) return;
        JsonArray accounts = new JsonArray();
        JsonArray sums = new JsonArray();
        synchronized (data) {
            mainAccountOf(c, data);
            for (JsonElement e : data.getAsJsonArray("accounts")) {
                JsonObject sum = new JsonObject();
                sum.add("id", e.getAsJsonObject().get("id"));
                sum.add("sum", e.getAsJsonObject().get("amount"));
                sums.add(sum);
                if (intOf(e.getAsJsonObject(), "id") != intOf(data, "mainAccount")) accounts.add(account(e.getAsJsonObject()));
            }
            JsonObject answer = message("accounts", "accounts", accounts);
            answer.add("balances", sums);
            c.send(answer);
        }
    }

    /** The operations of the account on the day asked (0 = today); none for an unknown account or a day not allowed. */
    private void getOperations(Connection c, JsonObject msg) {
        JsonObject data = balanceOf(c);
        if (data == null) return;
        LocalDate day = dayOf(intOf(msg, "date"));
        synchronized (data) {
            JsonObject account = findById(data.getAsJsonArray("accounts"), intOf(msg, "accountId"));
            JsonObject allows = data.getAsJsonObject("operationsAllowed");
            int days = intOf(allows, "days");
            boolean allowed = allows.get("allowed").getAsBoolean() && (days == 0 || ChronoUnit.DAYS.between(day, LocalDate.now()) < days);
            JsonObject answer = message("operations", "operations",
                    account != null && allowed ? ofDay(account.getAsJsonArray("operations"), day) : new JsonArray());
            answer.addProperty("date", day.atStartOfDay(ZoneId.systemDefault()).toEpochSecond());
            c.send(answer);
        }
    }

    /** The dynamic priority history of the day asked; the date comes back as sent. */
    private void getDynPriorities(Connection c, JsonObject msg) {
        JsonObject data = balanceOf(c);
        if (data == null) return;
        synchronized (data) {
            JsonObject answer = message("dynPriorities", "items", ofDay(data.getAsJsonArray("dynPriorities"), dayOf(intOf(msg, "date"))));
            answer.add("date", msg.get("date"));
            c.send(answer);
        }
    }

    /**
     * Buys a priority for sale: 0 bought (the main account is charged its cost, the dynamic and common priority grow by its
     * value, and the fresh priority and main account follow), 1 no such driver, 2 no such priority, 3 not enough money.
     */
    private void buyPriority(Connection c, JsonObject msg) {
        JsonObject data = balanceOf(c);
        if (data == null) {
            c.send(message("buyPriorityResult", "result", new JsonPrimitive(1)));
            return;
        }
        synchronized (data) {
            JsonObject priority = findById(data.getAsJsonObject("sellPriorities").getAsJsonArray("items"), intOf(msg, "id"));
            JsonObject main = mainAccountOf(c, data);
            int result = priority == null ? 2 : main.get("amount").getAsDouble() < priority.get("cost").getAsDouble() ? 3 : 0;
            c.send(message("buyPriorityResult", "result", new JsonPrimitive(result)));
            if (result != 0) return;
            drivers.get(c.driver).addProperty("balance", main.get("amount").getAsDouble() - priority.get("cost").getAsDouble());
            main = mainAccountOf(c, data);
            JsonObject p = data.getAsJsonObject("priority");
            p.addProperty("dynamicPriority", intOf(p, "dynamicPriority") + intOf(priority, "value"));
            p.addProperty("commonPriority", intOf(p, "commonPriority") + intOf(priority, "value"));
            c.send(message("driverPriority", p));
            c.send(message("mainAccount", account(main)));
        }
    }

    /** An account as the app gets it: id, name, amount. */
    private static JsonObject account(JsonObject a) {
        JsonObject copy = a.deepCopy();
        copy.remove("operations");
        return copy;
    }

    private static JsonObject findById(JsonArray list, int id) {
        for (JsonElement e : list) if (intOf(e.getAsJsonObject(), "id") == id) return e.getAsJsonObject();
        return null;
    }

    private static LocalDate dayOf(int unixTime) {
        return unixTime == 0 ? LocalDate.now() : Instant.ofEpochSecond(unixTime).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** The entries dated on the day ("day": days before today), each with its "HH:mm" times made unix seconds. */
    private static JsonArray ofDay(JsonArray entries, LocalDate day) {
        JsonArray list = new JsonArray();
        for (JsonElement e : entries) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            if (!LocalDate.now().minusDays(intOf(o, "day")).equals(day)) continue;
            o.remove("day");
            for (String time : new String[] {"startTime", "finishTime"})
                if (o.has(time)) o.addProperty(time, day.atTime(LocalTime.parse(o.get(time).getAsString()))
                        .atZone(ZoneId.systemDefault()).toEpochSecond());
            list.add(o);
        }
        return list;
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

    /** A message of the type with the fields of the object. */
    private static JsonObject message(String type, JsonObject fields) {
        JsonObject m = fields.deepCopy();
        m.addProperty("type", type);
        return m;
    }

    private static JsonObject message(String type, String name, JsonElement value) {
        JsonObject m = message(type);
        m.add(name, value);
        return m;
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
