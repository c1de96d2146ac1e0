/*
 * Loads the image from the message URL as a center-cropped picture, and routes taps on the content
 * to the bus gallery.
 */
package im.crisp.client.internal.messages;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;

import im.crisp.client.R;
import im.crisp.client.internal.bus.ChatEventBus;
import im.crisp.client.internal.form.FileMessage;

/**
 * Chat row for an image attachment; tapping the content opens it in the gallery.
 */
final class ImageMessageHolder extends MessageViewHolder {

  private final AppCompatImageView imageView;

  ImageMessageHolder(@NonNull View itemView) {
    super(itemView);

    this.imageView = itemView.findViewById(R.id.crisp_sdk_image_message);

    applyTheme(itemView.getContext());
  }

  void bind(@NonNull FileMessage formMessage) {
    // The URL is passed as a string, and center crop fills the view by trimming the edges.
    Glide.with(itemView)
        .load(formMessage.getUrl().toString())
        .centerCrop()
        .into(imageView);

    // The listener is set on every bind, so a recycled row opens the image it now shows.
    contentContainer.setOnClickListener(view -> {
      ChatEventBus.getInstance().openGallery(formMessage);
    });
  }

}
