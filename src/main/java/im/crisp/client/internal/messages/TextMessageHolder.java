/*
 * Renders a chat text message as a colored bubble with an optional link preview underneath.
 * setAlignment must run before showText: it aligns the bubble to the end for the user's own
 * messages or to the start for others, then picks and stores the text color that showText hands to
 * the markdown renderer. bindContent shows, hides and clears the preview title, image and play
 * icon. When there is no preview it resets every one of them, since the holder may still show a
 * previous message's preview.
 */
package im.crisp.client.internal.messages;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

import im.crisp.client.R;
import im.crisp.client.internal.dto.UrlPreview;
import im.crisp.client.internal.util.ThemeResources.ThemeColor;

final class TextMessageHolder extends MessageViewHolder {
    private final CardView bubbleCard;
    private final MaterialTextView text;

    private final CardView previewCard;
    private final AppCompatImageView previewImage;
    private final AppCompatImageView playIcon;
    private final MaterialButton previewTitle;
    private int textColor;

    TextMessageHolder(@NonNull View itemView) {
        super(itemView);
        bubbleCard = itemView.findViewById(R.id.crisp_sdk_message_text_card);
        text = itemView.findViewById(R.id.crisp_sdk_message_text_text);

        previewCard = itemView.findViewById(R.id.crisp_sdk_message_text_preview);
        previewImage = itemView.findViewById(R.id.crisp_sdk_message_text_preview_img);
        playIcon = itemView.findViewById(R.id.crisp_sdk_message_text_preview_play);
        previewTitle = itemView.findViewById(R.id.crisp_sdk_message_text_preview_title);
    }

    /**
     * Runs on every setAlignment, so a recycled holder that switches sides also switches colors.
     * Own messages take fixed resource colors, while others take the theme's regular color as
     * background with the reverse color as text.
     */
    private void applyBubbleStyle(@NonNull Context context, boolean mine) {
        // Base styling
        applyTheme(context);

        // Theme colors, used for the other side's bubbles
        ThemeColor colors = ThemeColor.getThemeColor();
        int regularColor = colors.getRegular(context);
        int reverseColor = colors.getReverse(context);

        Resources resources = context.getResources();
        int mineBackground = resources.getColor(R.color.crisp_sdk_chat_bubble_mine_background);
        int mineForeground = resources.getColor(R.color.crisp_sdk_chat_bubble_mine_foreground);

        // Pick the correct color
        int background = mine ? mineBackground : regularColor;
        textColor = mine ? mineForeground : reverseColor;

        // Apply
        bubbleCard.setCardBackgroundColor(background);
        text.setTextColor(textColor);
        text.setLinkTextColor(textColor);
    }

    @Override
    void setAlignment(boolean mine) {
        // Delegates to base the position
        super.setAlignment(mine);

        // Inside LinearLayoutCompat, align the bubble inside (start or end)
        int position = mine ? Gravity.END : Gravity.START;
        ((LinearLayoutCompat) contentContainer).setGravity(position);

        // Apply mine / others colors
        applyBubbleStyle(itemView.getContext(), mine);
    }

    void showText(@NonNull String markdown) {
        renderMarkdown(bubbleCard, textColor, textColor, text, markdown);
    }

    void bindContent(@Nullable UrlPreview preview) {
        // Glide requests are tied to the item view. Clearing the image view cancels any load still
        // pending from a previous bind before a new load starts or the image is dropped.
        RequestManager glide = Glide.with(itemView);
        if (preview == null) {
            previewTitle.setOnClickListener(null);
            previewTitle.setVisibility(View.GONE);
            previewTitle.setText(null);

            previewCard.setOnClickListener(null);
            previewCard.setVisibility(View.GONE);
            glide.clear(previewImage);
            previewImage.setImageDrawable(null);
            playIcon.setVisibility(View.GONE);
            return;
        }

        final Context context = itemView.getContext();
        final boolean isEmbeddable = preview.isEmbeddable();
        // Embeddable previews show only the image with a play icon and no title. Others show a
        // tappable title, plus the image if there is one. For example, an embeddable preview
        // without an image shows nothing at all.
        if (isEmbeddable) {
            previewTitle.setOnClickListener(null);
            previewTitle.setVisibility(View.GONE);
            previewTitle.setText(null);
        } else {
            previewTitle.setText(preview.getTitle());
            previewTitle.setOnClickListener(v -> preview.openLink(context));
            previewTitle.setVisibility(View.VISIBLE);
        }

        if (preview.hasImage()) {
            glide.clear(previewImage);
            glide
                    .load(preview.getImage().toString())
                    .into(previewImage);
            playIcon.setVisibility(isEmbeddable ? View.VISIBLE : View.GONE);
            previewCard.setOnClickListener(v -> preview.openLink(context));
            previewCard.setVisibility(View.VISIBLE);
        } else {
            glide.clear(previewImage);
            previewImage.setImageDrawable(null);
            playIcon.setVisibility(View.GONE);
            previewCard.setOnClickListener(null);
            previewCard.setVisibility(View.GONE);
        }
    }
}
