package im.crisp.client.internal.outgoing;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.BaseEvent;

/**
 * Outbound event of type "session:phone:set", which sets the visitor phone number.
 */
public final class PhoneSubmitAction extends BaseEvent {
    public static final String TYPE = "session:phone:set";

    @SerializedName("phone")
    @NonNull
    private final String phone;

    /**
     * Sets the inherited type to TYPE; the number is sent exactly as given, with no format check
     * in this class.
     */
    public PhoneSubmitAction(@NonNull String phone) {
        type = TYPE;
        this.phone = phone;
    }
}
