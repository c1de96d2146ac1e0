/*
 * Markwon plugin that applies the chat's colours to links, block quotes, inline code and code
 * blocks. It also installs a scaling image size resolver and sends both Image and VideoEmbed nodes
 * to one shared span factory and one shared visitor. Markwon calls these configure methods while
 * it builds. The context is held weakly and read only when the span factory is created.
 */
package im.crisp.client.internal.markdown;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.MarkwonSpansFactory;
import io.noties.markwon.MarkwonVisitor;
import io.noties.markwon.core.MarkwonTheme;

import java.lang.ref.WeakReference;

import org.commonmark.node.Image;

public final class CrispMarkdownPlugin extends AbstractMarkwonPlugin
{
    /**
     * Held weakly so the plugin does not keep the context alive; if the context has been collected
     * by the time spans are configured, the factory receives null.
     */
    private final WeakReference<Context> contextRef;
    @ColorInt
    private final int codeColor;
    @ColorInt
    private final int linkColor;
    @ColorInt
    private final int accentColor;

    public CrispMarkdownPlugin(@NonNull Context context, @ColorInt int codeColor, @ColorInt int linkColor, @ColorInt int accentColor)
    {
        contextRef = new WeakReference<>(context);
        this.codeColor = codeColor;
        this.linkColor = linkColor;
        this.accentColor = accentColor;
    }

    @NonNull
    public static CrispMarkdownPlugin createDefault(@NonNull Context context)
    {
        // Defaults give white code text and white links on a black accent.
        return new CrispMarkdownPlugin(context, Color.WHITE, Color.WHITE, Color.BLACK);
    }

    @NonNull
    public static CrispMarkdownPlugin create(@NonNull Context context, @ColorInt int codeColor, @ColorInt int linkColor, @ColorInt int accentColor)
    {
        return new CrispMarkdownPlugin(context, codeColor, linkColor, accentColor);
    }

    @Override
    public void configureTheme(@NonNull MarkwonTheme.Builder builder)
    {
        // The accent colour is both the block quote bar and the background of inline and block
        // code, and codeColor is the text colour for both; headingBreakHeight(0) removes the rule
        // under headings.
        builder
                .headingBreakHeight(0)
                .linkColor(linkColor)
                .blockQuoteColor(accentColor)
                .codeTextColor(codeColor)
                .codeBackgroundColor(accentColor)
                .codeBlockTextColor(codeColor)
                .codeBlockBackgroundColor(accentColor)
        ;
    }

    @Override
    public void configureConfiguration(@NonNull MarkwonConfiguration.Builder builder)
    {
        builder.imageSizeResolver(new ScaledImageSizeResolver());
    }

    @Override
    public void configureSpansFactory(@NonNull MarkwonSpansFactory.Builder builder)
    {
        // One factory instance serves both node types, so images and embedded videos get their
        // spans made the same way.
        PlayButtonSpanFactory videoSpanFactory = new PlayButtonSpanFactory(contextRef.get());
        builder.setFactory(Image.class, videoSpanFactory);
        builder.setFactory(VideoEmbed.class, videoSpanFactory);
    }

    @Override
    public void configureVisitor(@NonNull MarkwonVisitor.Builder builder)
    {
        // One visitor instance likewise handles both Image and VideoEmbed nodes.
        ImageVisitor imageVisitor = new ImageVisitor();
        builder.on(Image.class, imageVisitor);
        builder.on(VideoEmbed.class, imageVisitor);
    }
}
