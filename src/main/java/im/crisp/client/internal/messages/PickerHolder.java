/*
 * Shows a picker message as a themed markdown card with a nested list of choice buttons. The
 * constructor applies the theme colors once and keeps the text color, which bind then passes to
 * the markdown renderer. bind installs a fresh ChoiceAdapter for the field, so the answered state
 * is recomputed from the field's selected choices every time the holder is reused.
 */
package im.crisp.client.internal.messages;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.form.PickerField;
import im.crisp.client.internal.util.ThemeResources.ThemeColor;

final class PickerHolder extends MessageViewHolder {
    private final CardView card;
    private final TextView text;
    private final RecyclerView choices;
    @ColorInt
    private int textColor;

    PickerHolder(@NonNull View itemView) {
        super(itemView);
        card = itemView.findViewById(R.id.crisp_sdk_picker_card);
        text = itemView.findViewById(R.id.crisp_sdk_picker_text);
        choices = itemView.findViewById(R.id.crisp_sdk_picker_choices);

        applyTheme(itemView.getContext());
    }

    @Override
    protected void applyTheme(@NonNull Context context) {
        // Base styling
        super.applyTheme(context);

        // Card uses the regular theme color, text the reverse one
        ThemeColor colors = ThemeColor.getThemeColor();
        int bg = colors.getRegular(context);
        // Kept in a field because bind reuses it for both the text and the link colors of the
        // rendered markdown.
        textColor = colors.getReverse(context);
        card.setCardBackgroundColor(bg);
        text.setTextColor(textColor);
        text.setLinkTextColor(textColor);
    }

    void bind(@NonNull PickerField field, long messageId) {
        // Markdown card / text
        renderMarkdown(card, textColor, textColor, text, field.getText());

        // Picker choices
        ChoiceAdapter adapter = new ChoiceAdapter(field, messageId);
        choices.setAdapter(adapter);
    }
}
