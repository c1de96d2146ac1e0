package im.crisp.client.internal.chatui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URI;

import im.crisp.client.R;
import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.support.StandIn;

/**
 * The helpdesk of the chat: searching the stand-in's articles and opening one.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpdeskTest {

    private Context context;
    private ActivityController<ChatActivity> chat;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        StandIn.server();
        Crisp.configure(context, StandIn.WEBSITE, (String) null);
        Crisp.resetSession(context);
    }

    @After
    public void tearDown() {
        if (chat != null) {
            chat.pause().stop().destroy();
        }
        Crisp.onSocketDisconnected();
    }

    private void openChat() {
        chat = StandIn.openChat();
        StandIn.await("the session to load", () -> Crisp.getSessionIdentifier(context) != null);
        StandIn.await("the loaded content", () -> StandIn.shown(view(R.id.crisp_sdk_content_loaded)));
    }

    private View view(int id) {
        return chat.get().findViewById(id);
    }

    /** The page of an article on the stand-in's helpdesk, as the client builds it. */
    private static String articleUrl(String slug) {
        return "https://" + URI.create(StandIn.server().httpUrl()).getAuthority() + "/helpdesk/en/article/" + slug + "/";
    }

    private static String title(RecyclerView results, int position) {
        return ((TextView) results.getChildAt(position).findViewById(R.id.crisp_sdk_helpdesk_row_title)).getText().toString();
    }

    @Test
    public void searchListsTheMatchingArticlesAndOpensOne() {
        openChat();

        view(R.id.crisp_sdk_header_mode_helpdesk).performClick();
        StandIn.await("the helpdesk", () -> StandIn.shown(view(R.id.crisp_sdk_helpdesk_search)));
        final EditText search = (EditText) view(R.id.crisp_sdk_helpdesk_search);
        search.setText("shipping");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        final RecyclerView results = (RecyclerView) view(R.id.crisp_sdk_helpdesk_results);
        StandIn.await("the two shipping articles", () -> results.getChildCount() == 2
                && title(results, 0).equals("Track an order"));
        assertEquals("Shipping costs and delivery times", title(results, 1));

        results.getChildAt(1).performClick();
        final WebView page = (WebView) view(R.id.crisp_sdk_helpdesk_article_web);
        StandIn.await("the article", () -> StandIn.shown(page));
        assertEquals(articleUrl("shipping-costs"), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void articleAskedForBeforeTheChatOpensIsShown() {
        Crisp.openHelpdeskArticle(context, "request-a-refund", "en", "Request a refund");

        openChat();

        final WebView page = (WebView) view(R.id.crisp_sdk_helpdesk_article_web);
        StandIn.await("the article", () -> StandIn.shown(page));
        assertEquals("Request a refund", ((TextView) view(R.id.crisp_sdk_helpdesk_article_title)).getText().toString());
        assertEquals(articleUrl("request-a-refund"), shadowOf(page).getLastLoadedUrl());
    }
}
