package im.crisp.client.internal.action;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.Logger;
import im.crisp.client.internal.json.GsonProvider;

/**
 * Base of every inbound socket event. Subclasses set {@link #name} to their event name in a
 * constructor or an instance initializer, which Gson runs through the no-arg constructor.
 * <p>
 * Not Serializable: Serializable subclasses restore {@link #name} and {@link #logLevel} by hand in
 * readObject.
 */
public abstract class InboundAction {

    /**
     * Event name. Transient, so Gson neither reads it from the payload nor writes it.
     */
    protected transient String name;

    /**
     * Log level of this event. Transient, so a parsed copy keeps the default set here.
     */
    protected transient Logger.Level logLevel = Logger.Level.INFO;

    /**
     * Error code sent by the server in the payload, e.g. "invalid_session" or
     * "email:invalid_format" on session:error.
     */
    @SerializedName("error")
    @Nullable
    private String error;

    /**
     * Gson and subclasses use this. name stays null until a subclass sets it.
     */
    protected InboundAction() {
    }

    /**
     * Gets the socket event name.
     *
     * @return The event name.
     */
    public String getName() {
        // Null if the subclass never set it.
        return name;
    }

    /**
     * Gets the error code the payload carried, if any. A non-null value sends the event down the
     * socket error path, whatever its name.
     *
     * @return The error code, or {@code null} if none was sent.
     */
    @Nullable
    public String getError() {
        // Null when the payload had no "error" key.
        return error;
    }

    /**
     * Gets the event as pretty-printed JSON, for debug logs.
     *
     * @return The pretty-printed event.
     */
    @NonNull
    public String toLogString() {
        // Transient fields are skipped, so the log shows the payload fields but not name or
        // logLevel.
        return GsonProvider.getPrettyGson().toJson(this);
    }
}
