package im.crisp.client.internal.util;

import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;

import java.io.Serializable;
import java.util.ArrayList;

public final class BundleUtils {

  /**
   * Retrieve the {@link Serializable} object that is associated with the given key from a {@link Bundle}.
   *
   * @param bundle The {@link Bundle} from which the {@link Serializable} object will be retrieved.
   * @param key    Name of the key to be looked up in {@code bundle}. May be null.
   * @param cls    The expected class of the value, used to cast it. {@code null} entries are ambiguous
   *               with non-existent entries.
   * @return The value cast to {@code cls}, or {@code null} if it is absent or cannot be cast.
   * @see Bundle#getSerializable(String)
   * @see Bundle#getSerializable(String, Class)
   */
  @SuppressWarnings("deprecation")
  @Nullable
  public static <T extends Serializable> T getSerializableCompat(@NonNull Bundle bundle, @Nullable String key, @NonNull Class<T> cls) {
    // Before API 33 only the untyped getter exists, so the value is cast here and a wrong type
    // gives null instead of an exception.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      try {
        return cls.cast(bundle.getSerializable(key));
      } catch (ClassCastException e) {
        return null;
      }
    } else {
      // From API 33 the typed getter checks the class itself.
      return bundle.getSerializable(key, cls);
    }
  }

  /**
   * Retrieve the {@link Parcelable} object that is associated with the given key from a {@link Bundle}.
   *
   * @param bundle The {@link Bundle} from which the {@link Parcelable} object will be retrieved.
   * @param key    Name of the key to be looked up in {@code bundle}. May be null.
   * @param cls    The expected class of the value, used to cast it. {@code null} entries are ambiguous
   *               with non-existent entries.
   * @return The value cast to {@code cls}, or {@code null} if it is absent or cannot be cast.
   * @see Bundle#getParcelable(String)
   * @see Bundle#getParcelable(String, Class)
   */
  @SuppressWarnings("deprecation")
  @Nullable
  public static <T extends Parcelable> T getParcelableCompat(@NonNull Bundle bundle, @Nullable String key, @NonNull Class<T> cls) {
    // Same split as getSerializableCompat: a manual cast before API 33, the typed getter after.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      try {
        return cls.cast(bundle.getParcelable(key));
      } catch (ClassCastException e) {
        return null;
      }
    } else {
      return bundle.getParcelable(key, cls);
    }
  }

  /**
   * Retrieve the {@link Parcelable} array list that is associated with the given key from a {@link Bundle}.
   *
   * @param bundle The {@link Bundle} from which the {@link Parcelable} array list will be retrieved.
   * @param key    Name of the key to be looked up in {@code bundle}. May be null.
   * @param cls    The expected class of the list items. {@code null} entries are ambiguous
   *               with non-existent entries.
   * @return The list associated with {@code key}, or {@code null} if it is absent or cannot be cast.
   * @see Bundle#getParcelableArrayList(String)
   * @see Bundle#getParcelableArrayList(String, Class)
   */
  @SuppressWarnings("deprecation")
  @Nullable
  public static <T extends Parcelable> ArrayList<T> getParcelableArrayListCompat(@NonNull Bundle bundle, @Nullable String key, @NonNull Class<T> cls) {
    // Before API 33 the item class is not checked, so the list can hold items that are not of type
    // T; only a value that is not a list gives null.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      try {
        return bundle.getParcelableArrayList(key);
      } catch (ClassCastException e) {
        return null;
      }
    } else {
      return bundle.getParcelableArrayList(key, cls);
    }
  }

  /**
   * Log the content of a bundle on a single line.
   *
   * @param tag    Tag for the log.
   * @param bundle Bundle to be logged.
   */
  @SuppressWarnings("deprecation")
  public static void logBundle(@NonNull String tag, @Nullable Bundle bundle) {
    // Each entry is written as "key": "value", with a comma left after the last one, for example
    // {"a": "1",}.
    StringBuilder bundleString = new StringBuilder().append('{');
    if (bundle != null) {
      for (String key: bundle.keySet()) {
        // A stored null is printed as the text null, the same as for a missing value.
        Object value = bundle.get(key);
        bundleString.append('"').append(key).append("\": ").append('"').append(value != null ? value : "null").append("\",");
      }
    }
    bundleString.append('}');
    Crisp.log(Logger.Level.DEBUG, "BUNDLE", tag + ": " + bundleString);
  }

}
