/*
 * Checks EventParser and Gson parsing of socket payloads built from inline JSON. A joined session
 * and a received message are fed through ChatCache and ChatEventBus. Malformed or partial payloads
 * are shown to give null, drop fields or drop messages instead of throwing. Only the first test
 * configures the library; the others check parser output alone.
 */
package im.crisp.client.internal.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import im.crisp.client.external.Crisp;
import im.crisp.client.internal.bus.ChatEventBus;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.ChatUser;
import im.crisp.client.internal.event.MessageReceivedEvent;
import im.crisp.client.internal.form.TextMessage;
import im.crisp.client.internal.json.GsonProvider;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.support.StandIn;

@RunWith(RobolectricTestRunner.class)
public class EventParserTest {

    @Test
    public void sessionJoinedAndMessageReceivedParseIntoTheCache() throws Exception {
        // The bus answers a received message over the socket, so it is pointed at the stand-in.
        StandIn.server();
        Crisp.configure(RuntimeEnvironment.getApplication(), "website-parse");
        SessionJoinedEvent session = EventParser.parse(new JSONObject("{\"session_id\":\"session_parse\","
                + "\"nickname\":\"Joe\",\"users_available\":true,"
                + "\"storage\":{\"state\":{},\"message\":[]},\"sync\":{\"messages\":[]}}"), SessionJoinedEvent.class);
        ChatCache cache = ChatCache.getInstance();
        // saveSession reports success with true, and the session id and nickname are then read
        // back from the cache.
        assertTrue(cache.saveSession(session));
        assertEquals("session_parse", cache.getSession().getSessionId());
        assertEquals("Joe", cache.getSession().getNickname());

        MessageReceivedEvent received = EventParser.parse(new JSONObject("{\"fingerprint\":424242,"
                + "\"from\":\"operator\",\"type\":\"text\",\"content\":\"Hello there\",\"timestamp\":1700000000000,"
                + "\"user\":{\"user_id\":\"op-1\",\"nickname\":\"Ann\"}}"), MessageReceivedEvent.class);
        // Handing the event to the bus is what stores the message; the cache is then read by its
        // fingerprint, 424242, as a long.
        ChatEventBus.getInstance().onAction(received);

        ChatMessage message = cache.getMessage(424242L);
        assertEquals("Hello there", ((TextMessage) message.getContent()).getText());
        // The message comes from the operator, so it is not marked as the visitor's own; the
        // nickname comes from the nested user object.
        assertFalse(message.isMe());
        assertEquals("Ann", message.getUser().getNickname());
    }

    @Test
    public void malformedPayloadGivesNull() throws Exception {
        // A fingerprint given as a string rather than a number makes parse return null instead of
        // throwing, so callers must check for null.
        assertNull(EventParser.parse(new JSONObject("{\"fingerprint\":\"not a number\"}"), MessageReceivedEvent.class));
    }

    @Test
    public void userWithANullOrObjectNicknameOrAvatarParsesWithoutThem() throws Exception {
        MessageReceivedEvent received = EventParser.parse(new JSONObject("{\"fingerprint\":424243,"
                + "\"from\":\"operator\",\"type\":\"text\",\"content\":\"Hi\",\"timestamp\":1700000000000,"
                + "\"user\":{\"user_id\":\"op-1\",\"nickname\":null,\"avatar\":{\"url\":\"https://avatars.example/op-1.png\"}}}"),
                MessageReceivedEvent.class);

        // A null nickname and an avatar given as an object both come out as null, while user_id is
        // still read.
        ChatUser user = received.toChatMessage().getUser();
        assertEquals("op-1", user.getUserId());
        assertNull(user.getNickname());
        assertNull(user.getAvatar());
    }

    @Test
    public void messageWithoutFingerprintOrContentIsSkipped() throws Exception {
        // Without a fingerprint, the whole message is rejected with null even though its content
        // is valid.
        assertNull(EventParser.parse(new JSONObject("{\"from\":\"operator\",\"type\":\"text\","
                + "\"content\":\"Hi\",\"timestamp\":1700000000000}"), MessageReceivedEvent.class));
        SessionJoinedEvent session = EventParser.parse(new JSONObject("{\"session_id\":\"session_skip\","
                + "\"storage\":{\"state\":{},\"message\":["
                + "{\"fingerprint\":1,\"from\":\"operator\",\"type\":\"file\",\"timestamp\":1700000000000},"
                + "{\"fingerprint\":2,\"from\":\"operator\",\"type\":\"text\",\"content\":\"Kept\",\"timestamp\":1700000000001}]},"
                + "\"sync\":{\"messages\":[]}}"), SessionJoinedEvent.class);

        // Of the two stored messages, fingerprint 1 is a file with no content and is left out, so
        // only fingerprint 2 remains, at index 0.
        assertEquals(1, session.getMessages().size());
        assertEquals("Kept", ((TextMessage) session.getMessages().get(0).getContent()).getText());
    }

    @Test
    public void settingsWithoutChannelsHaveNoHelpdesk() {
        // Parsed with the shared Gson directly rather than EventParser; plugins is empty, so no
        // channel exists.
        SettingsEvent settings = GsonProvider.getGson().fromJson(
                "{\"settings\":{\"helpdesk_link\":true,\"helpdesk_only\":true},\"plugins\":{}}", SettingsEvent.class);

        // Both helpdesk flags are true in settings, yet both getters give false when the plugins
        // hold no channel.
        assertFalse(settings.isHelpdeskAvailable());
        assertFalse(settings.isHelpdeskOnly());
    }
}
