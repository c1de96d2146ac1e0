package im.crisp.client.internal.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;

import com.google.android.material.button.MaterialButton;

import java.util.HashSet;
import java.util.Set;

/**
 * Row of MaterialButtons where exactly one stays checked; the checked one is disabled so it cannot
 * be unchecked by tapping.
 */
public final class CrispSegmentedButton extends LinearLayout implements MaterialButton.OnCheckedChangeListener {

    private OnButtonCheckedListener listener;

    private Set<Integer> buttonIds = new HashSet<>();

    private int checkedButtonId = View.NO_ID;

    public CrispSegmentedButton(Context context) {
        super(context);
    }

    public CrispSegmentedButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CrispSegmentedButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CrispSegmentedButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Handles the selection of a child button.
     *
     * @param buttonId The id of the child button that fired the event.
     * @param checked  Whether the button is checked.
     */
    private void handleChecked(@IdRes int buttonId, boolean checked) {
        if (!checked) {
            return;
        }

        // Ids not added through addView are ignored, as is reselecting the current button.
        if (!buttonIds.contains(buttonId) || buttonId == checkedButtonId) {
            return;
        }

        selectButton(buttonId);
    }

    /**
     * Selects a child button. If id is set to {@link View#NO_ID}, the button will be
     * unselected.
     *
     * @param checkedId The id to be selected.
     */
    private void selectButton(int checkedId) {
        // Passing View.NO_ID matches no child, so every button is unchecked and enabled.
        checkedButtonId = checkedId;
        for (int i = 0; i < getChildCount(); i++) {
            int id = getButtonAt(i).getId();
            // This assumes every child is a MaterialButton, which addView enforces.
            setButtonChecked(id, id == checkedId);
        }
    }

    private void setButtonChecked(@IdRes int viewId, boolean checked) {
        View view = findViewById(viewId);
        if (!(view instanceof MaterialButton)) {
            return;
        }

        MaterialButton button = (MaterialButton) view;

        if (checked) {
            // Checking before disabling and enabling before unchecking keeps the button enabled
            // whenever its checked state changes.
            button.setChecked(true);
            button.setEnabled(false);
        } else {
            button.setEnabled(true);
            button.setChecked(false);
        }
    }

    private MaterialButton getButtonAt(int index) {
        return (MaterialButton) super.getChildAt(index);
    }

    private void notifyButtonChecked(@IdRes int buttonId) {
        OnButtonCheckedListener listener = this.listener;
        if (listener != null) {
            listener.onButtonChecked(buttonId);
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Children that are not MaterialButtons are dropped without being added.
        if (!(child instanceof MaterialButton)) {
            return;
        }

        super.addView(child, index, params);
        MaterialButton button = (MaterialButton) child;

        int id = button.getId();
        buttonIds.add(id);
        button.addOnCheckedChangeListener(this);
        // A button added already checked becomes the selection, but the listener is not notified.
        handleChecked(id, button.isChecked());
    }

    @Override
    public void onViewRemoved(final View child) {
        super.onViewRemoved(child);

        if (!(child instanceof MaterialButton)) {
            return;
        }

        // Only buttons tracked by addView have the listener removed.
        if (!buttonIds.remove(child.getId())) {
            return;
        }

        MaterialButton button = (MaterialButton) child;
        button.removeOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(MaterialButton button, boolean isChecked) {
        int id = button.getId();

        // Unchecking is ignored, since deselection only happens when another button gets selected.
        if (isChecked) {
            setButtonChecked(id, true);
            selectButton(id);
            // Fires even when the same id was already selected; check() does not notify.
            notifyButtonChecked(id);
        }
    }

    /**
     * Register a callback to be invoked when a child button is checked.
     *
     * @param listener The callback that will run.
     */
    public void setOnButtonCheckedListener(@Nullable OnButtonCheckedListener listener) {
        this.listener = listener;
    }

    /**
     * @return The id of the selected button, or {@link View#NO_ID} if no button is selected.
     */
    @IdRes
    public int getCheckedButtonId() {
        return checkedButtonId;
    }

    /**
     * Selects a child button.
     *
     * @param id The id to be selected.
     */
    public void check(@IdRes int id) {
        handleChecked(id, true);
    }

    /**
     * Interface definition for a callback to be invoked when a child button is checked.
     */
    public interface OnButtonCheckedListener {
        /**
         * Called when a button has been checked.
         * Checked means that the button has become selected.
         *
         * @param buttonId The id of the button that was checked.
         */
        void onButtonChecked(@IdRes int buttonId);
    }
}
