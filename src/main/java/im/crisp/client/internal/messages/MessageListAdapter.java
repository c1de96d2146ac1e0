/*
 * Flattens a date-sorted map of chat messages into RecyclerView rows: a date header per day,
 * except for the minDate and maxDate buckets, followed by one row per message. buildRows produces
 * the row list and an id-to-row index. getItemViewType returns the row kind's ordinal;
 * onCreateViewHolder inflates a shared content shell and fills its ViewStub with a kind-specific
 * layout. onBindViewHolder resolves a row back to its message through groupIndex and messageIndex,
 * and derives grouping, header and status visibility from neighbouring messages of the same day.
 * Each change callback rereads every message from ChatCache, rebuilds the rows and notifies a full
 * data-set change, so groups, rows and rowsById must stay in step.
 */
package im.crisp.client.internal.messages;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.bus.ChatEventBus;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.ChatUser;
import im.crisp.client.internal.data.ChatSettings.VisitorIdentifier;
import im.crisp.client.internal.dto.UrlPreview;
import im.crisp.client.internal.form.AnimationMessage;
import im.crisp.client.internal.form.AudioMessage;
import im.crisp.client.internal.form.CarouselMessage;
import im.crisp.client.internal.form.FieldMessage;
import im.crisp.client.internal.form.FileMessage;
import im.crisp.client.internal.form.PickerField;
import im.crisp.client.internal.form.TextMessage;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.util.DeviceUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public final class MessageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The ordinal is RecyclerView's integer view type: getItemViewType returns it and
     * onCreateViewHolder maps it back with values(), so each constant needs a matching case there.
     */
    private enum ViewType {

        DATE,
        MESSAGE_ANIMATION,
        MESSAGE_AUDIO,
        MESSAGE_FIELD,
        MESSAGE_FILE,
        MESSAGE_IDENTITY,
        MESSAGE_IMAGE,
        MESSAGE_PICKER,
        MESSAGE_TEXT,
        MESSAGE_TYPING,
        MESSAGE_CAROUSEL,
        MESSAGE_FEEDBACK,
        MESSAGE_GAME_INVITE,
        MESSAGE_NOTIFICATION,
        ;

        @NonNull
        private static ViewType fromMessage(@NonNull ChatMessage message) {
            switch (message.getType()) {

                case ANIMATION:
                    return MESSAGE_ANIMATION;

                case AUDIO:
                    return MESSAGE_AUDIO;

                case CAROUSEL:
                    return MESSAGE_CAROUSEL;

                case FIELD:
                    return MESSAGE_FIELD;

                case FILE:
                    // A FILE message becomes an image row only when its FileMessage content
                    // reports a supported image; otherwise it is a generic file row. The cast
                    // assumes FILE content is a FileMessage.
                    return ((FileMessage) message.getContent()).isSupportedImage() ? MESSAGE_IMAGE : MESSAGE_FILE;

                case PICKER:
                    // Picker messages are told apart by fixed ids from DeviceUtils; any id not
                    // listed here is an ordinary picker.
                    final long id = message.getId();

                    if (id == DeviceUtils.contactRequestId) {
                        return MESSAGE_IDENTITY;
                    } else if (id == DeviceUtils.notificationMessageId) {
                        return MESSAGE_NOTIFICATION;
                    } else if (id == DeviceUtils.feedbackMessageId) {
                        return MESSAGE_FEEDBACK;
                    } else if (id == DeviceUtils.gameRequestId) {
                        return MESSAGE_GAME_INVITE;
                    } else {
                        return MESSAGE_PICKER;
                    }

                default:
                    // The compose message id is the typing row; any other unmatched type falls back to text.
                    if (message.getId() == DeviceUtils.composeMessageId) {
                        return MESSAGE_TYPING;
                    }

                    return MESSAGE_TEXT;
            }
        }

        /**
         * These are the user-message kinds. hasNoFollowUp inspects only rows of these kinds when
         * it looks for a later delivered user message; picker, field, typing and other rows are
         * passed over.
         */
        private static boolean isUserMessage(@NonNull ViewType viewType) {
            switch (viewType) {
                case MESSAGE_TEXT:
                case MESSAGE_ANIMATION:
                case MESSAGE_IMAGE:
                case MESSAGE_FILE:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * For these kinds, tapping a failed message that is not from the user sends an edit of its
         * content again instead of a resend.
         */
        private static boolean isUpdatableMessage(@NonNull ViewType viewType) {
            switch (viewType) {
                case MESSAGE_FIELD:
                case MESSAGE_IDENTITY:
                case MESSAGE_PICKER:
                case MESSAGE_NOTIFICATION:
                    return true;
                default:
                    return false;
            }
        }

    }

    /**
     * One adapter position. groupIndex is the day's place in the groups iteration, and
     * messageIndex is the message's index in that day's list, or -1 for a date header. The message
     * is looked up again at bind time rather than stored; position is the row's adapter position
     * when the rows were built.
     */
    private static final class Row {

        private final @NonNull ViewType type;
        private final int groupIndex;
        private final int messageIndex;
        private final int position;

        private Row(@NonNull final ViewType type, final int groupIndex, final int messageIndex, final int position) {
            this.type = type;
            this.groupIndex = groupIndex;
            this.messageIndex = messageIndex;
            this.position = position;
        }

        @NonNull
        private static Row dateRow(final int groupIndex, final int position) {
            // Date headers carry messageIndex -1, so they must never be passed to getRowMessage.
            return new Row(ViewType.DATE, groupIndex, -1, position);
        }

        @NonNull
        private static Row messageRow(
                @NonNull final ChatMessage message,
                final int groupIndex,
                final int messageIndex,
                final int position
        ) {
            // The row kind is fixed when the rows are built, so a message whose type or id changes
            // only gets a new layout after a rebuild.
            return new Row(ViewType.fromMessage(message), groupIndex, messageIndex, position);
        }

    }

    /**
     * Days are iterated in ascending date order, by the TreeMap's natural ordering. The groupIndex
     * values in rows are positions in this order, so the map must not change without buildRows
     * running again.
     */
    private TreeMap<Date, ArrayList<ChatMessage>> groups;
    /**
     * This is null until settings arrive. setSettings does not notify the adapter, so a change
     * only shows on the next bind.
     */
    private @Nullable SettingsEvent settings;
    private ArrayList<Row> rows;
    /**
     * Maps a message id to its row for getPositionForId; when two messages share an id, the later
     * row wins.
     */
    private TreeMap<Long, Row> rowsById;
    /**
     * Set only while the adapter is attached; used to find the holder currently bound at a
     * position.
     */
    private @Nullable RecyclerView recyclerView;

    public MessageListAdapter(
            @NonNull TreeMap<Date, ArrayList<ChatMessage>> groups,
            @Nullable SettingsEvent settings
    ) {
        this.groups = groups;
        this.settings = settings;

        // Rows are built once here so that counts and kinds are ready before the first layout.
        buildRows();
    }

    /**
     * Ignores the current map and rereads the full day-grouped list from ChatCache, rebuilds every
     * row, then calls notifyDataSetChanged, so each change callback redraws the whole list.
     */
    private void reload() {
        this.groups = ChatCache.getInstance().getMessagesByDay();
        buildRows();

        notifyDataSetChanged();
    }

    private void buildRows() {
        rows = new ArrayList<>();
        rowsById = new TreeMap<>();

        // position counts every row, headers included, and becomes each Row's adapter position.
        int position = 0;
        int groupIndex = 0;

        for (Map.Entry<Date, ArrayList<ChatMessage>> entry : groups.entrySet()) {
            // The minDate and maxDate buckets get no header row; their messages follow directly.
            // getItemCount and getMessageIdsUpTo apply the same test, so all three must change
            // together.
            if (! (entry.getKey().equals(DeviceUtils.minDate) || entry.getKey().equals(DeviceUtils.maxDate))) {
                final Row row = Row.dateRow(groupIndex, position++);
                rows.add(row);
            }

            int messageIndex = 0;
            for (ChatMessage message : entry.getValue()) {
                final Row row = Row.messageRow(message, groupIndex, messageIndex++, position++);
                rows.add(row);
                // Each message row is also indexed by its id.
                rowsById.put(message.getId(), row);
            }

            // groupIndex advances for every day, including buckets without a header, so it matches
            // the entry order that getGroupMessages indexes.
            groupIndex++;
        }
    }

    @NonNull
    private List<ChatMessage> getGroupMessages(@NonNull Row row) {
        // Finds the day by copying the entry set into an array and indexing it with groupIndex.
        // This costs one array per call and relies on groups holding the same entries as when the
        // rows were built.
        final Map.Entry<Date, ArrayList<ChatMessage>> groupEntry = ((Map.Entry<Date, ArrayList<ChatMessage>>) groups.entrySet().toArray()[row.groupIndex]);
        return groupEntry.getValue();
    }

    @NonNull
    private ChatMessage getRowMessage(@NonNull List<ChatMessage> messages, @NonNull Row row) {
        // This fails for a date row, whose messageIndex is -1.
        return messages.get(row.messageIndex);
    }

    /**
     * Checks that no row after the given position holds a delivered message
     * sent by the user.
     * <p>
     * Note: Rows whose view type is not a user message type are skipped.
     *
     * @param position The index of the row in the list.
     * @return true if no later delivered user message exists, false otherwise.
     */
    private boolean hasNoFollowUp(int position) {
        // A negative position has nothing to scan from, so it counts as having no follow-up.
        if (position < 0) {
            return true;
        }

        final int lastIndex = rows.size() - 1;

        boolean hasFollowUp = false;

        // Walks forward from the row after position and stops at the first delivered user message.
        // Example: rows 0 date, 1 delivered user text, 2 operator text, 3 delivered user text.
        // From 1, the loop reaches 3 and returns false. From 3, the loop does not run because 3 is
        // the last index, so it returns true.
        while (!hasFollowUp && position < lastIndex) {
            final Row row = rows.get(++position);
            if (!ViewType.isUserMessage(row.type)) {
                continue;
            }

            final List<ChatMessage> groupMessages = getGroupMessages(row);
            final ChatMessage message = getRowMessage(groupMessages, row);

            // A user-kind row holding an undelivered or non-user message does not stop the scan.
            hasFollowUp = message.isUser() && message.isDelivered();
        }

        return !hasFollowUp;
    }

    /**
     * Here a group is one day's list; a message ends it when it is that list's last entry.
     */
    private boolean isLastInGroup(long id, List<ChatMessage> messages, @NonNull Row row) {
        // The first and compose message ids always end their group and never join with the previous message.
        if (id == DeviceUtils.firstMessageId || id == DeviceUtils.composeMessageId) {
            return true;
        }

        // Example: a day with 3 messages has its last one at messageIndex 2, which equals size 3
        // minus 1.
        return row.messageIndex == (messages.size() - 1);
    }

    @Nullable
    private ChatMessage getPreviousMessage(long id, List<ChatMessage> messages, @NonNull Row row) {
        // The same ids as in isLastInGroup get no previous message; isSameAuthor then compares
        // against a null author that is not automated.
        if (id == DeviceUtils.firstMessageId || id == DeviceUtils.composeMessageId) {
            return null;
        }

        // The first message of a day has no previous message, so author comparison never crosses a
        // day boundary.
        if (row.messageIndex > 0) {
            return messages.get(row.messageIndex - 1);
        } else {
            return null;
        }
    }

    @Nullable
    private ChatMessage getNextMessage(@NonNull List<ChatMessage> messages, @NonNull Row row) {
        // The last message of a day has no next message; onBindViewHolder only calls this when
        // isLastInGroup is false.
        if (row.messageIndex < (messages.size() - 1)) {
            return messages.get(row.messageIndex + 1);
        } else {
            return null;
        }
    }

    /**
     * Two messages group together only when they have equal authors (null equals null) and the
     * same automated flag. A null other message has a null author and is not automated.
     */
    private boolean isSameAuthor(
            @Nullable ChatUser author,
            boolean isAutomated,
            @Nullable ChatMessage other
    ) {
        final ChatUser otherAuthor = other != null ? other.getAuthor() : null;
        final boolean isOtherAutomated = other != null && other.isAutomated();

        return Objects.equals(author, otherAuthor) && isAutomated == isOtherAutomated;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        // Kept so that focusInputAt and selectContactTypeAt can look up bound holders.
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = null;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is the ordinal from getItemViewType. Each content case inflates the same row
        // shell, points its placeholder ViewStub at a kind-specific layout and inflates it in
        // place. The stub's layout params are set first so the inflated content takes them over.
        switch (ViewType.values()[viewType]) {

            case DATE:
                View dateView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.crisp_sdk_row_message_date, parent, false);
                return new DateHolder(dateView);

            case MESSAGE_ANIMATION: {
                View animationView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.crisp_sdk_row_message_content, parent, false);
                ViewStub animationStub = animationView.findViewById(R.id.crisp_sdk_message_content_placeholder);
                // Animation, audio, file, image, text and typing content wrap their width; field,
                // ask, picker and carousel content use MATCH_PARENT to span the row.
                animationStub.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                animationStub.setLayoutResource(R.layout.crisp_sdk_message_content_animation);
                animationStub.inflate();
                return new AnimationHolder(animationView);
            }

            case MESSAGE_AUDIO: {
                View audioView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.crisp_sdk_row_message_content, parent, false);
                ViewStub audioStub = audioView.findViewById(R.id.crisp_sdk_message_content_placeholder);
                audioStub.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                audioStub.setLayoutResource(R.layout.crisp_sdk_message_content_audio);
                audioStub.inflate();
                return new AudioHolder(audioView);
            }

            case MESSAGE_FIELD: {
                View editableView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.crisp_sdk_row_message_content, parent, false);
                ViewStub editableStub = editableView.findViewById(R.id.crisp_sdk_message_content_placeholder);
                editableStub.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                editableStub.setLayoutResource(R.layout.crisp_sdk_message_content_field);
                editableStub.inflate();
                return new EditableMessageHolder(editableView);
            }

            case MESSAGE_IDENTITY: {
                View identityView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.crisp_sdk_row_message_content, parent, false);
                ViewStub identityStub = identityView.findViewById(R.id.crisp_sdk_message_content_placeholder);
                identityStub.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                // The identity, feedback, game invite and notification rows all inflate the same
                // ask layout and differ only in their holder class.
                identityStub.setLayoutResource(R.layout.crisp_sdk_message_content_ask);
                identityStub.inflate();
                return new AskHolder(identityView);
            }

            case MESSAGE_FILE: {
                View fileView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.crisp_sdk_row_message_content, parent, false);
                ViewStub fileStub = fileView.findViewById(R.id.crisp_sdk_message_content_placeholder);
                fileStub.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                fileStub.setLayoutResource(R.layout.crisp_sdk_message_content_file);
                fileStub.inflate();
                return new FileMessageHolder(fileView);
            }

            case MESSAGE_FEEDBACK: {
                View feedbackView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.crisp_sdk_row_message_content, parent, false);
                ViewStub feedbackStub = feedbackView.findViewById(R.id.crisp_sdk_message_content_placeholder);
                feedbackStub.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                feedbackStub.setLayoutResource(R.layout.crisp_sdk_message_content_ask);
                feedbackStub.inflate();
                return new FeedbackHolder(feedbackView);
            }

            case MESSAGE_GAME_INVITE: {
                View gameInviteView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.crisp_sdk_row_message_content, parent, false);
                ViewStub gameInviteStub = gameInviteView.findViewById(R.id.crisp_sdk_message_content_placeholder);
                gameInviteStub.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                gameInviteStub.setLayoutResource(R.layout.crisp_sdk_message_content_ask);
                gameInviteStub.inflate();
                return new GameInviteHolder(gameInviteView);
            }

            case MESSAGE_IMAGE: {
                View fileView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.crisp_sdk_row_message_content, parent, false);
                ViewStub fileStub = fileView.findViewById(R.id.crisp_sdk_message_content_placeholder);
                fileStub.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                fileStub.setLayoutResource(R.layout.crisp_sdk_message_content_image);
                fileStub.inflate();
                return new ImageMessageHolder(fileView);
            }

            case MESSAGE_NOTIFICATION: {
                View notificationView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.crisp_sdk_row_message_content, parent, false);
                ViewStub notificationStub = notificationView.findViewById(R.id.crisp_sdk_message_content_placeholder);
                notificationStub.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                notificationStub.setLayoutResource(R.layout.crisp_sdk_message_content_ask);
                notificationStub.inflate();
                return new NotificationHolder(notificationView);
            }

            case MESSAGE_PICKER: {
                View pickerView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.crisp_sdk_row_message_content, parent, false);
                ViewStub pickerStub = pickerView.findViewById(R.id.crisp_sdk_message_content_placeholder);
                pickerStub.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                pickerStub.setLayoutResource(R.layout.crisp_sdk_message_content_picker);
                pickerStub.inflate();
                return new PickerHolder(pickerView);
            }

            case MESSAGE_TEXT: {
                View messageView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.crisp_sdk_row_message_content, parent, false);
                ViewStub messageStub = messageView.findViewById(R.id.crisp_sdk_message_content_placeholder);
                messageStub.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                messageStub.setLayoutResource(R.layout.crisp_sdk_message_content_text);
                messageStub.inflate();
                return new TextMessageHolder(messageView);
            }

            case MESSAGE_TYPING: {
                View typingView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.crisp_sdk_row_message_content, parent, false);
                ViewStub typingStub = typingView.findViewById(R.id.crisp_sdk_message_content_placeholder);
                typingStub.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                typingStub.setLayoutResource(R.layout.crisp_sdk_message_content_typing);
                typingStub.inflate();
                return new TypingHolder(typingView);
            }

            case MESSAGE_CAROUSEL: {
                View carouselView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.crisp_sdk_row_message_content, parent, false);
                ViewStub carouselStub = carouselView.findViewById(R.id.crisp_sdk_message_content_placeholder);
                carouselStub.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                carouselStub.setLayoutResource(R.layout.crisp_sdk_message_content_carousel);
                carouselStub.inflate();
                return new CarouselHolder(carouselView);
            }

            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Date rows bind only the day key and skip all the message logic below, which expects a
        // message row.
        if (holder instanceof DateHolder) {
            DateHolder dateHolder = (DateHolder) holder;

            final Row row = this.rows.get(position);
            // The day is taken by its place in the key set, using the row's groupIndex.
            final Date groupDate = (Date) this.groups.keySet().toArray()[row.groupIndex];

            dateHolder.bind(groupDate);

            return;
        }

        final Row row = this.rows.get(position);
        final List<ChatMessage> messages = getGroupMessages(row);
        final ChatMessage message = getRowMessage(messages, row);

        final long messageId = message.getId();
        final boolean isUser = message.isUser();
        final ChatUser author = message.getAuthor();
        final boolean isAutomated = message.isAutomated();

        // A user message shows its delivered status only when it is delivered and no later
        // user-kind row holds a delivered user message, so only the newest delivered one
        // qualifies.
        final boolean isLastDelivered = (isUser && message.isDelivered() && hasNoFollowUp(position));

        // Same author settings
        final boolean isLastInGroup = isLastInGroup(messageId, messages, row);
        final ChatMessage previousMessage = getPreviousMessage(messageId, messages, row);
        final ChatMessage nextMessage = !isLastInGroup ? getNextMessage(messages, row) : null;
        // endsGroup is true at the end of a day, or when the next message has a different author
        // or automated flag. Example: operator A, A, then B in one day gives false for the first
        // A, true for the second A because the next is B, and true for B because it is last in the
        // day.
        boolean endsGroup = isLastInGroup || !isSameAuthor(author, isAutomated, nextMessage);
        // Compared against the previous message, this decides whether the
        // operator header repeats.
        final boolean isPreviousSameAuthor = isSameAuthor(author, isAutomated, previousMessage);

        // Start list item content
        MessageViewHolder messageViewHolder = (MessageViewHolder) holder;

        // Set info
        messageViewHolder.setAlignment(isUser);

        // Rows with an author take this branch, showing the header and the failed or pending
        // status. Authorless rows take the other branch, which shows the delivered and read
        // status.
        final ChatUser operator = message.hasAuthor() ? message.getAuthor() : null;
        if (operator != null) {
            // The first message always shows the header, the compose row never does, and other rows show it only
            // when the author changes from the previous message.
            final boolean showOperatorHeader = messageId == DeviceUtils.firstMessageId
                    || (messageId != DeviceUtils.composeMessageId && !isPreviousSameAuthor);
            if (showOperatorHeader) {
                messageViewHolder.bindMessage(operator, isAutomated);
            }

            messageViewHolder.setOperatorVisibility(showOperatorHeader);
            messageViewHolder.setStatus(message.isFailed(), message.isPending());
        } else {
            // Authorless rows never show the operator header; otherwise the read status follows
            // settings.isOperatorPrivacyOff().
            messageViewHolder.setOperatorVisibility(false);
            // With no settings yet, the read status is shown.
            final boolean showReadStatus = settings == null || settings.isOperatorPrivacyOff();
            messageViewHolder.updateStatusVisibility(isLastDelivered, showReadStatus, message.isFailed(), message.isPending());
        }

        // Margins use both flags: endsGroup can be true mid-day when the author changes, while
        // isLastInGroup marks only the day's end.
        messageViewHolder.setMessageMargins(endsGroup, isLastInGroup);

        // Tap
        holder.itemView.setOnClickListener((view) -> {
            // Only a failed message that is not being sent again reacts, as its retry text says.
            // User messages are resent as composed; updatable non-user rows send their edit again.
            if (!message.isFailed() || message.isPending()) {
                return;
            }

            // The listener captures the message and row of this bind; binding the holder again
            // replaces it, so a tap acts on the message last shown.
            if (isUser) {
                ChatEventBus.getInstance().resendMessage(message);
            } else if (ViewType.isUpdatableMessage(row.type)) {
                // Only updatable non-user rows send their current content again as an edit; other
                // non-user rows ignore the tap.
                ChatEventBus.getInstance().editMessage(message.getId(), message.getContent());
            }
        });

        // Type-based binding
        if (holder instanceof TextMessageHolder) {
            // Each branch casts the content to the type its row kind implies, and fromMessage's
            // mapping is what keeps these casts valid.
            TextMessageHolder textMessageHolder = (TextMessageHolder) holder;
            TextMessage textMessage = (TextMessage) message.getContent();
            // Link previews come with the message, not with its text content; the first one is
            // shown.
            final List<UrlPreview> previews = message.getPreview();

            // A null or empty preview list binds null.
            textMessageHolder.bindContent(previews != null && !previews.isEmpty() ? previews.get(0) : null);
            textMessageHolder.showText(textMessage.getText());

        } else if (holder instanceof AnimationHolder) {
            AnimationHolder animationHolder = (AnimationHolder) holder;
            AnimationMessage animationMessage = (AnimationMessage) message.getContent();

            animationHolder.bind(animationMessage);

        } else if (holder instanceof AudioHolder) {
            AudioHolder audioHolder = (AudioHolder) holder;
            AudioMessage audioMessage = (AudioMessage) message.getContent();

            audioHolder.bind(audioMessage);

        } else if (holder instanceof EditableMessageHolder) {
            EditableMessageHolder editableMessageHolder = (EditableMessageHolder) holder;
            FieldMessage fieldMessage = (FieldMessage) message.getContent();

            editableMessageHolder.bind(fieldMessage,  message.getId());

        } else if (holder instanceof FileMessageHolder) {
            FileMessageHolder fileMessageHolder = (FileMessageHolder) holder;
            FileMessage subject = (FileMessage) message.getContent();

            fileMessageHolder.bind(subject);

        } else if (holder instanceof ImageMessageHolder) {
            ImageMessageHolder imageMessageHolder = (ImageMessageHolder) holder;
            FileMessage subject = (FileMessage) message.getContent();

            imageMessageHolder.bind(subject);

        } else if (holder instanceof PickerHolder) {
            PickerHolder pickerHolder = (PickerHolder) holder;
            PickerField subject = (PickerField) message.getContent();

            pickerHolder.bind(subject, message.getId());

        } else if (holder instanceof BaseHolder) {
            // PickerHolder is tested before this branch, so only holders not matched above reach
            // it. NotificationHolder extends BaseHolder and is bound here with the picker content
            // and the message id.
            BaseHolder baseHolder = (BaseHolder) holder;
            PickerField subject = (PickerField) message.getContent();

            baseHolder.bind(subject, message.getId());

        } else if (holder instanceof CarouselHolder) {
            CarouselHolder carouselHolder = (CarouselHolder) holder;
            CarouselMessage subject = (CarouselMessage) message.getContent();

            carouselHolder.bind(subject);
        }
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        // Audio holders reconnect their player whenever they come on screen and disconnect in
        // onViewDetachedFromWindow when they leave.
        if (holder instanceof AudioHolder) {
            AudioHolder audioHolder = (AudioHolder) holder;
            audioHolder.reconnectPlayer();
        }

        if (holder instanceof TypingHolder) {
            TypingHolder typingHolder = (TypingHolder) holder;
            // The typing row's animations run only while its view is attached.
            typingHolder.startAnimations();
            return;
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        if (holder instanceof AudioHolder) {
            AudioHolder audioHolder = (AudioHolder) holder;
            audioHolder.disconnectPlayer();
        }

        if (holder instanceof TypingHolder) {
            TypingHolder typingHolder = (TypingHolder) holder;
            typingHolder.stopAnimations();
            return;
        }
    }

    @Override
    public int getItemCount() {
        // Counts rows directly from groups with the same header rule as buildRows instead of
        // reading rows.size(). Example: one ordinary day with 3 messages plus a minDate bucket
        // with 1 message gives 1 + 3 + 1 = 5.
        int items = 0;

        for (Map.Entry<Date, ArrayList<ChatMessage>> entry : groups.entrySet()) {
            if (!(entry.getKey().equals(DeviceUtils.minDate) || entry.getKey().equals(DeviceUtils.maxDate)))
                items++;

            items += entry.getValue().size();
        }

        return items;
    }

    @Override
    public int getItemViewType(int position) {
        // onCreateViewHolder maps this ordinal back to its row kind.
        return rows.get(position).type.ordinal();
    }

    public void setSettings(@NonNull SettingsEvent settings) {
        this.settings = settings;
    }

    public void onMessageAdded(@NonNull ChatMessage message) {
        // Every change callback ignores its argument and rebuilds from the cache through reload.
        reload();
    }

    public void onMessageUpdated(@NonNull ChatMessage message) {
        reload();
    }

    public void onMessageRemoved(@NonNull ChatMessage message) {
        reload();
    }

    public void onMessagesRead(@NonNull List<Long> messageIds) {
        reload();
    }

    public void onMessageReceived(@NonNull ChatMessage message) {
        reload();
    }

    public void onMessageEdited(@NonNull ChatMessage message) {
        reload();
    }

    public int getPositionForId(long messageId) {
        final Row row = this.rowsById.get(messageId);

        // Returns -1 when the id has no row.
        return row != null ? row.position : -1;
    }

    public List<Long> getMessageIdsUpTo(int position) {
        final List<Long> ids = new ArrayList<>();
        // Iterates a copy of the map, counts rows exactly as buildRows does, and collects the ids
        // of messages that can be marked read at adapter positions up to and including position.
        final TreeMap<Date, ArrayList<ChatMessage>> groups = new TreeMap<>(this.groups);

        int current = 0;
        main:
        for (Map.Entry<Date, ArrayList<ChatMessage>> entry : groups.entrySet()) {
            if (!(entry.getKey().equals(DeviceUtils.minDate) || entry.getKey().equals(DeviceUtils.maxDate))) {
                current++;
            }

            for (ChatMessage message : entry.getValue()) {
                // current is compared before it advances, so position is inclusive. Example:
                // position 2 with one ordinary day of 3 messages. The header makes current 1, the
                // messages at rows 1 and 2 are checked, and the third stops the walk because 3 >
                // 2.
                if (current++ > position) {
                    break main;
                }

                if (message.isMarkableAsRead()) {
                    ids.add(message.getId());
                }
            }
        }

        return ids;
    }

    public void focusInputAt(int position) {
        final RecyclerView.ViewHolder viewHolder;
        // Acts only while attached, when a holder is currently bound at position and is a
        // MessageViewHolder; otherwise nothing happens.
        if (recyclerView != null && (viewHolder = recyclerView.findViewHolderForAdapterPosition(position)) instanceof MessageViewHolder) {
            ((MessageViewHolder) viewHolder).focusInput();
        }
    }

    public void selectContactTypeAt(int position, @NonNull VisitorIdentifier contactType) {
        final RecyclerView.ViewHolder viewHolder;
        // Uses the same lookup as focusInputAt, limited to AskHolder rows.
        if (recyclerView != null && (viewHolder = recyclerView.findViewHolderForAdapterPosition(position)) instanceof AskHolder) {
            ((AskHolder) viewHolder).onContactTypeSelected(contactType);
        }
    }

}
