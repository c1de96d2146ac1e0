/*
 * Holds an operator's id, nickname, avatar URL and timestamp as Gson-mapped fields, exposed
 * read-only through getters. Java serialization is routed through JSON: writeObject stores the
 * whole object as a single Gson string, and readObject parses that string back and copies the
 * fields onto the instance being restored.
 */
package im.crisp.client.internal.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.json.GsonProvider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Date;

public final class Operator implements Serializable {

    static final long serialVersionUID = 1L;

    @SerializedName("user_id")
    @NonNull
    private String userId;

    @SerializedName("nickname")
    @Nullable
    private String nickname;

    @SerializedName("avatar")
    @Nullable
    private URL avatar;

    @SerializedName("timestamp")
    @NonNull
    private Date timestamp;

    private Operator(@NonNull String pUserID, @NonNull Date pTimestamp, @Nullable String pNickname, @Nullable URL pAvatar) {
        this.userId = pUserID;
        this.avatar = pAvatar;
        this.nickname = pNickname;
        this.timestamp = pTimestamp;
    }

    // region Serialization

    private void writeObject(ObjectOutputStream out) throws IOException {
        String json = GsonProvider.getGson().toJson(this);
        // writeUTF limits the encoded string to 65535 bytes and throws UTFDataFormatException for
        // longer JSON.
        out.writeUTF(json);
    }

    private void readObject(ObjectInputStream in) throws IOException, JsonParseException {
        String json = in.readUTF();
        // Gson builds a separate instance, so its four fields have to be copied onto this one,
        // which is the object the stream returns.
        Operator operator = GsonProvider.getGson().fromJson(json, Operator.class);
        this.avatar = operator.avatar;
        this.nickname = operator.nickname;
        this.timestamp = operator.timestamp;
        this.userId = operator.userId;
    }

    // endregion

    // region Getters

    @NonNull
    public String getUserId() {
        return this.userId;
    }

    @Nullable
    public String getNickname() {
        return this.nickname;
    }

    @Nullable
    public URL getAvatar() {
        return this.avatar;
    }

    @NonNull
    public Date getTimestamp() {
        return this.timestamp;
    }

    // endregion
}
