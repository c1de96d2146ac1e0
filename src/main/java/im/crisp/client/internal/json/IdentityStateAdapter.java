/*
 * Maps the identity intent to and from its wire form: UNDECIDED is "default", EMAIL is "email",
 * PHONE is "phone" and PROVIDED_OR_NOT_REQUIRED is boolean false. deserialize reverses that table
 * exactly. True, any other string and values that are not primitives raise JsonParseException.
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
 * Handles (de)serialization of {@link SessionState.Intent.Identity} from/to {@link JsonElement}
 * using a custom logic.
 */
public final class IdentityStateAdapter
        implements JsonSerializer<SessionState.Intent.Identity>,
                JsonDeserializer<SessionState.Intent.Identity> {

    /**
     * The wire name "default" stands for UNDECIDED; there is no constant named DEFAULT here.
     */
    private static final String DEFAULT_VALUE = "default";
    private static final String EMAIL_VALUE = "email";
    private static final String PHONE_VALUE = "phone";

    @Override
    public JsonElement serialize(SessionState.Intent.Identity src, Type typeOfSrc, JsonSerializationContext context) {
        switch (src) {
            case UNDECIDED:
                return new JsonPrimitive(DEFAULT_VALUE);
            case EMAIL:
                return new JsonPrimitive(EMAIL_VALUE);
            case PHONE:
                return new JsonPrimitive(PHONE_VALUE);
            case PROVIDED_OR_NOT_REQUIRED:
                return new JsonPrimitive(false);
            // Only a constant outside the four above is written as JSON null.
            default:
                return JsonNull.INSTANCE;
        }
    }

    @Override
    public SessionState.Intent.Identity deserialize(
            JsonElement json,
            Type typeOfT,
            JsonDeserializationContext context
    ) throws JsonParseException {
        try {
            JsonPrimitive primitive = json.getAsJsonPrimitive();
            String value;
            if (primitive.isBoolean()) {
                // Only false has a meaning; true drops through to the exception.
                if (!json.getAsBoolean()) {
                    return SessionState.Intent.Identity.PROVIDED_OR_NOT_REQUIRED;
                }
            } else if (primitive.isString()) {
                value = json.getAsString();
                // Matching is exact and case-sensitive, so "email" returns EMAIL while "Email"
                // fails.
                switch (value) {
                    case DEFAULT_VALUE:
                        return SessionState.Intent.Identity.UNDECIDED;
                    case EMAIL_VALUE:
                        return SessionState.Intent.Identity.EMAIL;
                    case PHONE_VALUE:
                        return SessionState.Intent.Identity.PHONE;
                }
            }
            throw new JsonParseException(
                    "identity field: expected false boolean or String, found "
                            + json.getClass()
            );
        } catch (IllegalStateException err) {
            // Objects, arrays and JSON null make getAsJsonPrimitive throw IllegalStateException,
            // which is wrapped here as JsonParseException.
            throw new JsonParseException(err);
        }
    }
}
