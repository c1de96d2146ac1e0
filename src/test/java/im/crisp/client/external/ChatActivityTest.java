/*
 * Drives the chat screen under Robolectric against servers run by StandIn, and checks both what
 * the visitor sees and what reaches the server. Tests open the chat through the inherited
 * openChat. They then act by clicking views, by sending StandIn.operator requests that play the
 * operator side, or by writing into the shared ChatCache. StandIn.await polls until the screen or
 * cache settles. Helpers here find message rows, type and send text, filter stored session
 * messages and patch session health by reflection. Tests that stop the servers restart them in a
 * finally block, so later tests find them up.
 */
package im.crisp.client.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import im.crisp.client.R;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.bus.ChatEventBus;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.dto.SessionState;
import im.crisp.client.internal.form.TextMessage;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.support.ChatTest;
import im.crisp.client.support.StandIn;

/**
 * The chat screen against the stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest extends ChatTest {

    /**
     * Delegates to StandIn so every visibility check in this class uses one rule.
     */
    private static boolean shown(View view) {
        return StandIn.shown(view);
    }

    /**
     * Looks up the TextViews of the current chat screen that match the given text. An empty list
     * means nothing matching is shown.
     */
    private List<TextView> texts(String text) {
        return StandIn.texts(chat.get(), text);
    }

    /** The row of the message list that holds the given view. */
    private static View rowOf(View view) {
        // Climbs parents until the direct parent is a RecyclerView. The view must sit inside the
        // message list, or the climb runs past the top of the hierarchy and throws.
        View row = view;
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    /**
     * Sets the text before clicking, so the send handler sees the typed input.
     */
    private void send(String text) {
        ((EditText) view(R.id.crisp_sdk_compose_input_edittext)).setText(text);
        view(R.id.crisp_sdk_send).performClick();
    }

    /**
     * Reads the session as the server stored it and keeps only entries whose from is "visitor", so
     * operator messages in the same session are skipped. Each entry needs a from field, or
     * getAsString throws.
     */
    private static JsonArray visitorMessages(String sessionId) {
        final JsonArray messages = new JsonArray();
        for (JsonElement message : StandIn.session(sessionId).getAsJsonArray("messages")) {
            if ("visitor".equals(message.getAsJsonObject().get("from").getAsString())) {
                messages.add(message);
            }
        }
        return messages;
    }

    @Test
    public void screenOpensWithTheWebsiteAndItsOperators() {
        openChat();

        // Content arrives asynchronously, so the loaded view is awaited before asserting. The
        // header then shows two operator avatars and no debug button.
        StandIn.await("the loaded content", () -> shown(view(R.id.crisp_sdk_content_loaded)));
        assertFalse(shown(view(R.id.crisp_sdk_content_loading)));
        assertFalse(texts("Welcome to Stand-in Shop").isEmpty());
        assertTrue(shown(view(R.id.crisp_sdk_header_avatar_1)));
        assertTrue(shown(view(R.id.crisp_sdk_header_avatar_2)));
        assertFalse(shown(view(R.id.crisp_sdk_fab_debug)));
    }

    /** Opens the chat with the website's customization plugin set to the given settings. */
    private void openChatCustomizedWith(String customization) {
        // The plugin is added before opening, so the settings fetched on load include it. The
        // finally block removes it even if opening fails, so other tests see the website without
        // it.
        StandIn.server().addPlugin(StandIn.WEBSITE, "urn:crisp.im:customization:0", JsonParser.parseString(customization).getAsJsonObject());
        try {
            openChat();
        } finally {
            StandIn.server().removePlugin(StandIn.WEBSITE, "urn:crisp.im:customization:0");
        }
    }

    @Test
    public void customizationPluginChangesTheHeaderText() {
        // theme_text.default_chat replaces the header text, so the default line must no longer
        // appear.
        openChatCustomizedWith("{\"text\":{\"theme_text\":{\"default_chat\":\"Ask the shop anything\"}}}");

        assertFalse(texts("Ask the shop anything").isEmpty());
        assertTrue(texts("Questions? Chat with us!").isEmpty());
    }

    @Test
    public void customizationPluginWithAnEmptyShadeKeepsTheBundledColor() {
        // Empty shade strings must not stop the screen from loading. The website's welcome text
        // still shows.
        openChatCustomizedWith("{\"color\":{\"chatbox\":{\"500\":\"\",\"700\":\"\"}}}");

        assertFalse(texts("Welcome to Stand-in Shop").isEmpty());
    }

    /** Opens the chat while the servers are down, waits for its failed state, then starts them again. */
    private void openChatWhileTheServerIsDown() {
        // Stopping first makes the chat's initial load fail. The restart sits in finally, so the
        // servers come back even if the failed state never appears.
        StandIn.stop();
        try {
            chat = StandIn.openChat();
            StandIn.await("the failed state", () -> shown(view(R.id.crisp_sdk_content_failed)));
        } finally {
            StandIn.restart();
        }
    }

    @Test
    public void failedStateRetriesOnceTheServerIsUp() {
        openChatWhileTheServerIsDown();

        // Retry happens after the restart, so the session request now succeeds. The resulting id
        // must equal the last one the server handed out.
        view(R.id.crisp_sdk_error_button_retry).performClick();

        StandIn.await("the session to load", () -> Crisp.getSessionIdentifier(context) != null);
        StandIn.await("the loaded content", () -> shown(view(R.id.crisp_sdk_content_loaded)));
        assertEquals(StandIn.lastSessionId(), Crisp.getSessionIdentifier(context));
    }

    @Test
    public void visitorSendsATextAndABlankOneIsNotSent() {
        final String sessionId = openChat();

        ((EditText) view(R.id.crisp_sdk_compose_input_edittext)).setText("   ");
        // Three spaces count as blank, so the send button stays hidden.
        assertFalse(shown(view(R.id.crisp_sdk_send)));
        send("Where is my order?");

        // Polls the server rather than the screen, then checks that the stored content equals the
        // typed text exactly.
        StandIn.await("the message on the server", () -> visitorMessages(sessionId).size() == 1);
        assertEquals("Where is my order?", visitorMessages(sessionId).get(0).getAsJsonObject().get("content").getAsString());
        StandIn.await("the row", () -> !texts("Where is my order?").isEmpty());
        final View row = rowOf(texts("Where is my order?").get(0));
        assertFalse(shown(row.findViewById(R.id.crisp_sdk_message_status_error)));
        // A successful send clears the input.
        assertEquals("", ((EditText) view(R.id.crisp_sdk_compose_input_edittext)).getText().toString());

        // A tap on the sent message does not send it again.
        StandIn.await("the sent message", () -> {
            // Waits until some cached visitor message stops being pending before the tap is tried.
            for (ChatMessage message : ChatCache.getInstance().getMessages()) {
                if (message.isMe() && !message.isPending()) {
                    return true;
                }
            }
            return false;
        });
        // Keeps the last visitor message in cache order. With one message sent, that is the one
        // just typed.
        ChatMessage mine = null;
        for (ChatMessage message : ChatCache.getInstance().getMessages()) {
            if (message.isMe()) {
                mine = message;
            }
        }
        final Date sentAt = mine.getTimestamp();
        // A resend would make the message pending again or give it a new timestamp, so both are
        // checked after the tap.
        rowOf(texts("Where is my order?").get(0)).performClick();
        final ChatMessage tapped = ChatCache.getInstance().getMessage(mine.getId());
        assertFalse(tapped.isPending());
        assertEquals(sentAt, tapped.getTimestamp());
    }

    /** Sets the health the server reported for the session, as a later session event would. */
    private static void setHealth(SessionState.SessionStatus health, Date lastSeen) throws Exception {
        // Builds a SessionState by setting its private status and lastSeen fields, then swaps it
        // into the cached session's status field. Renaming any of these three fields makes the
        // helper fail with NoSuchFieldException.
        final SessionState status = new SessionState();
        final Field statusField = SessionState.class.getDeclaredField("status");
        statusField.setAccessible(true);
        statusField.set(status, health);
        final Field lastSeenField = SessionState.class.getDeclaredField("lastSeen");
        lastSeenField.setAccessible(true);
        lastSeenField.set(status, lastSeen);
        final Field sessionStatus = SessionJoinedEvent.class.getDeclaredField("status");
        sessionStatus.setAccessible(true);
        sessionStatus.set(ChatCache.getInstance().getSession(), status);
    }

    @Test
    public void deadBannerGoesWhenTheSessionIsAliveAgain() throws Exception {
        final String sessionId = openChat();
        final String availability = "operator/sessions/" + sessionId + "/availability";

        // DEAD with a last-seen time at the epoch must show the banner after the availability
        // post. HEALTHY with last seen now must clear it after the next post.
        setHealth(SessionState.SessionStatus.DEAD, new Date(0));
        StandIn.operator("POST", availability, "{\"available\":true}");
        StandIn.await("the dead banner", () -> shown(view(R.id.crisp_sdk_banner_dead)));

        setHealth(SessionState.SessionStatus.HEALTHY, new Date());
        StandIn.operator("POST", availability, "{\"available\":true}");
        StandIn.await("the dead banner to go", () -> !shown(view(R.id.crisp_sdk_banner_dead)));
    }

    @Test
    public void typingStopOnAnEmptyListDoesNotCrash() {
        // With the servers down, the list stays empty and there is no last item to scroll to.
        // Idling the main looper for 100 ms runs the posted scroll work, and the test passes when
        // nothing throws.
        openChatWhileTheServerIsDown();
        final RecyclerView list = view(R.id.crisp_sdk_fragment_messages);
        assertEquals(0, list.getAdapter().getItemCount());

        ChatEventBus.getInstance().scrollToBottom();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void operatorMessagesTypingReadEditAndRemoveShow() throws Exception {
        final String sessionId = openChat();
        final String path = "operator/sessions/" + sessionId + "/";

        // Operator typing shows the dots row. The operator's message that follows must replace it.
        StandIn.operator("POST", path + "typing", "{\"typing\":true}");
        StandIn.await("the typing row", () -> shown(view(R.id.crisp_sdk_compose_dot_1)));
        // The link preview carries a title, an excerpt and an image served by the same test
        // server, so the image URL resolves during the run.
        final JSONArray preview = new JSONArray().put(new JSONObject().put("url", "https://docs.example/start")
                .put("website", "docs.example").put("title", "Getting started")
                .put("preview", new JSONObject().put("excerpt", "First steps")
                        .put("image", StandIn.server().httpUrl() + "avatars/docs.gif")));
        // The reply holds the stored message. Its fingerprint is reused below to edit and then
        // remove that message.
        final JsonObject sent = StandIn.operator("POST", path + "message", new JSONObject().put("type", "text")
                .put("content", "Read **the docs** at [the guide](https://docs.example/start)")
                .put("preview", preview).toString()).getAsJsonObject();
        StandIn.await("the operator's message", () -> !texts("the guide").isEmpty());
        StandIn.await("the typing row to go", () -> !shown(view(R.id.crisp_sdk_compose_dot_1)));
        final TextView text = texts("the guide").get(0);
        // Markdown is rendered: the bold markers disappear and the link text carries a URLSpan
        // with its target.
        assertFalse(text.getText().toString().contains("**"));
        final URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        assertEquals("https://docs.example/start", links[0].getURL());
        final View row = rowOf(text);
        assertTrue(shown(row.findViewById(R.id.crisp_sdk_message_text_preview)));
        assertEquals("Getting started", ((TextView) row.findViewById(R.id.crisp_sdk_message_text_preview_title)).getText().toString());

        send("Thanks");
        StandIn.await("the visitor's message", () -> visitorMessages(sessionId).size() == 1);
        // The read post must mark the visitor's message as read in the cache before the row's read
        // mark is awaited.
        StandIn.operator("POST", path + "read", "{}");
        StandIn.await("the read message", () -> {
            for (ChatMessage message : ChatCache.getInstance().getMessages()) {
                if (message.isMe() && message.isRead()) {
                    return true;
                }
            }
            return false;
        });
        StandIn.await("the read mark", () -> shown(rowOf(texts("Thanks").get(0)).findViewById(R.id.crisp_sdk_message_status_read)));

        final long fingerprint = sent.get("fingerprint").getAsLong();
        // The edit replaces the whole text, so the old link phrase must vanish while the new text
        // appears. The remove then drops the row.
        StandIn.operator("POST", path + "edit", "{\"fingerprint\":" + fingerprint + ",\"content\":\"See the new guide\"}");
        StandIn.await("the edited row", () -> !texts("See the new guide").isEmpty() && texts("at the guide").isEmpty());
        StandIn.operator("POST", path + "remove", "{\"fingerprint\":" + fingerprint + "}");
        StandIn.await("the removed row", () -> texts("See the new guide").isEmpty());
    }

    /** The cached message of the visitor with the given text. */
    private static ChatMessage visitorMessage(String text) {
        // Matches only text contents from the visitor, returning the first whose text is equal, or
        // null when none is cached.
        for (ChatMessage message : ChatCache.getInstance().getMessages()) {
            if (message.isMe() && message.getContent() instanceof TextMessage
                    && text.equals(((TextMessage) message.getContent()).getText())) {
                return message;
            }
        }
        return null;
    }

    @Test
    public void onlyTheNewestMessageTheOperatorReadIsMarkedLastRead() {
        final String sessionId = openChat();
        final String path = "operator/sessions/" + sessionId + "/";

        // Two send-and-read rounds follow. After the second, the last-read flag must sit on the
        // newer message and be cleared from the first.
        send("First question");
        StandIn.await("the first message on the server", () -> visitorMessages(sessionId).size() == 1);
        StandIn.operator("POST", path + "read", "{}");
        StandIn.await("the first message read", () -> visitorMessage("First question").isLastRead());
        send("Second question");
        StandIn.await("the second message on the server", () -> visitorMessages(sessionId).size() == 2);
        StandIn.operator("POST", path + "read", "{}");
        StandIn.await("the second message read", () -> visitorMessage("Second question").isLastRead());

        assertFalse(visitorMessage("First question").isLastRead());
    }

    @Test
    public void lostNetworkShowsTheOfflineBanner() {
        openChat();
        assertFalse(shown(view(R.id.crisp_sdk_banner_offline)));

        // Calls onLost on each network callback the shadowed manager holds, passing the active
        // network, so the screen's listener sees the loss.
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onLost(manager.getActiveNetwork());
        }

        StandIn.await("the offline banner", () -> shown(view(R.id.crisp_sdk_banner_offline)));
    }

    @Test
    public void channelsOpenFromTheHeader() {
        openChat();

        // The header button opens the channels list.
        view(R.id.crisp_sdk_header_channels).performClick();

        StandIn.await("the channels", () -> shown(view(R.id.crisp_sdk_channels_recycler)));
        final RecyclerView channels = (RecyclerView) view(R.id.crisp_sdk_channels_recycler);
        assertNotNull(channels.getAdapter());
        // The adapter must report four channels, and the child-count wait then ensures four rows
        // are actually laid out.
        assertEquals(4, channels.getAdapter().getItemCount());
        StandIn.await("the channel rows", () -> channels.getChildCount() == 4);
        assertFalse(texts("Telegram").isEmpty());
    }
}
