/*
 * Describes who sent a message: a type, an id, a nickname and an avatar URL, each optional.
 * Instances are filled from a Builder whose values are copied in the constructor and then only
 * read. Gson maps the JSON keys and the type strings through SerializedName.
 */
package im.crisp.client.external.data.message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * Class representing a message user
 */
public final class User {
    /**
     * User type
     */
    @SerializedName("type")
    @Nullable
    private final Type type;

    /**
     * User ID
     */
    @SerializedName("user_id")
    @Nullable
    private final String userId;

    /**
     * Nickname
     */
    @SerializedName("nickname")
    @Nullable
    private final String nickname;

    /**
     * Avatar URL
     */
    @SerializedName("avatar")
    @Nullable
    private final String avatar;

    /**
     * Instance constructor
     *
     * @param builder Builder
     */
    public User(@NonNull final Builder builder) {
        // Copies the Builder's current values; changing the Builder afterwards does not alter this
        // User.
        this.type = builder.type;
        this.userId = builder.userId;
        this.nickname = builder.nickname;
        this.avatar = builder.avatar;
    }

    @Nullable
    public Type getType() {
        return type;
    }

    @Nullable
    public String getUserId() {
        return userId;
    }

    @Nullable
    public String getNickname() {
        return nickname;
    }

    @Nullable
    public String getAvatar() {
        return avatar;
    }

    /**
     * Gson reads "website" and "participant" into these constants; an unrecognised string yields a
     * null type.
     */
    public enum Type {
        @SerializedName("website")
        WEBSITE,
        @SerializedName("participant")
        PARTICIPANT,
    }

    /**
     * Every field is optional, so an empty Builder produces a User whose getters all return null.
     */
    public static final class Builder {
        @Nullable
        private Type type;
        @Nullable
        private String userId;
        @Nullable
        private String nickname;
        @Nullable
        private String avatar;

        public Builder setType(@Nullable final Type pType) {
            type = pType;
            return this;
        }

        public Builder setUserId(@Nullable final String pUserId) {
            userId = pUserId;
            return this;
        }

        public Builder setNickname(@Nullable final String pNickname) {
            nickname = pNickname;
            return this;
        }

        public Builder setAvatar(@Nullable final String pAvatar) {
            avatar = pAvatar;
            return this;
        }

        public User build() {
            // Each call creates a new User from the Builder's current values.
            return new User(this);
        }
    }
}
