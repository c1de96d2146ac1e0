/*
 * Provides the createMessage hook through which the inherited message deserializer turns the
 * parsed fields into a MessageReceivedEvent instead of a ChatMessage. GsonProvider registers it
 * for that event type, so every Gson it hands out decodes received messages through this class.
 */
package im.crisp.client.internal.json;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.ChatUser;
import im.crisp.client.internal.dto.UrlPreview;
import im.crisp.client.internal.event.MessageReceivedEvent;
import im.crisp.client.internal.form.MessageContent;

import java.util.Date;
import java.util.List;

/**
 * Handles deserialization of {@link MessageReceivedEvent} from JSON.
 */
public final class MessageReceivedAdapter extends AbstractMessageDeserializer<MessageReceivedEvent> {

    public MessageReceivedAdapter() {
        // The inherited logPrefix holds the event name here, whereas ChatMessageAdapter puts a
        // class name in the same field.
        this.logPrefix = MessageReceivedEvent.EVENT;
    }

    @Override
    protected MessageReceivedEvent createMessage(
            @NonNull
            MessageContent content, long fingerprint,
            @NonNull
            ChatMessage.Sender from,
            boolean isMe,
            @NonNull
            ChatMessage.MessageOrigin origin,
            @Nullable
            List<UrlPreview> previews,
            @NonNull
            Date timestamp,
            @NonNull
            ChatMessage.ContentType type,
            boolean read,
            @Nullable
            ChatUser user,
            boolean removed,
            boolean automated
    ) {
        // The removed flag is not passed to the event, so it is dropped for received messages.
        // The automated flag is kept.
        return new MessageReceivedEvent(
                content,
                fingerprint,
                from,
                isMe,
                origin,
                previews,
                timestamp,
                type,
                read,
                user,
                automated);
    }
}
