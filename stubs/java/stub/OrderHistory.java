/*
 * The stub dispatch server's order history (part of the DispatchServer stand-in): the orders each driver closed, newest last,
 * in the driver's "closedOrders" of dispatch.json (order fields as in "orders"; "day", days before today, and "finishTime",
 * "HH:mm", become unix seconds at the start). closeOrder adds the order a driver closes. The driver may rate the last of them
 * (1 to 5) while it has no "rating".
 */
package stub;

import static stub.Json.message;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Map;
import java.util.function.Consumer;

class OrderHistory {
    /** The requests this part answers. */
    static final String[] TYPES = {"ordersHistReq", "setRating"};

    OrderHistory(Map<Integer, JsonObject> drivers) {
        for (JsonObject d : drivers.values())
            for (JsonElement e : closed(d)) {
                final JsonObject o = e.getAsJsonObject();
                if (o.has("day")) o.addProperty("finishTime", LocalDate.now().minusDays(o.remove("day").getAsLong())
                        .atTime(LocalTime.parse(o.get("finishTime").getAsString())).atZone(ZoneId.systemDefault()).toEpochSecond());
            }
    }

    /** What the server pushes after a sign-in: the order the driver may rate. */
    synchronized void signIn(JsonObject d, Consumer<JsonObject> out) {
        out.accept(toRate(d));
    }

    synchronized void handle(String type, JsonObject d, JsonObject m, Consumer<JsonObject> out) {
        switch (type) {
            case "ordersHistReq":
                final long date = m.get("date").getAsLong();
                final LocalDate day = date == 0 ? LocalDate.now() : dayOf(date);
                final JsonArray orders = new JsonArray();
                for (JsonElement o : closed(d))
                    if (dayOf(o.getAsJsonObject().get("finishTime").getAsLong()).equals(day)) orders.add(o);
                final JsonObject answer = message("ordersHist");
                answer.add("orders", orders);
                answer.addProperty("date", day.atStartOfDay(ZoneId.systemDefault()).toEpochSecond());
                out.accept(answer);
                break;
            case "setRating":
                final JsonObject last = last(d);
                final int rating = m.get("rating").getAsInt();
                if (last != null && !last.has("rating") && last.get("id").getAsInt() == m.get("orderId").getAsInt()
                        && rating >= 1 && rating <= 5) last.addProperty("rating", rating);
                else System.err.println("stub: rating refused: " + m);
                out.accept(toRate(d));
                break;
        }
    }

    /** The driver closed the order (fields as in "orders"): it joins the history, finished now, and is the one to rate. */
    synchronized void closeOrder(JsonObject d, JsonObject order, Consumer<JsonObject> out) {
        final JsonObject closed = order.deepCopy();
        closed.addProperty("finishTime", System.currentTimeMillis() / 1000);
        closed(d).add(closed);
        if (out != null) out.accept(toRate(d));
    }

    private static JsonObject toRate(JsonObject d) {
        final JsonObject last = last(d);
        final JsonObject m = message("canSetRating");
        m.addProperty("orderId", last == null || last.has("rating") ? 0 : last.get("id").getAsInt());
        return m;
    }

    private static JsonObject last(JsonObject d) {
        final JsonArray closed = closed(d);
        return closed.size() == 0 ? null : closed.get(closed.size() - 1).getAsJsonObject();
    }

    private static JsonArray closed(JsonObject d) {
        if (!d.has("closedOrders")) d.add("closedOrders", new JsonArray());
        return d.getAsJsonArray("closedOrders");
    }

    private static LocalDate dayOf(long unixTime) {
        return Instant.ofEpochSecond(unixTime).atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
