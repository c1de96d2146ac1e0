/*
 * Drives the chat screen under Robolectric to check the helpdesk: searching it from the header,
 * opening it through the public Crisp API or through the helpdesk channel of the cached settings,
 * and showing an article asked for before the chat opened. Each test first opens a chat through
 * ChatTest, then polls with StandIn.await until the expected view is shown, since results and
 * pages arrive asynchronously from the StandIn server. Article pages are checked by the last URL
 * the shadowed WebView loaded, compared with articleUrl.
 */
package im.crisp.client.internal.chatui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;

import im.crisp.client.R;
import im.crisp.client.external.Crisp;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.support.ChatTest;
import im.crisp.client.support.StandIn;

/**
 * The helpdesk of the chat: searching the stand-in's articles and opening one.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpdeskTest extends ChatTest {

    /** The page of an article on the stand-in's helpdesk, as the client builds it. */
    private static String articleUrl(String slug) {
        return "https://" + URI.create(StandIn.server().httpUrl()).getAuthority() + "/helpdesk/en/article/" + slug + "/";
    }

    /**
     * Reads the title of the row at the given child index, which counts only the rows currently
     * laid out, not adapter positions.
     */
    private static String title(RecyclerView results, int position) {
        return ((TextView) results.getChildAt(position).findViewById(R.id.crisp_sdk_helpdesk_row_title)).getText().toString();
    }

    @Test
    public void searchListsTheMatchingArticlesAndOpensOne() {
        openChat();

        // Switching the header to helpdesk mode is what shows the search box awaited next.
        view(R.id.crisp_sdk_header_mode_helpdesk).performClick();
        StandIn.await("the helpdesk", () -> StandIn.shown(view(R.id.crisp_sdk_helpdesk_search)));
        final EditText search = (EditText) view(R.id.crisp_sdk_helpdesk_search);
        search.setText("shipping");
        // Submits the query as the keyboard's search key would.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        final RecyclerView results = (RecyclerView) view(R.id.crisp_sdk_helpdesk_results);
        // Waiting on the first title as well as the count means the assertion on the second row
        // runs only once the list shows the two results in the expected order.
        StandIn.await("the two shipping articles", () -> results.getChildCount() == 2
                && title(results, 0).equals("Track an order"));
        assertEquals("Shipping costs and delivery times", title(results, 1));

        // Tapping the second row opens its article, whose slug is shipping-costs.
        results.getChildAt(1).performClick();
        final WebView page = (WebView) view(R.id.crisp_sdk_helpdesk_article_web);
        StandIn.await("the article", () -> StandIn.shown(page));
        assertEquals(articleUrl("shipping-costs"), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void searchHelpdeskOpensTheHelpdeskOfTheOpenChat() {
        openChat();

        // The search box is then looked up in the chat already open, so the call must show the
        // helpdesk there.
        Crisp.searchHelpdesk(context);

        StandIn.await("the helpdesk", () -> StandIn.shown(view(R.id.crisp_sdk_helpdesk_search)));
    }

    @Test
    public void articleAskedForBeforeTheChatOpensIsShown() {
        // The article is requested while no chat is open; once the chat opens it must show that
        // article, with the given title and the page built from its slug.
        Crisp.openHelpdeskArticle(context, "request-a-refund", "en", "Request a refund");

        openChat();

        final WebView page = (WebView) view(R.id.crisp_sdk_helpdesk_article_web);
        StandIn.await("the article", () -> StandIn.shown(page));
        assertEquals("Request a refund", ((TextView) view(R.id.crisp_sdk_helpdesk_article_title)).getText().toString());
        assertEquals(articleUrl("request-a-refund"), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void helpdeskChannelOpensTheHelpdeskInTheChat() {
        openChat();
        // Checked first, so the later wait proves the channel showed the helpdesk and the chat did
        // not start on it.
        assertFalse(StandIn.shown(view(R.id.crisp_sdk_helpdesk_search)));

        // Opens the helpdesk channel taken from the settings cached by ChatCache, passing the
        // activity held in chat.
        ChatCache.getInstance().getSettings().channels.getHelpdeskChannel().open(chat.get());

        StandIn.await("the helpdesk", () -> StandIn.shown(view(R.id.crisp_sdk_helpdesk_search)));
    }
}
