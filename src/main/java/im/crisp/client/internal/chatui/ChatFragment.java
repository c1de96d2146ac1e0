/*
 * Hosts the chat screen and swaps child fragments in one placeholder container: the main chat, a
 * game view and a web page view, each found again by its tag. The main chat is added once, on
 * first creation. Later transactions only hide it, so it keeps its state while another view covers
 * it. Game and web fragments are removed and added again as new instances each time they are
 * shown. Every show method does nothing once the child manager has saved state, because committing
 * a transaction then throws IllegalStateException.
 */
package im.crisp.client.internal.chatui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import im.crisp.client.R;

public final class ChatFragment extends Fragment {

    /**
     * Later transactions find each child by these tags instead of holding references, and this
     * still works after the children are restored from saved state.
     */
    private static final String MAIN_TAG = "im.crisp.client.chat.main";
    private static final String GAME_TAG = "im.crisp.client.chat.game";
    private static final String WEBVIEW_TAG = "im.crisp.client.chat.webview";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crisp_sdk_fragment_chat, container, false);
        if (savedInstanceState == null) { // Otherwise fragment will use state recovery
            addMainChat();
        }
        return view;
    }

    /**
     * The main chat is added and shown in one step, so it is visible from the start. Other screens
     * are then laid over it by hiding it.
     */
    private void addMainChat() {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        ChatMainFragment mainFragment = new ChatMainFragment();
        transaction
                .add(R.id.crisp_sdk_fragment_chat_placeholder, mainFragment, MAIN_TAG)
                .show(mainFragment);
        transaction.commit();
    }

    /**
     * Returns true only when a fragment with the web view tag is attached and currently visible.
     * It returns false while the web view is absent or hidden.
     */
    boolean isWebViewVisible() {
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment webView = fragmentManager.findFragmentByTag(WEBVIEW_TAG);
        return webView != null && webView.isVisible();
    }

    /**
     * Uses the same test as isWebViewVisible: a web view fragment found by its tag that reports
     * itself visible.
     */
    boolean isWebViewOpen() {
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment webView = fragmentManager.findFragmentByTag(WEBVIEW_TAG);
        return webView != null && webView.isVisible();
    }

    void showGameChat() {
        FragmentManager fragmentManager = getChildFragmentManager();
        // Once state is saved, the request is dropped silently instead of being queued for later.
        if (fragmentManager.isStateSaved()) return;

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Attached & visible main chat fragment
        Fragment main = fragmentManager.findFragmentByTag(MAIN_TAG);
        // If the main chat is already hidden, no hide is added to the transaction.
        if (main != null && main.isVisible()) {
            transaction.hide(main);
        }
        // Active game chat fragment
        Fragment game = fragmentManager.findFragmentByTag(GAME_TAG);
        // An earlier game fragment is removed even when it is hidden, so at most one fragment
        // carries the game tag and each call starts the game from a fresh instance.
        if (game != null) {
            transaction.remove(game);
        }
        // Attach new instance
        GameFragment newGameFragment = new GameFragment();
        transaction
                .add(R.id.crisp_sdk_fragment_chat_placeholder, newGameFragment, GAME_TAG)
                .show(newGameFragment)
                .commit();
    }

    /**
     * Follows the same steps as showGameChat, but for the web view, and passes the url to the new
     * fragment. Calling it again with another url replaces the page instead of stacking a second
     * web view.
     */
    void showWebViewChat(@NonNull String url) {
        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.isStateSaved()) return;

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Attached & visible main chat fragment
        Fragment main = fragmentManager.findFragmentByTag(MAIN_TAG);
        if (main != null && main.isVisible()) {
            transaction.hide(main);
        }
        // Active WebView chat fragment
        Fragment webview = fragmentManager.findFragmentByTag(WEBVIEW_TAG);
        if (webview != null) {
            transaction.remove(webview);
        }
        // Attach new instance
        WebViewFragment newWebViewFragment = new WebViewFragment(url);
        transaction
                .add(R.id.crisp_sdk_fragment_chat_placeholder, newWebViewFragment, WEBVIEW_TAG)
                .show(newWebViewFragment)
                .commit();
    }

    void showMainChat() {
        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.isStateSaved()) return;

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Active game chat fragment
        Fragment game = fragmentManager.findFragmentByTag(GAME_TAG);
        // Only a visible game or web fragment is removed. One that exists but is not visible is
        // left in place.
        if (game != null && game.isVisible()) {
            transaction.remove(game);
        }
        // Active WebView chat fragment
        Fragment webview = fragmentManager.findFragmentByTag(WEBVIEW_TAG);
        if (webview != null && webview.isVisible()) {
            transaction.remove(webview);
        }
        // Attached main chat fragment
        Fragment main = fragmentManager.findFragmentByTag(MAIN_TAG);
        // The main chat is shown only when it is hidden, for example after showGameChat hid it. If
        // no main chat is found, the transaction commits just the removals.
        if (main != null && !main.isVisible()) {
            transaction.show(main);
        }
        transaction.commit();
    }
}
