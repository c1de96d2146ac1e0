package im.crisp.client.internal.event;

import androidx.annotation.NonNull;

import im.crisp.client.internal.json.GsonProvider;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every outbound socket action: the wire name is held in {@link #type} and the payload is
 * the Gson JSON of the subclass fields.
 * <p>
 * Not Serializable: a Serializable subclass gets {@link #type} back only if it sets it again
 * itself, because Java deserialization runs this class's no-arg constructor.
 */
public abstract class BaseEvent {

    /**
     * Socket event name, set by each subclass. Transient, so Gson leaves it out of the payload;
     * the name already travels as the emitted event.
     */
    protected transient String type;

    /**
     * type stays null until the subclass constructor sets it.
     */
    protected BaseEvent() {
    }

    /**
     * Gets the socket event name this action is emitted under.
     *
     * @return The event name.
     */
    public String getName() {
        // Null for a subclass that never sets type.
        return type;
    }

    /**
     * Builds the payload sent with the event, from the Gson JSON of the runtime class, so
     * adapters registered for a subclass (e.g. MessageEvent) apply.
     *
     * @return The payload object.
     */
    @NonNull
    public JSONObject toJson() {
        try {
            // toJson(Object) serializes using the runtime class, so subclass fields are included.
            return new JSONObject(GsonProvider.getGson().toJson(this));
        } catch (JSONException e) {
            // Gson writes an object for every subclass, so this is not expected to happen.
            return new JSONObject();
        }
    }

    /**
     * Gets the payload as pretty-printed JSON, for debug logs.
     *
     * @return The pretty-printed payload.
     */
    @NonNull
    public String toLogString() {
        // Same payload as toJson, indented; type is left out here too.
        return GsonProvider.getPrettyGson().toJson(this);
    }
}
