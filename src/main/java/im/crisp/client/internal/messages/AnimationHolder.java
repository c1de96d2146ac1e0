package im.crisp.client.internal.messages;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import im.crisp.client.R;
import im.crisp.client.internal.form.AnimationMessage;

import java.net.URL;

/**
 * Chat row for an animation, such as a GIF picked from the media panel. Glide starts the
 * animation once it is loaded.
 */
final class AnimationHolder extends MessageViewHolder {

    private final AppCompatImageView animationView;

    AnimationHolder(@NonNull View itemView) {
        super(itemView);

        animationView = itemView.findViewById(R.id.crisp_sdk_message_animation_img);

        applyTheme(itemView.getContext());
    }

    void bind(@NonNull AnimationMessage animationMessage) {
        // Glide is bound to the item view, so loads follow that view's lifecycle.
        RequestManager glide = Glide.with(itemView);
        // The earlier load is cleared first, so a recycled row never shows the previous animation.
        glide.clear(animationView);

        URL url = animationMessage.getUrl();
        if (url != null) {
            glide.load(url.toString())
                    .into(animationView);
        } else {
            // With no URL the view is emptied, so nothing from an earlier bind stays.
            animationView.setImageDrawable(null);
        }
    }
}
