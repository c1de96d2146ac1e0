/*
 * Drives the compose bar of an open chat under Robolectric: inserting a smiley at the caret,
 * toggling the media panel and the rating panel, and searching for and sending a GIF. Views are
 * looked up again through view() inside each StandIn.await condition, and the GIF test finally
 * reads the session's messages from the StandIn server to check what was sent.
 */
package im.crisp.client.internal.chatui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import im.crisp.client.R;
import im.crisp.client.support.ChatTest;
import im.crisp.client.support.StandIn;

/**
 * The smileys and GIFs panel of the compose bar, against the stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest extends ChatTest {

    /**
     * Looks the field up anew on each call, so no test holds a view reference across steps.
     */
    private EditText input() {
        return (EditText) view(R.id.crisp_sdk_compose_input_edittext);
    }

    @Test
    public void smileyIsInsertedAtTheCaret() {
        openChat();
        input().setText("Thanks a lot");
        // Puts the caret after Thanks, at offset 6, so the insertion point is inside the text
        // rather than at its end.
        input().setSelection("Thanks".length());

        view(R.id.crisp_sdk_smiley_button).performClick();
        // Waits for laid-out rows as well as the panel, since clicking child 0 needs at least one
        // smiley row.
        StandIn.await("the smileys", () -> StandIn.shown(view(R.id.crisp_sdk_smileys_recycler))
                && ((RecyclerView) view(R.id.crisp_sdk_smileys_recycler)).getChildCount() > 0);
        ((RecyclerView) view(R.id.crisp_sdk_smileys_recycler)).getChildAt(0).performClick();

        // The first smiley goes in at offset 6 with a space on each side, so Thanks a lot becomes
        // Thanks, space, smiley, space, then the untouched space before a lot, which leaves two
        // spaces after the smiley.
        StandIn.await("the smiley in the text", () -> input().getText().toString().equals("Thanks \uD83D\uDE0A  a lot"));
        // Picking a smiley also closes the panel.
        StandIn.await("the panel to close", () -> !StandIn.shown(view(R.id.crisp_sdk_smileys_recycler)));
    }

    @Test
    public void boxesOpenAndCloseTheirPanels() {
        openChat();

        view(R.id.crisp_sdk_smiley_button).performClick();
        // The media toggle button being shown marks the smiley panel as open; the rating panel
        // must stay hidden while it is.
        StandIn.await("the media panel", () -> StandIn.shown(view(R.id.crisp_sdk_media_toggle_button)));
        assertFalse(StandIn.shown(view(R.id.crisp_sdk_feedback_rating)));
        view(R.id.crisp_sdk_smiley_button).performClick();
        // A second tap on the same button closes the panel it opened.
        StandIn.await("the media panel to close", () -> !StandIn.shown(view(R.id.crisp_sdk_media_toggle_button)));

        view(R.id.crisp_sdk_feedback_button).performClick();
        StandIn.await("the rating panel", () -> StandIn.shown(view(R.id.crisp_sdk_feedback_rating)));
        // The two panels are exclusive: opening the rating panel leaves the media panel closed.
        assertFalse(StandIn.shown(view(R.id.crisp_sdk_media_toggle_button)));
        view(R.id.crisp_sdk_feedback_button).performClick();
        StandIn.await("the rating panel to close", () -> !StandIn.shown(view(R.id.crisp_sdk_feedback_rating)));
    }

    @Test
    public void gifIsSearchedAndSent() {
        final String sessionId = openChat();
        view(R.id.crisp_sdk_smiley_button).performClick();
        StandIn.await("the media panel", () -> StandIn.shown(view(R.id.crisp_sdk_media_gifs_button)));
        view(R.id.crisp_sdk_media_gifs_button).performClick();
        final RecyclerView gifs = (RecyclerView) view(R.id.crisp_sdk_gifs_recycler);
        // Six animations are listed before any search, as served by the StandIn server.
        StandIn.await("the animations", () -> StandIn.shown(gifs) && gifs.getChildCount() == 6);

        final EditText search = (EditText) view(R.id.crisp_sdk_gifs_search);
        search.setText("party");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The query party narrows the list to one animation.
        StandIn.await("the matching animation", () -> gifs.getChildCount() == 1);
        gifs.getChildAt(0).performClick();

        // The URL the sent message must carry: the StandIn server's base URL plus
        // animations/party.gif.
        final String url = StandIn.server().httpUrl() + "animations/party.gif";
        StandIn.await("the animation on the server", () -> {
            // Only the first message of type animation is checked; its URL decides the result and
            // later messages are not looked at.
            for (JsonElement message : StandIn.session(sessionId).getAsJsonArray("messages")) {
                final JsonObject sent = message.getAsJsonObject();
                if ("animation".equals(sent.get("type").getAsString())) {
                    return url.equals(sent.getAsJsonObject("content").get("url").getAsString());
                }
            }
            return false;
        });
        StandIn.await("the animation row", () -> StandIn.shown(view(R.id.crisp_sdk_message_animation_img)));
        // Sending closes the GIF panel.
        assertFalse(StandIn.shown(gifs));
    }
}
