package im.crisp.client.internal.event;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.action.InboundAction;

import java.util.List;

/**
 * Inbound event listing the fingerprints of messages the operator has read.
 */
public final class MessageReadEvent extends InboundAction {
    public static final String EVENT = "message:acknowledge:read:send";

    /**
     * Null when the payload has no "fingerprints".
     */
    @SerializedName("fingerprints")
    private List<Long> fingerprints;

    private MessageReadEvent() {
        name = EVENT;
    }

    /**
     * Returns the parsed list itself.
     */
    public List<Long> getMessageIds() { return fingerprints; }
}
