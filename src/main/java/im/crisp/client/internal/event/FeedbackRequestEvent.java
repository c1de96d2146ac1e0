package im.crisp.client.internal.event;

import im.crisp.client.internal.action.InboundAction;

/**
 * Inbound request to ask the visitor for feedback; it has no payload.
 */
public final class FeedbackRequestEvent extends InboundAction {
    public static final String EVENT = "session:request:feedback";

    /**
     * Public and no-arg: the name is its whole state.
     */
    public FeedbackRequestEvent() {
        name = EVENT;
    }
}
