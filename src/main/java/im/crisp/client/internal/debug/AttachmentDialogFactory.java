package im.crisp.client.internal.debug;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;

import im.crisp.client.R;
import im.crisp.client.internal.drawable.ColorUtils;
import im.crisp.client.internal.util.ThemeResources;

/**
 * Builds the sheet where the visitor chooses what to attach.
 */
public final class AttachmentDialogFactory {

    /**
     * Only the static factory is used; this class is never instantiated.
     */
    private AttachmentDialogFactory() {
    }

    /**
     * The choice comes back as a fragment result on the manager the sheet is shown with.
     *
     * @return A new attachment sheet.
     */
    @NonNull
    public static BottomSheetDialogFragment create() {
        return new AttachmentDialogFragment();
    }

    /**
     * Sheet with the camera, photo or video, and file choices. Each choice sets the fragment
     * result, then closes the sheet; closing it otherwise sets no result.
     */
    public static final class AttachmentDialogFragment extends BottomSheetDialogFragment {

        /**
         * A listener must register on the same fragment manager under this exact key, or it never
         * receives the choice.
         */
        public static final String REQUEST_KEY = "im.crisp.client.internal.ui.fragment.dialog.AttachmentDialogFragment.ATTACHMENT_REQUEST_CODE";
        public static final String RESULT_EXTRA = "im.crisp.client.internal.ui.fragment.dialog.AttachmentDialogFragment.RESULT_EXTRA";

        /**
         * The three codes differ, so a listener tells the choices apart by the RESULT_EXTRA int
         * alone.
         */
        public static final int RESULT_CAMERA = -1; // Take a picture.
        public static final int RESULT_FILE = -2; // Pick a file of any type.
        public static final int RESULT_MEDIA = -3; // Pick a picture or a video.

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                                 @Nullable Bundle savedInstanceState) {
            // attachToRoot is false because the dialog adds the returned view itself.
            final View view = inflater.inflate(R.layout.crisp_sdk_fragment_dialog_attachment, container, false);
            final Context context = requireContext();
            // Icons and labels take the theme color.
            final ColorStateList color = ColorUtils.solidColorStateList(
                    ThemeResources.ThemeColor.getThemeColor().getRegular(context));
            // Each id must be a MaterialButton in the layout: another view type fails the inferred
            // cast, and a missing id fails at the first tint call.
            bindChoice(view.findViewById(R.id.crisp_sdk_attachment_camera), color, RESULT_CAMERA);
            bindChoice(view.findViewById(R.id.crisp_sdk_attachment_media), color, RESULT_MEDIA);
            bindChoice(view.findViewById(R.id.crisp_sdk_attachment_file), color, RESULT_FILE);
            return view;
        }

        private void bindChoice(@NonNull MaterialButton button, @NonNull ColorStateList color, int result) {
            button.setIconTint(color);
            button.setTextColor(color);
            button.setOnClickListener(v -> {
                final Bundle bundle = new Bundle();
                bundle.putInt(RESULT_EXTRA, result);
                // The result is set before dismiss, while the fragment is still attached to its
                // manager.
                getParentFragmentManager().setFragmentResult(REQUEST_KEY, bundle);
                dismiss();
            });
        }
    }
}
