/*
 * Part of the stub dispatch server (a stand-in, see DispatchServer): reading the fields of its JSON data and making its messages.
 */
package stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class Json {
    private Json() {
    }

    static long num(JsonObject o, String name) {
        return o.has(name) ? o.get(name).getAsLong() : 0;
    }

    static String text(JsonObject o, String name) {
        return o.has(name) ? o.get(name).getAsString() : "";
    }

    static boolean flag(JsonObject o, String name) {
        return o.has(name) && o.get(name).getAsBoolean();
    }

    /** A message: its type (none for a plain object), then pairs of field name and value. */
    static JsonObject message(String type, Object... fields) {
        final JsonObject m = new JsonObject();
        if (type != null) m.addProperty("type", type);
        for (int i = 0; i + 1 < fields.length; i += 2) {
            final Object v = fields[i + 1];
            if (v instanceof JsonElement) m.add((String) fields[i], (JsonElement) v);
            else if (v instanceof Boolean) m.addProperty((String) fields[i], (Boolean) v);
            else if (v instanceof Number) m.addProperty((String) fields[i], (Number) v);
            else m.addProperty((String) fields[i], (String) v);
        }
        return m;
    }
}
