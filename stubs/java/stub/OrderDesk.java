/*
 * The stub dispatch server's order desk (part of the DispatchServer stand-in): the parkings and the crews registered on them,
 * the order lists, the driver's order distributions and filters, the order bundle types and the attributes. The state is the
 * top-level "parkings", "orders", "orderBundleTypes" and "attributes" of dispatch.json and the driver's "parking", "distribs"
 * and "filters", changed by the requests. An order waits at its "parking" (0: none), "prior" marks a pre-order, "driver"
 * the driver it is given to (0: nobody yet), and "at" is its pickup time in hours from the hour the server started.
 * The driver's current order is the one given to it with a "state" (Accepted, Waiting, Inside, Border); the others given to
 * it wait in its queue. A current order carries its "data" (the money side) and "terms" (its meter: the top-level "terms"
 * unless the order brings its own); a tariff button of the terms takes its change of the top-level "tariffButtons", a street
 * order the terms of its type in "borderTypes". The order's bill rows are its tariff, item by item, unless its data brings
 * its own; the driver is free of it "releaseSeconds" of its terms after it first asks.
 */
package stub;

import static stub.Json.flag;
import static stub.Json.message;
import static stub.Json.num;
import static stub.Json.text;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

class OrderDesk {
    /** The requests this desk answers. */
    static final String[] TYPES = {"parkingRegister", "parkInfoReq", "orderListReq", "orderListStop", "setDistrib",
            "setFilter", "orderBundleTypeReq", "attributesReq", "tariffButton", "calcRoute", "borderOrder", "bankCardPaid",
            "driverReleaseReq"};
    /** The general lists; a positive list id is a parking. */
    private static final long FREE = -1, PRIOR = -2, MY_PRIOR = -3, QUEUE = -4;

    private final JsonObject root;
    private final Map<Integer, JsonObject> drivers;
    /** Signed-in driver ID -> the lists it asked for and hasn't stopped, and where to send them. */
    private final Map<Integer, Set<Long>> watched = new ConcurrentHashMap<>();
    private final Map<Integer, Consumer<JsonObject>> outs = new ConcurrentHashMap<>();
    /** The street orders taken, by the app's guid: a request sent again makes no second order. */
    private final Set<String> borderGuids = ConcurrentHashMap.newKeySet();
    /** The hour the server started, unix seconds. */
    private final long hour = System.currentTimeMillis() / 3600000 * 3600;

    OrderDesk(JsonObject root, Map<Integer, JsonObject> drivers) {
        this.root = root;
        this.drivers = drivers;
        for (JsonElement o : list("orders")) setSourceTime(o.getAsJsonObject());
    }

    /** An order's "at" (hours from the hour the server started) becomes its pickup time, unix seconds. */
    private void setSourceTime(JsonObject o) {
        if (o.has("at")) o.addProperty("sourceTime", hour + num(o, "at") * 3600);
    }

    /** What the server pushes after a sign-in. */
    synchronized void signIn(JsonObject d, Consumer<JsonObject> out) {
        final int login = (int) num(d, "login");
        watched.put(login, ConcurrentHashMap.newKeySet());
        outs.put(login, out);
        out.accept(message("parkings", "parkings", list("parkings")));
        out.accept(registration(d));
        out.accept(distribs(d));
        out.accept(message("filters", "items", collection(d, "filters").get("items")));
        out.accept(message("orderBundleVersion", "version", item("orderBundleTypes").get("version")));
        out.accept(message("attributesVersion", "version", item("attributes").get("version")));
        final JsonArray types = new JsonArray();
        for (JsonElement t : list("borderTypes")) types.add(t.getAsJsonObject().get("name"));
        out.accept(message("borderTypes", "types", types));
        tell(login);
    }

    synchronized void handle(String type, JsonObject d, JsonObject m, Consumer<JsonObject> out) {
        final int login = (int) num(d, "login");
        final long id = m.has("id") ? num(m, "id") : num(m, "parkId");
        switch (type) {
            case "parkingRegister":
                final long to = num(m, "parkingId");
                if (to == -1 || parking(to) != null && num(d, "onShift") != 0) d.addProperty("parking", to);
                else System.err.println("stub: parking registration refused: " + m);
                out.accept(registration(d));
                break;
            case "parkInfoReq":
                if (parking(id) == null) {
                    System.err.println("stub: no such parking: " + m);
                    break;
                }
                final JsonArray crews = new JsonArray();
                for (JsonObject c : drivers.values())
                    if (c.has("parking") && num(c, "parking") == id)
                        crews.add(message(null, "crewCode", text(c, "crewCode"), "carMark", text(c, "carMark"),
                                "carColor", text(c, "carColor"), "carNumber", text(c, "carNumber")));
                out.accept(message("parkInfo", "parkId", id, "orders", orders(d, id), "crews", crews));
                break;
            case "orderListReq":
                if (id > 0 ? parking(id) == null : id < QUEUE || id == 0) {
                    System.err.println("stub: no such order list: " + m);
                    break;
                }
                watched.get(login).add(id);
                out.accept(orderList(d, id));
                break;
            case "orderListStop":
                watched.get(login).remove(id);
                break;
            case "setDistrib":
                final JsonObject distribs = collection(d, "distribs");
                if (flag(distribs, "canSet") && choice(distribs, id) != null)
                    for (JsonElement i : distribs.getAsJsonArray("items"))
                        if (flag(i.getAsJsonObject(), "enabled")) i.getAsJsonObject().addProperty("checked", num(i.getAsJsonObject(), "id") == id);
                out.accept(distribs(d));
                break;
            case "setFilter":
                final JsonObject filter = choice(collection(d, "filters"), id);
                if (filter != null) filter.addProperty("checked", flag(m, "checked"));
                out.accept(message("filters", "items", collection(d, "filters").get("items")));
                break;
            case "orderBundleTypeReq":
                out.accept(message("orderBundleTypes", "version", item("orderBundleTypes").get("version"),
                        "list", item("orderBundleTypes").get("list")));
                break;
            case "attributesReq":
                out.accept(message("attributes", "version", item("attributes").get("version"), "items", item("attributes").get("items")));
                break;
            case "tariffButton":
                final JsonObject current = current(login);
                final JsonArray buttons = current == null || num(current, "id") != num(m, "orderId") ? new JsonArray()
                        : current.getAsJsonObject("terms").getAsJsonArray("tariffButtons");
                if (num(m, "index") < 0 || num(m, "index") >= buttons.size()) {
                    System.err.println("stub: no such tariff button: " + m);
                    break;
                }
                final JsonObject change = item("tariffButtons").getAsJsonObject(buttons.remove((int) num(m, "index")).getAsString());
                final JsonArray more = current.getAsJsonObject("terms").getAsJsonArray("moreStrings");
                for (Map.Entry<String, JsonElement> e : change.entrySet())
                    if (!e.getKey().equals("line")) current.getAsJsonObject("terms").add(e.getKey(), e.getValue());
                for (int i = 0; i < more.size(); i++)
                    if (more.get(i).getAsString().isEmpty()) {
                        more.set(i, change.get("line"));
                        break;
                    }
                tell(login);
                break;
            case "calcRoute":
                final JsonObject route = current(login);
                if (route == null || num(route, "id") != num(m, "orderId")) {
                    System.err.println("stub: no such order to calculate: " + m);
                    break;
                }
                final JsonObject t = route.getAsJsonObject("terms");
                final double stop = m.get("stopTime").getAsDouble() / 60, moving = m.get("time").getAsDouble() / 60 - stop;
                out.accept(message("routeSum", "orderId", num(m, "orderId"), "sum", Math.max(t.get("minSum").getAsDouble(),
                        t.get("startSum").getAsDouble() + t.get("kmCost").getAsDouble() * m.get("distance").getAsDouble()
                                + t.get("minuteCost").getAsDouble() * moving + t.get("stopMinuteCost").getAsDouble() * stop)));
                break;
            case "borderOrder":
                final long index = num(m, "index");
                if (current(login) != null || num(d, "onShift") == 0 || index < 0 || index >= list("borderTypes").size()
                        || !borderGuids.add(text(m, "guid"))) {
                    System.err.println("stub: street order refused: " + m);
                    break;
                }
                long next = 0;
                for (JsonElement o : list("orders")) next = Math.max(next, num(o.getAsJsonObject(), "id"));
                final JsonObject kind = list("borderTypes").get((int) index).getAsJsonObject();
                final JsonObject street = message(null, "id", next + 1, "driver", login, "state", "Border", "sourceAddress", text(kind, "name"),
                        "terms", item("terms").deepCopy());
                for (Map.Entry<String, JsonElement> e : kind.entrySet())
                    if (!e.getKey().equals("name")) street.getAsJsonObject("terms").add(e.getKey(), e.getValue());
                list("orders").add(street);
                tell(login);
                break;
            case "bankCardPaid":
                final JsonObject paid = current(login);
                if (paid == null || num(paid, "id") != num(m, "orderId")) {
                    System.err.println("stub: no such order to pay: " + m);
                    break;
                }
                if (!paid.has("data")) paid.add("data", new JsonObject());
                paid.getAsJsonObject("data").add("bankCardSum", m.get("sum"));
                break;
            case "driverReleaseReq":
                final JsonObject busy = current(login);
                if (busy == null || num(busy, "id") != num(m, "orderId")) {
                    System.err.println("stub: no such order to be free of: " + m);
                    break;
                }
                final long now = System.currentTimeMillis() / 1000;
                if (!busy.has("releaseAt")) busy.addProperty("releaseAt", now + num(busy.getAsJsonObject("terms"), "releaseSeconds"));
                out.accept(message("driverRelease", "seconds", Math.max(0, num(busy, "releaseAt") - now)));
                break;
        }
    }

    /**
     * The driver closed its current order with the result m: the order leaves the orders, and comes back as the history keeps
     * it, with the result's sums (the sum as its amount), trip and payment; null when it isn't the driver's current order.
     */
    synchronized JsonObject close(int login, JsonObject m) {
        final JsonObject o = current(login);
        if (o == null || num(o, "id") != num(m, "orderId")) return null;
        list("orders").remove(o);
        resend();
        tell(login);
        final JsonObject closed = o.deepCopy();
        for (String f : new String[]{"state", "data", "terms", "driver", "releaseAt"}) closed.remove(f);
        for (Map.Entry<String, JsonElement> e : m.entrySet())
            if (!e.getKey().equals("type") && !e.getKey().equals("orderId")) closed.add(e.getKey().equals("sum") ? "amount" : e.getKey(), e.getValue());
        return closed;
    }

    // ----- The current order ----- //

    /**
     * The dispatcher gives the driver an order that is free or already the driver's: it becomes the current order (Accepted),
     * or waits in the driver's queue while there is one. False for an unknown order or another driver's.
     */
    synchronized boolean assign(int login, long orderId) {
        final JsonObject o = order(orderId);
        if (o == null || num(o, "driver") != 0 && num(o, "driver") != login || o.has("state")) return false;
        o.addProperty("driver", login);
        if (current(login) == null) {
            o.addProperty("state", "Accepted");
            if (!o.has("terms")) o.add("terms", item("terms").deepCopy());
        }
        resend();
        tell(login);
        return true;
    }

    /** The dispatcher moves the driver's current order to another state; None cancels it. False when the driver has none. */
    synchronized boolean setState(int login, String state) {
        final JsonObject o = current(login);
        if (o == null) return false;
        o.addProperty("state", state);
        if (state.equals("None")) {
            if (outs.containsKey(login)) outs.get(login).accept(orderMessage(o));
            list("orders").remove(o);
            resend();
        }
        tell(login);
        return true;
    }

    /** The client paid the driver's current order in the app: its data says so; false when the driver has none. */
    synchronized boolean clientPaid(int login) {
        final JsonObject o = current(login);
        if (o == null) return false;
        if (!o.has("data")) o.add("data", new JsonObject());
        o.getAsJsonObject("data").addProperty("paidInApp", true);
        tell(login);
        return true;
    }

    /** The driver's current order as the server holds it, null for none. */
    synchronized JsonObject current(int login) {
        for (JsonElement o : list("orders"))
            if (num(o.getAsJsonObject(), "driver") == login && o.getAsJsonObject().has("state")) return o.getAsJsonObject();
        return null;
    }

    /** The driver, if signed in, gets its current order (if any) and its queue. */
    private void tell(int login) {
        if (!outs.containsKey(login)) return;
        if (current(login) != null) outs.get(login).accept(orderMessage(current(login)));
        outs.get(login).accept(orderList(drivers.get(login), QUEUE));
    }

    private static JsonObject orderMessage(JsonObject o) {
        final JsonObject data = o.has("data") ? o.getAsJsonObject("data").deepCopy() : new JsonObject();
        if (!data.has("bill")) data.add("bill", bill(o.getAsJsonObject("terms")));
        return message("order", "orderId", num(o, "id"), "state", text(o, "state"), "order", o, "data", data, "terms", o.get("terms"));
    }

    /** The bill's rows {name, value}: the tariff of the terms, item by item. */
    private static JsonArray bill(JsonObject terms) {
        final JsonArray rows = new JsonArray();
        final String[][] items = {{"startSum", "Start"}, {"kmCost", "Per km"}, {"minuteCost", "Per minute"}, {"stopMinuteCost", "Per minute stopped"}};
        for (String[] i : items)
            if (terms != null && terms.has(i[0]))
                rows.add(message(null, "name", i[1], "value", String.format(java.util.Locale.ROOT, "%.2f", terms.get(i[0]).getAsDouble())));
        return rows;
    }

    /** Each driver gets again each list it watches. */
    private void resend() {
        for (Map.Entry<Integer, Set<Long>> w : watched.entrySet())
            for (long id : w.getValue()) outs.get(w.getKey()).accept(orderList(drivers.get(w.getKey()), id));
    }

    private JsonObject order(long id) {
        for (JsonElement o : list("orders"))
            if (num(o.getAsJsonObject(), "id") == id) return o.getAsJsonObject();
        return null;
    }

    /** The dispatcher puts the crew on a parking, or takes it off (-1); the driver is told. */
    synchronized void register(int login, long parkingId) {
        drivers.get(login).addProperty("parking", parkingId);
        if (outs.containsKey(login)) outs.get(login).accept(registration(drivers.get(login)));
    }

    /** The dispatcher adds an order; each driver gets again each list it watches that the order falls in. */
    synchronized void addOrder(JsonObject order) {
        setSourceTime(order);
        list("orders").add(order);
        for (Map.Entry<Integer, Set<Long>> w : watched.entrySet())
            for (long id : w.getValue())
                if (falls(order, drivers.get(w.getKey()), id)) outs.get(w.getKey()).accept(orderList(drivers.get(w.getKey()), id));
    }

    /** The lists the driver asked for and hasn't stopped. */
    Set<Long> watched(int login) {
        return watched.get(login);
    }

    private JsonObject registration(JsonObject d) {
        return message("parkingRegistration", "parkingId", d.has("parking") ? num(d, "parking") : -1);
    }

    private JsonObject orderList(JsonObject d, long id) {
        return message("orderList", "parkId", id, "orders", orders(d, id));
    }

    private JsonArray orders(JsonObject d, long id) {
        final JsonArray orders = new JsonArray();
        for (JsonElement o : list("orders"))
            if (falls(o.getAsJsonObject(), d, id)) orders.add(o);
        return orders;
    }

    /** Whether the order is in the list: free and prior ones are nobody's yet, my prior and the queue are the driver's. */
    private static boolean falls(JsonObject o, JsonObject d, long id) {
        final long driver = num(o, "driver");
        if (id > 0) return driver == 0 && num(o, "parking") == id;
        if (id == FREE || id == PRIOR) return driver == 0 && flag(o, "prior") == (id == PRIOR);
        return driver == num(d, "login") && flag(o, "prior") == (id == MY_PRIOR) && !o.has("state");
    }

    private JsonObject distribs(JsonObject d) {
        final JsonObject c = collection(d, "distribs");
        return message("distribs", "canSet", flag(c, "canSet"), "use", flag(c, "use"), "items", c.get("items"));
    }

    /** The driver's distributions or filters: canSet, use and items [id, name, checked, enabled]. */
    private static JsonObject collection(JsonObject d, String name) {
        if (!d.has(name)) d.add(name, message(null, "items", new JsonArray()));
        return d.getAsJsonObject(name);
    }

    /** The item of the collection that can be chosen, by its id; null for none. */
    private static JsonObject choice(JsonObject c, long id) {
        for (JsonElement i : c.getAsJsonArray("items"))
            if (num(i.getAsJsonObject(), "id") == id && flag(i.getAsJsonObject(), "enabled")) return i.getAsJsonObject();
        return null;
    }

    private JsonObject parking(long id) {
        for (JsonElement p : list("parkings"))
            if (num(p.getAsJsonObject(), "id") == id) return p.getAsJsonObject();
        return null;
    }

    private JsonObject item(String name) {
        return root.getAsJsonObject(name);
    }

    private JsonArray list(String name) {
        if (!root.has(name)) root.add(name, new JsonArray());
        return root.getAsJsonArray(name);
    }
}
