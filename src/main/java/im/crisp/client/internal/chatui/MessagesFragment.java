package im.crisp.client.internal.chatui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.action.ChatAction;
import im.crisp.client.internal.bus.ChatEventBus;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.ChatSettings;
import im.crisp.client.internal.drawable.AppExecutors;
import im.crisp.client.internal.drawable.FragmentUtils;
import im.crisp.client.internal.drawable.ResourceUtils;
import im.crisp.client.internal.dto.ContactChannels;
import im.crisp.client.internal.event.AnimationsListedEvent;
import im.crisp.client.internal.event.ArticleSearchEvent;
import im.crisp.client.internal.event.ArticleSuggestEvent;
import im.crisp.client.internal.event.UploadUrlEvent;
import im.crisp.client.internal.form.AnimationMessage;
import im.crisp.client.internal.form.FileMessage;
import im.crisp.client.internal.messages.MessageListAdapter;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.util.DeviceUtils;
import im.crisp.client.internal.util.EdgeEffectFactory;

import java.util.Collections;
import java.util.List;

/**
 * The screen in the SDK that displays a chronological list of messages exchanged in the chatbox.
 * <p>
 * It listens to message events and session status to mark the content as read
 * when applicable.
 * </p>
 */
public final class MessagesFragment extends Fragment {

    // Pixel resolution for the top padding on message list
    private static int listTopOffset;

    // The item adapter responsible for rendering the messages
    @Nullable
    private MessageListAdapter adapter;

    // The recycler view displaying the message list
    private RecyclerView recyclerView;

    // Set once the initial scroll has finished
    private boolean initialScrollDone;

    // Controls if the scroller will animate to indicate the boundary between read and unread messages
    // after this view initialization
    private boolean pendingInitialScroll;

    // Listener for detecting when the user scrolls in the list, so we can clear unread message markers
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        // Running total of vertical scroll in pixels since this listener was created; it keeps
        // counting across views because the listener belongs to the fragment.
        private int scrollOffset = 0;

        @Override
        public void onScrollStateChanged(@NonNull final RecyclerView recyclerView, final int newState) {
            if (newState != RecyclerView.SCROLL_STATE_IDLE) return;
            // The first idle state after the initial unread scroll only closes that scroll and
            // does not report a position; later idle states report the offset.
            if (pendingInitialScroll && !initialScrollDone) {
                pendingInitialScroll = false;
                initialScrollDone = true;
            } else {
                // The accumulated pixel offset is converted to dp before being sent as the session
                // status, for example 300 px at density 2.0 gives 150.
                int sessionScroll = ResourceUtils.pxToDp(recyclerView.getContext(), scrollOffset);
                ChatEventBus.getInstance().setSessionScroll(sessionScroll);
            }
            updateReadStatus();
        }

        @Override
        public void onScrolled(@NonNull final RecyclerView recyclerView, final int dx, final int dy) {
            scrollOffset += dy;
        }
    };

    // Attached to the event bus for receiving events asynchronously from the chat
    private final ChatEventBus.ChatEventListener chatListener = new ChatEventBus.ChatEventListener() {
        @Override
        public void onSettingsUpdated(@NonNull final SettingsEvent settings) {
            AppExecutors.postToMain(() -> {
                // Events arrive off the main thread and are posted; by the time the task runs the
                // fragment may be gone, so each task checks again before touching views.
                if (!FragmentUtils.isFragmentActive(MessagesFragment.this)) return;
                setupEdgeEffect(requireContext());
                if (adapter != null) adapter.setSettings(settings);
            });
        }

        @Override
        public void onSessionJoined(@NonNull final SessionJoinedEvent event) {
            AppExecutors.postToMain(() -> {
                if (!FragmentUtils.isFragmentActive(MessagesFragment.this)) return;
                scrollToInitialPosition(requireContext(), event);
            });
        }

        @Override
        public void onMessageSent(@NonNull final ChatMessage message) {
            AppExecutors.postToMain(() -> {
                if (!FragmentUtils.isFragmentActive(MessagesFragment.this) || adapter == null) return;
                adapter.onMessageAdded(message);
                onScrollToBottomRequested();
            });
        }

        @Override
        public void onMessageUpdated(@NonNull final ChatMessage message) {
            AppExecutors.postToMain(() -> {
                if (!FragmentUtils.isFragmentActive(MessagesFragment.this) || adapter == null) return;
                adapter.onMessageUpdated(message);
            });
        }

        @Override
        public void onMessageAcknowledged(@NonNull final ChatMessage ack) {
            AppExecutors.postToMain(() -> {
                if (!FragmentUtils.isFragmentActive(MessagesFragment.this) || adapter == null) return;
                adapter.onMessageUpdated(ack);
            });
        }

        @Override
        public void onMessagesRead(@NonNull final List<Long> messageIds) {
            AppExecutors.postToMain(() -> {
                if (!FragmentUtils.isFragmentActive(MessagesFragment.this) || adapter == null) return;
                adapter.onMessagesRead(messageIds);
            });
        }

        @Override
        public void onMessageAdded(@NonNull final ChatMessage message) {
            AppExecutors.postToMain(() -> {
                if (!FragmentUtils.isFragmentActive(MessagesFragment.this) || adapter == null) return;
                adapter.onMessageAdded(message);
                // A zero delay still runs on a later main-thread pass, after the adapter change
                // has been laid out, so the visible position check sees the new item.
                AppExecutors.postToMainDelayed(() -> markVisibleMessageRead(message), 0);
            });

        }

        @Override
        public void onMessageReceived(@NonNull final ChatMessage message) {
            AppExecutors.postToMain(() -> {
                if (!FragmentUtils.isFragmentActive(MessagesFragment.this) || adapter == null) return;
                adapter.onMessageReceived(message);
            });
        }

        @Override
        public void onMessageRemoved(@NonNull final ChatMessage message) {
            AppExecutors.postToMain(() -> {
                if (!FragmentUtils.isFragmentActive(MessagesFragment.this) || adapter == null) return;
                adapter.onMessageRemoved(message);
            });
        }

        @Override
        public void onScrollToBottomRequested() {
            AppExecutors.postToMain(() -> {
                if (!FragmentUtils.isFragmentActive(MessagesFragment.this)) return;
                scrollToBottom();
            });
        }

        @Override
        public void onContactRequested(@NonNull final ChatSettings.VisitorIdentifier identifier) {
            AppExecutors.postToMain(() -> {
                if (!FragmentUtils.isFragmentActive(MessagesFragment.this)) return;
                scrollToSystemMessage(identifier);
            });
        }

        @Override
        public void onScrollToMessageRequested(@NonNull final ChatMessage message) {
            AppExecutors.postToMain(() -> {
                if (!FragmentUtils.isFragmentActive(MessagesFragment.this)) return;
                scrollToMessageId(message.getMessageId());
            });
        }

        @Override
        public void onAction(@NonNull final ChatAction action) {
            // Nothing to do
        }

        @Override
        public void onConnected() {
            // Nothing to do
        }

        @Override
        public void onDisconnected() {
            // Nothing to do
        }

        @Override
        public void onError(@NonNull final Throwable error) {
            // Nothing to do
        }

        @Override
        public void onSessionReset() {
            // Nothing to do
        }

        @Override
        public void onUploadUrl(@NonNull final UploadUrlEvent event) {
            // Nothing to do
        }

        @Override
        public void onAnimationsListed(@NonNull final AnimationsListedEvent event) {
            // Nothing to do
        }

        @Override
        public void onFeedbackToggled(final boolean open) {
            // Nothing to do
        }

        @Override
        public void onAnimation(final AnimationMessage data) {
            // Nothing to do
        }

        @Override
        public void onAnimationFailed() {
            // Nothing to do
        }

        @Override
        public void onHelpdeskRequested() {
            // Nothing to do
        }

        @Override
        public void onMediaToggled(final boolean open) {
            // Nothing to do
        }

        @Override
        public void onArticleSearchResult(@NonNull ArticleSearchEvent.ArticleSearchResult result) {
            // Nothing to do
        }

        @Override
        public void onNotificationPermissionRequested() {
            // Nothing to do
        }

        @Override
        public void onArticleSuggest(@NonNull ArticleSuggestEvent event) {
            // Nothing to do
        }

        @Override
        public void onArticleSearch(@NonNull ArticleSearchEvent event) {
            // Nothing to do
        }

        @Override
        public void onChannelsRequested(@NonNull List<ContactChannels.Channel> channels) {
            // Nothing to do
        }

        @Override
        public void onChannelsClosed() {
            // Nothing to do
        }

        @Override
        public void onGameRequested() {
            // Nothing to do
        }

        @Override
        public void onChatRequested() {
            // Nothing to do
        }

        @Override
        public void onPageRequested(@NonNull String title, @NonNull String url) {
            // Nothing to do
        }

        @Override
        public void onPageClosed() {
            // Nothing to do
        }

        @Override
        public void onGalleryRequested(@NonNull FileMessage msg) {
            // Nothing to do
        }

        @Override
        public void onGalleryClosed() {
            // Nothing to do
        }

        @Override
        public void onInputFocusRequested() {
            // Nothing to do
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttach(@NonNull final Context context) {
        // The adapter is built on attach, before any view exists, so onCreateView can bind it
        // straight away; it is cleared again on detach.
        super.onAttach(context);

        // Setup list top offset for content rendering position
        if (listTopOffset == 0) listTopOffset = ResourceUtils.dpToPx(context, 15);

        // Load message data
        final ChatCache cache = ChatCache.init(context);
        adapter = new MessageListAdapter(cache.getMessagesByDay(), cache.getSettings());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.crisp_sdk_fragment_messages, container, false);
        recyclerView = view.findViewById(R.id.crisp_sdk_fragment_messages);
        recyclerView.setAdapter(adapter);

        // Configure scroll animation
        setupEdgeEffect(requireContext());
        attachScrollListener();
        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
        // The bus listener is registered only while resumed, so events that arrive while paused
        // are not applied to the list.
        ChatEventBus.getInstance().addListener(chatListener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        ChatEventBus.getInstance().removeListener(chatListener);
        super.onPause();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroyView() {
        detachScrollListener();
        super.onDestroyView();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // The adapter is dropped from the recycler before it is released, so the list cannot keep
        // calling into a null adapter.
        if (recyclerView != null) recyclerView.setAdapter(null);
        adapter = null;
    }

    /**
     * Sets the padding at the top of the message list.
     * <p>
     * A constant offset is added to {@code padding}. This top padding
     * prevents content from being hidden behind the header bar.
     * </p>
     *
     * @param padding the desired top padding in pixels
     */
    void updateTopPadding(int padding) {
        if (recyclerView == null) return;
        recyclerView.setPadding(
                recyclerView.getPaddingLeft(),
                listTopOffset + padding,
                recyclerView.getPaddingRight(),
                recyclerView.getPaddingBottom()
        );
    }

    /**
     * Sets the bottom padding of the message list.
     * <p>
     * This padding prevents content from being hidden behind the text input
     * below the message list.
     * </p>
     *
     * @param padding the desired bottom padding in pixels
     */
    void updateBottomPadding(int padding) {
        if (recyclerView == null) return;
        recyclerView.setPadding(
                recyclerView.getPaddingLeft(),
                recyclerView.getPaddingTop(),
                recyclerView.getPaddingRight(),
                padding
        );

        // A bottom padding of zero or less only updates the padding and leaves the scroll position
        // alone.
        if (padding <= 0) return;
        // Keeps the last message in view when it was visible before the padding changed
        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
        int totalItemCount = layoutManager.getItemCount();
        // Scrolls only when the last item was already in view, so a reader higher up in the
        // history is not pulled down.
        if (lastVisibleItem > -1 && lastVisibleItem >= totalItemCount - 1) {
            recyclerView.smoothScrollToPosition(lastVisibleItem);
        }
    }

    /**
     * Attaches a scroll listener to detect when the user scrolls the message list.
     * <p>
     * Used to infer when unread message markers should be cleared.
     * </p>
     */
    private void attachScrollListener() {
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Detaches the scroll listener to prevent memory leaks.
     */
    private void detachScrollListener() {
        recyclerView.removeOnScrollListener(scrollListener);
    }

    /**
     * Marks a given message as read if it is currently within the visible portion
     * of the list, otherwise flags unread content on the event bus.
     *
     * @param chatMessage the message to evaluate for visibility
     */
    private void markVisibleMessageRead(final ChatMessage chatMessage) {
        if (!chatMessage.isMarkableAsRead()) return;
        final long messageId = chatMessage.getMessageId();
        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        final int lastVisibleMessage = layoutManager.findLastCompletelyVisibleItemPosition();
        // Positions at or above the last fully visible one count as seen; otherwise the session
        // flag records unread content.
        if (adapter.getPositionForId(messageId) <= lastVisibleMessage) {
            ChatEventBus.getInstance().markMessagesRead(Collections.singletonList(messageId));
        } else {
            ChatEventBus.getInstance().setNewMessages(true);
        }
    }

    /**
     * Marks every visible message read so far and notifies the event bus about clearing the notification
     * badge if we have reached the last message so far.
     */
    private void updateReadStatus() {
        final ChatEventBus bus = ChatEventBus.getInstance();
        final LinearLayoutManager layout = (LinearLayoutManager) recyclerView.getLayoutManager();
        final int lastVisible = layout.findLastCompletelyVisibleItemPosition();
        // Every message up to the last fully visible position is marked read in one call.
        bus.markMessagesRead(adapter.getMessageIdsUpTo(lastVisible));
        // The session flag is cleared only when the last fully visible item is the final item of
        // the list.
        if (lastVisible == adapter.getItemCount() - 1) {
            bus.setNewMessages(false);
        }
    }

    /**
     * Applies the SDK's edge effect to the RecyclerView.
     */
    private void setupEdgeEffect(@NonNull final Context context) {
        recyclerView.setEdgeEffectFactory(new EdgeEffectFactory(context));
    }

    /**
     * Smoothly scrolls to the most recent message in the chat (i.e., the last item in the list).
     * <p>
     * Ensures the user sees the latest message after being added.
     * </p>
     */
    private void scrollToBottom() {
        // An empty list has no last position to scroll to.
        if (adapter != null && adapter.getItemCount() > 0) {
            recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
        }
    }

    /**
     * Smoothly scrolls to a specific message by its ID.
     *
     * @param messageId The unique identifier of the message to scroll to.
     */
    private void scrollToMessageId(final long messageId) {
        scrollToMessage(messageId, null);
    }

    /**
     * Scrolls the RecyclerView to the system message where a {@link ChatSettings.VisitorIdentifier}
     * is presented. Once the scrolling stops, the item is updated at position.
     *
     * @param visitorIdentifier The {@link ChatSettings.VisitorIdentifier} to show in the item.
     */
    private void scrollToSystemMessage(@NonNull final ChatSettings.VisitorIdentifier visitorIdentifier) {
        // Fixed list identifier of the system message item
        scrollToMessage(DeviceUtils.contactRequestId, visitorIdentifier);
    }

    /**
     * Scrolls the RecyclerView to position of a given {@code messageId}.
     * <p>
     * If {@code visitorIdentifier} is provided, it selects that contact type in the item at {@code position}
     * once the scroll completes. Otherwise, it focuses the input of the item at {@code position}.
     * </p>
     *
     * @param messageId         The ID of the message item to scroll to.
     * @param visitorIdentifier Nullable {@link ChatSettings.VisitorIdentifier} to update the item at {@code position}.
     *                          If {@code null}, the input of the item at the given position is focused instead.
     */
    private void scrollToMessage(
            final long messageId,
            @Nullable final ChatSettings.VisitorIdentifier visitorIdentifier
    ) {
        if (adapter == null) return;
        final int position = adapter.getPositionForId(messageId);
        // Unknown identifiers do nothing: no scroll and no item update.
        if (position == RecyclerView.NO_POSITION) return;
        final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        final View view = layoutManager.findViewByPosition(position);
        // When the item's view is already at least partly on screen, the update is applied at once
        // without scrolling.
        if (view != null && layoutManager.isViewPartiallyVisible(view, true, false)) {
            if (visitorIdentifier != null) {
                adapter.selectContactTypeAt(position, visitorIdentifier);
            } else {
                adapter.focusInputAt(position);
            }
        } else {
            // One-shot listener: it removes itself on the first idle state, then applies the
            // update at the position computed before the scroll.
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull final RecyclerView recyclerView, final int newState) {
                    if (newState != RecyclerView.SCROLL_STATE_IDLE) return;
                    recyclerView.removeOnScrollListener(this);
                    if (visitorIdentifier != null) {
                        adapter.selectContactTypeAt(position, visitorIdentifier);
                    } else {
                        adapter.focusInputAt(position);
                    }
                }
            });
            recyclerView.smoothScrollToPosition(position);
        }
    }

    /**
     * Manages the initial scroll position into the first unread message when the chat
     * is opened.
     */
    private void scrollToInitialPosition(
            @NonNull final Context context,
            @NonNull final SessionJoinedEvent event
    ) {
        // Runs at most once per fragment instance; later session joins are ignored while the
        // scroll is pending or after it has finished.
        if (initialScrollDone || pendingInitialScroll) return;
        pendingInitialScroll = true;
        final int pxOfReadSection = ResourceUtils.dpToPx(context, event.getState().getScroll());
        final int scrollY = recyclerView.computeVerticalScrollOffset();
        // The distance left to scroll is the read section height minus the current scroll
        // position, for example 600 px read minus 100 px scrolled gives 500 px.
        final int scrollTarget = pxOfReadSection - scrollY;
        // Posted so the scroll starts after the current layout pass, once the list has measured
        // its items.
        recyclerView.postDelayed(() -> recyclerView.smoothScrollBy(0, scrollTarget), 0);
    }
}
