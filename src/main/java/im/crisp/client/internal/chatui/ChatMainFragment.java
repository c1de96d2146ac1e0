/*
 * Hosts the chat screen: it inflates the layout and, on first creation only, adds a messages child
 * and a compose child, then lays three cards over them: a dead-session banner, an offline banner
 * with a pulsing icon, and an alert card. Cached settings and session from ChatCache decide which
 * cards appear, and two listeners keep them current while the fragment is resumed: a chat event
 * bus listener and a connectivity listener. Both listeners post their work to the main thread and
 * drop it once the fragment is no longer active. A visible top banner pushes the message list down
 * through top padding. The alert card adds bottom padding and hides the compose divider, and
 * hiding a card sets those values back to zero.
 */
package im.crisp.client.internal.chatui;

import static im.crisp.client.internal.drawable.FragmentUtils.isFragmentActive;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textview.MaterialTextView;

import im.crisp.client.R;
import im.crisp.client.internal.action.ChatAction;
import im.crisp.client.internal.bus.ChatEventBus;
import im.crisp.client.internal.bus.ChatSocket;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.network.NetworkUtils;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.ChatSettings.VisitorIdentifier;
import im.crisp.client.internal.dto.ContactChannels;
import im.crisp.client.internal.dto.SessionState;
import im.crisp.client.internal.dto.SessionState.SessionStatus;
import im.crisp.client.internal.drawable.AppExecutors;
import im.crisp.client.internal.event.AnimationsListedEvent;
import im.crisp.client.internal.event.ArticleSearchEvent;
import im.crisp.client.internal.event.ArticleSuggestEvent;
import im.crisp.client.internal.event.UploadUrlEvent;
import im.crisp.client.internal.form.AnimationMessage;
import im.crisp.client.internal.form.FileMessage;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.util.StringUtils;
import im.crisp.client.internal.util.ThemeResources;

import java.util.AbstractCollection;
import java.util.Date;
import java.util.List;

public final class ChatMainFragment extends Fragment {
  /**
   * Three minutes in milliseconds (3 × 60 × 1000). It is compared with the time since the session
   * was last seen, so a session must be silent longer than this before the dead banner can appear.
   */
  private static final int DEAD_SESSION_THRESHOLD_MS = 3 * 60 * 1000;

  /**
   * These view references are reassigned on every onCreateView, so they always point into the
   * current view hierarchy.
   */
  private MaterialCardView deadBanner;
  private MaterialTextView deadStatusText;
  private MaterialTextView deadLinkText;
  private MaterialTextView deadUpdatesText;
  private MaterialCardView offlineBanner;
  private View offlineIcon;
  /**
   * Built once per view by createPulseAnimation and bound to that view's offline icon. It is
   * started and ended as the offline banner is shown and hidden.
   */
  private ObjectAnimator offlineIconAnimator;
  private MaterialTextView offlineTitleText;
  private MaterialTextView offlineDescriptionText;
  /**
   * One alert card is shared by every show method and by hideAlert. Each show call overwrites the
   * icon, text, click listener, clickable and focusable flags and the background colour, so
   * whichever call ran last decides what the card looks like and does.
   */
  private MaterialCardView alertCard;
  private AppCompatImageView alertIcon;
  private MaterialTextView alertText;

  @Nullable
  @Override
  public View onCreateView(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    // attachToRoot is false because the Fragment framework attaches the returned view to the
    // container itself.
    final View view =
        inflater.inflate(R.layout.crisp_sdk_fragment_chat_main, container, /* attachToRoot= */ false);

    deadBanner = view.findViewById(R.id.crisp_sdk_banner_dead);
    deadStatusText = view.findViewById(R.id.crisp_sdk_banner_dead_status);
    deadLinkText = view.findViewById(R.id.crisp_sdk_banner_dead_link);
    deadUpdatesText = view.findViewById(R.id.crisp_sdk_banner_dead_updates);

    offlineBanner = view.findViewById(R.id.crisp_sdk_banner_offline);
    offlineIcon = view.findViewById(R.id.crisp_sdk_offline_icon);
    offlineTitleText = view.findViewById(R.id.crisp_sdk_offline_title);
    offlineDescriptionText = view.findViewById(R.id.crisp_sdk_offline_description);

    alertCard = view.findViewById(R.id.crisp_sdk_alert_card);
    alertIcon = view.findViewById(R.id.crisp_sdk_alert_icon);
    alertText = view.findViewById(R.id.crisp_sdk_alert_text);

    // When the state is restored, the child FragmentManager recreates the children itself, so
    // adding them again would create duplicate messages and compose fragments.
    if (savedInstanceState == null) addChildFragments();
    // The text views are fresh on each inflation, so their themed strings must be set again here.
    updateBannerTexts(requireContext());
    // This runs after the findViewById calls because the animator targets offlineIcon and would
    // have nothing to animate before it is assigned.
    createPulseAnimation();

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Listeners are attached only between onResume and onPause. Events that arrive while paused
    // are not seen, and nothing here re-reads the cache on resume.
    ChatEventBus.getInstance().addListener(chatEventListener);
    NetworkUtils.addListener(connectivityListener);
  }

  @Override
  public void onPause() {
    // Listeners are removed before super.onPause, the mirror image of the order used in onResume.
    ChatEventBus.getInstance().removeListener(chatEventListener);
    NetworkUtils.removeListener(connectivityListener);
    super.onPause();
  }

  @Override
  public void onDestroyView() {
    // The pulse repeats forever, so it is ended with the view whose icon it animates.
    stopOfflineAnimation();
    super.onDestroyView();
  }

  /**
   * Each callback is posted to the main thread so that the view changes happen there, and each one
   * checks that the fragment is active before touching views.
   */
  private final NetworkUtils.ConnectivityListener connectivityListener =
      new NetworkUtils.ConnectivityListener() {
        @Override
        public void onNetworkAvailable() {
          AppExecutors.postToMain(
              () -> {
                // The posted runnable may run after the view has been destroyed. Without this
                // check, the view fields would point at a dead hierarchy.
                if (!isFragmentActive(ChatMainFragment.this)) return;

                // Regaining the network hides the banner only if the socket is also active.
                // onConnected makes the mirror-image check on network availability, so both must
                // be up before the banner goes away.
                if (ChatSocket.isActive()) {
                  setOfflineBannerVisible(false);
                }
              });
        }

        @Override
        public void onNetworkLost() {
          AppExecutors.postToMain(
              () -> {
                if (!isFragmentActive(ChatMainFragment.this)) return;
                // Losing the network shows the banner at once, whatever the socket state, unless
                // the dead banner is already showing.
                setOfflineBannerVisible(true);
              });
        }
      };

  /**
   * Both children are added in one transaction. runOnCommit delays the dead-banner and alert
   * refresh until the children exist, so findFragmentById can find MessagesFragment to apply
   * padding.
   */
  private void addChildFragments() {
    // The context is captured now and used by the commit callback, rather than calling
    // requireContext later inside it.
    final Context context = requireContext();
    final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

    final MessagesFragment messagesFragment = new MessagesFragment();
    transaction.add(R.id.crisp_sdk_fragment_messages_placeholder, messagesFragment);

    final ComposeFragment composeFragment = new ComposeFragment();
    transaction.add(R.id.crisp_sdk_fragment_compose_placeholder, composeFragment);

    transaction.runOnCommit(
            () -> {
              updateDeadBanner();
              updateAlert(context);
            });

    transaction.commit();
  }

  /**
   * The banner texts come from ThemeResources. The method runs on each view creation and again on
   * settings updates, so changed strings reach the banners.
   */
  private void updateBannerTexts(@NonNull Context context) {
    deadStatusText.setText(ThemeResources.ThemeStrings.getHealthMainText(context));
    // Only the link label is underlined, which marks it as the tappable part of the dead banner.
    deadLinkText.setText(StringUtils.underline(ThemeResources.ThemeStrings.getHealthLinkLabel(context)));
    deadUpdatesText.setText(ThemeResources.ThemeStrings.getHealthUpdatesLabel(context));

    offlineTitleText.setText(ThemeResources.ThemeStrings.getOfflineMainText(context));
    offlineDescriptionText.setText(ThemeResources.ThemeStrings.getOfflineFrozenLabel(context));
  }

  /**
   * The top padding equals the banner's measured height plus its top margin. For example, a banner
   * 120 px tall with a 16 px top margin gives the message list 136 px of top padding. The cast
   * requires the banner's parent to use FrameLayout layout params.
   */
  private void updateMessagesTopOffset(@NonNull View view) {
    final Fragment messagesFragment =
        getChildFragmentManager().findFragmentById(R.id.crisp_sdk_fragment_messages_placeholder);

    if (messagesFragment instanceof MessagesFragment) {
      int messagesTopOffset = view.getMeasuredHeight();

      // A banner that has just changed from GONE to VISIBLE still measures 0 until the next layout
      // pass, which is when this branch runs.
      if (messagesTopOffset > 0) {
        final FrameLayout.LayoutParams lp =
            (FrameLayout.LayoutParams) view.getLayoutParams();
        messagesTopOffset += lp.topMargin;
        ((MessagesFragment) messagesFragment).updateTopPadding(messagesTopOffset);
      } else {
        // Not measured yet: retry once the banner has been laid out.
        view.addOnLayoutChangeListener(
            new View.OnLayoutChangeListener() {
              @Override
              public void onLayoutChange(
                  View v,
                  int left,
                  int top,
                  int right,
                  int bottom,
                  int oldLeft,
                  int oldTop,
                  int oldRight,
                  int oldBottom) {
                // The offset is recomputed with the now-measured view, and the listener then
                // removes itself so it fires only once. If the height is still 0, the nested call
                // registers a fresh listener.
                updateMessagesTopOffset(v);
                v.removeOnLayoutChangeListener(this);
              }
            });
      }
    }
  }

  /**
   * This clears the list's top padding to zero. It is called when either top banner is hidden.
   */
  private void resetMessagesTopOffset() {
    final Fragment messagesFragment =
        getChildFragmentManager().findFragmentById(R.id.crisp_sdk_fragment_messages_placeholder);

    if (messagesFragment instanceof MessagesFragment) {
      ((MessagesFragment) messagesFragment).updateTopPadding(0);
    }
  }

  /**
   * Unlike the top offset, the bottom padding uses only the alert's measured height, with no
   * margin added. The same deferred-measurement retry as updateMessagesTopOffset handles an
   * unmeasured card.
   */
  private void syncPlaceholdersWithView(@NonNull View view) {
    final FragmentManager fm = getChildFragmentManager();
    final Fragment messagesFragment =
        fm.findFragmentById(R.id.crisp_sdk_fragment_messages_placeholder);
    final Fragment composeFragment =
        fm.findFragmentById(R.id.crisp_sdk_fragment_compose_placeholder);

    if (messagesFragment instanceof MessagesFragment) {
      int bottomPadding = view.getMeasuredHeight();

      if (bottomPadding > 0) {
        ((MessagesFragment) messagesFragment).updateBottomPadding(bottomPadding);
      } else {
        view.addOnLayoutChangeListener(
            new View.OnLayoutChangeListener() {
              @Override
              public void onLayoutChange(
                  View v,
                  int left,
                  int top,
                  int right,
                  int bottom,
                  int oldLeft,
                  int oldTop,
                  int oldRight,
                  int oldBottom) {
                syncPlaceholdersWithView(v);
                v.removeOnLayoutChangeListener(this);
              }
            });
      }
    }

    // The compose divider is hidden as soon as this runs, even when the padding is still waiting
    // for a layout pass.
    if (composeFragment instanceof ComposeFragment) {
      ((ComposeFragment) composeFragment).setDividerVisible(false);
    }
  }

  /**
   * This undoes syncPlaceholdersWithView: the bottom padding goes back to 0 and the compose
   * divider is shown again.
   */
  private void restorePlaceholders() {
    final FragmentManager fm = getChildFragmentManager();

    final Fragment messagesFragment =
        fm.findFragmentById(R.id.crisp_sdk_fragment_messages_placeholder);

    final Fragment composeFragment =
        fm.findFragmentById(R.id.crisp_sdk_fragment_compose_placeholder);

    if (messagesFragment instanceof MessagesFragment) {
      ((MessagesFragment) messagesFragment).updateBottomPadding(0);
    }

    if (composeFragment instanceof ComposeFragment) {
      ((ComposeFragment) composeFragment).setDividerVisible(true);
    }
  }

  /**
   * A call that asks for the current state returns early. Without this, the pulse would restart
   * and layout listeners would pile up on repeated connectivity events.
   */
  private void setOfflineBannerVisible(boolean visible) {
    if (visible == (offlineBanner.getVisibility() == View.VISIBLE)) return;

    if (!visible) {
      offlineBanner.setVisibility(View.GONE);
      stopOfflineAnimation();
      resetMessagesTopOffset();
    } else {
      // The dead banner takes precedence: while it is visible, requests to show the offline banner
      // are ignored.
      if (isDeadBannerVisible()) return;

      offlineBanner.setVisibility(View.VISIBLE);
      startOfflineAnimation();
      updateMessagesTopOffset(offlineBanner);
    }
  }

  /**
   * Over a 3000 ms cycle, the icon's alpha stays at 1 until 750 ms, fades to 0.1 at 1500 ms,
   * returns to 1 at 2250 ms and holds there until 3000 ms.
   */
  private void createPulseAnimation() {
    final Keyframe kf0 = Keyframe.ofFloat(0f, 1f);
    final Keyframe kf25 = Keyframe.ofFloat(0.25f, 1f);
    final Keyframe kf50 = Keyframe.ofFloat(0.5f, 0.1f);
    final Keyframe kf75 = Keyframe.ofFloat(0.75f, 1f);
    final Keyframe kf100 = Keyframe.ofFloat(1f, 1f);

    final PropertyValuesHolder pvh =
        PropertyValuesHolder.ofKeyframe("alpha", kf0, kf25, kf50, kf75, kf100);

    offlineIconAnimator =
        ObjectAnimator.ofPropertyValuesHolder(offlineIcon, pvh);
    offlineIconAnimator.setDuration(3000);
    // The animation repeats without end, so stopOfflineAnimation must be called when the banner
    // hides and when the view is destroyed.
    offlineIconAnimator.setRepeatCount(ValueAnimator.INFINITE);
  }

  private void startOfflineAnimation() {
    offlineIconAnimator.start();
  }

  private void stopOfflineAnimation() {
    // end() jumps to the final keyframe value, alpha 1, so the icon is left fully opaque rather
    // than frozen mid-fade.
    offlineIconAnimator.end();
  }

  private boolean isDeadBannerVisible() {
    return deadBanner.getVisibility() == View.VISIBLE;
  }

  private void updateDeadBanner() {
    final ChatCache chatCache = ChatCache.getInstance();
    final SettingsEvent settingsEvent = chatCache.getSettings();
    final SessionJoinedEvent sessionJoinedEvent = chatCache.getSession();
    // Example: a DEAD session last seen 200000 ms ago, with the health-dead flag on, gives 200000
    // > 180000, so the banner shows. At 120000 ms it stays hidden.
    final SessionState sessionState =
            sessionJoinedEvent != null ? sessionJoinedEvent.getStatus() : null;

    // All five conditions must hold: settings exist, the health-dead flag is on, a session exists,
    // its status is DEAD, and more than 180000 ms have passed since last seen. At exactly 180000
    // ms the banner stays hidden. The null checks come before the dereferences.
    boolean shouldBeVisible = settingsEvent != null &&
            settingsEvent.settings.statusHealthDead &&
            sessionState != null &&
            sessionState.getStatus() == SessionStatus.DEAD &&
            new Date().getTime() - sessionState.getLastSeen().getTime() > DEAD_SESSION_THRESHOLD_MS;

    // When the condition no longer holds, a shown dead banner is hidden and gives back its top
    // offset.
    if (shouldBeVisible) {
      // The click listener captures this settingsEvent, and tapping the banner opens its status
      // channel. The listener is replaced each time the banner is re-shown.
      deadBanner.setOnClickListener(v -> settingsEvent.channels.getStatusChannel().open(requireContext()));
      deadBanner.setVisibility(View.VISIBLE);
      updateMessagesTopOffset(deadBanner);
    } else if (isDeadBannerVisible()) {
      deadBanner.setVisibility(View.GONE);
      resetMessagesTopOffset();
    }
  }

  /**
   * This re-reads the cache on every call and picks at most one alert. It is called after the
   * first commit, on session join, and whenever a message is added, updated or removed.
   */
  private void updateAlert(@NonNull Context context) {
    final ChatCache chatCache = ChatCache.getInstance();
    final SettingsEvent settingsEvent = chatCache.getSettings();
    final SessionJoinedEvent sessionJoinedEvent = chatCache.getSession();
    // Fetched before the null checks; it decides whether the form alert can win in the priority
    // chain below.
    final ChatMessage message = chatCache.getFirstInvalidMessage();

    // Without both settings and a session there is nothing to base an alert on, so any visible
    // alert is cleared.
    if (settingsEvent == null || sessionJoinedEvent == null) {
      hideAlert();
      return;
    }

    final boolean isWarnReplyShown = sessionJoinedEvent.isWarnReplyShown();
    final boolean isIdentificationRequired = settingsEvent.settings.requiresIdentification();
    // The name is fully qualified because it clashes with the imported dto SessionState used by
    // updateDeadBanner.
    final im.crisp.client.internal.data.SessionState sessionState = sessionJoinedEvent.getState();
    final boolean showWaitReplyAlert = sessionState.hasWaitReply();
    final boolean showNewMessagesAlert = sessionState.hasNewMessages();

    // This is the priority order: an invalid email (error), then the reply warning together with
    // identification, then a pending form message, then the reply warning alone, then the
    // wait-reply info, then new messages. Only the first match is shown.
    if (sessionJoinedEvent.isEmailInvalid()) showErrorAlert(context);
    else if (isWarnReplyShown && isIdentificationRequired) {
      // Passing true selects the identification-required wording for the phone or email prompt.
      showPhoneOrEmailAlert(settingsEvent, true, context);
    } else if (message != null) {
      showFormAlert(message, context);
    } else if (isWarnReplyShown) {
      showPhoneOrEmailAlert(settingsEvent, false, context);
    } else if (showWaitReplyAlert) {
      showInfoAlert(sessionJoinedEvent, context);
    } else if (showNewMessagesAlert) {
      showNewMessagesAlert(context);
    } else {
      hideAlert();
    }
  }

  /**
   * The red error alert shows no icon, and tapping it asks the event bus for contact info.
   */
  private void showErrorAlert(@NonNull Context context) {
    alertIcon.setVisibility(View.GONE);
    alertText.setText(ThemeResources.ThemeStrings.getInvalidEmailAlert(context));
    alertCard.setOnClickListener(
        v -> {
          ChatEventBus.getInstance().requestContactInfo();
        });
    alertCard.setClickable(true);
    alertCard.setFocusable(true);
    alertCard.setCardBackgroundColor(
        context.getResources().getColor(R.color.crisp_sdk_chat_alert_red_background));
    alertCard.setVisibility(View.VISIBLE);
    // The card is made visible before syncing, so if it is not yet measured, the retry listener
    // catches its first layout.
    syncPlaceholdersWithView(alertCard);
  }

  /**
   * Here isIdentificationRequired only selects which wording of the warning text to show. Which
   * identifier to request is derived from the settings.
   */
  private void showPhoneOrEmailAlert(
      @NonNull SettingsEvent settings, boolean isIdentificationRequired, @NonNull Context context) {
    final AbstractCollection<?> identifiers = settings.settings.getIdentifiers();
    // Phone is chosen only when the identifier collection holds PHONE and nothing else. For
    // example, {PHONE, EMAIL} or an empty collection both fall through to the email prompt.
    final boolean requiresOnlyPhone =
        identifiers.contains(VisitorIdentifier.PHONE) && identifiers.size() == 1;

    alertIcon.setImageResource(R.drawable.crisp_sdk_alert_notification_icon);
    alertIcon.setVisibility(View.VISIBLE);

    if (requiresOnlyPhone) {
      alertText.setText(
          ThemeResources.ThemeStrings.getWarnReplyPhoneAlert(context, isIdentificationRequired));
      alertCard.setOnClickListener(
          v -> {
            ChatEventBus.getInstance().requestContact(VisitorIdentifier.PHONE);
          });
    } else {
      alertText.setText(
          ThemeResources.ThemeStrings.getWarnReplyEmailAlert(context, isIdentificationRequired));
      alertCard.setOnClickListener(
          v -> {
            ChatEventBus.getInstance().requestContact(VisitorIdentifier.EMAIL);
          });
    }

    alertCard.setClickable(true);
    alertCard.setFocusable(true);
    alertCard.setCardBackgroundColor(
        context.getResources().getColor(R.color.crisp_sdk_chat_alert_yellow_background));
    alertCard.setVisibility(View.VISIBLE);
    syncPlaceholdersWithView(alertCard);
  }

  /**
   * Unlike the other alerts, this text comes from a plain string resource rather than
   * ThemeResources. Tapping the card scrolls to the invalid message captured here.
   */
  private void showFormAlert(@NonNull ChatMessage invalidMessage, @NonNull Context context) {
    final Resources resources = context.getResources();

    alertIcon.setImageResource(R.drawable.crisp_sdk_alert_form_icon);
    alertIcon.setVisibility(View.VISIBLE);
    alertText.setText(resources.getText(R.string.crisp_sdk_chat_chat_alerts_warn_prompt));
    alertCard.setOnClickListener(
        v -> {
          ChatEventBus.getInstance().scrollToMessage(invalidMessage);
        });
    alertCard.setClickable(true);
    alertCard.setFocusable(true);
    alertCard.setCardBackgroundColor(
        resources.getColor(R.color.crisp_sdk_chat_alert_yellow_background));
    alertCard.setVisibility(View.VISIBLE);
    syncPlaceholdersWithView(alertCard);
  }

  /**
   * The blue info alert's wording depends on whether users are available for the session.
   */
  private void showInfoAlert(
      @NonNull SessionJoinedEvent sessionJoinedEvent, @NonNull Context context) {
    alertIcon.setVisibility(View.GONE);
    alertText.setText(
        ThemeResources.ThemeStrings.getWaitReplyAlert(
            context, sessionJoinedEvent.isUsersAvailable()));
    // The card is reused, so the listener and the clickable and focusable flags left by an earlier
    // alert must be cleared to make this one inert.
    alertCard.setOnClickListener(null);
    alertCard.setClickable(false);
    alertCard.setFocusable(false);
    alertCard.setCardBackgroundColor(
        context.getResources().getColor(R.color.crisp_sdk_chat_alert_blue_background));
    alertCard.setVisibility(View.VISIBLE);
    syncPlaceholdersWithView(alertCard);
  }

  /**
   * Tapping the new-messages alert asks the event bus to scroll to the bottom.
   */
  private void showNewMessagesAlert(@NonNull Context context) {
    final Resources resources = context.getResources();

    alertIcon.setImageResource(R.drawable.crisp_sdk_alert_new_messages_icon);
    alertIcon.setVisibility(View.VISIBLE);
    alertText.setText(ThemeResources.ThemeStrings.getNewMessagesAlert(context));
    alertCard.setOnClickListener(
        v -> {
          ChatEventBus.getInstance().scrollToBottom();
        });
    alertCard.setClickable(true);
    alertCard.setFocusable(true);
    alertCard.setCardBackgroundColor(
        resources.getColor(R.color.crisp_sdk_chat_alert_blue_background));
    alertCard.setVisibility(View.VISIBLE);
    syncPlaceholdersWithView(alertCard);
  }

  /**
   * The card is disarmed as well as hidden, so it cannot receive a tap while GONE.
   * restorePlaceholders then removes its bottom padding and shows the divider again.
   */
  private void hideAlert() {
    alertCard.setOnClickListener(null);
    alertCard.setClickable(false);
    alertCard.setFocusable(false);
    alertCard.setVisibility(View.GONE);
    restorePlaceholders();
  }

  /**
   * Only the connection, settings, session and message add, update and remove callbacks change
   * this screen, and each posts to the main thread behind the active check.
   */
  private final ChatEventBus.ChatEventListener chatEventListener =
      new ChatEventBus.ChatEventListener() {
        // Errors are not handled by this fragment.
        @Override
        public void onError(@NonNull Throwable error) {}

        @Override
        public void onConnected() {
          AppExecutors.postToMain(
              () -> {
                if (!isFragmentActive(ChatMainFragment.this)) return;
                // The application context is used for the network check. The banner is hidden only
                // when both the socket and the network are up.
                if (NetworkUtils.isNetworkAvailable(requireContext().getApplicationContext())) {
                  setOfflineBannerVisible(false);
                }
              });
        }

        @Override
        public void onDisconnected() {
          AppExecutors.postToMain(
              () -> {
                if (!isFragmentActive(ChatMainFragment.this)) return;
                setOfflineBannerVisible(true);
              });
        }

        @Override
        public void onSettingsUpdated(@NonNull SettingsEvent settings) {
          AppExecutors.postToMain(
              () -> {
                if (!isFragmentActive(ChatMainFragment.this)) return;
                // A settings update refreshes only the banner texts. The dead banner and the alert
                // are re-evaluated on session or message events.
                updateBannerTexts(requireContext());
              });
        }

        @Override
        public void onSessionJoined(@NonNull SessionJoinedEvent event) {
          AppExecutors.postToMain(
              () -> {
                if (!isFragmentActive(ChatMainFragment.this)) return;
                // A session join can change both the dead status and the alert inputs, so both are
                // refreshed.
                updateDeadBanner();
                updateAlert(requireContext());
              });
        }

        // This callback and the other empty ones below leave the screen unchanged. Only the
        // message updated, added and removed handlers further down act.
        @Override
        public void onGalleryClosed() {}

        @Override
        public void onSessionReset() {}

        @Override
        public void onMessageSent(@NonNull ChatMessage message) {}

        @Override
        public void onScrollToMessageRequested(@NonNull ChatMessage message) {}

        @Override
        public void onMessageAcknowledged(@NonNull ChatMessage message) {}

        @Override
        public void onMessageUpdated(@NonNull ChatMessage message) {
          AppExecutors.postToMain(
              () -> {
                if (!isFragmentActive(ChatMainFragment.this)) return;
                updateAlert(requireContext());
              });
        }

        @Override
        public void onMessageAdded(@NonNull ChatMessage message) {
          AppExecutors.postToMain(
              () -> {
                if (!isFragmentActive(ChatMainFragment.this)) return;
                updateAlert(requireContext());
              });
        }

        @Override
        public void onMessagesRead(@NonNull List<Long> messageIds) {}

        @Override
        public void onMessageRemoved(@NonNull ChatMessage message) {
          AppExecutors.postToMain(
              () -> {
                if (!isFragmentActive(ChatMainFragment.this)) return;
                updateAlert(requireContext());
              });
        }

        @Override
        public void onMessageReceived(@NonNull ChatMessage message) {}

        @Override
        public void onUploadUrl(@NonNull UploadUrlEvent event) {}

        @Override
        public void onNotificationPermissionRequested() {}

        @Override
        public void onHelpdeskRequested() {}

        @Override
        public void onScrollToBottomRequested() {}

        @Override
        public void onContactRequested(@NonNull VisitorIdentifier identifier) {}

        @Override
        public void onAction(@NonNull ChatAction action) {}

        @Override
        public void onMediaToggled(boolean open) {}

        @Override
        public void onFeedbackToggled(boolean open) {}

        @Override
        public void onAnimationsListed(@NonNull AnimationsListedEvent animations) {}

        @Override
        public void onAnimation(AnimationMessage message) {}

        @Override
        public void onAnimationFailed() {}

        @Override
        public void onArticleSearchResult(@NonNull ArticleSearchEvent.ArticleSearchResult result) {}

        @Override
        public void onArticleSuggest(@NonNull ArticleSuggestEvent event) {}

        @Override
        public void onArticleSearch(@NonNull ArticleSearchEvent event) {}

        @Override
        public void onGalleryRequested(@NonNull FileMessage message) {}

        @Override
        public void onChannelsRequested(@NonNull List<ContactChannels.Channel> channels) {}

        @Override
        public void onChannelsClosed() {}

        @Override
        public void onGameRequested() {}

        @Override
        public void onChatRequested() {}

        @Override
        public void onInputFocusRequested() {}

        @Override
        public void onPageRequested(@NonNull String title, @NonNull String url) {}

        @Override
        public void onPageClosed() {}
      };
}
