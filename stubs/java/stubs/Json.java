/*
 * Stand-in for the chat and settings servers, used by the tests and the example app.
 * It replaces the hosted settings HTTP service and the socket.io chat server; see
 * StandInServer for the endpoints and events.
 *
 * This file: JSON helpers. The stand-in keeps its state as Gson trees; netty-socketio reads
 * and writes socket payloads with Jackson, so payloads are converted at the socket boundary.
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;

final class Json {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final Gson PRETTY = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private Json() {
    }

    /** Parses text into a tree; a blank body gives an empty object. */
    static JsonElement parse(String text) {
        if (text == null || text.isBlank()) {
            return new JsonObject();
        }
        return JsonParser.parseString(text);
    }

    /** Converts a value decoded by netty-socketio (Jackson tree, map, list, ...) into a Gson tree. */
    static JsonElement fromSocket(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        try {
            String text = value instanceof JsonNode ? value.toString() : MAPPER.writeValueAsString(value);
            return JsonParser.parseString(text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Converts a Gson tree into a Jackson tree, which netty-socketio writes as the same JSON. */
    static JsonNode toSocket(JsonElement value) {
        try {
            return MAPPER.readTree(GSON.toJson(value));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The payload as an object, or an empty object when it is anything else. */
    static JsonObject asObject(JsonElement element) {
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    /** The object member, or null when it is missing or not an object. */
    static JsonObject object(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    /** The array member, or null when it is missing or not an array. */
    static JsonArray array(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : null;
    }

    /** The member as a string, or null when it is missing, null or not a primitive. */
    static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    /** The member as a long, or null when it is missing or not a number. */
    static Long number(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e != null && e.isJsonPrimitive()) {
            try {
                return e.getAsLong();
            } catch (NumberFormatException ignored) {
                // not a number
            }
        }
        return null;
    }

    static boolean bool(JsonObject o, String key, boolean fallback) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : fallback;
    }

    /** Builds an object from key/value pairs; values are converted with {@link #value}. */
    static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            o.add((String) keysAndValues[i], value(keysAndValues[i + 1]));
        }
        return o;
    }

    static JsonElement value(Object v) {
        if (v == null) {
            return JsonNull.INSTANCE;
        } else if (v instanceof JsonElement) {
            return (JsonElement) v;
        } else if (v instanceof String) {
            return new JsonPrimitive((String) v);
        } else if (v instanceof Number) {
            return new JsonPrimitive((Number) v);
        } else if (v instanceof Boolean) {
            return new JsonPrimitive((Boolean) v);
        } else if (v instanceof Collection) {
            JsonArray a = new JsonArray();
            for (Object item : (Collection<?>) v) {
                a.add(value(item));
            }
            return a;
        }
        throw new IllegalArgumentException("No JSON form for " + v.getClass());
    }
}
