/*
 * Adds settings-specific post-processing to the generic extra-field adapter for SettingsEvent. On
 * reading, a null or empty settings object is replaced with ChatSettings.DEFAULT. Separately, a
 * customization plugin, if present, is parsed into a ChatboxTheme. Writing adds nothing beyond the
 * base adapter's output.
 */
package im.crisp.client.internal.json;

import androidx.annotation.NonNull;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.data.ChatSettings;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.theme.ChatboxTheme;
import im.crisp.client.internal.theme.Extension;

/**
 * Adapter reading the settings and the customization plugin
 * into a {@link SettingsEvent}.
 */
public final class SettingsEventAdapter extends ExtraFieldAdapterFactory {

    SettingsEventAdapter() {
        // Binds this adapter to SettingsEvent, so the casts in readExtras and writeExtras assume
        // that class.
        super(SettingsEvent.class);
    }

    @Override
    protected void readExtras(@NonNull JsonElement jsonElement, @NonNull Object object) {
        SettingsEvent settingsEvent = (SettingsEvent) object;
        readSettings(jsonElement, settingsEvent);
    }

    @Override
    protected void writeExtras(@NonNull Object object, @NonNull JsonElement jsonElement) {
        SettingsEvent settingsEvent = (SettingsEvent) object;
        writeSettings(settingsEvent, jsonElement);
    }

    /**
     * Intentionally empty: serialized settings events get no extra fields.
     */
    protected void writeSettings(@NonNull SettingsEvent settingsEvent,
                                @NonNull JsonElement jsonElement) {
    }

    protected void readSettings(@NonNull JsonElement jsonElement,
                                @NonNull SettingsEvent settingsEvent) {
        JsonObject settingsObject = null;
        // A non-object element leaves settingsObject null, so the event is left exactly as the
        // base adapter read it.
        if (jsonElement.isJsonObject()) {
            settingsObject = jsonElement.getAsJsonObject();
        }
        if (settingsObject != null) {
            JsonElement settingsElement = settingsObject.get(SettingsEvent.SETTINGS_KEY);
            // For example, "settings": {} or "settings": null yields ChatSettings.DEFAULT; a
            // non-empty object keeps whatever the base adapter already decoded.
            if (settingsElement.isJsonNull() || (settingsElement.isJsonObject() && settingsElement.getAsJsonObject().size() == 0)) {
                settingsEvent.settings = ChatSettings.DEFAULT;
            }
            // Retrieve chatbox plugins
            JsonElement plugins = settingsObject.get(SettingsEvent.PLUGINS_KEY);
            // Plugins must be a JSON object keyed by extension value; any other shape skips theme
            // loading.
            if (plugins.isJsonObject()) {
                // Retrieve customization plugin
                JsonElement customizationPlugin = plugins.getAsJsonObject().get(Extension.CUSTOMIZATION.getValue());
                if (customizationPlugin != null && customizationPlugin.isJsonObject()) {
                    // Try loading the chatbox theme, a failure is only logged
                    try {
                        // The theme is parsed with the shared Gson; on failure the theme is simply
                        // not set, and the settings read above are kept.
                        ChatboxTheme chatboxTheme = GsonProvider.getGson().fromJson(customizationPlugin, ChatboxTheme.class);
                        settingsEvent.setChatboxTheme(chatboxTheme);
                    } catch (JsonParseException error) {
                        Crisp.log(Logger.Level.ERROR, Crisp.TAG,
                                "Settings - Failed to load customization plugin." +
                                        "(cause: " + error.getLocalizedMessage() +
                                        "). Ignoring..."
                        );
                    }
                }
            }
        }
    }
}
