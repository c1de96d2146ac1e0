package im.crisp.client.internal.util;

import androidx.annotation.NonNull;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class JsonObjectUtils {

  /**
   * Determine if this JSON object is empty, that is to say without any entries.
   *
   * @param jsonObject The JSON object to analyze.
   * @return {@code true} if this JSON object has no entries. Otherwise, {@code false}.
   */
  public static boolean isEmpty(@NonNull JsonObject jsonObject) {
    return jsonObject.size() == 0;
  }

  /**
   * Copies all entries (key-value associations) onto a destination JSON object.
   *
   * @param src  Source JSON object.
   * @param dest Destination JSON object.
   */
  public static void copyEntries(@NonNull JsonObject src, @NonNull JsonObject dest) {
    // The values are added to dest as they are, not copied, and a key already in dest is
    // overwritten.
    Iterator<Map.Entry<String, JsonElement>> iter = src.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry<String, JsonElement> entry = iter.next();
      dest.add(entry.getKey(), entry.getValue());
    }
  }

  /**
   * Clear a JSON object by removing all the entries.
   *
   * @param jsonObject The JSON object to clear.
   */
  public static void clear(@NonNull JsonObject jsonObject) {
    // Removes from a snapshot of the keys, because removing while iterating the live key set would
    // fail.
    Set<String> fields = Set.copyOf(jsonObject.keySet());
    Iterator<String> iter = fields.iterator();
    while (iter.hasNext()) {
      String field = iter.next();
      jsonObject.remove(field);
    }
  }

}
