/*
 * A panel that shows a grid of animations matching a search query and sends the one the user taps.
 * onCreateView binds the views, themes them, wires the keyboard's Search action and renders an
 * empty grid. onResume registers a listener on the shared ChatEventBus and asks for the current
 * query's list if none is held, and search replaces the query and asks again. The listener stores
 * each answer on the main thread, but only when its query matches, and then re-renders. Two fields
 * hold the shared state, query and animations, and a null animations means an answer is still
 * awaited.
 */
package im.crisp.client.internal.chatui;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;

import im.crisp.client.R;
import im.crisp.client.internal.action.ChatAction;
import im.crisp.client.internal.bus.ChatEventBus;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.ChatSettings;
import im.crisp.client.internal.drawable.AppExecutors;
import im.crisp.client.internal.drawable.ColorUtils;
import im.crisp.client.internal.drawable.FragmentUtils;
import im.crisp.client.internal.drawable.KeyboardUtils;
import im.crisp.client.internal.dto.ContactChannels;
import im.crisp.client.internal.event.AnimationsListedEvent;
import im.crisp.client.internal.event.ArticleSearchEvent;
import im.crisp.client.internal.event.ArticleSuggestEvent;
import im.crisp.client.internal.event.UploadUrlEvent;
import im.crisp.client.internal.form.AnimationMessage;
import im.crisp.client.internal.form.FileMessage;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.util.TextFieldTint;
import im.crisp.client.internal.util.ThemeResources.ThemeColor;
import im.crisp.client.internal.util.ThemeResources.ThemeStrings;

import java.net.URL;
import java.util.Collections;
import java.util.List;

/**
 * The screen in the SDK that displays a grid of animations (GIFs) for the visitor to search and
 * send.
 */
public final class GifsFragment extends Fragment {

    /**
     * Assigned in onCreateView. applyTheme and render use them, so neither may run before the view
     * is created.
     */
    private TextInputLayout searchLayout;
    private TextInputEditText searchField;
    private RecyclerView recyclerView;
    private MaterialTextView emptyText;

    // Query whose animations are shown
    @NonNull
    private String query = "";

    // Animations listed for the query, or null while none has arrived
    @Nullable
    private List<AnimationMessage> animations;

    /**
     * The bus interface requires every callback. This panel reacts only to listed animations, so
     * all the other callbacks are left empty.
     */
    private final ChatEventBus.ChatEventListener chatListener = new ChatEventBus.ChatEventListener() {
        @Override
        public void onAnimationsListed(@NonNull AnimationsListedEvent animationsEvent) {
            // Events may arrive off the main thread; the fragment may be gone by the time the
            // posted task runs.
            AppExecutors.postToMain(() -> {
                // A list for an older query is dropped, so a slow answer cannot replace the
                // animations of the query typed since.
                final String listedQuery = animationsEvent.getQuery();
                // Example: the user searches "cat" and then "cats". A late answer for "cat" fails
                // the equals check and is dropped. An answer whose query is null counts as "",
                // which matches the initial query.
                if (FragmentUtils.isFragmentActive(GifsFragment.this)
                        && query.equals(listedQuery != null ? listedQuery : "")) {
                    final List<AnimationMessage> results = animationsEvent.getResults();
                    // A null result list becomes an empty one, so render shows the no-match text
                    // instead of staying in the waiting state.
                    animations = results != null ? results : Collections.emptyList();
                    render();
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
        public void onSettingsUpdated(@NonNull SettingsEvent event) {}

        @Override
        public void onSessionJoined(@NonNull SessionJoinedEvent event) {}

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

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.crisp_sdk_fragment_gifs, container, false);
        searchLayout = view.findViewById(R.id.crisp_sdk_gifs_search_layout);
        searchField = view.findViewById(R.id.crisp_sdk_gifs_search);
        recyclerView = view.findViewById(R.id.crisp_sdk_gifs_recycler);
        emptyText = view.findViewById(R.id.crisp_sdk_gifs_empty);

        applyTheme(requireContext());
        // Only the Search action is consumed, and it hides the keyboard after starting the search.
        // Returning false for other actions leaves them to the default handling.
        searchField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search();
                KeyboardUtils.hideKeyboard(v);
                return true;
            }
            return false;
        });
        // On a fresh fragment, animations is null, so this shows an empty grid and no message. If
        // the view is recreated while the fragment instance survives, the fields are kept and the
        // held list is shown again.
        render();
        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered only between resume and pause. An answer that arrives while
        // paused is never received, but animations stays null, so the check below asks again on
        // the next resume.
        ChatEventBus.getInstance().addListener(chatListener);
        // Re-requests only when no list is held. Returning to the panel with "cats" already listed
        // shows it without a new request.
        if (animations == null) {
            ChatEventBus.getInstance().listAnimations(query);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        // Removed before super.onPause, mirroring the registration in onResume.
        ChatEventBus.getInstance().removeListener(chatListener);
        super.onPause();
    }

    private void applyTheme(@NonNull final Context context) {
        // The regular theme color tints the cursor, the selection handles and the search icon.
        final int color = ThemeColor.getThemeColor().getRegular(context);

        TextFieldTint.setCursorColor(searchLayout, color);
        TextFieldTint.setSelectHandleColor(searchField, color);
        searchLayout.setStartIconTintList(ColorUtils.solidColorStateList(color));
        searchField.setHint(ThemeStrings.getGifSearchHint(context));
        searchField.setHintTextColor(getResources().getColor(R.color.crisp_sdk_textfield_placeholder));
        emptyText.setText(ThemeStrings.getGifNoResults(context));
    }

    /**
     * Shows the animations of the typed query once they are listed.
     */
    private void search() {
        final Editable text = searchField.getText();
        // Trimming makes " cat " and "cat" the same query. An empty or null field gives "", the
        // same as the initial query.
        query = text != null ? text.toString().trim() : "";
        // Cleared and rendered before the request so the old grid and any no-match text disappear
        // while the new answer is awaited.
        animations = null;
        render();
        // Sent after query is assigned, so the answer's query can compare equal in the listener.
        ChatEventBus.getInstance().listAnimations(query);
    }

    private void render() {
        // Each render installs a new adapter over the current list, kept by reference, instead of
        // notifying the old adapter of changes.
        recyclerView.setAdapter(new AnimationsAdapter(animations != null ? animations : Collections.emptyList()));
        // Nothing is said while the list is awaited; an empty list tells there is no match.
        emptyText.setVisibility(animations != null && animations.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * One cell per animation; a tap sends it to the conversation.
     */
    private static final class AnimationsAdapter extends RecyclerView.Adapter<AnimationsAdapter.AnimationViewHolder> {

        /**
         * Kept by reference. The adapter never changes it, and each render replaces the whole
         * adapter.
         */
        private final List<AnimationMessage> animations;

        AnimationsAdapter(@NonNull List<AnimationMessage> animations) {
            this.animations = animations;
        }

        @NonNull
        @Override
        public AnimationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final View view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.crisp_sdk_row_gif, parent, false);
            return new AnimationViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull AnimationViewHolder holder, int position) {
            holder.bind(animations.get(position));
        }

        @Override
        public int getItemCount() {
            return animations.size();
        }

        static final class AnimationViewHolder extends RecyclerView.ViewHolder {

            private final AppCompatImageView image;

            AnimationViewHolder(@NonNull View view) {
                super(view);
                image = view.findViewById(R.id.crisp_sdk_gif_img);
            }

            void bind(@NonNull AnimationMessage animation) {
                final URL url = animation.getUrl();
                // Cells are recycled, so a cell without a URL is cleared rather than left with the
                // previous animation.
                if (url != null) {
                    // toExternalForm gives Glide the URL as a string, and centerCrop fills the
                    // cell while cropping any overflow.
                    Glide.with(image)
                            .load(url.toExternalForm())
                            .centerCrop()
                            .into(image);
                } else {
                    Glide.with(image).clear(image);
                }
                // The listener is replaced on every bind, so a recycled cell sends its current
                // animation. The tap hands the whole AnimationMessage to the bus.
                image.setOnClickListener(v -> ChatEventBus.getInstance().sendAnimation(animation));
            }
        }
    }
}
