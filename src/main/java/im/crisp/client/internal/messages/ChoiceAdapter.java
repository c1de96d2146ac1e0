/*
 * Feeds a list of picker choice buttons to a RecyclerView in one of two modes. In picker-message
 * mode the choices are read live from a PickerField and the adapter records the user's pick
 * itself. In system-message mode a fixed list is shown and click handling comes from the caller.
 * In picker mode the adapter is its own ChoiceListener: a first pick marks the field, rebinds
 * every row as answered and sends the edited field through ChatEventBus under the message id, and
 * then any link or frame action on the choice runs.
 */
package im.crisp.client.internal.messages;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.bus.ChatEventBus;
import im.crisp.client.internal.drawable.LinkOpener;
import im.crisp.client.internal.form.PickerField;
import im.crisp.client.internal.form.PickerField.PickerChoice;

import java.util.Collections;
import java.util.List;

public class ChoiceAdapter extends RecyclerView.Adapter<ChoiceHolder> implements ChoiceHolder.ChoiceListener {
    private enum Source {
        PICKER_MESSAGE, SYSTEM_MESSAGE
    }

    private final Source source;
    private final long messageId;
    private PickerField prompt;
    private boolean answered;
    private final List<PickerChoice> choices;
    private final ChoiceHolder.ChoiceListener listener;

    public ChoiceAdapter(PickerField prompt, long messageId) {
        // Picker message
        source = Source.PICKER_MESSAGE;
        // Holders created here report taps back to onChoiceSelected, which relies on prompt being
        // set, and only this constructor sets it.
        listener = this;

        this.messageId = messageId;
        this.prompt = prompt;
        // The prompt counts as answered if any choice is already selected, for example when an
        // answered message is rebound, so its rows start in the answered state.
        for (PickerChoice choice : prompt.getChoices()) {
            if (choice.isSelected()) {
                answered = true;
                break;
            }
        }
        // Picker mode never reads this list; its rows come from prompt.getChoices() at bind time,
        // so the count follows the field's current choices.
        this.choices = Collections.emptyList();
    }

    public ChoiceAdapter(List<PickerChoice> choices, ChoiceHolder.ChoiceListener listener) {
        // System message
        source = Source.SYSTEM_MESSAGE;
        this.listener = listener;
        this.choices = choices;
        this.messageId = -1;
        this.prompt = null;
        // System rows are always bound unanswered, so every choice stays checkable; refresh
        // rebinds them after the caller changes the list.
        this.answered = false;
    }

    @NonNull
    @Override
    public ChoiceHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final Context context = parent.getContext();
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.crisp_sdk_row_message_content_picker, parent, false);
        return new ChoiceHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull ChoiceHolder holder, int position) {
        switch (source) {
            case PICKER_MESSAGE -> holder.bind(prompt.getChoices().get(position), answered);
            case SYSTEM_MESSAGE -> holder.bind(choices.get(position), answered);
        }
    }

    @Override
    public int getItemCount() {
        return switch (source) {
            case PICKER_MESSAGE -> prompt.getChoices().size();
            case SYSTEM_MESSAGE -> choices.size();
        };
    }

    @Override
    public void onChoiceSelected(@NonNull Context context, @NonNull PickerChoice choice) {
        // A choice that is already selected skips the edit, so tapping the selected row, which
        // stays clickable after answering, only reruns its action.
        if (!prompt.isChoiceSelected(choice)) {
            // Select the new choice and update all choices
            prompt.selectChoice(choice);
            answered = true;
            // Rebinding with answered set to true disables every unselected row and leaves the
            // selected one as a plain clickable button.
            notifyDataSetChanged();
            // Dispatch the edit of the message
            ChatEventBus
                    .getInstance()
                    .editMessage(messageId, prompt);
        }

        PickerChoice.ChoiceAction action = choice.getAction();
        if (action != null) {
            String target = action.getTarget();
            switch (action.getType()) {
                case LINK -> LinkOpener.open(context, target);
                case FRAME -> ChatEventBus.getInstance()
                        .openPage(prompt.getText(), target);
            }
        }
    }

    public final void refresh() {
        // Only refreshes system messages
        if (source == Source.SYSTEM_MESSAGE) {
            notifyDataSetChanged();
        }
    }
}
