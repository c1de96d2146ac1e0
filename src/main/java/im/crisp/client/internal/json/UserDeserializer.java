/*
 * Builds a ChatUser from a user JSON object, tolerating missing or wrongly typed fields. Each of
 * user_id, type, nickname and avatar is read only when it is a string primitive, and is otherwise
 * null. A user with an id is always built. A user without an id is kept only when its type is
 * WEBSITE. Every other input, including non-objects, yields null.
 */
package im.crisp.client.internal.json;

import androidx.annotation.NonNull;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import im.crisp.client.internal.data.ChatUser;

import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Class responsible for
 * {@link com.google.gson.Gson} deserializing {@link JsonObject} contains
 * a user inside to a {@link ChatUser} object.
 */
public final class UserDeserializer implements JsonDeserializer<ChatUser> {

    private static final String USER_ID_KEY = "user_id";
    private static final String TYPE_KEY = "type";
    private static final String NICKNAME_KEY = "nickname";
    private static final String AVATAR_KEY = "avatar";

    @Override
    public ChatUser deserialize(@NonNull JsonElement jsonElement, @NonNull Type type,
                                @NonNull JsonDeserializationContext context)
            throws JsonParseException {
        ChatUser user = null;
        if (jsonElement.isJsonObject()) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();

            // The instanceof check guards getAsJsonPrimitive, which would throw ClassCastException
            // for an object, array or JSON null value.
            JsonPrimitive userIdElement = jsonObject.get(USER_ID_KEY) instanceof JsonPrimitive ?
                    jsonObject.getAsJsonPrimitive(USER_ID_KEY) : null;
            String userId = (userIdElement != null && userIdElement.isString()) ?
                    userIdElement.getAsString() : null;

            JsonPrimitive typeElement = jsonObject.get(TYPE_KEY) instanceof JsonPrimitive ?
                    jsonObject.getAsJsonPrimitive(TYPE_KEY) : null;
            String name = (typeElement != null && typeElement.isString()) ?
                    typeElement.getAsString() : null;
            // The type string is converted with the context's enum handling only when present, so
            // a missing type leaves userType null.
            ChatUser.UserType userType = (name != null ?
                    context.deserialize(typeElement, ChatUser.UserType.class) : null);

            JsonPrimitive nicknameElement = jsonObject.get(NICKNAME_KEY) instanceof JsonPrimitive ?
                    jsonObject.getAsJsonPrimitive(NICKNAME_KEY) : null;
            String nickname = (nicknameElement != null && nicknameElement.isString()) ?
                    nicknameElement.getAsString() : null;

            JsonPrimitive avatarElement = jsonObject.get(AVATAR_KEY) instanceof JsonPrimitive ?
                    jsonObject.getAsJsonPrimitive(AVATAR_KEY) : null;
            String avatar = (avatarElement != null && avatarElement.isString()) ?
                    avatarElement.getAsString() : null;

            URL avatarUrl;
            try {
                // A null or malformed avatar string throws MalformedURLException, so avatarUrl
                // ends up null instead of failing the user.
                avatarUrl = new URL(avatar);
            } catch (MalformedURLException error) {
                avatarUrl = null;
            }

            // A user without id is only kept for the website type
            if (userId != null) {
                user = new ChatUser(
                        userId,
                        nickname,
                        userType,
                        avatarUrl
                );
            } else if (ChatUser.UserType.WEBSITE.equals(userType)) {
                // This constructor takes no id, so the user keeps only its type, nickname and
                // avatar.
                user = new ChatUser(
                        userType,
                        nickname,
                        avatarUrl
                );
            }
        }

        // Null here means either a non-object element or an id-less user whose type is not
        // WEBSITE.
        return user;
    }
}
