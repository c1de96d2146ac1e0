package im.crisp.client.internal.network.events.outbound;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.event.BaseEvent;
import im.crisp.client.internal.json.GsonProvider;
import im.crisp.client.internal.form.FileMessage;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Date;

/**
 * Outbound event of type "bucket:url:upload:generate".
 * <p>
 * This class provides an {@link BucketUrlUploadGenerateEvent#create(Context, Uri)} method
 * to create an instance.
 */
public final class BucketUrlUploadGenerateEvent extends BaseEvent implements Serializable {
    /**
     * Wire value of the event type, copied into the inherited type field by the constructor.
     */
    public static final String TYPE = "bucket:url:upload:generate";

    @SuppressWarnings("unused")
    static final long serialVersionUID = 1L;
    @SerializedName("file")
    @NonNull
    private FileInfo file;
    @SerializedName("from")
    @NonNull
    private String from = "visitor";
    @SerializedName("id")
    @NonNull
    private String id;

    /**
     * Transient, so Gson skips it in the sent event; writeObject and readObject keep it through
     * the transient-aware Gson.
     */
    @SerializedName("uri")
    @NonNull
    private transient Uri uri;
    @SerializedName("url")
    @Nullable
    private transient URL url;
    /**
     * Holds the byte count read from OpenableColumns.SIZE; values above Integer.MAX_VALUE do not
     * fit in an int.
     */
    @SerializedName("size")
    private transient int size;

    /**
     * Constructs a new {@link BucketUrlUploadGenerateEvent} instance with the specified parameters.
     *
     * @param pUri          The URI of the file to upload.
     * @param pName         The name of the file being uploaded.
     * @param pType         The MIME type of the file being uploaded.
     * @param pSize         The size of the file being uploaded.
     */
    private BucketUrlUploadGenerateEvent(@NonNull Uri pUri, @NonNull String pName, @NonNull String pType, int pSize) {
        type = TYPE;
        file = new FileInfo(pName, pType);
        // The id is the creation time in milliseconds, so two events created in the same
        // millisecond share an id.
        id = Long.toString(new Date().getTime());
        uri = pUri;
        size = pSize;
    }

    /**
     * Creates a {@link BucketUrlUploadGenerateEvent} object from the given {@link Uri}.
     *
     * @param pContext The application context.
     * @param pUri     The {@link Uri} representing the file to upload.
     *
     * @see #createImage(Context, Uri)
     */
    @Nullable
    public static BucketUrlUploadGenerateEvent create(@NonNull Context pContext, @NonNull Uri pUri) {
        return createFromUri(pContext, pUri, null);
    }

    /**
     * Creates a {@link BucketUrlUploadGenerateEvent} object from the given image {@link Uri}.
     * This method should only be used with images because it will be assumed to be a JPEG one.
     *
     * @param pContext  The application context.
     * @param pImageUri The {@link Uri} pointing to an image to upload.
     *
     * @see #create(Context, Uri)
     */
    @Nullable
    public static BucketUrlUploadGenerateEvent createImage(@NonNull Context pContext, @NonNull Uri pImageUri) {
        return createFromUri(pContext, pImageUri, FileMessage.JPEG_MIME_TYPE);
    }

    /**
     * Creates a {@link BucketUrlUploadGenerateEvent} object from the given {@link Uri}.
     *
     * @param pContext  The application context.
     * @param pUri      The {@link Uri} representing the file to upload.
     * @param mimeType  The MIME type of the file to upload, or {@code null} if MIME type should be analyzed.
     * @return The generated event object or {@code null} if building one was impossible.
     */
    @Nullable
    private static BucketUrlUploadGenerateEvent createFromUri(@NonNull Context pContext, @NonNull Uri pUri, @Nullable String mimeType) {
        // The full URI string is written to the debug log before the query runs.
        Crisp.log(Logger.Level.DEBUG, "UPLOAD", pUri.toString());

        // When the caller already fixes the MIME type, the MIME column is left out of the
        // projection, so the provider is not asked for it.
        String[] projection;
        if (mimeType != null) {
            projection = new String[]{
                    OpenableColumns.DISPLAY_NAME,
                    OpenableColumns.SIZE
            };
        } else {
            projection = new String[]{
                    OpenableColumns.DISPLAY_NAME,
                    MediaStore.Files.FileColumns.MIME_TYPE,
                    OpenableColumns.SIZE
            };
        }

        // A null cursor (for example, no provider for the URI) yields a null event rather than an
        // exception.
        Cursor returnCursor = pContext.getContentResolver().query(pUri, projection, null, null, null);
        if (returnCursor == null) {
            return null;
        }
        try {
            // Exactly one row is required; an empty result or several matching rows both return
            // null.
            if (returnCursor.getCount() == 1 && returnCursor.moveToFirst()) {
                String name = returnCursor.getString(returnCursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
                if (mimeType == null) {
                    mimeType = returnCursor.getString(returnCursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE));
                }
                // A null SIZE column reads as 0 here rather than failing.
                int size = returnCursor.getInt(returnCursor.getColumnIndexOrThrow(OpenableColumns.SIZE));

                // Size is shown in decimal megabytes, e.g. 2500000 bytes logs as 2.5MB.
                Crisp.log(
                        Logger.Level.DEBUG,
                        "UPLOAD",
                        "(" +
                                "name: " + name +
                                ", mimeType: " + mimeType +
                                ", size: " + (float) size / 1000 / 1000 + "MB" +
                                ")"
                );
                // The name and MIME type may be null if the provider returns null for those
                // columns, despite the NonNull parameters.
                return new BucketUrlUploadGenerateEvent(pUri, name, mimeType, size);
            } else {
                return null;
            }
        } catch (IllegalArgumentException e) {
            Crisp.logError(Crisp.TAG, e);
            return null;
        } finally {
            // The cursor is closed on every path, including the early returns inside the try.
            returnCursor.close();
        }
    }

    /**
     * Java serialization is replaced by a single UTF string of Gson JSON that includes transient
     * fields; writeUTF limits the encoded JSON to 65535 bytes.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeUTF(GsonProvider.getGsonWithTransient().toJson(this));
    }

    /**
     * Reads the JSON written by writeObject into a temporary instance, then copies every field,
     * because readObject must fill this object and cannot replace it.
     */
    private void readObject(ObjectInputStream in) throws IOException, JsonParseException {
        BucketUrlUploadGenerateEvent object = GsonProvider.getGsonWithTransient().fromJson(in.readUTF(), BucketUrlUploadGenerateEvent.class);
        this.file = object.file;
        this.from = object.from;
        this.id = object.id;
        this.uri = object.uri;
        this.url = object.url;
        this.size = object.size;
    }

    /**
     * Gets the ID of the bucket URL upload generate event.
     *
     * @return The ID of the bucket URL upload generate event.
     */
    @NonNull
    public String getId() {
        return id;
    }

    /**
     * Gets the MIME type of the file being uploaded.
     *
     * @return The MIME type of the file being uploaded.
     */
    @NonNull
    public String getMimeType() {
        return file.mimeType;
    }

    /**
     * Gets the name of the file being uploaded.
     *
     * @return The name of the file being uploaded.
     */
    public String getFileName() {
        return file.name;
    }

    /**
     * Gets the size of the file being uploaded.
     *
     * @return The size of the file being uploaded.
     */
    public int getSize() {
        return size;
    }

    /**
     * Retrieves the URI for uploading.
     *
     * <p>This method returns the {@code Uri} object that must be uploaded.
     *
     * @return The {@code Uri} object representing the URI for uploading.
     */
    @NonNull
    public Uri getUri() {
        return uri;
    }

    /**
     * Gets the upload URL.
     *
     * @return The upload URL, or {@code null} if it has not been set.
     */
    @Nullable
    public URL getUrl() {
        return url;
    }

    /**
     * Sets the upload URL.
     *
     * @param pUrl The upload URL to set.
     */
    public void setUrl(@NonNull URL pUrl) {
        this.url = pUrl;
    }

    /**
     * Represents information about a file.
     * <p>
     * Instances of this class are used on upload events. It holds the file's name and MIME
     * type.
     */
    private static final class FileInfo {
        @SerializedName("name")
        @NonNull
        private final String name;
        @SerializedName("type")
        @NonNull
        private final String mimeType;

        /**
         * Constructs a new {@link FileInfo} instance with the specified parameters.
         *
         * @param pName     The file name.
         * @param pMimeType The file MIME type.
         */
        private FileInfo(@NonNull String pName, @NonNull String pMimeType) {
            this.name = pName;
            this.mimeType = pMimeType;
        }
    }
}
