package im.crisp.client.internal.outgoing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.BaseEvent;

/**
 * Outbound event of type "session:email:set", which sets the visitor email. The server answers a
 * malformed address with the error "email:invalid_format".
 */
public final class EmailSubmitAction extends BaseEvent {
    public static final String TYPE = "session:email:set";

    @SerializedName("email")
    @NonNull
    private final String email;

    /**
     * Signature the app computed for the email, left out of the payload when null.
     */
    @SerializedName("signature")
    @Nullable
    private final String signature;

    /**
     * The email is sent unchecked. Only the server rejects a malformed address.
     */
    public EmailSubmitAction(@NonNull String email, @Nullable String signature) {
        type = TYPE;
        this.email = email;
        // A null signature is allowed and is sent as null.
        this.signature = signature;
    }
}
