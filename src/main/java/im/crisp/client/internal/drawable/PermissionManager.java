package im.crisp.client.internal.drawable;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.util.ArrayMap;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.button.MaterialButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Singleton keeping one permission request slot for each registered fragment, holding fragments
 * and callbacks weakly.
 */
public final class PermissionManager {

    @Nullable
    private static PermissionManager instance = null;

    /**
     * Lazy creation without synchronization, so it is meant for the main thread.
     */
    public static PermissionManager getInstance() {
        if (instance == null) {
            instance = new PermissionManager();
        }
        return instance;
    }

    // region Permission Requests

    private static final class PermissionRequest {

        /** Fragment associated with the request */
        @NonNull
        private final WeakReference<Fragment> fragmentRef;

        /** Requested permissions */
        @Nullable
        private String[] permissions;

        /** Callback associated with the result */
        @Nullable
        private WeakReference<PermissionCallback> callbackRef;

        /** Launcher associated with the request */
        @NonNull
        private final ActivityResultLauncher<String[]> launcher;

        private PermissionRequest(@NonNull final Fragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
            // registerForActivityResult must run before the fragment is started, so register has
            // to be called early in the fragment lifecycle.
            this.launcher = fragment.registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    this::deliverResult
            );
        }

        @Nullable
        private Fragment getFragment() {
            return this.fragmentRef.get();
        }

        @Nullable
        private String[] getPermissions() {
            return this.permissions;
        }

        private void setPermissions(@Nullable final String[] permissions) {
            this.permissions = permissions;
        }

        @Nullable
        private PermissionCallback getCallback() {
            return (callbackRef != null) ? callbackRef.get() : null;
        }

        private void setCallback(@Nullable final PermissionCallback callback) {
            // Null wraps into a reference to null, which getCallback reports as no callback.
            this.callbackRef = new WeakReference<>(callback);
        }

        @NonNull
        private ActivityResultLauncher<String[]> getLauncher() {
            return this.launcher;
        }

        /**
         * Clears permissions and callback after delivery, so resendPendingResults will not deliver
         * the same request twice.
         */
        private void deliverResult(@NonNull final Map<String, Boolean> permissionsState) {
            final PermissionCallback callback = getCallback();

            if (callback != null) callback.onResult(permissionsState);

            setPermissions(null);
            setCallback(null);
        }
    }

    // endregion

    // region Permission Callback

    public interface PermissionCallback {
        void onResult(@NonNull final Map<String, Boolean> permissionsState);
    }

    // endregion

    // region Requests

    @NonNull
    private final List<PermissionRequest> requests = Collections.synchronizedList(new ArrayList<>());

    /**
     * Finds the first concurrent `PermissionRequest` request using its `Fragment`.
     * @param fragment The fragment to find.
     * @return A `PermissionRequest` request, or `null`.
     */
    @Nullable
    private PermissionRequest findRequest(@NonNull final Fragment fragment) {
        // Returns the first match; register keeps at most one entry for each fragment.
        PermissionRequest request = null;

        synchronized (requests) {
            // Entries whose fragment has been collected never match and stay in the list until
            // removed.
            for (final Iterator<PermissionRequest> it = requests.iterator(); request == null && it.hasNext(); ) {
                final PermissionRequest candidate = it.next();
                if (fragment.equals(candidate.getFragment())) {
                    request = candidate;
                }
            }
        }

        return request;
    }

    /**
     * Registers a new `PermissionRequest` with the provided `Fragment`.
     * @param fragment The fragment to register.
     */
    public void register(@NonNull final Fragment fragment) {
        // Remove existing (if any)
        unregister(fragment);

        // Register new
        synchronized (requests) {
            // Builds a new launcher each time, so the registration must run while registering for
            // results is still allowed.
            requests.add(new PermissionRequest(fragment));
        }
    }

    /**
     * Unregisters the concurrent `PermissionRequest` matching the provided `Fragment` (if any).
     * @param fragment The fragment to unregister.
     */
    public void unregister(@NonNull final Fragment fragment) {
        synchronized (requests) {
            boolean unregistered = false;

            // Removes only the first match, which is enough since register removes any entry
            // before adding.
            for (final Iterator<PermissionRequest> it = requests.iterator(); !unregistered && it.hasNext(); ) {
                final PermissionRequest candidate = it.next();
                if (fragment.equals(candidate.getFragment())) {
                    it.remove();
                    unregistered = true;
                }
            }
        }
    }

    // endregion

    // region Manifest Check

    /**
     * Verifies that the manifest has the requested permission declared.
     *
     * @param context    The context to use.
     * @param permission The requested permission.
     * @return {@code true} if the permission is declared, {@code false} otherwise.
     */
    public boolean hasManifestPermission(@NonNull final Context context, @NonNull final String permission) {
        try {
            // requestedPermissions may be null when the app declares none, and Arrays.asList
            // throws on null.
            final List<String> manifestPermissions = Arrays.asList(
                    context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions
            );

            return manifestPermissions.contains(permission);
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    // endregion

    // region Permissions Request

    public enum RationaleAction {
        START_SETTINGS,   // Opens application settings page
        LAUNCH_PERMISSION // Launches permissions dialog again
    }

    /**
     * Initiates the permissions request.
     *
     * @param fragment The fragment that initiates the request.
     * @param permissions The permissions to be requested.
     * @param callback The callback that will be called after requesting permissions.
     */
    public void requestPermissions(
            @NonNull final Fragment fragment,
            @NonNull final String[] permissions,
            @NonNull final PermissionCallback callback) {
        // The color 0 is fully transparent, but no rationale dialog is shown without a title or
        // message.
        requestPermissions(fragment, permissions, null, null, Color.TRANSPARENT, callback);
    }

    /**
     * Initiates the permissions request.
     *
     * @param fragment The fragment that initiates the request.
     * @param permissions The permissions to be requested.
     * @param rationaleTitle The title of the rationale dialog.
     * @param rationaleMessage The message of the rationale dialog.
     * @param rationaleButtonColor The color of the rationale buttons in the dialog box.
     * @param callback The callback that will be called after requesting permissions.
     */
    public void requestPermissions(
            @NonNull final Fragment fragment,
            @NonNull final String[] permissions,
            @Nullable final String rationaleTitle,
            @Nullable final String rationaleMessage,
            @ColorInt final int rationaleButtonColor,
            @NonNull final PermissionCallback callback) {
        requestPermissions(fragment, permissions, rationaleTitle, rationaleMessage, rationaleButtonColor, null, null, null, callback);
    }

    /**
     * Initiates the permissions request.
     *
     * @param fragment The fragment that initiates the request.
     * @param permissions The permissions to be requested.
     * @param rationaleTitle The title of the rationale dialog.
     * @param rationaleMessage The message of the rationale dialog.
     * @param rationaleButtonColor The color of the rationale buttons in the dialog box.
     * @param rationalePositive The text of the proceed button in the rationale dialog.
     * @param rationaleNegative The text of the cancel button in the rationale dialog.
     * @param callback The callback that will be called after requesting permissions.
     */
    public void requestPermissions(
            @NonNull final Fragment fragment,
            @NonNull final String[] permissions,
            @Nullable final String rationaleTitle,
            @Nullable final String rationaleMessage,
            @ColorInt final int rationaleButtonColor,
            @Nullable final String rationalePositive,
            @Nullable final String rationaleNegative,
            @NonNull final PermissionCallback callback) {
        requestPermissions(fragment, permissions, rationaleTitle, rationaleMessage, rationaleButtonColor, rationalePositive, rationaleNegative, null, callback);
    }

    /**
     * Initiates the permissions request.
     *
     * @param fragment The fragment that initiates the request.
     * @param permissions The permissions to be requested.
     * @param rationaleTitle The title of the rationale dialog.
     * @param rationaleMessage The message of the rationale dialog.
     * @param rationaleButtonColor The color of the rationale buttons in the dialog box.
     * @param rationaleAction The action of the proceed button in the rationale dialog.
     * @param callback The callback that will be called after requesting permissions.
     */
    public void requestPermissions(
            @NonNull final Fragment fragment,
            @NonNull final String[] permissions,
            @Nullable final String rationaleTitle,
            @Nullable final String rationaleMessage,
            @ColorInt final int rationaleButtonColor,
            @Nullable final RationaleAction rationaleAction,
            @NonNull final PermissionCallback callback) {
        requestPermissions(fragment, permissions, rationaleTitle, rationaleMessage, rationaleButtonColor, null, null, rationaleAction, callback);
    }

    /**
     * Initiates the permissions request.
     *
     * @param fragment The fragment that initiates the request.
     * @param permissions The permissions to be requested.
     * @param rationaleTitle The title of the rationale dialog.
     * @param rationaleMessage The message of the rationale dialog.
     * @param rationaleButtonColor The color of the rationale buttons in the dialog box.
     * @param rationalePositive The text of the proceed button in the rationale dialog.
     * @param rationaleNegative The text of the cancel button in the rationale dialog.
     * @param rationaleAction The action of the proceed button in the rationale dialog.
     * @param callback The callback that will be called after requesting permissions.
     */
    public void requestPermissions(
            @NonNull final Fragment fragment,
            @NonNull final String[] permissions,
            @Nullable final String rationaleTitle,
            @Nullable final String rationaleMessage,
            @ColorInt final int rationaleButtonColor,
            @Nullable final String rationalePositive,
            @Nullable final String rationaleNegative,
            @Nullable final RationaleAction rationaleAction,
            @NonNull final PermissionCallback callback) {
        // Nothing happens, and the callback is never called, if the fragment was not registered.
        final PermissionRequest request = findRequest(fragment);

        if (request != null) {
            // Store the permission array & callback
            request.setPermissions(permissions);
            request.setCallback(callback);

            // Find the Activity
            final FragmentActivity activity = fragment.requireActivity();

            // Check permissions state
            boolean oneDenied = false;
            // Current grant state of each permission, sent as is when no system dialog is shown.
            final Map<String, Boolean> results = new ArrayMap<>(permissions.length);

            for (final String permission : permissions) {
                final boolean granted = isPermissionGranted(activity, permission);
                results.put(permission, granted);

                if (!granted) oneDenied = true;
            }

            // Request permissions if at least one was denied
            if (oneDenied) {
                // Optionally display rationale
                for (final String permission : permissions) {
                    // The first permission that needs a rationale decides; the others are not
                    // checked.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                        // Without a title or message no dialog is shown, and the current results
                        // are delivered instead.
                        if (rationaleTitle != null || rationaleMessage != null) {
                            // Display rationale dialog
                            final String positive;
                            if (rationalePositive != null) {
                                positive = rationalePositive;
                            } else {
                                positive = activity.getString(ResourceUtils.getStringId(activity, "crisp_permission_button_settings"));
                            }

                            final String negative;
                            if (rationaleNegative != null) {
                                negative = rationaleNegative;
                            } else {
                                negative = activity.getString(ResourceUtils.getStringId(activity, "crisp_permission_button_ignore"));
                            }

                            final RationaleAction action;
                            if (rationaleAction != null) {
                                action = rationaleAction;
                            } else {
                                // When no action is given, the positive button opens the app
                                // settings page.
                                action = RationaleAction.START_SETTINGS; // Default action
                            }

                            final AlertDialog rationaleDialog = new AlertDialog.Builder(activity)
                                    .setTitle(rationaleTitle)
                                    .setMessage(rationaleMessage)
                                    .setPositiveButton(positive, (dialog, which) -> {
                                        // Opening settings delivers no result;
                                        // resendPendingResults can report the state once the
                                        // fragment resumes.
                                        if (action == RationaleAction.START_SETTINGS) {
                                            final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
                                            activity.startActivity(intent);
                                        } else {
                                            request.getLauncher().launch(permissions);
                                        }
                                    })
                                    .setNegativeButton(negative, (dialog, which) -> request.deliverResult(results))
                                    .setCancelable(false)
                                    .show();

                            // Apply rationale button color to positive & negative buttons
                            final MaterialButton positiveButton = (MaterialButton) rationaleDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                            // The getButton result is valid only after show(), and the cast
                            // assumes a Material theme inflates MaterialButton.
                            positiveButton.setTextColor(rationaleButtonColor);
                            ButtonTint.applyTint(positiveButton, rationaleButtonColor);

                            final MaterialButton negativeButton = (MaterialButton) rationaleDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                            negativeButton.setTextColor(rationaleButtonColor);
                            ButtonTint.applyTint(negativeButton, rationaleButtonColor);

                            // The result arrives later from a dialog button, so the method returns
                            // here.
                            return;
                        }

                        // Do not request permissions again, deliver the results
                        request.deliverResult(results);
                        return;
                    }
                }

                // Open permission dialog
                request.getLauncher().launch(permissions);
                // The launcher callback delivers the result later.
                return;
            }

            // Permission was already granted, deliver the result
            request.deliverResult(results);
        }
    }

    /**
     * Returns whether the permission has been granted.
     * @param permission The permission to query.
     * @return Boolean value.
     */
    public boolean isPermissionGranted(@NonNull final Context context, @NonNull final String permission) {
        // Checks the runtime grant state only; a permission missing from the manifest is reported
        // as not granted.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Redelivers the pending result to the concurrent `Callback`.
     */
    public void resendPendingResults(@NonNull final Fragment fragment) {
        // Recomputes the grant state, for results that arrive outside the launcher, for example
        // after returning from settings.
        final PermissionRequest request = findRequest(fragment);

        if (request != null) {
            // Permissions & Callback might have been reset after a delivered result
            // In that case, avoid evaluation
            final String[] permissions = request.getPermissions();
            final PermissionCallback callback = request.getCallback();

            if (permissions != null && callback != null) {
                final FragmentActivity activity = fragment.requireActivity();

                // Compute permissions state
                final Map<String, Boolean> results = new ArrayMap<>(permissions.length);

                for (final String permission : permissions) {
                    final Boolean granted = isPermissionGranted(activity, permission);
                    results.put(permission, granted);
                }

                request.deliverResult(results);
            }
        }
    }

    // endregion
}
