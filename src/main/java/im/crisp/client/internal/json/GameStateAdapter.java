/*
 * Maps the game intent to and from its wire form: POSSIBLE is the string "default" and
 * ALREADY_PLAYED_OR_DECLINED is boolean false. Deserialization accepts those two forms and also
 * JSON null, which gives a null intent. True, any other string and values that are not primitives
 * raise JsonParseException.
 */
package im.crisp.client.internal.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import im.crisp.client.internal.data.SessionState;

import java.lang.reflect.Type;

/**
 * Handles (de)serialization of {@link SessionState.Intent.Game} from/to {@link JsonElement} using a
 * custom logic.
 */
public final class GameStateAdapter
        implements JsonSerializer<SessionState.Intent.Game>, JsonDeserializer<SessionState.Intent.Game> {

    private static final String DEFAULT_VALUE = "default";

    @Override
    public JsonElement serialize(SessionState.Intent.Game src, Type typeOfSrc, JsonSerializationContext context) {
        switch (src) {
            case POSSIBLE:
                return new JsonPrimitive(DEFAULT_VALUE);
            case ALREADY_PLAYED_OR_DECLINED:
                // Uses the same convention as the feedback and identity adapters, where false
                // marks the finished state.
                return new JsonPrimitive(false);
            default:
                return JsonNull.INSTANCE;
        }
    }

    @Override
    public SessionState.Intent.Game deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // Checked before getAsJsonPrimitive, which would otherwise throw IllegalStateException for
        // JSON null.
        if (json.isJsonNull()) {
            return null;
        }
        try {
            JsonPrimitive primitive = json.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                if (!json.getAsBoolean()) {
                    // Game was already played or declined
                    return SessionState.Intent.Game.ALREADY_PLAYED_OR_DECLINED;
                }
            } else if (primitive.isString() && DEFAULT_VALUE.equals(json.getAsString())) {
                return SessionState.Intent.Game.POSSIBLE;
            }
            // Reached by true, or by a string other than "default".
            throw new JsonParseException(
                    "game field: expected false boolean, "
                            + DEFAULT_VALUE
                            + " String or null, found "
                            + json.getClass()
            );
        } catch (IllegalStateException err) {
            // Objects and arrays fail getAsJsonPrimitive, and the error is wrapped so callers only
            // ever see JsonParseException.
            throw new JsonParseException(err);
        }
    }
}
