/*
 * Holds the render prop key that marks an image node as a video.
 */
package im.crisp.client.internal.markdown;

import io.noties.markwon.Prop;

abstract class ImageVideoProps {

    public static final Prop<Boolean> IMAGE_IS_VIDEO = Prop.of("image-is-video");

    private ImageVideoProps() {
    }
}
