package im.crisp.client.internal.messages;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import im.crisp.client.R;
import im.crisp.client.internal.drawable.ColorUtils;
import im.crisp.client.internal.form.PickerField.PickerChoice;
import im.crisp.client.internal.ui.TextDrawable;
import im.crisp.client.internal.util.ThemeResources.ThemeColor;

/**
 * One choice button, styled from the theme color. Its outline, text and background depend on
 * whether it is enabled and checkable.
 */
final class ChoiceHolder extends RecyclerView.ViewHolder {
    private final MaterialButton button;
    private final ChoiceListener listener;
    /**
     * The disabled alpha as an integer, used to dim the icon when the button is disabled.
     */
    private int disabledAlpha;

    interface ChoiceListener {

        void onChoiceSelected(@NonNull Context context, @NonNull PickerChoice choice);

    }

    ChoiceHolder(@NonNull View itemView, ChoiceListener listener) {
        super(itemView);
        button = (MaterialButton) itemView;
        this.listener = listener;
        applyColors(itemView.getContext());
    }

    private void applyColors(@NonNull Context context) {
        final ThemeColor color = ThemeColor.getThemeColor();
        // Regular theme color
        int labelColor = color.getRegular(context);

        // Reverse theme color
        int textColor = color.getReverse(context);

        // Disabled text and outline are computed from the regular color with the disabled alpha
        final TypedValue alphaTypedValue = new TypedValue();
        context.getResources().getValue(R.dimen.crisp_sdk_chat_messages_picker_button_disabled_alpha,
                alphaTypedValue, true);
        float alpha = alphaTypedValue.getFloat();
        // The same fraction goes two ways: an integer alpha for the icon and a dimmed label color
        // for the text and outline.
        disabledAlpha = ColorUtils.alphaFromFraction(alpha);
        int disabledColor = ColorUtils.withAlpha(labelColor, alpha);

        // Background is tinted only for enabled, non-checkable buttons
        int[][] states = new int[][]{
                {android.R.attr.state_enabled, android.R.attr.state_checkable},
                {android.R.attr.state_enabled},
                {}
        };
        int[] backgroundCheckedColors = new int[]{
                Color.TRANSPARENT,
                labelColor,
                Color.TRANSPARENT
        };
        // With the states above, the fill is transparent on unanswered and disabled buttons, and
        // only the answered selection is filled with the label color.
        itemView.setBackgroundTintList(new ColorStateList(states, backgroundCheckedColors));

        // Apply outline color
        int[] strokeColors = new int[]{
                labelColor, // enabled and checkable
                labelColor, // enabled
                disabledColor // disabled
        };
        button.setStrokeColor(new ColorStateList(states, strokeColors));

        // Apply text color
        int[] textColors = new int[]{
                labelColor, // enabled and checkable
                textColor, // enabled
                disabledColor // disabled
        };
        button.setTextColor(new ColorStateList(states, textColors));
    }

    /**
     * Holders get recycled, so every branch sets checkable, enabled and its listener again and
     * leaves nothing from an earlier bind.
     */
    void bind(@NonNull PickerChoice choice, boolean answered) {
        // Remove previous checked-change listeners
        button.clearOnCheckedChangeListeners();

        // Text from message
        button.setText(choice.getLabel());

        // Update the icon, if any
        String icon = choice.getIcon();
        TextDrawable drawable = icon == null ? null : new TextDrawable(icon, button, 14);
        button.setIcon(drawable);

        if (!answered) {
            // BEFORE the prompt is answered
            // The button is rendered with normal colors
            // All buttons have an event to trigger an action
            button.setCheckable(true);
            // Reset before the listener is added, so this does not count as a selection.
            button.setChecked(false);
            // Only a change to checked counts, and unchecking does nothing. Right after the first
            // tap the adapter rebinds and the button stops being checkable.
            button.addOnCheckedChangeListener((b, isChecked) -> {
                if (isChecked) {
                    listener.onChoiceSelected(button.getContext(), choice);
                }
            });
            // A click listener left from an answered bind would report the tap a second time.
            itemView.setOnClickListener(null);
            itemView.setEnabled(true);
        } else {
            // AFTER the prompt is answered
            if (choice.isSelected()) {
                // The selected choice stays clickable to trigger its action again
                button.setCheckable(false);
                // A selected button is not checkable, so it can't fire a checked event. A click
                // listener takes its place and lets the action run again.
                itemView.setOnClickListener(v -> listener.onChoiceSelected(button.getContext(), choice));
                itemView.setEnabled(true);
            } else {
                // The unselected choice is rendered with disabled colors
                button.setCheckable(true);
                button.setChecked(false);
                itemView.setOnClickListener(null);
                itemView.setEnabled(false);
            }
        }

        // Dim the icon when disabled
        if (drawable != null) {
            // 255 is fully opaque, so the icon is dimmed only on disabled choices.
            drawable.setAlpha(itemView.isEnabled() ? 255 : disabledAlpha);
        }
    }
}
