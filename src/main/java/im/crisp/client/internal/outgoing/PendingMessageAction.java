package im.crisp.client.internal.outgoing;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.event.BaseEvent;

/**
 * Outbound event of type "message:pending:send", which sends a message that was only stored
 * locally. These go out before the first visitor message, so the conversation keeps its order.
 */
public final class PendingMessageAction extends BaseEvent {
    public static final String TYPE = "message:pending:send";

    /**
     * The whole message, written by the ChatMessage adapters (text content as a plain string).
     */
    @SerializedName("message")
    @NonNull
    private final ChatMessage message;

    /**
     * Private so construction goes only through of(); it sets the inherited type so every instance
     * is tagged message:pending:send.
     */
    private PendingMessageAction(@NonNull ChatMessage message) {
        type = TYPE;
        this.message = message;
    }

    @NonNull
    public static PendingMessageAction of(@NonNull ChatMessage message) {
        // Wraps the given message as it is, so the cached ChatMessage itself is what gets
        // serialized.
        return new PendingMessageAction(message);
    }
}
