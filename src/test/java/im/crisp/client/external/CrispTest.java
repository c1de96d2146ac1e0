/*
 * Checks Crisp's public calls without opening a chat. setUp points the library at StandIn,
 * registers a logger that keeps error messages, configures a website and saves a parsed joined
 * session into ChatCache. tearDown disconnects and resets, so each test starts from an empty
 * session. Tests then read validation results, collected errors, queued values and the order of
 * callbacks straight from Crisp and ChatCache.
 */
package im.crisp.client.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.protocol.EventParser;
import im.crisp.client.support.StandIn;

@RunWith(RobolectricTestRunner.class)
public class CrispTest {

    /**
     * Only ERROR-level messages are kept, so the tests can count errors without warnings getting
     * in the way.
     */
    private final List<String> errors = new ArrayList<>();
    private final Logger logger = new Logger() {
        @Override
        public void log(@NonNull Level level, @Nullable String tag, @NonNull String message) {
            if (level == Level.ERROR) errors.add(message);
        }

        @Override
        public void log(@Nullable String tag, @NonNull Throwable t) {
        }
    };
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Flushed calls connect, so the library is pointed at the stand-in servers first.
        StandIn.server();
        Crisp.addLogger(logger);
        Crisp.configure(context, "website-test");
        // The session has an empty state and no messages. getSession is therefore non-null, but
        // the identifier stays null until onSessionLoaded runs.
        SessionJoinedEvent session = EventParser.parse(new JSONObject("{\"session_id\":\"session_test\","
                + "\"storage\":{\"state\":{},\"message\":[]},\"sync\":{\"messages\":[]}}"), SessionJoinedEvent.class);
        assertTrue(ChatCache.getInstance().saveSession(session));
    }

    @After
    public void tearDown() {
        // The socket is disconnected before the reset, so no connection outlives the test.
        Crisp.onSocketDisconnected();
        Crisp.resetSession(context);
    }

    @Test
    public void sessionDataKeyBreakingThePatternIsDropped() {
        // A key of letters, digits, an underscore and a hyphen logs nothing.
        Crisp.setSessionString("good_key-1", "kept");
        assertTrue(errors.isEmpty());
        // A key with a space, an empty key and a key of 51 characters each add one error, three in
        // all.
        Crisp.setSessionString("bad key", "dropped");
        Crisp.setSessionInt("", 1);
        Crisp.setSessionBool("k".repeat(51), true);
        assertEquals(3, errors.size());
        // The error message names the rejected key in quotes.
        assertTrue(errors.get(0).contains("\"bad key\""));
    }

    @Test
    public void invalidEmailPhoneOrAvatarReturnsFalse() {
        assertFalse(Crisp.setUserEmail("not an email"));
        assertFalse(Crisp.setUserPhone("call me"));
        assertFalse(Crisp.setUserAvatar("no url"));
        assertTrue(Crisp.setUserEmail("jane@example.com"));
        // Spaces inside the phone number are accepted.
        assertTrue(Crisp.setUserPhone("+33 6 12 34 56 78"));
    }

    @Test
    public void callsBeforeTheSessionLoadsAreQueuedThenFlushed() {
        Crisp.setUserNickname("Jane");
        assertTrue(Crisp.setUserAvatar("https://avatars.example/jane.png"));
        // Before the session loads, the nickname is held back rather than written to the cached
        // session.
        assertNull(Crisp.getSessionIdentifier(context));
        assertNull(ChatCache.getInstance().getSession().getNickname());

        // Loading the session applies the queued nickname and avatar to the cached session and
        // sets the identifier.
        Crisp.onSessionLoaded("session_test");

        SessionJoinedEvent session = ChatCache.getInstance().getSession();
        assertEquals("Jane", session.getNickname());
        assertEquals("https://avatars.example/jane.png", session.getAvatar().toString());
        assertEquals("session_test", Crisp.getSessionIdentifier(context));
    }

    @Test
    public void callbackRemovingItselfLetsTheOthersRun() {
        final List<String> loaded = new ArrayList<>();
        final Crisp.EventsCallback once = new Crisp.EventsCallback() {
            @Override
            public void onSessionLoaded(@NonNull String sessionId) {
                // Removing itself happens while the callbacks are being dispatched. The assertion
                // further down requires the other callback to run anyway.
                Crisp.removeCallback(this);
            }
        };
        final Crisp.EventsCallback other = new Crisp.EventsCallback() {
            @Override
            public void onSessionLoaded(@NonNull String sessionId) {
                loaded.add(sessionId);
            }
        };
        Crisp.addCallback(once);
        Crisp.addCallback(other);
        try {
            Crisp.onSessionLoaded("session_test");
        } finally {
            // Only other needs removing; once has already removed itself.
            Crisp.removeCallback(other);
        }
        assertEquals(List.of("session_test"), loaded);
    }
}
