package im.crisp.client.internal.outgoing;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.event.BaseEvent;

import java.util.Collections;
import java.util.List;

/**
 * Outbound event of type "message:acknowledge:displayed", sent once a message from the socket has
 * been stored and shown to the visitor (a new message, or an update of one).
 */
public final class MessageAction extends BaseEvent {
    public static final String TYPE = "message:acknowledge:displayed";

    @SerializedName("fingerprints")
    @NonNull
    private final List<Long> fingerprints;

    public MessageAction(@NonNull ChatMessage message) {
        type = TYPE;
        // Each event acknowledges exactly one message. The fingerprint is boxed into an immutable
        // one-element list.
        this.fingerprints = Collections.singletonList(message.getFingerprint());
    }
}
