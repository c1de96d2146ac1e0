package im.crisp.client.internal.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textview.MaterialTextView;

import im.crisp.client.R;
import im.crisp.client.internal.bus.ChatEventBus;
import im.crisp.client.internal.dto.ContactChannels.Channel;
import im.crisp.client.internal.util.ThemeResources.ThemeStrings;

import java.util.List;

/**
 * Shows one row per contact channel, in list order; tapping a row opens the channel and closes
 * the list.
 */
public final class ChannelsAdapter extends RecyclerView.Adapter<ChannelsAdapter.ChannelViewHolder> {

    private final List<Channel> channels;

    public ChannelsAdapter(@NonNull List<Channel> channels) {
        // Kept by reference; the list is fixed for the life of the channels screen.
        this.channels = channels;
    }

    @NonNull
    @Override
    public ChannelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.crisp_sdk_row_channel, parent, false);
        return new ChannelViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChannelViewHolder holder, int position) {
        // position comes from getItemCount, so the list must not shrink while the rows are shown.
        holder.bind(channels.get(position));
    }

    @Override
    public int getItemCount() {
        // An empty list shows no rows.
        return channels.size();
    }

    /**
     * Static, so a holder keeps no reference to the adapter.
     */
    static final class ChannelViewHolder extends RecyclerView.ViewHolder {

        private final AppCompatImageView icon;
        private final MaterialTextView label;

        ChannelViewHolder(@NonNull View view) {
            super(view);
            // These ids must exist in crisp_sdk_row_channel, or bind fails on the first row.
            icon = view.findViewById(R.id.crisp_sdk_channel_icon);
            label = view.findViewById(R.id.crisp_sdk_channel_label);
        }

        void bind(@NonNull Channel channel) {
            final Context context = itemView.getContext();
            // 0 means the channel has no icon; the row then shows none rather than a stale one.
            final int iconResId = channel.getIconResId(context);
            if (iconResId != 0) {
                icon.setImageResource(iconResId);
            } else {
                icon.setImageDrawable(null);
            }
            // The label is resolved for each bind with the row's context, then wrapped in the
            // themed continue string.
            label.setText(ThemeStrings.getOngoingChannelContinue(context, channel.getLabel(context)));
            // The listener is replaced on every bind, so a recycled row opens its current channel.
            itemView.setOnClickListener(v -> {
                channel.open(v.getContext());
                // Same request as a tap on the overlay around the list.
                ChatEventBus.getInstance().closeChannels();
            });
        }
    }
}
