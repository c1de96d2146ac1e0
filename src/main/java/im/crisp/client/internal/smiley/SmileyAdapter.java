/*
 * Feeds a list of ChatAction items to a RecyclerView, inflating one smiley row per item and
 * passing the item at each position to SmileyViewHolder.bind.
 */
package im.crisp.client.internal.smiley;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.action.ChatAction;

import java.util.List;

public final class SmileyAdapter extends RecyclerView.Adapter<SmileyViewHolder> {

    /**
     * The list is kept as passed in, so the caller must notify the adapter after changing it.
     */
    private final List<ChatAction> smileys;

    public SmileyAdapter(@NonNull List<ChatAction> smileys) {
        this.smileys = smileys;
    }

    @NonNull
    @Override
    public SmileyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.crisp_sdk_row_smiley, parent, false);
        return new SmileyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SmileyViewHolder holder, int position) {
        holder.bind(smileys.get(position));
    }

    @Override
    public int getItemCount() {
        return smileys.size();
    }
}
