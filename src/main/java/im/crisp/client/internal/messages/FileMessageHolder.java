package im.crisp.client.internal.messages;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import im.crisp.client.R;
import im.crisp.client.internal.drawable.ColorUtils;
import im.crisp.client.internal.form.FileMessage;
import im.crisp.client.internal.util.ThemeResources;

/**
 * Chat row for a file attachment, with its name and a download button.
 */
final class FileMessageHolder extends MessageViewHolder {

  private final MaterialCardView contentCard;
  private final AppCompatTextView messageText;
  private final MaterialButton downloadButton;

  FileMessageHolder(@NonNull View itemView) {
    super(itemView);

    this.contentCard = itemView.findViewById(R.id.crisp_sdk_message_content);
    this.messageText = itemView.findViewById(R.id.crisp_sdk_text_message);
    this.downloadButton = itemView.findViewById(R.id.crisp_sdk_download_message);
  }

  /**
   * Left means a received bubble: received colours, with the sent background as the button colour.
   * The icon tint is the sent foreground on both sides.
   */
  private void applyBubbleTheme(@NonNull Context context, boolean left) {
    applyTheme(context);

    final ThemeResources.ThemeColor color = ThemeResources.ThemeColor.getThemeColor();
    final int sentBackground = color.getRegular(context);
    final int sentHighlight = color.getShade900(context);
    final int sentForeground = color.getReverse(context);

    Resources resources = context.getResources();
    final int receivedBackground = resources.getColor(R.color.crisp_sdk_chat_bubble_mine_background);
    final int receivedForeground = resources.getColor(R.color.crisp_sdk_chat_bubble_mine_foreground);

    final int targetBackground = left ? receivedBackground : sentBackground;
    final int targetHighlight = left ? sentBackground : sentHighlight;
    final int targetForeground = left ? receivedForeground : sentForeground;

    contentCard.setCardBackgroundColor(targetBackground);
    downloadButton.setBackgroundColor(targetHighlight);

    downloadButton.setIconTint(ColorUtils.solidColorStateList(sentForeground));

    messageText.setTextColor(targetForeground);
    messageText.setLinkTextColor(targetForeground);
  }

  @Override
  void setAlignment(boolean leftAlignment) {
    super.setAlignment(leftAlignment);

    // Colours depend on side, so they are reapplied whenever alignment is set.
    applyBubbleTheme(itemView.getContext(), leftAlignment);
  }

  void bind(@NonNull FileMessage formMessage) {
    messageText.setText(formMessage.getFileName());
    downloadButton.setOnClickListener(v -> {
      formMessage.open(itemView.getContext());
    });
  }

}
