/*
 * Shows a chat row that asks visitors how they want to be reached: first a list of contact
 * choices, then a text panel for an email address or a phone number. bind stores the PickerField
 * and message id, builds the choice adapter, restores the typed draft and reopens a single or
 * already selected choice. onChoiceSelected and onContactTypeSelected set the step and open the
 * input panel; the back button returns to the list. Each change to the selection or the draft is
 * sent through ChatEventBus.editMessage under the stored id, and the bus identity intent follows
 * the step. The listeners read askData, which only bind sets.
 */
package im.crisp.client.internal.messages;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.cardview.widget.CardView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import im.crisp.client.R;
import im.crisp.client.internal.bus.ChatEventBus;
import im.crisp.client.internal.data.ChatSettings;
import im.crisp.client.internal.data.SessionState;
import im.crisp.client.internal.drawable.ColorUtils;
import im.crisp.client.internal.drawable.KeyboardUtils;
import im.crisp.client.internal.form.PickerField;
import im.crisp.client.internal.util.StringUtils;
import im.crisp.client.internal.util.TextFieldTint;
import im.crisp.client.internal.util.ThemeResources;
import im.crisp.client.internal.util.ThemeResources.ThemeStrings;

import java.util.List;

final class AskHolder extends BaseHolder {

  private final ViewGroup content;
  private final CardView card;
  private final MaterialButton backButton;
  private final TextView questionText;
  private final TextInputLayout inputLayout;
  private final AppCompatEditText inputEditText;
  private final MaterialButton submitButton;

  /**
   * PICK while the choice list shows; ASK_EMAIL or ASK_PHONE while the input panel shows.
   */
  private AskStep step;

  private PickerField askData;
  private long messageId;

  AskHolder(@NonNull View itemView) {
    super(itemView);

    this.content = itemView.findViewById(R.id.crisp_sdk_ask_content);
    this.card = itemView.findViewById(R.id.crisp_sdk_ask_card);
    this.backButton = itemView.findViewById(R.id.crisp_sdk_ask_back);
    this.questionText = itemView.findViewById(R.id.crisp_sdk_ask_text);
    this.inputLayout = itemView.findViewById(R.id.crisp_sdk_ask_input_layout);
    this.inputEditText = itemView.findViewById(R.id.crisp_sdk_ask_input_edittext);
    this.submitButton = itemView.findViewById(R.id.crisp_sdk_ask_input_button);

    applyTheme(itemView.getContext());
    setupListeners();

    step = AskStep.PICK;
  }

  private void setupListeners() {
    backButton.setOnClickListener(v -> resetToPick());

    inputEditText.addTextChangedListener(new TextWatcher() {

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) { }

      @Override
      public void afterTextChanged(Editable text) {
        // Comparing with the stored excerpt skips an edit when the text was set from that excerpt,
        // as bind does when it restores the draft.
        final String currentText = askData.getExcerpt();

        final String typedText = text.toString();
        if (!typedText.equals(currentText)) {
          askData.setExcerpt(typedText);

          ChatEventBus.getInstance().editMessage(messageId, askData, false);
        }
      }
    });

    inputEditText.setOnEditorActionListener((v, actionId, event) -> {
      if (actionId == EditorInfo.IME_ACTION_SEND) {
        submitInput();
        return true;
      }
      return false;
    });

    submitButton.setOnClickListener(view -> submitInput());
  }

  /**
   * Hides the choice list, then fills the panel from the current step, shows it, raises the
   * keyboard and reports the matching identity to the bus.
   */
  private void showInputStep() {
    choiceContainer.setVisibility(View.GONE);

    final Context context = itemView.getContext();
    final String title;
    final String hint;
    final int inputType;
    // Stays UNDECIDED for PICK, so opening the panel in that step reports no contact type.
    SessionState.Intent.Identity source = SessionState.Intent.Identity.UNDECIDED;
    // For example, ASK_PHONE gives the phone title and hint, a phone keypad and the PHONE
    // identity; PICK leaves the title and hint null.
    switch (step) {
      case ASK_EMAIL:
        title = ThemeStrings.getIdentityAskEmail(context);
        hint = ThemeStrings.getIdentityAskFieldEmail(context);
        inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        source = SessionState.Intent.Identity.EMAIL;
        break;
      case ASK_PHONE:
        title = ThemeStrings.getIdentityAskPhone(context);
        hint = ThemeStrings.getIdentityAskFieldPhone(context);
        inputType = InputType.TYPE_CLASS_PHONE;
        source = SessionState.Intent.Identity.PHONE;
        break;
      case PICK:
      default:
        title = null;
        hint = null;
        inputType = InputType.TYPE_CLASS_TEXT;
        break;
    }

    questionText.setText(title);
    inputEditText.setHint(hint);
    inputEditText.setInputType(inputType);

    content.setVisibility(View.VISIBLE);

    focusInput();

    ChatEventBus.getInstance().setIdentity(source);
  }

  private void resetToPick() {
    // Clears the selection and sends it, so a rebound row opens on the list again.
    askData.selectChoice((PickerField.PickerChoice) null);

    ChatEventBus.getInstance().editMessage(messageId, askData, false);

    step = AskStep.PICK;
    content.setVisibility(View.GONE);

    choiceContainer.setVisibility(View.VISIBLE);
    // Redraws the list now that nothing is selected.
    adapter.refresh();

    // Emptying the field fires the text watcher, which stores an empty excerpt and sends a second
    // edit, unless the excerpt was already empty.
    inputEditText.setText("");

    ChatEventBus.getInstance().setIdentity(SessionState.Intent.Identity.UNDECIDED);
  }

  /**
   * Text that fails the check for the current step is dropped with no message, and in PICK nothing
   * is sent.
   */
  private void submitInput() {
    final Editable editableText = inputEditText.getText();
    if (editableText == null) {
      return;
    }
    final String text = editableText.toString();

    switch (step) {
      case ASK_EMAIL:
        if (StringUtils.isEmail(text)) {
          ChatEventBus.getInstance().requestInputFocus();

          ChatEventBus.getInstance().submitEmail(text, null);
        }
        break;
      case ASK_PHONE:
        if (StringUtils.isPhone(text)) {
          ChatEventBus.getInstance().requestInputFocus();

          ChatEventBus.getInstance().submitPhone(text);
        }
        break;
      case PICK:
      default:
        // Do nothing
    }
  }

  /**
   * Runs from the constructor, before bind, so only theme data is used here, never askData.
   */
  @Override
  protected void applyTheme(@NonNull Context context) {
    super.applyTheme(context);

    renderMarkdown(bodyCard, textColor, textColor, titleText, ThemeStrings.getIdentityMainText(context));
    renderMarkdown(bodyCard, textColor, textColor, subtitleText, ThemeStrings.getIdentityAskText(context));

    final ThemeResources.ThemeColor color = ThemeResources.ThemeColor.getThemeColor();
    final int regularColor = color.getRegular(context);
    final int highlightColor = color.getShade100(context);
    final int panelColor = color.getShade900(context);
    final int reverseColor = color.getReverse(context);
    // Hint text takes a fixed resource colour rather than a theme shade.
    final int placeholderColor = context.getResources().getColor(R.color.crisp_sdk_textfield_placeholder);

    ColorStateList reverseColorState = ColorUtils.solidColorStateList(reverseColor);

    card.setCardBackgroundColor(regularColor);

    backButton.setBackgroundTintList(ColorUtils.solidColorStateList(panelColor));
    backButton.setIconTint(reverseColorState);

    questionText.setTextColor(reverseColor);
    questionText.setLinkTextColor(reverseColor);

    TextFieldTint.setCursorColor(inputLayout, regularColor);
    TextFieldTint.setSelectHandleColor(inputEditText, regularColor);
    inputEditText.setHighlightColor(highlightColor);
    inputEditText.setHintTextColor(placeholderColor);

    submitButton.setBackgroundTintList(ColorUtils.solidColorStateList(regularColor));
    submitButton.setIconTint(reverseColorState);
  }

  @Override
  void bind(@NonNull PickerField formMessage, long messageId) {
    final Context context = itemView.getContext();
    this.askData = formMessage;
    this.messageId = messageId;

    // A new adapter is made on every bind, so a recycled row shows only this message's choices.
    final List<PickerField.PickerChoice> choices = formMessage.getChoices();
    adapter = new ChoiceAdapter(choices, this);
    recyclerView.setAdapter(adapter);

    // The watcher sees this text equal to the excerpt and sends nothing; a null excerpt shows as
    // empty text, which differs from null, so an empty excerpt is stored and sent.
    inputEditText.setText(askData.getExcerpt());

    // A lone choice opens its input at once. Otherwise the first selected choice is reopened; with
    // Email and Phone where Phone is selected, the row binds straight into the phone input.
    if (choices.size() == 1) {
      onChoiceSelected(context, choices.get(0));
    } else {
      for (PickerField.PickerChoice choice : choices) {
        if (choice.isSelected()) {
          onChoiceSelected(context, choice);
          break;
        }
      }
    }
  }

  /**
   * Same flow as a tapped choice, but the choice comes from a contact type.
   */
  void onContactTypeSelected(@NonNull ChatSettings.VisitorIdentifier visitorIdentifier) {
    askData.selectByContactType(visitorIdentifier);

    ChatEventBus.getInstance().editMessage(messageId, askData, false);

    // The draft is cleared only when the step really changes, so picking the same type again keeps
    // the typed text; identifiers other than EMAIL and PHONE leave the step as it was.
    AskStep previousStep = step;
    switch (visitorIdentifier) {
      case EMAIL:
        step = AskStep.ASK_EMAIL;
        break;
      case PHONE:
        step = AskStep.ASK_PHONE;
        break;
      default:
        // Do nothing
    }
    if (previousStep != step) {
      inputEditText.setText("");
    }

    showInputStep();
  }

  /**
   * If the field already has focus, the keyboard opens now. Otherwise a one-shot listener opens it
   * once focus arrives and then removes itself.
   */
  @Override
  void focusInput() {
    if (inputEditText.isFocused()) {
      KeyboardUtils.showKeyboard(inputEditText);
    } else {
      inputEditText.setOnFocusChangeListener((view, hasFocus) -> {
        if (hasFocus) {
          inputEditText.setOnFocusChangeListener(null);
          KeyboardUtils.showKeyboard(inputEditText);
        }
      });
      inputEditText.requestFocus();
    }
  }

  @Override
  public void onChoiceSelected(@NonNull Context context, @NonNull PickerField.PickerChoice choice) {
    askData.selectChoice(choice);

    ChatEventBus.getInstance().editMessage(messageId, askData, false);

    // Matching is by label against the visitor identifier labels. Any other label keeps the
    // current step, and the panel still opens with that step's texts.
    if (ChatSettings.VisitorIdentifier.EMAIL.getLabel().equals(choice.getLabel())) {
      step = AskStep.ASK_EMAIL;
    } else if (ChatSettings.VisitorIdentifier.PHONE.getLabel().equals(choice.getLabel())) {
      step = AskStep.ASK_PHONE;
    }

    showInputStep();
  }

  private enum AskStep {
    PICK,
    ASK_EMAIL,
    ASK_PHONE,
  }

}
