/*
 * A small stand-in for the payment gateway (PayGate), an outside HTTP service that can't be had here. Per crew of
 * stubs/paygate.json it keeps the bank cards and the purse in memory, confirms a new card the way the crew's bank does
 * ("none": at once, "webForm": in its own web form, "amount": by the amount it charged) and serves the agreement texts as
 * HTML. Java 8 syntax, like DispatchServer. Paths, relative to the app's PayGate address:
 *   GET settings?login=L                    -> {paymentSystem, cardLimit, crewId}
 *   GET crews/C/cards                       -> [card], a card being {id, cardNumber, authorized, authUrl}
 *   POST crews/C/cards                      -> the new card (403 past the card limit)
 *   POST crews/C/cards/ID/confirm?amount=A  -> the authorized card (400 when A is not the amount charged)
 *   DELETE crews/C/cards/ID                 -> the deleted card (404 for an unknown id)
 *   GET, POST (create), DELETE crews/C/purse -> {exists, balance}
 *   GET agreements/card, agreements/purse   -> the text as HTML
 *   GET, POST form/ID                       -> the web form; its POST (cardNumber) authorizes the card and redirects to the
 *                                              success address of the payment system in use
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class PayGateServer {
    private final JsonObject root;
    /** Crew id -> crew: login, crewId, confirmation, cards, purse {exists, balance}. */
    private final Map<Integer, JsonObject> crews = new HashMap<>();
    /** Card id -> the amount charged to confirm it. */
    private final Map<String, BigDecimal> charged = new HashMap<>();
    private final Random random = new Random();
    private int cardCount = 0;
    private HttpServer http;

    public PayGateServer(File data) throws IOException {
        try (Reader in = Files.newBufferedReader(data.toPath(), StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(in).getAsJsonObject();
        }
        for (JsonElement c : root.getAsJsonArray("crews"))
            crews.put(c.getAsJsonObject().get("crewId").getAsInt(), c.getAsJsonObject());
    }

    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** How the gateway confirms the new cards of the driver's crew: "none", "webForm" or "amount". */
    public synchronized void setConfirmation(int login, String confirmation) {
        crewOf(login).addProperty("confirmation", confirmation);
    }

    /** The amount charged on the driver's card that waits for it, as the driver's bank statement shows it. */
    public synchronized String chargedAmount(int login) {
        for (JsonElement card : crewOf(login).getAsJsonArray("cards")) {
            final BigDecimal amount = charged.get(card.getAsJsonObject().get("id").getAsString());
            if (amount != null) return amount.toPlainString();
        }
        return null;
    }

    private JsonObject crewOf(int login) {
        for (JsonObject crew : crews.values())
            if (crew.get("login").getAsInt() == login) return crew;
        return null;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        final String[] path = ex.getRequestURI().getPath().substring(1).split("/");
        final Map<String, String> params = form(ex.getRequestURI().getRawQuery());
        final String method = ex.getRequestMethod();
        if (path[0].equals("settings")) {
            final JsonObject crew = crewOf(Integer.parseInt(params.get("login")));
            if (crew == null) {
                reply(ex, 404, null);
                return;
            }
            final JsonObject settings = new JsonObject();
            settings.add("paymentSystem", root.get("paymentSystem"));
            settings.add("cardLimit", root.get("cardLimit"));
            settings.add("crewId", crew.get("crewId"));
            reply(ex, 200, settings);
        } else if (path[0].equals("agreements") && path.length == 2 && root.getAsJsonObject("agreements").has(path[1])) {
            html(ex, 200, root.getAsJsonObject("agreements").get(path[1]).getAsString());
        } else if (path[0].equals("form") && path.length == 2 && findCard(path[1]) != null) {
            webForm(ex, findCard(path[1]));
        } else if (path[0].equals("paymaster") || path[0].equals("bisys")) {
            html(ex, 200, "<html><body><p>The card is added. You may go back to the app.</p></body></html>");
        } else if (path[0].equals("crews") && path.length >= 3 && crews.containsKey(Integer.parseInt(path[1]))) {
            final JsonObject crew = crews.get(Integer.parseInt(path[1]));
            if (path[2].equals("purse")) purse(ex, method, crew.getAsJsonObject("purse"));
            else if (path[2].equals("cards")) cards(ex, method, path, params, crew);
            else reply(ex, 404, null);
        } else {
            reply(ex, 404, null);
        }
    }

    private void cards(HttpExchange ex, String method, String[] path, Map<String, String> params, JsonObject crew) throws IOException {
        final JsonArray cards = crew.getAsJsonArray("cards");
        if (path.length == 3 && method.equals("GET")) {
            reply(ex, 200, cards);
        } else if (path.length == 3 && method.equals("POST")) {
            final int limit = root.get("cardLimit").getAsInt();
            if (limit > 0 && cards.size() >= limit) {
                reply(ex, 403, null);
                return;
            }
            final String confirmation = crew.get("confirmation").getAsString();
            final JsonObject card = new JsonObject();
            card.addProperty("id", "card-" + ++cardCount);
            card.addProperty("cardNumber", confirmation.equals("webForm") ? "" : String.format(Locale.US, "5469 **** **** %04d", cardCount));
            card.addProperty("authorized", confirmation.equals("none"));
            card.addProperty("authUrl", confirmation.equals("webForm")
                    ? "http://" + ex.getRequestHeaders().getFirst("Host") + "/form/" + card.get("id").getAsString() : "");
            if (confirmation.equals("amount"))
                charged.put(card.get("id").getAsString(), BigDecimal.valueOf(100 + random.nextInt(900), 2));
            cards.add(card);
            reply(ex, 200, card);
        } else if (path.length == 5 && path[4].equals("confirm") && method.equals("POST")) {
            final JsonObject card = cardOf(cards, path[3]);
            final BigDecimal amount = card == null ? null : charged.get(path[3]);
            if (amount == null || !amount.equals(parseAmount(params.get("amount")))) {
                reply(ex, 400, null);
                return;
            }
            charged.remove(path[3]);
            card.addProperty("authorized", true);
            reply(ex, 200, card);
        } else if (path.length == 4 && method.equals("DELETE") && cardOf(cards, path[3]) != null) {
            final JsonObject card = cardOf(cards, path[3]);
            cards.remove(card);
            charged.remove(path[3]);
            reply(ex, 200, card);
        } else {
            reply(ex, 404, null);
        }
    }

    /** The amount the driver typed, in the same scale as the amounts charged; null when it is no amount. */
    private static BigDecimal parseAmount(String text) {
        try {
            return new BigDecimal(text.trim().replace(',', '.')).setScale(2);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void purse(HttpExchange ex, String method, JsonObject purse) throws IOException {
        if (method.equals("POST") && !purse.get("exists").getAsBoolean()) {
            purse.addProperty("exists", true);
            purse.addProperty("balance", 0);
        } else if (method.equals("DELETE") && purse.get("exists").getAsBoolean()) {
            purse.addProperty("exists", false);
            purse.addProperty("balance", 0);
        } else if (!method.equals("GET")) {
            reply(ex, 409, null);
            return;
        }
        reply(ex, 200, purse);
    }

    /** The payment system's page for a card waiting for its number; the number sent makes the card authorized. */
    private void webForm(HttpExchange ex, JsonObject card) throws IOException {
        final String number = ex.getRequestMethod().equals("POST")
                ? form(new BufferedReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)).readLine())
                        .getOrDefault("cardNumber", "").replaceAll("\\s", "") : "";
        if (!number.matches("[0-9]{12,19}")) {
            html(ex, ex.getRequestMethod().equals("POST") ? 400 : 200, "<html><body><form method=\"post\">"
                    + "<p>Card number <input name=\"cardNumber\"></p><p><input type=\"submit\" value=\"Add\"></p></form></body></html>");
            return;
        }
        card.addProperty("cardNumber", number.substring(0, 4) + " **** **** " + number.substring(number.length() - 4));
        card.addProperty("authorized", true);
        card.addProperty("authUrl", "");
        final String id = card.get("id").getAsString();
        ex.getResponseHeaders().add("Location", root.get("paymentSystem").getAsString().equals("Bisys")
                ? "/bisys/card?sid=" + id + "&trans=" + cardCount : "/paymaster/success_authorization?card=" + id);
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    private JsonObject findCard(String id) {
        for (JsonObject crew : crews.values()) {
            final JsonObject card = cardOf(crew.getAsJsonArray("cards"), id);
            if (card != null && !card.get("authorized").getAsBoolean()) return card;
        }
        return null;
    }

    private static JsonObject cardOf(JsonArray cards, String id) {
        for (JsonElement card : cards)
            if (card.getAsJsonObject().get("id").getAsString().equals(id)) return card.getAsJsonObject();
        return null;
    }

    private static Map<String, String> form(String text) throws UnsupportedEncodingException {
        final Map<String, String> fields = new HashMap<>();
        if (text != null)
            for (String pair : text.split("&")) {
                final int eq = pair.indexOf('=');
                if (eq > 0) fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        return fields;
    }

    private static void html(HttpExchange ex, int code, String text) throws IOException {
        ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        send(ex, code, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, JsonElement body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        send(ex, code, (body == null ? "{}" : body.toString()).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        Integer port = null;
        String data = "stubs/paygate.json";
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--data")) data = args[i + 1];
        }
        if (port == null) {
            System.err.println("usage: PayGateServer --port N [--data FILE]");
            System.exit(2);
        }
        System.out.println("PayGateServer listening on http://127.0.0.1:" + new PayGateServer(new File(data)).start(port) + "/");
    }
}
