package im.crisp.client.internal.event;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.action.InboundAction;

/**
 * Inbound event telling whether operators are available. Its payload is a bare boolean, so the
 * socket builds it directly instead of parsing it.
 */
public final class UsersAvailableEvent extends InboundAction {
    public static final String EVENT = "website:users:available";

    /**
     * This key applies only when the object goes through Gson; the socket passes the bare boolean
     * to the constructor.
     */
    @SerializedName("users_available")
    private final boolean availability;

    public UsersAvailableEvent(boolean availability) {
        name = EVENT;
        this.availability = availability;
    }

    public boolean getAvailability() { return availability; }
}
