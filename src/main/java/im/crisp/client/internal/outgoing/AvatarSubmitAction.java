package im.crisp.client.internal.outgoing;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.BaseEvent;

import java.net.URL;

/**
 * Outbound event of type "session:avatar:set", which sets the visitor avatar URL.
 */
public final class AvatarSubmitAction extends BaseEvent {
    public static final String TYPE = "session:avatar:set";

    @SerializedName("avatar")
    @NonNull
    private final URL avatar;

    /**
     * The URL is sent as given, with no check that it can be reached.
     */
    public AvatarSubmitAction(@NonNull URL avatar) {
        type = TYPE;
        this.avatar = avatar;
    }
}
