/*
 * Builds a foreground color span for Markwon rendering, taking the color from render props or
 * falling back to a fixed default.
 */
package im.crisp.client.internal.markdown;

import android.text.style.ForegroundColorSpan;

import androidx.annotation.NonNull;

import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.RenderProps;
import io.noties.markwon.SpanFactory;

public final class ColorSpanFactory implements SpanFactory {

    private final int color;

    public ColorSpanFactory(int color) {
        this.color = color;
    }

    @NonNull
    @Override
    public Object getSpans(@NonNull MarkwonConfiguration configuration, @NonNull RenderProps props) {
        // Uses the COLOR prop when it is set during rendering, otherwise the color given to the
        // constructor.
        Integer color = ColorProps.COLOR.get(props, this.color);

        return new ForegroundColorSpan(color);
    }

}
