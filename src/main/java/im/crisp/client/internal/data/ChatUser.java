/*
 * Models a chat participant as Gson-mapped id, type, nickname and avatar, built directly, as the
 * website itself through forWebsite, or from an Operator record. toUser converts it to the public
 * message User, mapping the internal type through UserType.toExternal and the avatar URL to its
 * string form. Two instances are equal when both carry the same user id or both carry the same
 * type.
 */
package im.crisp.client.internal.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.external.data.message.User;

import java.net.URL;
import java.util.Objects;

public final class ChatUser {

    @SerializedName("user_id")
    @Nullable
    private String userId;

    @SerializedName("type")
    @Nullable
    private UserType type;

    @SerializedName("nickname")
    @Nullable
    private String nickname;

    @SerializedName("avatar")
    @Nullable
    private URL avatar;

    /**
     * Full constructor; the three-argument id form delegates here with a null type.
     */
    public ChatUser(@NonNull String pUserID, @Nullable String pNickname, @Nullable UserType pUserType, @Nullable URL pUserAvatar) {
        this.userId = pUserID;
        this.nickname = pNickname;
        this.type = pUserType;
        this.avatar = pUserAvatar;
    }

    /**
     * Leaves userId null, so equality for such instances can rest only on the type.
     */
    public ChatUser(@NonNull UserType pUserType, @Nullable String pNickname, @Nullable URL pUserAvatar) {
        this.type = pUserType;
        this.nickname = pNickname;
        this.avatar = pUserAvatar;
    }

    public ChatUser(@NonNull String pUserID, @Nullable String pNickname, @Nullable URL pUserAvatar) {
        this(pUserID, pNickname, null, pUserAvatar);
    }

    @NonNull
    public static ChatUser forWebsite() {
        // The website user carries no id, nickname or avatar, so isWebsite and equals recognise it
        // by its WEBSITE type alone.
        return new ChatUser(UserType.WEBSITE, null, null);
    }

    @NonNull
    public static ChatUser fromOperator(@NonNull Operator operator) {
        // Operator carries no type, so the result has a null type and can match other users only
        // by user id.
        return new ChatUser(
                operator.getUserId(),
                operator.getNickname(),
                operator.getAvatar());
    }

    @Nullable
    public String getUserId() {
        return userId;
    }

    @Nullable
    public UserType getType() {
        return type;
    }

    public boolean isWebsite() {
        return UserType.WEBSITE.equals(type);
    }

    @Nullable
    public URL getAvatar() {
        return avatar;
    }

    @Nullable
    public String getNickname() {
        return nickname;
    }

    /**
     * Returns null only when a non-null type fails to map to an external type; a null type passes
     * through as a null external type.
     */
    @Nullable
    public User toUser() {
        User.Type externalType = null;
        if (type != null) {
            externalType = type.toExternal();
        }

        String url = null;
        if (avatar != null) {
            url = avatar.toExternalForm();
        }

        if (type != null && externalType == null) {
            return null;
        }

        return new User.Builder()
                .setType(externalType)
                .setUserId(userId)
                .setNickname(nickname)
                .setAvatar(url)
                .build();
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // Object.equals is reference identity, so the same instance short-circuits to true.
        if (super.equals(obj)) return true;

        // Matches when both ids are set and equal, or when both types are set and equal; two
        // PARTICIPANT users with different ids still match through the second clause, while two
        // users with null types and different ids do not.
        return obj instanceof ChatUser && (userId != null && ((ChatUser) obj).userId != null && Objects.equals(userId, ((ChatUser) obj).userId) || type != null && ((ChatUser) obj).type != null && Objects.equals(type, ((ChatUser) obj).type));
    }

    /**
     * Gson reads and writes the constants as lowercase "website" and "participant".
     */
    public enum UserType {
        @SerializedName("website")
        WEBSITE,
        @SerializedName("participant")
        PARTICIPANT;

        /**
         * Each case returns directly; the default branch throws into its own catch, which logs the
         * constant name and yields the null that toUser checks for.
         */
        @Nullable
        private User.Type toExternal() {
            try {
                switch (this) {
                    case WEBSITE:
                        return User.Type.WEBSITE;
                    case PARTICIPANT:
                        return User.Type.PARTICIPANT;
                    default:
                        throw new EnumConstantNotPresentException(UserType.class, this.name());
                }
            } catch (EnumConstantNotPresentException e) {
                Crisp.log(Logger.Level.ERROR, Crisp.TAG,
                        "Expected one of website or participant in Type. Received " + e.constantName() + " instead.");
                return null;
            }
        }
    }
}
