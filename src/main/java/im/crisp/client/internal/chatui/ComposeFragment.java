/*
 * Runs the chat compose bar: the text field with send button, the smiley and feedback check boxes,
 * the attachment picker with its upload progress, and the branding link. onCreateView binds the
 * views, installs listeners and the theme from cached settings, restores any pending upload state,
 * and registers the camera launcher. chatListener is subscribed to ChatEventBus only between
 * onResume and onPause, and it re-themes or re-enables the controls as settings, sessions and
 * messages change. An attachment goes from the dialog result to a camera or file pick, then
 * startUpload asks the bus for an upload URL, onUploadUrl checks quota and size and starts a
 * FileUploadTask, and onSuccess or onError sends the file message and clears the cached upload.
 * The cached upload, uploadTask, pendingMessage and suppressCheckEvents are the state shared
 * across these steps.
 */
package im.crisp.client.internal.chatui;

import android.Manifest;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import im.crisp.client.R;
import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.action.ChatAction;
import im.crisp.client.internal.bus.ChatEventBus;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.contract.CameraCaptureContract;
import im.crisp.client.internal.contract.FilePickContract;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.ChatSettings;
import im.crisp.client.internal.debug.AttachmentDialogFactory;
import im.crisp.client.internal.dto.ContactChannels;
import im.crisp.client.internal.drawable.ColorUtils;
import im.crisp.client.internal.drawable.AppExecutors;
import im.crisp.client.internal.drawable.FragmentUtils;
import im.crisp.client.internal.drawable.KeyboardUtils;
import im.crisp.client.internal.drawable.LinkOpener;
import im.crisp.client.internal.drawable.PermissionManager;
import im.crisp.client.internal.event.AnimationsListedEvent;
import im.crisp.client.internal.event.ArticleSearchEvent;
import im.crisp.client.internal.event.ArticleSuggestEvent;
import im.crisp.client.internal.event.UploadUrlEvent;
import im.crisp.client.internal.form.AnimationMessage;
import im.crisp.client.internal.form.FileMessage;
import im.crisp.client.internal.form.TextMessage;
import im.crisp.client.internal.network.FileUploadTask;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.network.events.outbound.BucketUrlUploadGenerateEvent;
import im.crisp.client.internal.theme.Extension;
import im.crisp.client.internal.util.BundleUtils;
import im.crisp.client.internal.util.DebouncedTextWatcher;
import im.crisp.client.internal.util.DeviceUtils;
import im.crisp.client.internal.util.StringUtils;
import im.crisp.client.internal.util.TextFieldTint;
import im.crisp.client.internal.util.ThemeResources;

import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;

/**
 * Acts as the FileUploadTask.Callback for the task started in onUploadUrl. onSuccess and onError
 * post their progress-bar reset through AppExecutors.postToMain and re-check that the fragment is
 * active before touching any view.
 */
public final class ComposeFragment extends Fragment implements FileUploadTask.Callback {

    // Languages supported by the branding page; the first one is the fallback.
    private static final List<String> SUPPORTED_LANGUAGES = Arrays.asList("en", "fr", "de", "es", "fi","nl", "pt", "tr", "pl", "ru", "zh");

    /**
     * Codes passed to showAttachmentError, which picks a snackbar text for each one; ERROR_ACCESS
     * has no case of its own there and gets the default access text, as does any value outside
     * these seven.
     */
    private static final int ERROR_CANCELLED = 0; // Upload was cancelled.
    private static final int ERROR_LAUNCH = 1; // Intent launch error.
    private static final int ERROR_ACCESS = 2; // Data access error.
    private static final int ERROR_LIMIT = 3; // Attachment limit quota has been reached.
    private static final int ERROR_SIZE = 4; // Attachment size exceeds limit.
    private static final int ERROR_UPLOAD = 5; // Upload failed.
    private static final int ERROR_SEND = 6; // Message could not be sent.

    /**
     * View references are assigned in onCreateView and stay null before it runs, so every method
     * that touches them needs a created view.
     */
    private LinearLayout rootLayout;
    private View divider;
    private TextInputLayout inputLayout;
    private TextInputEditText inputField;
    private MaterialButton sendButton;
    private MaterialCheckBox smileyCheckBox;
    private LinearLayout attachmentLayout;
    private Button attachmentButton;
    private LinearLayout attachmentProgressLayout;
    private CircularProgressIndicator progressIndicator;
    private TextView progressText;
    private MaterialCheckBox feedbackCheckBox;
    private Button brandingButton;

    /**
     * Created by the first bindListeners call only; later calls just update its send flag, so the
     * field never gets a second watcher.
     */
    private DebouncedTextWatcher textWatcher;

    // Last message sent from the input field.
    private ChatMessage pendingMessage;

    /**
     * Assigned in onCreateView rather than in a field initializer, so that a recreated fragment
     * can hand the URI saved by onSaveInstanceState to the new CameraCaptureContract.
     */
    private ActivityResultLauncher<Uri> cameraLauncher;

    /**
     * Handler for file picker.
     */
    private final ActivityResultLauncher<Integer> filePickLauncher = registerForActivityResult(
            new FilePickContract(),
            this::handleFileResult);

    /**
     * Handler for attachment dialog selection.
     */
    private final FragmentResultListener attachmentResultListener = (requestKey, result) -> {
        // Only the camera, media and file results are handled; any other value from the dialog is
        // ignored.
        switch (result.getInt(AttachmentDialogFactory.AttachmentDialogFragment.RESULT_EXTRA)) {
            case AttachmentDialogFactory.AttachmentDialogFragment.RESULT_CAMERA:
                // The camera branch calls requireContext, which throws once the fragment is
                // detached, so it runs only while the fragment is active.
                if (FragmentUtils.isFragmentActive(this)) {
                    Context context = requireContext();
                    PermissionManager permissionManager = PermissionManager.getInstance();
                    // When hasManifestPermission returns true, the CAMERA permission is requested
                    // first with a themed rationale, and the camera opens only from the result
                    // callback. Otherwise the camera is launched straight away.
                    if (permissionManager.hasManifestPermission(context, Manifest.permission.CAMERA)) {
                        permissionManager.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                                getString(R.string.crisp_sdk_permission_camera_title, DeviceUtils.getAppName(context)),
                                getString(R.string.crisp_sdk_permission_camera_why),
                                ThemeResources.ThemeColor.getThemeColor().getRegular(context),
                                results -> {
                                    // Fire only if granted was explicitly true.
                                    if (Boolean.TRUE.equals(results.get(Manifest.permission.CAMERA))) {
                                        launchCamera();
                                    }
                                });
                    } else {
                        launchCamera();
                    }
                }
                break;
            case AttachmentDialogFactory.AttachmentDialogFragment.RESULT_MEDIA:
                // Both picker modes share filePickLauncher, so media and file picks alike end in
                // handleFileResult and then startUpload with camera set to false.
                filePickLauncher.launch(FilePickContract.PICK_MEDIA);
                break;
            case AttachmentDialogFactory.AttachmentDialogFragment.RESULT_FILE:
                filePickLauncher.launch(FilePickContract.PICK_FILE);
                break;
        }
    };

    /**
     * Callback for configuration and refresh events.
     */
    private final ChatEventBus.ChatEventListener chatListener = new ChatEventBus.ChatEventListener() {
        // Handlers that touch views post their work to the main thread and re-check
        // isFragmentActive inside the runnable, because the fragment can stop between the post and
        // its run. A settings update re-runs applyTheme and bindListeners with the new event, so
        // the theme and send flag follow fresh settings, not the cache.
        @Override
        public void onSettingsUpdated(@NonNull SettingsEvent event) {
            AppExecutors.postToMain(() -> {
                if (FragmentUtils.isFragmentActive(ComposeFragment.this)) {
                    applyTheme(event);
                    bindListeners(event);
                }
            });
        }

        @Override
        public void onSessionJoined(@NonNull SessionJoinedEvent event) {
            AppExecutors.postToMain(() -> {
                if (FragmentUtils.isFragmentActive(ComposeFragment.this)) {
                    Context context = requireContext();
                    // The event carries only the session, so settings are read from the cache;
                    // refreshControls then updates the enabled state, the draft and the feedback
                    // box visibility.
                    ChatCache cache = ChatCache.init(context);
                    SettingsEvent settings = cache.getSettings();
                    refreshControls(settings, event);
                }
            });
        }

        @Override
        public void onMessageAdded(@NonNull ChatMessage message) {
            AppExecutors.postToMain(() -> {
                if (FragmentUtils.isFragmentActive(ComposeFragment.this)) {
                    Context context = requireContext();
                    ChatCache cache = ChatCache.init(context);
                    // Added, received and updated messages all recompute the enabled state because
                    // hasInvalidMessage reads the cached messages. For example, a new message with
                    // an unfilled required field disables and fades the whole bar until it becomes
                    // valid.
                    setInputsEnabled(isInputEnabled(cache.getSettings(), cache.getSession()));
                }
            });
        }

        @Override
        public void onMessageReceived(@NonNull ChatMessage message) {
            AppExecutors.postToMain(() -> {
                if (FragmentUtils.isFragmentActive(ComposeFragment.this)) {
                    Context context = requireContext();
                    ChatCache cache = ChatCache.init(context);
                    setInputsEnabled(isInputEnabled(cache.getSettings(), cache.getSession()));
                }
            });
        }

        @Override
        public void onMessageUpdated(@NonNull ChatMessage message) {
            AppExecutors.postToMain(() -> {
                if (FragmentUtils.isFragmentActive(ComposeFragment.this)) {
                    Context context = requireContext();
                    ChatCache cache = ChatCache.init(context);
                    setInputsEnabled(isInputEnabled(cache.getSettings(), cache.getSession()));
                }
            });
        }

        @Override
        public void onMessageSent(@NonNull ChatMessage message) {
            // The bus adds the visitor's own messages through this event, while received and
            // system messages come through onMessageAdded.
            AppExecutors.postToMain(() -> {
                // Clear the input if this is the message sent from it.
                if (FragmentUtils.isFragmentActive(ComposeFragment.this) && message.equals(pendingMessage)) {
                    pendingMessage = null;
                    inputField.setText(null);
                }
            });
        }

        @Override
        public void onUploadUrl(@NonNull UploadUrlEvent event) {
            // Unlike the other handlers, the checks, cache updates and task start here run
            // directly on the calling thread; only the view changes are posted to the main thread.
            if (FragmentUtils.isFragmentActive(ComposeFragment.this)) {
                Context context = requireContext();
                ChatCache cache = ChatCache.init(context);
                // Check in case upload is gone.
                BucketUrlUploadGenerateEvent upload = cache.getUpload();
                // The id must match the cached upload, so a URL event for an upload that was
                // cleared or replaced is ignored.
                if (upload != null && upload.getId().equals(event.getUploadId())) {
                    int limit = event.getSizeLimit();
                    int size = upload.getSize();
                    // Integer division, so a limit of 5,500,000 bytes is logged as 5MB.
                    Crisp.log(Logger.Level.DEBUG, "UPLOAD", '(' +
                            "limit: " + (limit / 1000 / 1000) + "MB" +
                            ", resource: " + event.getResourceUrl() +
                            ", signed: " + event.getSignedUrl() +
                            ')');
                    // A missing signed URL is reported as the attachment quota being reached.
                    // Clearing the cached upload afterwards lets a new attachment start.
                    if (!event.hasSignedUrl()) {
                        AppExecutors.postToMain(() -> {
                            if (FragmentUtils.isFragmentActive(ComposeFragment.this)) {
                                setAttachmentProgress(false, false);
                                showAttachmentError(ERROR_LIMIT);
                            }
                        });
                        cache.clearUpload();
                    } else if (size > limit) {
                        AppExecutors.postToMain(() -> {
                            if (FragmentUtils.isFragmentActive(ComposeFragment.this)) {
                                setAttachmentProgress(false, false);
                                showAttachmentError(ERROR_SIZE);
                            }
                        });
                        cache.clearUpload();
                    } else if (cache.setUploadUrl(upload, event.getResourceUrl())) {
                        AppExecutors.postToMain(() -> {
                            if (FragmentUtils.isFragmentActive(ComposeFragment.this)) {
                                setAttachmentProgress(true, true);
                            }
                        });
                        // The task is kept in uploadTask so that onStop can cancel it; this
                        // fragment receives its onSuccess or onError callback.
                        uploadTask = new FileUploadTask(
                                context,
                                upload.getUri(),
                                event.getSignedUrl(),
                                upload.getMimeType(),
                                size,
                                ComposeFragment.this);
                        uploadTask.execute();
                    } else {
                        // When setUploadUrl returns false, the upload is dropped with an access
                        // error.
                        AppExecutors.postToMain(() -> {
                            if (FragmentUtils.isFragmentActive(ComposeFragment.this)) {
                                setAttachmentProgress(false, false);
                                showAccessError();
                            }
                        });
                        cache.clearUpload();
                    }
                }
            }
        }

        @Override
        public void onMediaToggled(boolean open) {
            // Only a close event touches the box, and it always leaves it unchecked.
            if (!open) {
                AppExecutors.postToMain(() -> {
                    if (FragmentUtils.isFragmentActive(ComposeFragment.this)) {
                        setSmileyChecked(false);
                    }
                });
            }
        }

        @Override
        public void onAction(@NonNull ChatAction action) {
            AppExecutors.postToMain(() -> {
                if (FragmentUtils.isFragmentActive(ComposeFragment.this)) {
                    // The action text is padded with a space on each side and replaces the current
                    // selection. With the caret at 3 and nothing selected, start and end are both
                    // 3, so it is inserted there. The smiley box is then unchecked without a bus
                    // notification.
                    String text = ' ' + action.toText() + ' ';
                    int caret = inputField.getSelectionStart();
                    int selection = inputField.getSelectionEnd();
                    Editable editable = inputField.getText();
                    editable.replace(caret, selection, text);
                    setSmileyChecked(false);
                }
            });
        }

        @Override
        public void onAnimation(AnimationMessage animationMessage) {
            AppExecutors.postToMain(() -> {
                if (FragmentUtils.isFragmentActive(ComposeFragment.this)) {
                    // A sent animation closes the smiley state the same way an action insert does.
                    setSmileyChecked(false);
                }
            });
        }

        @Override
        public void onAnimationFailed() {
            AppExecutors.postToMain(() -> {
                if (FragmentUtils.isFragmentActive(ComposeFragment.this)) {
                    // A failed animation shows the message-retry text, the same as a text or file
                    // message that could not be created.
                    showAttachmentError(ERROR_SEND);
                }
            });
        }

        @Override
        public void onFeedbackToggled(boolean open) {
            // On a close event the feedback box is set to the opposite of its current state;
            // setFeedbackChecked sets suppressCheckEvents, so this change does not send another
            // toggle to the bus.
            if (!open) {
                AppExecutors.postToMain(() -> {
                    if (FragmentUtils.isFragmentActive(ComposeFragment.this)) {
                        setFeedbackChecked(!feedbackCheckBox.isChecked());
                    }
                });
            }
        }

        @Override
        public void onInputFocusRequested() {
            AppExecutors.postToMain(() -> {
                if (FragmentUtils.isFragmentActive(ComposeFragment.this)) {
                    // Lets other parts of the chat move keyboard focus back to the compose field
                    // through the bus.
                    inputField.requestFocus();
                }
            });
        }

        @Override
        public void onConnected() {
            // Required empty implementation.
        }

        @Override
        public void onDisconnected() {
            // Required empty implementation.
        }

        @Override
        public void onMessagesRead(@NonNull List<Long> ids) {
            // Required empty implementation.
        }

        @Override
        public void onMessageAcknowledged(@NonNull ChatMessage message) {
            // Required empty implementation.
        }

        @Override
        public void onMessageRemoved(@NonNull ChatMessage message) {
            // Required empty implementation.
        }

        @Override
        public void onChannelsClosed() {
            // Required empty implementation.
        }

        @Override
        public void onAnimationsListed(@NonNull AnimationsListedEvent event) {
            // Required empty implementation.
        }

        @Override
        public void onContactRequested(@NonNull ChatSettings.VisitorIdentifier identifier) {
            // Required empty implementation.
        }

        @Override
        public void onChatRequested() {
            // Required empty implementation.
        }

        @Override
        public void onHelpdeskRequested() {
            // Required empty implementation.
        }

        @Override
        public void onPageRequested(@NonNull String title, @NonNull String url) {
            // Required empty implementation.
        }

        @Override
        public void onGalleryRequested(@NonNull FileMessage message) {
            // Required empty implementation.
        }

        @Override
        public void onChannelsRequested(@NonNull List<ContactChannels.Channel> channels) {
            // Required empty implementation.
        }

        @Override
        public void onPageClosed() {
            // Required empty implementation.
        }

        @Override
        public void onNotificationPermissionRequested() {
            // Required empty implementation.
        }

        @Override
        public void onSessionReset() {
            // Required empty implementation.
        }

        @Override
        public void onGameRequested() {
            // Required empty implementation.
        }

        @Override
        public void onScrollToBottomRequested() {
            // Required empty implementation.
        }

        @Override
        public void onScrollToMessageRequested(@NonNull ChatMessage message) {
            // Required empty implementation.
        }

        @Override
        public void onGalleryClosed() {
            // Required empty implementation.
        }

        @Override
        public void onArticleSearchResult(@NonNull ArticleSearchEvent.ArticleSearchResult event) {
            // Required empty implementation.
        }

        @Override
        public void onArticleSuggest(@NonNull ArticleSuggestEvent event) {
            // Required empty implementation.
        }

        @Override
        public void onArticleSearch(@NonNull ArticleSearchEvent event) {
            // Required empty implementation.
        }

        @Override
        public void onError(@NonNull Throwable e) {
            // Required empty implementation.
        }
    };

    /**
     * Set when an upload starts and cleared by onSuccess, onError and onStop; onStop checks it to
     * see whether there is a running upload to cancel. It is volatile because onUploadUrl writes
     * it outside the main-thread post.
     */
    private volatile FileUploadTask uploadTask;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Registration here is paired with unregister in onDetach, so permission callbacks reach
        // this fragment only while it is attached.
        PermissionManager.getInstance().register(this);
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        rootLayout = (LinearLayout) inflater.inflate(R.layout.crisp_sdk_fragment_compose, container, false);
        divider = rootLayout.findViewById(R.id.crisp_sdk_divider);
        inputLayout = rootLayout.findViewById(R.id.crisp_sdk_compose_input_layout);
        inputField = rootLayout.findViewById(R.id.crisp_sdk_compose_input_edittext);
        // Sets the placeholder color from the SDK's color resource instead of the theme's default
        // hint color.
        inputField.setHintTextColor(getResources().getColor(R.color.crisp_sdk_textfield_placeholder));
        sendButton = rootLayout.findViewById(R.id.crisp_sdk_send);
        smileyCheckBox = rootLayout.findViewById(R.id.crisp_sdk_smiley_button);
        attachmentLayout = rootLayout.findViewById(R.id.crisp_sdk_attachment);
        attachmentButton = rootLayout.findViewById(R.id.crisp_sdk_attachment_button);
        attachmentProgressLayout = rootLayout.findViewById(R.id.crisp_sdk_attachment_progress);
        progressIndicator = rootLayout.findViewById(R.id.crisp_sdk_attachment_progress_indicator);
        progressText = rootLayout.findViewById(R.id.crisp_sdk_attachment_progress_text);
        feedbackCheckBox = rootLayout.findViewById(R.id.crisp_sdk_feedback_button);
        brandingButton = rootLayout.findViewById(R.id.crisp_sdk_branding);

        // Set up listeners and theme.
        bindListeners(null);
        applyTheme(null);

        // Restore upload state if any.
        Context context = requireContext();
        ChatCache cache = ChatCache.init(context);
        BucketUrlUploadGenerateEvent upload = cache.getUpload();
        // A cached upload outlives view recreation. A non-null URL means onUploadUrl already
        // accepted it, so the uploading text is shown; otherwise the preparing text is shown.
        if (upload != null) {
            setAttachmentProgress(true, upload.getUrl() != null);
        }

        // Restore camera capture URI on configuration change.
        if (savedInstanceState == null) {
            cameraLauncher = registerForActivityResult(
                    new CameraCaptureContract(),
                    this::handleCameraResult);
        } else {
            Uri uri = BundleUtils.getParcelableCompat(savedInstanceState,
                    "im.crisp.client.intent.AttachmentTakeIntent.STATE_URI", Uri.class);
            cameraLauncher = registerForActivityResult(
                    new CameraCaptureContract(uri),
                    this::handleCameraResult);
        }

        return rootLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The bus listener is active only while resumed. Permission results that were held back
        // while the fragment was not resumed are delivered again here.
        ChatEventBus.getInstance().addListener(chatListener);
        PermissionManager.getInstance().resendPendingResults(this);
    }

    @Override
    public void onPause() {
        // Removing the listener before super.onPause stops bus events from reaching views once the
        // fragment starts pausing.
        ChatEventBus.getInstance().removeListener(chatListener);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // The cast depends on onCreateView having registered cameraLauncher with a
        // CameraCaptureContract; the URI it holds is what onCreateView reads back after
        // recreation.
        CameraCaptureContract contract = (CameraCaptureContract) cameraLauncher.getContract();
        outState.putParcelable("im.crisp.client.intent.AttachmentTakeIntent.STATE_URI", contract.getUri());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        // Stopping cancels a running upload and clears the cached upload, so a recreated view does
        // not restore a progress bar for an upload that no longer runs.
        if (uploadTask != null) {
            uploadTask.cancel(true);
            uploadTask = null;
            ChatCache.init(requireContext()).clearUpload();
            setAttachmentProgress(false, false);
        }
        super.onStop();
    }

    @Override
    public void onDetach() {
        PermissionManager.getInstance().unregister(this);
        super.onDetach();
    }

    void setDividerVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps the divider's space, so the layout does not shift when
        // it is toggled.
        divider.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The file message is built from the cached upload's name, MIME type and the URL stored by
     * setUploadUrl. With no cached upload the upload error is shown; a null message from
     * ChatMessage.create shows the retry text. The cleanup after the branches always runs.
     */
    @Override
    public void onSuccess() {
        ChatCache cache = ChatCache.getInstance();
        BucketUrlUploadGenerateEvent upload = cache.getUpload();
        if (upload != null) {
            ChatMessage message = ChatMessage.create(new FileMessage(upload.getFileName(), upload.getMimeType(), upload.getUrl()));
            if (message != null) {
                ChatEventBus.getInstance().sendMessage(message);
            } else {
                showAttachmentError(ERROR_SEND);
            }
        } else {
            showAttachmentError(ERROR_UPLOAD);
        }
        uploadTask = null;
        cache.clearUpload();
        AppExecutors.postToMain(() -> {
            if (FragmentUtils.isFragmentActive(ComposeFragment.this)) {
                setAttachmentProgress(false, false);
            }
        });
    }

    @Override
    public void onError(int err) {
        // HTTP 404 maps to the access error and a cancelled status to the cancelled text; every
        // other code shows the generic upload failure.
        switch (err) {
            case FileUploadTask.HTTP_NOT_FOUND:
                showAttachmentError(ERROR_ACCESS);
                break;
            case FileUploadTask.STATUS_CANCELLED:
                showAttachmentError(ERROR_CANCELLED);
                break;
            default:
                showAttachmentError(ERROR_UPLOAD);
                break;
        }
        Crisp.log(Logger.Level.DEBUG, "UPLOAD", "FAILURE: " + err);
        // Same cleanup as onSuccess: drop the task, clear the cached upload, then hide the
        // progress bar on the main thread.
        uploadTask = null;
        ChatCache.getInstance().clearUpload();
        AppExecutors.postToMain(() -> {
            if (FragmentUtils.isFragmentActive(ComposeFragment.this)) {
                setAttachmentProgress(false, false);
            }
        });
    }

    /**
     * Bind the input listeners.
     */
    private void bindListeners(@Nullable SettingsEvent settings) {
        // Get the current settings, if not provided.

        if (settings == null) {
            // Settings can still be null here if none are cached yet; composeEnabled below treats
            // that as enabled.
            Context context = requireContext();
            ChatCache cache = ChatCache.init(context);
            settings = cache.getSettings();
        }

        // Sending the draft text stays enabled when settings are not loaded yet; only an explicit
        // visitor-compose-disabled setting turns it off.
        boolean composeEnabled = (settings == null || settings.isVisitorComposeEnabled());
        if (textWatcher == null) {
            textWatcher = new DebouncedTextWatcher(sendButton, composeEnabled);
            inputField.addTextChangedListener(textWatcher);
        } else {
            textWatcher.setSendEnabled(composeEnabled);
        }

        // With a soft keyboard, Enter always inserts a newline and sending is left to the button.
        // With a hardware keyboard, plain Enter sends only when the text is not empty, and
        // Shift+Enter inserts a newline. Any other combination, or plain Enter on empty text,
        // returns false so the EditText handles it as usual.
        inputField.setOnKeyListener((v, keyCode, event) -> {
            if (event != null && keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                if (!KeyboardUtils.isHardwareKeyboardAttached(v)) { // Soft keyboard.
                    insertNewline();
                    return true; // This event has been consumed.
                } else { // Hardware keyboard.
                    if (event.hasNoModifiers()) {
                        // requireNonNull throws a NullPointerException if the field has no
                        // Editable, instead of sending.
                        Editable text = Objects.requireNonNull(inputField.getText());
                        if (text.length() > 0) {
                            sendMessage();
                            return true; // This event has been consumed.
                        }
                    } else if (event.isShiftPressed()) {
                        insertNewline();
                        return true; // This event has been consumed.
                    }
                }
            }
            return false; // This event will still be handled by EditText.
        });

        sendButton.setOnClickListener(v -> sendMessage());

        smileyCheckBox.setOnCheckedChangeListener((v, isChecked) -> {
            // One flag serves both check boxes: a programmatic setChecked that changes the state
            // sets it and the change listener it fires clears it, so user toggles still reach the
            // bus.
            if (suppressCheckEvents) {
                suppressCheckEvents = false;
            } else {
                ChatEventBus.getInstance().notifyMediaToggled(true);
            }
        });

        // The result listener is registered on each click with this fragment as lifecycle owner,
        // replacing any earlier listener for the same request key, so each dialog result is routed
        // to attachmentResultListener only while this fragment's lifecycle allows it.
        attachmentButton.setOnClickListener(v -> {
            if (isAdded()) { // Check just in case.
                FragmentManager manager = getParentFragmentManager();
                manager.setFragmentResultListener(
                        AttachmentDialogFactory.AttachmentDialogFragment.REQUEST_KEY,
                        this, attachmentResultListener);
                BottomSheetDialogFragment fragment = AttachmentDialogFactory.create();
                // The bottom sheet is shown with no tag; its choice comes back through the request
                // key registered just above.
                fragment.show(manager, null);
            }
        });

        feedbackCheckBox.setOnCheckedChangeListener((v, isChecked) -> {
            // Shares suppressCheckEvents with the smiley box.
            if (suppressCheckEvents) {
                suppressCheckEvents = false;
            } else {
                ChatEventBus.getInstance().notifyFeedbackToggled(true);
            }
        });

        brandingButton.setOnClickListener(v -> openBranding());
    }

    /**
     * When the selection is empty, start and end are equal, so replace inserts the newline at the
     * caret; otherwise the selected text is replaced by it.
     */
    private void insertNewline() {
        Editable editable = inputField.getText();
        if (editable != null) {
            int selectionStart = inputField.getSelectionStart();
            int selectionEnd = inputField.getSelectionEnd();
            editable.replace(selectionStart, selectionEnd, "\n");
        }
    }

    private void sendMessage() {
        // Text is normalized before sending. A null from ChatMessage.create shows the retry text
        // and leaves the field unchanged; otherwise the message is kept in pendingMessage so
        // onMessageSent can clear the field when this exact message is reported sent.
        String text = StringUtils.normalizeText(Objects.requireNonNull(inputField.getText()).toString());
        ChatMessage message = ChatMessage.create(new TextMessage(text));
        if (message != null) {
            pendingMessage = message;
            ChatEventBus.getInstance().sendMessage(pendingMessage);
        } else {
            showAttachmentError(ERROR_SEND);
        }
    }

    /**
     * Nothing opens unless a context and cached settings are both available.
     */
    private void openBranding() {
        Context context = getContext();
        ChatCache cache = ChatCache.getInstance();
        SettingsEvent settings = cache.getSettings();
        if (context != null && settings != null) {
            String domain = settings.getDomain();
            String website = settings.getWebsiteId();
            String lang = null;

            // Tags are checked in the order the device returns them, and matching is exact string
            // equality. For tags ["it", "de", "fr"], "it" is skipped and "de" is chosen; if none
            // match, the first supported language is used.
            ListIterator<String> iterator = DeviceUtils.listLanguageTags(true).listIterator();

            while (lang == null && iterator.hasNext()) {
                String next = iterator.next();

                if (SUPPORTED_LANGUAGES.contains(next)) {
                    lang = next;
                }
            }

            if (lang == null) {
                lang = SUPPORTED_LANGUAGES.get(0);
            }

            // The branding URL template takes its format arguments in this order: language,
            // domain, website id.
            LinkOpener.open(context, getString(
                    R.string.crisp_sdk_branding_url,
                    lang, // Language tag.
                    domain, // Domain.
                    website)); // Website ID query.
        }
    }

    /**
     * Apply color theme.
     */
    private void applyTheme(@Nullable SettingsEvent settings) {
        // requireContext throws when the fragment is detached; callers reach this from
        // onCreateView or from a runnable that has checked isFragmentActive.
        Context context = requireContext();

        //
        // Theme settings and colors.
        //

        ChatCache cache = ChatCache.getInstance();

        // A null argument means the cached settings are used, and these can still be null before
        // any settings arrive.
        if (settings == null) {
            settings = cache.getSettings();
        }

        ThemeResources.ThemeColor theme = ThemeResources.ThemeColor.getThemeColor();
        int color = theme.getRegular(context);
        int highlight = theme.getShade100(context);
        int reverse = theme.getReverse(context);
        // The feedback box is tinted with a fixed color resource, not the theme's regular color
        // used by the other controls.
        int checked = context.getResources().getColor(R.color.crisp_sdk_chat_form_feedback_checked);

        //
        // Input field.
        //

        TextFieldTint.setCursorColor(inputLayout, color);
        TextFieldTint.setSelectHandleColor(inputField, color);
        inputField.setHighlightColor(highlight);
        // The hint text is chosen by isInputAllowed, so it can show a not-allowed variant while
        // the controls are disabled.
        inputField.setHint(ThemeResources.ThemeStrings.getFormFieldMessage(context, isInputAllowed(settings)));

        //
        // Send button.
        //

        sendButton.setBackgroundTintList(ColorUtils.solidColorStateList(color));
        sendButton.setIconTint(ColorUtils.solidColorStateList(reverse));
        String sendLabel = ThemeResources.ThemeStrings.getSendHint(context);
        sendButton.setContentDescription(sendLabel);
        TooltipCompat.setTooltipText(sendButton, sendLabel);

        //
        // Smiley selector.
        //

        String accessibilitySmiley = ThemeResources.ThemeStrings.getSmileyTooltip(context);
        smileyCheckBox.setButtonTintList(ThemeResources.ThemeColor.getCheckableIconTint(context, color));
        smileyCheckBox.setContentDescription(accessibilitySmiley);
        TooltipCompat.setTooltipText(smileyCheckBox, accessibilitySmiley);

        //
        // Attachment button.
        //

        String attach = ThemeResources.ThemeStrings.getAttachTooltip(context);
        attachmentButton.setContentDescription(attach);
        TooltipCompat.setTooltipText(attachmentButton, attach);
        // Attachments are hidden unless settings are present and allow file transfer, so with no
        // settings the button is GONE.
        attachmentLayout.setVisibility(isAttachmentEnabled(settings) ? View.VISIBLE : View.GONE);

        //
        // Progress indicator.
        //

        progressIndicator.setIndicatorColor(color);
        // The progress track uses the theme color at 20% alpha behind the full-color indicator.
        progressIndicator.setTrackColor(ColorUtils.withAlpha(color, 0.2F));
        progressText.setTextColor(color);

        //
        // Feedback.
        //

        String feedback = ThemeResources.ThemeStrings.getFeedbackTooltip(context);
        feedbackCheckBox.setButtonTintList(ThemeResources.ThemeColor.getCheckableIconTint(context, checked));
        feedbackCheckBox.setContentDescription(feedback);
        TooltipCompat.setTooltipText(feedbackCheckBox, feedback);

        //
        // Branding.
        //

        updateBranding(settings);

        // Each theme pass also re-applies the enabled state, the draft and the feedback visibility
        // from the cached session.
        refreshControls(settings, cache.getSession());
    }

    private void refreshControls(@Nullable SettingsEvent settings, @Nullable SessionJoinedEvent session) {
        // Set input states.
        setInputsEnabled(isInputEnabled(settings, session));

        // Restore draft message.
        restoreDraft(session);

        // Set feedback visibility.
        feedbackCheckBox.setVisibility(isFeedbackAllowed(session) ? View.VISIBLE : View.GONE);
    }

    /**
     * A draft is written only into an empty field, so typed text is never overwritten. An empty
     * draft is skipped by the equals check: with empty input, draft "" equals input and setText is
     * not called.
     */
    private void restoreDraft(@Nullable SessionJoinedEvent session) {
        Editable text = inputField.getText();
        String input = text != null ? text.toString() : "";
        String draft = session != null ? session.getState().getTextarea() : null;
        if (input.isEmpty() && draft != null && !draft.equals(input)) {
            inputField.setText(draft);
        }
    }

    // Check if attachment is enabled according to settings.
    private boolean isAttachmentEnabled(@Nullable SettingsEvent settings) {
        // With no settings the answer is false, which hides the attachment layout.
        return settings != null && settings.settings.fileTransfer;
    }

    private boolean isFeedbackAllowed(@Nullable SessionJoinedEvent session) {
        // Without a joined session the feedback box stays hidden.
        return session != null && session.getState().isFeedbackDefaultOrRate();
    }

    // Checks if user input is allowed based off settings.
    private boolean isInputAllowed(@Nullable SettingsEvent settings) {
        // Null settings count as not allowed, so the inputs stay disabled until settings arrive,
        // unlike the send flag in bindListeners, which treats null settings as enabled.
        return settings != null && !settings.isHelpdeskOnly() && !settings.isAllLocalesBlocked();
    }

    private boolean isRestricted(@Nullable SessionJoinedEvent session) {
        // Only a joined session that requires verification restricts input; a null session does
        // not.
        return session != null && session.shouldRequireVerification();
    }

    /**
     * Any invalid (unfilled required) message in the cache makes this true, and isInputEnabled
     * then disables the whole input.
     */
    private boolean hasInvalidMessage() {
        return ChatCache.getInstance().getFirstInvalidMessage() != null;
    }

    /**
     * For example, with settings loaded but a session requiring verification, this returns false
     * and setInputsEnabled disables the controls and fades the bar to 0.25 alpha.
     */
    private boolean isInputEnabled(@Nullable SettingsEvent settings, @Nullable SessionJoinedEvent session) {
        // All three must hold: settings present and neither locked nor blocked, session not
        // restricted, and no invalid message cached.
        return isInputAllowed(settings) && !isRestricted(session) && !hasInvalidMessage();
    }

    private boolean isDebranded(@Nullable SettingsEvent settings) {
        // The branding link is hidden only when settings are present and include the debranding
        // plugin.
        return settings != null && settings.hasPlugin(Extension.DEBRANDING);
    }

    /**
     * The spans sit at fixed character offsets, an image over 10 to 15 and bold over 15 to 21, so
     * the branding string resource must be at least 21 characters long or setSpan throws. The
     * image span is added only when a context is available.
     */
    private void updateBranding(@Nullable SettingsEvent settings) {
        if (isDebranded(settings)) {
            brandingButton.setVisibility(View.GONE);
        } else {
            Context context = getContext();

            //
            // Create styled text.
            //

            SpannableStringBuilder builder = new SpannableStringBuilder(getString(R.string.crisp_sdk_branding));
            builder.setSpan(new StyleSpan(Typeface.BOLD), 15, 21, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            if (context != null) {
                Drawable drawable = ContextCompat.getDrawable(context, R.drawable.crisp_sdk_branding);
                // An ImageSpan drawable needs bounds to be drawn; here it keeps its intrinsic
                // width and height.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                builder.setSpan(new ImageSpan(drawable), 10, 15, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            brandingButton.setText(builder);
            brandingButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Five controls are toggled together and the whole bar, branding included, is faded to 25%
     * opacity when disabled; the branding button itself stays clickable.
     */
    private void setInputsEnabled(boolean enabled) {
        inputField.setEnabled(enabled);
        sendButton.setEnabled(enabled);
        smileyCheckBox.setEnabled(enabled);
        attachmentButton.setEnabled(enabled);
        feedbackCheckBox.setEnabled(enabled);
        rootLayout.setAlpha(enabled ? 1.0F : 0.25F);
    }

    // Suppresses unwanted internal events.
    private boolean suppressCheckEvents;

    /**
     * Example: a checked box and setSmileyChecked(false) sets the flag to true, and the listener
     * fired by setChecked resets it to false without notifying the bus. An already unchecked box
     * sets the flag to false and no listener fires.
     */
    private void setSmileyChecked(boolean checked) {
        // Must be set before setChecked so the change listener sees it and skips the bus
        // notification. It is set only for a change of state, since no listener fires otherwise to
        // clear it.
        suppressCheckEvents = smileyCheckBox.isChecked() != checked;
        smileyCheckBox.setChecked(checked);
    }

    private void setFeedbackChecked(boolean checked) {
        // Same rules as setSmileyChecked: flag first, and only for a change of state.
        suppressCheckEvents = feedbackCheckBox.isChecked() != checked;
        feedbackCheckBox.setChecked(checked);
    }

    /**
     * Handles camera return URI.
     */
    private void handleCameraResult(@NonNull Uri uri) {
        // Camera captures go through the image variant of the upload event in startUpload.
        startUpload(uri, true);
    }

    private void handleFileResult(@Nullable Uri uri) {
        startUpload(uri, false);
    }

    /**
     * Uri.EMPTY is ignored without any message, and null shows an access error. Any other URI is
     * turned into an upload and sent to the bus for an upload URL; on success the preparing
     * progress is shown and the flow continues in onUploadUrl.
     */
    private void startUpload(@Nullable Uri uri, boolean camera) {
        if (!Uri.EMPTY.equals(uri)) {
            if (uri == null) {
                showAccessError();
            } else { // Is picked (file or camera).
                Context context = getContext();
                if (context != null) {
                    BucketUrlUploadGenerateEvent upload = camera
                            ? BucketUrlUploadGenerateEvent.createImage(context, uri)
                            : BucketUrlUploadGenerateEvent.create(context, uri);
                    // A null upload, or a request the bus refuses, falls through to the access
                    // error below, as does a missing context.
                    if (upload != null && ChatEventBus.getInstance().requestUploadUrl(upload)) {
                        setAttachmentProgress(true, false);
                        return;
                    }
                }
                showAccessError();
            }
        }
    }

    /**
     * Launch camera handler with a proper URI extra.
     */
    private void launchCamera() {
        // A null capture URI from createUri shows the launch error instead of opening the camera.
        if (FragmentUtils.isFragmentActive(this)) {
            Uri uri = CameraCaptureContract.createUri(requireContext());
            if (uri != null) {
                cameraLauncher.launch(uri);
            } else {
                showAttachmentError(ERROR_LAUNCH);
            }
        }
    }

    private void showAccessError() {
        showAttachmentError(ERROR_ACCESS);
    }

    /**
     * Display a snackbar error.
     */
    private void showAttachmentError(int code) {
        // When the fragment is not active the error is dropped without any message.
        if (FragmentUtils.isFragmentActive(this)) {
            Context context = requireContext();
            Resources resources = getResources();
            ThemeResources.ThemeColor theme = ThemeResources.ThemeColor.getThemeColor();
            int color = theme.getRegular(context);
            int reverse = theme.getReverse(context);
            String text;
            switch (code) {
                case ERROR_CANCELLED:
                    text = resources.getString(R.string.crisp_sdk_attachment_snackbar_error_cancelled);
                    break;
                case ERROR_LAUNCH:
                    text = resources.getString(R.string.crisp_sdk_attachment_snackbar_error_launch);
                    break;
                case ERROR_LIMIT:
                    text = ThemeResources.ThemeStrings.getAttachAlertQuota(context);
                    break;
                case ERROR_SIZE:
                    text = ThemeResources.ThemeStrings.getAttachAlertSize(context);
                    break;
                case ERROR_UPLOAD:
                    text = ThemeResources.ThemeStrings.getAttachAlertError(context);
                    break;
                case ERROR_SEND:
                    text = ThemeResources.ThemeStrings.getMessageRetry(context);
                    break;
                default:
                    text = resources.getString(R.string.crisp_sdk_attachment_snackbar_error_access);
            }
            // The snackbar is anchored on the attachment button and uses the theme's regular color
            // as background with the reverse color as text.
            Snackbar.make(attachmentButton, text, Snackbar.LENGTH_LONG)
                    .setBackgroundTint(color)
                    .setTextColor(reverse)
                    .show();
        }
    }

    /**
     * The text is chosen even when stopping, but only a start shows it: (true, false) shows the
     * preparing text, (true, true) the uploading text, and a stop ignores uploading and brings the
     * attachment button back.
     */
    private void setAttachmentProgress(boolean start, boolean uploading) {
        Context context = requireContext();
        String desc = uploading
                ? ThemeResources.ThemeStrings.getAttachWaitUploading(context)
                : ThemeResources.ThemeStrings.getAttachWaitPreparing(context);
        if (start) {
            progressText.setText(desc);
            attachmentProgressLayout.setVisibility(View.VISIBLE);
            attachmentButton.setVisibility(View.GONE);
        } else {
            attachmentButton.setVisibility(View.VISIBLE);
            attachmentProgressLayout.setVisibility(View.GONE);
        }
    }
}
