/*
 * The title and question come from the game theme strings, and bind builds a fresh choice adapter
 * each time. onChoiceSelected starts or declines the game through the bus by matching the choice
 * value.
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
 * Picker row inviting the visitor to play the game: one choice starts it, the other declines it;
 * other values only refresh the list.
 */
final class GameInviteHolder extends BaseHolder {

  GameInviteHolder(@NonNull View itemView) {
    super(itemView);

    applyTheme(itemView.getContext());
  }

  @Override
  protected void applyTheme(@NonNull Context context) {
    super.applyTheme(context);

    renderMarkdown(bodyCard, textColor, textColor, titleText, ThemeStrings.getGameMainText(context));
    renderMarkdown(bodyCard, textColor, textColor, subtitleText, ThemeStrings.getGameAskText(context));
  }

  @Override
  void bind(@NonNull PickerField formMessage, long messageId) {
    // The message id is not used; this row sends no message edits.
    final List<PickerField.PickerChoice> choices = formMessage.getChoices();

    adapter = new ChoiceAdapter(choices, this);
    recyclerView.setAdapter(adapter);
  }

  @Override
  public void onChoiceSelected(@NonNull Context context, @NonNull PickerField.PickerChoice choice) {
    final String choiceValue = choice.getValue();

    // Matches on the choice value, not its label, against the pick values of the two game intents.
    if (SessionState.Intent.Game.getPickValue(SessionState.Intent.Game.POSSIBLE).equals(choiceValue)) {
      ChatEventBus.getInstance().playGame();
    } else if (SessionState.Intent.Game.getPickValue(SessionState.Intent.Game.ALREADY_PLAYED_OR_DECLINED)
        .equals(choiceValue)) {
      ChatEventBus.getInstance().declineGame();
    }

    // Runs after any choice, including values that match neither intent.
    adapter.refresh();
  }

}
