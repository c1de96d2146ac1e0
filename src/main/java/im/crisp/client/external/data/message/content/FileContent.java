package im.crisp.client.external.data.message.content;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.Message;

/**
 * Represents a file content.
 */
public final class FileContent extends Content {
    /**
     * The file name.
     */
    @SerializedName("name")
    @NonNull
    private final String name;

    /**
     * A URL where the file can be downloaded.
     */
    @SerializedName("url")
    @NonNull
    private final String url;

    /**
     * The type of the file.
     */
    @SerializedName("type")
    @NonNull
    private final String type;

    /**
     * Creates a new instance of the {@link FileContent}.
     * @param pName the name of the uploaded file.
     * @param pURL the file URL where it can be downloaded.
     * @param pType the file mime type.
     */
    public FileContent(@NonNull final String pName, @NonNull final String pURL, @NonNull final String pType) {
        this.name = pName;
        this.url = pURL;
        this.type = pType;
    }

    /**
     * Retrieves the file name.
     * @return The file name.
     */
    @NonNull
    public String getName() {
        return this.name;
    }

    /**
     * Retrieves a URL where the file can be downloaded.
     * @return The file URL.
     */
    @NonNull
    public String getURL() {
        return this.url;
    }

    /**
     * Retrieves the file type.
     * @return The file type.
     */
    @NonNull
    public String getType() {
        return this.type;
    }

    @NonNull
    @Override
    public String toString() {
        return "[" + Message.Type.FILE + ", {name: \"" + this.name + "\", url: \"" + this.url + "\", type: \"" + this.type + "\"}]";
    }
}
