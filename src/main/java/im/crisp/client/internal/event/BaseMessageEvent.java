/*
 * Holds the fields shared by sent and received message events and converts them into a
 * ChatMessage. Subclasses pass every value through one of the protected constructors and then set
 * their own event name. All fields are final, so an event cannot change once built. pending
 * carries no SerializedName key of its own, unlike the other fields.
 */
package im.crisp.client.internal.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.action.InboundAction;
import im.crisp.client.internal.form.MessageContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.ChatUser;
import im.crisp.client.internal.dto.UrlPreview;

import java.util.Date;
import java.util.List;

public abstract class BaseMessageEvent extends InboundAction {
    /**
     * Each annotation below uses one of these constants, so a JSON key name is defined in one
     * place.
     */
    public static final String CONTENT_KEY = "content";
    public static final String FINGERPRINT_KEY = "fingerprint";
    public static final String FROM_KEY = "from";
    public static final String IS_ME_KEY = "is_me";
    public static final String ORIGIN_KEY = "origin";
    public static final String PREVIEW_KEY = "preview";
    public static final String TIMESTAMP_KEY = "timestamp";
    public static final String TYPE_KEY = "type";
    public static final String READ_KEY = "read";
    public static final String USER_KEY = "user";

    @SerializedName(CONTENT_KEY)
    @NonNull
    private final MessageContent content;

    @SerializedName(FINGERPRINT_KEY)
    private final long fingerprint;

    @SerializedName(FROM_KEY)
    @NonNull
    private final ChatMessage.Sender sender;

    @SerializedName(IS_ME_KEY)
    private final boolean isMe;

    @SerializedName(ORIGIN_KEY)
    @NonNull
    private final ChatMessage.MessageOrigin origin;

    @SerializedName(PREVIEW_KEY)
    @Nullable
    private final List<UrlPreview> preview;

    @SerializedName(TIMESTAMP_KEY)
    @NonNull
    private final Date timestamp;

    @SerializedName(TYPE_KEY)
    @NonNull
    private final ChatMessage.ContentType type;

    @SerializedName(READ_KEY)
    private final boolean read;

    @SerializedName(USER_KEY)
    @Nullable
    private final ChatUser user;

    /**
     * Set by the eleven-argument constructor, or forced to false by the ten-argument one.
     */
    private final boolean pending;

    protected BaseMessageEvent(@NonNull MessageContent content, long fingerprint,
                               @NonNull ChatMessage.Sender sender, boolean isMe,
                               @NonNull ChatMessage.MessageOrigin origin,
                               @Nullable List<UrlPreview> preview, @NonNull Date timestamp,
                               @NonNull ChatMessage.ContentType type, boolean read,
                               @Nullable ChatUser user) {
        // Delegates with pending fixed at false, so events built through this constructor are
        // never pending.
        this(content, fingerprint, sender, isMe, origin, preview, timestamp, type, read, user, false);
    }

    /**
     * Subclasses set the name after this constructor returns, so it is not yet set while it runs.
     */
    protected BaseMessageEvent(@NonNull MessageContent content, long fingerprint,
                               @NonNull ChatMessage.Sender sender, boolean isMe,
                               @NonNull ChatMessage.MessageOrigin origin,
                               @Nullable List<UrlPreview> preview, @NonNull Date timestamp,
                               @NonNull ChatMessage.ContentType type, boolean read,
                               @Nullable ChatUser user, boolean pending) {
        super();
        this.content = content;
        this.fingerprint = fingerprint;
        this.sender = sender;
        this.isMe = isMe;
        this.origin = origin;
        this.preview = preview;
        this.timestamp = timestamp;
        this.type = type;
        this.read = read;
        this.user = user;
        this.pending = pending;
    }

    /**
     * Builds a new ChatMessage from every stored field in constructor order, with a fixed false
     * passed just before pending. The event's name is not part of the result.
     */
    public final ChatMessage toChatMessage() {
        return new ChatMessage(
                content, fingerprint, sender, isMe, origin, preview, timestamp, type, read,
                user, false, pending
        );
    }
}
