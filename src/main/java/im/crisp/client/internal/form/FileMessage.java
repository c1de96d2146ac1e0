package im.crisp.client.internal.form;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.external.data.message.content.FileContent;
import im.crisp.client.internal.drawable.LinkOpener;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Implements a file message
 */
public final class FileMessage extends MessageContent {

    /**
     * Default JPEG mime type
     */
    public final static String JPEG_MIME_TYPE = "image/jpeg";

    /**
     * Supported image mime types
     */
    private final static List<String> SUPPORTED_MIME_TYPES = Arrays.asList(
            MimeType.BMP.mimeType,
            MimeType.XBMP.mimeType,
            MimeType.GIF.mimeType,
            MimeType.XICON.mimeType,
            MimeType.JPG.mimeType,
            MimeType.JPEG.mimeType,
            MimeType.PNG.mimeType,
            MimeType.TIFF.mimeType
    );

    /**
     * Image mime types
     */
    public enum MimeType {

        /**
         * Lower-case values; isSupportedImage compares against them after lower-casing the stored
         * type.
         */
        BMP("image/bmp"),
        XBMP("image/x-bitmap"),
        GIF("image/gif"),
        XICON("image/x-icon"),
        JPG("image/jpg"),
        /**
         * Refers to the shared constant so the default JPEG type and this entry cannot drift
         * apart.
         */
        JPEG(JPEG_MIME_TYPE),
        PNG("image/png"),
        TIFF("image/tiff");

        private final String mimeType;

        MimeType(@NonNull String mimeType) {
            this.mimeType = mimeType;
        }

    };

    /**
     * File name
     */
    @SerializedName("name")
    @NonNull
    private String fileName;

    /**
     * File type
     */
    @SerializedName("type")
    @NonNull
    private String mimeType;

    /**
     * File URL
     */
    @SerializedName("url")
    @NonNull
    private URL url;

    /**
     * Attachment for a chat message
     *
     * @param fileName File name
     * @param mimeType File type
     * @param url      File URL
     */
    public FileMessage(@NonNull String fileName, @NonNull String mimeType, @NonNull URL url) {
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.url = url;
    }

    /**
     * A malformed URL is logged and gives null, so callers must expect no file message.
     */
    @Nullable
    public static FileMessage fromExternal(@NonNull FileContent content) {
        String url = content.getURL();

        try {
            return new FileMessage(content.getName(), content.getType(), new URL(url));
        } catch (MalformedURLException e) {
            Crisp.log(Logger.Level.ERROR, Crisp.TAG, "File message: unable to parse url " + url + ". Ignoring...");
        }

        return null;
    }

    /**
     * Gets whether attachment is a supported image type
     *
     * @return Supported image attachment or not
     */
    public boolean isSupportedImage() {
        // The comparison ignores case using the root locale, so "IMAGE/PNG" matches "image/png"
        // whatever the device locale. Parameters such as "image/png; charset=x" do not match.
        return SUPPORTED_MIME_TYPES.contains(mimeType.toLowerCase(Locale.ROOT));
    }

    /**
     * Gets file name
     *
     * @return File name
     */
    @NonNull
    public String getFileName() {
        return fileName;
    }

    /**
     * Gets file url
     *
     * @return File url
     */
    @NonNull
    public URL getUrl() {
        return url;
    }

    /**
     * Opens the file URL
     *
     * @param context {@link Context}
     */
    public void open(@NonNull Context context) {
        // The URL is handed over in string form for opening.
        LinkOpener.open(context, url.toExternalForm());
    }

    @Override
    @NonNull
    public Content toContent() {
        // The argument order is name, URL, type. This differs from the constructor order, which is
        // name, type, URL.
        return new FileContent(
                fileName,
                url.toExternalForm(),
                mimeType
        );
    }

}
