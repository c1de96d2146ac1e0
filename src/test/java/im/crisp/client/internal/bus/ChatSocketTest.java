package im.crisp.client.internal.bus;

import static org.junit.Assert.assertEquals;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import im.crisp.client.support.ChatTest;
import im.crisp.client.support.StandIn;

/**
 * Connecting to the chat socket, as the event bus does for each send.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatSocketTest extends ChatTest {

    /**
     * Copy-on-write because the callbacks may append off the test thread while await polls the
     * list.
     */
    private final List<String> notified = new CopyOnWriteArrayList<>();

    /** A callback that notes its name, then connects again with the next callback, if any. */
    private ChatSocket.ConnectCallback callback(String name, @Nullable ChatSocket.ConnectCallback next) {
        return new ChatSocket.ConnectCallback() {
            @Override
            public void onConnected(@NonNull ChatSocket socket) {
                notified.add(name);
                // Connecting again from inside onConnected is the case under test.
                if (next != null) ChatSocket.connect(next);
            }

            @Override
            public void onFailure(@NonNull Throwable error) {
                notified.add(name + " failed");
            }
        };
    }

    @Test
    public void callbackThatConnectsAgainIsNotified() {
        // The settings are cached and the network is known once a chat has opened.
        openChat();
        closeChat();

        // The first callback connects again while a new socket is created, the second while the
        // socket is reused.
        ChatSocket.connect(true, callback("first", callback("second", callback("third", null))));

        // A failure would add "<name> failed", so a count of three plus the order proves all three
        // connected.
        StandIn.await("the three callbacks", () -> notified.size() == 3);
        assertEquals(Arrays.asList("first", "second", "third"), notified);
    }
}
