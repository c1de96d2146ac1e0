/*
 * Maps the feedback intent to and from its wire form. Three constants travel as fixed strings and
 * IGNORE travels as boolean false, and deserialize reverses exactly that table. Any other input
 * ends in JsonParseException: true, an unknown or differently cased string, or a value that is not
 * a primitive.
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
 * Handles (de)serialization of {@link SessionState.Intent.Feedback} from/to {@link JsonElement}
 * using a custom logic.
 */
public final class FeedbackStateAdapter
        implements JsonSerializer<SessionState.Intent.Feedback>, JsonDeserializer<SessionState.Intent.Feedback> {

    private static final String DEFAULT_VALUE = "default";
    private static final String RATE_VALUE = "rate";
    /**
     * IGNORE is written as a boolean rather than a string, and the same constant is also placed
     * into the error text.
     */
    private static final boolean IGNORE_VALUE = false;
    private static final String SUBMITTED_VALUE = "submitted";

    @Override
    public JsonElement serialize(SessionState.Intent.Feedback src, Type typeOfSrc, JsonSerializationContext context) {
        switch (src) {
            case DEFAULT:
                return new JsonPrimitive(DEFAULT_VALUE);
            case RATE:
                return new JsonPrimitive(RATE_VALUE);
            case SUBMITTED:
                return new JsonPrimitive(SUBMITTED_VALUE);
            case IGNORE:
                return new JsonPrimitive(IGNORE_VALUE);
            // Only a constant not listed above reaches this branch, and it is written as JSON
            // null.
            default:
                return JsonNull.INSTANCE;
        }
    }

    @Override
    public SessionState.Intent.Feedback deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        try {
            JsonPrimitive primitive = json.getAsJsonPrimitive();
            String value;
            if (primitive.isBoolean()) {
                // True falls through to the exception below, because only false has a meaning
                // here.
                if (!json.getAsBoolean()) {
                    return SessionState.Intent.Feedback.IGNORE;
                }
            } else if (primitive.isString()) {
                value = json.getAsString();
                switch (value) {
                    case DEFAULT_VALUE:
                        return SessionState.Intent.Feedback.DEFAULT;
                    case RATE_VALUE:
                        return SessionState.Intent.Feedback.RATE;
                    case SUBMITTED_VALUE:
                        return SessionState.Intent.Feedback.SUBMITTED;
                }
            }
            // For example, "rate" returns RATE, while "Rate" or true end up here.
            throw new JsonParseException(
                    "feedback field: expected "
                            + IGNORE_VALUE
                            + " boolean or String, found "
                            + json.getClass()
            );
        } catch (IllegalStateException err) {
            // getAsJsonPrimitive throws IllegalStateException for objects, arrays and JSON null.
            // Wrapping it keeps every failure of this method to the single JsonParseException
            // type.
            throw new JsonParseException(err);
        }
    }
}
