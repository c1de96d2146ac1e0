package im.crisp.client.internal.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import im.crisp.client.external.Crisp;
import im.crisp.client.internal.util.DeviceUtils;

import java.io.File;
import java.io.IOException;

/**
 * Takes a picture with the camera app into the given {@link Uri}, which the result gives back.
 * <p>
 * The result is {@link Uri#EMPTY} when the visitor backs out. The target is kept by the contract,
 * so it can be saved with {@link #getUri()} and given back to the constructor when the fragment is
 * recreated while the camera is open.
 * </p>
 */
public final class CameraCaptureContract extends ActivityResultContract<Uri, Uri> {

    /**
     * Cache folder shared through the upload file provider.
     */
    private static final String UPLOADS_FOLDER = "crisp_uploads";

    @Nullable
    private Uri uri;

    public CameraCaptureContract() {
    }

    /**
     * Pass the value saved from getUri() so that parseResult can still return the target after the
     * fragment is recreated.
     */
    public CameraCaptureContract(@Nullable Uri uri) {
        this.uri = uri;
    }

    /**
     * @return The target of the last capture, or {@code null} if none was launched.
     */
    @Nullable
    public Uri getUri() {
        return uri;
    }

    /**
     * Creates an empty picture file in the cache and shares it through the upload file provider.
     *
     * @param context Context used to reach the cache and the provider.
     * @return A content {@link Uri} the camera app can write to, or {@code null} if the file could
     * not be created or shared.
     */
    @Nullable
    public static Uri createUri(@NonNull Context context) {
        try {
            final File folder = new File(context.getCacheDir(), UPLOADS_FOLDER);
            // When the folder cannot be made, createTempFile throws and the failure is logged below.
            folder.mkdirs();
            // A temp file gets a unique name on each call, so two captures never write to the same
            // file.
            final File file = File.createTempFile("IMG_" + DeviceUtils.formatTimestamp() + '_', ".jpg", folder);
            return FileProvider.getUriForFile(context, DeviceUtils.getUploadAuthority(context), file);
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException means the provider does not share this folder.
            Crisp.logError(Crisp.TAG, e);
            return null;
        }
    }

    @NonNull
    @Override
    public Intent createIntent(@NonNull Context context, Uri input) {
        // The target is kept here because the camera app returns no data, and parseResult has
        // nothing else to return.
        uri = input;
        // The grant flags let the camera app write to the file provider's content Uri, which it
        // could not otherwise open.
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, input)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    @Override
    public Uri parseResult(int resultCode, @Nullable Intent intent) {
        // The camera writes into the target and returns no data, so the kept target is the result.
        if (resultCode != Activity.RESULT_OK) {
            // Uri.EMPTY tells backing out apart from a null target.
            return Uri.EMPTY;
        }
        // This is null when the contract was recreated without the saved target.
        return uri;
    }
}
