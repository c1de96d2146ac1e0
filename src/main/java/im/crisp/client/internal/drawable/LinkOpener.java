package im.crisp.client.internal.drawable;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;

import im.crisp.client.external.Crisp;

/**
 * Holds only a static helper.
 */
public final class LinkOpener {

    /**
     * Opens the URL in the app that handles it, usually the browser. A context that is not an
     * Activity, like the application context, needs a new task to start one.
     */
    public static void open(@NonNull final Context context, @NonNull final String url) {
        // Uri.parse does not validate, so a malformed URL fails only when no app accepts it.
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // With no app to handle the link, the tap is logged and otherwise does nothing.
        try {
            // Only ActivityNotFoundException is caught; any other exception reaches the caller.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Crisp.logError(Crisp.TAG, e);
        }
    }
}
