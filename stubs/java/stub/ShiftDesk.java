/*
 * The stub dispatch server's shift desk (part of the DispatchServer stand-in): the driver's shifts and balance, crew state,
 * profile data, the cars to choose from and the car reservations. The state is the driver's object of dispatch.json and
 * its top-level lists, changed by the requests. Shift and reservation times in dispatch.json ("from", "to") are hours
 * from the hour the server started; on the wire they are unix seconds ("startTime", "finishTime").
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
import java.util.function.Consumer;
import java.util.function.Predicate;

class ShiftDesk {
    /** The requests this desk answers. */
    static final String[] TYPES = {"prepareStartShift", "getStartShifts", "startShift", "offLine", "buyShift", "sellShift",
            "shiftHistReq", "shiftPlanReq", "currentShiftReq", "fixedShifts", "crewState", "getCarToReserve",
            "acceptReservedCar", "releaseReservedCar"};

    private final JsonObject root;
    private final Map<Integer, JsonObject> drivers;

    ShiftDesk(JsonObject root, Map<Integer, JsonObject> drivers) {
        this.root = root;
        this.drivers = drivers;
        final long hour = System.currentTimeMillis() / 3600000 * 3600;
        for (JsonObject d : drivers.values())
            if (d.has("shifts")) for (JsonElement s : d.getAsJsonArray("shifts")) setTimes(s.getAsJsonObject(), hour);
        for (JsonElement r : list("reservations")) setTimes(r.getAsJsonObject(), hour);
    }

    private static void setTimes(JsonObject o, long hour) {
        o.addProperty("startTime", o.has("from") ? hour + o.get("from").getAsLong() * 3600 : 0);
        o.addProperty("finishTime", o.has("to") ? hour + o.get("to").getAsLong() * 3600 : 0);
    }

    /** What the server pushes after a sign-in. */
    void signIn(JsonObject d, Consumer<JsonObject> out) {
        out.accept(onShift(d));
        out.accept(driverInfo(d));
        out.accept(crewStates(d));
        out.accept(carToReserve(d));
        final JsonObject r = reservation(d);
        out.accept(message("carToReserveTime", "time", r != null && num(r, "status") == 0 ? num(r, "startTime") : 0));
        out.accept(message("driverOnReservedCar", "onCar", r != null && num(r, "status") == 1));
        if (d.has("settings")) out.accept(message("serverSettings", "settings", d.get("settings")));
        out.accept(balance(d));
    }

    void handle(String type, JsonObject d, JsonObject m, Consumer<JsonObject> out) {
        final long now = System.currentTimeMillis() / 1000;
        final boolean carMode = flag(d, "useAvailableCars");
        final JsonObject s = m.has("shiftID") ? shift(d, num(m, "shiftID")) : null;
        switch (type) {
            case "prepareStartShift":
                if (carMode) {
                    final JsonArray cars = new JsonArray();
                    for (JsonElement c : list("cars"))
                        if (holder(num(c.getAsJsonObject(), "id")) == null) cars.add(car(c.getAsJsonObject(), null));
                    out.accept(message("availableCars", "cars", cars));
                } else out.accept(shifts("startShifts", d, x -> current(x, now)));
                break;
            case "getStartShifts":
                final long carId = num(m, "carId");
                if (carMode) d.addProperty("pendingCar", carId);
                final boolean carFree = !carMode || carId != 0 && holder(carId) == null;
                out.accept(shifts("startShifts", d, x -> carFree && current(x, now)));
                break;
            case "startShift":
                if (s != null && (!flag(s, "needBuy") || flag(s, "bought")) && (!carMode || num(d, "pendingCar") != 0)) {
                    d.addProperty("onShift", num(s, "shiftID"));
                    s.addProperty("worked", true);
                    if (carMode) d.addProperty("crewCar", num(d, "pendingCar"));
                }
                out.accept(onShift(d));
                if (carMode) out.accept(driverInfo(d));
                break;
            case "offLine": // the shift ends, and with it the parking registration
                d.addProperty("onShift", 0);
                d.addProperty("crewCar", 0);
                d.addProperty("parking", -1);
                out.accept(onShift(d));
                out.accept(message("parkingRegistration", "parkingId", -1));
                break;
            case "buyShift":
                final int bought = s == null || !flag(s, "needBuy") ? 1 : flag(s, "bought") ? 8
                        : s.get("cost").getAsDouble() > money(d) ? 3 : 0;
                if (bought == 0) {
                    s.addProperty("bought", true);
                    d.addProperty("balance", money(d) - s.get("cost").getAsDouble());
                }
                out.accept(message("buyShiftResult", "result", bought, "shiftID", bought == 0 ? num(s, "shiftID") : 0));
                if (bought == 0) out.accept(balance(d));
                break;
            case "sellShift":
                final boolean sold = s != null && flag(s, "bought") && !flag(s, "worked");
                if (sold) {
                    s.addProperty("bought", false);
                    d.addProperty("balance", money(d) + s.get("cost").getAsDouble());
                }
                out.accept(message("sellShiftResult", "result", sold ? 0 : 1));
                if (sold) out.accept(balance(d));
                break;
            case "shiftHistReq":
                out.accept(shifts("shiftHist", d, x -> flag(x, "bought") || flag(x, "worked")));
                break;
            case "shiftPlanReq":
                final long day = num(m, "date");
                out.accept(shifts("shiftPlan", d, x -> flag(x, "needBuy") && !flag(x, "bought")
                        && (num(x, "finishTime") == 0 || num(x, "finishTime") > now)
                        && (day == 0 || num(x, "startTime") >= day && num(x, "startTime") < day + 86400)));
                break;
            case "currentShiftReq":
                final JsonObject cur = shift(d, num(d, "onShift"));
                out.accept(cur == null ? message("currentShift") : message("currentShift", "shift", shift(d, cur)));
                break;
            case "fixedShifts":
                out.accept(shifts("shiftPlan", d, x -> num(x, "startTime") != 0
                        && num(x, "startTime") >= num(m, "start") && num(x, "startTime") <= num(m, "end")));
                break;
            case "crewState":
                for (JsonElement c : list("crewStates"))
                    if (num(c.getAsJsonObject(), "id") == num(m, "id")) d.addProperty("crewState", num(m, "id"));
                out.accept(crewStates(d));
                break;
            case "getCarToReserve":
                out.accept(carToReserve(d));
                break;
            case "acceptReservedCar":
            case "releaseReservedCar":
                final boolean accept = type.equals("acceptReservedCar");
                final JsonObject r = reservation(d);
                final int code = r == null || num(r, "id") != num(m, "reservationId") ? 1
                        : accept ? (num(r, "status") == 1 || holder(num(r, "car")) != null ? 2 : 0)
                        : (num(r, "status") != 1 ? 2 : 0);
                if (code == 0) {
                    r.addProperty("status", accept ? 1 : 2);
                    if (accept) r.add("comment", m.get("comment"));
                }
                out.accept(message("reservedCarResult", "kind", accept ? "ACCEPT" : "RELEASE", "result", code));
                if (code == 0) out.accept(message("driverOnReservedCar", "onCar", accept));
                break;
        }
    }

    private JsonObject onShift(JsonObject d) {
        return message("onShift", "onShift", num(d, "onShift") != 0);
    }

    private JsonObject balance(JsonObject d) {
        return message("balance", "sum", money(d));
    }

    /** The driver's data; in the available-cars mode the car is the one the crew took at the start. */
    private JsonObject driverInfo(JsonObject d) {
        final JsonObject m = message("driverInfo", "name", text(d, "name"), "crewCode", text(d, "crewCode"),
                "refCode", text(d, "refCode"), "dispPhone", text(root, "dispPhone"), "useAvailableCars", flag(d, "useAvailableCars"));
        JsonObject car = d;
        if (flag(d, "useAvailableCars")) {
            car = new JsonObject();
            for (JsonElement c : list("cars"))
                if (num(c.getAsJsonObject(), "id") == num(d, "crewCar")) {
                    final JsonObject x = c.getAsJsonObject();
                    car.addProperty("carNumber", x.get("carNumber").getAsString());
                    car.addProperty("carMark", x.get("model").getAsString() + " " + x.get("mark").getAsString());
                    car.add("carColor", x.get("color"));
                }
        }
        for (String f : new String[]{"carNumber", "carMark", "carColor"}) m.addProperty(f, text(car, f));
        return m;
    }

    /** All crew states but the one the crew is in. */
    private JsonObject crewStates(JsonObject d) {
        final JsonArray states = new JsonArray();
        for (JsonElement c : list("crewStates"))
            if (num(c.getAsJsonObject(), "id") != num(d, "crewState")) states.add(c);
        return message("crewStates", "states", states);
    }

    private JsonObject carToReserve(JsonObject d) {
        final JsonObject r = reservation(d);
        final JsonObject m = message("carToReserve", "canAccept", flag(d, "canAccept"), "canRelease", flag(d, "canRelease"));
        if (r != null)
            for (JsonElement c : list("cars"))
                if (num(c.getAsJsonObject(), "id") == num(r, "car")) m.add("car", car(c.getAsJsonObject(), r));
        return m;
    }

    /** The driver's reservation in work, or else the new one not yet over; null for none. */
    private JsonObject reservation(JsonObject d) {
        JsonObject found = null;
        for (JsonElement e : list("reservations")) {
            final JsonObject r = e.getAsJsonObject();
            if (num(r, "driver") != num(d, "login")) continue;
            if (num(r, "status") == 1) return r;
            if (num(r, "status") == 0 && num(r, "finishTime") > System.currentTimeMillis() / 1000) found = r;
        }
        return found;
    }

    /** Who holds the car: a reservation in work or a crew on shift with it; null when it is free. */
    private JsonObject holder(long carId) {
        for (JsonElement r : list("reservations"))
            if (num(r.getAsJsonObject(), "car") == carId && num(r.getAsJsonObject(), "status") == 1) return r.getAsJsonObject();
        for (JsonObject d : drivers.values())
            if (num(d, "crewCar") == carId) return d;
        return null;
    }

    /** A car as the app's AvailableCar; the reservation given, or else the car's new one, fills its reservation fields. */
    private JsonObject car(JsonObject c, JsonObject r) {
        for (JsonElement e : list("reservations"))
            if (r == null && num(e.getAsJsonObject(), "car") == num(c, "id") && num(e.getAsJsonObject(), "status") == 0)
                r = e.getAsJsonObject();
        final JsonObject car = c.deepCopy();
        car.addProperty("reserved", r != null);
        if (r != null) {
            car.add("reservationId", r.get("id"));
            car.add("startTime", r.get("startTime"));
            car.add("finishTime", r.get("finishTime"));
            car.add("reservationStatus", r.get("status"));
        }
        return car;
    }

    private JsonObject shifts(String type, JsonObject d, Predicate<JsonObject> which) {
        final JsonArray shifts = new JsonArray();
        for (JsonElement s : d.getAsJsonArray("shifts"))
            if (which.test(s.getAsJsonObject())) shifts.add(shift(d, s.getAsJsonObject()));
        return message(type, "shifts", shifts);
    }

    /** A shift as the app's Shift. */
    private JsonObject shift(JsonObject d, JsonObject s) {
        return message(null, "shiftID", s.get("shiftID"), "name", s.get("name"), "cost", s.get("cost"),
                "startTime", s.get("startTime"), "finishTime", s.get("finishTime"),
                "work", num(s, "shiftID") == num(d, "onShift"), "needBuy", flag(s, "needBuy") && !flag(s, "bought"));
    }

    private static JsonObject shift(JsonObject d, long id) {
        for (JsonElement s : d.getAsJsonArray("shifts"))
            if (num(s.getAsJsonObject(), "shiftID") == id) return s.getAsJsonObject();
        return null;
    }

    /** Startable now: no fixed period, or the period holds now. */
    private static boolean current(JsonObject s, long now) {
        return num(s, "startTime") == 0 || num(s, "startTime") <= now && now < num(s, "finishTime");
    }

    private JsonArray list(String name) {
        return root.has(name) ? root.getAsJsonArray(name) : new JsonArray();
    }

    private static double money(JsonObject d) {
        return d.has("balance") ? d.get("balance").getAsDouble() : 0;
    }
}
