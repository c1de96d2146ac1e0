/*
 * Gson builds this event through the private constructor, which sets the name, then fills the
 * fingerprint that getMessageId returns.
 */
package im.crisp.client.internal.event;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.action.InboundAction;

/**
 * Inbound event removing the message with the given fingerprint.
 */
public final class MessageRemovedEvent extends InboundAction {
    public static final String EVENT = "message:removed";

    /**
     * A missing key leaves it 0.
     */
    @SerializedName("fingerprint")
    private long fingerprint;

    private MessageRemovedEvent() {
        name = EVENT;
    }

    public long getMessageId() { return fingerprint; }
}
