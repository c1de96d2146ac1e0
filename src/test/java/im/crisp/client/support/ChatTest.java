package im.crisp.client.support;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import im.crisp.client.R;
import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;

/**
 * Base of the tests that open the chat against the stand-in servers: each starts with no session on
 * the stand-in's website, and its chat is closed after it.
 */
public abstract class ChatTest {

    protected Context context;
    protected ActivityController<ChatActivity> chat;

    @Before
    public void resetSession() {
        context = RuntimeEnvironment.getApplication();
        // The servers start and the settings URL is set before the library is configured.
        StandIn.server();
        // The cast picks the configure overload whose third argument is a String.
        Crisp.configure(context, StandIn.WEBSITE, (String) null);
        // This clears any session an earlier test left.
        Crisp.resetSession(context);
    }

    @After
    public void closeChat() {
        if (chat != null) {
            // Steps back through the lifecycle in reverse order.
            chat.pause().stop().destroy();
            chat = null;
        }
        // This runs after the activity is destroyed, whether or not a chat was opened.
        Crisp.onSocketDisconnected();
    }

    /** Opens the chat as an app does, waits until it shows its session, and returns the session id. */
    protected String openChat() {
        return openChat(new Intent(context, ChatActivity.class));
    }

    protected String openChat(Intent intent) {
        chat = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        // The session id appears first; the loaded content view is shown only after it.
        StandIn.await("the session to load", () -> Crisp.getSessionIdentifier(context) != null);
        StandIn.await("the loaded content", () -> StandIn.shown(view(R.id.crisp_sdk_content_loaded)));
        return Crisp.getSessionIdentifier(context);
    }

    protected <T extends View> T view(int id) {
        return chat.get().findViewById(id);
    }
}
