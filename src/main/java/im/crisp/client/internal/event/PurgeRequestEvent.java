package im.crisp.client.internal.event;

import im.crisp.client.internal.action.InboundAction;

/**
 * Inbound request to purge the session; it has no payload. Also built locally to reset a loaded
 * session.
 */
public final class PurgeRequestEvent extends InboundAction {
    public static final String EVENT = "session:request:purge";

    /**
     * Public so a purge can be built locally, with the same name as one from the socket.
     */
    public PurgeRequestEvent() {
        name = EVENT;
    }
}
