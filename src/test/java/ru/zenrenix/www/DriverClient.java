package ru.zenrenix.www;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A second driver for the tests: signs in to the stub dispatch server (the port of the app's settings) and
 * writes and reads the dispatch protocol as the app does.
 */
class DriverClient implements AutoCloseable {
    private final Socket socket;
    private final BufferedReader in;
    private final Writer out;

    DriverClient(int login, String password) throws IOException {
        socket = new Socket("127.0.0.1", Integer.parseInt(Preferences.getString(Preferences.KEY_SERVER_PORT_1, "")));
        socket.setSoTimeout(10000);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        send("auth", "login", login, "passwordHash", password.hashCode(), "carId", 0);
        if (!next("authResult").get("ok").getAsBoolean()) throw new IOException("sign-in refused");
    }

    /** Sends one message: its type, then pairs of field name and value. */
    void send(String type, Object... fields) throws IOException {
        final JsonObject message = new JsonObject();
        message.addProperty("type", type);
        for (int i = 0; i + 1 < fields.length; i += 2)
            message.add((String) fields[i], new Gson().toJsonTree(fields[i + 1]));
        out.write(message + "\n");
        out.flush();
    }

    /** The next message of this type from the server, the others skipped; fails after 10 s. */
    JsonObject next(String type) throws IOException {
        while (true) {
            final JsonObject message = JsonParser.parseString(in.readLine()).getAsJsonObject();
            if (message.get("type").getAsString().equals(type)) return message;
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
