/*
 * The title and subtitle come from the theme's feedback strings and are set once, because
 * applyTheme runs in the constructor. bind only swaps in a new adapter built from the picker's
 * choices. A tapped choice is checked against the rate and ignore pick values and sent on to the
 * chat event bus.
 */
package im.crisp.client.internal.messages;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import java.util.List;

import im.crisp.client.internal.bus.ChatEventBus;
import im.crisp.client.internal.data.SessionState;
import im.crisp.client.internal.form.PickerField;
import im.crisp.client.internal.util.ThemeResources.ThemeStrings;

/**
 * Picker row asking for a rating of the conversation: one choice opens the rating, the other
 * ignores it; other values only refresh the list.
 */
final class FeedbackHolder extends BaseHolder {

  FeedbackHolder(@NonNull View itemView) {
    super(itemView);

    applyTheme(itemView.getContext());
  }

  @Override
  protected void applyTheme(@NonNull Context context) {
    super.applyTheme(context);

    renderMarkdown(bodyCard, textColor, textColor, titleText, ThemeStrings.getFeedbackMainText(context));
    renderMarkdown(bodyCard, textColor, textColor, subtitleText, ThemeStrings.getFeedbackAskText(context));
  }

  @Override
  void bind(@NonNull PickerField formMessage, long messageId) {
    final List<PickerField.PickerChoice> choices = formMessage.getChoices();

    adapter = new ChoiceAdapter(choices, this);
    recyclerView.setAdapter(adapter);
  }

  @Override
  public void onChoiceSelected(@NonNull Context context, @NonNull PickerField.PickerChoice choice) {
    final String choiceValue = choice.getValue();

    // A null choice value matches neither branch, because it is only the argument of equals.
    if (SessionState.Intent.Feedback.getPickValue(SessionState.Intent.Feedback.RATE).equals(choiceValue)) {
      ChatEventBus.getInstance().rateSession();
    } else if (SessionState.Intent.Feedback.getPickValue(SessionState.Intent.Feedback.IGNORE)
        .equals(choiceValue)) {
      ChatEventBus.getInstance().ignoreFeedback();
    }

    // The adapter here is the one that bind created, and the choices reach this listener through
    // it.
    adapter.refresh();
  }

}
