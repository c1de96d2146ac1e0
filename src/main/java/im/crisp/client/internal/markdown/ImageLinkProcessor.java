package im.crisp.client.internal.markdown;

import org.commonmark.node.Image;
import org.commonmark.node.Link;
import org.commonmark.node.Node;
import org.commonmark.parser.PostProcessor;

public final class ImageLinkProcessor implements PostProcessor {

    /**
     * Returns the node now standing in the tree where the image was: the new link, or the image
     * itself when it was already inside a link.
     */
    private Node wrapInLink(Node image) {
        final Node parent = image.getParent();
        final Node next = image.getNext();
        final Node previous = image.getPrevious();

        // If the image is already wrapped in a link, it is considered as clickable and not to be
        // overridden.
        if (parent instanceof Link) {
            return image;
        }

        final Image img = ((Image) image);
        final Link link = new Link(img.getDestination(), img.getTitle());

        // Either sibling is enough to anchor the link at the image's old position; appendChild
        // then moves the image out into the link.
        if (previous != null) previous.insertAfter(link);
        if (next != null) next.insertBefore(link);

        link.appendChild(image);

        // Without siblings to anchor it, the link is attached directly to the parent.
        if (previous == null && next == null && parent != null) {
            parent.appendChild(link);
        }

        return link;
    }

    @Override
    public Node process(Node node) {
        // Children are handled before the node and siblings after, so the whole subtree is walked
        // through recursion.
        org.commonmark.node.Node firstChild = node.getFirstChild();

        if (firstChild != null) process(firstChild);

        if (node instanceof Image) {
            node = wrapInLink(node);
        }

        org.commonmark.node.Node next = node.getNext();
        if (next != null) process(next);
        return node;
    }
}
