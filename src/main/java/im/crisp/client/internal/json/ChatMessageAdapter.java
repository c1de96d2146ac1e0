/*
 * Builds a ChatMessage in two passes. First, the inherited deserializer produces the base message
 * through the createMessage hook below. Then this adapter reads the send timestamp and five
 * boolean flags from the same JSON object into locals, and copies them onto the message only after
 * all six have parsed. Each flag defaults to false when its key is absent.
 */
package im.crisp.client.internal.json;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.ChatUser;
import im.crisp.client.internal.dto.UrlPreview;
import im.crisp.client.internal.form.MessageContent;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

/**
 * Handles deserialization of {@link ChatMessage} from JSON, including its optional fields
 * {@code sendTimestamp}, {@code delivering}, {@code deliveryFailed}, {@code isFirstMessageStreak},
 * {@code isLastMessageStreak} and {@code displayReadMark}.
 * <p>
 * When {@code sendTimestamp} is missing, the message keeps its own timestamp. When these fields
 * cannot be parsed, a warning is logged and the message is returned without them.
 */
public final class ChatMessageAdapter extends AbstractMessageDeserializer<ChatMessage> {

    public ChatMessageAdapter() {
        // The simple class name labels the warning that is logged when the extra fields fail to
        // parse.
        this.logPrefix = ChatMessage.class.getSimpleName();
    }

    @Override
    public ChatMessage deserialize(
            JsonElement json,
            Type typeOfT,
            JsonDeserializationContext context
    ) throws JsonParseException {
        ChatMessage message = super.deserialize(json, typeOfT, context);
        // A null result from the first pass is returned unchanged, without any of the extra fields
        // being read.
        if (message != null) {
            boolean delivering, deliveryFailed;
            boolean firstMessageStreak, lastMessageStreak, displayReadMark;
            Date sendTimestamp;
            try {
                // Throws IllegalStateException when the JSON is not an object, and the catch below
                // turns that into the warning path.
                JsonObject jsonObject = json.getAsJsonObject();
                JsonElement sendTimestampJson =
                        jsonObject.has("sendTimestamp") ? jsonObject.get("sendTimestamp") : null;
                // The Date is decoded through the context, so the Date adapter registered on the
                // calling Gson (DateAdapter in GsonProvider) decides the format.
                sendTimestamp =
                        sendTimestampJson != null && !sendTimestampJson.isJsonNull()
                        ?
                                context.deserialize(
                                        sendTimestampJson.getAsJsonPrimitive(),
                                        Date.class)
                        :
                                null;
                // A missing key yields false. A key whose value is an object, an array or JSON
                // null makes getAsJsonPrimitive throw ClassCastException, which also leads to the
                // warning path. For example, {"delivering": true} gives delivering true and the
                // other four flags false.
                delivering =
                        jsonObject.has("delivering")
                                && jsonObject.getAsJsonPrimitive("delivering").getAsBoolean();
                deliveryFailed =
                        jsonObject.has("deliveryFailed")
                                && jsonObject.getAsJsonPrimitive("deliveryFailed").getAsBoolean();
                firstMessageStreak =
                        jsonObject.has("isFirstMessageStreak")
                                && jsonObject
                                        .getAsJsonPrimitive("isFirstMessageStreak")
                                        .getAsBoolean();
                lastMessageStreak =
                        jsonObject.has("isLastMessageStreak")
                                && jsonObject
                                        .getAsJsonPrimitive("isLastMessageStreak")
                                        .getAsBoolean();
                displayReadMark =
                        jsonObject.has("displayReadMark")
                                && jsonObject
                                        .getAsJsonPrimitive("displayReadMark")
                                        .getAsBoolean();
            } catch (ClassCastException | IllegalStateException | JsonParseException err) {
                // getLocalizedMessage can be null, so a fixed text is used in its place.
                String errorMessage = err.getLocalizedMessage();
                Crisp.log(
                        Logger.Level.WARN,
                        Crisp.TAG,
                        logPrefix + ": " + json + "\n" + (errorMessage != null ? errorMessage : "Error while parsing transient fields of message") + " ignoring..."
                );
                // Returning here skips every setter, so one bad flag throws away all six values, a
                // valid sendTimestamp included.
                return message;
            }
            // With no sendTimestamp, the message's own timestamp is written back, so the setter
            // below leaves it as it was.
            if (sendTimestamp == null) {
                sendTimestamp = message.getTimestamp();
            }
            message.setTimestamp(sendTimestamp);
            message.setDelivering(delivering);
            message.setDeliveryFailed(deliveryFailed);
            message.setFirstMessageStreak(firstMessageStreak);
            message.setLastMessageStreak(lastMessageStreak);
            message.setDisplayReadMark(displayReadMark);
        }
        return message;
    }

    @Override
    protected ChatMessage createMessage(
            @NonNull
            MessageContent content, long fingerprint,
            @NonNull
            ChatMessage.Sender from,
            boolean isMe,
            @NonNull
            ChatMessage.MessageOrigin origin,
            @Nullable
            List<UrlPreview> previews,
            @NonNull
            Date timestamp,
            @NonNull
            ChatMessage.ContentType type,
            boolean read,
            @Nullable
            ChatUser user,
            boolean removed,
            boolean automated
    ) {
        // All twelve parsed values, removed and automated included, go straight to the ChatMessage
        // constructor. The timestamp passed here is the one that deserialize may later replace
        // with sendTimestamp.
        return new ChatMessage(
                content,
                fingerprint,
                from,
                isMe,
                origin,
                previews,
                timestamp,
                type,
                read,
                user,
                removed,
                automated);
    }
}
