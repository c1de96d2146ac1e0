package im.crisp.client.internal.protocol;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonParseException;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.action.InboundAction;
import im.crisp.client.internal.json.GsonProvider;

import org.json.JSONObject;

/**
 * Turns the JSON payload of an inbound socket event into its {@link InboundAction} class, through
 * the shared Gson and its registered adapters.
 */
public final class EventParser {

    /**
     * Only static helpers live here, so the private constructor stops the class from being
     * instantiated.
     */
    private EventParser() {
    }

    /**
     * Parses a socket payload.
     *
     * @param json  The first argument of the socket event.
     * @param clazz The event class to build.
     * @return The parsed event, or {@code null} if the payload does not parse (a registered
     * deserializer may also return {@code null} itself).
     */
    @Nullable
    public static <T extends InboundAction> T parse(@NonNull JSONObject json, @NonNull Class<T> clazz) {
        try {
            // Goes through a JSON string, so Gson with its registered adapters builds the object,
            // not org.json.
            return GsonProvider.getGson().fromJson(json.toString(), clazz);
        } catch (JsonParseException e) {
            // Syntax errors are JsonParseException too and land here; any other runtime exception
            // from an adapter reaches the caller.
            Crisp.log(Logger.Level.ERROR, Crisp.TAG, clazz.getSimpleName() + ": " + json + "\n" + e.getLocalizedMessage() + " ignoring...");
            return null;
        }
    }
}
