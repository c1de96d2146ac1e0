/*
 * Reports whether a fragment is attached to its host and still has a context to use.
 */
package im.crisp.client.internal.drawable;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public final class FragmentUtils {
    public static boolean isFragmentActive(@NonNull final Fragment fragment) {
        return fragment.isAdded() && fragment.getContext() != null;
    }
}
