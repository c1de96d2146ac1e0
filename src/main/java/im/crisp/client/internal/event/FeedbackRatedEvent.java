package im.crisp.client.internal.event;

import im.crisp.client.internal.action.InboundAction;

/**
 * Inbound confirmation that the feedback rating was stored. No field of the payload is read.
 */
public final class FeedbackRatedEvent extends InboundAction {
    public static final String EVENT = "session:feedback:rated";

    /**
     * Gson still runs this private constructor, so the name is set.
     */
    private FeedbackRatedEvent() {
        name = EVENT;
    }
}
