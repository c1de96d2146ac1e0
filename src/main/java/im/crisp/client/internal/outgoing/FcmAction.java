package im.crisp.client.internal.outgoing;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.BaseEvent;

/**
 * Outbound event of type "session:push:register", which registers the FCM push token of the
 * device for the session.
 */
public final class FcmAction extends BaseEvent {
    public static final String TYPE = "session:push:register";

    @SerializedName("token")
    @NonNull
    private final String token;

    public FcmAction(@NonNull String token) {
        // The token is sent as is, with no check for empty.
        type = TYPE;
        this.token = token;
    }
}
