package im.crisp.client.internal.theme;

import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.Crisp;

/**
 * This class represents a chatbox theme, used internally by Crisp, to skin the chatbox appearance.
 */
public final class ChatboxTheme extends SettingsHolder<ChatboxTheme.ThemeConfig> {

    /**
     * Get the chatbox color 500 value.
     *
     * @return The chatbox color 500 as {@link Integer},
     * or {@code null} if not available or not parseable in this theme.
     */
    @Nullable
    @ColorInt
    public Integer getColor500() {
        // Only color and its own shade are null-checked. chatbox is taken to be present whenever
        // color is, as its @NonNull annotation states, so a color object without chatbox fails
        // here before the try block.
        if (settings.color == null || settings.color.chatbox.color500 == null) {
            return null;
        } else {
            // The stored value is the raw theme string. It is parsed on every call and not cached,
            // so a change to settings shows on the next call.
            try {
                // Color.parseColor accepts "#RRGGBB" or "#AARRGGBB" plus a few color names. With
                // six hex digits the alpha is set to opaque, so "#1972F5" gives 0xFF1972F5.
                return Color.parseColor(settings.color.chatbox.color500);
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                // An unparseable string throws: "1972F5" without the '#' IllegalArgumentException,
                // an empty one IndexOutOfBoundsException. Both are caught so that a bad theme
                // value reads the same as a missing one.
                Crisp.logError(Crisp.TAG, e);
                // Returning null here means callers cannot tell a missing shade from a malformed
                // one.
                return null;
            }
        }
    }

    /**
     * Get the chatbox color 100 value.
     *
     * @return The chatbox color 100 as {@link Integer},
     * or {@code null} if not available or not parseable in this theme.
     */
    @Nullable
    @ColorInt
    public Integer getColor100() {
        // This has the same guard as getColor500. chatbox is assumed non-null once color is
        // present.
        if (settings.color == null || settings.color.chatbox.color100 == null) {
            return null;
        } else {
            // The parse follows the same rules as getColor500, and any failure is turned into null
            // below.
            try {
                return Color.parseColor(settings.color.chatbox.color100);
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                Crisp.logError(Crisp.TAG, e);
                return null;
            }
        }
    }

    /**
     * Get the chatbox color 700 value.
     *
     * @return The chatbox color 700 as {@link Integer},
     * or {@code null} if not available or not parseable in this theme.
     */
    @Nullable
    @ColorInt
    public Integer getColor700() {
        // This has the same guard as getColor500. chatbox is assumed non-null once color is
        // present.
        if (settings.color == null || settings.color.chatbox.color700 == null) {
            return null;
        } else {
            // The parse follows the same rules as getColor500, and any failure is turned into null
            // below.
            try {
                return Color.parseColor(settings.color.chatbox.color700);
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                Crisp.logError(Crisp.TAG, e);
                return null;
            }
        }
    }

    /**
     * Get the chatbox color 900 value.
     *
     * @return The chatbox color 900 as {@link Integer},
     * or {@code null} if not available or not parseable in this theme.
     */
    @Nullable
    @ColorInt
    public Integer getColor900() {
        // This has the same guard as getColor500. chatbox is assumed non-null once color is
        // present.
        if (settings.color == null || settings.color.chatbox.color900 == null) {
            return null;
        } else {
            // The parse follows the same rules as getColor500, and any failure is turned into null
            // below.
            try {
                return Color.parseColor(settings.color.chatbox.color900);
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                Crisp.logError(Crisp.TAG, e);
                return null;
            }
        }
    }

    /**
     * Get the chat reversed color value.
     *
     * @return The chat reversed color as {@link Integer},
     * or {@code null} if not available or not parseable in this theme.
     */
    @Nullable
    @ColorInt
    public Integer getColorReverse() {
        // This has the same guard as getColor500. chatbox is assumed non-null once color is
        // present.
        if (settings.color == null || settings.color.chatbox.colorReverse == null) {
            return null;
        } else {
            // The "reverse" shade is parsed like the numbered shades, and any failure gives null.
            try {
                return Color.parseColor(settings.color.chatbox.colorReverse);
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                Crisp.logError(Crisp.TAG, e);
                return null;
            }
        }
    }

    /**
     * Get the theme welcome default chat.
     *
     * @return The theme welcome default chat as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getThemeWelcomeDefaultChat() {
        // Only the containers are checked. defaultChat is declared @NonNull, so a null result is
        // expected only when text or theme_welcome is absent.
        if (settings.text == null || settings.text.themeWelcome == null) {
            return null;
        } else {
            // themeWelcome uses the same ThemeText shape as themeText, so both expose only
            // default_chat.
            return settings.text.themeWelcome.defaultChat;
        }
    }

    /**
     * Get the theme text default chat.
     *
     * @return The theme text default chat as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getThemeTextDefaultChat() {
        // Only the containers are checked. defaultChat is declared @NonNull, so a null result is
        // expected only when text or theme_text is absent.
        if (settings.text == null || settings.text.themeText == null) {
            return null;
        } else {
            return settings.text.themeText.defaultChat;
        }
    }

    /**
     * Get the chat header mode chat label.
     *
     * @return The chat header mode chat label as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatHeaderModeChat() {
        // This guard is shared by every chat label getter below. It stops a missing text or chat
        // object from throwing, and the field itself may still be null, so the result is null in
        // both cases.
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            // The value is returned as stored, without trimming or fallback. An empty string from
            // the theme is passed through unchanged.
            return settings.text.chat.chatHeaderModeChat;
        }
    }

    /**
     * Get the chat header mode helpdesk label.
     *
     * @return The chat header mode helpdesk label as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatHeaderModeHelpdesk() {
        // This uses the same guard as getChatHeaderModeChat. A null result covers a missing
        // container as well as a missing key.
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            return settings.text.chat.chatHeaderModeHelpdesk;
        }
    }

    /**
     * Get the chat header initial avatar website tooltip label.
     *
     * @return The chat header initial avatar website tooltip label as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatHeaderInitialAvatarWebsiteTooltip() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            // The value is returned as stored, with no substitution. Any placeholder it holds is
            // left for the caller to fill.
            return settings.text.chat.chatHeaderInitialAvatarWebsiteTooltip;
        }
    }

    /**
     * Get the chat header ongoing from label.
     *
     * @return The chat header ongoing from label as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatHeaderOngoingFrom() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            // The value is returned as stored, with no substitution. Any placeholder it holds is
            // left for the caller to fill.
            return settings.text.chat.chatHeaderOngoingFrom;
        }
    }

    /**
     * Get the chat header ongoing status metrics label.
     *
     * @return The chat header ongoing status metrics label as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatHeaderOngoingStatusMetrics() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            // The value is returned as stored, with no substitution. Any placeholder it holds is
            // left for the caller to fill.
            return settings.text.chat.chatHeaderOngoingStatusMetrics;
        }
    }

    /**
     * Get the chat header ongoing status last label.
     *
     * @return The chat header ongoing status last label as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatHeaderOngoingStatusLast() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            return settings.text.chat.chatHeaderOngoingStatusLast;
        }
    }

    /**
     * Get the chat header ongoing status online label.
     *
     * @return The chat header ongoing status online label as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatHeaderOngoingStatusOnline() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            return settings.text.chat.chatHeaderOngoingStatusOnline;
        }
    }

    /**
     * Get the chat header ongoing status away label.
     *
     * @return The chat header ongoing status away label as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatHeaderOngoingStatusAway() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            return settings.text.chat.chatHeaderOngoingStatusAway;
        }
    }

    /**
     * Get the chat header channels label.
     *
     * @return The chat header channels label as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatHeaderChannels() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            return settings.text.chat.chatHeaderChannels;
        }
    }

    /**
     * Get the chat header ongoing chat channel continue in generic label.
     *
     * @return The chat header ongoing chat channel continue in generic label as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatHeaderOngoingChannelContinue() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            // This is the generic variant. The email and phone variants below are separate keys,
            // and none falls back to another.
            return settings.text.chat.chatHeaderOngoingChannelContinue;
        }
    }

    /**
     * Get the chat header ongoing chat channel continue in email label.
     *
     * @return The chat header ongoing chat channel continue in email label as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatHeaderOngoingChannelContinueEmail() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            // This is read from chat_header_ongoing_channel_continue_email only. It does not fall
            // back to the generic label.
            return settings.text.chat.chatHeaderOngoingChannelContinueEmail;
        }
    }

    /**
     * Get the chat header ongoing chat channel continue in phone label.
     *
     * @return The chat header ongoing chat channel continue in phone label as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatHeaderOngoingChannelContinuePhone() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            // This is read from chat_header_ongoing_channel_continue_phone only. It does not fall
            // back to the generic label.
            return settings.text.chat.chatHeaderOngoingChannelContinuePhone;
        }
    }

    /**
     * Get the chat header helpdesk curated status label.
     *
     * @return The chat header helpdesk curated status label as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatHeaderHelpdeskCurated() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            return settings.text.chat.chatHeaderHelpdeskCurated;
        }
    }

    /**
     * Get the chat header helpdesk search results status label.
     *
     * @return The chat header helpdesk search results status label as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatHeaderHelpdeskResults() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            return settings.text.chat.chatHeaderHelpdeskResults;
        }
    }

    /**
     * Get the chat new messages alert label.
     *
     * @return The chat new messages alert label as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatAlertsNewMessages() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            return settings.text.chat.chatAlertsNewMessages;
        }
    }

    /**
     * Get the chat invalid email alert label.
     *
     * @return The chat invalid email alert label as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatAlertsEmailInvalid() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            return settings.text.chat.chatAlertsEmailInvalid;
        }
    }

    /**
     * Get the chat waiting new message alert online label.
     *
     * @return The chat waiting new message alert online label as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatAlertsWaitReplyOnline() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            return settings.text.chat.chatAlertsWaitReplyOnline;
        }
    }

    /**
     * Get the chat waiting new message alert away label.
     *
     * @return The chat waiting new message alert away label as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatAlertsWaitReplyAway() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            return settings.text.chat.chatAlertsWaitReplyAway;
        }
    }

    /**
     * Get the chat warn email reply alert default label.
     *
     * @return The chat warn email reply alert default label as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatAlertsWarnReplyEmailDefault() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            // The default and force variants are independent keys, and choosing between them is
            // left to the caller.
            return settings.text.chat.chatAlertsWarnReplyEmailDefault;
        }
    }

    /**
     * Get the chat warn email reply alert forcing label.
     *
     * @return The chat warn email reply alert forcing label as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatAlertsWarnReplyEmailForce() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            // The default and force variants are independent keys, and choosing between them is
            // left to the caller.
            return settings.text.chat.chatAlertsWarnReplyEmailForce;
        }
    }

    /**
     * Get the chat warn phone reply alert default label.
     *
     * @return The chat warn phone reply alert default label as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatAlertsWarnReplyPhoneDefault() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            // The default and force variants are independent keys, and choosing between them is
            // left to the caller.
            return settings.text.chat.chatAlertsWarnReplyPhoneDefault;
        }
    }

    /**
     * Get the chat warn phone reply alert forcing label.
     *
     * @return The chat warn phone reply alert forcing label as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatAlertsWarnReplyPhoneForce() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            // The default and force variants are independent keys, and choosing between them is
            // left to the caller.
            return settings.text.chat.chatAlertsWarnReplyPhoneForce;
        }
    }

    /**
     * Get the chat smileys sub-picker label.
     *
     * @return The chat smileys sub-picker label as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatPickersSelectorSmileys() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            return settings.text.chat.chatPickersSelectorSmileys;
        }
    }

    /**
     * Get the chat GIFs sub-picker label.
     *
     * @return The chat GIFs sub-picker label as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatPickersSelectorGifs() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            return settings.text.chat.chatPickersSelectorGifs;
        }
    }

    /**
     * Get the chat GIF search field label.
     *
     * @return The chat GIF search field label as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatPickersGifSearch() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            return settings.text.chat.chatPickersGifSearch;
        }
    }

    /**
     * Get the chat GIF sub-picker no results label.
     *
     * @return The chat GIF sub-picker no results label as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatPickersGifNoResults() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            return settings.text.chat.chatPickersGifNoResults;
        }
    }

    /**
     * Get the chat feedback rating field label.
     *
     * @return The chat feedback rating field label as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatFeedbackRateTitle() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            return settings.text.chat.chatFeedbackRateTitle;
        }
    }

    /**
     * Get the chat feedback message input field placeholder.
     *
     * @return The chat feedback message input field placeholder as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatFeedbackRatePlaceholder() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            return settings.text.chat.chatFeedbackRatePlaceholder;
        }
    }

    /**
     * Get the chat feedback submit label.
     *
     * @return The chat feedback submit label as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatFeedbackRateSubmit() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            return settings.text.chat.chatFeedbackRateSubmit;
        }
    }

    /**
     * Get the chat message info read label.
     *
     * @return The chat message info read label as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatMessageInfoRead() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            return settings.text.chat.chatMessageInfoRead;
        }
    }

    /**
     * Get the chat message error retry label.
     *
     * @return The chat message error retry label as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatMessageErrorRetry() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            return settings.text.chat.chatMessageErrorRetry;
        }
    }

    /**
     * Get the chat message input field placeholder.
     *
     * @return The chat message input field placeholder as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatFormFieldMessage() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            // This is the placeholder for the active field. The disabled state has its own key,
            // read by getChatFormFieldDisabled.
            return settings.text.chat.chatFormFieldMessage;
        }
    }

    /**
     * Get the chat message disabled field placeholder.
     *
     * @return The chat message disabled field placeholder as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatFormFieldDisabled() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            return settings.text.chat.chatFormFieldDisabled;
        }
    }

    /**
     * Get the chat form send hint.
     *
     * @return The chat form send hint as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatFormSendHint() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            return settings.text.chat.chatFormSendHint;
        }
    }

    /**
     * Get the chat form attach tooltip.
     *
     * @return The chat form attach tooltip as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatFormAttachTooltip() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            return settings.text.chat.chatFormAttachTooltip;
        }
    }

    /**
     * Get the chat form attach wait preparing label.
     *
     * @return The chat form attach wait preparing label as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatFormAttachWaitPreparing() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            return settings.text.chat.chatFormAttachWaitPreparing;
        }
    }

    /**
     * Get the chat form attach wait uploading label.
     *
     * @return The chat form attach wait uploading label as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatFormAttachWaitUploading() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            return settings.text.chat.chatFormAttachWaitUploading;
        }
    }

    /**
     * Get the chat form attach alert quota label.
     *
     * @return The chat form attach alert quota label as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatFormAttachAlertQuota() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            return settings.text.chat.chatFormAttachAlertQuota;
        }
    }

    /**
     * Get the chat form attach alert error label.
     *
     * @return The chat form attach alert error label as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatFormAttachAlertError() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            // This getter reads chat_form_attach_alert_error even though its field is declared
            // after the size alert. Field order does not affect JSON mapping.
            return settings.text.chat.chatFormAttachAlertError;
        }
    }

    /**
     * Get the chat form attach alert size label.
     *
     * @return The chat form attach alert size label as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatFormAttachAlertSize() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            return settings.text.chat.chatFormAttachAlertSize;
        }
    }

    /**
     * Get the chat form smiley tooltip.
     *
     * @return The chat form smiley tooltip as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatFormSmileyTooltip() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            return settings.text.chat.chatFormSmileyTooltip;
        }
    }

    /**
     * Get the feedback button tooltip.
     *
     * @return The feedback button tooltip as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatFormFeedbackTooltip() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            return settings.text.chat.chatFormFeedbackTooltip;
        }
    }

    /**
     * Get the chat game controls stop label.
     *
     * @return The chat game controls stop label as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatGameControlsStop() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            return settings.text.chat.chatGameControlsStop;
        }
    }

    /**
     * Get the chat message identity main.
     *
     * @return The chat message identity main as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatMessageTextIdentityMain() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            return settings.text.chat.chatMessageTextIdentityMain;
        }
    }

    /**
     * Get the chat message identity ask.
     *
     * @return The chat message identity ask as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatMessageTextIdentityAsk() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            return settings.text.chat.chatMessageTextIdentityAsk;
        }
    }

    /**
     * Get the chat message identity ask email.
     *
     * @return The chat message identity ask email as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatMessageTextIdentityAskEmail() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            return settings.text.chat.chatMessageTextIdentityAskEmail;
        }
    }

    /**
     * Get the chat message identity ask field email.
     *
     * @return The chat message identity ask field email as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatMessageTextIdentityAskFieldEmail() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            return settings.text.chat.chatMessageTextIdentityAskFieldEmail;
        }
    }

    /**
     * Get the chat message identity ask phone.
     *
     * @return The chat message identity ask phone as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatMessageTextIdentityAskPhone() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            return settings.text.chat.chatMessageTextIdentityAskPhone;
        }
    }

    /**
     * Get the chat message identity ask field phone.
     *
     * @return The chat message identity ask field phone as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatMessageTextIdentityAskFieldPhone() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            return settings.text.chat.chatMessageTextIdentityAskFieldPhone;
        }
    }

    /**
     * Get the chat message identity pick email.
     *
     * @return The chat message identity pick email as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatMessageTextIdentityPickEmail() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            return settings.text.chat.chatMessageTextIdentityPickEmail;
        }
    }

    /**
     * Get the chat message identity pick phone.
     *
     * @return The chat message identity pick phone as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatMessageTextIdentityPickPhone() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            return settings.text.chat.chatMessageTextIdentityPickPhone;
        }
    }

    /**
     * Get the chat message game main label.
     *
     * @return The chat message game main label as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatMessageTextGameMain() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            return settings.text.chat.chatMessageTextGameMain;
        }
    }

    /**
     * Get the chat message game ask label.
     *
     * @return The chat message game ask label as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatMessageTextGameAsk() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            return settings.text.chat.chatMessageTextGameAsk;
        }
    }

    /**
     * Get the chat message game pick button (yes).
     *
     * @return The chat message game pick button (yes) as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatMessageTextGamePickYes() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            return settings.text.chat.chatMessageTextGamePickYes;
        }
    }

    /**
     * Get the chat message game pick button (no).
     *
     * @return The chat message game pick button (no) as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatMessageTextGamePickNo() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            return settings.text.chat.chatMessageTextGamePickNo;
        }
    }

    /**
     * Get the chat message feedback main label.
     *
     * @return The chat message feedback main label as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatMessageTextFeedbackMain() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            return settings.text.chat.chatMessageTextFeedbackMain;
        }
    }

    /**
     * Get the chat message feedback ask label.
     *
     * @return The chat message feedback ask label as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatMessageTextFeedbackAsk() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            return settings.text.chat.chatMessageTextFeedbackAsk;
        }
    }

    /**
     * Get the chat message feedback rate pick button label.
     *
     * @return The chat message feedback rate pick button label as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatMessageTextFeedbackPickRate() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            return settings.text.chat.chatMessageTextFeedbackPickRate;
        }
    }

    /**
     * Get the chat message feedback ignore pick button label.
     *
     * @return The chat message feedback ignore pick button label as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatMessageTextFeedbackPickIgnore() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            return settings.text.chat.chatMessageTextFeedbackPickIgnore;
        }
    }

    /**
     * Get the chat message feedback submitted label.
     *
     * @return The chat message feedback submitted label as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatMessageTextFeedbackSubmitted() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            return settings.text.chat.chatMessageTextFeedbackSubmitted;
        }
    }

    /**
     * Get the chat offline main label.
     *
     * @return The chat offline main label as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatOfflineMain() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            return settings.text.chat.chatOfflineMain;
        }
    }

    /**
     * Get the chat offline frozen label.
     *
     * @return The chat offline frozen label as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatOfflineLabelFrozen() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            return settings.text.chat.chatOfflineLabelFrozen;
        }
    }

    /**
     * Get the chat health main label.
     *
     * @return The chat health main label as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatHealthMain() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            return settings.text.chat.chatHealthMain;
        }
    }

    /**
     * Get the chat health label link.
     *
     * @return The chat health label link as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatHealthLabelLink() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            return settings.text.chat.chatHealthLabelLink;
        }
    }

    /**
     * Get the chat health label updates link.
     *
     * @return The chat health label updates link as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatHealthLabelUpdates() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            return settings.text.chat.chatHealthLabelUpdates;
        }
    }

    /**
     * Get the chat helpdesk empty results label.
     *
     * @return The chat helpdesk empty results label as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatHelpdeskSearchEmpty() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            return settings.text.chat.chatHelpdeskSearchEmpty;
        }
    }

    /**
     * Get the chat helpdesk search unpopulated label.
     *
     * @return The chat helpdesk search unpopulated label as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatHelpdeskSearchUnpopulated() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            return settings.text.chat.chatHelpdeskSearchUnpopulated;
        }
    }

    /**
     * Get the chat helpdesk search form field placeholder.
     *
     * @return The chat helpdesk search form field placeholder as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatHelpdeskSearchFormField() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            return settings.text.chat.chatHelpdeskSearchFormField;
        }
    }

    /**
     * Get the chat helpdesk viewer open tooltip.
     *
     * @return The chat helpdesk viewer open tooltip as {@link String},
     * or {@code null} if not available in this theme.
     */
    @Nullable
    public String getChatHelpdeskViewerOpenTooltip() {
        if (settings.text == null || settings.text.chat == null) {
            return null;
        } else {
            // This is the last chat label with a getter here. The remaining ChatTexts fields are
            // deserialized but not read by any getter in this class.
            return settings.text.chat.chatHelpdeskViewerOpenTooltip;
        }
    }

    /**
     * Theme configuration.
     */
    public static final class ThemeConfig extends Payload {
        /**
         * Theme color.
         *
         * @see ColorConfig
         */
        @SerializedName("color")
        @Nullable
        private ColorConfig color;

        /**
         * Theme button position.
         *
         * @see PositionConfig
         */
        @SerializedName("position")
        @Nullable
        private PositionConfig position;

        /**
         * Theme text.
         *
         * @see TextConfig
         */
        @SerializedName("text")
        @Nullable
        private TextConfig text;

        /**
         * Theme color configuration.
         */
        private static final class ColorConfig {
            /**
             * Chatbox.
             *
             * @see ChatboxColors
             */
            @SerializedName("chatbox")
            @NonNull
            private ChatboxColors chatbox;

            /**
             * Chatbox colors.
             */
            private static final class ChatboxColors {
                @SerializedName("100")
                @Nullable
                private String color100;

                @SerializedName("200")
                @Nullable
                private String color200;

                @SerializedName("300")
                @Nullable
                private String color300;

                @SerializedName("400")
                @Nullable
                private String color400;

                /**
                 * This is read by getColor500. Any string is stored as is, and validation happens
                 * only when it is parsed.
                 */
                @SerializedName("500")
                @Nullable
                private String color500;

                @SerializedName("600")
                @Nullable
                private String color600;

                @SerializedName("700")
                @Nullable
                private String color700;

                @SerializedName("800")
                @Nullable
                private String color800;

                @SerializedName("900")
                @Nullable
                private String color900;

                /**
                 * This shade is keyed "reverse" rather than by a number, and it is read by
                 * getColorReverse.
                 */
                @SerializedName("reverse")
                @Nullable
                private String colorReverse;
            }
        }

        /**
         * Theme position configuration.
         */
        private static final class PositionConfig {
            /**
             * Chatbox button position.
             *
             * @see ButtonPosition
             */
            @SerializedName("chatbox")
            @NonNull
            private ButtonPosition chatbox;

            /**
             * Default and mobile button positions.
             */
            private static final class ButtonPosition {
                /**
                 * These are primitive ints, so Gson leaves a missing key at 0 rather than null. A
                 * position of 0 cannot be told apart from an absent one.
                 */
                @SerializedName("default_button_horizontal")
                private int defaultButtonHorizontal;

                @SerializedName("default_button_vertical")
                private int defaultButtonVertical;

                /**
                 * The mobile values are separate keys and are not derived from the default ones.
                 */
                @SerializedName("mobile_button_horizontal")
                private int mobileButtonHorizontal;

                @SerializedName("mobile_button_vertical")
                private int mobileButtonVertical;
            }
        }

        /**
         * Theme text configuration.
         */
        private static final class TextConfig {

            @SerializedName("theme_text")
            @Nullable
            private ThemeText themeText;

            /**
             * This shares the ThemeText type with themeText, so a change to ThemeText affects both
             * the welcome text and the theme text.
             */
            @SerializedName("theme_welcome")
            @Nullable
            private ThemeText themeWelcome;

            @SerializedName("chat")
            @Nullable
            private ChatTexts chat;

            /**
             * The minimized object maps only the tooltip_* keys. The minimized_* keys are expected
             * inside the "chat" object instead.
             */
            @SerializedName("minimized")
            @Nullable
            private TooltipTexts minimized;

            private static final class ThemeText {
                @SerializedName("default_chat")
                @NonNull
                private String defaultChat;
            }

            /**
             * Theme chat texts.
             */
            private static final class ChatTexts {
                @SerializedName("chat_header_mode_chat")
                @Nullable
                private String chatHeaderModeChat;

                @SerializedName("chat_header_mode_helpdesk")
                @Nullable
                private String chatHeaderModeHelpdesk;

                @SerializedName("chat_header_initial_avatar_website_tooltip")
                @Nullable
                private String chatHeaderInitialAvatarWebsiteTooltip;

                @SerializedName("chat_header_ongoing_from")
                @Nullable
                private String chatHeaderOngoingFrom;

                @SerializedName("chat_header_ongoing_status_metrics")
                @Nullable
                private String chatHeaderOngoingStatusMetrics;

                @SerializedName("chat_header_ongoing_status_last")
                @Nullable
                private String chatHeaderOngoingStatusLast;

                @SerializedName("chat_header_ongoing_status_online")
                @Nullable
                private String chatHeaderOngoingStatusOnline;

                @SerializedName("chat_header_ongoing_status_away")
                @Nullable
                private String chatHeaderOngoingStatusAway;

                @SerializedName("chat_header_ongoing_channel_continue")
                @Nullable
                private String chatHeaderOngoingChannelContinue;

                @SerializedName("chat_header_ongoing_channel_continue_email")
                @Nullable
                private String chatHeaderOngoingChannelContinueEmail;

                @SerializedName("chat_header_ongoing_channel_continue_phone")
                @Nullable
                private String chatHeaderOngoingChannelContinuePhone;

                @SerializedName("chat_header_channels")
                @Nullable
                private String chatHeaderChannels;

                @SerializedName("chat_header_helpdesk_curated")
                @Nullable
                private String chatHeaderHelpdeskCurated;

                @SerializedName("chat_header_helpdesk_results")
                @Nullable
                private String chatHeaderHelpdeskResults;

                @SerializedName("chat_alerts_new_messages")
                @Nullable
                private String chatAlertsNewMessages;

                @SerializedName("chat_alerts_email_invalid")
                @Nullable
                private String chatAlertsEmailInvalid;

                @SerializedName("chat_alerts_wait_reply_online")
                @Nullable
                private String chatAlertsWaitReplyOnline;

                @SerializedName("chat_alerts_wait_reply_away")
                @Nullable
                private String chatAlertsWaitReplyAway;

                @SerializedName("chat_alerts_warn_reply_email_default")
                @Nullable
                private String chatAlertsWarnReplyEmailDefault;

                @SerializedName("chat_alerts_warn_reply_email_force")
                @Nullable
                private String chatAlertsWarnReplyEmailForce;

                @SerializedName("chat_alerts_warn_reply_phone_default")
                @Nullable
                private String chatAlertsWarnReplyPhoneDefault;

                @SerializedName("chat_alerts_warn_reply_phone_force")
                @Nullable
                private String chatAlertsWarnReplyPhoneForce;

                @SerializedName("chat_pickers_selector_smileys")
                @Nullable
                private String chatPickersSelectorSmileys;

                @SerializedName("chat_pickers_selector_gifs")
                @Nullable
                private String chatPickersSelectorGifs;

                @SerializedName("chat_pickers_gif_search")
                @Nullable
                private String chatPickersGifSearch;

                @SerializedName("chat_pickers_gif_no_results")
                @Nullable
                private String chatPickersGifNoResults;

                @SerializedName("chat_feedback_rate_title")
                @Nullable
                private String chatFeedbackRateTitle;

                @SerializedName("chat_feedback_rate_placeholder")
                @Nullable
                private String chatFeedbackRatePlaceholder;

                @SerializedName("chat_feedback_rate_submit")
                @Nullable
                private String chatFeedbackRateSubmit;

                /**
                 * The keys from here to chat_message_send_abort_warn are mapped from JSON but have
                 * no getter in this class.
                 */
                @SerializedName("chat_message_file_name")
                @Nullable
                private String chatMessageFileName;

                @SerializedName("chat_message_tag_participant")
                @Nullable
                private String chatMessageTagParticipant;

                @SerializedName("chat_message_tag_edited")
                @Nullable
                private String chatMessageTagEdited;

                @SerializedName("chat_message_tag_translated")
                @Nullable
                private String chatMessageTagTranslated;

                @SerializedName("chat_message_info_read")
                @Nullable
                private String chatMessageInfoRead;

                @SerializedName("chat_message_error_retry")
                @Nullable
                private String chatMessageErrorRetry;

                @SerializedName("chat_message_send_abort_warn")
                @Nullable
                private String chatMessageSendAbortWarn;

                @SerializedName("chat_form_field_message")
                @Nullable
                private String chatFormFieldMessage;

                @SerializedName("chat_form_field_disabled")
                @Nullable
                private String chatFormFieldDisabled;

                @SerializedName("chat_form_send_hint")
                @Nullable
                private String chatFormSendHint;

                @SerializedName("chat_form_attach_tooltip")
                @Nullable
                private String chatFormAttachTooltip;

                @SerializedName("chat_form_attach_wait_preparing")
                @Nullable
                private String chatFormAttachWaitPreparing;

                @SerializedName("chat_form_attach_wait_uploading")
                @Nullable
                private String chatFormAttachWaitUploading;

                @SerializedName("chat_form_attach_alert_quota")
                @Nullable
                private String chatFormAttachAlertQuota;

                @SerializedName("chat_form_attach_alert_size")
                @Nullable
                private String chatFormAttachAlertSize;

                @SerializedName("chat_form_attach_alert_error")
                @Nullable
                private String chatFormAttachAlertError;

                @SerializedName("chat_form_attach_abort_warn")
                @Nullable
                private String chatFormAttachAbortWarn;

                @SerializedName("chat_form_attach_confirm_upload")
                @Nullable
                private String chatFormAttachConfirmUpload;

                @SerializedName("chat_form_smiley_tooltip")
                @Nullable
                private String chatFormSmileyTooltip;

                @SerializedName("chat_form_feedback_tooltip")
                @Nullable
                private String chatFormFeedbackTooltip;

                @SerializedName("chat_game_controls_stop")
                @Nullable
                private String chatGameControlsStop;

                @SerializedName("chat_message_text_identity_main")
                @Nullable
                private String chatMessageTextIdentityMain;

                @SerializedName("chat_message_text_identity_ask")
                @Nullable
                private String chatMessageTextIdentityAsk;

                @SerializedName("chat_message_text_identity_ask_email")
                @Nullable
                private String chatMessageTextIdentityAskEmail;

                @SerializedName("chat_message_text_identity_ask_field_email")
                @Nullable
                private String chatMessageTextIdentityAskFieldEmail;

                @SerializedName("chat_message_text_identity_ask_phone")
                @Nullable
                private String chatMessageTextIdentityAskPhone;

                @SerializedName("chat_message_text_identity_ask_field_phone")
                @Nullable
                private String chatMessageTextIdentityAskFieldPhone;

                @SerializedName("chat_message_text_identity_pick_email")
                @Nullable
                private String chatMessageTextIdentityPickEmail;

                @SerializedName("chat_message_text_identity_pick_phone")
                @Nullable
                private String chatMessageTextIdentityPickPhone;

                @SerializedName("chat_message_text_game_main")
                @Nullable
                private String chatMessageTextGameMain;

                @SerializedName("chat_message_text_game_ask")
                @Nullable
                private String chatMessageTextGameAsk;

                @SerializedName("chat_message_text_game_pick_yes")
                @Nullable
                private String chatMessageTextGamePickYes;

                @SerializedName("chat_message_text_game_pick_no")
                @Nullable
                private String chatMessageTextGamePickNo;

                @SerializedName("chat_message_text_feedback_main")
                @Nullable
                private String chatMessageTextFeedbackMain;

                @SerializedName("chat_message_text_feedback_ask")
                @Nullable
                private String chatMessageTextFeedbackAsk;

                @SerializedName("chat_message_text_feedback_pick_rate")
                @Nullable
                private String chatMessageTextFeedbackPickRate;

                @SerializedName("chat_message_text_feedback_pick_ignore")
                @Nullable
                private String chatMessageTextFeedbackPickIgnore;

                @SerializedName("chat_message_text_feedback_submitted")
                @Nullable
                private String chatMessageTextFeedbackSubmitted;

                @SerializedName("chat_message_audio_play_error")
                @Nullable
                private String chatMessageAudioPlayError;

                @SerializedName("chat_offline_main")
                @Nullable
                private String chatOfflineMain;

                @SerializedName("chat_offline_inactive")
                @Nullable
                private String chatOfflineInactive;

                @SerializedName("chat_offline_fail")
                @Nullable
                private String chatOfflineFail;

                @SerializedName("chat_offline_label_frozen")
                @Nullable
                private String chatOfflineLabelFrozen;

                @SerializedName("chat_offline_label_resume")
                @Nullable
                private String chatOfflineLabelResume;

                @SerializedName("chat_health_main")
                @Nullable
                private String chatHealthMain;

                @SerializedName("chat_health_label_link")
                @Nullable
                private String chatHealthLabelLink;

                @SerializedName("chat_health_label_updates")
                @Nullable
                private String chatHealthLabelUpdates;

                @SerializedName("chat_helpdesk_search_empty")
                @Nullable
                private String chatHelpdeskSearchEmpty;

                @SerializedName("chat_helpdesk_search_unpopulated")
                @Nullable
                private String chatHelpdeskSearchUnpopulated;

                @SerializedName("chat_helpdesk_search_form_field")
                @Nullable
                private String chatHelpdeskSearchFormField;

                @SerializedName("chat_helpdesk_viewer_open_tooltip")
                @Nullable
                private String chatHelpdeskViewerOpenTooltip;

                /**
                 * These minimized_* keys are looked up inside "chat", not inside the "minimized"
                 * object. Moving them would change which JSON path fills them.
                 */
                @SerializedName("minimized_tooltip_message_compose")
                @Nullable
                private String minimizedTooltipMessageCompose;

                @SerializedName("minimized_tooltip_message_from")
                @Nullable
                private String minimizedTooltipMessageFrom;

                @SerializedName("minimized_connect_alert_failure")
                @Nullable
                private String minimizedConnectAlertFailure;
            }

            /**
             * Theme tooltip texts.
             */
            private static final class TooltipTexts {
                /**
                 * These fields are filled from the "minimized" object. No getter in this class
                 * reads them.
                 */
                @SerializedName("tooltip_entice_status_online")
                @Nullable
                private String tooltipEnticeStatusOnline;

                @SerializedName("tooltip_entice_status_away")
                @Nullable
                private String tooltipEnticeStatusAway;

                @SerializedName("tooltip_entice_action_chat")
                @Nullable
                private String tooltipEnticeActionChat;

                @SerializedName("tooltip_entice_action_helpdesk")
                @Nullable
                private String tooltipEnticeActionHelpdesk;

                @SerializedName("tooltip_button_open_hint")
                @Nullable
                private String tooltipButtonOpenHint;

                @SerializedName("tooltip_button_close_hint")
                @Nullable
                private String tooltipButtonCloseHint;
            }
        }
    }
}
