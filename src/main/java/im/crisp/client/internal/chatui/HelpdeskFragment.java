/*
 * Runs the helpdesk screen: the visitor searches articles, sees title suggestions while typing,
 * and reads an article in a web view. Search text goes out through the chat event bus as search or
 * suggest requests, and answers come back to the bus listener, which filters them against the
 * current query before storing them. query, results, suggestions and article hold all screen
 * state, and render() redraws from them in a fixed priority: article, then suggestions, then
 * results or an empty message. The listener is added in onResume and removed in onPause, and
 * onResume also sends the first search.
 */
package im.crisp.client.internal.chatui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.TooltipCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;

import im.crisp.client.R;
import im.crisp.client.internal.action.ChatAction;
import im.crisp.client.internal.bus.ChatEventBus;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.ChatSettings;
import im.crisp.client.internal.drawable.AppExecutors;
import im.crisp.client.internal.drawable.ColorUtils;
import im.crisp.client.internal.drawable.FragmentUtils;
import im.crisp.client.internal.drawable.KeyboardUtils;
import im.crisp.client.internal.drawable.LinkOpener;
import im.crisp.client.internal.dto.ContactChannels;
import im.crisp.client.internal.event.AnimationsListedEvent;
import im.crisp.client.internal.event.ArticleSearchEvent;
import im.crisp.client.internal.event.ArticleSearchEvent.ArticleSearchResult;
import im.crisp.client.internal.event.ArticleSuggestEvent;
import im.crisp.client.internal.event.UploadUrlEvent;
import im.crisp.client.internal.form.AnimationMessage;
import im.crisp.client.internal.form.FileMessage;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.util.TextFieldTint;
import im.crisp.client.internal.util.ThemeResources.ThemeColor;
import im.crisp.client.internal.util.ThemeResources.ThemeStrings;

import java.util.List;

/**
 * The screen in the SDK where the visitor searches the website helpdesk and reads its articles.
 * <p>
 * The home shows the results of the current search, or title suggestions while a query is typed;
 * an article opens in a web view with a way back to the home.
 * </p>
 */
public final class HelpdeskFragment extends Fragment {

    private View homeView;
    private TextInputLayout searchLayout;
    private TextInputEditText searchField;
    private MaterialTextView labelText;
    private RecyclerView resultsView;
    private MaterialTextView emptyText;
    private View articleView;
    private MaterialButton articleBackButton;
    private MaterialTextView articleTitleText;
    private MaterialButton articleOpenButton;
    private WebView articleWebView;

    // Query whose results are shown; an empty query shows the popular articles
    @NonNull
    private String query = "";

    // Results received for the query, or null while none has arrived
    @Nullable
    private List<ArticleSearchResult> results;

    // Title suggestions for the text being typed, or null when the results are shown
    @Nullable
    private List<String> suggestions;

    // Article shown in place of the home, or null when the home is shown
    @Nullable
    private ArticleSearchResult article;

    /**
     * Only the settings, search and suggest callbacks do anything. Each posts to the main thread,
     * where render() and the views may be touched, and checks again that the fragment is active
     * when the task runs.
     */
    private final ChatEventBus.ChatEventListener chatListener = new ChatEventBus.ChatEventListener() {
        @Override
        public void onSettingsUpdated(@NonNull SettingsEvent event) {
            // Events may arrive off the main thread; the fragment may be gone by the time the
            // posted task runs.
            AppExecutors.postToMain(() -> {
                if (FragmentUtils.isFragmentActive(HelpdeskFragment.this)) {
                    // Only the theme is applied again. The stored results and suggestions stay as
                    // they are, and no new search is sent.
                    applyTheme(requireContext());
                }
            });
        }

        @Override
        public void onArticleSearch(@NonNull ArticleSearchEvent event) {
            AppExecutors.postToMain(() -> {
                // Results of an older query are dropped, so a slow answer cannot replace the
                // results of the query typed since.
                if (FragmentUtils.isFragmentActive(HelpdeskFragment.this) && query.equals(event.getQuery())) {
                    // Clearing suggestions here matters because render() prefers a non-empty
                    // suggestion list. Without it, the stale titles would hide the results that
                    // just arrived.
                    results = event.getResults();
                    suggestions = null;
                    render();
                }
            });
        }

        @Override
        public void onArticleSuggest(@NonNull ArticleSuggestEvent event) {
            AppExecutors.postToMain(() -> {
                // Suggestions only matter while a new query is being typed.
                if (FragmentUtils.isFragmentActive(HelpdeskFragment.this) && !getTypedText().isEmpty()
                        && !getTypedText().equals(query)) {
                    suggestions = event.getResults();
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
        public void onArticleSearchResult(@NonNull ArticleSearchResult result) {}
    };

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The layout holds both the home and the article pane. render() toggles their visibility,
        // so both sets of views are looked up once here.
        final View view = inflater.inflate(R.layout.crisp_sdk_fragment_helpdesk, container, false);
        homeView = view.findViewById(R.id.crisp_sdk_helpdesk_home);
        searchLayout = view.findViewById(R.id.crisp_sdk_helpdesk_search_layout);
        searchField = view.findViewById(R.id.crisp_sdk_helpdesk_search);
        labelText = view.findViewById(R.id.crisp_sdk_helpdesk_label);
        resultsView = view.findViewById(R.id.crisp_sdk_helpdesk_results);
        emptyText = view.findViewById(R.id.crisp_sdk_helpdesk_empty);
        articleView = view.findViewById(R.id.crisp_sdk_helpdesk_article);
        articleBackButton = view.findViewById(R.id.crisp_sdk_helpdesk_article_back);
        articleTitleText = view.findViewById(R.id.crisp_sdk_helpdesk_article_title);
        articleOpenButton = view.findViewById(R.id.crisp_sdk_helpdesk_article_open);
        articleWebView = view.findViewById(R.id.crisp_sdk_helpdesk_article_web);

        // Helpdesk pages need JavaScript, and their links stay in this view.
        articleWebView.getSettings().setJavaScriptEnabled(true);
        articleWebView.setWebViewClient(new WebViewClient());

        // Theme and listeners are set before render(), and render() runs last so it sees every
        // view field assigned. Any article, query or results set before the view existed are drawn
        // now.
        applyTheme(requireContext());
        bindListeners();
        render();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ChatEventBus.getInstance().addListener(chatListener);
        // The home lists the results of its query, asked for once the listener is there.
        if (results == null) {
            // At first query is "", which asks for the popular articles. search() also resets
            // results to null, so if the fragment pauses before an answer arrives, the same query
            // is sent again on resume.
            ChatEventBus.getInstance().searchHelpdesk(query);
        }
    }

    @Override
    public void onPause() {
        ChatEventBus.getInstance().removeListener(chatListener);
        super.onPause();
    }

    /**
     * Leaves any article and shows the search with its current results.
     */
    void showHome() {
        // The query, results and suggestions are kept, so the home comes back with the last list
        // and sends no new request.
        article = null;
        render();
    }

    /**
     * Opens the given article in place of the home.
     */
    void showArticle(@NonNull ArticleSearchResult article) {
        // render() opens the article only if getArticleUrl yields a URL. Otherwise the home stays
        // visible while this field still holds the article.
        this.article = article;
        render();
    }

    private void bindListeners() {
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An emptied field goes back to the popular articles; a new text asks for titles.
                final String text = s.toString().trim();
                // Trace: the field goes from "tax" to "" while query is "tax", so search("")
                // brings back the popular articles. If query was already "", nothing is sent. Text
                // equal to query, after trimming, sends nothing either.
                if (text.isEmpty() && !query.isEmpty()) {
                    search("");
                } else if (!text.isEmpty() && !text.equals(query)) {
                    // Only suggestions are requested while typing. A real search waits for the IME
                    // search action or a tapped suggestion.
                    ChatEventBus.getInstance().suggestHelpdesk(text);
                }
            }
        });
        // Returning true consumes the search action. Any other action returns false so the default
        // handling still applies. Searching blank text means search(""), the popular list.
        searchField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search(getTypedText());
                KeyboardUtils.hideKeyboard(v);
                return true;
            }
            return false;
        });
        articleBackButton.setOnClickListener(v -> showHome());
        articleOpenButton.setOnClickListener(v -> {
            // The article field is read when the button is tapped, not when the listener is bound,
            // so the button always opens the article shown at that moment. Without a helpdesk URL
            // the tap does nothing.
            final String url = article != null ? getArticleUrl(article) : null;
            if (url != null) {
                LinkOpener.open(v.getContext(), url);
            }
        });
    }

    private void applyTheme(@NonNull final Context context) {
        // The regular theme color tints the cursor, selection handle, search icon and section
        // label.
        final int color = ThemeColor.getThemeColor().getRegular(context);

        TextFieldTint.setCursorColor(searchLayout, color);
        TextFieldTint.setSelectHandleColor(searchField, color);
        searchLayout.setStartIconTintList(ColorUtils.solidColorStateList(color));
        searchField.setHint(ThemeStrings.getHelpdeskSearchFormField(context));
        searchField.setHintTextColor(getResources().getColor(R.color.crisp_sdk_textfield_placeholder));

        labelText.setTextColor(color);

        final String openTooltip = ThemeStrings.getHelpdeskViewerTooltip(context);
        articleOpenButton.setContentDescription(openTooltip);
        TooltipCompat.setTooltipText(articleOpenButton, openTooltip);
    }

    /**
     * Shows the results of the given query once they arrive; until then the home tells that there
     * is nothing to show yet.
     */
    private void search(@NonNull String query) {
        // The fields are reset before render(), so the home immediately shows the label with the
        // unpopulated or empty message and leaves any suggestion list. The request is sent only
        // after that.
        this.query = query;
        this.results = null;
        this.suggestions = null;
        render();
        ChatEventBus.getInstance().searchHelpdesk(query);
    }

    @NonNull
    private String getTypedText() {
        final Editable text = searchField.getText();
        // getText() may return null, which is treated as empty. Trimming makes a field of spaces
        // count as empty too.
        return text != null ? text.toString().trim() : "";
    }

    /**
     * Renders the fields; calls made before the view exists are applied when it is created.
     */
    private void render() {
        if (homeView == null) {
            return;
        }
        final Context context = requireContext();

        // The article pane wins only when a URL can be built. An article set while no helpdesk
        // channel is known falls through to the home.
        final String url = article != null ? getArticleUrl(article) : null;
        if (url != null) {
            homeView.setVisibility(View.GONE);
            articleView.setVisibility(View.VISIBLE);
            final String title = article.getTitle();
            // The slug is shown when the article has no title, the same fallback as in the result
            // rows.
            articleTitleText.setText(title != null ? title : article.getSlug());
            // A render can run while the article is open, for instance when search results arrive.
            // Comparing with the web view's current URL avoids reloading the page and losing the
            // reader's place.
            if (!url.equals(articleWebView.getUrl())) {
                articleWebView.loadUrl(url);
            }
            return;
        }

        articleView.setVisibility(View.GONE);
        homeView.setVisibility(View.VISIBLE);

        // An empty suggestion list is treated like null and falls through to the results.
        if (suggestions != null && !suggestions.isEmpty()) {
            labelText.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
            // A new adapter is built for each render instead of updating the old one. It wraps the
            // current suggestions list.
            resultsView.setAdapter(new SuggestionsAdapter(suggestions, suggestion -> {
                // setText runs before search() updates query, so the text watcher still sees a new
                // text and sends a suggest request. search() then clears suggestions, and the late
                // answer is dropped because the typed text now equals query.
                searchField.setText(suggestion);
                search(suggestion);
            }));
            return;
        }

        labelText.setText(query.isEmpty()
                ? ThemeStrings.getHelpdeskCuratedLabel(context)
                : ThemeStrings.getHelpdeskResultsLabel(context));
        labelText.setVisibility(View.VISIBLE);
        if (results != null && !results.isEmpty()) {
            emptyText.setVisibility(View.GONE);
            // Tapping a row goes through showArticle, which stores the article and renders the
            // article pane.
            resultsView.setAdapter(new ArticlesAdapter(results, this::showArticle));
        } else {
            // A null adapter clears the rows left over from the previous list or suggestions.
            resultsView.setAdapter(null);
            // Without a query nothing has been looked for yet; with one, nothing matched.
            emptyText.setText(query.isEmpty()
                    ? ThemeStrings.getHelpdeskSearchUnpopulated(context)
                    : ThemeStrings.getHelpdeskSearchEmpty(context));
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the page of an article on the website helpdesk.
     *
     * @return The article URL, or {@code null} if no helpdesk is configured.
     */
    @Nullable
    private static String getArticleUrl(@NonNull ArticleSearchResult article) {
        final SettingsEvent settings = ChatCache.getInstance().getSettings();
        // Without cached settings or contact channels, no article URL can be built and the article
        // never opens.
        if (settings == null || settings.channels == null) {
            return null;
        }
        final ContactChannels.Channel helpdesk = settings.channels.getHelpdeskChannel(true);
        final String helpdeskUrl = helpdesk != null ? helpdesk.getUrl() : null;
        if (helpdeskUrl == null) {
            return null;
        }
        // Example: with helpdesk URL H, locale "en" and slug "refunds", the result is
        // H/en/article/refunds/, with a trailing slash.
        return helpdeskUrl + '/' + article.getLocale() + "/article/" + article.getSlug() + '/';
    }

    /**
     * Called with the item of the row the visitor taps.
     */
    private interface OnItemClickListener<T> {
        /**
         * Adapters hand the tapped item back through this callback, so the fragment decides what a
         * tap does.
         */
        void onItemClick(@NonNull T item);
    }

    /**
     * Both adapters use this holder with the same row layout. The suggestions adapter hides the
     * excerpt view.
     */
    private static final class RowViewHolder extends RecyclerView.ViewHolder {

        private final MaterialTextView title;
        private final MaterialTextView excerpt;

        RowViewHolder(@NonNull View view) {
            super(view);
            title = view.findViewById(R.id.crisp_sdk_helpdesk_row_title);
            excerpt = view.findViewById(R.id.crisp_sdk_helpdesk_row_excerpt);
        }

        @NonNull
        static RowViewHolder create(@NonNull ViewGroup parent) {
            // The row is inflated against the parent for its layout params but not attached,
            // because RecyclerView adds it itself.
            final View view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.crisp_sdk_row_helpdesk_article, parent, false);
            return new RowViewHolder(view);
        }
    }

    /**
     * One row per article found, with its title and excerpt.
     */
    private static final class ArticlesAdapter extends RecyclerView.Adapter<RowViewHolder> {

        /**
         * The list is held as given and never changed here. A change in results means render()
         * builds a new adapter.
         */
        private final List<ArticleSearchResult> articles;
        private final OnItemClickListener<ArticleSearchResult> listener;

        ArticlesAdapter(@NonNull List<ArticleSearchResult> articles,
                        @NonNull OnItemClickListener<ArticleSearchResult> listener) {
            this.articles = articles;
            this.listener = listener;
        }

        @NonNull
        @Override
        public RowViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return RowViewHolder.create(parent);
        }

        @Override
        public void onBindViewHolder(@NonNull RowViewHolder holder, int position) {
            final ArticleSearchResult article = articles.get(position);
            final String title = article.getTitle();
            // Rows fall back to the slug when the title is null, as the article pane does.
            holder.title.setText(title != null ? title : article.getSlug());
            final String excerpt = article.getExcerpt();
            holder.excerpt.setText(excerpt);
            // A null excerpt hides the view, so the row collapses to the title alone.
            holder.excerpt.setVisibility(excerpt != null ? View.VISIBLE : View.GONE);
            // The listener captures the article bound at this position, so a tap opens that
            // article even after scrolling.
            holder.itemView.setOnClickListener(v -> listener.onItemClick(article));
        }

        @Override
        public int getItemCount() {
            return articles.size();
        }
    }

    /**
     * One row per suggested title.
     */
    private static final class SuggestionsAdapter extends RecyclerView.Adapter<RowViewHolder> {

        private final List<String> suggestions;
        private final OnItemClickListener<String> listener;

        SuggestionsAdapter(@NonNull List<String> suggestions, @NonNull OnItemClickListener<String> listener) {
            this.suggestions = suggestions;
            this.listener = listener;
        }

        @NonNull
        @Override
        public RowViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return RowViewHolder.create(parent);
        }

        @Override
        public void onBindViewHolder(@NonNull RowViewHolder holder, int position) {
            final String suggestion = suggestions.get(position);
            // A suggestion is plain text, so the row shows the title only. The shared layout's
            // excerpt is hidden on the next line.
            holder.title.setText(suggestion);
            holder.excerpt.setVisibility(View.GONE);
            // The tapped title is passed back unchanged. The fragment puts it in the field and
            // searches it as the new query.
            holder.itemView.setOnClickListener(v -> listener.onItemClick(suggestion));
        }

        @Override
        public int getItemCount() {
            return suggestions.size();
        }
    }
}
