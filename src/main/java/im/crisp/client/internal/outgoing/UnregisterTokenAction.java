package im.crisp.client.internal.outgoing;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.BaseEvent;

/**
 * Outbound event of type "session:push:unregister", which unregisters a push token, e.g. the one
 * left from a previous session.
 */
public final class UnregisterTokenAction extends BaseEvent {
    public static final String TYPE = "session:push:unregister";

    @SerializedName("token")
    @NonNull
    private final String token;

    /**
     * Sets the inherited type to TYPE; the given token is sent unchanged under the token key.
     */
    public UnregisterTokenAction(@NonNull String token) {
        type = TYPE;
        this.token = token;
    }
}
