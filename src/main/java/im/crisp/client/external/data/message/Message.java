/*
 * Immutable value for one chat message. Each field is bound to a JSON key by @SerializedName and
 * set only by the constructor, and each getter returns the stored reference. Type maps lowercase
 * JSON strings to its constants, while Origin uses its constant names as they stand.
 */
package im.crisp.client.external.data.message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.content.Content;

import java.util.Date;
import java.util.List;

/**
 * Represents a message sent or received in the chat.
 */
public final class Message {
    @SerializedName("content")
    @NonNull
    private final Content content;

    /**
     * Primitive, so a message parsed without "fingerprint" holds 0.
     */
    @SerializedName("fingerprint")
    private final long fingerprint;

    @SerializedName("origin")
    @Nullable
    private final Origin origin;

    @SerializedName("preview")
    @Nullable
    private final List<Preview> preview;

    @SerializedName("timestamp")
    @NonNull
    private final Date timestamp;

    @SerializedName("type")
    @NonNull
    private final Type type;

    /**
     * Defaults to false when the "read" key is absent from parsed JSON.
     */
    @SerializedName("read")
    private final boolean read;

    @SerializedName("user")
    @Nullable
    private final User user;

    public Message(@NonNull final Content pContent, final long pFingerprint,
                   @Nullable final Origin pOrigin, @Nullable final List<Preview> pPreview,
                   @NonNull final Date pTimestamp, @NonNull final Type pType, final boolean pRead,
                   @Nullable final User pUser) {
        content = pContent;
        fingerprint = pFingerprint;
        origin = pOrigin;
        preview = pPreview;
        timestamp = pTimestamp;
        type = pType;
        read = pRead;
        user = pUser;
    }

    @NonNull
    public Content getContent() {
        return content;
    }

    public long getFingerprint() {
        return fingerprint;
    }

    @Nullable
    public Origin getOrigin() {
        return origin;
    }

    @Nullable
    public List<Preview> getPreview() {
        return preview;
    }

    @NonNull
    public Date getTimestamp() {
        return timestamp;
    }

    @NonNull
    public Type getType() {
        return type;
    }

    public boolean isRead() {
        return read;
    }

    @Nullable
    public User getUser() {
        return user;
    }

    public enum Type {
        @SerializedName("text")
        TEXT,
        @SerializedName("file")
        FILE,
        @SerializedName("animation")
        ANIMATION,
        @SerializedName("audio")
        AUDIO,
        @SerializedName("picker")
        PICKER,
        @SerializedName("field")
        FIELD,
        @SerializedName("carousel")
        CAROUSEL,
    }

    /**
     * Where a message comes from: the chat, this device only, or a source named by a URN.
     */
    public enum Origin {
        CHAT,
        LOCAL,
        URN,
    }
}
