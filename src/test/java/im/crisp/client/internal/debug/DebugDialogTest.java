/*
 * Opens the chat, shows the debug dialog over it, types an email and taps the set button, then
 * checks both the toast shown and that the email reached the visitor's session on the StandIn
 * server.
 */
package im.crisp.client.internal.debug;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.EditText;

import com.google.gson.JsonElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import im.crisp.client.R;
import im.crisp.client.external.Crisp;
import im.crisp.client.support.ChatTest;
import im.crisp.client.support.StandIn;

/**
 * The debug dialog over the chat: its buttons call the public API, which reaches the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugDialogTest extends ChatTest {

    @Test
    public void emailSetInTheDialogReachesTheServer() {
        chat = StandIn.openChat();
        // The session identifier is null until the session loads, and it is needed later to look
        // the session up on the server.
        StandIn.await("the session to load", () -> Crisp.getSessionIdentifier(context) != null);
        final String sessionId = Crisp.getSessionIdentifier(context);

        // The button that opens the dialog stays hidden, so the dialog is shown as the button would.
        DebugDialogFragment.newInstance().show(chat.get().getSupportFragmentManager(), null);
        // Waits until the latest dialog has the mail field, so the dialog found is the debug one
        // with its content in place.
        StandIn.await("the debug dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.crisp_sdk_text_mail) != null);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.crisp_sdk_text_mail)).setText("ada@shop.example");
        dialog.findViewById(R.id.crisp_sdk_button_mail_set).performClick();

        // The toast is checked right after the click, while the server update is awaited below.
        assertEquals("Mail set", ShadowToast.getTextOfLatestToast());
        StandIn.await("the email on the server", () -> {
            final JsonElement email = StandIn.session(sessionId).get("email");
            // The session may have no email key or a JSON null before the update lands, so both
            // are ruled out before reading it as a string.
            return email != null && !email.isJsonNull() && "ada@shop.example".equals(email.getAsString());
        });
    }
}
