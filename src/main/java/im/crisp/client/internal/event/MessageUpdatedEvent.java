package im.crisp.client.internal.event;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.action.InboundAction;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.form.MessageContent;

/**
 * Inbound event replacing the content of a message. MessageUpdatedDeserializer builds it, taking
 * the content type from the cached message.
 */
public final class MessageUpdatedEvent extends InboundAction {
    public static final String EVENT = "message:updated";

    /**
     * Final and set only through the constructor, which both callers use.
     */
    @SerializedName("fingerprint")
    private final long fingerprint;

    @SerializedName("content")
    @NonNull
    private final MessageContent content;

    /**
     * content must not be null; the constructor does no check.
     */
    public MessageUpdatedEvent(long fingerprint, @NonNull MessageContent content) {
        name = EVENT;
        this.fingerprint = fingerprint;
        this.content = content;
    }

    /**
     * Builds the event replayed for a message that is already cached.
     */
    public static MessageUpdatedEvent fromChatMessage(@NonNull ChatMessage msg) {
        // The fingerprint and the content are taken from the cached message as they are, so the
        // replay matches what is stored.
        return new MessageUpdatedEvent(msg.getFingerprint(), msg.getContent());
    }

    public long getMessageId() { return fingerprint; }

    @NonNull
    public MessageContent getContent() { return content; }
}
