/*
 * Snapshots a ChatMessage into a flat outbound payload. The private constructor reads each field
 * from the message once, and the static factory is the only way to build an instance. Two getters
 * expose the content type and the content to outside code after construction.
 */
package im.crisp.client.internal.outgoing;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.event.BaseEvent;
import im.crisp.client.internal.form.MessageContent;

import java.util.Date;

/**
 * Outbound event of type "message:send", which sends a visitor message. The server echoes it with
 * message:sent and the same fingerprint.
 * <p>
 * TextMessageAdapter is registered for this class and writes a text content as a plain string.
 */
public final class MessageEvent extends BaseEvent {
    public static final String TYPE = "message:send";

    @SerializedName("session_id")
    @NonNull
    private final String sessionId;

    /**
     * A primitive long, so Gson writes it even when its value is zero.
     */
    @SerializedName("fingerprint")
    private final long fingerprint;

    @SerializedName("from")
    @NonNull
    private final ChatMessage.Sender from;

    @SerializedName("origin")
    @NonNull
    private final ChatMessage.MessageOrigin origin;

    /**
     * Holds the message's content type under the JSON key "type". getContentType reads it back.
     */
    @SerializedName("type")
    @NonNull
    private final ChatMessage.ContentType contentType;

    @SerializedName("content")
    @NonNull
    private final MessageContent content;

    @SerializedName("timestamp")
    @NonNull
    private final Date timestamp;

    /**
     * Each value is read from the message here, once. Reassigning the message's own fields
     * afterwards does not change this event.
     */
    private MessageEvent(@NonNull ChatMessage message, @NonNull String sessionId) {
        type = TYPE;
        this.sessionId = sessionId;
        this.fingerprint = message.getFingerprint();
        this.from = message.getSender();
        this.origin = message.getOrigin();
        this.contentType = message.getType();
        this.content = message.getContent();
        this.timestamp = message.getTimestamp();
    }

    /**
     * The only public way to build an instance. It passes both arguments straight to the
     * constructor.
     */
    @NonNull
    public static MessageEvent of(@NonNull ChatMessage message, @NonNull String sessionId) {
        return new MessageEvent(message, sessionId);
    }

    @NonNull
    public ChatMessage.ContentType getContentType() {
        return contentType;
    }

    @NonNull
    public MessageContent getContent() {
        return content;
    }
}
