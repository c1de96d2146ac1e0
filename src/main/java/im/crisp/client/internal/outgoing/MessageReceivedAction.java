package im.crisp.client.internal.outgoing;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.event.BaseEvent;

import java.util.Collections;
import java.util.List;

/**
 * Outbound event of type "message:acknowledge:received", the receipt of an incoming message,
 * sent as soon as message:received arrives.
 */
public final class MessageReceivedAction extends BaseEvent {
    public static final String TYPE = "message:acknowledge:received";

    @SerializedName("fingerprints")
    @NonNull
    private final List<Long> fingerprints;

    public MessageReceivedAction(@NonNull ChatMessage message) {
        type = TYPE;
        // Each event acknowledges exactly one message. The fingerprint is boxed into an immutable
        // one-element list.
        this.fingerprints = Collections.singletonList(message.getFingerprint());
    }
}
