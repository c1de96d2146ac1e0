/*
 * Stores one integer version per notification channel in a private SharedPreferences file, behind
 * a single lazily created instance that every caller shares.
 */
package im.crisp.client.internal.cache;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

/**
 * Provides access to notification channel related
 * preference values stored in the SDK shared preferences file.
 */
public final class NotificationChannelPrefs
{
    // The shared preferences file name
    private static final String PREFS_NAME = "im.crisp.client.internal.cache.Preferences";

    /**
     * A key is this prefix followed by the raw channel id, so each channel id maps to its own key.
     */
    private static final String CHANNEL_VERSION_KEY_PREFIX = PREFS_NAME + ".NOTIFICATION_CHANNEL_VERSION_PREFERENCE_";

    private static NotificationChannelPrefs instance;
    private final SharedPreferences preferences;

    private NotificationChannelPrefs(@NonNull final Context context)
    {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @NonNull
    public static NotificationChannelPrefs getInstance(@NonNull final Context context)
    {
        // Only the first caller's context is used to open the preferences file; contexts passed on
        // later calls are ignored.
        if (instance == null)
            instance = new NotificationChannelPrefs(context);
        return instance;
    }

    public int getChannelVersion(@NonNull final String channelId)
    {
        // A channel id that has never been written reads as 0, so 0 also stands for "no version
        // stored".
        return preferences.getInt(CHANNEL_VERSION_KEY_PREFIX + channelId, 0);
    }

    public void setChannelVersion(@NonNull final String channelId, final int version)
    {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // following getChannelVersion already sees the new value.
        preferences.edit().putInt(CHANNEL_VERSION_KEY_PREFIX + channelId, version).apply();
    }
}
