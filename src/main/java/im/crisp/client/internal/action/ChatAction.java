package im.crisp.client.internal.action;

import android.content.Context;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

import im.crisp.client.internal.drawable.ResourceUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A smiley from the picker. Its text is inserted into the compose field, and its picture is the
 * drawable named "crisp_sdk_smiley_" followed by the lowercase constant name.
 */
public enum ChatAction {
    /**
     * The declaration order below is the grid order, so inserting a constant moves every later
     * cell.
     */
    SMILE("\uD83D\uDE0A"),
    GRIN("\uD83D\uDE00"),
    LAUGH("\uD83D\uDE02"),
    WINK("\uD83D\uDE09"),
    LOVE("\uD83D\uDE0D"),
    THINK("\uD83E\uDD14"),
    SURPRISED("\uD83D\uDE2E"),
    SAD("\uD83D\uDE22"),
    ANGRY("\uD83D\uDE20"),
    THUMBS_UP("\uD83D\uDC4D");

    private static final String DRAWABLE_PREFIX = "crisp_sdk_smiley_";

    /**
     * Built once, in declaration order, which is the order of the picker grid.
     */
    private static final List<ChatAction> LIST = Collections.unmodifiableList(Arrays.asList(values()));

    @NonNull
    private final String text;

    ChatAction(@NonNull String text) {
        this.text = text;
    }

    @NonNull
    public static List<ChatAction> getList() {
        return LIST;
    }

    @NonNull
    public String toText() {
        return text;
    }

    /**
     * Looks the drawable up by name, so 0 is returned when the app lacks it.
     */
    @DrawableRes
    public int getDrawableResId(@NonNull Context context) {
        // Locale.ROOT keeps the name the same on every device. Under a Turkish locale, "SMILE"
        // would otherwise lowercase with a dotless i. Renaming a constant changes the drawable
        // looked up.
        return ResourceUtils.getDrawableId(context, DRAWABLE_PREFIX + name().toLowerCase(Locale.ROOT));
    }
}
