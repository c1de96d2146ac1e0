package im.crisp.client.internal.theme;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * Base for payloads wrapping a {@code settings} object.
 */
abstract class SettingsHolder<T extends SettingsHolder.Payload> {

    /**
     * Marker type bounding the kind of settings payload a holder may carry.
     */
    protected abstract static class Payload {}

    /**
     * Filled from the JSON "settings" key. NonNull is an annotation only and does not guarantee
     * the key is present.
     */
    @SerializedName("settings")
    @NonNull
    protected T settings;

}
