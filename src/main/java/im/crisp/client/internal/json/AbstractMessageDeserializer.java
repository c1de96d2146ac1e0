/*
 * Turns one incoming message JSON object into a typed message built by the subclass's
 * createMessage. deserialize reads every field first, applying defaults to the optional ones. It
 * then picks a content class from the message type and decodes the content. Only then does it hand
 * everything to createMessage. Any decoding failure, and any unknown type, is logged and yields
 * null instead of throwing, so the caller must accept null results.
 */
package im.crisp.client.internal.json;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.form.MessageContent;
import im.crisp.client.internal.form.TextMessage;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.ChatUser;
import im.crisp.client.internal.dto.UrlPreview;
import im.crisp.client.internal.event.BaseMessageEvent;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

/**
 * Class responsible for
 * {@link com.google.gson.Gson} to deserialize {@link JsonObject} contains
 * message inside to an object built by {@link #createMessage}.
 */
abstract class AbstractMessageDeserializer<T> implements JsonDeserializer<T> {

    /**
     * Prepended to both error log lines below so a failure can be traced to the concrete
     * deserializer; it is not set in this class.
     */
    @NonNull
    protected String logPrefix;

    @Override
    public T deserialize(@NonNull JsonElement jsonElement, @NonNull Type type,
                         @NonNull JsonDeserializationContext context) throws JsonParseException {
        try {
            JsonObject jsonObject = jsonElement.getAsJsonObject();

            // A missing fingerprint makes getAsJsonPrimitive return null, so getAsLong throws
            // NullPointerException, which the catch below turns into a logged null result.
            long fingerprint = jsonObject.getAsJsonPrimitive(BaseMessageEvent.FINGERPRINT_KEY).getAsLong();
            ChatMessage.Sender sender = context.deserialize(jsonObject.getAsJsonPrimitive(BaseMessageEvent.FROM_KEY),
                    ChatMessage.Sender.class);
            // An absent flag reads as false, but a present JSON null is not a JsonPrimitive and
            // throws ClassCastException, so the whole message is dropped; the same holds for read,
            // removed and automated.
            boolean isMe = jsonObject.has(BaseMessageEvent.IS_ME_KEY) &&
                    jsonObject.getAsJsonPrimitive(BaseMessageEvent.IS_ME_KEY).getAsBoolean();
            ChatMessage.MessageOrigin origin;
            // An absent or JSON null origin defaults to a CHAT origin, so createMessage always
            // receives a non-null origin.
            if (!jsonObject.has(BaseMessageEvent.ORIGIN_KEY) || jsonObject.get(BaseMessageEvent.ORIGIN_KEY).isJsonNull()) {
                origin = new ChatMessage.MessageOrigin(ChatMessage.MessageOrigin.OriginType.CHAT);
            } else {
                origin = context.deserialize(jsonObject.getAsJsonPrimitive(BaseMessageEvent.ORIGIN_KEY),
                        ChatMessage.MessageOrigin.class);
            }
            List<UrlPreview> previews;
            // Previews stay null rather than an empty list when absent, matching the @Nullable
            // previews parameter of createMessage.
            if (!jsonObject.has(BaseMessageEvent.PREVIEW_KEY) || jsonObject.get(BaseMessageEvent.PREVIEW_KEY).isJsonNull()) {
                previews = null;
            } else {
                previews = context.deserialize(jsonObject.getAsJsonArray(BaseMessageEvent.PREVIEW_KEY),
                        ChatMessage.PREVIEW_LIST_TYPE);
            }
            boolean isRead = jsonObject.has(BaseMessageEvent.READ_KEY) &&
                    jsonObject.getAsJsonPrimitive(BaseMessageEvent.READ_KEY).getAsBoolean();
            Date timestamp = context.deserialize(jsonObject.getAsJsonPrimitive(BaseMessageEvent.TIMESTAMP_KEY), Date.class);
            ChatUser user = context.deserialize(jsonObject.getAsJsonObject(BaseMessageEvent.USER_KEY), ChatUser.class);
            boolean removed = jsonObject.has("removed") &&
                    jsonObject.getAsJsonPrimitive("removed").getAsBoolean();
            boolean automated = jsonObject.has("automated") &&
                    jsonObject.getAsJsonPrimitive("automated").getAsBoolean();
            ChatMessage.ContentType contentType = context.deserialize(jsonObject.getAsJsonPrimitive(BaseMessageEvent.TYPE_KEY),
                    ChatMessage.ContentType.class);
            // A type with no entry in TYPE_TO_CLASS is rejected here before the content is
            // touched.
            Class<? extends MessageContent> contentClass = ChatMessage.ContentType.TYPE_TO_CLASS.get(contentType);
            if (contentClass == null) {
                Crisp.log(
                        Logger.Level.ERROR,
                        Crisp.TAG,
                        logPrefix + ": type field - expected one of [text, file, animation, audio, picker, field, carousel] found " +
                                contentType + ", ignoring..."
                );
                return null;
            }
            MessageContent content = null;
            JsonElement element = jsonObject.get(BaseMessageEvent.CONTENT_KEY);
            // For example, {"type":"text","content":"hi"} becomes TextMessage("hi"); if a text
            // content is not a string, content stays null and the method falls through to return
            // null without logging.
            if (contentType == ChatMessage.ContentType.TEXT) {
                // Text content is sent as a plain string
                if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
                    String textContent = element.getAsString();
                    content = new TextMessage(textContent);
                }
            } else {
                // Every non-text type must carry a JSON object, otherwise getAsJsonObject throws
                // IllegalStateException and the message is dropped through the catch.
                content = context.deserialize(element.getAsJsonObject(), contentClass);
            }
            if (content != null) {
                return createMessage(
                        content,
                        fingerprint,
                        sender,
                        isMe,
                        origin,
                        previews,
                        timestamp,
                        contentType,
                        isRead,
                        user,
                        removed,
                        automated
                );
            }
        } catch (ClassCastException | IllegalArgumentException | IllegalStateException | NullPointerException | JsonParseException error) {
            // Exceptions without a message get a generic text, so the log line always says why the
            // raw element was ignored.
            String message = error.getLocalizedMessage();
            Crisp.log(Logger.Level.ERROR,
                    Crisp.TAG,
                    logPrefix + ": " + jsonElement + "\n" +
                            ((message == null) ? "Error while parsing message" : message) +
                            " ignoring...");
        }
        return null;
    }

    /**
     * Called only with non-null content after all fields are decoded; the subclass decides the
     * final type T.
     */
    protected abstract T createMessage(
            @NonNull MessageContent content,
            long fingerprint,
            @NonNull ChatMessage.Sender sender,
            boolean isFromMe,
            @NonNull ChatMessage.MessageOrigin origin,
            @Nullable List<UrlPreview> previews,
            @NonNull Date timestamp,
            @NonNull ChatMessage.ContentType type,
            boolean isRead,
            @Nullable ChatUser user,
            boolean removed,
            boolean automated
    );
}
