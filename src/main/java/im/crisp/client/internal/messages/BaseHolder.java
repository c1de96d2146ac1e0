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

/**
 * Base of the system picker rows (identity, feedback, game and notification prompts): a
 * theme-colored card with a title and a subtitle, above a list of choice buttons. Subclasses set
 * the texts in applyTheme and build the adapter in bind, passing themselves as the listener.
 */
abstract class BaseHolder extends MessageViewHolder implements ChoiceHolder.ChoiceListener {

    protected final View choiceContainer;
    protected final CardView bodyCard;
    protected final TextView titleText;
    protected final TextView subtitleText;
    protected final RecyclerView recyclerView;

    /**
     * The reverse theme color, used for the texts and links on the card. Set by applyTheme, so
     * subclasses call super.applyTheme before rendering their texts.
     */
    @ColorInt
    protected int textColor;

    /**
     * Stays null until the first bind. A choice can only be picked from this adapter, so
     * onChoiceSelected runs after bind has set it.
     */
    protected ChoiceAdapter adapter;

    BaseHolder(@NonNull View itemView) {
        super(itemView);
        // Views are looked up once per holder, so the layout must define all five ids. Binding
        // only swaps texts and the adapter.
        choiceContainer = itemView.findViewById(R.id.crisp_sdk_ask_choices);
        bodyCard = itemView.findViewById(R.id.crisp_sdk_ask_body_card);
        titleText = itemView.findViewById(R.id.crisp_sdk_ask_title);
        subtitleText = itemView.findViewById(R.id.crisp_sdk_ask_subtitle);
        recyclerView = itemView.findViewById(R.id.crisp_sdk_ask_choices_recycler);
    }

    @Override
    protected void applyTheme(@NonNull Context context) {
        // The base theme goes first. textColor is set here before any subclass renders its texts
        // with it.
        super.applyTheme(context);

        // Card uses the regular theme color, texts the reverse one
        ThemeColor colors = ThemeColor.getThemeColor();
        textColor = colors.getReverse(context);
        // The card and its texts take opposite theme colors, so the texts stay readable on the
        // card.
        bodyCard.setCardBackgroundColor(colors.getRegular(context));
        titleText.setTextColor(textColor);
        titleText.setLinkTextColor(textColor);
        subtitleText.setTextColor(textColor);
        subtitleText.setLinkTextColor(textColor);
    }

    /**
     * Called on each bind of the row. Implementations set a new adapter built from the picker's
     * choices.
     */
    abstract void bind(@NonNull PickerField subject, long messageId);
}
