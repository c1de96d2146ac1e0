package im.crisp.client.internal.outgoing;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.BaseEvent;
import im.crisp.client.internal.form.MessageContent;

/**
 * Outbound event of type "message:update", which replaces the content of a message (e.g. a picker
 * choice or a field value). The edit stays pending until message:updated comes back.
 */
public final class EditMessageAction extends BaseEvent {
    public static final String TYPE = "message:update";

    @SerializedName("fingerprint")
    private final long fingerprint;

    @SerializedName("content")
    @NonNull
    private final MessageContent content;

    public EditMessageAction(long fingerprint, @NonNull MessageContent content) {
        // fingerprint must be that of an existing message. Nothing here checks that the
        // fingerprint exists.
        type = TYPE;
        this.fingerprint = fingerprint;
        this.content = content;
    }
}
