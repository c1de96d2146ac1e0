package im.crisp.client.internal.util;

import android.content.Context;
import android.widget.EdgeEffect;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Tints the over-scroll glow of a list with the regular theme color. The color is read once, so a
 * theme change needs a new factory.
 */
public final class EdgeEffectFactory extends RecyclerView.EdgeEffectFactory {

    @ColorInt
    private final int color;

    public EdgeEffectFactory(@NonNull Context context) {
        color = ThemeResources.ThemeColor.getThemeColor().getRegular(context);
    }

    @NonNull
    @Override
    protected EdgeEffect createEdgeEffect(@NonNull RecyclerView view, int direction) {
        // A new EdgeEffect is made on each call, because RecyclerView asks for one per edge
        // direction; each one gets the color read at construction.
        final EdgeEffect edgeEffect = new EdgeEffect(view.getContext());
        // EdgeEffect.setColor needs API level 21 or later.
        edgeEffect.setColor(color);
        return edgeEffect;
    }
}
