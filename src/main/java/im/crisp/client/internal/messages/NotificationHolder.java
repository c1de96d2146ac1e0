package im.crisp.client.internal.messages;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import im.crisp.client.R;
import im.crisp.client.internal.bus.ChatEventBus;
import im.crisp.client.internal.form.PickerField;

import java.util.List;

/**
 * Picker-style row that shows fixed notification text, with choices that close the chat or mark
 * the session as replied.
 */
final class NotificationHolder extends BaseHolder {

    NotificationHolder(@NonNull View itemView) {
        super(itemView);
        initViews(itemView.getContext());
    }

    @Override
    protected void initViews(@NonNull Context context) {
        super.initViews(context);

        // The text is set once from string resources when the holder is created, not on every
        // bind.
        renderMarkdown(card, padding, padding, mainText, context.getString(R.string.crisp_sdk_chat_chat_message_text_notification_main));

        renderMarkdown(card, padding, padding, askText, context.getString(R.string.crisp_sdk_chat_chat_message_text_notification_ask));
    }

    @Override
    void bindContent(@NonNull PickerField subject, long id) {
        // The id is unused. A new adapter is built on every bind, so choices always follow the
        // latest subject.
        final List<PickerField.PickerChoice> choices = subject.getChoices();
        choiceAdapter = new ChoiceAdapter(choices, this);
        choicesView.setAdapter(choiceAdapter);
    }

    @Override
    public void onActionSelected(@NonNull Context context, @NonNull PickerField.PickerChoice choice) {
        final String value = choice.getValue();

        // Choice values other than "ok" and "nothanks" only refresh the choice list.
        if ("ok".equals(value)) {
            ChatEventBus.getInstance().notifyClosed();
        } else if ("nothanks".equals(value)) {
            ChatEventBus.getInstance().markSessionReplied();
        }

        choiceAdapter.refresh();
    }

}
