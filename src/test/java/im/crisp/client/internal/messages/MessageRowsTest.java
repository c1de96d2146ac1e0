/*
 * Opens a chat before each test and has the operator send picker, field, animation and audio
 * messages through the StandIn server, plus a carousel shown locally through Crisp.showMessage,
 * then checks how each row renders and answers. Answers are checked on the server through edits,
 * which filters the session's edits by message fingerprint, and locally by waiting until ChatCache
 * no longer marks the message pending. Rows are found from their texts with text and rowOf. The
 * last test drives ChoiceAdapter and ChoiceHolder directly to check a recycled holder.
 */
package im.crisp.client.internal.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import im.crisp.client.R;
import im.crisp.client.external.Crisp;
import im.crisp.client.external.data.message.content.CarouselContent;
import im.crisp.client.external.data.message.content.PickerContent;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.form.PickerField.PickerChoice;
import im.crisp.client.support.ChatTest;
import im.crisp.client.support.StandIn;

/**
 * The message rows that ask and answer (picker, field, carousel, animation, audio) in the chat
 * screen, against the stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageRowsTest extends ChatTest {

    /**
     * Set by openTheChat before each test; operatorSends and edits build their paths and lookups
     * from it.
     */
    private String sessionId;

    @Before
    public void openTheChat() {
        sessionId = openChat();
    }

    /** The operator sends a message with the given type and JSON content; returns its fingerprint. */
    private long operatorSends(String type, String content) {
        // The fingerprint comes from the operator response and identifies the message both in
        // ChatCache and in the session's edits.
        return StandIn.operator("POST", "operator/sessions/" + sessionId + "/message",
                "{\"type\":\"" + type + "\",\"content\":" + content + "}").getAsJsonObject().get("fingerprint").getAsLong();
    }

    private TextView text(String text) {
        // Waits for at least one TextView showing text, then returns the first of them.
        StandIn.await(text, () -> !StandIn.texts(chat.get(), text).isEmpty());
        return StandIn.texts(chat.get(), text).get(0);
    }

    private static View rowOf(View view) {
        View row = view;
        // Climbs until the view's parent is the messages RecyclerView itself, so the row returned
        // is the list item holding the view, not an item of a nested list.
        while (!(row.getParent() instanceof RecyclerView) || ((View) row.getParent()).getId() != R.id.crisp_sdk_fragment_messages) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** The contents the visitor sent as edits of the message, as the stand-in received them. */
    private List<JsonObject> edits(long fingerprint) {
        final List<JsonObject> edits = new ArrayList<>();
        // Keeps only edits whose fingerprint matches, in the order the session lists them, and
        // returns their content objects.
        for (JsonElement edit : StandIn.session(sessionId).getAsJsonArray("edits")) {
            if (edit.getAsJsonObject().get("fingerprint").getAsLong() == fingerprint) {
                edits.add(edit.getAsJsonObject().getAsJsonObject("content"));
            }
        }
        return edits;
    }

    @Test
    public void everyRowShowsItsContent() {
        final String http = StandIn.server().httpUrl();
        // The bold markers in the picker text are expected to render as the plain Which size?.
        operatorSends("picker", "{\"id\":\"size\",\"text\":\"Which **size**?\",\"choices\":["
                + "{\"value\":\"s\",\"label\":\"Small\"},{\"value\":\"l\",\"label\":\"Large\"}]}");
        operatorSends("field", "{\"id\":\"order\",\"text\":\"Your order number?\",\"explain\":\"Order number\"}");
        operatorSends("animation", "{\"type\":\"image/gif\",\"url\":\"" + http + "animations/party.gif\"}");
        // A duration of 75 seconds is shown as 1:15, checked below.
        operatorSends("audio", "{\"type\":\"audio/mpeg\",\"url\":\"" + http + "files/voice/note.mp3\",\"duration\":75}");
        // The carousel is shown through the public API, not sent by the operator.
        Crisp.showMessage(new CarouselContent("Our plans", Collections.singletonList(
                new CarouselContent.Target.Builder("Basic", "For one shop", Collections.singletonList(
                        new CarouselContent.Target.Action("Buy basic", "https://shop.example/basic")))
                        .setImage(http + "avatars/basic.gif").build())));

        assertEquals("Which size?", text("Which size").getText().toString());
        assertNotNull(text("Small"));
        assertNotNull(text("Large"));
        final View field = rowOf(text("Your order number?"));
        // The field's explain text becomes the input hint.
        assertEquals("Order number", ((EditText) field.findViewById(R.id.crisp_sdk_input_edittext)).getHint().toString());
        assertNotNull(text("1:15"));
        assertNotNull(text("Our plans"));
        assertNotNull(text("For one shop"));
        assertNotNull(text("Buy basic"));
        final ImageView animation = chat.get().findViewById(R.id.crisp_sdk_message_animation_img);
        final ImageView image = chat.get().findViewById(R.id.crisp_sdk_message_carousel_target_image);
        // Both images load asynchronously, so their drawables are awaited rather than asserted.
        StandIn.await("the animation and the image", () -> animation.getDrawable() != null && image.getDrawable() != null);
    }

    @Test
    public void pickerChoiceAndFieldAnswerReachTheServerButAnEmptyFieldDoesNot() {
        final long picker = operatorSends("picker", "{\"id\":\"size\",\"text\":\"Which size?\",\"choices\":["
                + "{\"value\":\"s\",\"label\":\"Small\"},{\"value\":\"l\",\"label\":\"Large\"}]}");
        final long field = operatorSends("field", "{\"id\":\"order\",\"text\":\"Your order number?\",\"explain\":\"Order number\"}");

        text("Large").performClick();
        StandIn.await("the picked choice on the server", () -> edits(picker).size() == 1);
        // Choices keep their order, so index 1 is Large, sent back with its value l and selected
        // true.
        final JsonObject choice = edits(picker).get(0).getAsJsonArray("choices").get(1).getAsJsonObject();
        assertEquals("l", choice.get("value").getAsString());
        assertTrue(choice.get("selected").getAsBoolean());
        // Answering disables the other choices.
        assertFalse(text("Small").isEnabled());
        StandIn.await("the echo of the answer", () -> !ChatCache.getInstance().getMessage(picker).isPending());

        final View row = rowOf(text("Your order number?"));
        final EditText input = row.findViewById(R.id.crisp_sdk_input_edittext);
        // Tapping send while the field is still empty must send nothing, as the single edit
        // checked below proves.
        row.findViewById(R.id.crisp_sdk_input_button).performClick();
        input.setText("A-1234");
        row.findViewById(R.id.crisp_sdk_input_button).performClick();
        StandIn.await("the answer on the server", () -> !edits(field).isEmpty());
        // Exactly one edit: the empty tap added none.
        assertEquals(1, edits(field).size());
        assertEquals("A-1234", edits(field).get(0).get("value").getAsString());
        // An answered field is disabled.
        assertFalse(input.isEnabled());
        StandIn.await("the echo of the answer", () -> !ChatCache.getInstance().getMessage(field).isPending());
    }

    @Test
    public void pickerActionsOpenALinkOrAFrameInTheChat() {
        operatorSends("picker", "{\"id\":\"shop\",\"text\":\"Visit us\",\"choices\":[{\"value\":\"site\",\"label\":\"Open the shop\","
                + "\"action\":{\"type\":\"link\",\"target\":\"https://shop.example/\"}}]}");
        operatorSends("picker", "{\"id\":\"guide\",\"text\":\"Need help?\",\"choices\":[{\"value\":\"guide\",\"label\":\"Read the guide\","
                + "\"action\":{\"type\":\"frame\",\"target\":\"" + StandIn.server().httpUrl() + "helpdesk/\"}}]}");

        text("Open the shop").performClick();
        // A link action starts an ACTION_VIEW activity for its target instead of changing the
        // chat.
        final Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://shop.example/", link.getDataString());

        text("Read the guide").performClick();
        // A frame action opens the target in the chat's web view, hides the message list and puts
        // the picker's text in the header.
        StandIn.await("the page in the chat", () -> {
            final View web = chat.get().findViewById(R.id.crisp_sdk_webview);
            return web != null && web.isShown();
        });
        assertFalse(chat.get().findViewById(R.id.crisp_sdk_fragment_messages).isShown());
        assertEquals("Need help?", ((TextView) chat.get().findViewById(R.id.crisp_sdk_header_title)).getText().toString());
    }

    @Test
    public void recycledChoiceReportsATapOnce() {
        final List<PickerChoice> choices = PickerChoice.fromExternalList(Arrays.asList(
                new PickerContent.Choice.Builder("s", "Small").setSelected(true).build(),
                new PickerContent.Choice.Builder("l", "Large").build()));
        final List<String> picked = new ArrayList<>();
        final ChoiceAdapter adapter = new ChoiceAdapter(choices, (context, choice) -> picked.add(choice.getValue()));
        // View type 0 with a throwaway FrameLayout as parent gives a holder to bind by hand.
        final ChoiceHolder holder = adapter.onCreateViewHolder(new FrameLayout(chat.get()), 0);

        // Bound first as the selected choice of an answered prompt, then recycled for an open one.
        holder.bind(choices.get(0), true);
        // Rebinding the same holder with the unselected choice and false reuses the view that
        // first showed the selected one; only this later binding may report the tap.
        holder.bind(choices.get(1), false);
        holder.itemView.performClick();

        // Only the later binding's choice is reported, and once, so the earlier binding leaves no
        // extra report behind.
        assertEquals(Collections.singletonList("l"), picked);
    }
}
