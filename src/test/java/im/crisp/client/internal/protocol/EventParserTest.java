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
import im.crisp.client.internal.event.MessageReceivedEvent;
import im.crisp.client.internal.form.TextMessage;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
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
        assertTrue(cache.saveSession(session));
        assertEquals("session_parse", cache.getSession().getSessionId());
        assertEquals("Joe", cache.getSession().getNickname());

        MessageReceivedEvent received = EventParser.parse(new JSONObject("{\"fingerprint\":424242,"
                + "\"from\":\"operator\",\"type\":\"text\",\"content\":\"Hello there\",\"timestamp\":1700000000000,"
                + "\"user\":{\"user_id\":\"op-1\",\"nickname\":\"Ann\"}}"), MessageReceivedEvent.class);
        ChatEventBus.getInstance().onAction(received);

        ChatMessage message = cache.getMessage(424242L);
        assertEquals("Hello there", ((TextMessage) message.getContent()).getText());
        assertFalse(message.isMe());
        assertEquals("Ann", message.getUser().getNickname());
    }

    @Test
    public void malformedPayloadGivesNull() throws Exception {
        assertNull(EventParser.parse(new JSONObject("{\"fingerprint\":\"not a number\"}"), MessageReceivedEvent.class));
    }
}
