/*
 * Shows the smiley choices from ChatAction.getList() in a centered flexbox grid; the adapter is
 * built once on attach and handed to the recycler whenever the view is created.
 */
package im.crisp.client.internal.chatui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;

import im.crisp.client.R;
import im.crisp.client.internal.action.ChatAction;
import im.crisp.client.internal.smiley.SmileyAdapter;

/**
 * The screen in the SDK that displays a grid of smileys for the visitor
 * to select.
 */
public final class SmileysFragment extends Fragment {

    // Smiley emoji adapter
    private SmileyAdapter adapter;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttach(@NonNull final Context context) {
        super.onAttach(context);
        // Created on attach rather than per view, so the same adapter is reused if the view is
        // recreated while the fragment stays attached.
        adapter = new SmileyAdapter(ChatAction.getList());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.crisp_sdk_fragment_smileys, container, false);
        final RecyclerView smileysRecycler = view.findViewById(R.id.crisp_sdk_smileys_recycler);
        // The layout must declare a FlexboxLayoutManager on this recycler; any other manager
        // throws ClassCastException here, and none fails on the next line.
        FlexboxLayoutManager layoutManager = (FlexboxLayoutManager) smileysRecycler.getLayoutManager();
        // Centering each flex line keeps a partly filled last row of smileys in the middle instead
        // of at the start.
        layoutManager.setJustifyContent(JustifyContent.CENTER);
        smileysRecycler.setAdapter(adapter);
        return view;
    }
}
