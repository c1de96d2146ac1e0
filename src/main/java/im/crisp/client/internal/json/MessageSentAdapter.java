/*
 * Provides the createMessage hook through which the inherited message deserializer turns the
 * parsed fields into a MessageSentEvent. GsonProvider registers it for that event type, so every
 * Gson it hands out decodes sent messages through this class.
 */
package im.crisp.client.internal.json;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.ChatUser;
import im.crisp.client.internal.dto.UrlPreview;
import im.crisp.client.internal.event.MessageSentEvent;
import im.crisp.client.internal.form.MessageContent;

import java.util.Date;
import java.util.List;

/**
 * Handles deserialization of {@link MessageSentEvent} from JSON.
 */
public final class MessageSentAdapter extends AbstractMessageDeserializer<MessageSentEvent> {

    public MessageSentAdapter() {
        // The inherited logPrefix holds the event name here, whereas ChatMessageAdapter puts a
        // class name in the same field.
        this.logPrefix = MessageSentEvent.EVENT;
    }

    @Override
    protected MessageSentEvent createMessage(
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
        // Both removed and automated are not passed to the event, so neither survives into a sent
        // message event.
        return new MessageSentEvent(
                content,
                fingerprint,
                from,
                isMe,
                origin,
                previews,
                timestamp,
                type,
                read,
                user);
    }
}
