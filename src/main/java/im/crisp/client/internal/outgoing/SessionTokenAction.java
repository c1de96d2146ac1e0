/*
 * Wraps one token string in an outbound event, with the inherited type set to this class's TYPE.
 */
package im.crisp.client.internal.outgoing;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.BaseEvent;

/**
 * Outbound event of type "session:token:set", which sends a session token.
 */
public final class SessionTokenAction extends BaseEvent {
    public static final String TYPE = "session:token:set";

    @SerializedName("token")
    @NonNull
    private final String token;

    /**
     * The token is stored as passed. No blank or format check happens here.
     */
    public SessionTokenAction(@NonNull String token) {
        type = TYPE;
        this.token = token;
    }
}
