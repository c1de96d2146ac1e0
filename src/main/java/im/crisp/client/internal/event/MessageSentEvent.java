/*
 * Represents a sent message, built through the ten-argument base constructor, so pending is always
 * false. The event name is set right after the super call. fromChatMessage copies a ChatMessage's
 * fields but never reads isPending.
 */
package im.crisp.client.internal.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.internal.form.MessageContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.ChatUser;
import im.crisp.client.internal.dto.UrlPreview;

import java.util.Date;
import java.util.List;

public final class MessageSentEvent extends BaseMessageEvent {
    public final static String EVENT = "message:sent";

    public MessageSentEvent(@NonNull MessageContent content, long fingerprint,
                            @NonNull ChatMessage.Sender sender, boolean isMe,
                            @NonNull ChatMessage.MessageOrigin origin,
                            @Nullable List<UrlPreview> preview, @NonNull Date timestamp,
                            @NonNull ChatMessage.ContentType type, boolean read,
                            @Nullable ChatUser user) {
        super(content, fingerprint, sender, isMe, origin, preview, timestamp, type, read, user);
        name = EVENT;
    }

    /**
     * A pending message passed through here and back out through toChatMessage comes back with
     * pending set to false.
     */
    public static MessageSentEvent fromChatMessage(@NonNull ChatMessage msg) {
         return new MessageSentEvent(msg.getContent(), msg.getFingerprint(), msg.getSender(), msg.isMe(), msg.getOrigin(), msg.getPreview(),
                msg.getTimestamp(), msg.getType(), msg.isRead(), msg.getUser());
    }
}
