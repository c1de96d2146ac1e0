package im.crisp.client.internal.messages;

import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;

import java.util.Date;

/**
 * Header row above each day of messages.
 */
final class DateHolder extends RecyclerView.ViewHolder {

    private final TextView dateText;

    DateHolder(@NonNull View itemView) {
        super(itemView);
        dateText = itemView.findViewById(R.id.crisp_sdk_message_date_text);
    }

    /**
     * The date is that of the day's first message. Days of the last week read relative, like
     * "Today" or "Yesterday", older days as a localized date.
     */
    void bind(@NonNull Date date) {
        // A resolution of one day makes spans under a day read as "Today", never as hours. Older
        // dates show abbreviated month names; future dates read relative too.
        dateText.setText(DateUtils.getRelativeTimeSpanString(
                date.getTime(),
                System.currentTimeMillis(),
                DateUtils.DAY_IN_MILLIS,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));
    }
}
