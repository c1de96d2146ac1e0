/*
 * Replaces each URLSpan in a TextView's text with a ClickableSpan that passes the span's URL to
 * LinkOpener.open with the clicked view's context. Each replacement keeps the original span's
 * range and flags.
 */
package im.crisp.client.internal.drawable;

import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

public final class LinkUtils {

    public static void makeLinksClickable(@NonNull final TextView textView) {
        // valueOf reuses the text if it already is a SpannableStringBuilder, otherwise copies it
        // along with its spans.
        SpannableStringBuilder text = SpannableStringBuilder.valueOf(textView.getText());
        URLSpan[] urlSpans = text.getSpans(0, text.length(), URLSpan.class);

        // Text without links is left untouched, so setText is skipped.
        if (urlSpans.length > 0) {
            int flags;

            for (final URLSpan urlSpan : urlSpans) {
                final String url = urlSpan.getURL();

                final int spanStart = text.getSpanStart(urlSpan);
                final int spanEnd = text.getSpanEnd(urlSpan);
                flags = text.getSpanFlags(urlSpan);

                // The old span is removed so only the new span handles clicks on that range.
                text.removeSpan(urlSpan);

                ClickableSpan clickableSpan = new ClickableSpan() {

                    @Override
                    public void onClick(@NonNull View widget) {
                        LinkOpener.open(widget.getContext(), url);
                    }
                };

                text.setSpan(clickableSpan, spanStart, spanEnd, flags);
            }

            textView.setText(text);
        }
    }
}
