/*
 * Binds a notification prompt row. Its title and subtitle come from fixed string resources
 * rendered at construction. bind only installs a ChoiceAdapter over the picker's choices, and
 * choosing OK or no-thanks posts the matching ChatEventBus event before the choices refresh.
 */
package im.crisp.client.internal.messages;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import im.crisp.client.R;
import im.crisp.client.internal.bus.ChatEventBus;
import im.crisp.client.internal.form.PickerField;

import java.util.List;

/**
 * Picker-style row that shows fixed notification text, with choices that request the notification
 * permission or mark the session as replied.
 */
final class NotificationHolder extends BaseHolder {

    NotificationHolder(@NonNull View itemView) {
        super(itemView);
        applyTheme(itemView.getContext());
    }

    @Override
    protected void applyTheme(@NonNull Context context) {
        super.applyTheme(context);

        // These texts are the same for every message, so they are rendered once here rather than
        // in bind.
        renderMarkdown(bodyCard, textColor, textColor, titleText, context.getString(R.string.crisp_sdk_chat_chat_message_text_notification_main));

        renderMarkdown(bodyCard, textColor, textColor, subtitleText, context.getString(R.string.crisp_sdk_chat_chat_message_text_notification_ask));
    }

    @Override
    void bind(@NonNull PickerField subject, long id) {
        final List<PickerField.PickerChoice> choices = subject.getChoices();
        // The id is not used; each bind replaces the previous adapter.
        adapter = new ChoiceAdapter(choices, this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onChoiceSelected(@NonNull Context context, @NonNull PickerField.PickerChoice choice) {
        final String value = choice.getValue();

        // Any other choice value only refreshes the list.
        if (PickerField.PICK_OK.equals(value)) {
            ChatEventBus.getInstance().requestNotificationPermission();
        } else if (PickerField.PICK_NO_THANKS.equals(value)) {
            ChatEventBus.getInstance().markNotificationPermissionReplied();
        }

        adapter.refresh();
    }

}
