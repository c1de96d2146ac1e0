/*
 * Hosts the chat screen: it inflates a layout with mutually exclusive loading, loaded and failed
 * panels, and adds header, helpdesk and chat child fragments. It also owns the overlay
 * placeholders for media, feedback and channels. Events from the chat bus arrive in the listener,
 * which posts almost every reaction to the main thread and re-checks that the fragment is still
 * active before touching views or child fragments. Those reactions switch the content area between
 * chat and helpdesk, add or remove overlay fragments, show or dismiss a gallery dialog, ask for
 * the notification permission and send a push token. The listener is registered only between
 * onResume and onPause, and the permission manager registration spans onAttach to onDetach.
 */
package im.crisp.client.internal.chatui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import im.crisp.client.R;
import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.external.notification.CrispNotificationClient;
import im.crisp.client.internal.bus.ChatEventBus;
import im.crisp.client.internal.form.AnimationMessage;
import im.crisp.client.internal.form.FileMessage;
import im.crisp.client.internal.action.ChatAction;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.ChatSettings;
import im.crisp.client.internal.debug.DebugDialogFragment;
import im.crisp.client.internal.debug.GalleryDialogFragment;
import im.crisp.client.internal.dto.ContactChannels;
import im.crisp.client.internal.drawable.AppExecutors;
import im.crisp.client.internal.drawable.PermissionManager;
import im.crisp.client.internal.error.InitializationException;
import im.crisp.client.internal.event.AnimationsListedEvent;
import im.crisp.client.internal.event.ArticleSearchEvent;
import im.crisp.client.internal.event.ArticleSuggestEvent;
import im.crisp.client.internal.event.UploadUrlEvent;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.util.DeviceUtils;
import im.crisp.client.internal.util.ThemeResources;

import java.util.List;

import static im.crisp.client.internal.drawable.FragmentUtils.isFragmentActive;

public final class ChatContainerFragment extends Fragment {

    /**
     * Child fragments are looked up by these tags rather than kept in fields, so the lookups still
     * work after the child fragment manager restores its fragments on recreation.
     */
    private static final String TAG_HEADER = "im.crisp.client.header";
    private static final String TAG_CHAT = "im.crisp.client.chat";
    private static final String TAG_HELPDESK = "im.crisp.client.helpdesk";
    private static final String TAG_GALLERY = "im.crisp.client.gallery";

    /**
     * Zero means no theme has been recorded yet; recreateOnThemeChange stores the resolved style
     * here on its first run and compares against it afterwards.
     */
    private int themeId = 0;
    private ViewGroup loadingContainer;
    private View skeletonCloseButton;
    private ViewGroup loadedContainer;
    private ViewGroup failedContainer;
    private View retryButton;
    private View cancelButton;
    /**
     * The three placeholders are shown and hidden by hand around the add and remove transactions
     * of their overlay fragments; the views come from onCreateView.
     */
    private FrameLayout channelsPlaceholder;
    private FrameLayout mediaPlaceholder;
    private FrameLayout feedbackPlaceholder;

    /**
     * Bus callbacks may arrive off the main thread and after the view is gone, which is why the
     * handlers that touch UI post to main and check isFragmentActive inside the posted block.
     */
    private final ChatEventBus.ChatEventListener eventListener = new ChatEventBus.ChatEventListener() {

        @Override
        public void onConnected() {
            // Nothing to do here
        }

        @Override
        public void onDisconnected() {
            // Nothing to do here
        }

        @Override
        public void onInputFocusRequested() {
            // Nothing to do here
        }

        @Override
        public void onError(@NonNull Throwable e) {
            // Only initialization failures switch to the failed panel, and the exception's
            // callback becomes the retry action; other errors leave the current panel as it is.
            if (e instanceof InitializationException) {
                AppExecutors.postToMain(() ->
                        showFailed(((InitializationException) e).getCallback()));
            }
        }

        @Override
        public void onSettingsUpdated(@NonNull SettingsEvent settings) {
            // A settings update is where a theme change is detected; if the resolved style differs
            // from the one recorded at view creation, the activity is recreated.
            AppExecutors.postToMain(() -> {
                if (isFragmentActive(ChatContainerFragment.this)) {
                    recreateOnThemeChange();
                }
            });
        }

        @Override
        public void onMessageSent(@NonNull ChatMessage message) {
            // Ignore
        }

        @Override
        public void onMessageUpdated(@NonNull ChatMessage message) {
            // Ignore
        }

        @Override
        public void onMessageAcknowledged(@NonNull ChatMessage message) {
            // Ignore
        }

        @Override
        public void onMessagesRead(@NonNull List<Long> messageIds) {
            // Ignore
        }

        @Override
        public void onMessageAdded(@NonNull ChatMessage message) {
            // Ignore
        }

        @Override
        public void onMessageReceived(@NonNull ChatMessage message) {
            // Ignore
        }

        @Override
        public void onMessageRemoved(@NonNull ChatMessage message) {
            // Ignore
        }

        @Override
        public void onUploadUrl(@NonNull UploadUrlEvent uploadUrl) {
            // Ignore
        }

        @Override
        public void onScrollToBottomRequested() {
            // Ignore
        }

        @Override
        public void onAnimationsListed(@NonNull AnimationsListedEvent animationsListed) {
            // Ignore
        }

        @Override
        public void onSessionJoined(@NonNull SessionJoinedEvent sessionEvent) {
            AppExecutors.postToMain(() -> {
                if (isFragmentActive(ChatContainerFragment.this)) {
                    // Joining a session ends the loading panel. If the session state says feedback
                    // was already submitted, any open feedback overlay is removed, and the push
                    // token is then sent.
                    showLoaded();
                    if (sessionEvent.getState().isFeedbackSubmitted()) {
                        hideFeedbackFragment();
                    }
                    sendPushTokenIfNeeded();
                }
            });
        }

        @Override
        public void onGalleryClosed() {
            // Not guarded here, because dismissGallery does its own active and saved-state checks.
            AppExecutors.postToMain(ChatContainerFragment.this::dismissGallery);
        }

        @Override
        public void onSessionReset() {
            // Runs directly on the calling thread. It only acts when hosted in ChatActivity, where
            // it resets the session and then closes the activity.
            Activity activity = getActivity();
            if (activity instanceof ChatActivity) {
                Crisp.resetSession(activity);
                activity.finish();
            }
        }

        @Override
        public void onAnimationFailed() {
            // Ignore
        }

        @Override
        public void onFeedbackToggled(boolean open) {
            AppExecutors.postToMain(() -> {
                if (isFragmentActive(ChatContainerFragment.this)) {
                    // Each toggle event flips the feedback overlay between present and absent,
                    // whatever the open flag says.
                    updateFeedbackVisibility();
                }
            });
        }

        @Override
        public void onArticleSuggest(@NonNull ArticleSuggestEvent articleSuggest) {
            // Ignore
        }

        @Override
        public void onArticleSearch(@NonNull ArticleSearchEvent articleSearch) {
            // Ignore
        }

        @Override
        public void onContactRequested(@NonNull ChatSettings.VisitorIdentifier identifier) {
            // Ignore
        }

        @Override
        public void onAction(@NonNull ChatAction action) {
            AppExecutors.postToMain(() -> {
                if (isFragmentActive(ChatContainerFragment.this)) {
                    // Any action closes the media overlay, as does an animation below.
                    hideMediaFragment();
                }
            });
        }

        @Override
        public void onAnimation(@NonNull AnimationMessage animation) {
            AppExecutors.postToMain(() -> {
                if (isFragmentActive(ChatContainerFragment.this)) {
                    hideMediaFragment();
                }
            });
        }

        @Override
        public void onScrollToMessageRequested(@NonNull ChatMessage message) {
            // Ignore
        }

        @Override
        public void onNotificationPermissionRequested() {
            AppExecutors.postToMain(() -> {
                if (isFragmentActive(ChatContainerFragment.this)) {
                    requestNotificationPermission();
                }
            });
        }

        @Override
        public void onMediaToggled(boolean open) {
            AppExecutors.postToMain(() -> {
                if (isFragmentActive(ChatContainerFragment.this)) {
                    // Like feedback, the media overlay is toggled by whether a media fragment is
                    // present, not by the open flag.
                    updateMediaVisibility();
                }
            });
        }

        @Override
        public void onHelpdeskRequested() {
            AppExecutors.postToMain(() -> {
                if (isFragmentActive(ChatContainerFragment.this)) {
                    // true opens the helpdesk on its home view.
                    showHelpdesk(true);
                }
            });
        }

        @Override
        public void onArticleSearchResult(@NonNull ArticleSearchEvent.ArticleSearchResult articleResult) {
            AppExecutors.postToMain(() -> {
                if (isFragmentActive(ChatContainerFragment.this)) {
                    showArticle(articleResult);
                }
            });
        }

        @Override
        public void onChannelsRequested(@NonNull List<ContactChannels.Channel> channels) {
            AppExecutors.postToMain(() -> {
                if (isFragmentActive(ChatContainerFragment.this)) {
                    showChannels(channels);
                }
            });
        }

        @Override
        public void onChannelsClosed() {
            AppExecutors.postToMain(() -> {
                if (isFragmentActive(ChatContainerFragment.this)) {
                    hideChannels();
                }
            });
        }

        @Override
        public void onGameRequested() {
            AppExecutors.postToMain(() -> {
                if (isFragmentActive(ChatContainerFragment.this)) {
                    openGame();
                }
            });
        }

        @Override
        public void onChatRequested() {
            AppExecutors.postToMain(() -> {
                if (isFragmentActive(ChatContainerFragment.this)) {
                    showChat(true);
                }
            });
        }

        @Override
        public void onPageRequested(@NonNull String title, @NonNull String targetUrl) {
            AppExecutors.postToMain(() -> {
                if (isFragmentActive(ChatContainerFragment.this)) {
                    showWebPage(title, targetUrl);
                }
            });
        }

        @Override
        public void onPageClosed() {
            AppExecutors.postToMain(() -> {
                if (isFragmentActive(ChatContainerFragment.this)) {
                    // Closing a page returns to the main chat view, the same as a chat request.
                    showChat(true);
                }
            });
        }

        @Override
        public void onGalleryRequested(@NonNull FileMessage fileMessage) {
            // Not guarded here, because showGallery checks activity and saved state itself.
            AppExecutors.postToMain(() -> showGallery(fileMessage));
        }

    };

    /**
     * Called only when there is no saved state, since restored child fragments come back on their
     * own and adding them again would duplicate them. Helpdesk and chat share the content
     * placeholder, with helpdesk added hidden, so switching between them is a show/hide pair in
     * one transaction.
     */
    private void initChildFragments() {
        if (isFragmentActive(this)) {
            final FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(R.id.crisp_sdk_fragment_header_placeholder, new HeaderFragment(), TAG_HEADER);
            HelpdeskFragment helpdeskFragment = new HelpdeskFragment();
            ft.add(R.id.crisp_sdk_fragment_content_placeholder, helpdeskFragment, TAG_HELPDESK).hide(helpdeskFragment);
            ft.add(R.id.crisp_sdk_fragment_content_placeholder, new ChatFragment(), TAG_CHAT);
            ft.commit();
        }
    }

    /**
     * The first call, with themeId 0, records the no-action-bar style and sets up the bottom sheet
     * on ChatActivity. Later calls recreate the activity when the style now resolves differently,
     * for example A recorded and B now resolved gives a recreate, while A and A does nothing.
     * Outside ChatActivity nothing happens.
     */
    private void recreateOnThemeChange() {
        final FragmentActivity activity = requireActivity();
        if (activity instanceof ChatActivity) {
            if (this.themeId == 0) {
                this.themeId = ThemeResources.getNoActionBarStyle(activity);
                ((ChatActivity) activity).setupBottomSheet();
            } else {
                // Recreate activity if theme has changed
                if (ThemeResources.getNoActionBarStyle(activity) != this.themeId) {
                    activity.recreate();
                }
            }
        }
    }

    /**
     * The close button on the loading skeleton and the cancel button on the failed panel both
     * finish the host activity.
     */
    private void bindCloseButtons() {
        skeletonCloseButton.setOnClickListener(v -> closeActivity());
        cancelButton.setOnClickListener(v -> closeActivity());
    }

    private void closeActivity() {
        // getActivity can be null once the fragment is detached, so the click is ignored then.
        final Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    private void showLoading() {
        loadingContainer.setVisibility(View.VISIBLE);
        loadedContainer.setVisibility(View.GONE);
        failedContainer.setVisibility(View.GONE);
        // Clearing the retry listener on leaving the failed panel keeps an old retry callback from
        // running later.
        retryButton.setOnClickListener(null);
    }

    private void showLoaded() {
        loadedContainer.setVisibility(View.VISIBLE);
        loadingContainer.setVisibility(View.GONE);
        failedContainer.setVisibility(View.GONE);
        retryButton.setOnClickListener(null);
    }

    /**
     * A retry click runs the callback and then falls back to the loading panel until a session
     * join or a new error changes it.
     */
    private void showFailed(@NonNull Runnable retryCallback) {
        retryButton.setOnClickListener(v -> {
            retryCallback.run();
            showLoading();
        });
        failedContainer.setVisibility(View.VISIBLE);
        loadedContainer.setVisibility(View.GONE);
        loadingContainer.setVisibility(View.GONE);
    }

    /**
     * Shared by showChat, openGame and showWebPage; the arguments pick the mode in the commit
     * callback. showChat(true) gives toChat=true, which opens main chat with a CHAT header.
     * showWebPage(t,u) has both strings and opens the web view with title t. openGame has a URL
     * and no title, which opens the game with a close button. showChat(false) passes neither and
     * only restores the header from the chat fragment's web view state.
     */
    private void showChatFragment(boolean toChat,
                                  @Nullable String title, @Nullable String targetUrl) {
        if (!isFragmentActive(this)) {
            return;
        }
        final FragmentManager fragmentManager = getChildFragmentManager();
        // Committing after state is saved would throw IllegalStateException, so the request is
        // dropped instead.
        if (fragmentManager.isStateSaved()) {
            return;
        }

        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment currentFragment = fragmentManager.findFragmentByTag(TAG_HELPDESK);
        // The helpdesk is hidden only when visible, so repeated calls do not queue redundant hide
        // operations.
        if (currentFragment != null && currentFragment.isVisible()) {
            ft.hide(currentFragment);
        }
        Fragment targetFragment = fragmentManager.findFragmentByTag(TAG_CHAT);
        if (targetFragment instanceof ChatFragment) {
            final ChatFragment chatFragment = (ChatFragment) targetFragment;
            if (!targetFragment.isVisible()) {
                ft.show(targetFragment);
            }
            Fragment headerFragment = fragmentManager.findFragmentByTag(TAG_HEADER);
            if (headerFragment instanceof HeaderFragment) {
                final HeaderFragment header = (HeaderFragment) headerFragment;
                // Deferred until commit so the chat and header calls run after the chat fragment
                // is actually shown. If the header fragment is not found, the chat is still shown
                // but none of these mode calls run.
                ft.runOnCommit(() -> {
                    if (toChat) {
                        chatFragment.showMainChat();
                        header.setState(HeaderFragment.State.CHAT);
                    } else if (title != null && targetUrl != null) {
                        chatFragment.showWebViewChat(targetUrl);
                        header.setTitle(title);
                    } else if (targetUrl != null) {
                        chatFragment.showGameChat();
                        header.showCloseButton();
                    } else {
                        // Neither mode was asked for: an open web view needs a back button, a
                        // visible but not open one a close button, and otherwise the plain chat
                        // header is used.
                        if (chatFragment.isWebViewOpen()) {
                            header.showBackButton();
                        } else if (chatFragment.isWebViewVisible()) {
                            header.showCloseButton();
                        } else {
                            header.setState(HeaderFragment.State.CHAT);
                        }
                    }
                });
            }
        }
        ft.commit();
    }

    /**
     * The mirror of showChatFragment for the helpdesk side. toHelpdesk=true shows home, a non-null
     * article shows that article, and (false, null) only reveals the helpdesk as it was. The
     * header is set to HELPDESK after commit in every case where the helpdesk fragment exists.
     */
    private void showHelpdeskFragment(boolean toHelpdesk,
                                      @Nullable ArticleSearchEvent.ArticleSearchResult article) {
        final FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.isStateSaved()) {
            return;
        }

        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment currentFragment = fragmentManager.findFragmentByTag(TAG_CHAT);
        if (currentFragment != null && currentFragment.isVisible()) {
            ft.hide(currentFragment);
        }
        Fragment targetFragment = fragmentManager.findFragmentByTag(TAG_HELPDESK);
        if (targetFragment instanceof HelpdeskFragment) {
            final HelpdeskFragment helpdeskFragment = (HelpdeskFragment) targetFragment;
            if (!helpdeskFragment.isVisible()) {
                ft.show(helpdeskFragment);
            }
            Fragment headerFragment = fragmentManager.findFragmentByTag(TAG_HEADER);
            ft.runOnCommit(() -> {
                if (toHelpdesk) {
                    helpdeskFragment.showHome();
                } else if (article != null) {
                    helpdeskFragment.showArticle(article);
                }
                if (headerFragment instanceof HeaderFragment) {
                    ((HeaderFragment) headerFragment).setState(HeaderFragment.State.HELPDESK);
                }
            });
        }
        ft.commit();
    }

    /**
     * Package-visible entry points; each just fixes the arguments that choose the branch in
     * showChatFragment or showHelpdeskFragment.
     */
    void showChat(boolean toChat) {
        showChatFragment(toChat, null, null);
    }

    void openGame() {
        // A URL with no title selects the game branch, which shows the game view and a close
        // button.
        showChatFragment(false, null, "https://game.chat-service.example/");
    }

    void showWebPage(@NonNull String title, @NonNull String targetUrl) {
        showChatFragment(false, title, targetUrl);
    }

    void showHelpdesk(boolean toHelpdesk) {
        showHelpdeskFragment(toHelpdesk, null);
    }

    void showArticle(@NonNull ArticleSearchEvent.ArticleSearchResult article) {
        showHelpdeskFragment(false, article);
    }

    /**
     * The presence of any fragment in the media placeholder is what decides the toggle direction
     * in updateMediaVisibility.
     */
    private boolean hasMediaFragment() {
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.crisp_sdk_fragment_media_placeholder);
        return fragment != null;
    }

    private void updateMediaVisibility() {
        if (hasMediaFragment()) {
            hideMediaFragment();
        } else {
            showMediaFragment();
        }
    }

    /**
     * A new MediaFragment is added only when the placeholder is empty, and the placeholder becomes
     * visible after commit, so it is not revealed before the fragment is attached. If one already
     * exists, the placeholder is simply revealed.
     */
    private void showMediaFragment() {
        final FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.isStateSaved()) {
            return;
        }

        Fragment fragment = fragmentManager.findFragmentById(R.id.crisp_sdk_fragment_media_placeholder);
        if (fragment == null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(R.id.crisp_sdk_fragment_media_placeholder, new MediaFragment());
            ft.runOnCommit(() -> mediaPlaceholder.setVisibility(View.VISIBLE));
            ft.commit();
        } else {
            mediaPlaceholder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The fragment is removed at once, but the placeholder is hidden only after the theme's
     * motionDurationShort4 duration, 200 ms if the attribute is missing, so the removal can play
     * out. With no fragment present, the placeholder is hidden immediately.
     */
    private void hideMediaFragment() {
        final FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.isStateSaved()) {
            return;
        }

        Fragment fragment = fragmentManager.findFragmentById(R.id.crisp_sdk_fragment_media_placeholder);
        if (fragment != null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.remove(fragment);
            ft.runOnCommit(() -> {
                final TypedArray theme = mediaPlaceholder.getContext().getTheme().obtainStyledAttributes(
                        new int[]{com.google.android.material.R.attr.motionDurationShort4});
                final int duration = theme.getInt(0, 200);
                // TypedArray must be recycled after reading.
                theme.recycle();
                // A media fragment added again within the delay keeps the placeholder shown.
                mediaPlaceholder.postDelayed(() -> {
                    if (mediaPlaceholder.getChildCount() == 0) {
                        mediaPlaceholder.setVisibility(View.GONE);
                    }
                }, duration);
            });
            ft.commit();
        } else {
            mediaPlaceholder.setVisibility(View.GONE);
        }
    }

    private boolean hasFeedbackFragment() {
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.crisp_sdk_fragment_feedback_placeholder);
        return fragment != null;
    }

    /**
     * Toggles feedback on each loading change, using the same add-or-remove pattern as the media
     * placeholder.
     */
    private void updateFeedbackVisibility() {
        if (hasFeedbackFragment()) {
            hideFeedbackFragment();
        } else {
            showFeedbackFragment();
        }
    }

    /**
     * Same add-then-reveal sequence as the media overlay, applied to the feedback placeholder with
     * a FeedbackFragment.
     */
    private void showFeedbackFragment() {
        final FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.isStateSaved()) {
            return;
        }

        Fragment fragment = fragmentManager.findFragmentById(R.id.crisp_sdk_fragment_feedback_placeholder);
        if (fragment == null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(R.id.crisp_sdk_fragment_feedback_placeholder, new FeedbackFragment());
            ft.runOnCommit(() -> feedbackPlaceholder.setVisibility(View.VISIBLE));
            ft.commit();
        } else {
            feedbackPlaceholder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Also called on session join when feedback is already submitted. The delayed hide uses
     * motionDurationShort4 with a 200 ms fallback and skips hiding if the placeholder regained a
     * child in the meantime.
     */
    private void hideFeedbackFragment() {
        final FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.isStateSaved()) {
            return;
        }

        Fragment fragment = fragmentManager.findFragmentById(R.id.crisp_sdk_fragment_feedback_placeholder);
        if (fragment != null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.remove(fragment);
            ft.runOnCommit(() -> {
                final TypedArray theme = feedbackPlaceholder.getContext().getTheme().obtainStyledAttributes(
                        new int[]{com.google.android.material.R.attr.motionDurationShort4});
                final int duration = theme.getInt(0, 200);
                theme.recycle();
                feedbackPlaceholder.postDelayed(() -> {
                    if (feedbackPlaceholder.getChildCount() == 0) {
                        feedbackPlaceholder.setVisibility(View.GONE);
                    }
                }, duration);
            });
            ft.commit();
        } else {
            feedbackPlaceholder.setVisibility(View.GONE);
        }
    }

    /**
     * The channel list reaches the fragment only through its constructor when the placeholder is
     * empty; if a channels fragment is already present, the new list is not passed on and only
     * visibility changes.
     */
    private void showChannels(@NonNull List<ContactChannels.Channel> channels) {
        final FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.isStateSaved()) {
            return;
        }

        Fragment fragment = fragmentManager.findFragmentById(R.id.crisp_sdk_fragment_channels_placeholder);
        if (fragment == null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(R.id.crisp_sdk_fragment_channels_placeholder, new ChannelsFragment(channels));
            ft.runOnCommit(() -> channelsPlaceholder.setVisibility(View.VISIBLE));
            ft.commit();
        } else {
            channelsPlaceholder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the shorter motionDurationShort3, 150 ms if missing, and hides the placeholder after
     * that delay without checking whether it has children again.
     */
    private void hideChannels() {
        final FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.isStateSaved()) {
            return;
        }

        Fragment fragment = fragmentManager.findFragmentById(R.id.crisp_sdk_fragment_channels_placeholder);
        if (fragment != null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.remove(fragment);
            ft.runOnCommit(() -> {
                final TypedArray theme = channelsPlaceholder.getContext().getTheme().obtainStyledAttributes(
                        new int[]{com.google.android.material.R.attr.motionDurationShort3});
                final int duration = theme.getInt(0, 150);
                theme.recycle();
                channelsPlaceholder.postDelayed(() -> channelsPlaceholder.setVisibility(View.GONE), duration);
            });
            ft.commit();
        } else {
            channelsPlaceholder.setVisibility(View.GONE);
        }
    }

    /**
     * The tag lookup means a second request while a gallery is showing is ignored. Showing it on
     * the child manager under TAG_GALLERY is what lets dismissGallery find it later.
     */
    private void showGallery(@NonNull FileMessage fileMessage) {
        if (!isFragmentActive(this)) {
            return;
        }
        final FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.isStateSaved()) {
            return;
        }

        Fragment fragment = fragmentManager.findFragmentByTag(TAG_GALLERY);
        if (fragment == null) {
            final DialogFragment dialogFragment = GalleryDialogFragment.newInstance(fileMessage);
            dialogFragment.show(fragmentManager, TAG_GALLERY);
        }
    }

    private void dismissGallery() {
        if (!isFragmentActive(this)) {
            return;
        }
        final FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.isStateSaved()) {
            return;
        }

        Fragment fragment = fragmentManager.findFragmentByTag(TAG_GALLERY);
        // The instanceof check also covers a missing dialog, since null fails it.
        if (fragment instanceof GalleryDialogFragment) {
            ((GalleryDialogFragment) fragment).dismiss();
        }
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); below that nothing
     * happens here, including no reply mark on the bus. The rationale dialog text includes the app
     * name and uses the theme's regular color.
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            final Context context = requireContext();
            PermissionManager.getInstance().requestPermissions(
                    this,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    context.getString(R.string.crisp_sdk_permission_notification_title, DeviceUtils.getAppName(context)),
                    context.getString(R.string.crisp_sdk_permission_notification_why),
                    ThemeResources.ThemeColor.getThemeColor().getRegular(context),
                    context.getString(R.string.crisp_sdk_chat_chat_message_text_notification_pick_ok),
                    context.getString(R.string.crisp_sdk_chat_chat_message_text_notification_pick_nothanks),
                    PermissionManager.RationaleAction.LAUNCH_PERMISSION,
                    results -> {
                        // Whatever the user grants or denies, the permission is marked replied.
                        // The token is sent only if the fragment is still active, because
                        // requireContext would throw after detach.
                        ChatEventBus.getInstance().markNotificationPermissionReplied();
                        if (isFragmentActive(this)) {
                            sendPushTokenIfNeeded();
                        }
                    }
            );
        }
    }

    /**
     * Does nothing when the push library is unavailable. Cached settings, when present, initialize
     * the notification client with the website identifiers, but a missing settings object does not
     * stop the token step. A cached token goes through the bus; otherwise one is fetched
     * asynchronously and sent only if non-null. requireContext means this must run while attached.
     */
    private void sendPushTokenIfNeeded() {
        if (!CrispNotificationClient.isFirebaseAvailable()) {
            return;
        }
        final Context context = requireContext();
        final ChatCache chatCache = ChatCache.init(context);
        final SettingsEvent settings = chatCache.getSettings();
        if (settings != null) {
            CrispNotificationClient.init(context, settings.getWebsiteId(), settings.getWebsite());
        }
        final String cachedToken = chatCache.getNotificationToken();
        if (cachedToken != null) {
            ChatEventBus.getInstance().sendFcmToken(context, cachedToken);
        } else {
            CrispNotificationClient.fetchToken(token -> {
                if (token != null) {
                    CrispNotificationClient.sendTokenToCrisp(context, token);
                }
            });
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Registers with PermissionManager so permission results can be routed to this fragment;
        // onDetach undoes it.
        PermissionManager.getInstance().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        final View rootView = inflater.inflate(R.layout.crisp_sdk_fragment_content, container, false);
        loadingContainer = rootView.findViewById(R.id.crisp_sdk_content_loading);
        skeletonCloseButton = rootView.findViewById(R.id.crisp_sdk_skeleton_close_button);
        loadedContainer = rootView.findViewById(R.id.crisp_sdk_content_loaded);
        failedContainer = rootView.findViewById(R.id.crisp_sdk_content_failed);
        retryButton = rootView.findViewById(R.id.crisp_sdk_error_button_retry);
        cancelButton = rootView.findViewById(R.id.crisp_sdk_error_button_cancel);
        channelsPlaceholder = rootView.findViewById(R.id.crisp_sdk_fragment_channels_placeholder);
        mediaPlaceholder = rootView.findViewById(R.id.crisp_sdk_fragment_media_placeholder);
        feedbackPlaceholder = rootView.findViewById(R.id.crisp_sdk_fragment_feedback_placeholder);
        final FloatingActionButton fab = rootView.findViewById(R.id.crisp_sdk_fab_debug);
        // The debug button starts hidden; its click handler, if it is ever made visible, opens the
        // debug dialog on the parent fragment manager.
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(v -> {
            if (isFragmentActive(this)) {
                final DialogFragment fragment = DebugDialogFragment.newInstance();
                fragment.show(getParentFragmentManager(), null);
            }
        });
        if (savedInstanceState == null) {
            initChildFragments();
        }
        // Records the theme for later comparison. The view then always starts on the loading
        // panel, and only a session join or an initialization error moves it on.
        recreateOnThemeChange();
        bindCloseButtons();
        showLoading();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Bus events that arrive while the fragment is paused are not delivered to this listener.
        ChatEventBus.getInstance().addListener(eventListener);
    }

    @Override
    public void onPause() {
        // The listener is removed before super.onPause, so no callback is handled once pausing has
        // begun.
        ChatEventBus.getInstance().removeListener(eventListener);
        super.onPause();
    }

    @Override
    public void onDetach() {
        PermissionManager.getInstance().unregister(this);
        super.onDetach();
    }

}
