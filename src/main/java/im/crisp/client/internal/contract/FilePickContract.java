package im.crisp.client.internal.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Lets the visitor pick a file to attach. The input is the request code of the attachment choice,
 * which selects the MIME types offered by the picker.
 * <p>
 * The result is {@link Uri#EMPTY} when the visitor backs out, and {@code null} when the picker
 * returned no usable data.
 * </p>
 */
public final class FilePickContract extends ActivityResultContract<Integer, Uri> {

    /**
     * Request code for a picture or a video.
     */
    public static final int PICK_MEDIA = 29155;

    /**
     * Request code for a file of any type.
     */
    public static final int PICK_FILE = 30105;

    @NonNull
    @Override
    public Intent createIntent(@NonNull Context context, Integer input) {
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Only content that can be opened as a stream can be uploaded.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The Integer is unboxed here, so a null input throws NullPointerException.
        switch (input) {
            case PICK_MEDIA:
                // EXTRA_MIME_TYPES widens the offer to videos as well. The set type only gives the
                // base filter.
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
                break;
            case PICK_FILE:
            // Any unknown request code falls back to offering every file type.
            default:
                intent.setType("*/*");
                break;
        }
        return intent;
    }

    @Override
    public Uri parseResult(int resultCode, @Nullable Intent intent) {
        // Backing out is told apart from a missing result, which the caller reports as an error.
        if (resultCode != Activity.RESULT_OK) {
            return Uri.EMPTY;
        }
        // This is null when the picker gave no intent or the intent carries no Uri.
        return intent != null ? intent.getData() : null;
    }
}
