package im.crisp.client.internal.drawable;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Builds Crisp image service URLs and checks loaded images.
 */
public final class ImageUrls {

    private static final String BASE_URL = "https://image.crisp.chat";
    private static final String CHARSET = StandardCharsets.UTF_8.name();
    private static final String UNKNOWN = "unknown";
    private static final int DEFAULT_SIZE = 200;

    public enum AvatarRole {
        OPERATOR("operator"),
        VISITOR("visitor"),
        WEBSITE("website");

        @NonNull
        private final String value;

        AvatarRole(@NonNull final String value) {
            this.value = value;
        }

        @NonNull
        private String getValue() {
            return value;
        }
    }

    /*
     * Avatar URL
     */

    /**
     * Builds the Crisp Image URL that returns an avatar image.
     *
     * @param role   Avatar role (see {@link AvatarRole}).
     * @param userId The identifier of the entity to construct the URL for.
     * @param avatar The avatar image URL. If {@code null}, {@code unknown} is used instead.
     * @return An URL.
     */
    @NonNull
    public static String avatarUrl(@NonNull final AvatarRole role, @NonNull final String userId, @Nullable final String avatar) {
        return avatarUrl(role, userId, avatar, DEFAULT_SIZE);
    }

    @NonNull
    public static String avatarUrl(@NonNull final AvatarRole role, @NonNull final String userId, @Nullable final String avatar, final int size) {
        final String encodedAvatar;

        // A null avatar is sent as the literal "unknown".
        if (avatar != null) {
            try {
                encodedAvatar = URLEncoder.encode(avatar, CHARSET);
            } catch (UnsupportedEncodingException ignored) {
                // Retries with a null avatar so a URL is always returned.
                return avatarUrl(role, userId, null, size);
            }
        } else {
            encodedAvatar = UNKNOWN;
        }

        // userId goes into the path unencoded, so characters reserved in URLs pass through as they
        // are.
        return BASE_URL + "/avatar/" + role.getValue() + '/' + userId + '/' + size + "/?avatar=" + encodedAvatar;
    }

    /*
     * Resize URL
     */

    @NonNull
    public static String resizedUrl(@NonNull final String imageUrl, final int width, final int height) {
        try {
            final String encodedUrl = URLEncoder.encode(imageUrl, CHARSET);
            return BASE_URL + "/process/resize/?url=" + encodedUrl + "&width=" + width + "&height=" + height;
        } catch (UnsupportedEncodingException e) {
            // Falls back to the raw source URL instead of a resized one.
            return imageUrl;
        }
    }

    /*
     * Original URL
     */

    @NonNull
    public static String originalUrl(@NonNull final String imageUrl) {
        try {
            return BASE_URL + "/process/original/?url=" + URLEncoder.encode(imageUrl, CHARSET);
        } catch (UnsupportedEncodingException e) {
            // Falls back to the raw source URL, as resizedUrl does.
            return imageUrl;
        }
    }

    /*
     * Image Validation
     */

    /**
     * Checks whether the provided drawable is valid or not.
     * @param drawable The drawable to check.
     * @return {@code true} if the image is valid, {@code false} if not valid.
     */
    public static boolean isValidDrawable(@NonNull final Drawable drawable) {
        // Make sure the image loaded has valid dimensions and is not a GIF
        return !(drawable instanceof GifDrawable)
                && drawable.getIntrinsicHeight() > 1
                && drawable.getIntrinsicWidth() > 1;
    }

    /**
     * Checks whether the provided bitmap is valid or not.
     * @param bitmap The bitmap to check.
     * @return {@code true} if the image is valid, {@code false} if not valid.
     */
    public static boolean isValidBitmap(@NonNull final Bitmap bitmap) {
        // Make sure the image loaded has valid dimensions
        return bitmap.getHeight() > 1
                && bitmap.getWidth() > 1;
    }
}
