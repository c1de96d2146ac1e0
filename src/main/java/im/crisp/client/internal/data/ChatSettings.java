/*
 * Holds the chatbox settings that Gson maps from snake_case JSON keys onto public fields, plus a
 * shared DEFAULT instance filled in by createDefault. The helper methods only read these fields:
 * the identifier methods combine emailVisitors, phoneVisitors and forceIdentify, and
 * isAllLocalesBlocked checks the device's language tags against blockedLocales.
 * trimLocalesToLanguages replaces blockedLocales with shortened entries, so calling it before
 * isAllLocalesBlocked changes which device tags can match. VisitorIdentifier turns the two
 * identifier kinds into wire values and display labels.
 */
package im.crisp.client.internal.data;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.Crisp;
import im.crisp.client.internal.util.DeviceUtils;
import im.crisp.client.internal.util.ThemeResources;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The website settings object.<br>
 * It controls the chatbox appearance and behaviour.
 */
public final class ChatSettings {

    /**
     * Each constant carries its lowercase wire value; getLabel derives display text either from
     * the theme strings or from this value.
     */
    public enum VisitorIdentifier {
        EMAIL("email"), PHONE("phone");

        private final String value;

        VisitorIdentifier(@NonNull final String pValue) {
            value = pValue;
        }

        public final String getValue() {
            return value;
        }

        /**
         * Retrieves a human-readable label for this identifier.
         *
         * @return A human-readable label for the specific locale.
         */
        public final String getLabel() {
            // The switch returns for each of the two constants, so the fallback below runs only
            // when Crisp.getContext() gives null; that fallback needs a non-empty value, which
            // holds for both "email" and "phone".
            final Context context = Crisp.getContext();
            if (context != null) {
                switch (this) {
                    case EMAIL:
                        return ThemeResources.ThemeStrings.getIdentityPickEmail(context);
                    case PHONE:
                        return ThemeResources.ThemeStrings.getIdentityPickPhone(context);
                }
            }
            // NOTE: fallback to capitalized value (e.g. "Email" and "Phone")
            return value.substring(0, 1).toUpperCase(Locale.ROOT) + value.substring(1);
        }
    }

    /**
     * Built during class initialization. It can use DEFAULT_STRING even though that is declared
     * below, because a static final String set to a literal is a compile-time constant and is
     * inlined; if it stopped being a constant, DEFAULT would receive null for textTheme and
     * welcomeMessage.
     */
    public static final ChatSettings DEFAULT = createDefault();

    /**
     * Marker value that createDefault stores in textTheme and welcomeMessage.
     */
    public static final String DEFAULT_STRING = "default";

    /**
     * No field has an initializer, so an instance Gson builds from JSON that lacks a key keeps
     * Java's default for that field (false or null), not the value createDefault would give it.
     */
    @SerializedName("activity_metrics")
    public boolean activityMetrics;
    @SerializedName("allowed_pages")
    public List<String> allowedPages;
    @SerializedName("availability_tooltip")
    public boolean availabilityTooltip;
    @SerializedName("blocked_countries")
    public List<String> blockedCountries;
    @SerializedName("blocked_ips")
    public List<String> blockedIps;
    /**
     * Matched by exact string equality against lowercased device language tags in
     * isAllLocalesBlocked; trimLocalesToLanguages cuts each entry at its first hyphen.
     */
    @SerializedName("blocked_locales")
    public List<String> blockedLocales;
    @SerializedName("blocked_pages")
    public List<String> blockedPages;
    @SerializedName("check_domain")
    public boolean checkDomain;
    @SerializedName("color_theme")
    public ThemeResources.ThemeColor colorTheme;
    @SerializedName("email_visitors")
    public boolean emailVisitors;
    @SerializedName("enrich")
    public boolean enrich;
    @SerializedName("helpdesk_link")
    public boolean helpdeskLink;
    @SerializedName("helpdesk_only")
    public boolean helpdeskOnly;
    @SerializedName("visitor_compose")
    public boolean visitorCompose;
    @SerializedName("operator_privacy")
    public boolean operatorPrivacy;
    @SerializedName("wait_game")
    public boolean waitGame;
    @SerializedName("hide_vacation")
    public boolean hideVacation;
    @SerializedName("locale")
    public String locale;
    /**
     * Null in DEFAULT, so code that reads it has to handle a missing logo.
     */
    @SerializedName("logo")
    @Nullable
    public URL logo;
    @SerializedName("file_transfer")
    public boolean fileTransfer;
    @SerializedName("force_identify")
    public boolean forceIdentify;
    @SerializedName("hide_on_away")
    public boolean hideOnAway;
    @SerializedName("hide_on_mobile")
    public boolean hideOnMobile;
    @SerializedName("transcript")
    public boolean transcript;
    @SerializedName("rating")
    public boolean rating;
    @SerializedName("last_operator_face")
    public boolean lastOperatorFace;
    @SerializedName("ongoing_operator_face")
    public boolean ongoingOperatorFace;
    @SerializedName("position_reverse")
    public boolean positionReverse;
    @SerializedName("junk_filter")
    public boolean junkFilter;
    @SerializedName("phone_visitors")
    public boolean phoneVisitors;
    @SerializedName("ignore_privacy")
    public boolean ignorePrivacy;
    @SerializedName("status_health_dead")
    public boolean statusHealthDead;
    @SerializedName("text_theme")
    public String textTheme;
    @SerializedName("tile")
    public String tile;
    @SerializedName("welcome_message")
    public String welcomeMessage;

    /**
     * Sets every field explicitly. The list fields get Collections.emptyList(), which is
     * immutable, so code that wants to add to them must first copy them into a new list.
     */
    private static ChatSettings createDefault() {
        final ChatSettings newSettings = new ChatSettings();
        newSettings.activityMetrics = true;
        newSettings.allowedPages = Collections.emptyList();
        newSettings.availabilityTooltip = false;
        newSettings.blockedCountries = Collections.emptyList();
        newSettings.blockedIps = Collections.emptyList();
        newSettings.blockedLocales = Collections.emptyList();
        newSettings.blockedPages = Collections.emptyList();
        newSettings.checkDomain = false;
        newSettings.colorTheme = ThemeResources.ThemeColor.DEFAULT;
        newSettings.emailVisitors = true;
        newSettings.enrich = true;
        newSettings.fileTransfer = true;
        newSettings.forceIdentify = false;
        newSettings.helpdeskLink = true;
        newSettings.helpdeskOnly = false;
        newSettings.hideOnAway = false;
        newSettings.hideOnMobile = false;
        newSettings.hideVacation = false;
        newSettings.ignorePrivacy = false;
        newSettings.junkFilter = true;
        newSettings.lastOperatorFace = false;
        newSettings.locale = "";
        newSettings.logo = null;
        newSettings.ongoingOperatorFace = false;
        newSettings.operatorPrivacy = false;
        newSettings.phoneVisitors = false;
        newSettings.positionReverse = false;
        newSettings.rating = true;
        newSettings.statusHealthDead = true;
        newSettings.textTheme = DEFAULT_STRING;
        newSettings.tile = "line-in-motion";
        newSettings.transcript = true;
        newSettings.visitorCompose = true;
        newSettings.waitGame = true;
        newSettings.welcomeMessage = DEFAULT_STRING;
        return newSettings;
    }

    /**
     * @return {@code true} if email or phone is used as visitors identifier
     */
    public boolean isVisitorIdentifiable() {
        return emailVisitors || phoneVisitors;
    }

    /**
     * @return {@code true} if email or phone is used as visitors identifier
     * and identification is forced
     */
    public boolean requiresIdentification() {
        // forceIdentify on its own is not enough: with emailVisitors and phoneVisitors both false,
        // this returns false even when forceIdentify is true.
        return isVisitorIdentifiable() && forceIdentify;
    }

    /**
     * @return The selected visitor identifiers or an empty set if neither email nor phone
     * is used as visitor identifier.
     */
    public EnumSet<VisitorIdentifier> getIdentifiers() {
        // A new set is built on every call, so callers may change it freely; an EnumSet iterates
        // in declaration order, so EMAIL always comes before PHONE.
        final EnumSet<VisitorIdentifier> identifiers = EnumSet.noneOf(VisitorIdentifier.class);
        if (emailVisitors) {
            identifiers.add(VisitorIdentifier.EMAIL);
        }
        if (phoneVisitors) {
            identifiers.add(VisitorIdentifier.PHONE);
        }
        return identifiers;
    }

    /**
     * @return the {@code helpdesk_link} setting.
     */
    public boolean getHelpdeskLink() {
        return helpdeskLink;
    }

    /**
     * @return the {@code helpdesk_only} setting.
     */
    public boolean getHelpdeskOnly() {
        return helpdeskOnly;
    }

    /**
     * @return the {@code visitor_compose} setting.
     */
    public boolean getVisitorCompose() {
        return visitorCompose;
    }

    /**
     * @return {@code true} if operators's names and faces don't have to be masked in the widget.
     */
    public boolean isOperatorPrivacyOff() {
        return !operatorPrivacy;
    }

    /**
     * @return the {@code wait_game} setting.
     */
    public boolean getWaitGame() {
        return waitGame;
    }

    /**
     * @return {@code true} if vacation mode should be hidden.
     */
    public boolean getHideVacation() {
        return hideVacation;
    }

    /**
     * @return {@code true} if every device locale is blocked.
     */
    public boolean isAllLocalesBlocked() {
        // Starts true and flips to false on the first device tag that is missing from
        // blockedLocales, which also ends the loop early; with no device tags at all, the loop
        // never runs and the result stays true.
        boolean isAllBlocked = true;

        Iterator<String> localesIterator = DeviceUtils.listLanguageTags(true).iterator();

        while (isAllBlocked && localesIterator.hasNext()) {
            // Only the device tag is lowercased and the match is exact: a tag "en-US" becomes
            // "en-us", which matches a blocked entry "en-us" but not "en-US" or "en".
            final String next = localesIterator.next().toLowerCase(Locale.ROOT);
            if (!blockedLocales.contains(next))
                isAllBlocked = false;
        }

        return isAllBlocked;
    }

    /**
     * Remove all region specifiers from blocked locales and leave only the language part in list.
     */

    public void trimLocalesToLanguages() {
        // Builds a new list and then swaps the reference, so the previous list, which may be the
        // immutable empty list, is never modified. Example: ["en-US", "fr"] becomes ["en", "fr"];
        // an entry with no hyphen stays whole.
        List<String> newBlockedLocales = new ArrayList<>(blockedLocales.size());
        for (String element : blockedLocales) {
            newBlockedLocales.add(element.split("-")[0]);
        }
        this.blockedLocales = newBlockedLocales;
    }
}
