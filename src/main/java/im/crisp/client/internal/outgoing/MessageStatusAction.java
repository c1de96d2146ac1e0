package im.crisp.client.internal.outgoing;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.event.BaseEvent;

/**
 * Outbound event of type "message:local:show", which tells the server about a message the app
 * showed locally, so that it becomes part of the conversation.
 */
public final class MessageStatusAction extends BaseEvent {
    public static final String TYPE = "message:local:show";

    /**
     * The whole message, written by the ChatMessage adapters (text content as a plain string).
     */
    @SerializedName("message")
    @NonNull
    private final ChatMessage message;

    /**
     * The constructor is private, so instances come from of(). The message is referenced, not
     * copied, so changes made before serialization are sent.
     */
    private MessageStatusAction(@NonNull ChatMessage message) {
        type = TYPE;
        this.message = message;
    }

    @NonNull
    public static MessageStatusAction of(@NonNull ChatMessage message) {
        return new MessageStatusAction(message);
    }
}
