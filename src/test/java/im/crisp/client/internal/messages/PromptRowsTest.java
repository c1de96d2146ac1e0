/*
 * Drives the chat activity under Robolectric against the local server that StandIn starts, with
 * one test per prompt row. Each test opens the chat through ChatTest, usually sends a first
 * message so the row is offered, clicks a choice found by its exact label, and then polls with
 * StandIn.await until the screen or the server's stored session shows the expected result.
 * Server-side checks read the session as the operator API returns it, keyed by the sessionId each
 * test saves. The rating tests first ask the server to push a feedback request to the session.
 */
package im.crisp.client.internal.messages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.google.android.material.card.MaterialCardView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import im.crisp.client.R;
import im.crisp.client.external.Crisp;
import im.crisp.client.internal.util.ThemeResources.ThemeStrings;
import im.crisp.client.support.ChatTest;
import im.crisp.client.support.StandIn;

/**
 * The rows the chat adds itself to ask the visitor something (identity, rating, waiting game,
 * notifications), against the stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
public class PromptRowsTest extends ChatTest {

    /**
     * Set by every test from openChat and read by stored(), so stored() only has a session to read
     * once the chat is open.
     */
    private String sessionId;

    @After
    public void disableNotifications() {
        // Notifications can only be switched while no socket is connected.
        closeChat();
        Crisp.enableNotifications(context, false);
    }

    private static boolean shown(View view) {
        // A view missing from the current layout counts as not shown, and isShown also requires
        // every ancestor to be visible and the view to be attached.
        return view != null && view.isShown();
    }

    private boolean showing(String text) {
        // Matches by containment over shown text views, so the text may be part of a longer label;
        // an empty list means nothing on screen carries it.
        return !StandIn.texts(chat.get(), text).isEmpty();
    }

    /** The shown choice button with exactly the given label. */
    private View choice(String label) {
        // StandIn.texts matches substrings, so both lines narrow the result to an exact label.
        // Waiting first, 30 seconds by default, lets the row arrive from the server before the
        // lookup, and findFirst takes the first match in depth-first view order.
        StandIn.await(label, () -> StandIn.texts(chat.get(), label).stream().anyMatch(t -> t.getText().toString().equals(label)));
        return StandIn.texts(chat.get(), label).stream().filter(t -> t.getText().toString().equals(label)).findFirst().get();
    }

    /**
     * Fills the compose field and clicks send, so the message takes the same path as one typed by
     * a visitor.
     */
    private void send(String text) {
        ((EditText) view(R.id.crisp_sdk_compose_input_edittext)).setText(text);
        view(R.id.crisp_sdk_send).performClick();
    }

    private String stored(String key) {
        // Reads the session as the server's operator API returns it; a missing key and a JSON null
        // both give null.
        final JsonElement value = StandIn.session(sessionId).get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private void submitEmail(String email) {
        ((EditText) view(R.id.crisp_sdk_ask_input_edittext)).setText(email);
        view(R.id.crisp_sdk_ask_input_button).performClick();
    }

    @Test
    public void identityPromptSendsAValidEmailButNotAnInvalidOne() {
        sessionId = openChat();
        // The test expects the identity prompt to follow this first message; choice() then waits
        // for its Email button.
        send("Hello");

        choice("Email").performClick();
        StandIn.await("the email question", () -> showing(ThemeStrings.getIdentityAskEmail(context)));
        submitEmail("jane");
        // Runs the pending main-looper tasks so any reaction to the refused address has happened
        // before asserting that the prompt is still there.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(showing(ThemeStrings.getIdentityMainText(context)));
        submitEmail("jane@example.com");

        // These two waits run one after the other, so they pass whichever order the server update
        // and the prompt removal happen in; each wait gets its own 30-second limit.
        StandIn.await("the email on the server", () -> "jane@example.com".equals(stored("email")));
        StandIn.await("the prompt to go", () -> !showing(ThemeStrings.getIdentityMainText(context)));
    }

    @Test
    public void alertCardAsksForTheEmailAndShowsARefusedOneInRed() {
        sessionId = openChat();
        send("Hello");

        final MaterialCardView alert = view(R.id.crisp_sdk_alert_card);
        // The card reference is kept across the waits so its background can still be checked after
        // the refusal.
        StandIn.await("the alert", () -> shown(alert) && showing(ThemeStrings.getWarnReplyEmailAlert(context, false)));
        alert.performClick();
        StandIn.await("the email field", () -> shown(view(R.id.crisp_sdk_ask_input_edittext)));
        // The test expects this address to be refused by the app, so it never reaches the server,
        // as the final assertion checks.
        submitEmail("jane@example.123");

        StandIn.await("the red alert", () -> showing(ThemeStrings.getInvalidEmailAlert(context)));
        // Compares resolved colour integers: after the refusal, the card's default background must
        // equal the red alert colour resource.
        assertEquals(context.getColor(R.color.crisp_sdk_chat_alert_red_background), alert.getCardBackgroundColor().getDefaultColor());
        assertNull(stored("email"));
    }

    @Test
    public void ratingIsSentWithItsCommentAndShowsSubmitted() {
        sessionId = openChat();
        // On the server this records a session:request:feedback request and emits that event on
        // the session's socket, which the test relies on to put the rating row on screen.
        StandIn.operator("POST", "operator/sessions/" + sessionId + "/feedback", "{}");

        choice(ThemeStrings.getFeedbackPickRate(context)).performClick();
        StandIn.await("the rating panel", () -> shown(view(R.id.crisp_sdk_feedback_rating)));
        ((RatingBar) view(R.id.crisp_sdk_feedback_rating)).setRating(4);
        ((EditText) view(R.id.crisp_sdk_feedback_comment)).setText("Quick answer");
        view(R.id.crisp_sdk_feedback_submit).performClick();

        // The submit reaches the server over the network, so the test waits for the rating key
        // before reading back the 4 and the comment.
        StandIn.await("the rating on the server", () -> StandIn.session(sessionId).has("rating"));
        final JsonObject rating = StandIn.session(sessionId).getAsJsonObject("rating");
        assertEquals(4, rating.get("rating").getAsInt());
        assertEquals("Quick answer", rating.get("comment").getAsString());
        // The submitted row must be shown and the feedback placeholder hidden in the same poll, so
        // a half-updated screen does not pass.
        StandIn.await("the submitted row without the panel", () -> showing(ThemeStrings.getFeedbackSubmitted(context))
                && !shown(view(R.id.crisp_sdk_fragment_feedback_placeholder)));
        assertFalse(showing(ThemeStrings.getFeedbackPickRate(context)));
    }

    @Test
    public void ignoredRatingRequestGoes() {
        sessionId = openChat();
        StandIn.operator("POST", "operator/sessions/" + sessionId + "/feedback", "{}");

        // Only two things are asserted after ignoring: the row leaves the screen and the rating
        // panel never appears.
        choice(ThemeStrings.getFeedbackPickIgnore(context)).performClick();

        StandIn.await("the row to go", () -> !showing(ThemeStrings.getFeedbackPickRate(context)));
        assertFalse(shown(view(R.id.crisp_sdk_feedback_rating)));
    }

    @Test
    public void gameInviteAfterAMinuteWithoutReplyOpensTheGameUntilStopped() {
        sessionId = openChat();
        send("Hello");

        // The invite is expected only after a minute without an operator reply, so this wait gets
        // 90 seconds instead of the default 30. StandIn.await idles the looper against the real
        // clock, so the test really takes about a minute of wall time.
        StandIn.await("the game invite", Duration.ofSeconds(90), () -> showing(ThemeStrings.getGameMainText(context)));
        choice(ThemeStrings.getGamePickYes(context)).performClick();
        StandIn.await("the game", () -> shown(view(R.id.crisp_sdk_chat_game_web)));
        // While the game web view is shown, the message list is hidden; stopping the game must
        // reverse both.
        assertFalse(shown(view(R.id.crisp_sdk_fragment_messages)));
        view(R.id.crisp_sdk_chat_game_stop).performClick();

        StandIn.await("the chat again", () -> shown(view(R.id.crisp_sdk_fragment_messages)));
        assertFalse(shown(view(R.id.crisp_sdk_chat_game_web)));
        // The invite row must also be gone once the chat is back.
        assertFalse(showing(ThemeStrings.getGameMainText(context)));
    }

    @Test
    public void gameInviteDeclinedGoes() {
        sessionId = openChat();
        send("Hello");

        StandIn.await("the game invite", Duration.ofSeconds(90), () -> showing(ThemeStrings.getGameMainText(context)));
        choice(ThemeStrings.getGamePickNo(context)).performClick();

        StandIn.await("the invite to go", () -> !showing(ThemeStrings.getGameMainText(context)));
        assertFalse(shown(view(R.id.crisp_sdk_chat_game_web)));
    }

    @Test
    public void notificationPromptAsksForThePermissionThenCloses() {
        // Turned on before openChat, while no socket exists; the @After turns it off again after
        // closing the chat.
        Crisp.enableNotifications(context, true);
        sessionId = openChat();
        send("Hello");

        choice(context.getString(R.string.crisp_sdk_chat_chat_message_text_notification_pick_ok)).performClick();

        // Robolectric's ShadowActivity records permission requests instead of showing a dialog, so
        // the test waits until one is recorded.
        StandIn.await("the permission request", () -> shadowOf(chat.get()).getLastRequestedPermission() != null);
        final ShadowActivity.PermissionsRequest request = shadowOf(chat.get()).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        // Answers the request by calling the activity's callback directly with a grant, as the
        // system would after the user accepts.
        chat.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        StandIn.await("the prompt to go", () -> !showing(context.getString(R.string.crisp_sdk_chat_chat_message_text_notification_main)));
    }

    @Test
    public void notificationPromptClosesOnNoThanks() {
        Crisp.enableNotifications(context, true);
        sessionId = openChat();
        send("Hello");

        choice(context.getString(R.string.crisp_sdk_chat_chat_message_text_notification_pick_nothanks)).performClick();

        StandIn.await("the prompt to go", () -> !showing(context.getString(R.string.crisp_sdk_chat_chat_message_text_notification_main)));
        // Declining must close the row without the activity ever asking for the permission; null
        // means no request was recorded.
        assertNull(shadowOf(chat.get()).getLastRequestedPermission());
    }
}
