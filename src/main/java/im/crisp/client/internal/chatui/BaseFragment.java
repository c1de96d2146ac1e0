package im.crisp.client.internal.chatui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Base of the panels that open over the chat from a compose toggle. The subclass names its layout
 * and says how the panel is hidden; a back press hides it the same way.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Back closes the panel through {@link #onHide()}, so the toggle that opened it is reset by
     * the same path as any other close.
     */
    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        // Created enabled, so it takes back presses as soon as it is added.
        @Override
        public void handleOnBackPressed() {
            // The subclass decides how the panel goes away. Nothing is removed here.
            onHide();
        }
    };

    /**
     * {@inheritDoc}
     */
    @NonNull
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The container is passed only for layout params. The fragment manager adds the view
        // itself. Overrides call super to get this view.
        return inflater.inflate(getLayoutId(), container, false);
    }

    /**
     * Called when the panel is asked to close.
     */
    protected abstract void onHide();

    /**
     * @return The layout inflated by {@link #onCreateView}.
     */
    @LayoutRes
    protected abstract int getLayoutId();

    /**
     * Binds the back press to {@link #onHide()}. Subclasses call it once their views are bound and
     * add their own listeners after the super call.
     */
    protected void setupToggleListener() {
        // Tied to the view's lifecycle, so the callback is dropped with the view and only handles
        // back while the panel is at least started.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), backCallback);
    }
}
