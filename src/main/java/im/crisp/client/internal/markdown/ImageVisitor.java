/*
 * Renders commonmark image nodes as Markwon image spans, marking video embeds so the span factory
 * can draw a play overlay.
 */
package im.crisp.client.internal.markdown;

import androidx.annotation.NonNull;

import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.MarkwonVisitor;
import io.noties.markwon.RenderProps;
import io.noties.markwon.SpanFactory;
import io.noties.markwon.image.ImageProps;

import org.commonmark.node.Image;
import org.commonmark.node.Link;

/**
 * Visits image nodes, fills their render props and sets their image spans.
 */
public class ImageVisitor implements MarkwonVisitor.NodeVisitor<Image> {

    public void visitImage(@NonNull MarkwonVisitor visitor, @NonNull Image image) {

        // Looks up the factory registered for VideoEmbed; without one the image renders only as
        // its alt text, with no span.
        final SpanFactory spanFactory = visitor.configuration().spansFactory().get(VideoEmbed.class);
        if (spanFactory == null) {
            visitor.visitChildren(image);
            return;
        }

        // Records the start offset so the span covers exactly the text the children emit.
        final int length = visitor.length();
        visitor.visitChildren(image);

        // Images without alt text still need a character to carry the span
        if (length == visitor.length()) {
            visitor.builder().append('\ufffc');
        }

        final MarkwonConfiguration configuration = visitor.configuration();

        // True for images sitting inside a Link node, such as those wrapped by ImageLinkProcessor.
        final boolean replacementTextIsLink =
                image.getParent() instanceof Link;

        final String destination = configuration.imageDestinationProcessor()
                .process(image.getDestination());

        final RenderProps renderProps = visitor.renderProps();

        ImageProps.DESTINATION.set(renderProps, destination);
        ImageProps.REPLACEMENT_TEXT_IS_LINK.set(renderProps, replacementTextIsLink);
        // A null size leaves sizing to the resolver, for example ScaledImageSizeResolver's stretch
        // to canvas width.
        ImageProps.IMAGE_SIZE.set(renderProps, null);
        // True only for VideoEmbed nodes reporting isVideo; plain images get false.
        ImageVideoProps.IMAGE_IS_VIDEO.set(renderProps, (image instanceof VideoEmbed) && ((VideoEmbed) image).isVideo());

        visitor.setSpans(length, spanFactory.getSpans(configuration, renderProps));
    }

    @Override
    public void visit(@NonNull MarkwonVisitor visitor, @NonNull Image image) {
        visitImage(visitor, image);
    }
}
