/*
 * Holds one smiley button: the ripple tint from the theme's regular color is set once when the
 * holder is created, while bind swaps the icon and click handler for whichever ChatAction the
 * holder is reused for.
 */
package im.crisp.client.internal.smiley;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import im.crisp.client.R;
import im.crisp.client.internal.bus.ChatEventBus;
import im.crisp.client.internal.drawable.ColorUtils;
import im.crisp.client.internal.action.ChatAction;
import im.crisp.client.internal.util.ThemeResources;

final class SmileyViewHolder extends RecyclerView.ViewHolder {

    private final MaterialButton button;

    SmileyViewHolder(@NonNull View view) {
        super(view);
        button = view.findViewById(R.id.crisp_sdk_smiley_img);
        button.setRippleColor(ColorUtils.tintStateList(ThemeResources.ThemeColor.getThemeColor().getRegular(view.getContext())));
    }

    void bind(@NonNull ChatAction smiley) {
        button.setIconResource(smiley.getDrawableResId(super.itemView.getContext()));
        // Setting a listener replaces the previous one, so a recycled row posts only its current
        // smiley to the event bus.
        button.setOnClickListener(v -> ChatEventBus.getInstance().notifyAction(smiley));
    }
}
