package im.crisp.client.internal.markdowntext;

import android.content.Context;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import im.crisp.client.internal.markdown.ColorNode;
import im.crisp.client.internal.markdown.ColorProps;
import im.crisp.client.internal.markdown.ColorSpanFactory;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.MarkwonSpansFactory;
import io.noties.markwon.MarkwonVisitor;

/**
 * Renders colored text nodes with a foreground color span of the node's color. The default color
 * only applies to a node whose color prop is missing.
 */
public final class TextColorPlugin extends AbstractMarkwonPlugin {

    @ColorInt
    private final int defaultColor;

    /**
     * The context is not read: colors come from the nodes, with the given default.
     */
    @NonNull
    public static TextColorPlugin create(@NonNull Context context, @ColorInt int defaultColor) {
        return new TextColorPlugin(defaultColor);
    }

    private TextColorPlugin(@ColorInt int defaultColor) {
        this.defaultColor = defaultColor;
    }

    @Override
    public void configureSpansFactory(@NonNull MarkwonSpansFactory.Builder builder) {
        // One factory serves every color node. Each node's color reaches it through the render
        // props.
        builder.setFactory(ColorNode.class, new ColorSpanFactory(defaultColor));
    }

    @Override
    public void configureVisitor(@NonNull MarkwonVisitor.Builder builder) {
        builder.on(ColorNode.class, (visitor, node) -> {
            final int length = visitor.length();
            visitor.visitChildren(node);

            // Set after the children, so a nested color node does not override this one.
            ColorProps.COLOR.set(visitor.renderProps(), node.getColor());
            // The optional form sets no span when no factory is registered for ColorNode.
            visitor.setSpansForNodeOptional(node, length);
        });
    }
}
