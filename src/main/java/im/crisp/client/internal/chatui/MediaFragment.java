package im.crisp.client.internal.chatui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.button.MaterialButton;

import im.crisp.client.R;
import im.crisp.client.internal.bus.ChatEventBus;
import im.crisp.client.internal.ui.views.CrispSegmentedButton;
import im.crisp.client.internal.util.ThemeResources.ThemeColor;
import im.crisp.client.internal.util.ThemeResources.ThemeStrings;

/**
 * The screen in the SDK that displays media options available to the visitor,
 * including smileys and GIFs.
 * <p>
 * This fragment provides a segmented toggle to switch between smileys and GIF
 * content, delegating the actual rendering to child fragments.
 * </p>
 */
public final class MediaFragment extends BaseFragment {

    // Toggle button selector for switching between smileys and GIFs
    private CrispSegmentedButton toggleButton;

    // Toggle option for smileys
    private MaterialButton smileysButton;

    // Toggle option for GIFs
    private MaterialButton gifsButton;

    // Container for the SmileysFragment
    private FrameLayout smileysContainer;

    // Container for the GifsFragment
    private FrameLayout gifsContainer;

    // Depicts the user's currently selected tab
    private MediaTab selectedTab = MediaTab.SMILEYS;

    /**
     * {@inheritDoc}
     */
    @NonNull
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        // Initialize UI components
        toggleButton = view.findViewById(R.id.crisp_sdk_media_toggle_button);
        smileysButton = view.findViewById(R.id.crisp_sdk_media_smileys_button);
        gifsButton = view.findViewById(R.id.crisp_sdk_media_gifs_button);
        smileysContainer = view.findViewById(R.id.crisp_sdk_fragment_smileys_placeholder);
        gifsContainer = view.findViewById(R.id.crisp_sdk_fragment_gifs_placeholder);

        // Child fragments are added only on a fresh start; after recreation the child fragment
        // manager restores them itself, so adding again would stack duplicate smileys and GIF
        // fragments in the same containers.
        if (savedInstanceState == null) {
            // Load child fragments
            addChildFragments();
        }

        // Select the smileys toggle by default
        toggleButton.check(R.id.crisp_sdk_media_smileys_button);

        // Update placeholders to show correct fragment
        updatePlaceholderVisibility();

        styleButtons(requireContext());
        // The listener is attached after the initial check call, so that programmatic check does
        // not reach the listener.
        setupToggleListener();
        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHide() {
        ChatEventBus.getInstance().notifyMediaToggled(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @LayoutRes
    protected int getLayoutId() {
        return R.layout.crisp_sdk_fragment_media;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setupToggleListener() {
        super.setupToggleListener();
        // Checked ids other than the two known buttons leave selectedTab unchanged, and the
        // visibility update then reapplies the current tab.
        toggleButton.setOnButtonCheckedListener(checkedId -> {
            if (checkedId == R.id.crisp_sdk_media_smileys_button) {
                selectedTab = MediaTab.SMILEYS;
            } else if (checkedId == R.id.crisp_sdk_media_gifs_button) {
                selectedTab = MediaTab.GIFS;
            }
            updatePlaceholderVisibility();
        });
    }

    /**
     * Adds the {@link SmileysFragment} and {@link GifsFragment} as child fragments
     * inside their respective {@link FrameLayout} containers.
     */
    private void addChildFragments() {
        final FragmentManager manager = getChildFragmentManager();
        final FragmentTransaction transaction = manager.beginTransaction();
        // Each fragment goes into its own container, and switching tabs only toggles container
        // visibility, so both children stay alive and keep their state while hidden.
        transaction.add(R.id.crisp_sdk_fragment_smileys_placeholder, new SmileysFragment());
        transaction.add(R.id.crisp_sdk_fragment_gifs_placeholder, new GifsFragment());
        transaction.commit();
    }

    /**
     * Applies theme-based styling to the content and buttons based on the provided context.
     *
     * @param context The context used to retrieve themed colors and labels.
     */
    private void styleButtons(@NonNull final Context context) {
        final ColorStateList backgroundColor = ThemeColor.getSegmentedMediaBackgroundColor(context);
        final ColorStateList textColor = ThemeColor.getSegmentedMediaTextColor(context);

        // Both buttons share one background and one text color list, so the checked and unchecked
        // states look the same on either tab.
        smileysButton.setBackgroundTintList(backgroundColor);
        smileysButton.setTextColor(textColor);
        smileysButton.setText(ThemeStrings.getSmileysPickerLabel(context));

        gifsButton.setBackgroundTintList(backgroundColor);
        gifsButton.setTextColor(textColor);
        gifsButton.setText(ThemeStrings.getGifsPickerLabel(context));
    }

    /**
     * Updates the visibility of the two media containers depending on which tab is selected.
     * Only one container is visible at a time. If an invalid tab is selected, nothing happens.
     */
    private void updatePlaceholderVisibility() {
        switch (selectedTab) {
            case SMILEYS:
                // The outgoing container is hidden before the incoming one is shown, so the two
                // are never visible together.
                gifsContainer.setVisibility(View.GONE);
                smileysContainer.setVisibility(View.VISIBLE);
                break;

            case GIFS:
                smileysContainer.setVisibility(View.GONE);
                gifsContainer.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Enum representing the available tabs.
     */
    private enum MediaTab {
        SMILEYS,
        GIFS
    }
}
