package im.crisp.client.internal.event;

import im.crisp.client.internal.action.InboundAction;

/**
 * Inbound session error. Its only content is the "error" code read by
 * {@link InboundAction#getError()}, e.g. "invalid_session" or "email:invalid_format".
 */
public final class SessionErrorEvent extends InboundAction {
    public static final String EVENT = "session:error";

    /**
     * Gson runs this private constructor, so the name is set.
     */
    private SessionErrorEvent() {
        name = EVENT;
    }
}
