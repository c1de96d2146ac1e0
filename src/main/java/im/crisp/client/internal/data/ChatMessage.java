/*
 * Models one chat message and builds each kind the chat shows: visitor messages tied to the cached
 * session, operator messages, and local-only rows with fixed ids from DeviceUtils (welcome,
 * contact request, typing row, game, feedback and notification prompts). Factories read the
 * session from ChatCache and the context from Crisp, and return null when either is missing. Java
 * serialization stores the whole object as one Gson JSON string and reads it back through a parsed
 * instance whose fields are copied. Delivery, streak and read-mark state is set through setters
 * and carried over by mergeWith. ContentType maps each content class to its type in both
 * directions.
 */
package im.crisp.client.internal.data;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.external.data.message.Message;
import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.external.notification.CrispNotificationClient;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.dto.UrlPreview;
import im.crisp.client.internal.form.AnimationMessage;
import im.crisp.client.internal.form.AudioMessage;
import im.crisp.client.internal.form.CarouselMessage;
import im.crisp.client.internal.form.FieldMessage;
import im.crisp.client.internal.form.FileMessage;
import im.crisp.client.internal.form.MessageContent;
import im.crisp.client.internal.form.PickerField;
import im.crisp.client.internal.form.TextMessage;
import im.crisp.client.internal.json.GsonProvider;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.util.DeviceUtils;
import im.crisp.client.internal.util.ThemeResources;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Chat message, as received from the socket, created locally or read from the cache. Serializable
 * through Java serialization, with its state stored as a single JSON string; the fields without a
 * protocol key are the local state that ChatMessageAdapter reads back.
 */
public final class ChatMessage implements Serializable {

    /**
     * Java serialization checks this value, but the stream holds only the JSON string written by
     * writeObject, so changes to fields are handled by Gson rather than by the stream layout.
     */
    static final long serialVersionUID = 1L;

    /**
     * The anonymous TypeToken subclass keeps the generic element type at runtime, so Gson can
     * parse a list of UrlPreview entries instead of untyped maps.
     */
    public static final Type PREVIEW_LIST_TYPE = new TypeToken<List<UrlPreview>>() {
    }.getType();

    /**
     * Its concrete class decides type: the factories look the class up in
     * ContentType.CLASS_TO_TYPE, so a TextMessage gives TEXT.
     */
    @SerializedName("content")
    @NonNull
    private MessageContent content;

    /**
     * Also the message id.
     */
    @SerializedName("fingerprint")
    private long fingerprint;

    /**
     * Visitor messages get VISITOR; operator messages and all local rows built here get OPERATOR.
     */
    @SerializedName("from")
    @NonNull
    private Sender from;

    /**
     * True only for messages built by createVisitorMessage here; hasAuthor, isIncoming and
     * isMarkableAsRead all turn on it.
     */
    @SerializedName("is_me")
    private boolean isMe;

    @SerializedName("origin")
    @NonNull
    private MessageOrigin origin;

    /**
     * Null for every message built by the factories here; toExternalMessage passes it on to
     * UrlPreview.toPreviews.
     */
    @SerializedName("preview")
    @Nullable
    private List<UrlPreview> preview;

    /**
     * Timestamp the message was created with.
     */
    @SerializedName("timestamp")
    @NonNull
    private Date timestamp;

    /**
     * Stored by its JSON name next to content; getText casts content to TextMessage whatever this
     * says.
     */
    @SerializedName("type")
    @NonNull
    private ContentType type;

    /**
     * Local rows start true, so isMarkableAsRead is false for them.
     */
    @SerializedName("read")
    private boolean read;

    @SerializedName("user")
    @Nullable
    private ChatUser user;

    @SerializedName("removed")
    private boolean removed;

    @SerializedName("automated")
    private boolean automated;

    /**
     * Timestamp the message is sorted and timed out by; starts as the creation timestamp and is
     * renewed when the message is sent again.
     */
    @SerializedName("sendTimestamp")
    @NonNull
    private Date sendTimestamp;

    /**
     * Set true by createVisitorMessage and cleared through setDelivering, setPending or
     * setSending; isSent and isDelivered both read it.
     */
    @SerializedName("delivering")
    private boolean delivering;

    /**
     * Written by setDelivered with the inverse of its argument, and by setFailed and
     * setDeliveryFailed directly.
     */
    @SerializedName("deliveryFailed")
    private boolean deliveryFailed;

    /**
     * Grouping flags written through the setters and carried over by mergeWith, so another
     * instance of the same message keeps the same layout.
     */
    @SerializedName("isFirstMessageStreak")
    private boolean isFirstMessageStreak;

    @SerializedName("isLastMessageStreak")
    private boolean isLastMessageStreak;

    /**
     * Read back through isLastRead and written through setLastRead or setDisplayReadMark.
     */
    @SerializedName("displayReadMark")
    private boolean displayReadMark;

    /**
     * readObject does not copy it, so a message read back through Java serialization has it false;
     * mergeWith is the only method here that carries it over.
     */
    private transient boolean showTimestamp;

    /**
     * The delivery, streak and read-mark flags start false; only createVisitorMessage turns
     * delivering on after construction.
     */
    public ChatMessage(@NonNull MessageContent content, long fingerprint, @NonNull Sender from,
                       boolean isMe, @NonNull MessageOrigin origin,
                       @Nullable List<UrlPreview> preview, @NonNull Date timestamp,
                       @NonNull ContentType type, boolean read, @Nullable ChatUser user,
                       boolean removed, boolean automated) {
        this.content = content;
        this.fingerprint = fingerprint;
        this.from = from;
        this.isMe = isMe;
        this.origin = origin;
        this.preview = preview;
        this.timestamp = timestamp;
        this.type = type;
        this.read = read;
        this.user = user;
        this.removed = removed;
        this.automated = automated;
        // Both fields start on the same Date; setTimestamp replaces the reference rather than
        // changing the Date, so the creation timestamp stays as it was.
        this.sendTimestamp = timestamp;
    }

    // region Factories

    /**
     * Creates a visitor message to send in the current session. Returns null when no session is
     * cached.
     */
    @Nullable
    public static ChatMessage create(@NonNull MessageContent content) {
        // Without a joined session there is no visitor identity to put on the message.
        SessionJoinedEvent session = ChatCache.getInstance().getSession();
        if (session == null) {
            return null;
        }

        // The visitor is the session itself: its id, nickname and avatar.
        ChatUser visitor = new ChatUser(session.getSessionId(), session.getNickname(), session.getAvatar());
        return createVisitorMessage(content, visitor);
    }

    /**
     * Creates a visitor message that is not tied to the cached session.
     */
    @NonNull
    public static ChatMessage createVisitorMessage(@NonNull MessageContent content) {
        // A participant with no name and no avatar stands in for the visitor.
        return createVisitorMessage(content, new ChatUser(ChatUser.UserType.PARTICIPANT, null, null));
    }

    @NonNull
    public static ChatMessage createOperatorMessage(@NonNull MessageContent content, boolean read) {
        return createOperatorMessage(content, read, null);
    }

    /**
     * Without an operator, the message comes from the website.
     */
    @NonNull
    public static ChatMessage createOperatorMessage(@NonNull MessageContent content, boolean read,
                                                    @Nullable Operator operator) {
        // One Date gives both the id and the timestamp, so the id made by createTimestampId
        // matches the creation time.
        Date now = new Date();
        ChatUser user = operator != null ? ChatUser.fromOperator(operator) : ChatUser.forWebsite();
        return new ChatMessage(content, DeviceUtils.createTimestampId(now), Sender.OPERATOR, false,
                new MessageOrigin(MessageOrigin.OriginType.CHAT), null, now,
                ContentType.CLASS_TO_TYPE.get(content.getClass()), read, user, false, false);
    }

    /**
     * Copies the list, leaving out the entries the message deserializers gave as null.
     */
    @NonNull
    public static List<ChatMessage> copyList(@NonNull List<ChatMessage> messages) {
        // Sized for the input; with null entries the copy is shorter, e.g. [a, null, b] gives [a,
        // b].
        List<ChatMessage> copy = new ArrayList<>(messages.size());
        for (ChatMessage message : messages) {
            if (message != null) {
                copy.add(message);
            }
        }
        return copy;
    }

    @NonNull
    public static List<ChatMessage> prepare(@NonNull List<ChatMessage> messages) {
        // Gives the same result as copyList: a new list without the null entries, leaving the
        // input unchanged.
        return copyList(messages);
    }

    /**
     * Creates a local message shown as sent by the operator. Returns null when the content cannot
     * be converted.
     *
     * @param operator Author, or null for the website
     */
    @Nullable
    public static ChatMessage fromContent(@NonNull Content content, @Nullable ChatUser operator) {
        MessageContent messageContent;
        try {
            // Conversion fails in two ways: an IllegalArgumentException, logged at ERROR with its
            // message, or a null result, returned without logging.
            messageContent = MessageContent.fromContent(content);
        } catch (IllegalArgumentException e) {
            Crisp.log(Logger.Level.ERROR, Crisp.TAG, e.getMessage());
            return null;
        }
        if (messageContent == null) {
            return null;
        }

        Date now = new Date();
        // Without an author the website stands as sender, as in createOperatorMessage.
        return createLocalMessage(DeviceUtils.createTimestampId(now), messageContent, now,
                operator != null ? operator : ChatUser.forWebsite());
    }

    @Nullable
    public static ChatMessage fromAnimation(@NonNull AnimationMessage animation) {
        // Goes through create, so the animation becomes a pending visitor message, or null without
        // a session.
        return create(animation);
    }

    /**
     * Creates the welcome message, always shown first.
     */
    @Nullable
    public static ChatMessage createFirstMessage() {
        // The welcome text comes from theme strings, which need a context.
        Context context = Crisp.getContext();
        if (context == null) {
            return null;
        }

        TextMessage welcome = new TextMessage(ThemeResources.ThemeStrings.getWelcomeChatText(context));
        // DeviceUtils.minDate becomes the send timestamp too, the value getTimestamp returns.
        return createLocalMessage(DeviceUtils.firstMessageId, welcome, DeviceUtils.minDate, ChatUser.forWebsite());
    }

    /**
     * Creates the contact request, only while the visitor identity is required.
     */
    @Nullable
    public static ChatMessage createContactRequest() {
        return createContactPrompt(false);
    }

    /**
     * Creates the contact request.
     *
     * @param force Create it even when the visitor identity is not required
     * @return Null without a session, or when the settings do not allow identification
     */
    @Nullable
    public static ChatMessage createContactPrompt(boolean force) {
        SessionJoinedEvent session = ChatCache.getInstance().getSession();
        // Without a session the result is null even when forced; with one, force skips only the
        // identity check.
        if (session == null || (!force && !session.isIdentityRequired())) {
            return null;
        }

        // The picker is built from the identity settings of the session and is null when they give
        // none.
        PickerField picker = PickerField.fromSettings(session.getState().getIdentity());
        if (picker == null) {
            return null;
        }

        // Every contact request shares contactRequestId, so two of them carry the same id.
        return createLocalMessage(DeviceUtils.contactRequestId, picker, new Date(), ChatUser.forWebsite());
    }

    /**
     * Creates the typing row, always shown last, authored by the last operator if any.
     */
    @NonNull
    public static ChatMessage createComposeMessage() {
        SessionJoinedEvent session = ChatCache.getInstance().getSession();
        // Without a session or operator the user is null, so hasAuthor is false for the typing
        // row.
        ChatUser operator = session != null ? session.getState().getOperator() : null;
        // DeviceUtils.maxDate as timestamp and empty text mark this as the row shown after all
        // others.
        return createLocalMessage(DeviceUtils.composeMessageId, new TextMessage(""), DeviceUtils.maxDate, operator);
    }

    @Nullable
    public static ChatMessage createGameRequest() {
        Context context = Crisp.getContext();
        if (context == null) {
            return null;
        }

        // Built from string resources of the context, so there is nothing to show without one.
        return createLocalMessage(DeviceUtils.gameRequestId, PickerField.createGamePicker(context),
                new Date(), ChatUser.forWebsite());
    }

    @Nullable
    public static ChatMessage createFeedbackMessage() {
        Context context = Crisp.getContext();
        if (context == null) {
            return null;
        }

        // The rating picker also needs the context for its labels, hence the null check above.
        return createLocalMessage(DeviceUtils.feedbackMessageId, PickerField.createRatePicker(context),
                new Date(), ChatUser.forWebsite());
    }

    @Nullable
    public static ChatMessage createFeedbackSubmittedMessage() {
        Context context = Crisp.getContext();
        if (context == null) {
            return null;
        }

        // The confirmation shown once feedback is given has its own fixed id, feedbackSubmittedId.
        TextMessage submitted = new TextMessage(ThemeResources.ThemeStrings.getFeedbackSubmitted(context));
        return createLocalMessage(DeviceUtils.feedbackSubmittedId, submitted, new Date(), ChatUser.forWebsite());
    }

    /**
     * Creates the notification prompt. Returns null when notifications are disabled or the
     * visitor already replied to the permission request.
     */
    @Nullable
    public static ChatMessage createNotificationMessage() {
        Context context = Crisp.getContext();
        ChatCache cache = ChatCache.getInstance();
        // Any of the three blocks the prompt: no context, notifications turned off in the cache,
        // or a permission status of REPLIED.
        if (context == null
                || !cache.isNotificationEnabled()
                || cache.getNotificationStatus() == CrispNotificationClient.PermissionStatus.REPLIED) {
            return null;
        }

        // The prompt carries notificationMessageId, shared by every notification prompt.
        return createLocalMessage(DeviceUtils.notificationMessageId, PickerField.createNotificationAsk(context),
                new Date(), ChatUser.forWebsite());
    }

    @NonNull
    private static ChatMessage createVisitorMessage(@NonNull MessageContent content,
                                                    @NonNull ChatUser visitor) {
        Date now = new Date();
        // A visitor message is not yet read, has no preview, and is authored by the visitor given.
        ChatMessage message = new ChatMessage(content, DeviceUtils.createTimestampId(now),
                Sender.VISITOR, true, new MessageOrigin(MessageOrigin.OriginType.CHAT), null,
                now, ContentType.CLASS_TO_TYPE.get(content.getClass()), false, visitor, false, false);
        // Stays pending until the socket acknowledges it.
        message.delivering = true;
        return message;
    }

    /**
     * Local messages are kept on this device only and start read.
     */
    @NonNull
    private static ChatMessage createLocalMessage(long id, @NonNull MessageContent content,
                                                  @NonNull Date timestamp, @Nullable ChatUser user) {
        // Local rows are authored as OPERATOR with isMe false and LOCAL origin, and start read, so
        // they never count as unread.
        return new ChatMessage(content, id, Sender.OPERATOR, false,
                new MessageOrigin(MessageOrigin.OriginType.LOCAL), null, timestamp,
                ContentType.CLASS_TO_TYPE.get(content.getClass()), true, user, false, false);
    }

    // endregion

    // region Serialization

    private void writeObject(ObjectOutputStream out) throws IOException {
        // writeUTF takes at most 65535 bytes of modified UTF-8; a longer JSON makes it throw
        // UTFDataFormatException, an IOException.
        String json = GsonProvider.getGson().toJson(this);
        out.writeUTF(json);
    }

    private void readObject(ObjectInputStream in) throws IOException, JsonParseException {
        // Java cannot replace this instance, so the JSON is parsed into a second one and its
        // fields are copied one by one; a new persisted field must be added to this list too or it
        // is lost on read.
        String json = in.readUTF();
        // A malformed string makes Gson throw a JsonParseException out of readObject.
        ChatMessage message = GsonProvider.getGson().fromJson(json, ChatMessage.class);
        this.content = message.content;
        this.fingerprint = message.fingerprint;
        this.from = message.from;
        this.isMe = message.isMe;
        this.origin = message.origin;
        this.preview = message.preview;
        this.timestamp = message.timestamp;
        this.type = message.type;
        this.read = message.read;
        this.user = message.user;
        this.removed = message.removed;
        this.automated = message.automated;
        this.sendTimestamp = message.sendTimestamp;
        this.delivering = message.delivering;
        this.deliveryFailed = message.deliveryFailed;
        this.isFirstMessageStreak = message.isFirstMessageStreak;
        this.isLastMessageStreak = message.isLastMessageStreak;
        this.displayReadMark = message.displayReadMark;
    }

    // endregion

    // region Getters and setters

    public long getId() {
        // The fingerprint doubles as the id; getFingerprint and getMessageId return the same
        // value.
        return fingerprint;
    }

    public long getFingerprint() {
        return getId();
    }

    public long getMessageId() {
        return getId();
    }

    @NonNull
    public MessageContent getContent() {
        return content;
    }

    public void setContent(@NonNull MessageContent content) {
        this.content = content;
    }

    @NonNull
    public ContentType getType() {
        return type;
    }

    @NonNull
    public ContentType getContentType() {
        return getType();
    }

    @NonNull
    public MessageOrigin getOrigin() {
        return origin;
    }

    @NonNull
    public MessageOrigin getDirection() {
        return getOrigin();
    }

    @NonNull
    public Sender getSender() {
        return from;
    }

    @Nullable
    public List<UrlPreview> getPreview() {
        return preview;
    }

    @NonNull
    public Date getTimestamp() {
        // Returns the send timestamp, not the creation one, so a message given a new time by
        // setTimestamp sorts and exports by that time.
        return sendTimestamp;
    }

    public void setTimestamp(@NonNull Date timestamp) {
        this.sendTimestamp = timestamp;
    }

    @Nullable
    public ChatUser getUser() {
        return user;
    }

    @Nullable
    public ChatUser getAuthor() {
        return getUser();
    }

    /**
     * Only messages not sent by the visitor have an author to show.
     */
    public boolean hasAuthor() {
        // The visitor's own messages never report an author, even when user is set.
        return !isMe && user != null;
    }

    /**
     * Only for text messages.
     */
    @NonNull
    public String getText() {
        // Throws ClassCastException for any content that is not a TextMessage.
        return ((TextMessage) content).getText();
    }

    public boolean isMe() {
        return isMe;
    }

    public boolean isFromUser() {
        return isMe();
    }

    public boolean isUser() {
        return isMe();
    }

    /**
     * False for the visitor's own messages, which the cache tracks as pending until acknowledged.
     */
    public boolean isIncoming() {
        return !isMe;
    }

    public boolean isRead() {
        return read;
    }

    public boolean isUnread() {
        return !isRead();
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isPending() {
        return delivering;
    }

    public void setPending(boolean pending) {
        setDelivering(pending);
    }

    public void setSending(boolean sending) {
        setDelivering(sending);
    }

    public void setDelivering(boolean delivering) {
        this.delivering = delivering;
    }

    /**
     * Not on its way anymore, whether it got through or failed.
     */
    public boolean isSent() {
        // With delivering false: deliveryFailed false gives sent and delivered, true gives sent
        // but not delivered; while delivering it is neither.
        return !delivering;
    }

    public boolean isDelivered() {
        return !delivering && !deliveryFailed;
    }

    public void setDelivered(boolean delivered) {
        // Only the failure flag changes; delivering is left as it is.
        setDeliveryFailed(!delivered);
    }

    public boolean isFailed() {
        return deliveryFailed;
    }

    public void setFailed(boolean failed) {
        setDeliveryFailed(failed);
    }

    public void setDeliveryFailed(boolean deliveryFailed) {
        this.deliveryFailed = deliveryFailed;
    }

    public boolean isFile() {
        return type == ContentType.FILE;
    }

    /**
     * Automated (bot) messages are tagged as such.
     */
    public boolean isAutomated() {
        return automated;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    /**
     * Unread messages from the other side, i.e. the ones still to mark as read.
     */
    public boolean isMarkableAsRead() {
        // Visitor messages and local rows, which start read, never qualify.
        return !isMe && !read;
    }

    public boolean isVisible() {
        return isMarkableAsRead();
    }

    public void setFirstOfGroup(boolean firstOfGroup) {
        setFirstMessageStreak(firstOfGroup);
    }

    public void setFirstMessageStreak(boolean firstMessageStreak) {
        this.isFirstMessageStreak = firstMessageStreak;
    }

    public void setLastOfGroup(boolean lastOfGroup) {
        setLastMessageStreak(lastOfGroup);
    }

    public void setLastMessageStreak(boolean lastMessageStreak) {
        this.isLastMessageStreak = lastMessageStreak;
    }

    public boolean isLastRead() {
        return displayReadMark;
    }

    public void setLastRead(boolean lastRead) {
        setDisplayReadMark(lastRead);
    }

    public void setDisplayReadMark(boolean displayReadMark) {
        this.displayReadMark = displayReadMark;
    }

    public void setShowTimestamp(boolean showTimestamp) {
        this.showTimestamp = showTimestamp;
    }

    // endregion

    /**
     * Copies the local state of another copy of this message, then merges its content.
     */
    public void mergeWith(@Nullable ChatMessage message) {
        if (message == null) {
            return;
        }

        // Only local display and delivery state is copied; id, sender, read, author and removed
        // keep this instance's values.
        this.sendTimestamp = message.sendTimestamp;
        this.delivering = message.delivering;
        this.deliveryFailed = message.deliveryFailed;
        this.isFirstMessageStreak = message.isFirstMessageStreak;
        this.isLastMessageStreak = message.isLastMessageStreak;
        this.displayReadMark = message.displayReadMark;
        this.showTimestamp = message.showTimestamp;
        // Content is merged by the content class rather than replaced.
        this.content.mergeFrom(message.content);
    }

    /**
     * Returns null when the content has no external representation.
     */
    @Nullable
    public Message toExternalMessage() {
        // Content with no external form gives a null message rather than a partial one.
        Content externalContent = content.toContent();
        if (externalContent == null) {
            return null;
        }

        // The origin string is mapped through OriginType; a string matching none gives a null
        // external origin.
        MessageOrigin.OriginType originType = origin.getOriginType();
        // Origin and type are converted by enum name, so the external enums must hold the same
        // names or valueOf throws IllegalArgumentException.
        return new Message(
                externalContent,
                fingerprint,
                originType != null ? Message.Origin.valueOf(originType.name()) : null,
                UrlPreview.toPreviews(preview),
                getTimestamp(),
                Message.Type.valueOf(type.name()),
                read,
                user != null ? user.toUser() : null);
    }

    // region Nested classes

    public enum ContentType {
        /**
         * The JSON names match the values of the protocol type field.
         */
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
        CAROUSEL;

        /**
         * Factories read CLASS_TO_TYPE; a content class missing from it makes get return null.
         */
        public static final Map<ContentType, Class<? extends MessageContent>> TYPE_TO_CLASS;

        public static final Map<Class<? extends MessageContent>, ContentType> CLASS_TO_TYPE;

        static {
            TYPE_TO_CLASS = new HashMap<>();
            TYPE_TO_CLASS.put(TEXT, TextMessage.class);
            TYPE_TO_CLASS.put(FILE, FileMessage.class);
            TYPE_TO_CLASS.put(ANIMATION, AnimationMessage.class);
            TYPE_TO_CLASS.put(AUDIO, AudioMessage.class);
            TYPE_TO_CLASS.put(PICKER, PickerField.class);
            TYPE_TO_CLASS.put(FIELD, FieldMessage.class);
            TYPE_TO_CLASS.put(CAROUSEL, CarouselMessage.class);

            // Built as the inverse of TYPE_TO_CLASS; each class appears once there, so no entry is
            // overwritten.
            CLASS_TO_TYPE = new HashMap<>();
            for (Map.Entry<ContentType, Class<? extends MessageContent>> entry : TYPE_TO_CLASS.entrySet()) {
                CLASS_TO_TYPE.put(entry.getValue(), entry.getKey());
            }
        }
    }

    /**
     * Origin of a message, kept as the string it came with.
     */
    public static final class MessageOrigin {

        @NonNull
        private final String value;

        public MessageOrigin(@NonNull String value) {
            this.value = value;
        }

        public MessageOrigin(@NonNull OriginType originType) {
            this(originType.value);
        }

        @NonNull
        public String getValue() {
            return value;
        }

        /**
         * Matches the value itself or a prefix followed by ':', e.g. "urn:x" gives URN. Returns
         * null for any other value.
         */
        @Nullable
        public OriginType getOriginType() {
            // Tried in declaration order: CHAT, LOCAL, URN.
            for (OriginType originType : OriginType.values()) {
                // Requiring ':' after the prefix keeps "chatbot" from matching CHAT, while "chat"
                // and "chat:x" both do; "urnx" matches nothing and gives null.
                if (value.equals(originType.value) || value.startsWith(originType.value + ':')) {
                    return originType;
                }
            }
            return null;
        }

        public enum OriginType {
            CHAT("chat"),
            LOCAL("local"),
            URN("urn");

            @NonNull
            private final String value;

            OriginType(@NonNull String value) {
                this.value = value;
            }
        }
    }

    public enum Sender {
        /**
         * The JSON names are the protocol values of the from field.
         */
        @SerializedName("visitor")
        VISITOR,
        @SerializedName("operator")
        OPERATOR
    }

    // endregion
}
