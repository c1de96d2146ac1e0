/*
 * Shows a game in a JavaScript-enabled WebView with a themed stop button. Tapping stop or pressing
 * back asks the shared event bus to show the chat. While the fragment is resumed it listens on the
 * bus and reacts only to settings updates, applying the theme colours and stop label again. Every
 * other listener callback is empty. The listener is added in onResume and removed in onPause, and
 * the back callback is held from onCreate until onDestroy.
 */
package im.crisp.client.internal.chatui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;

import im.crisp.client.R;
import im.crisp.client.internal.action.ChatAction;
import im.crisp.client.internal.bus.ChatEventBus;
import im.crisp.client.internal.bus.ChatEventBus.ChatEventListener;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.ChatSettings.VisitorIdentifier;
import im.crisp.client.internal.drawable.AppExecutors;
import im.crisp.client.internal.drawable.ColorUtils;
import im.crisp.client.internal.drawable.FragmentUtils;
import im.crisp.client.internal.dto.ContactChannels.Channel;
import im.crisp.client.internal.event.AnimationsListedEvent;
import im.crisp.client.internal.event.ArticleSearchEvent;
import im.crisp.client.internal.event.ArticleSuggestEvent;
import im.crisp.client.internal.event.UploadUrlEvent;
import im.crisp.client.internal.form.AnimationMessage;
import im.crisp.client.internal.form.FileMessage;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.util.ThemeResources.ThemeColor;
import im.crisp.client.internal.util.ThemeResources.ThemeStrings;

import java.util.List;

public final class GameFragment extends Fragment {

    /**
     * The game is loaded from this address each time a view is created, so recreating the view
     * restarts the game.
     */
    static final String GAME_URL = "https://play.example/";

    /**
     * Enabled from construction, so once registered it handles back presses ahead of the
     * activity's default behaviour, sending the user back to the chat.
     */
    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            ChatEventBus.getInstance().showChat();
        }
    };
    private MaterialButton stopButton;
    private WebView webView;
    /**
     * Settings updates are posted to the main thread before they touch views. The post checks the
     * fragment again when it runs, because requireContext throws if the fragment has been detached
     * in between.
     */
    private final ChatEventListener chatListener = new ChatEventListener() {
        @Override
        public void onSettingsUpdated(@NonNull SettingsEvent event) {
            AppExecutors.postToMain(() -> {
                if (!FragmentUtils.isFragmentActive(GameFragment.this)) return;
                applyThemeColors(requireContext());
            });
        }
        @Override
        public void onConnected() {}
        @Override
        public void onDisconnected() {}
        @Override
        public void onError(@NonNull Throwable error) {}
        @Override
        public void onGalleryRequested(@NonNull FileMessage file) {}
        @Override
        public void onAnimation(AnimationMessage animation) {}
        @Override
        public void onChatRequested() {}
        @Override
        public void onPageRequested(@NonNull String title, @NonNull String url) {}
        @Override
        public void onSessionReset() {}
        @Override
        public void onPageClosed() {}
        @Override
        public void onSessionJoined(@NonNull SessionJoinedEvent event) {}
        @Override
        public void onGalleryClosed() {}
        @Override
        public void onScrollToBottomRequested() {}
        @Override
        public void onFeedbackToggled(boolean open) {}
        @Override
        public void onContactRequested(@NonNull VisitorIdentifier visitorIdentifier) {}
        @Override
        public void onMessageSent(@NonNull ChatMessage message) {}
        @Override
        public void onScrollToMessageRequested(@NonNull ChatMessage message) {}
        @Override
        public void onMessageUpdated(@NonNull ChatMessage message) {}
        @Override
        public void onMessageAcknowledged(@NonNull ChatMessage message) {}
        @Override
        public void onMessagesRead(@NonNull List<Long> identifiers) {}
        @Override
        public void onMessageAdded(@NonNull ChatMessage message) {}
        @Override
        public void onMessageReceived(@NonNull ChatMessage message) {}
        @Override
        public void onMessageRemoved(@NonNull ChatMessage message) {}
        @Override
        public void onUploadUrl(@NonNull UploadUrlEvent uploadUrlEvent) {}
        @Override
        public void onAnimationsListed(@NonNull AnimationsListedEvent event) {}
        @Override
        public void onNotificationPermissionRequested() {}
        @Override
        public void onHelpdeskRequested() {}
        @Override
        public void onArticleSearchResult(@NonNull ArticleSearchEvent.ArticleSearchResult articleSearchResult) {}
        @Override
        public void onArticleSuggest(@NonNull ArticleSuggestEvent articleSuggestEvent) {}
        @Override
        public void onArticleSearch(@NonNull ArticleSearchEvent articleSearchEvent) {}
        @Override
        public void onChannelsRequested(@NonNull List<Channel> options) {}
        @Override
        public void onAnimationFailed() {}
        @Override
        public void onGameRequested() {}
        @Override
        public void onMediaToggled(boolean open) {}
        @Override
        public void onChannelsClosed() {}
        @Override
        public void onInputFocusRequested() {}
        @Override
        public void onAction(@NonNull ChatAction action) {}
    };

    /**
     * Sets the button fill from the theme's regular colour and the text from its reverse colour,
     * plus the stop label for the context. It dereferences stopButton, so call it only after
     * onCreateView has set that field.
     */
    private void applyThemeColors(@NonNull Context context) {
        ThemeColor themeColor = ThemeColor.getThemeColor();
        int primaryColor = themeColor.getRegular(context);
        int onPrimaryColor = themeColor.getReverse(context);
        String label = ThemeStrings.getGameStopLabel(context);
        stopButton.setBackgroundTintList(ColorUtils.solidColorStateList(primaryColor));
        stopButton.setTextColor(onPrimaryColor);
        stopButton.setText(label);
    }

    private void loadGame() {
        webView.loadUrl(GAME_URL);
    }

    private void bindStopButton() {
        // Stop does the same thing as the back callback: it leaves the game through the event bus,
        // not through a fragment transaction.
        stopButton.setOnClickListener(view -> {
            ChatEventBus.getInstance().showChat();
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing this fragment as the lifecycle owner means the dispatcher treats the callback as
        // active only while the fragment is at least started.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crisp_sdk_fragment_chat_game, container, false);
        webView = view.findViewById(R.id.crisp_sdk_chat_game_web);
        // Scripts are turned on before loadGame so that the page runs them from its first load.
        webView.getSettings().setJavaScriptEnabled(true);
        stopButton = view.findViewById(R.id.crisp_sdk_chat_game_stop);
        // Theme colours are applied once with the settings current at view creation. Later changes
        // arrive through chatListener while the fragment is resumed.
        applyThemeColors(requireContext());
        bindStopButton();
        loadGame();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the removal in onPause, so the bus holds this listener only while the
        // fragment is resumed.
        ChatEventBus.getInstance().addListener(chatListener);
    }

    @Override
    public void onPause() {
        ChatEventBus.getInstance().removeListener(chatListener);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Removes the back handler from the dispatcher so a destroyed fragment no longer
        // intercepts back presses.
        backCallback.remove();
        super.onDestroy();
    }
}
