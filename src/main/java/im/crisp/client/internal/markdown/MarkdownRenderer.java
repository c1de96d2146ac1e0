/*
 * Builds a Markwon instance for a chat view and offers a recursive check for images in a parsed
 * tree. createMarkwon derives the table colours from codeColor and registers the plugins in a
 * fixed order. The core plugin is added by hand, since builderNoCore leaves it out. Images load
 * through one Glide RequestManager whose default listener starts GIFs that arrive stopped.
 */
package im.crisp.client.internal.markdown;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.util.Linkify;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import im.crisp.client.internal.markdownsyntax.SyntaxPlugin;
import im.crisp.client.internal.markdowntext.TextColorPlugin;

import io.noties.markwon.Markwon;
import io.noties.markwon.core.CorePlugin;
import io.noties.markwon.ext.tables.TablePlugin;
import io.noties.markwon.ext.tables.TableTheme;
import io.noties.markwon.image.AsyncDrawable;
import io.noties.markwon.image.glide.GlideImagesPlugin;
import io.noties.markwon.linkify.LinkifyPlugin;

import org.commonmark.node.Image;
import org.commonmark.node.Node;

public final class MarkdownRenderer
{
    @NonNull
    public static Markwon createMarkwon(@NonNull Context context, @NonNull View view, @ColorInt int codeColor, @ColorInt int linkColor, @ColorInt int accentColor)
    {
        // Table colours reuse the RGB of the code colour with a new alpha: odd rows get alpha 0
        // and so are fully transparent, the header row gets (int)(0.15 * 255) = 38, and borders
        // get 64 of 255, about 25%.
        int red = Color.red(codeColor);
        int green = Color.green(codeColor);
        int blue = Color.blue(codeColor);
        TableTheme tableTheme = TableTheme.buildWithDefaults(context)
                .tableOddRowBackgroundColor(Color.argb(0, red, green, blue))
                .tableHeaderRowBackgroundColor(Color.argb((int) (0.15d * 255), red, green, blue))
                .tableBorderColor(Color.argb(64, red, green, blue))
                .build();
        // builderNoCore leaves out CorePlugin, so it has to be registered explicitly; here it
        // comes after the syntax, text colour and link plugins.
        return Markwon.builderNoCore(context)
                .usePlugin(SyntaxPlugin.create())
                .usePlugin(TextColorPlugin.create(context, codeColor))
                .usePlugin(LinkPlugin.create(view))
                .usePlugin(CorePlugin.create())
                .usePlugin(createGlideImagesPlugin(context))
                .usePlugin(CrispMarkdownPlugin.create(context, codeColor, linkColor, accentColor))
                .usePlugin(LinkifyPlugin.create(Linkify.WEB_URLS, true))
                .usePlugin(TablePlugin.create(tableTheme))
                .build();
    }

    /**
     * Searches depth-first through the node, then its first child, then its next sibling, so a
     * call on a root covers the whole tree. Example: for a paragraph whose second inline child is
     * an Image, the call reaches it through the first child and then that child's next sibling,
     * and returns true.
     */
    public static boolean containsImage(@NonNull Node node)
    {
        // All three checks run even when the node itself is an Image, so the rest of the chain is
        // still visited.
        boolean isImage = node instanceof Image;
        boolean hasChildImage = node.getFirstChild() != null && containsImage(node.getFirstChild());
        boolean hasNeighborImage = node.getNext() != null && containsImage(node.getNext());
        return isImage || hasChildImage || hasNeighborImage;
    }

    private static GlideImagesPlugin createGlideImagesPlugin(@NonNull final Context context)
    {
        return GlideImagesPlugin.create(new GlideImagesPlugin.GlideStore()
        {
            private final RequestManager requestManager;

            {
                // A single RequestManager tied to the given context serves every load and cancel
                // made by this plugin.
                requestManager = Glide.with(context);

                // Start any loaded GIF that is not running yet
                requestManager.addDefaultRequestListener(new RequestListener<Object>()
                {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, @Nullable Object model, @NonNull Target<Object> target, boolean isFirstResource)
                    {
                        // Returning false lets Glide carry on with its normal failure handling on
                        // the target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(@NonNull Object resource, @NonNull Object model, Target<Object> target, @NonNull DataSource dataSource, boolean isFirstResource)
                    {
                        // GIFs that arrive stopped are started here so animated images play inside
                        // the text; returning false still hands the resource to the target as
                        // usual.
                        if ((resource instanceof GifDrawable) && !((GifDrawable) resource).isRunning())
                            ((GifDrawable) resource).start();
                        return false;
                    }
                });
            }

            @NonNull
            @Override
            public RequestBuilder<Drawable> load(@NonNull AsyncDrawable drawable)
            {
                // The drawable's destination, the image address taken from the markdown, is used
                // as the Glide model.
                return requestManager.load(drawable.getDestination());
            }

            @Override
            public void cancel(@NonNull Target<?> target)
            {
                // Clearing through the same manager cancels any pending load for that target.
                requestManager.clear(target);
            }
        });
    }
}
