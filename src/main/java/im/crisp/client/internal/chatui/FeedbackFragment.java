package im.crisp.client.internal.chatui;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;

import im.crisp.client.R;
import im.crisp.client.internal.bus.ChatEventBus;
import im.crisp.client.internal.drawable.ColorUtils;
import im.crisp.client.internal.drawable.KeyboardUtils;
import im.crisp.client.internal.util.StringUtils;
import im.crisp.client.internal.util.TextFieldTint;
import im.crisp.client.internal.util.ThemeResources.ThemeColor;
import im.crisp.client.internal.util.ThemeResources.ThemeStrings;

/**
 * The screen in the SDK where the visitor rates the conversation and may leave a comment.
 * <p>
 * Once sent, the form is replaced by the submitted text; the container removes this panel when
 * the session reports the feedback as submitted.
 * </p>
 */
public final class FeedbackFragment extends BaseFragment {

    // Title above the stars
    private MaterialTextView titleText;

    // Rating from 1 to 5 stars
    private RatingBar ratingBar;

    // Layout holding the optional comment
    private TextInputLayout commentLayout;

    // Optional comment sent along with the rating
    private TextInputEditText commentField;

    // Sends the rating
    private MaterialButton submitButton;

    // Shown in place of the form once the rating is sent
    private MaterialTextView submittedText;

    /**
     * {@inheritDoc}
     */
    @NonNull
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates crisp_sdk_fragment_feedback through getLayoutId, so every id below must exist
        // in that layout.
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        titleText = view.findViewById(R.id.crisp_sdk_feedback_title);
        ratingBar = view.findViewById(R.id.crisp_sdk_feedback_rating);
        commentLayout = view.findViewById(R.id.crisp_sdk_feedback_comment_layout);
        commentField = view.findViewById(R.id.crisp_sdk_feedback_comment);
        submitButton = view.findViewById(R.id.crisp_sdk_feedback_submit);
        submittedText = view.findViewById(R.id.crisp_sdk_feedback_submitted);

        // Colors and texts are set before any listener can fire.
        applyTheme(requireContext());

        // Nothing can be sent before at least one star is chosen.
        submitButton.setEnabled(ratingBar.getRating() >= 1);
        // Set once for each view. After the first tap the button is GONE, so the rating cannot be
        // sent twice from the same view.
        submitButton.setOnClickListener(v -> submit());
        // Called last, because the override reads ratingBar and submitButton.
        setupToggleListener();
        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHide() {
        // Only the toggle is reported. Closing the panel is left to whoever listens on the bus.
        ChatEventBus.getInstance().notifyFeedbackToggled(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @LayoutRes
    protected int getLayoutId() {
        return R.layout.crisp_sdk_fragment_feedback;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setupToggleListener() {
        super.setupToggleListener();
        // fromUser is ignored, so changes made in code move the button too: a rating of 0 disables
        // it, and any whole star enables it.
        ratingBar.setOnRatingBarChangeListener((bar, rating, fromUser) ->
                submitButton.setEnabled(rating >= 1));
    }

    /**
     * Applies the theme colors and texts to the form.
     *
     * @param context The context used to retrieve themed colors and labels.
     */
    private void applyTheme(@NonNull final Context context) {
        final ThemeColor theme = ThemeColor.getThemeColor();
        final int color = theme.getRegular(context);
        final int reverse = theme.getReverse(context);

        titleText.setText(ThemeStrings.getRateTitle(context));

        // Tints the filled stars only.
        ratingBar.setProgressTintList(ColorUtils.solidColorStateList(color));

        TextFieldTint.setCursorColor(commentLayout, color);
        TextFieldTint.setSelectHandleColor(commentField, color);
        commentField.setHint(ThemeStrings.getRatePlaceholder(context));
        commentField.setHintTextColor(getResources().getColor(R.color.crisp_sdk_textfield_placeholder));

        submitButton.setBackgroundTintList(ColorUtils.solidColorStateList(color));
        submitButton.setTextColor(reverse);
        submitButton.setText(ThemeStrings.getRateSubmit(context));

        submittedText.setText(ThemeStrings.getFeedbackSubmitted(context));
    }

    private void submit() {
        // The bar steps by whole stars, so rounding only removes float noise.
        final int rate = Math.round(ratingBar.getRating());
        final Editable text = commentField.getText();
        // A null Editable sends an empty comment. Only typed text is normalized.
        final String comment = text != null ? StringUtils.normalizeText(text.toString()) : "";
        // The form is swapped as soon as this call returns, without waiting for any answer.
        ChatEventBus.getInstance().sendRatingWithComment(rate, comment);

        KeyboardUtils.hideKeyboard(commentField);
        // The form is hidden, not removed, and nothing in this class shows it again.
        titleText.setVisibility(View.GONE);
        ratingBar.setVisibility(View.GONE);
        commentLayout.setVisibility(View.GONE);
        submitButton.setVisibility(View.GONE);
        submittedText.setVisibility(View.VISIBLE);
    }
}
