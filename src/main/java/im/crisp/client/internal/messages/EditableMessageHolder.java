/*
 * Shows a chat row for a form field that visitors answer with free text. bind stores the
 * FieldMessage and its id, renders the question and shows the submitted value, or the draft
 * excerpt when there is none. A null value keeps the row editable: typed text goes to the excerpt
 * through the bus, and send or the button submits. submit stores the value and binds again, which
 * locks the field in bold with a check icon, smaller padding and no button, then sends the final
 * edit. The two paddings are static, so every instance shares them.
 */
package im.crisp.client.internal.messages;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import im.crisp.client.R;
import im.crisp.client.internal.bus.ChatEventBus;
import im.crisp.client.internal.drawable.ColorUtils;
import im.crisp.client.internal.drawable.KeyboardUtils;
import im.crisp.client.internal.drawable.ResourceUtils;
import im.crisp.client.internal.form.FieldMessage;
import im.crisp.client.internal.util.TextFieldTint;
import im.crisp.client.internal.util.ThemeResources;

final class EditableMessageHolder extends MessageViewHolder {

  /**
   * Pixel sizes of 44dp and 14dp, worked out by the first instance built; 0 means not yet set.
   */
  private static int defaultPadding = 0;
  private static int smallPadding = 0;

  private final MaterialCardView textCard;
  private final TextView messageText;
  private final TextInputLayout inputLayout;
  private final TextInputEditText inputEditText;
  private final MaterialButton inputButton;

  /**
   * Kept from applyTheme because bind renders the markdown with it, and bind runs later.
   */
  private @ColorInt int reverseColor;

  private FieldMessage message;
  private long messageId;

  private final TextWatcher textWatcher =
      new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable text) {
          // Equal text means the change came from bind restoring the same excerpt, so no edit is
          // sent.
          final String currentText = message.getExcerpt();

          final String typedText = text.toString();
          if (!typedText.equals(currentText)) {
            updateContent(typedText);
          }
        }
      };

  EditableMessageHolder(@NonNull View itemView) {
    super(itemView);

    if (EditableMessageHolder.defaultPadding == 0 || EditableMessageHolder.smallPadding == 0) {
      final Context context = itemView.getContext();
      EditableMessageHolder.defaultPadding = ResourceUtils.dpToPx(context, 44);
      EditableMessageHolder.smallPadding = ResourceUtils.dpToPx(context, 14);
    }

    this.textCard = itemView.findViewById(R.id.crisp_sdk_text_card);
    this.messageText = itemView.findViewById(R.id.crisp_sdk_text_message);
    this.inputLayout = itemView.findViewById(R.id.crisp_sdk_input_layout);
    this.inputEditText = itemView.findViewById(R.id.crisp_sdk_input_edittext);
    this.inputButton = itemView.findViewById(R.id.crisp_sdk_input_button);

    applyTheme(itemView.getContext());
  }

  /**
   * Editable: default end padding, no start icon, normal weight, button shown. Locked: small end
   * padding, check icon, bold, button hidden.
   */
  private void updateInputState(boolean edit) {
    final Context context = itemView.getContext();
    final Resources resources = context.getResources();

    final int targetPadding;
    final Drawable startDrawable;
    final int typeface;
    if (edit) {
      targetPadding = defaultPadding;
      startDrawable = null;
      typeface = Typeface.NORMAL;
    } else {
      targetPadding = smallPadding;
      startDrawable =
          ResourcesCompat.getDrawable(
              resources, R.drawable.crisp_sdk_textfield_starticon_check, null);
      typeface = Typeface.BOLD;
    }

    inputLayout.setStartIconDrawable(startDrawable);

    final boolean rtl = ResourceUtils.isRtl(context);

    // Only the end-side padding changes: left under RTL, right otherwise; the other three sides
    // keep their values.
    final int paddingLeft = rtl ? targetPadding : inputEditText.getPaddingLeft();
    final int paddingTop = inputEditText.getPaddingTop();
    final int paddingRight = rtl ? inputEditText.getPaddingRight() : targetPadding;
    final int paddingBottom = inputEditText.getPaddingBottom();
    inputEditText.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

    // A style of NORMAL keeps the given typeface as it is, so the bold one is replaced.
    inputEditText.setTypeface(Typeface.create(inputEditText.getTypeface(), typeface));

    inputButton.setVisibility(edit ? View.VISIBLE : View.GONE);
  }

  /**
   * Enabling adds the watcher and disabling removes it; the watcher is removed before it is added,
   * so a row bound again never holds it twice.
   */
  private void setInputEnabled(boolean enabled) {
    inputEditText.setEnabled(enabled);

    if (enabled) {
      inputEditText.removeTextChangedListener(textWatcher);
      inputEditText.addTextChangedListener(textWatcher);
    } else {
      inputEditText.removeTextChangedListener(textWatcher);
    }

    // A locked field ignores the send key because it has no action listener.
    inputEditText.setOnEditorActionListener(
        enabled
            ? (v, actionId, event) -> {
              if (actionId == EditorInfo.IME_ACTION_SEND) {
                submit();
                return true;
              }
              return false;
            }
            : null);

    inputButton.setEnabled(enabled);
    // Clearing the click listener as well as disabling the button keeps a locked row from
    // submitting.
    inputButton.setOnClickListener(enabled ? view -> submit() : null);
  }

  private void updateContent(@NonNull String text) {
    message.setExcerpt(text);

    ChatEventBus.getInstance().editMessage(messageId, message, false);
  }

  /**
   * Empty text is ignored, so an empty answer can never be submitted.
   */
  private void submit() {
    final Editable editableText = inputEditText.getText();
    if (editableText == null) {
      return;
    }
    final String text = editableText.toString();
    if (text == null || text.isEmpty()) {
      return;
    }

    // Order matters: the value is set first, so the bind below sees a non-null value and locks the
    // row before the final edit is sent.
    message.setValue(text);

    ChatEventBus.getInstance().requestInputFocus();
    bind(message, messageId);

    ChatEventBus.getInstance().editMessage(messageId, message);
  }

  @Override
  protected void applyTheme(@NonNull Context context) {
    super.applyTheme(context);

    final ThemeResources.ThemeColor color = ThemeResources.ThemeColor.getThemeColor();
    final int regularColor = color.getRegular(context);
    final int highlightColor = color.getShade100(context);
    final int reverseColor = color.getReverse(context);
    final int placeholderColor = context.getResources().getColor(R.color.crisp_sdk_textfield_placeholder);

    this.reverseColor = reverseColor;

    textCard.setCardBackgroundColor(regularColor);

    messageText.setTextColor(reverseColor);
    messageText.setLinkTextColor(reverseColor);

    TextFieldTint.setCursorColor(inputLayout, regularColor);
    TextFieldTint.setSelectHandleColor(inputEditText, regularColor);
    inputEditText.setHighlightColor(highlightColor);
    inputEditText.setHintTextColor(placeholderColor);

    inputButton.setBackgroundTintList(ColorUtils.solidColorStateList(regularColor));
    inputButton.setIconTint(ColorUtils.solidColorStateList(reverseColor));
  }

  void bind(@NonNull FieldMessage formMessage, long messageId) {
    // message is set before setText below, so a watcher still attached from an earlier bind
    // compares against this message's excerpt, not the old one.
    this.message = formMessage;
    this.messageId = messageId;

    renderMarkdown(textCard, reverseColor, reverseColor, messageText, formMessage.getText());

    inputEditText.setHint(this.message.getExplain());

    final String value = this.message.getValue();
    final String excerpt = this.message.getExcerpt();
    // A submitted value wins over the draft; with no value, the excerpt is shown again.
    inputEditText.setText(value != null ? value : excerpt);

    // Only a field with no submitted value can be edited.
    final boolean editable = value == null;
    updateInputState(editable);
    setInputEnabled(editable);
  }

  /**
   * Same focus handling as the ask row: show the keyboard now if the field has focus, or once it
   * gets focus.
   */
  @Override
  void focusInput() {
    if (inputEditText.isFocused()) {
      KeyboardUtils.showKeyboard(inputEditText);
    } else {
      inputEditText.setOnFocusChangeListener(
          (v, hasFocus) -> {
            if (hasFocus) {
              inputEditText.setOnFocusChangeListener(null);
              KeyboardUtils.showKeyboard(inputEditText);
            }
          });
      inputEditText.requestFocus();
    }
  }

}
