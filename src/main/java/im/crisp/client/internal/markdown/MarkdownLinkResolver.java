/*
 * Markwon link resolver that passes each tapped link, together with the clicked view's context, to
 * LinkOpener.open.
 */
package im.crisp.client.internal.markdown;

import android.view.View;

import androidx.annotation.NonNull;

import im.crisp.client.internal.drawable.LinkOpener;

import io.noties.markwon.LinkResolver;

public final class MarkdownLinkResolver implements LinkResolver {

    @Override
    public void resolve(@NonNull final View view, @NonNull final String link) {
        LinkOpener.open(view.getContext(), link);
    }
}
