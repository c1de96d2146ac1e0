package im.crisp.client.internal.dto;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.event.ComposeEvent;

import java.util.Collections;
import java.util.List;

/**
 * Envelops a conversation internal state
 */
public final class ConversationState {

    /**
     * All messages found in this conversation
     */
    @SerializedName("messages")
    @Nullable
    private List<ChatMessage> messages;

    /**
     * Draft message not yet sent
     */
    @SerializedName("compose")
    @NonNull
    private ComposeEvent compose;

    /**
     * Gets the list of messages
     *
     * @return A list of messages found in the internal state
     */
    @NonNull
    public List<ChatMessage> getMessages() {
        // Each call runs the stored list through ChatMessage.prepare again, without writing the
        // result back. Use prepareMessages first if the prepared list should be kept.
        if (messages != null)
            return ChatMessage.prepare(messages);

        // When no messages were deserialized, an empty list is returned instead of null, which
        // keeps the @NonNull contract.
        return Collections.emptyList();
    }

    /**
     * Gets the draft message
     *
     * @return Whatever draft message has been found in the internal state
     */
    @NonNull
    public ComposeEvent getCompose() {
        return compose;
    }

    /**
     * Replaces the stored list with its prepared form. When messages is null it does nothing.
     */
    public void prepareMessages() {
        if (messages != null)
            messages = ChatMessage.prepare(messages);
    }

    public void resetCompose() {
        // Replaces any saved draft with a freshly started compose event.
        compose = ComposeEvent.start();
    }

}
