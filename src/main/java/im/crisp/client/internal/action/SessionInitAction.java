package im.crisp.client.internal.action;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.BaseEvent;

/**
 * Outbound event of type "session:create", which asks the server for a new session. The server
 * answers with session:created.
 */
public final class SessionInitAction extends BaseEvent {
    public static final String TYPE = "session:create";

    /**
     * User token set by the app, left out of the payload when null.
     */
    @SerializedName("token")
    @Nullable
    private final String token;

    public SessionInitAction(@Nullable String token) {
        // Set here for every instance, so this event cannot be built with another type.
        type = TYPE;
        this.token = token;
    }
}
