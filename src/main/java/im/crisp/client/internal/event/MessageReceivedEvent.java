/*
 * Represents a received message, built from the shared message fields and including the pending
 * flag. The event name is assigned after the base constructor returns. fromChatMessage copies
 * every field of a ChatMessage, including isPending, into a new event, which toChatMessage can
 * turn back into a ChatMessage.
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

public final class MessageReceivedEvent extends BaseMessageEvent {
    public final static String EVENT = "message:received";

    public MessageReceivedEvent(@NonNull MessageContent content, long fingerprint,
                                @NonNull ChatMessage.Sender sender, boolean isMe,
                                @NonNull ChatMessage.MessageOrigin origin,
                                @Nullable List<UrlPreview> preview, @NonNull Date timestamp,
                                @NonNull ChatMessage.ContentType type, boolean read,
                                @Nullable ChatUser user, boolean pending) {
        super(content, fingerprint, sender, isMe, origin, preview, timestamp, type, read, user, pending);
        // Assigned after super returns, as the base constructor's note requires.
        name = EVENT;
    }

    public static MessageReceivedEvent fromChatMessage(@NonNull ChatMessage msg) {
        // The arguments follow the constructor's order exactly. Several of them share the type
        // boolean, so a swap would still compile.
        return new MessageReceivedEvent(msg.getContent(), msg.getFingerprint(), msg.getSender(), msg.isMe(), msg.getOrigin(), msg.getPreview(),
                msg.getTimestamp(), msg.getType(), msg.isRead(), msg.getUser(), msg.isPending());
    }
}
