/*
 * Drives the public Crisp API end to end under Robolectric. Each test sets values or queues
 * actions through Crisp, opens the chat with the inherited openChat helper, then reads back what
 * the StandIn servers stored for the returned session id. Effects that reach the server later are
 * polled with StandIn.await before any assertion. Values read through stored keep their JSON
 * encoding, which is why string expectations carry quotes. Tests that register a callback remove
 * it in a finally block so it cannot reach later tests.
 */
package im.crisp.client.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import im.crisp.client.R;
import im.crisp.client.external.data.Company;
import im.crisp.client.external.data.Employment;
import im.crisp.client.external.data.Geolocation;
import im.crisp.client.external.data.SessionEvent;
import im.crisp.client.external.data.message.Message;
import im.crisp.client.external.data.message.content.TextContent;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.protocol.EventParser;
import im.crisp.client.support.ChatTest;
import im.crisp.client.support.StandIn;

/**
 * The public API jobs end to end: the app calls Crisp, opens the chat, and the stand-in servers
 * receive what was set.
 */
@RunWith(RobolectricTestRunner.class)
public class CrispStandInTest extends ChatTest {

    private static String stored(String sessionId, String key) {
        final JsonObject session = StandIn.session(sessionId);
        return session.has(key) && !session.get(key).isJsonNull() ? session.get(key).toString() : null;
    }

    @Test
    public void configureWithATokenCreatesTheSessionWithIt() {
        // nanoTime makes the token unique, so a token left by an earlier test cannot satisfy the
        // final check.
        final String token = "user-token-" + System.nanoTime();
        Crisp.configure(context, StandIn.WEBSITE, token);
        // Configuring alone leaves no session identifier; one exists only after the chat opens.
        assertNull(Crisp.getSessionIdentifier(context));

        final String sessionId = openChat();

        assertEquals(StandIn.lastSessionId(), sessionId);
        // The server keeps the token under create_token, and stored returns it JSON-quoted.
        assertEquals("\"" + token + "\"", stored(sessionId, "create_token"));
    }

    @Test
    public void resetChatSessionMakesANewSession() {
        final String first = openChat();
        // Resetting closes the open chat. The test waits for the activity to finish before
        // closeChat tears it down and a second chat opens.
        Crisp.resetChatSession(context);
        StandIn.await("the chat to close", () -> chat.get().isFinishing());
        closeChat();

        final String second = openChat();

        assertNotEquals(first, second);
        assertEquals(StandIn.lastSessionId(), second);
    }

    @Test
    public void userProfileReachesTheServer() throws Exception {
        // These calls come before any chat is open, so the values must be held until a session
        // loads. Each setter that returns a boolean returns true when it accepts the value.
        assertTrue(Crisp.setUserEmail("jane@example.com"));
        assertTrue(Crisp.setUserPhone("+33612345678"));
        Crisp.setUserNickname("Jane Doe");
        assertTrue(Crisp.setUserAvatar("https://avatars.example/jane.png"));
        Crisp.setUserCompany(new Company("Acme", new URL("https://acme.example"), "Rockets",
                new Employment("Engineer", "Lead"), new Geolocation("Paris", "FR")));

        final String sessionId = openChat();

        // The wait is on company alone; the other fields are asserted straight after, on the
        // assumption that they are stored by then.
        StandIn.await("the company", () -> stored(sessionId, "company") != null);
        assertEquals("\"jane@example.com\"", stored(sessionId, "email"));
        assertEquals("\"+33612345678\"", stored(sessionId, "phone"));
        assertEquals("\"Jane Doe\"", stored(sessionId, "nickname"));
        assertEquals("\"https://avatars.example/jane.png\"", stored(sessionId, "avatar"));
        final JsonObject company = StandIn.session(sessionId).getAsJsonObject("company");
        assertEquals("Acme", company.get("name").getAsString());
        assertEquals("Paris", company.getAsJsonObject("geolocation").get("city").getAsString());
    }

    @Test
    public void sessionDataSegmentsAndEventsReachTheServer() {
        Crisp.setSessionString("plan", "pro");
        Crisp.setSessionInt("seats", 3);
        Crisp.setSessionBool("trial", true);
        // The second segment carries literal quotes. The expected array further down holds plain
        // beta, so the embedded quotes must be gone by the time the server stores it.
        Crisp.setSessionSegments(Arrays.asList("vip", "\"beta\""), false);
        // BLUE is expected to reach the server as the lower-case string blue.
        Crisp.pushSessionEvent(new SessionEvent("signup", SessionEvent.Color.BLUE));

        final String sessionId = openChat();

        // Data and segments go out in one batch a few seconds after the session loads.
        StandIn.await("the data and segments", () -> {
            final JsonObject session = StandIn.session(sessionId);
            // Both counts must match: the three data keys plan, seats and trial, and the two
            // segments.
            return session.getAsJsonObject("data").size() == 3 && session.getAsJsonArray("segments").size() == 2;
        });
        final JsonObject session = StandIn.session(sessionId);
        assertEquals("pro", session.getAsJsonObject("data").get("plan").getAsString());
        assertEquals(3, session.getAsJsonObject("data").get("seats").getAsInt());
        assertTrue(session.getAsJsonObject("data").get("trial").getAsBoolean());
        assertEquals("[\"vip\",\"beta\"]", session.getAsJsonArray("segments").toString());
        // Only the first event is read, so signup has to be the first event the session records.
        final JsonObject event = session.getAsJsonArray("events").get(0).getAsJsonObject();
        assertEquals("signup", event.get("text").getAsString());
        assertEquals("blue", event.get("color").getAsString());
    }

    @Test
    public void showMessageShowsALocalMessage() {
        // The message is shown on the device only: the server lists it under local_messages, and
        // the chat's text rows, read through texts(), must contain it too.
        Crisp.showMessage(new TextContent("Welcome aboard"));

        final String sessionId = openChat();

        StandIn.await("the local message", () -> StandIn.session(sessionId).getAsJsonArray("local_messages").size() == 1);
        assertTrue(StandIn.session(sessionId).getAsJsonArray("local_messages").toString().contains("Welcome aboard"));
        assertTrue(texts().contains("Welcome aboard"));
    }

    @Test
    public void botScenarioPlaysItsMessages() {
        Crisp.runBotScenario("welcome");

        final String sessionId = openChat();

        // At least two rather than exactly two, so further scenario messages do not stall the
        // wait.
        StandIn.await("the scenario's messages", () -> texts().size() >= 2);
        assertEquals("welcome", StandIn.session(sessionId).getAsJsonArray("scenarios").get(0).getAsJsonObject()
                .get("scenario_id").getAsString());
    }

    @Test
    public void callbacksTellOfTheSessionAndItsMessages() throws Exception {
        // Each call is noted in order as a verb followed by the session id or the message text.
        final List<String> calls = new ArrayList<>();
        final Crisp.EventsCallback callback = new Crisp.EventsCallback() {
            @Override
            public void onSessionLoaded(@NonNull String sessionId) {
                calls.add("loaded " + sessionId);
            }

            @Override
            public void onMessageSent(@NonNull Message message) {
                // The cast assumes text content; any other content type would throw
                // ClassCastException inside the callback.
                calls.add("sent " + ((TextContent) message.getContent()).getText());
            }

            @Override
            public void onMessageReceived(@NonNull Message message) {
                calls.add("received " + ((TextContent) message.getContent()).getText());
            }
        };
        Crisp.addCallback(callback);
        try {
            final String sessionId = openChat();
            // No wait comes before this check, so onSessionLoaded must already have run by the
            // time openChat returns.
            assertEquals("loaded " + sessionId, calls.get(0));

            // The message is typed and sent through the compose views, as a user would do it.
            final EditText input = chat.get().findViewById(R.id.crisp_sdk_compose_input_edittext);
            input.setText("Hello from the app");
            chat.get().findViewById(R.id.crisp_sdk_send).performClick();
            StandIn.await("the sent message", () -> calls.contains("sent Hello from the app"));

            // The operator side is driven through StandIn's operator endpoint, which posts a text
            // message into this session.
            StandIn.operator("POST", "operator/sessions/" + sessionId + "/message",
                    new JSONObject().put("type", "text").put("content", "Hello from the operator").toString());
            StandIn.await("the received message", () -> calls.contains("received Hello from the operator"));
        } finally {
            // Runs even when an assertion fails, so this callback is never left registered with
            // Crisp.
            Crisp.removeCallback(callback);
        }
    }

    @Test
    public void operatorPurgeResetsTheSession() {
        final String first = openChat();

        // A purge from the operator must close the chat and clear the cached session, so the next
        // opening gets a new session id.
        StandIn.operator("POST", "operator/sessions/" + first + "/purge", "{}");

        StandIn.await("the chat to close", () -> chat.get().isFinishing());
        assertNull(ChatCache.getInstance().getSession());
        closeChat();
        assertNotEquals(first, openChat());
    }

    @Test
    public void unknownSessionIsReplacedByANewOne() throws Exception {
        // Saves a joined session the server has no record of. Opening the chat must drop it and
        // create a new session instead.
        final SessionJoinedEvent unknown = EventParser.parse(new JSONObject("{\"session_id\":\"session_unknown\","
                + "\"storage\":{\"state\":{},\"message\":[]},\"sync\":{\"messages\":[]}}"), SessionJoinedEvent.class);
        assertTrue(ChatCache.getInstance().saveSession(unknown));

        final String sessionId = openChat();

        assertNotEquals("session_unknown", sessionId);
        assertEquals(StandIn.lastSessionId(), sessionId);
    }

    @Test
    public void emailInInvalidFormatIsFlagged() {
        final String sessionId = openChat();

        // The client check accepts this format and returns true, but the session state flags the
        // address as invalid.
        assertTrue(Crisp.setUserEmail("jane@example.123"));

        StandIn.await("the invalid email flag", () -> ChatCache.getInstance().getSession().getState().isEmailInvalid());
        // The email is checked right after the flag, so the test expects it never to be stored on
        // the server.
        assertNull(stored(sessionId, "email"));
    }

    @Test
    public void refusedSettingsShowTheFailedState() {
        // The test expects settings for this website id to fail, which leads to the failed view
        // rather than a session.
        Crisp.configure(context, "00000000-0000-4000-8000-000000000000");

        // No session id is expected, so the activity is opened with StandIn.openChat and assigned
        // to chat directly.
        chat = StandIn.openChat();

        StandIn.await("the failed state", () -> {
            final View failed = chat.get().findViewById(R.id.crisp_sdk_content_failed);
            return failed != null && failed.getVisibility() == View.VISIBLE;
        });
        // After the failure no session identifier exists.
        assertNull(Crisp.getSessionIdentifier(context));
    }

    /** The texts of the chat's text messages, without the reserved local rows. */
    private static List<String> texts() {
        final List<String> texts = new ArrayList<>();
        for (ChatMessage message : ChatCache.getInstance().getMessages()) {
            // Rows with an id of zero or below are skipped, as is any row whose content is not a
            // TextMessage.
            if (message.getId() > 0 && message.getContent() instanceof im.crisp.client.internal.form.TextMessage) {
                texts.add(message.getText());
            }
        }
        return texts;
    }
}
