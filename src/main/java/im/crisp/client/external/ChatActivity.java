/*
 * Shows the Crisp chat inside a bottom sheet and decides, from the launching intent, which website
 * and session to open. onCreate checks that a website is cached, sets up theme, layout and
 * keyboard insets, then calls handleIntent. A notification intent for a session that is not the
 * current one either tears down the chat fragment and reconfigures for the intent's website, or
 * closes the activity. Any other intent resumes the cached session. The sheet starts hidden, is
 * expanded on a later main-thread turn, and finishes the activity once it is hidden again.
 */
package im.crisp.client.external;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import im.crisp.client.R;
import im.crisp.client.external.notification.CrispNotificationClient;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.error.SdkException;
import im.crisp.client.internal.network.NetworkUtils;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.chatui.ChatContainerFragment;
import im.crisp.client.internal.bus.ChatSocket;
import im.crisp.client.internal.drawable.AppExecutors;
import im.crisp.client.internal.util.KeyboardInsetsCallback;
import im.crisp.client.internal.util.ThemeResources;

/**
 * Hosts the Crisp chatbox inside a bottom sheet.
 */
public final class ChatActivity extends AppCompatActivity {

    /**
     * Views
     **/
    private BottomSheetBehavior<FrameLayout> bottomSheetBehavior;

    /**
     * Private methods
     **/
    private void handleIntent(final Intent intent, final boolean init) {
        // True for DEBUG and VERBOSE, since isAtLeast compares numeric levels (DEBUG 3 <= 3,
        // VERBOSE 2 <= 3, INFO 4 > 3); below that, session ids and websites are replaced by an
        // empty string in the logs.
        final boolean withDebugLog = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
        // Only notification intents that point at a session other than the current one take this
        // branch; every other intent falls through to resuming the cached session.
        if (CrispNotificationClient.isCrispIntent(intent) && !CrispNotificationClient.isCurrentSession(this, intent)) {
            final String website = CrispNotificationClient.getWebsite(intent);
            final String sessionId = CrispNotificationClient.getSessionId(intent);
            final String sessionLabel = (website != null && sessionId != null)
                    ? sessionId + " (website: " + website + ") "
                    : null;
            // Reconfiguring happens only when the intent's session is already known; an unknown
            // session closes the activity instead of opening an empty chatbox.
            if (CrispNotificationClient.isSessionExist(this, intent)) {
                Crisp.log(Logger.Level.INFO, Crisp.TAG, "Session " + (withDebugLog ? sessionLabel : "") + "exists, switching website and opening chatbox...");
                // Activity should be reconfigured with website ID from the intent
                clearFragmentAndHandleIntent(intent);
            } else {
                // Session is not found, so ChatBox cannot be opened
                Crisp.log(Logger.Level.WARN, Crisp.TAG, "Session " + (withDebugLog ? sessionLabel : "") + "not found, abort chatbox opening...");
                finish();
            }
        } else {
            // Reads the website from the cache; the session lookup is skipped when no website is
            // cached.
            final ChatCache chatCache = ChatCache.init(this);
            final String website = chatCache.getWebsite();
            final SessionJoinedEvent session = website != null ? chatCache.getSessionFor(website) : null;
            final String sessionLabel = (website != null && session != null)
                ? session.getSessionId() + " (website: " + website + ")"
                : null;
            // The case of the standard application launch
            Crisp.log(Logger.Level.INFO, Crisp.TAG, "Resuming session " + (withDebugLog ? sessionLabel : "") + "...");
            // Runs on every non-switch intent, including those delivered through onNewIntent, not
            // only on first creation.
            ChatSocket.connect(true);
            // Avoid reinitializing our Views if it's not a new Activity
            if (init) {
                // init is false for onNewIntent and for a recreated activity, where the fragment
                // already exists; adding again would stack a second chat fragment in the
                // placeholder.
                addChatFragment();
            }
        }
    }

    /**
     * finish() does not stop onCreate, so the rest of onCreate still runs after a failed check.
     */
    private void checkConfiguration() {
        if (ChatCache.init(getApplicationContext()).getWebsite() == null) {
            Crisp.logError(Crisp.TAG, new SdkException(SdkException.SDK_NOT_CONFIGURED_MESSAGE));
            finish();
        }
    }

    private void expandBottomSheet() {
        // Requires setupBottomSheet to have assigned bottomSheetBehavior first.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    private void addChatFragment() {
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        final Fragment chatFragment = new ChatContainerFragment();
        ft.add(R.id.crisp_sdk_fragment_content_placeholder, chatFragment);
        // commit() is asynchronous; the fragment is attached on a later main-thread pass.
        ft.commit();
    }

    /**
     * The old fragment must be gone before configureFromIntent adds a new one through
     * handleIntent(intent, true).
     */
    private void clearFragmentAndHandleIntent(final Intent intent) {
        final FragmentManager fm = getSupportFragmentManager();
        final Fragment fragment = fm.findFragmentById(R.id.crisp_sdk_fragment_content_placeholder);
        if (fragment != null) {
            final FragmentTransaction ft = fm.beginTransaction();
            ft.remove(fragment);
            // runOnCommit defers reconfiguring until the removal has actually been applied, so the
            // old and new chat fragments never share the placeholder.
            ft.runOnCommit(() -> configureFromIntent(intent));
            ft.commit();
        } else {
            // With nothing to remove, reconfiguring can happen at once.
            configureFromIntent(intent);
        }
    }

    private void configureFromIntent(final Intent intent) {
        Crisp.configure(this, CrispNotificationClient.getWebsite(intent));
        // init is true so that handleIntent adds a fresh chat fragment for the newly configured
        // website.
        handleIntent(intent, true);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Crisp.setContext is called even if the configuration check just called finish().
        checkConfiguration();
        Crisp.setContext(this);
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the layout is inflated with the no-action-bar
        // style.
        setTheme(ThemeResources.getNoActionBarStyle(this));
        setContentView(R.layout.crisp_sdk_activity_chat);

        final Window window = getWindow();
        final View rootView = findViewById(R.id.crisp_sdk_overlay);
        // One callback object serves both as the insets listener and as the insets animation
        // callback on the overlay root.
        final KeyboardInsetsCallback keyboardInsetsCallback = new KeyboardInsetsCallback(window);
        ViewCompat.setOnApplyWindowInsetsListener(rootView, keyboardInsetsCallback);
        ViewCompat.setWindowInsetsAnimationCallback(rootView, keyboardInsetsCallback);

        final Intent intent = getIntent();
        // init is true only on a first creation; after a configuration change the FragmentManager
        // restores the existing fragment.
        handleIntent(intent, savedInstanceState == null);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // onNewIntent passes init false, so the current fragment is kept unless the switch branch
        // clears it.
        handleIntent(intent, false);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Registration here is undone in onPause, so the network callback and the chatbox
        // open/closed state follow the foreground period.
        NetworkUtils.registerCallback(getApplicationContext());
        Crisp.onChatboxOpened(this);
    }

    @Override
    protected void onPause() {
        Crisp.onChatboxClosed(this);
        NetworkUtils.unregisterCallback(getApplicationContext());
        super.onPause();
    }

    public void setupBottomSheet() {
        final FrameLayout bottomSheetBase = findViewById(R.id.crisp_sdk_bottomsheet);
        this.bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetBase);
        // Starting hidden with collapsed skipped means the sheet only moves between hidden and
        // expanded.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        bottomSheetBehavior.setSkipCollapsed(true);
        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    // Any hide, by swipe or otherwise, ends the activity;
                    // overridePendingTransition(0, 0) suppresses the default exit animation.
                    finish();
                    overridePendingTransition(0, 0);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) { }
        });
        // A zero delay still defers expanding to a later main-loop turn instead of doing it inside
        // this call.
        AppExecutors.postToMainDelayed(this::expandBottomSheet, 0L);
    }

}
