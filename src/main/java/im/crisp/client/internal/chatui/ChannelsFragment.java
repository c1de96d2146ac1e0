/*
 * Shows the contact channels in a list over a tappable overlay, animated in and out by a
 * scale-and-fade transition. The channel list given to the constructor is wrapped in an adapter
 * when the fragment attaches. The view built later plugs that adapter into the recycler and sends
 * overlay taps to the shared event bus. onAttach runs before onCreateView, so the recycler always
 * gets a non-null adapter.
 */
package im.crisp.client.internal.chatui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.adapter.ChannelsAdapter;
import im.crisp.client.internal.bus.ChatEventBus;
import im.crisp.client.internal.dto.ContactChannels.Channel;
import im.crisp.client.internal.transition.ScaleFadeTransition;

import java.util.Collections;
import java.util.List;

public final class ChannelsFragment extends Fragment {

    /**
     * The no-argument constructor sets this to an empty list, so a fragment the system recreates
     * through that constructor shows no channels.
     */
    private final List<Channel> channels;
    private ChannelsAdapter adapter;
    private FrameLayout overlay;

    public ChannelsFragment() {
        this.channels = Collections.emptyList();
    }

    public ChannelsFragment(@NonNull List<Channel> channels) {
        this.channels = channels;
    }

    /**
     * Call this only after onCreateView has looked up the overlay, because the field is null until
     * then.
     */
    private void bindOverlayClick() {
        // Tapping the overlay asks the shared event bus to close the channels rather than popping
        // this fragment directly.
        overlay.setOnClickListener(view -> {
            ChatEventBus.getInstance().closeChannels();
        });
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The adapter is built here so that it exists before onCreateView sets it on the recycler.
        adapter = new ChannelsAdapter(channels);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A single instance serves as both the enter and the exit transition.
        ScaleFadeTransition scaleFadeTransition = new ScaleFadeTransition();
        setEnterTransition(scaleFadeTransition);
        setExitTransition(scaleFadeTransition);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crisp_sdk_fragment_channels, container, false);
        overlay = view.findViewById(R.id.crisp_sdk_channels_overlay);
        RecyclerView recyclerView = view.findViewById(R.id.crisp_sdk_channels_recycler);
        recyclerView.setAdapter(adapter);
        bindOverlayClick();
        return view;
    }
}
