/*
 * Markwon plugin that sets one TouchFeedbackMovementMethod, bound to the View passed to create, on
 * each TextView it renders into, so link taps reach the view and show touch feedback. configure
 * tells CorePlugin that a movement method is set explicitly, so CorePlugin does not install its
 * own. afterSetText then applies this plugin's movement method and makes the highlight color
 * transparent, so a tapped span is not tinted.
 */
package im.crisp.client.internal.markdown;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.core.CorePlugin;

public final class LinkPlugin extends AbstractMarkwonPlugin {

    @NonNull
    private final TouchFeedbackMovementMethod movementMethod;

    @NonNull
    public static LinkPlugin create(@NonNull final View view) {
        return new LinkPlugin(view);
    }

    private LinkPlugin(@NonNull final View view) {
        movementMethod = new TouchFeedbackMovementMethod(view);
    }

    @Override
    public void configure(@NonNull final Registry registry) {
        registry.require(CorePlugin.class).hasExplicitMovementMethod(true);
    }

    @Override
    public void afterSetText(@NonNull final TextView textView) {
        textView.setHighlightColor(Color.TRANSPARENT);
        textView.setMovementMethod(movementMethod);
    }
}
