/*
 * Wraps one nickname string in an outbound event and sets the inherited type so the payload names
 * its event.
 */
package im.crisp.client.internal.outgoing;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.BaseEvent;

/**
 * Outbound event of type "session:nickname:set", which sets the visitor nickname.
 */
public final class NicknameAction extends BaseEvent {
    public static final String TYPE = "session:nickname:set";

    @SerializedName("nickname")
    @NonNull
    private final String nickname;

    /**
     * The nickname is stored as given. Nothing here rejects an empty or blank value.
     */
    public NicknameAction(@NonNull String nickname) {
        type = TYPE;
        this.nickname = nickname;
    }
}
