/*
 * Holds the session state and message list that Gson maps from the storage payload, and can
 * overwrite the messages with one of three canned conversations. applyScenario chooses the
 * conversation, and each populate method replaces the whole message list, so any stored messages
 * are lost. getMessages returns what ChatMessage.copyList builds from the list, or an empty list
 * when no messages were ever set. The state is never touched by a scenario.
 */
package im.crisp.client.internal.dto;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.form.CarouselMessage;
import im.crisp.client.internal.form.PickerField;
import im.crisp.client.internal.form.TextMessage;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.Operator;
import im.crisp.client.internal.data.SessionState;
import im.crisp.client.internal.util.MockData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stored session state and messages, as sent in session:joined under "storage"; a demo scenario
 * can replace the messages with sample ones.
 */
public final class SessionStorage
{
    @SerializedName("state")
    @NonNull
    private SessionState state;

    /**
     * Null when the payload had no message field and no scenario was applied; getMessages turns
     * that into an empty list.
     */
    @SerializedName("message")
    @Nullable
    private List<ChatMessage> messages;

    private void populateHelloScenario()
    {
        messages = new ArrayList<>(2);

        // Each sample message is marked delivered, neither pending nor failed, so it renders as a
        // sent message rather than one still in flight.
        ChatMessage m1 = ChatMessage.createVisitorMessage(new TextMessage("Oh, hello! I need help"));
        m1.setPending(false);
        m1.setFailed(false);
        m1.setDelivered(true);
        // The two visitor messages form one group: the first opens it without closing it, the
        // second closes it, and only the closing message shows a timestamp.
        m1.setFirstOfGroup(true);
        m1.setLastOfGroup(false);
        m1.setShowTimestamp(false);
        messages.add(m1);

        ChatMessage m2 = ChatMessage.createVisitorMessage(new TextMessage("I am having some trouble setting up the product."));
        m2.setPending(false);
        m2.setFailed(false);
        m2.setDelivered(true);
        m2.setFirstOfGroup(false);
        m2.setLastOfGroup(true);
        m2.setShowTimestamp(true);
        messages.add(m2);
    }
    
    private void populateRefundScenario(@Nullable Operator operator)
    {
        messages = new ArrayList<>(3);

        ChatMessage m1 = ChatMessage.createVisitorMessage(new TextMessage("Hi, the current plan is not working for me. I'd like to get a refund."));
        m1.setPending(false);
        m1.setFailed(false);
        m1.setDelivered(true);
        m1.setFirstOfGroup(true);
        m1.setLastOfGroup(true);
        m1.setShowTimestamp(true);
        messages.add(m1);

        // A support picker from PickerField.createSupportPicker sits between the visitor's request
        // and the operator's reply, and each of the three messages is its own group.
        ChatMessage m2 = ChatMessage.createOperatorMessage(PickerField.createSupportPicker(), true);
        m2.setPending(false);
        m2.setFailed(false);
        m2.setFirstOfGroup(true);
        m2.setLastOfGroup(true);
        messages.add(m2);

        // Only this message receives the operator argument, which may be null.
        ChatMessage m3 = ChatMessage.createOperatorMessage(new TextMessage("May I help you?"), true, operator);
        m3.setPending(false);
        m3.setFailed(false);
        m3.setFirstOfGroup(true);
        m3.setLastOfGroup(true);
        messages.add(m3);
    }

    private void populateExamplesScenario()
    {
        messages = new ArrayList<>(3);

        // An operator offer, a visitor answer and an operator carousel built by
        // CarouselMessage.createSample alternate senders, so each message opens and closes its own
        // group.
        ChatMessage m1 = ChatMessage.createOperatorMessage(new TextMessage("Hey, do you want to see 3 examples of customers already using this feature?"), true);
        m1.setPending(false);
        m1.setFailed(false);
        m1.setFirstOfGroup(true);
        m1.setLastOfGroup(true);
        messages.add(m1);

        ChatMessage m2 = ChatMessage.createVisitorMessage(new TextMessage("Yes, please!"));
        m2.setPending(false);
        m2.setFailed(false);
        m2.setFirstOfGroup(true);
        m2.setLastOfGroup(true);
        messages.add(m2);

        ChatMessage m3 = ChatMessage.createOperatorMessage(CarouselMessage.createSample(), true);
        m3.setPending(false);
        m3.setFailed(false);
        m3.setFirstOfGroup(true);
        m3.setLastOfGroup(true);
        messages.add(m3);
    }

    @NonNull
    public SessionState getState()
    {
        return state;
    }

    @NonNull
    public List<ChatMessage> getMessages()
    {
        // A null list becomes the immutable Collections.emptyList, so callers never have to check
        // for null.
        return messages != null ? ChatMessage.copyList(messages) : Collections.<ChatMessage>emptyList();
    }

    public void applyScenario(@NonNull MockData.Scenario scenario, @Nullable Operator operator)
    {
        // A scenario value without a case here leaves messages as they were.
        switch (scenario)
        {
            case MOCK_SCENARIO_REFUND:
                populateRefundScenario(operator);
                break;
            case MOCK_SCENARIO_HELLO:
                populateHelloScenario();
                break;
            case MOCK_SCENARIO_EXAMPLES:
                populateExamplesScenario();
        }
    }
}
