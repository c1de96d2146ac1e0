/*
 * Shows a chat row for a file attachment. setAlignment places the bubble on the visitor's side or
 * the other side and recolours it to match. bind shows the file name and makes the download button
 * open the file through FileMessage.
 */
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
   * Mine means the visitor's own bubble: its own colours, with the theme background as the button
   * colour. The icon tint is the theme foreground on both sides.
   */
  private void applyBubbleTheme(@NonNull Context context, boolean mine) {
    // The inherited theming runs first; the lines below then override the card, button and text
    // colours.
    applyTheme(context);

    final ThemeResources.ThemeColor color = ThemeResources.ThemeColor.getThemeColor();
    final int themeBackground = color.getRegular(context);
    final int themeHighlight = color.getShade900(context);
    final int themeForeground = color.getReverse(context);

    Resources resources = context.getResources();
    final int mineBackground = resources.getColor(R.color.crisp_sdk_chat_bubble_mine_background);
    final int mineForeground = resources.getColor(R.color.crisp_sdk_chat_bubble_mine_foreground);

    // Visitor side: card in the mine background, button in the theme regular colour, text in the
    // mine foreground. Other side: card in the theme regular colour, button in shade 900, text in
    // the reverse colour.
    final int targetBackground = mine ? mineBackground : themeBackground;
    final int targetHighlight = mine ? themeBackground : themeHighlight;
    final int targetForeground = mine ? mineForeground : themeForeground;

    contentCard.setCardBackgroundColor(targetBackground);
    downloadButton.setBackgroundColor(targetHighlight);

    downloadButton.setIconTint(ColorUtils.solidColorStateList(themeForeground));

    messageText.setTextColor(targetForeground);
    messageText.setLinkTextColor(targetForeground);
  }

  /**
   * Colours are reapplied on each alignment, so a recycled row that changes sides is recoloured
   * too.
   */
  @Override
  void setAlignment(boolean mine) {
    super.setAlignment(mine);

    applyBubbleTheme(itemView.getContext(), mine);
  }

  void bind(@NonNull FileMessage formMessage) {
    messageText.setText(formMessage.getFileName());
    // The listener is replaced on every bind, so a recycled row opens the file it now shows.
    downloadButton.setOnClickListener(v -> {
      formMessage.open(itemView.getContext());
    });
  }

}
