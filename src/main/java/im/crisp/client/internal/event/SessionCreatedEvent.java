package im.crisp.client.internal.event;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.action.InboundAction;

/**
 * Inbound event answering session:create with the id of the new session, which the client then
 * joins.
 */
public final class SessionCreatedEvent extends InboundAction {
    public static final String EVENT = "session:created";

    /**
     * Null when the payload has no "session_id".
     */
    @SerializedName("session_id")
    private String sessionId;

    private SessionCreatedEvent() {
        name = EVENT;
    }

    public String getSessionId() { return sessionId; }
}
