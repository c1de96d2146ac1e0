package im.crisp.client.internal.chatui;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.TooltipCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

import im.crisp.client.R;
import im.crisp.client.internal.action.ChatAction;
import im.crisp.client.internal.bus.ChatEventBus;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.ChatSettings;
import im.crisp.client.internal.data.Operator;
import im.crisp.client.internal.drawable.AppExecutors;
import im.crisp.client.internal.drawable.ColorUtils;
import im.crisp.client.internal.drawable.FragmentUtils;
import im.crisp.client.internal.drawable.ImageUrls;
import im.crisp.client.internal.drawable.ResourceUtils;
import im.crisp.client.internal.dto.ContactChannels;
import im.crisp.client.internal.event.AnimationsListedEvent;
import im.crisp.client.internal.event.ArticleSearchEvent;
import im.crisp.client.internal.event.ArticleSuggestEvent;
import im.crisp.client.internal.event.UploadUrlEvent;
import im.crisp.client.internal.form.AnimationMessage;
import im.crisp.client.internal.form.FileMessage;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.ui.views.CrispSegmentedButton;
import im.crisp.client.internal.util.StringUtils;
import im.crisp.client.internal.util.ThemeResources.ThemeColor;
import im.crisp.client.internal.util.ThemeResources.ThemeStrings;

import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Top of the chatbox: who answers and whether they are online, the other contact channels, the
 * switch between chat and helpdesk, and the buttons that leave a page shown in place of the chat.
 * <p>
 * The container drives it: {@link #setState} when the chat or the helpdesk is shown,
 * {@link #setTitle} and {@link #showBackButton} for a web page, {@link #showCloseButton} for the
 * game.
 * </p>
 */
public final class HeaderFragment extends Fragment {

    /**
     * What the content area shows below the header.
     */
    public enum State {
        CHAT,
        HELPDESK
    }

    /**
     * A page shown in place of the chat, which changes what the header buttons do.
     */
    private enum Page {
        NONE,
        GAME,
        WEB
    }

    // Operator avatars shown side by side at most
    private static final int MAX_AVATARS = 3;

    // Avatar size in dp, as laid out
    private static final int AVATAR_SIZE_DP = 36;

    // Radius in dp of the top corners, matching the chatbox sheet
    private static final int CORNER_RADIUS_DP = 12;

    private View rootView;
    private MaterialButton backButton;
    private ViewGroup avatarsContainer;
    private AppCompatImageView[] avatarViews;
    private MaterialTextView titleText;
    private MaterialTextView statusText;
    private MaterialTextView themeText;
    private MaterialButton channelsButton;
    private MaterialButton closeButton;
    private CrispSegmentedButton modeToggle;
    private MaterialButton chatModeButton;
    private MaterialButton helpdeskModeButton;

    private State state = State.CHAT;
    private Page page = Page.NONE;

    // Title of the web page, or null to keep showing who answers
    @Nullable
    private String pageTitle;

    /**
     * The switch asks the container to change the content; the container then calls
     * {@link #setState}, which checks the button again without this listener.
     */
    private final CrispSegmentedButton.OnButtonCheckedListener modeListener = checkedId -> {
        // Any other checked id is ignored.
        if (checkedId == R.id.crisp_sdk_header_mode_helpdesk) {
            ChatEventBus.getInstance().showHelpdesk();
        } else if (checkedId == R.id.crisp_sdk_header_mode_chat) {
            ChatEventBus.getInstance().showChat();
        }
    };

    private final ChatEventBus.ChatEventListener chatListener = new ChatEventBus.ChatEventListener() {
        @Override
        public void onSettingsUpdated(@NonNull SettingsEvent event) {
            // Events may arrive off the main thread; the fragment may be gone by the time the
            // posted update runs.
            AppExecutors.postToMain(() -> {
                if (FragmentUtils.isFragmentActive(HeaderFragment.this)) {
                    update();
                }
            });
        }

        @Override
        public void onSessionJoined(@NonNull SessionJoinedEvent event) {
            // The session tells who answers and whether operators are available.
            AppExecutors.postToMain(() -> {
                if (FragmentUtils.isFragmentActive(HeaderFragment.this)) {
                    update();
                }
            });
        }

        @Override
        public void onConnected() {}

        @Override
        public void onDisconnected() {}

        @Override
        public void onError(@NonNull Throwable error) {}

        @Override
        public void onSessionReset() {}

        @Override
        public void onMessageSent(@NonNull ChatMessage message) {}

        @Override
        public void onMessageUpdated(@NonNull ChatMessage message) {}

        @Override
        public void onMessageAcknowledged(@NonNull ChatMessage message) {}

        @Override
        public void onMessagesRead(@NonNull List<Long> messageIds) {}

        @Override
        public void onMessageAdded(@NonNull ChatMessage message) {}

        @Override
        public void onMessageReceived(@NonNull ChatMessage message) {}

        @Override
        public void onMessageRemoved(@NonNull ChatMessage message) {}

        @Override
        public void onUploadUrl(@NonNull UploadUrlEvent upload) {}

        @Override
        public void onScrollToBottomRequested() {}

        @Override
        public void onFeedbackToggled(boolean open) {}

        @Override
        public void onAction(@NonNull ChatAction action) {}

        @Override
        public void onAnimationsListed(@NonNull AnimationsListedEvent animationsEvent) {}

        @Override
        public void onAnimation(AnimationMessage animationMessage) {}

        @Override
        public void onAnimationFailed() {}

        @Override
        public void onNotificationPermissionRequested() {}

        @Override
        public void onMediaToggled(boolean open) {}

        @Override
        public void onHelpdeskRequested() {}

        @Override
        public void onContactRequested(@NonNull ChatSettings.VisitorIdentifier identifier) {}

        @Override
        public void onGalleryRequested(@NonNull FileMessage message) {}

        @Override
        public void onArticleSearch(@NonNull ArticleSearchEvent event) {}

        @Override
        public void onArticleSuggest(@NonNull ArticleSuggestEvent event) {}

        @Override
        public void onChannelsRequested(@NonNull List<ContactChannels.Channel> options) {}

        @Override
        public void onPageRequested(@NonNull String title, @NonNull String url) {}

        @Override
        public void onPageClosed() {}

        @Override
        public void onGalleryClosed() {}

        @Override
        public void onGameRequested() {}

        @Override
        public void onInputFocusRequested() {}

        @Override
        public void onChannelsClosed() {}

        @Override
        public void onScrollToMessageRequested(@NonNull ChatMessage message) {}

        @Override
        public void onChatRequested() {}

        @Override
        public void onArticleSearchResult(@NonNull ArticleSearchEvent.ArticleSearchResult result) {}
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.crisp_sdk_fragment_header, container, false);
        backButton = rootView.findViewById(R.id.crisp_sdk_header_back);
        avatarsContainer = rootView.findViewById(R.id.crisp_sdk_header_avatars);
        // The array holds as many views as MAX_AVATARS, and the two must stay in step. bindAvatars
        // walks this array but counts hidden operators against MAX_AVATARS, so a mismatch either
        // leaves views unused or drops operators from both the row and the tooltip.
        avatarViews = new AppCompatImageView[]{
                rootView.findViewById(R.id.crisp_sdk_header_avatar_1),
                rootView.findViewById(R.id.crisp_sdk_header_avatar_2),
                rootView.findViewById(R.id.crisp_sdk_header_avatar_3)
        };
        titleText = rootView.findViewById(R.id.crisp_sdk_header_title);
        statusText = rootView.findViewById(R.id.crisp_sdk_header_status);
        themeText = rootView.findViewById(R.id.crisp_sdk_header_text);
        channelsButton = rootView.findViewById(R.id.crisp_sdk_header_channels);
        closeButton = rootView.findViewById(R.id.crisp_sdk_header_close);
        modeToggle = rootView.findViewById(R.id.crisp_sdk_header_mode_toggle);
        chatModeButton = rootView.findViewById(R.id.crisp_sdk_header_mode_chat);
        helpdeskModeButton = rootView.findViewById(R.id.crisp_sdk_header_mode_helpdesk);

        // Listeners are bound before the first update, so the header is never shown with inert
        // buttons.
        bindButtons();
        update();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The bus only reaches the header while it is resumed. The listener is removed before
        // super.onPause, mirroring the order of onResume.
        ChatEventBus.getInstance().addListener(chatListener);
    }

    @Override
    public void onPause() {
        ChatEventBus.getInstance().removeListener(chatListener);
        super.onPause();
    }

    /**
     * Shows who answers for the given content, and leaves any page shown in place of the chat.
     */
    void setState(@NonNull State state) {
        // Choosing chat or helpdesk always leaves a game or web page, so a stale title or back
        // button cannot outlive it.
        this.state = state;
        this.page = Page.NONE;
        this.pageTitle = null;
        update();
    }

    /**
     * Shows the title of a web page shown in place of the chat, with the way back.
     */
    void setTitle(@NonNull String title) {
        this.page = Page.WEB;
        this.pageTitle = title;
        update();
    }

    /**
     * Turns the close button into the way back from the game.
     */
    void showCloseButton() {
        // The title is cleared so the game shows who answers rather than the title of an earlier
        // web page.
        this.page = Page.GAME;
        this.pageTitle = null;
        update();
    }

    /**
     * Shows the way back from a web page, keeping its title if one was set.
     */
    void showBackButton() {
        // Unlike setTitle, this keeps pageTitle, so the order of setTitle and showBackButton does
        // not matter.
        this.page = Page.WEB;
        update();
    }

    private void bindButtons() {
        // Back only shows for a web page and returns to the chat.
        backButton.setOnClickListener(v -> ChatEventBus.getInstance().closePage());
        closeButton.setOnClickListener(v -> {
            // Over the game, close only leaves the game. Elsewhere it finishes the whole activity.
            if (page == Page.GAME) {
                // Same request as the game's own stop button.
                ChatEventBus.getInstance().showChat();
            } else {
                final Activity activity = getActivity();
                // getActivity returns null once the fragment is detached, and then the tap does
                // nothing.
                if (activity != null) {
                    activity.finish();
                }
            }
        });
        channelsButton.setOnClickListener(v -> {
            final SettingsEvent settings = ChatCache.getInstance().getSettings();
            // Without settings or channels the tap does nothing, although update hides the button
            // in that case.
            if (settings != null && settings.channels != null) {
                ChatEventBus.getInstance().showChannels(settings.channels.buildChannels());
            }
        });
    }

    /**
     * Renders the header from the current state and the cached settings and session. Calls made
     * before the view exists are applied when it is created.
     */
    private void update() {
        // Calls made before the view exists, or after the fragment is gone, only keep their
        // fields. onCreateView renders them once rootView is set.
        if (rootView == null || !FragmentUtils.isFragmentActive(this)) {
            return;
        }
        final Context context = requireContext();
        final ChatCache cache = ChatCache.getInstance();
        final SettingsEvent settings = cache.getSettings();
        final SessionJoinedEvent session = cache.getSession();

        // The theme is applied on every update, so a settings event that changes the colors or
        // texts restyles the header.
        applyTheme(context);

        // The back button follows the page alone, so it shows for a web page even before its title
        // is known.
        backButton.setVisibility(page == Page.WEB ? View.VISIBLE : View.GONE);

        // A web page without a title yet, for example after showBackButton and before setTitle,
        // still shows who answers under the back button.
        if (page == Page.WEB && pageTitle != null) {
            titleText.setText(pageTitle);
            avatarsContainer.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
            themeText.setVisibility(View.GONE);
        } else {
            bindOperators(context, settings, session);
        }

        // Channels and the switch only make sense over the chat or the helpdesk themselves.
        final boolean hasChannels = page == Page.NONE && settings != null && settings.channels != null;
        channelsButton.setVisibility(hasChannels ? View.VISIBLE : View.GONE);

        final boolean hasHelpdesk = page == Page.NONE && settings != null && settings.isHelpdeskAvailable();
        modeToggle.setVisibility(hasHelpdesk ? View.VISIBLE : View.GONE);
        // Checking a button notifies the listener, so it is detached while the state is applied.
        modeToggle.setOnButtonCheckedListener(null);
        // The button is checked even when the switch is hidden, so it already matches the state
        // when the switch appears.
        modeToggle.check(state == State.HELPDESK
                ? R.id.crisp_sdk_header_mode_helpdesk
                : R.id.crisp_sdk_header_mode_chat);
        modeToggle.setOnButtonCheckedListener(modeListener);
    }

    private void applyTheme(@NonNull final Context context) {
        final ThemeColor theme = ThemeColor.getThemeColor();
        final int color = theme.getRegular(context);
        final int reverse = theme.getReverse(context);
        final ColorStateList reverseList = ColorUtils.solidColorStateList(reverse);

        final GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        // For example, 12 dp at a density of 2 gives a 24 px radius.
        final float radius = ResourceUtils.dpToPx(context, CORNER_RADIUS_DP);
        // Only the top corners are rounded, in the order top-left, top-right, bottom-right,
        // bottom-left.
        background.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
        rootView.setBackground(background);

        titleText.setTextColor(reverse);
        statusText.setTextColor(reverse);
        themeText.setTextColor(reverse);
        backButton.setIconTint(reverseList);
        channelsButton.setIconTint(reverseList);
        closeButton.setIconTint(reverseList);

        final String channelsTitle = ThemeStrings.getChannelsTitle(context);
        channelsButton.setContentDescription(channelsTitle);
        TooltipCompat.setTooltipText(channelsButton, channelsTitle);

        final ColorStateList segmentBackground = ThemeColor.getSegmentedHeaderBackgroundColor(context);
        chatModeButton.setBackgroundTintList(segmentBackground);
        chatModeButton.setTextColor(reverseList);
        chatModeButton.setText(ThemeStrings.getChatModeLabel(context));
        helpdeskModeButton.setBackgroundTintList(segmentBackground);
        helpdeskModeButton.setTextColor(reverseList);
        helpdeskModeButton.setText(ThemeStrings.getHelpdeskModeLabel(context));
    }

    /**
     * Shows the operator answering the conversation, or the team with the welcome texts when no
     * operator has answered yet, and their availability.
     */
    private void bindOperators(@NonNull final Context context, @Nullable final SettingsEvent settings,
                               @Nullable final SessionJoinedEvent session) {
        final String websiteName = settings != null ? settings.website : null;
        final Operator ongoingOperator = session != null ? session.getLatestOperator() : null;
        final List<Operator> operators;

        // Naming the answering operator needs the website name as well. Without it the welcome
        // texts show even when an operator has answered.
        if (ongoingOperator != null && websiteName != null) {
            titleText.setText(ThemeStrings.getOngoingFromText(
                    context,
                    websiteName,
                    StringUtils.getFirstName(context, ongoingOperator.getNickname())));
            themeText.setVisibility(View.GONE);
            // Only the answering operator's face is shown, never the whole team.
            operators = Collections.singletonList(ongoingOperator);
        } else {
            titleText.setText(ThemeStrings.getWelcomeChatText(context));
            themeText.setText(ThemeStrings.getThemeText(context));
            themeText.setVisibility(View.VISIBLE);
            // Missing settings or operators give an empty list, which hides the avatar row.
            operators = settings != null && settings.operators != null
                    ? settings.operators
                    : Collections.emptyList();
        }

        // Faces are only shown when the website does not mask its operators.
        final boolean showFaces = settings != null && settings.settings.isOperatorPrivacyOff();
        bindAvatars(context, showFaces ? operators : Collections.emptyList());

        // The session knows the live availability; before it joins, the settings tell it.
        final boolean online = session != null ? session.isUsersAvailable() : settings != null && settings.online;
        // Last seen comes only from the session. Before it joins, an offline team shows as away.
        final Date lastAvailable = session != null ? session.getLastAvailable() : null;
        if (online) {
            statusText.setText(ThemeStrings.getOnlineStatus(context));
        } else if (lastAvailable != null) {
            statusText.setText(ThemeStrings.getLastSeenStatus(context, lastAvailable));
        } else {
            statusText.setText(ThemeStrings.getAwayStatus(context));
        }
        statusText.setVisibility(View.VISIBLE);
    }

    private void bindAvatars(@NonNull final Context context, @NonNull final List<Operator> operators) {
        // For example, 5 operators show 3 faces and put the other 2 in the tooltip, while 1
        // operator shows 1 face and no tooltip.
        final int shown = Math.min(operators.size(), MAX_AVATARS);
        // The image is asked for at the laid-out size in pixels, for example 36 dp at a density of
        // 3 gives 108 px.
        final int size = ResourceUtils.dpToPx(context, AVATAR_SIZE_DP);

        for (int i = 0; i < avatarViews.length; i++) {
            final AppCompatImageView avatarView = avatarViews[i];
            if (i < shown) {
                final Operator operator = operators.get(i);
                final URL avatar = operator.getAvatar();
                final String url = ImageUrls.avatarUrl(
                        ImageUrls.AvatarRole.OPERATOR,
                        operator.getUserId(),
                        avatar != null ? avatar.toExternalForm() : null,
                        size);
                // Glide bound to the fragment stops the load when the fragment's lifecycle ends.
                Glide.with(this)
                        .load(url)
                        .placeholder(R.drawable.crisp_sdk_header_operator_avatar)
                        .circleCrop()
                        .into(avatarView);
                avatarView.setVisibility(View.VISIBLE);
            } else {
                // Clearing cancels a pending load, so a late image cannot land in a view that is
                // now unused.
                Glide.with(this).clear(avatarView);
                avatarView.setVisibility(View.GONE);
            }
        }

        // The members left out of the row are told by the tooltip.
        final int hidden = operators.size() - shown;
        // A null text removes any earlier tooltip and description when every member fits in the
        // row.
        final String tooltip = hidden > 0 ? ThemeStrings.getAvatarInitialTooltip(context, hidden) : null;
        avatarsContainer.setContentDescription(tooltip);
        TooltipCompat.setTooltipText(avatarsContainer, tooltip);
        // The row is hidden when faces are masked or there is no operator.
        avatarsContainer.setVisibility(shown > 0 ? View.VISIBLE : View.GONE);
    }
}
