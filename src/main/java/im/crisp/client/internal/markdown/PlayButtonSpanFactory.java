/*
 * Builds Markwon image spans whose drawables are rounded and, for videos, overlaid with a play
 * button. The corner radius and the play-button bitmap are resolved once in the constructor and
 * shared by every span this factory creates, and the image itself is loaded later through the
 * configuration's async loader.
 */
package im.crisp.client.internal.markdown;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.style.ImageSpan;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import im.crisp.client.internal.drawable.ResourceUtils;

import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.RenderProps;
import io.noties.markwon.image.AsyncDrawableSpan;
import io.noties.markwon.image.ImageProps;
import io.noties.markwon.image.ImageSpanFactory;

public final class PlayButtonSpanFactory extends ImageSpanFactory {

    private final int cornerRadius;

    private final BitmapDrawable playButton;

    public PlayButtonSpanFactory(@NonNull Context context) {
        super();
        // Converts 4dp to pixels for the current display density.
        cornerRadius = ResourceUtils.dpToPx(context, 4);

        int playButtonId = ResourceUtils.getDrawableId(context, "crisp_play_button");
        BitmapDrawable playButtonDrawable = null;
        // A zero id means no drawable resource has that name, which leaves playButton null.
        if (playButtonId != 0) {
            // The resource is cast to BitmapDrawable, so it has to be a bitmap drawable, not
            // another drawable type.
            playButtonDrawable = (BitmapDrawable) ResourcesCompat.getDrawable(context.getResources(), playButtonId, null);
        }
        this.playButton = playButtonDrawable;
    }

    @NonNull
    @Override
    public Object getSpans(@NonNull MarkwonConfiguration configuration, @NonNull RenderProps props) {
        // DESTINATION is required and ImageVisitor always sets it; IMAGE_IS_VIDEO may be absent,
        // which RoundedAsyncDrawable treats as false, and a missing REPLACEMENT_TEXT_IS_LINK
        // defaults to false.
        return new AsyncDrawableSpan(
                configuration.theme(),
                new RoundedAsyncDrawable(
                        ImageProps.DESTINATION.require(props),
                        configuration.asyncDrawableLoader(),
                        configuration.imageSizeResolver(),
                        ImageProps.IMAGE_SIZE.get(props),
                        cornerRadius,
                        ImageVideoProps.IMAGE_IS_VIDEO.get(props),
                        playButton
                ),
                ImageSpan.ALIGN_BOTTOM,
                ImageProps.REPLACEMENT_TEXT_IS_LINK.get(props, false)
        );
    }
}
