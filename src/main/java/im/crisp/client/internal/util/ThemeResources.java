/*
 * Resolves the chat's colors, style resource IDs and display texts, preferring values from the
 * website settings held by ChatCache and falling back to resources bundled with the SDK.
 * ThemeColor picks a preset whose key is spliced into color and style resource names, and most of
 * its shade getters first check the ChatboxTheme of the current settings for a custom color.
 * ThemeStrings uses the same two-step lookup for each text: a non-null custom string wins,
 * otherwise a string resource is read, and some texts have a value formatted into a placeholder.
 * Both nested types reach settings only through the private getThemeSettings helpers and keep no
 * mutable state, so results follow whatever the cache holds at call time.
 */
package im.crisp.client.internal.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.R;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.drawable.ColorUtils;
import im.crisp.client.internal.drawable.ResourceUtils;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.theme.ChatboxTheme;

import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;

/**
 * Theme colors, styles and texts of the chat.
 *
 * <p>Values come from the custom settings of the website when they are set, and otherwise from
 * the bundled resources, whose names are composed from the theme key.</p>
 */
public final class ThemeResources {

    /**
     * Pre-made themes for chat, consisting of one primary color and derivative shades.
     */
    public enum ThemeColor {

        /**
         * Default Crisp theme.
         */
        @SerializedName("default")
        DEFAULT("blue"),

        /**
         * Preset amber theme.
         */
        @SerializedName("amber")
        AMBER("amber"),

        /**
         * Preset black theme.
         */
        @SerializedName("black")
        BLACK("black"),

        /**
         * Preset blue theme.
         */
        @SerializedName("blue")
        BLUE("blue"),

        /**
         * Preset blue grey theme.
         */
        @SerializedName("blue_grey")
        BLUE_GREY("bluegrey"),

        /**
         * Preset light blue theme.
         */
        @SerializedName("light_blue")
        LIGHT_GLUE("lightblue"),

        /**
         * Preset brown theme.
         */
        @SerializedName("brown")
        BROWN("brown"),

        /**
         * Preset cyan theme.
         */
        @SerializedName("cyan")
        CYAN("cyan"),

        /**
         * Preset green theme.
         */
        @SerializedName("green")
        GREEN("green"),

        /**
         * Preset light green theme.
         */
        @SerializedName("light_green")
        LIGHT_GREEN("lightgreen"),

        /**
         * Preset grey theme.
         */
        @SerializedName("grey")
        GREY("grey"),

        /**
         * Preset indigo theme.
         */
        @SerializedName("indigo")
        INDIGO("indigo"),

        /**
         * Preset orange theme.
         */
        @SerializedName("orange")
        ORANGE("orange"),

        /**
         * Preset deep orange theme.
         */
        @SerializedName("deep_orange")
        DEEP_ORANGE("deeporange"),

        /**
         * Preset pink theme.
         */
        @SerializedName("pink")
        PINK("pink"),

        /**
         * Preset purple theme.
         */
        @SerializedName("purple")
        PURPLE("purple"),

        /**
         * Preset deep purple theme.
         */
        @SerializedName("deep_purple")
        DEEP_PURPLE("deeppurple"),

        /**
         * Preset red theme.
         */
        @SerializedName("red")
        RED("red"),

        /**
         * Preset teal theme.
         */
        @SerializedName("teal")
        TEAL("teal");

        /**
         * Resource name parts.
         */
        private static final String
                THEME = "crisp_sdk_theme_",
                /**
                 * Suffixes appended after the theme key; for DEEP_ORANGE the 700 shade resource
                 * name becomes crisp_sdk_theme_deeporange_shade700, and the regular shade becomes
                 * crisp_sdk_theme_deeporange_regular.
                 */
                REGULAR = "_regular",
                SHADE_100 = "_shade100",
                SHADE_600 = "_shade600",
                SHADE_700 = "_shade700",
                SHADE_800 = "_shade800",
                SHADE_900 = "_shade900";

        /**
         * Color name used to compose the resource names of this theme.
         *
         * @see ThemeResources.ThemeColor#getKey
         */
        private final String key;

        /**
         * Constructor for this enum.
         *
         * @param key The color name corresponding to this theme.
         */
        ThemeColor(String key) {
            // The key must match the color and style names bundled with the SDK, since it is
            // spliced into them verbatim; DEFAULT and BLUE share the key blue and so resolve to
            // the same resources.
            this.key = key;
        }

        /**
         * Looks up a color resource by its name.
         *
         * @param context Context used to resolve resources.
         * @param name    Color resource name.
         * @return The color, or fully transparent when no such resource exists.
         */
        @SuppressLint("DiscouragedApi")
        @ColorInt
        private static int getColor(@NonNull Context context, @NonNull String name) {
            final Resources resources = context.getResources();
            // The lookup is by name at runtime in the app's own package, so a key without matching
            // bundled resources yields an ID of 0 rather than a compile error.
            final int id = resources.getIdentifier(
                    /* name = */ name,
                    /* defType = */ "color",
                    /* defPackage = */ context.getPackageName()
            );
            // Zero means no color with that name exists; returning transparent avoids calling
            // getColor with an invalid ID, which would throw a Resources.NotFoundException.
            if (id != 0) {
                return resources.getColor(id);
            } else {
                return Color.TRANSPARENT;
            }
        }

        /**
         * Retrieves the theme color of the current settings.
         *
         * @return Theme color of the current settings; defaults to generic Crisp theme.
         * @see ThemeColor#getThemeColor(Context, String)
         */
        @NonNull
        public static ThemeColor getThemeColor() {
            final SettingsEvent settings;
            // Settings are read from the shared cache on every call, so the preset switches as
            // soon as new settings are stored.
            if ((settings = ChatCache.getInstance().getSettings()) != null) {
                // The preset comes straight from the colorTheme field of the received settings.
                return settings.settings.colorTheme;
            } else {
                // No settings received yet
                return DEFAULT;
            }
        }

        /**
         * Retrieves the theme color of the settings cached for a specific website.
         *
         * @param context   Context used to access the cache.
         * @param websiteId The associated website identifier.
         * @return Theme color of that website; defaults to generic Crisp theme.
         */
        @NonNull
        public static ThemeColor getThemeColor(@NonNull Context context, @NonNull String websiteId) {
            // Unlike the no-argument overload, this goes through ChatCache.init(context) and reads
            // settings stored for the given website rather than the current ones, so it works for
            // a website other than the active one.
            final SettingsEvent globalSettings = ChatCache.init(context).getSettingsFor(websiteId);
            if (globalSettings != null) {
                return globalSettings.settings.colorTheme;
            }
            // With nothing cached for that website the DEFAULT preset is used, which resolves the
            // blue resources.
            return ThemeColor.DEFAULT;
        }

        @NonNull
        public static ColorStateList getSegmentedHeaderBackgroundColor(@NonNull Context context) {
            // Checked segments take the 700 shade, including a custom 700 color when the settings
            // provide one.
            final int shade700 = getThemeColor().getShade700(context);
            // A ColorStateList returns the color of the first state set that matches, and the
            // empty set matches any state, so checked segments get shade700 and every other
            // segment is transparent.
            return new ColorStateList(
                    new int[][]{
                            new int[]{android.R.attr.state_checked},
                            new int[]{}
                    },
                    new int[]{shade700, Color.TRANSPARENT}
            );
        }

        @NonNull
        public static ColorStateList getSegmentedMediaBackgroundColor(@NonNull Context context) {
            // The checked background uses the regular shade, which honors a custom color500 from
            // the current settings.
            final int regular = getThemeColor().getRegular(context);
            // The unchecked background is a fixed bundled color and does not change with the
            // preset.
            final int uncheckedColor = context.getResources()
                    .getColor(R.color.crisp_sdk_chat_mediaselection_selectionbutton_background_unchecked);
            return new ColorStateList(
                    new int[][]{
                            new int[]{android.R.attr.state_checked},
                            new int[]{}
                    },
                    new int[]{regular, uncheckedColor}
            );
        }

        @NonNull
        public static ColorStateList getSegmentedMediaTextColor(@NonNull Context context) {
            // Checked text uses the reverse color so it contrasts with the regular background that
            // getSegmentedMediaBackgroundColor gives the same checked segment.
            final int reverse = getThemeColor().getReverse(context);
            final int uncheckedColor = context.getResources()
                    .getColor(R.color.crisp_sdk_chat_mediaselection_selectionbutton_text_unchecked);
            return new ColorStateList(
                    new int[][]{
                            new int[]{android.R.attr.state_checked},
                            new int[]{}
                    },
                    new int[]{reverse, uncheckedColor}
            );
        }

        /**
         * Icon tint using {@code checkedColor} when enabled and checked, the default icon color
         * when only enabled, and a faded on-surface color when disabled.
         */
        @NonNull
        public static ColorStateList getCheckableIconTint(@NonNull Context context, @ColorInt int checkedColor) {
            // colorOnSurface is read from the context's theme, so the result depends on the theme
            // applied to the context passed in.
            final TypedArray colorOnSurfaceReference = context.getTheme()
                    .obtainStyledAttributes(new int[]{com.google.android.material.R.attr.colorOnSurface});
            // Transparent is returned when the theme does not define the attribute; the value is
            // read before recycle, because a recycled TypedArray must not be used again.
            final int colorOnSurface = colorOnSurfaceReference.getColor(0, Color.TRANSPARENT);
            colorOnSurfaceReference.recycle();
            // The enabled but unchecked color is a bundled resource and ignores both the preset
            // and custom settings.
            final int defaultColor = context.getResources().getColor(R.color.crisp_sdk_chat_textview_buttons_icon_default);
            // The disabled tint is colorOnSurface passed through ColorUtils.withAlpha with a
            // factor of 0.38.
            final int disabledColor = ColorUtils.withAlpha(colorOnSurface, 0.38F);
            // Order matters: enabled plus checked must come before plain enabled, or a checked
            // enabled icon would match the enabled set first and never show checkedColor; anything
            // not enabled falls through to the empty set and gets the disabled color.
            return new ColorStateList(
                    new int[][]{
                            new int[]{android.R.attr.state_enabled, android.R.attr.state_checked},
                            new int[]{android.R.attr.state_enabled},
                            new int[]{}
                    },
                    new int[]{checkedColor, defaultColor, disabledColor}
            );
        }

        /**
         * Returns the key representing this theme, used to compose the names of its resources.
         *
         * @return String key associated with this theme.
         */
        public final String getKey() {
            return this.key;
        }

        /**
         * Returns the regular shade of this theme color.
         *
         * <p>The custom color of the current settings is used when set.</p>
         *
         * @param context Context used to resolve resources.
         * @return Color is always returned, possibly fully transparent.
         */
        @ColorInt
        public final int getRegular(@NonNull Context context) {
            // A custom color500 from the current settings overrides the preset; only a non-null
            // value counts, so settings whose theme lacks color500 still fall back to the bundled
            // resource.
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            if (theme != null) {
                Integer color500 = theme.getColor500();
                if (color500 != null) {
                    return color500;
                }
            }
            // Example: TEAL with no custom color looks up crisp_sdk_theme_teal_regular; if that
            // resource is missing the result is transparent.
            return getColor(context, THEME + this.key + REGULAR);
        }

        /**
         * Returns the regular shade of this theme color, using the custom color of the settings
         * cached for {@code websiteId} when set.
         *
         * @param context   Context used to resolve resources.
         * @param websiteId The website whose cached settings are checked.
         * @return Color is always returned, possibly fully transparent.
         */
        @ColorInt
        public int getRegular(@NonNull Context context, @NonNull String websiteId) {
            // Same order as the one-argument overload, but the custom color comes from the
            // settings cached for websiteId, looked up through ChatCache.init(context).
            final ChatboxTheme theme = ThemeResources.getThemeSettings(context, websiteId);
            if (theme != null) {
                Integer color500 = theme.getColor500();
                if (color500 != null) {
                    return color500;
                }
            }
            // The preset key is this enum constant's, not the website's own preset; a caller
            // wanting that website's colors should obtain the constant from getThemeColor(context,
            // websiteId) first.
            return getColor(context, THEME + this.key + REGULAR);
        }

        /**
         * Returns the lightest shade of this theme color.
         *
         * <p>The custom color of the current settings is used when set.</p>
         *
         * @param context Context used to resolve resources.
         * @return Color is always returned, possibly fully transparent.
         */
        @ColorInt
        public final int getShade100(@NonNull Context context) {
            // A non-null custom color100 takes precedence over the bundled lightest shade.
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            if (theme != null) {
                Integer color100 = theme.getColor100();
                if (color100 != null) {
                    return color100;
                }
            }
            // Example: CYAN without a custom value resolves crisp_sdk_theme_cyan_shade100.
            return getColor(context, THEME + this.key + SHADE_100);
        }

        /**
         * Returns the mid-high shade of this theme color.
         *
         * @param context Context used to resolve resources.
         * @return Color is always returned, possibly fully transparent.
         */
        @ColorInt
        public final int getShade600(@NonNull Context context) {
            // No custom color is consulted for this shade; the bundled resource is the only
            // source, so custom settings do not change what callers of getShade600 receive.
            return getColor(context, THEME + this.key + SHADE_600);
        }

        /**
         * Returns the high shade of this theme color.
         *
         * <p>The custom color of the current settings is used when set.</p>
         *
         * @param context Context used to resolve resources.
         * @return Color is always returned, possibly fully transparent.
         */
        @ColorInt
        public final int getShade700(@NonNull Context context) {
            // A non-null custom color700 takes precedence; getSegmentedHeaderBackgroundColor
            // relies on this to tint checked header segments.
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            if (theme != null) {
                Integer color700 = theme.getColor700();
                if (color700 != null) {
                    return color700;
                }
            }
            // Example: INDIGO without a custom value resolves crisp_sdk_theme_indigo_shade700.
            return getColor(context, THEME + this.key + SHADE_700);
        }

        /**
         * Returns the darker shade of this theme color.
         *
         * @param context Context used to resolve resources.
         * @return Color is always returned, possibly fully transparent.
         */
        @ColorInt
        public final int getShade800(@NonNull Context context) {
            // Like getShade600, only the bundled resource is read, with no custom override.
            return getColor(context, THEME + this.key + SHADE_800);
        }

        /**
         * Returns the darkest shade of this theme color.
         *
         * <p>The custom color of the current settings is used when set.</p>
         *
         * @param context Context used to resolve resources.
         * @return Color is always returned, possibly fully transparent.
         */
        @ColorInt
        public final int getShade900(@NonNull Context context) {
            // A non-null custom color900 takes precedence over the bundled darkest shade.
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            if (theme != null) {
                Integer color900 = theme.getColor900();
                if (color900 != null) {
                    return color900;
                }
            }
            // Example: BROWN without a custom value resolves crisp_sdk_theme_brown_shade900, or
            // transparent if that resource is missing.
            return getColor(context, THEME + this.key + SHADE_900);
        }

        /**
         * Returns the color contrasting with this theme color.
         *
         * <p>The custom color of the current settings is used when set, otherwise the theme's
         * {@code colorOnPrimary}.</p>
         *
         * @param context Context used to resolve resources.
         * @return Color is always returned, possibly fully transparent.
         */
        @ColorInt
        public final int getReverse(@NonNull Context context) {
            // A non-null custom reverse color from the current settings wins over the theme
            // attribute.
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            if (theme != null) {
                Integer colorReverse = theme.getColorReverse();
                if (colorReverse != null) {
                    return colorReverse;
                }
            }

            // Otherwise colorOnPrimary is read from the context's theme. The preset key plays no
            // part, so the result follows whichever theme was applied to the context.
            final TypedArray colorContrastReference = context.getTheme()
                    .obtainStyledAttributes(new int[]{com.google.android.material.R.attr.colorOnPrimary});
            // Transparent is the fallback when the attribute is undefined; the TypedArray is
            // recycled only after the value has been read out.
            final int colorContrast = colorContrastReference.getColor(0, Color.TRANSPARENT);
            colorContrastReference.recycle();
            return colorContrast;
        }
    }

    /**
     * Chat texts: the custom texts of the current settings when set, the bundled string
     * resources otherwise.
     */
    public static final class ThemeStrings {

        /**
         * Builds the welcome text in three tiers: custom text from the current settings, then a
         * bundled string chosen by the settings' welcomeMessage, then the bundled default welcome
         * string.
         */
        @NonNull
        public static String getWelcomeChatText(@NonNull Context context) {
            final SettingsEvent globalSettings = ChatCache.getInstance().getSettings();
            // The website name is null before any settings arrive, and that later skips
            // substitution and formatting.
            final String websiteName = (globalSettings != null) ? globalSettings.website : null;
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String welcomeThemeString = null;
            if (theme != null) {
                // Custom text is used as soon as it is non-null, even when no website name is
                // available to fill its placeholder.
                welcomeThemeString = theme.getThemeWelcomeDefaultChat();
                if (welcomeThemeString != null) {
                    if (websiteName != null) {
                        // replaceFirst treats its first argument as a regex and its second as a
                        // replacement pattern; quoteReplacement makes $ and \ in the name literal.
                        // Example: custom text Hello from %1s with website Shop gives Hello from
                        // Shop, and only the first %1s is replaced.
                        welcomeThemeString = welcomeThemeString
                                .replaceFirst(
                                        "%1s",
                                        Matcher.quoteReplacement(websiteName)
                                );
                    }
                    // Without a website name the custom text is returned unchanged, so %1s stays
                    // in it.
                    return welcomeThemeString;
                }
            }
            // With no settings the resource name uses default. With settings, a welcomeMessage
            // value such as x gives the resource name crisp_sdk_theme_welcome_x_chat.
            final String welcomeTheme = (globalSettings != null)
                    ? globalSettings.settings.welcomeMessage
                    : "default";
            int welcomeThemeStringId = ResourceUtils.getStringId(
                    context,
                    "crisp_sdk_theme_welcome_" + welcomeTheme + "_chat"
            );
            // A zero ID is treated as no match for the composed name, so the bundled default
            // welcome string is used instead.
            if (welcomeThemeStringId == 0) {
                welcomeThemeStringId = R.string.crisp_sdk_theme_welcome_default_chat;
            }
            // The name is passed as a format argument only when known; the no-argument getString
            // returns the resource text without formatting.
            if (websiteName != null) {
                welcomeThemeString = context.getString(
                        welcomeThemeStringId,
                        websiteName
                );
            } else {
                welcomeThemeString = context.getString(
                        welcomeThemeStringId
                );
            }
            return welcomeThemeString;
        }

        /**
         * Resolves the theme text: a non-null custom value from the current settings, else a
         * bundled string chosen by the settings' textTheme, else the bundled default.
         */
        @NonNull
        public static String getThemeText(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeTextString = null;
            if (theme != null) {
                themeTextString = theme.getThemeTextDefaultChat();
                if (themeTextString != null) {
                    return themeTextString;
                }
            }
            final SettingsEvent globalSettings = ChatCache.getInstance().getSettings();
            // Before settings arrive the composed name uses default; a textTheme value such as x
            // gives crisp_sdk_theme_text_x_chat.
            final String textTheme = (globalSettings != null)
                    ? globalSettings.settings.textTheme
                    : "default";
            int textThemeStringId = ResourceUtils.getStringId(
                    context,
                    "crisp_sdk_theme_text_" + textTheme + "_chat"
            );
            // Zero is taken as no matching resource, so unknown textTheme values still produce a
            // text through the bundled default.
            if (textThemeStringId == 0) {
                textThemeStringId = R.string.crisp_sdk_theme_text_default_chat;
            }
            // This text takes no format argument, unlike the welcome text.
            themeTextString = context.getString(
                    textThemeStringId
            );
            return themeTextString;
        }

        /**
         * Header label for chat mode; the custom value wins only when the current settings carry a
         * non-null one, else the bundled string is returned.
         */
        @NonNull
        public static String getChatModeLabel(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeHeaderModeChatString = null;
            if (theme != null) {
                themeHeaderModeChatString = theme.getChatHeaderModeChat();
                if (themeHeaderModeChatString != null) {
                    return themeHeaderModeChatString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_header_mode_chat);
        }

        /**
         * Header label for helpdesk mode, taken from the custom settings when present, otherwise
         * from the bundled string resource.
         */
        @NonNull
        public static String getHelpdeskModeLabel(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeHeaderModeHelpdeskString = null;
            if (theme != null) {
                themeHeaderModeHelpdeskString = theme.getChatHeaderModeHelpdesk();
                if (themeHeaderModeHelpdeskString != null) {
                    return themeHeaderModeHelpdeskString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_header_mode_helpdesk);
        }

        /**
         * Tooltip for the initial avatar. initialCount is turned into decimal text first, so the
         * custom and bundled paths both receive a string.
         */
        @NonNull
        public static String getAvatarInitialTooltip(@NonNull Context context,
                                                      int initialCount) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeHeaderInitialTooltipString = null;
            if (theme != null) {
                themeHeaderInitialTooltipString = theme.getChatHeaderInitialAvatarWebsiteTooltip();
                if (themeHeaderInitialTooltipString != null) {
                    // Example: custom text %1s online with initialCount 3 becomes 3 online; only
                    // the first %1s is replaced.
                    return themeHeaderInitialTooltipString
                            .replaceFirst(
                                    "%1s",
                                    Integer.toString(initialCount)
                            );
                }
            }
            // The bundled resource receives the count as a string format argument.
            return context.getString(
                    R.string.crisp_sdk_chat_chat_header_initial_avatar_website_tooltip,
                    Integer.toString(initialCount)
            );
        }

        /**
         * Builds the ongoing-from line by joining the website name, the from label and the
         * operator nickname with single spaces.
         */
        @NonNull
        public static String getOngoingFromText(@NonNull Context context,
                                                 @NonNull String websiteName,
                                                 @NonNull String operatorNickname) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeHeaderOngoingFromString = null;
            if (theme != null) {
                themeHeaderOngoingFromString = theme.getChatHeaderOngoingFrom();
                if (themeHeaderOngoingFromString != null) {
                    // Example: website Shop, label from and nickname Ann give Shop from Ann. The
                    // label has no placeholder here; its position is fixed by the concatenation.
                    return websiteName + ' '
                            + themeHeaderOngoingFromString
                            + ' ' + operatorNickname;
                }
            }
            // The bundled label is joined the same way, so a bundled translation cannot reorder
            // the name and nickname.
            return (websiteName + ' '
                            + context.getString(R.string.crisp_sdk_chat_chat_header_ongoing_from))
                    + ' ' + operatorNickname;
        }

        /**
         * Online status text; a non-null custom value from the current settings replaces the
         * bundled string.
         */
        @NonNull
        public static String getOnlineStatus(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeHeaderOngoingStatusOnlineString = null;
            if (theme != null) {
                themeHeaderOngoingStatusOnlineString = theme.getChatHeaderOngoingStatusOnline();
                if (themeHeaderOngoingStatusOnlineString != null) {
                    return themeHeaderOngoingStatusOnlineString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_header_ongoing_status_online);
        }

        /**
         * Away status text; a non-null custom value from the current settings replaces the bundled
         * string.
         */
        @NonNull
        public static String getAwayStatus(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeHeaderOngoingStatusAwayString = null;
            if (theme != null) {
                themeHeaderOngoingStatusAwayString = theme.getChatHeaderOngoingStatusAway();
                if (themeHeaderOngoingStatusAwayString != null) {
                    return themeHeaderOngoingStatusAwayString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_header_ongoing_status_away);
        }

        /**
         * Reply-time metrics text. The duration is first rendered by DateUtils.formatRelativeTime
         * and lowercased with the device's default locale, so it can sit mid-sentence.
         */
        @NonNull
        public static String getOngoingStatusMetrics(@NonNull Context context,
                                                      long duration) {
            final String relativeTimeString = DateUtils
                    .formatRelativeTime(context, duration).toLowerCase(Locale.getDefault());
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeHeaderOngoingStatusMetricsString = null;
            if (theme != null) {
                themeHeaderOngoingStatusMetricsString = theme.getChatHeaderOngoingStatusMetrics();
                if (themeHeaderOngoingStatusMetricsString != null) {
                    // The first %1s of the custom text is replaced by the lowercased relative
                    // time.
                    return themeHeaderOngoingStatusMetricsString
                            .replaceFirst(
                                    "%1s",
                                    relativeTimeString
                            );
                }
            }
            // The bundled resource receives the same lowercased relative time as its format
            // argument.
            return context.getString(
                    R.string.crisp_sdk_chat_chat_header_ongoing_status_metrics,
                    relativeTimeString
            );
        }

        /**
         * Last-seen status text. The date is rendered by DateUtils.formatRelativeTime and
         * lowercased with the default locale before insertion.
         */
        @NonNull
        public static String getLastSeenStatus(@NonNull Context context,
                                                @NonNull Date date) {
            final String relativeTimeString = DateUtils
                    .formatRelativeTime(context, date).toLowerCase(Locale.getDefault());
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeHeaderOngoingStatusLastString = null;
            if (theme != null) {
                themeHeaderOngoingStatusLastString = theme.getChatHeaderOngoingStatusLast();
                if (themeHeaderOngoingStatusLastString != null) {
                    // Only the first %1s of the custom text is replaced by the relative time.
                    return themeHeaderOngoingStatusLastString
                            .replaceFirst(
                                    "%1s",
                                    relativeTimeString
                            );
                }
            }
            // Fallback formats the bundled last-seen string with the same relative time.
            return context.getString(
                    R.string.crisp_sdk_chat_chat_header_ongoing_status_last,
                    relativeTimeString
            );
        }

        /**
         * Title of the channels section; the custom value wins when it is non-null, otherwise the
         * bundled string is returned.
         */
        @NonNull
        public static String getChannelsTitle(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeHeaderChannelsString = null;
            if (theme != null) {
                themeHeaderChannelsString = theme.getChatHeaderChannels();
                if (themeHeaderChannelsString != null) {
                    return themeHeaderChannelsString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_header_channels);
        }

        /**
         * Text inviting the user to continue on a channel; the channel name fills the first %1s of
         * the custom text, or the format argument of the bundled string.
         */
        @NonNull
        public static String getOngoingChannelContinue(@NonNull Context context,
                                                        @NonNull String channel) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeHeaderOngoingChannelContinueString = null;
            if (theme != null) {
                themeHeaderOngoingChannelContinueString = theme.getChatHeaderOngoingChannelContinue();
                if (themeHeaderOngoingChannelContinueString != null) {
                    return themeHeaderOngoingChannelContinueString
                            .replaceFirst(
                                    "%1s",
                                    channel
                            );
                }
            }
            return context.getString(
                    R.string.crisp_sdk_chat_chat_header_ongoing_channel_continue,
                    channel
            );
        }

        /**
         * Label for continuing by email; a custom value from the current settings wins over the
         * bundled string.
         */
        @NonNull
        public static String getContinueEmailChannel(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeHeaderOngoingChannelContinueEmailString = null;
            if (theme != null) {
                themeHeaderOngoingChannelContinueEmailString = theme.getChatHeaderOngoingChannelContinueEmail();
                if (themeHeaderOngoingChannelContinueEmailString != null) {
                    return themeHeaderOngoingChannelContinueEmailString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_header_ongoing_channel_continue_email);
        }

        /**
         * Label for continuing by phone; a custom value from the current settings wins over the
         * bundled string.
         */
        @NonNull
        public static String getContinuePhoneChannel(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeHeaderOngoingChannelContinuePhoneString = null;
            if (theme != null) {
                themeHeaderOngoingChannelContinuePhoneString = theme.getChatHeaderOngoingChannelContinuePhone();
                if (themeHeaderOngoingChannelContinuePhoneString != null) {
                    return themeHeaderOngoingChannelContinuePhoneString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_header_ongoing_channel_continue_phone);
        }

        /**
         * Helpdesk curated-section label; a custom value when present, otherwise the bundled
         * resource.
         */
        @NonNull
        public static String getHelpdeskCuratedLabel(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeHeaderHelpdeskCuratedString = null;
            if (theme != null) {
                themeHeaderHelpdeskCuratedString = theme.getChatHeaderHelpdeskCurated();
                if (themeHeaderHelpdeskCuratedString != null) {
                    return themeHeaderHelpdeskCuratedString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_header_helpdesk_curated);
        }

        /**
         * Helpdesk results-section label; a custom value when present, otherwise the bundled
         * resource.
         */
        @NonNull
        public static String getHelpdeskResultsLabel(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeHeaderHelpdeskResultsString = null;
            if (theme != null) {
                themeHeaderHelpdeskResultsString = theme.getChatHeaderHelpdeskResults();
                if (themeHeaderHelpdeskResultsString != null) {
                    return themeHeaderHelpdeskResultsString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_header_helpdesk_results);
        }

        /**
         * Alert announcing new messages; the custom text overrides the bundled one only when it is
         * non-null.
         */
        @NonNull
        public static String getNewMessagesAlert(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeAlertsMessagesString = null;
            if (theme != null) {
                themeAlertsMessagesString = theme.getChatAlertsNewMessages();
                if (themeAlertsMessagesString != null) {
                    return themeAlertsMessagesString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_alerts_new_messages);
        }

        /**
         * Alert for an invalid email address; the custom text overrides the bundled one only when
         * it is non-null.
         */
        @NonNull
        public static String getInvalidEmailAlert(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeAlertsEmailInvalidString = null;
            if (theme != null) {
                themeAlertsEmailInvalidString = theme.getChatAlertsEmailInvalid();
                if (themeAlertsEmailInvalidString != null) {
                    return themeAlertsEmailInvalidString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_alerts_email_invalid);
        }

        /**
         * Wait-for-reply alert. The online flag picks both the custom field and the bundled
         * resource, so a missing custom online text falls back to the bundled online text, never
         * to the custom away text.
         */
        @NonNull
        public static String getWaitReplyAlert(@NonNull Context context,
                                                boolean online) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeAlertsWaitReplyString = null;
            if (theme != null) {
                themeAlertsWaitReplyString = online ? theme.getChatAlertsWaitReplyOnline() : theme.getChatAlertsWaitReplyAway();
                if (themeAlertsWaitReplyString != null) {
                    return themeAlertsWaitReplyString;
                }
            }
            if (online) {
                return context.getString(R.string.crisp_sdk_chat_chat_alerts_wait_reply_online);
            } else {
                return context.getString(R.string.crisp_sdk_chat_chat_alerts_wait_reply_away);
            }
        }

        /**
         * Email warning alert. forced selects the force or default variant in both tiers, and a
         * null custom variant falls back to the bundled string of the same variant.
         */
        @NonNull
        public static String getWarnReplyEmailAlert(@NonNull Context context,
                                                     boolean forced) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeAlertsWarnReplyEmailString = null;
            if (theme != null) {
                themeAlertsWarnReplyEmailString = forced ? theme.getChatAlertsWarnReplyEmailForce() : theme.getChatAlertsWarnReplyEmailDefault();
                if (themeAlertsWarnReplyEmailString != null) {
                    return themeAlertsWarnReplyEmailString;
                }
            }
            if (forced) {
                return context.getString(R.string.crisp_sdk_chat_chat_alerts_warn_reply_email_force);
            } else {
                return context.getString(R.string.crisp_sdk_chat_chat_alerts_warn_reply_email_default);
            }
        }

        /**
         * Phone warning alert. forced selects the force or default variant in both tiers,
         * mirroring getWarnReplyEmailAlert.
         */
        @NonNull
        public static String getWarnReplyPhoneAlert(@NonNull Context context,
                                                     boolean forced) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeAlertsWarnReplyPhoneString = null;
            if (theme != null) {
                themeAlertsWarnReplyPhoneString = forced ? theme.getChatAlertsWarnReplyPhoneForce() : theme.getChatAlertsWarnReplyPhoneDefault();
                if (themeAlertsWarnReplyPhoneString != null) {
                    return themeAlertsWarnReplyPhoneString;
                }
            }
            if (forced) {
                return context.getString(R.string.crisp_sdk_chat_chat_alerts_warn_reply_phone_force);
            } else {
                return context.getString(R.string.crisp_sdk_chat_chat_alerts_warn_reply_phone_default);
            }
        }

        /**
         * Label for the smileys tab of the picker; custom text first, bundled string otherwise.
         */
        @NonNull
        public static String getSmileysPickerLabel(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themePickersSelectorSmileysString = null;
            if (theme != null) {
                themePickersSelectorSmileysString = theme.getChatPickersSelectorSmileys();
                if (themePickersSelectorSmileysString != null) {
                    return themePickersSelectorSmileysString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_pickers_selector_smileys);
        }

        /**
         * Label for the GIFs tab of the picker; custom text first, bundled string otherwise.
         */
        @NonNull
        public static String getGifsPickerLabel(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themePickersSelectorGifsString = null;
            if (theme != null) {
                themePickersSelectorGifsString = theme.getChatPickersSelectorGifs();
                if (themePickersSelectorGifsString != null) {
                    return themePickersSelectorGifsString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_pickers_selector_gifs);
        }

        /**
         * Hint for the GIF search field; a non-null custom value from the current settings
         * replaces the bundled hint.
         */
        @NonNull
        public static String getGifSearchHint(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themePickersGifSearchString = null;
            if (theme != null) {
                themePickersGifSearchString = theme.getChatPickersGifSearch();
                if (themePickersGifSearchString != null) {
                    return themePickersGifSearchString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_pickers_gif_search);
        }

        /**
         * Text shown when a GIF search finds nothing; a non-null custom value replaces the bundled
         * text.
         */
        @NonNull
        public static String getGifNoResults(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themePickersGifNoResultsString = null;
            if (theme != null) {
                themePickersGifNoResultsString = theme.getChatPickersGifNoResults();
                if (themePickersGifNoResultsString != null) {
                    return themePickersGifNoResultsString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_pickers_gif_no_results);
        }

        /**
         * Title of the rating prompt; custom text from the current settings when non-null, bundled
         * string otherwise.
         */
        @NonNull
        public static String getRateTitle(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeFeedbackRateTitleString = null;
            if (theme != null) {
                themeFeedbackRateTitleString = theme.getChatFeedbackRateTitle();
                if (themeFeedbackRateTitleString != null) {
                    return themeFeedbackRateTitleString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_feedback_rate_title);
        }

        /**
         * Placeholder of the rating comment field; custom text when non-null, bundled string
         * otherwise.
         */
        @NonNull
        public static String getRatePlaceholder(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeFeedbackRatePlaceholderString = null;
            if (theme != null) {
                themeFeedbackRatePlaceholderString = theme.getChatFeedbackRatePlaceholder();
                if (themeFeedbackRatePlaceholderString != null) {
                    return themeFeedbackRatePlaceholderString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_feedback_rate_placeholder);
        }

        /**
         * Label of the rating submit action; custom text when non-null, bundled string otherwise.
         */
        @NonNull
        public static String getRateSubmit(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeFeedbackRateSubmitString = null;
            if (theme != null) {
                themeFeedbackRateSubmitString = theme.getChatFeedbackRateSubmit();
                if (themeFeedbackRateSubmitString != null) {
                    return themeFeedbackRateSubmitString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_feedback_rate_submit);
        }

        /**
         * Read-receipt info text for messages; the custom value wins over the bundled resource
         * when set.
         */
        @NonNull
        public static String getMessageReadInfo(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeMessageInfoReadString = null;
            if (theme != null) {
                themeMessageInfoReadString = theme.getChatMessageInfoRead();
                if (themeMessageInfoReadString != null) {
                    return themeMessageInfoReadString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_message_info_read);
        }

        /**
         * Retry text shown for a message error; the custom value wins over the bundled resource
         * when set.
         */
        @NonNull
        public static String getMessageRetry(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeMessageErrorRetryString = null;
            if (theme != null) {
                themeMessageErrorRetryString = theme.getChatMessageErrorRetry();
                if (themeMessageErrorRetryString != null) {
                    return themeMessageErrorRetryString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_message_error_retry);
        }

        /**
         * Compose-field text. isSessionAvailable picks the message variant or the disabled
         * variant, and that same choice applies to the bundled fallback.
         */
        @NonNull
        public static String getFormFieldMessage(@NonNull Context context,
                                                  boolean isSessionAvailable) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeFormSendString = null;
            if (theme != null) {
                themeFormSendString = isSessionAvailable ? theme.getChatFormFieldMessage() : theme.getChatFormFieldDisabled();
                if (themeFormSendString != null) {
                    return themeFormSendString;
                }
            }
            if (isSessionAvailable) {
                return context.getString(R.string.crisp_sdk_chat_chat_form_field_message);
            } else {
                return context.getString(R.string.crisp_sdk_chat_chat_form_field_disabled);
            }
        }

        /**
         * Hint for sending from the compose form; custom text first, bundled string otherwise.
         */
        @NonNull
        public static String getSendHint(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeFormSendHintString = null;
            if (theme != null) {
                themeFormSendHintString = theme.getChatFormSendHint();
                if (themeFormSendHintString != null) {
                    return themeFormSendHintString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_form_send_hint);
        }

        /**
         * Tooltip of the attach action; custom text first, bundled string otherwise.
         */
        @NonNull
        public static String getAttachTooltip(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeFormAttachTooltipString = null;
            if (theme != null) {
                themeFormAttachTooltipString = theme.getChatFormAttachTooltip();
                if (themeFormAttachTooltipString != null) {
                    return themeFormAttachTooltipString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_form_attach_tooltip);
        }

        /**
         * Status shown while an attachment is being prepared; a non-null custom value replaces the
         * bundled text.
         */
        @NonNull
        public static String getAttachWaitPreparing(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeFormAttachWaitPreparingString = null;
            if (theme != null) {
                themeFormAttachWaitPreparingString = theme.getChatFormAttachWaitPreparing();
                if (themeFormAttachWaitPreparingString != null) {
                    return themeFormAttachWaitPreparingString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_form_attach_wait_preparing);
        }

        /**
         * Status shown while an attachment uploads; a non-null custom value replaces the bundled
         * text.
         */
        @NonNull
        public static String getAttachWaitUploading(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeFormAttachWaitUploadingString = null;
            if (theme != null) {
                themeFormAttachWaitUploadingString = theme.getChatFormAttachWaitUploading();
                if (themeFormAttachWaitUploadingString != null) {
                    return themeFormAttachWaitUploadingString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_form_attach_wait_uploading);
        }

        /**
         * Alert for the attachment quota; custom text when present, bundled string otherwise.
         */
        @NonNull
        public static String getAttachAlertQuota(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeFormAttachAlertQuotaString = null;
            if (theme != null) {
                themeFormAttachAlertQuotaString = theme.getChatFormAttachAlertQuota();
                if (themeFormAttachAlertQuotaString != null) {
                    return themeFormAttachAlertQuotaString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_form_attach_alert_quota);
        }

        /**
         * Alert for the attachment size limit; custom text when present, bundled string otherwise.
         */
        @NonNull
        public static String getAttachAlertSize(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeFormAttachAlertSizeString = null;
            if (theme != null) {
                themeFormAttachAlertSizeString = theme.getChatFormAttachAlertSize();
                if (themeFormAttachAlertSizeString != null) {
                    return themeFormAttachAlertSizeString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_form_attach_alert_size);
        }

        /**
         * Generic attachment error alert; custom text when present, bundled string otherwise.
         */
        @NonNull
        public static String getAttachAlertError(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeFormAttachAlertErrorString = null;
            if (theme != null) {
                themeFormAttachAlertErrorString = theme.getChatFormAttachAlertError();
                if (themeFormAttachAlertErrorString != null) {
                    return themeFormAttachAlertErrorString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_form_attach_alert_error);
        }

        /**
         * Tooltip of the smiley action in the compose form; custom text first, bundled string
         * otherwise.
         */
        @NonNull
        public static String getSmileyTooltip(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeFormSmileyTooltipString = null;
            if (theme != null) {
                themeFormSmileyTooltipString = theme.getChatFormSmileyTooltip();
                if (themeFormSmileyTooltipString != null) {
                    return themeFormSmileyTooltipString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_form_smiley_tooltip);
        }

        /**
         * Tooltip of the feedback action in the compose form; custom text first, bundled string
         * otherwise.
         */
        @NonNull
        public static String getFeedbackTooltip(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeFormFeedbackTooltipString = null;
            if (theme != null) {
                themeFormFeedbackTooltipString = theme.getChatFormFeedbackTooltip();
                if (themeFormFeedbackTooltipString != null) {
                    return themeFormFeedbackTooltipString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_form_feedback_tooltip);
        }

        /**
         * Label of the control that stops the game; a non-null custom value overrides the bundled
         * label.
         */
        @NonNull
        public static String getGameStopLabel(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeGameControlsStopString = null;
            if (theme != null) {
                themeGameControlsStopString = theme.getChatGameControlsStop();
                if (themeGameControlsStopString != null) {
                    return themeGameControlsStopString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_game_controls_stop);
        }

        /**
         * Main text of the identity request message; custom value from the current settings when
         * non-null, bundled string otherwise.
         */
        @NonNull
        public static String getIdentityMainText(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeMessageTextIdentityMainString = null;
            if (theme != null) {
                themeMessageTextIdentityMainString = theme.getChatMessageTextIdentityMain();
                if (themeMessageTextIdentityMainString != null) {
                    return themeMessageTextIdentityMainString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_message_text_identity_main);
        }

        /**
         * Question text of the identity request message; custom value when non-null, bundled
         * string otherwise.
         */
        @NonNull
        public static String getIdentityAskText(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeMessageTextIdentityAskString = null;
            if (theme != null) {
                themeMessageTextIdentityAskString = theme.getChatMessageTextIdentityAsk();
                if (themeMessageTextIdentityAskString != null) {
                    return themeMessageTextIdentityAskString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_message_text_identity_ask);
        }

        /**
         * Choice label for giving an email in the identity request; custom value when non-null,
         * bundled string otherwise.
         */
        @NonNull
        public static String getIdentityPickEmail(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeMessageTextIdentityPickEmailString = null;
            if (theme != null) {
                themeMessageTextIdentityPickEmailString = theme.getChatMessageTextIdentityPickEmail();
                if (themeMessageTextIdentityPickEmailString != null) {
                    return themeMessageTextIdentityPickEmailString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_message_text_identity_pick_email);
        }

        /**
         * Choice label for giving a phone number in the identity request; custom value when
         * non-null, bundled string otherwise.
         */
        @NonNull
        public static String getIdentityPickPhone(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeMessageTextIdentityPickPhoneString = null;
            if (theme != null) {
                themeMessageTextIdentityPickPhoneString = theme.getChatMessageTextIdentityPickPhone();
                if (themeMessageTextIdentityPickPhoneString != null) {
                    return themeMessageTextIdentityPickPhoneString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_message_text_identity_pick_phone);
        }

        /**
         * Main text of the game message; custom value first, bundled string otherwise.
         */
        @NonNull
        public static String getGameMainText(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeMessageTextGameMainString = null;
            if (theme != null) {
                themeMessageTextGameMainString = theme.getChatMessageTextGameMain();
                if (themeMessageTextGameMainString != null) {
                    return themeMessageTextGameMainString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_message_text_game_main);
        }

        /**
         * Question text of the game message; custom value first, bundled string otherwise.
         */
        @NonNull
        public static String getGameAskText(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeMessageTextGameAskString = null;
            if (theme != null) {
                themeMessageTextGameAskString = theme.getChatMessageTextGameAsk();
                if (themeMessageTextGameAskString != null) {
                    return themeMessageTextGameAskString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_message_text_game_ask);
        }

        /**
         * Accept choice of the game message; custom value first, bundled string otherwise.
         */
        @NonNull
        public static String getGamePickYes(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeMessageTextGamePickYesString = null;
            if (theme != null) {
                themeMessageTextGamePickYesString = theme.getChatMessageTextGamePickYes();
                if (themeMessageTextGamePickYesString != null) {
                    return themeMessageTextGamePickYesString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_message_text_game_pick_yes);
        }

        /**
         * Decline choice of the game message; custom value first, bundled string otherwise.
         */
        @NonNull
        public static String getGamePickNo(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeMessageTextGamePickNoString = null;
            if (theme != null) {
                themeMessageTextGamePickNoString = theme.getChatMessageTextGamePickNo();
                if (themeMessageTextGamePickNoString != null) {
                    return themeMessageTextGamePickNoString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_message_text_game_pick_no);
        }

        /**
         * Prompt asking for an email address; a non-null custom value replaces the bundled prompt.
         */
        @NonNull
        public static String getIdentityAskEmail(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeMessageTextIdentityAskEmailString = null;
            if (theme != null) {
                themeMessageTextIdentityAskEmailString = theme.getChatMessageTextIdentityAskEmail();
                if (themeMessageTextIdentityAskEmailString != null) {
                    return themeMessageTextIdentityAskEmailString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_message_text_identity_ask_email);
        }

        /**
         * Placeholder of the email field in the identity request; a non-null custom value replaces
         * the bundled text.
         */
        @NonNull
        public static String getIdentityAskFieldEmail(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeMessageTextIdentityAskFieldEmailString = null;
            if (theme != null) {
                themeMessageTextIdentityAskFieldEmailString = theme.getChatMessageTextIdentityAskFieldEmail();
                if (themeMessageTextIdentityAskFieldEmailString != null) {
                    return themeMessageTextIdentityAskFieldEmailString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_message_text_identity_ask_field_email);
        }

        /**
         * Prompt asking for a phone number; a non-null custom value replaces the bundled prompt.
         */
        @NonNull
        public static String getIdentityAskPhone(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeMessageTextIdentityAskPhoneString = null;
            if (theme != null) {
                themeMessageTextIdentityAskPhoneString = theme.getChatMessageTextIdentityAskPhone();
                if (themeMessageTextIdentityAskPhoneString != null) {
                    return themeMessageTextIdentityAskPhoneString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_message_text_identity_ask_phone);
        }

        /**
         * Placeholder of the phone field in the identity request; a non-null custom value replaces
         * the bundled text.
         */
        @NonNull
        public static String getIdentityAskFieldPhone(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeMessageTextIdentityAskFieldPhoneString = null;
            if (theme != null) {
                themeMessageTextIdentityAskFieldPhoneString = theme.getChatMessageTextIdentityAskFieldPhone();
                if (themeMessageTextIdentityAskFieldPhoneString != null) {
                    return themeMessageTextIdentityAskFieldPhoneString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_message_text_identity_ask_field_phone);
        }

        /**
         * Main text of the feedback message; custom value when non-null, bundled string otherwise.
         */
        @NonNull
        public static String getFeedbackMainText(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeMessageTextFeedbackMainString = null;
            if (theme != null) {
                themeMessageTextFeedbackMainString = theme.getChatMessageTextFeedbackMain();
                if (themeMessageTextFeedbackMainString != null) {
                    return themeMessageTextFeedbackMainString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_message_text_feedback_main);
        }

        /**
         * Question text of the feedback message; custom value when non-null, bundled string
         * otherwise.
         */
        @NonNull
        public static String getFeedbackAskText(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeMessageTextFeedbackAskString = null;
            if (theme != null) {
                themeMessageTextFeedbackAskString = theme.getChatMessageTextFeedbackAsk();
                if (themeMessageTextFeedbackAskString != null) {
                    return themeMessageTextFeedbackAskString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_message_text_feedback_ask);
        }

        /**
         * Choice to rate in the feedback message; custom value when non-null, bundled string
         * otherwise.
         */
        @NonNull
        public static String getFeedbackPickRate(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeMessageTextFeedbackPickRateString = null;
            if (theme != null) {
                themeMessageTextFeedbackPickRateString = theme.getChatMessageTextFeedbackPickRate();
                if (themeMessageTextFeedbackPickRateString != null) {
                    return themeMessageTextFeedbackPickRateString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_message_text_feedback_pick_rate);
        }

        /**
         * Choice to skip rating in the feedback message; custom value when non-null, bundled
         * string otherwise.
         */
        @NonNull
        public static String getFeedbackPickIgnore(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeMessageTextFeedbackPickIgnoreString = null;
            if (theme != null) {
                themeMessageTextFeedbackPickIgnoreString = theme.getChatMessageTextFeedbackPickIgnore();
                if (themeMessageTextFeedbackPickIgnoreString != null) {
                    return themeMessageTextFeedbackPickIgnoreString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_message_text_feedback_pick_ignore);
        }

        /**
         * Confirmation shown once feedback is submitted; custom value when non-null, bundled
         * string otherwise.
         */
        @NonNull
        public static String getFeedbackSubmitted(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeMessageTextFeedbackSubmittedString = null;
            if (theme != null) {
                themeMessageTextFeedbackSubmittedString = theme.getChatMessageTextFeedbackSubmitted();
                if (themeMessageTextFeedbackSubmittedString != null) {
                    return themeMessageTextFeedbackSubmittedString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_message_text_feedback_submitted);
        }

        /**
         * Main offline text; the custom value from the current settings wins when set.
         */
        @NonNull
        public static String getOfflineMainText(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeOfflineMainString = null;
            if (theme != null) {
                themeOfflineMainString = theme.getChatOfflineMain();
                if (themeOfflineMainString != null) {
                    return themeOfflineMainString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_offline_main);
        }

        /**
         * Label for the frozen offline state; the custom value from the current settings wins when
         * set.
         */
        @NonNull
        public static String getOfflineFrozenLabel(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeOfflineLabelFrozenString = null;
            if (theme != null) {
                themeOfflineLabelFrozenString = theme.getChatOfflineLabelFrozen();
                if (themeOfflineLabelFrozenString != null) {
                    return themeOfflineLabelFrozenString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_offline_label_frozen);
        }

        /**
         * Main text of the health notice; custom value first, bundled string otherwise.
         */
        @NonNull
        public static String getHealthMainText(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeHealthMainString = null;
            if (theme != null) {
                themeHealthMainString = theme.getChatHealthMain();
                if (themeHealthMainString != null) {
                    return themeHealthMainString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_health_main);
        }

        /**
         * Link label of the health notice; custom value first, bundled string otherwise.
         */
        @NonNull
        public static String getHealthLinkLabel(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeHealthLabelLinkString = null;
            if (theme != null) {
                themeHealthLabelLinkString = theme.getChatHealthLabelLink();
                if (themeHealthLabelLinkString != null) {
                    return themeHealthLabelLinkString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_health_label_link);
        }

        /**
         * Updates label of the health notice; custom value first, bundled string otherwise.
         */
        @NonNull
        public static String getHealthUpdatesLabel(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeHealthLabelUpdatesString = null;
            if (theme != null) {
                themeHealthLabelUpdatesString = theme.getChatHealthLabelUpdates();
                if (themeHealthLabelUpdatesString != null) {
                    return themeHealthLabelUpdatesString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_health_label_updates);
        }

        /**
         * Text shown when a helpdesk search has no results; a non-null custom value replaces the
         * bundled text.
         */
        @NonNull
        public static String getHelpdeskSearchEmpty(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeHelpdeskSearchEmptyString = null;
            if (theme != null) {
                themeHelpdeskSearchEmptyString = theme.getChatHelpdeskSearchEmpty();
                if (themeHelpdeskSearchEmptyString != null) {
                    return themeHelpdeskSearchEmptyString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_helpdesk_search_empty);
        }

        /**
         * Text shown when the helpdesk has no content to search; a non-null custom value replaces
         * the bundled text.
         */
        @NonNull
        public static String getHelpdeskSearchUnpopulated(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeHelpdeskSearchUnpopulatedString = null;
            if (theme != null) {
                themeHelpdeskSearchUnpopulatedString = theme.getChatHelpdeskSearchUnpopulated();
                if (themeHelpdeskSearchUnpopulatedString != null) {
                    return themeHelpdeskSearchUnpopulatedString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_helpdesk_search_unpopulated);
        }

        /**
         * Placeholder of the helpdesk search field; a non-null custom value replaces the bundled
         * text.
         */
        @NonNull
        public static String getHelpdeskSearchFormField(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeHelpdeskSearchFormFieldString = null;
            if (theme != null) {
                themeHelpdeskSearchFormFieldString = theme.getChatHelpdeskSearchFormField();
                if (themeHelpdeskSearchFormFieldString != null) {
                    return themeHelpdeskSearchFormFieldString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_helpdesk_search_form_field);
        }

        /**
         * Tooltip for opening a helpdesk article viewer; custom text first, bundled string
         * otherwise.
         */
        @NonNull
        public static String getHelpdeskViewerTooltip(@NonNull Context context) {
            final ChatboxTheme theme = ThemeResources.getThemeSettings();
            String themeHelpdeskViewerOpenTooltipString = null;
            if (theme != null) {
                themeHelpdeskViewerOpenTooltipString = theme.getChatHelpdeskViewerOpenTooltip();
                if (themeHelpdeskViewerOpenTooltipString != null) {
                    return themeHelpdeskViewerOpenTooltipString;
                }
            }
            return context.getString(R.string.crisp_sdk_chat_chat_helpdesk_viewer_open_tooltip);
        }
    }

    /**
     * Resolves the no action bar style of the current chat theme.
     *
     * @param context Context used to resolve resources.
     * @return Style resource ID, or 0 when not found.
     */
    @SuppressLint("DiscouragedApi")
    public static int getNoActionBarStyle(@NonNull Context context) {
        // The preset comes from the current settings, or DEFAULT before any settings arrive.
        final ThemeColor theme = ThemeColor.getThemeColor();
        // The key's first letter is upper-cased with Locale.ROOT, so the name does not depend on
        // the device language. Example: BLUE_GREY has key bluegrey, giving
        // Theme.Crisp.SDK.NoActionBar.Bluegrey.
        final String id = "Theme.Crisp.SDK.NoActionBar." +
                theme.getKey().substring(0, 1).toUpperCase(Locale.ROOT) +
                theme.getKey().substring(1);
        // The style is looked up by name in the app's package, so a bundled style must exist under
        // exactly that spelling.
        return context.getResources().getIdentifier(
                /* name = */ id,
                /* defType = */ "style",
                /* defPackage = */ context.getPackageName()
        );
    }

    /**
     * Resolves the dialog style of the current chat theme.
     *
     * @param context Context used to resolve resources.
     * @return Style resource ID, or 0 when not found.
     */
    @SuppressLint("DiscouragedApi")
    public static int getDialogStyle(@NonNull Context context) {
        // Same preset choice as getNoActionBarStyle, but for the dialog style family.
        final ThemeColor theme = ThemeColor.getThemeColor();
        // Example: DEEP_PURPLE has key deeppurple, giving Theme.Crisp.SDK.Dialog.Deeppurple;
        // DEFAULT gives Theme.Crisp.SDK.Dialog.Blue.
        final String id = "Theme.Crisp.SDK.Dialog." +
                theme.getKey().substring(0, 1).toUpperCase(Locale.ROOT) +
                theme.getKey().substring(1);
        return context.getResources().getIdentifier(
                /* name = */ id,
                /* defType = */ "style",
                /* defPackage = */ context.getPackageName()
        );
    }

    /**
     * Returns the custom theme of the current settings.
     *
     * @return {@link ChatboxTheme} of the current settings, or null when no settings were received.
     */
    @Nullable
    private static ChatboxTheme getThemeSettings() {
        // Reads the current settings from the shared cache instance; every ThemeStrings getter and
        // most ThemeColor shade getters depend on this value.
        SettingsEvent event = ChatCache.getInstance().getSettings();
        return event != null ? event.getChatboxTheme() : null;
    }

    /**
     * Returns the custom theme of the settings cached for a specific {@code websiteId}.
     *
     * @param context   Context used to access the cache.
     * @param websiteId The website identifier looked up in the cache.
     * @return {@link ChatboxTheme} of that website, or null when no settings are cached.
     */
    @Nullable
    private static ChatboxTheme getThemeSettings(@NonNull Context context,
                                                 @NonNull String websiteId) {
        // Uses ChatCache.init(context) and a per-website lookup, so it serves getRegular(context,
        // websiteId) and does not depend on which website is current.
        SettingsEvent event = ChatCache.init(context).getSettingsFor(websiteId);
        return event != null ? event.getChatboxTheme() : null;
    }
}
