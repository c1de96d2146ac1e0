package im.crisp.client.internal.dto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.bus.ChatEventBus;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.drawable.LinkOpener;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.util.ThemeResources;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Contact channels of the website.
 */
public final class ContactChannels
{
    @SerializedName("helpdesk")
    private String helpdesk;

    @SerializedName("email")
    private String email;

    @SerializedName("phone")
    private String phone;

    @SerializedName("twitter")
    private String twitter;

    @SerializedName("messenger")
    private String messenger;

    @SerializedName("telegram")
    private String telegram;

    @SerializedName("status")
    private String status;

    @SerializedName("instagram")
    private String instagram;

    @SerializedName("whatsapp")
    private String whatsapp;

    /**
     * Provides an ordered ready to be displayed list of available channels and their channel ID.
     *
     * @return List containing {@link Channel} objects.
     */
    public ArrayList<Channel> buildChannels()
    {
        // EMAIL is always added, even when the email field is null, because the email address is
        // built from the session rather than from this field.
        final ArrayList<Channel> channels = new ArrayList<>(7);
        channels.add(new Channel(ChannelType.EMAIL, email));
        // The order of the remaining checks sets the display order; channels with a null value are
        // left out.
        if (phone != null)
            channels.add(new Channel(ChannelType.PHONE, phone));
        if (messenger != null)
            channels.add(new Channel(ChannelType.MESSENGER, messenger));
        if (telegram != null)
            channels.add(new Channel(ChannelType.TELEGRAM, telegram));
        if (twitter != null)
            channels.add(new Channel(ChannelType.TWITTER, twitter));
        if (whatsapp != null)
            channels.add(new Channel(ChannelType.WHATSAPP, whatsapp));
        if (instagram != null)
            channels.add(new Channel(ChannelType.INSTAGRAM, instagram));
        return channels;
    }

    /**
     * Checks if the contact channels include a Helpdesk redirection channel.
     *
     * @return {@code true} if the channels include Helpdesk, otherwise {@code false}.
     */
    public boolean hasHelpdesk()
    {
        // Helpdesk is considered present when any value was received, including an empty string.
        return helpdesk != null;
    }

    @Nullable
    public Channel getHelpdeskChannel()
    {
        // Defaults to internal redirection.
        return getHelpdeskChannel(false);
    }

    /**
     * Gets the Helpdesk {@link Channel} the channels include.
     * <br>This has the same behavior as {@link ContactChannels#getHelpdeskChannel()} but
     * allows the caller to specify if the channel redirects externally or not.
     *
     * @param isExternal The redirection behavior of the Helpdesk channel. If {@code true}
     *                   it will open the Helpdesk URL, otherwise it is handled inside the SDK.
     * @return A {@link Channel} object or {@code null} if Helpdesk channel not present.
     */
    @Nullable
    public Channel getHelpdeskChannel(boolean isExternal)
    {
        if (hasHelpdesk())
            return new Channel(ChannelType.HELPDESK, helpdesk, isExternal);
        else
            return null;
    }

    public Channel getStatusChannel()
    {
        // Unlike helpdesk, this always returns a Channel, even when status is null; getUrl and
        // open then do nothing.
        return new Channel(ChannelType.STATUS, status);
    }

    public enum ChannelType
    {
        HELPDESK("helpdesk"),
        EMAIL("email"),
        PHONE("phone"),
        TWITTER("twitter"),
        MESSENGER("messenger"),
        TELEGRAM("telegram"),
        STATUS("status"),
        INSTAGRAM("instagram"),
        WHATSAPP("whatsapp");

        /**
         * Lowercase names are used both for the display label and for building the drawable
         * resource name.
         */
        private final String value;

        ChannelType(String value)
        {
            this.value = value;
        }
    }

    /**
     * A contact channel.
     */
    public static final class Channel
    {
        private final ChannelType type;
        private final String value;
        private final boolean external;

        private Channel(ChannelType type, String value)
        {
            // Channels default to external redirection.
            this(type, value, true);
        }

        private Channel(ChannelType type, String value, boolean external)
        {
            this.type = type;
            this.value = value;
            this.external = external;
        }

        public ChannelType getType()
        {
            return type;
        }

        /**
         * Provides label to display in the UI for the item.
         *
         * @param context An appropriate context for the operation.
         * @return A label to be used for the item.
         */
        @NonNull
        public String getLabel(@NonNull Context context)
        {
            switch (type)
            {
                case EMAIL:
                    return ThemeResources.ThemeStrings.getContinueEmailChannel(context);
                case PHONE:
                    return ThemeResources.ThemeStrings.getContinuePhoneChannel(context);
                default:
                    // Every type other than email and phone uses its capitalized name as the
                    // label.
                    return this.toString();
            }
        }

        @NonNull
        @Override
        public String toString()
        {
            // Capitalizes only the first letter, for example "whatsapp" becomes "Whatsapp".
            return this.type.value.substring(0, 1).toUpperCase(Locale.ROOT) + this.type.value.substring(1);
        }

        /**
         * Provides the correct icon resource ID for the item.
         *
         * @param context An appropriate context for the operation.
         * @return Icon drawable resource ID.
         */
        @SuppressLint("DiscouragedApi") // Disabling name and def type checks
        @DrawableRes
        public int getIconResId(@NonNull Context context)
        {
            // Status and helpdesk have no icon and return 0, which is never a valid resource ID.
            if (this.type == ChannelType.STATUS || this.type == ChannelType.HELPDESK)
                return 0;
            // Resolved by name at runtime, e.g. "crisp_sdk_header_channel_telegram", so renaming a
            // drawable breaks the lookup without any compile error. A missing drawable returns 0.
            return context.getResources().getIdentifier(
                    "crisp_sdk_header_channel_" + this.type.value,
                    "drawable",
                    context.getPackageName()
            );
        }

        /**
         * Retrieves the URL of the contact channel.
         *
         * @return The URL of the contact channel, or {@code null} if the
         * corresponding channel value is {@code null}.
         */
        @Nullable
        public String getUrl()
        {
            // Email is exempt from the null check because its address comes from the cached
            // session and settings, not from value.
            if (this.type != ChannelType.EMAIL && this.value == null)
                return null;

            final String url;
            switch (this.type)
            {
                case TWITTER:
                    url = "https://twitter.com/" + this.value;
                    break;
                case MESSENGER:
                    url = "https://m.me/" + this.value;
                    break;
                case EMAIL:
                    final SessionJoinedEvent session = ChatCache.getInstance().getSession();
                    final SettingsEvent settings = ChatCache.getInstance().getSettings();

                    if (session == null || settings == null)
                        url = null;
                    else
                    {
                        // The address combines the session hash with the mailer domain from the
                        // settings. It is null until both the session and the settings are cached.
                        final String target = "s." + session.getSessionHash() + ".i" + "@" + settings.mailer;
                        url = "mailto:" + target;
                    }
                    break;
                case PHONE:
                    url = "tel:" + this.value;
                    break;
                case TELEGRAM:
                    url = "https://telegram.me/" + this.value;
                    break;
                case HELPDESK:
                case STATUS:
                    // The value is expected to be a bare host and path with no scheme.
                    url = "https://" + this.value;
                    break;
                case INSTAGRAM:
                    url = "https://www.instagram.com/" + this.value;
                    break;
                case WHATSAPP:
                    url = "https://wa.me/" + this.value;
                    break;
                default:
                    url = null;
            }

            return url;
        }

        /**
         * Opens the corresponding link of the contact channel.
         *
         * @param context    The context to use for opening the link.
         */
        public void open(@NonNull final Context context)
        {
            // Same rule as getUrl: email may open with a null value.
            if (this.type == ChannelType.EMAIL || this.value != null)
            {
                Intent launchIntent = null;

                switch (this.type)
                {
                    case HELPDESK:
                        // With external set to false, no URL is opened; only the event bus is
                        // notified.
                        if (!external)
                        {
                            // Internal redirection is handled through the event bus
                            ChatEventBus.getInstance().showHelpdesk();
                            break;
                        }
                        // External redirection opens the URL like any other channel
                    case TWITTER:
                    case MESSENGER:
                    case TELEGRAM:
                    case STATUS:
                    case INSTAGRAM:
                    case WHATSAPP:
                        LinkOpener.open(context, this.getUrl());
                        break;
                    case EMAIL:
                        final SessionJoinedEvent session = ChatCache.getInstance().getSession();
                        final SettingsEvent settings = ChatCache.getInstance().getSettings();

                        // Without a session and settings there is no address, so nothing is
                        // opened.
                        if (session == null || settings == null)
                            break;

                        final String target = "s." + session.getSessionHash() + ".i" + "@" + settings.mailer;
                        launchIntent = new Intent(Intent.ACTION_SENDTO);
                        // The mailto: data with no address restricts the chooser to email apps;
                        // the recipient is passed in EXTRA_EMAIL.
                        launchIntent.setData(Uri.parse("mailto:"));
                        launchIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ target });
                        // Without this check, startActivity would throw when no app can handle the
                        // intent; here nothing happens instead.
                        if (launchIntent.resolveActivity(context.getPackageManager()) != null)
                            context.startActivity(launchIntent);
                        break;
                    case PHONE:
                        final String phone = "tel:" + this.value;
                        launchIntent = new Intent(Intent.ACTION_DIAL);
                        launchIntent.setData(Uri.parse(phone));
                        if (launchIntent.resolveActivity(context.getPackageManager()) != null)
                            context.startActivity(launchIntent);
                        break;
                }
            }
        }
    }
}
