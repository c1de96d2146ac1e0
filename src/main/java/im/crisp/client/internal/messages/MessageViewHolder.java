/*
 * A RecyclerView view holder for one chat message row. The constructor finds the avatar, operator
 * header, content and status views, and the adapter then calls the setters to set margins and
 * alignment, show or hide the operator header, bind the sender from cached settings, and show the
 * read or retry status. Subclasses fill contentContainer, often through renderMarkdown, which
 * falls back to linkified plain text if Markdown handling throws. setAlignment stores the Markdown
 * background colour that renderMarkdown later reads, so it must run first for that colour to match
 * the side.
 */
package im.crisp.client.internal.messages;

import android.content.Context;
import android.content.res.Resources;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import im.crisp.client.R;
import im.crisp.client.internal.avatar.DefaultAvatarImageBinder;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.data.ChatUser;
import im.crisp.client.internal.drawable.ImageUrls;
import im.crisp.client.internal.drawable.ResourceUtils;
import im.crisp.client.internal.drawable.LinkUtils;
import im.crisp.client.internal.markdown.TouchFeedbackMovementMethod;
import im.crisp.client.internal.markdown.MarkdownRenderer;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.util.StringUtils;
import im.crisp.client.internal.util.ThemeResources.ThemeStrings;

import io.noties.markwon.Markwon;

import java.net.URL;
import java.util.Objects;

import org.commonmark.node.Node;

/**
 * Stores the {@link View}s for an individual message in the chat list.
 */
class MessageViewHolder extends RecyclerView.ViewHolder {

    /**
     * Shared by all holders; zero means not yet computed. It is the pixel size passed into the
     * avatar URL.
     */
    private static int avatarSize = 0;

    /**
     * Pixel width that, plus the text view's horizontal padding, becomes the minimum width of
     * messages containing images.
     */
    private static int maxTextWidth = 0;
    protected final AppCompatImageView avatar;
    private final DefaultAvatarImageBinder avatarTarget;
    private final LinearLayoutCompat messageLine;
    protected final ViewGroup operatorContainer;
    private final TextView operatorNickname;

    private final TextView operatorTag;
    protected final ViewGroup contentContainer;
    private final ViewGroup statusContainer;
    private final ViewGroup errorStatus;
    private final TextView errorText;
    private final ViewGroup readStatus;
    private final TextView readText;

    /**
     * Stays 0 until setAlignment runs, and keeps the last side's colour when the holder is
     * recycled.
     */
    private int markdownBackgroundColor;

    MessageViewHolder(@NonNull View itemView) {
        super(itemView);
        // Both sizes are converted once, using the density of the first holder's context; every
        // later holder reuses them. For example, 32dp at density 3 gives 96px.
        if (avatarSize == 0 || maxTextWidth == 0) {
            Context context = itemView.getContext();
            avatarSize = ResourceUtils.dpToPx(context, 32);
            maxTextWidth = ResourceUtils.dpToPx(context, 140);
        }
        avatar = itemView.findViewById(R.id.crisp_sdk_message_operator_avatar);
        // The binder is kept as the Glide target so a later bind can clear the request still
        // pending on it.
        avatarTarget = new DefaultAvatarImageBinder(avatar);
        messageLine = itemView.findViewById(R.id.crisp_sdk_message_line);
        operatorContainer = itemView.findViewById(R.id.crisp_sdk_message_operator);
        operatorNickname = itemView.findViewById(R.id.crisp_sdk_message_operator_nickname);
        operatorTag = itemView.findViewById(R.id.crisp_sdk_message_operator_tag);
        contentContainer = itemView.findViewById(R.id.crisp_sdk_message_content);
        statusContainer = itemView.findViewById(R.id.crisp_sdk_message_status);
        errorStatus = itemView.findViewById(R.id.crisp_sdk_message_status_error);
        errorText = itemView.findViewById(R.id.crisp_sdk_message_status_error_text);
        readStatus = itemView.findViewById(R.id.crisp_sdk_message_status_read);
        readText = itemView.findViewById(R.id.crisp_sdk_message_status_read_text);
    }

    /**
     * Fills the read label and an underlined retry label from the theme strings.
     */
    protected void applyTheme(@NonNull Context context) {
        readText.setText(
                ThemeStrings.getMessageReadInfo(context)
        );
        errorText.setText(
                StringUtils.underline(ThemeStrings.getMessageRetry(context))
        );
    }

    /**
     * Apply the correct margins depending on the message's surrounding messages.
     *
     * @param endsStreak   Whether this message ends a streak of messages.
     * @param isEndOfDay Whether the date changes after this message.
     */
    void setMessageMargins(boolean endsStreak, boolean isEndOfDay) {
        Resources res = itemView.getResources();

        // Update the bottom margin to accommodate group of messages.
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
        // End of day takes precedence over end of streak. With both flags true, the lastOfDay
        // margin is used.
        if (isEndOfDay) {
            layoutParams.bottomMargin = res.getDimensionPixelSize(R.dimen.crisp_sdk_message_lastOfDay_marginBottom);
        } else if (endsStreak) {
            layoutParams.bottomMargin = res.getDimensionPixelSize(R.dimen.crisp_sdk_message_lastOfStreak_marginBottom);
        } else {
            layoutParams.bottomMargin = res.getDimensionPixelSize(R.dimen.crisp_sdk_message_default_marginBottom);
        }
        // The params are set again so the changed margin is applied.
        itemView.setLayoutParams(layoutParams);
        itemView.invalidate();
    }

    /**
     * Update the alignment of the message itself depending on if it is an operator or visitor.
     *
     * @param isVisitor Whether or a message is from a visitor or operator/website.
     */
    void setAlignment(boolean isVisitor) {
        messageLine.setGravity(isVisitor ? Gravity.END : Gravity.START);
        messageLine.invalidate();
        Resources res = itemView.getResources();
        // Picks the visitor or operator colour for Markdown backgrounds, which renderMarkdown
        // passes to the renderer.
        markdownBackgroundColor = isVisitor ?
                res.getColor(R.color.crisp_sdk_chat_messages_text_markdown_background_visitor) :
                res.getColor(R.color.crisp_sdk_chat_messages_text_markdown_background_operator);
    }

    /**
     * Set the visibility of the avatar.
     *
     * @param isVisible Whether or not the avatar is visible.
     */
    void setOperatorVisibility(boolean isVisible) {
        // INVISIBLE keeps the avatar's space so messages in a streak stay aligned, while GONE
        // collapses the name row.
        avatar.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        operatorContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    final void bindMessage(@NonNull ChatUser user, boolean showTag) {
        Context context = itemView.getContext();
        ChatCache cache = ChatCache.init(context);

        SettingsEvent settings = cache.getSettings();
        // Without cached settings, the avatar and nickname are left as a recycled row last had
        // them. The tag below is still updated.
        if (settings != null) {
            boolean isWebsite = user.isWebsite();

            URL avatar = user.getAvatar();
            String avatarLabel = (avatar != null) ? avatar.toExternalForm() : null;
            // Website senders use the website id. Operator senders need a non-null user id, or
            // requireNonNull throws.
            String url = isWebsite ?
                    ImageUrls.avatarUrl(ImageUrls.AvatarRole.WEBSITE, settings.getWebsiteId(), avatarLabel, avatarSize) :
                    ImageUrls.avatarUrl(ImageUrls.AvatarRole.OPERATOR, Objects.requireNonNull(user.getUserId()), avatarLabel, avatarSize);

            RequestManager requestManager = Glide.with(itemView);
            // Clearing the target first stops an earlier request from a recycled row from landing
            // on this avatar.
            requestManager.clear(avatarTarget);
            avatarTarget.startLoading();
            requestManager.load(url)
                    .circleCrop()
                    .into(avatarTarget);

            String nickname = user.getNickname();
            if (isWebsite) {
                // A website without a nickname shows the website name from settings, while
                // operators show only the first name.
                nickname = (nickname != null) ? nickname : settings.website;
            } else {
                nickname = StringUtils.getFirstName(context, nickname);
            }
            this.operatorNickname.setText(nickname);
        }
        // The automated tag text comes from resources and is shown only when showTag is true.
        if (showTag) {
            String tagText = context.getResources().getString(R.string.crisp_sdk_chat_chat_message_tag_automated);
            operatorTag.setText(tagText);
            operatorTag.setVisibility(View.VISIBLE);
        } else {
            operatorTag.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the message status depending on if it failed to send, and if it is being sent again.
     *
     * @param hasFailed True if this message failed to send.
     * @param isSending Whether the message is on its way again.
     */
    final void setStatus(boolean hasFailed, boolean isSending) {
        // Passing isLast as false means this path never shows the read status; it shows only the
        // retry error or hides everything.
        updateStatusVisibility(false, false, hasFailed, isSending);
    }

    final void updateStatusVisibility(boolean isLast,
                                      boolean showStatus,
                                      boolean hasFailed,
                                      boolean isSending) {
        // The last message wins. It shows read, hides error, and shows the container only if
        // showStatus is true.
        if (isLast) {
            readStatus.setVisibility(View.VISIBLE);
            errorStatus.setVisibility(View.GONE);
            statusContainer.setVisibility(showStatus ? View.VISIBLE : View.GONE);
        } else if (hasFailed && !isSending) {
            errorStatus.setVisibility(View.VISIBLE);
            readStatus.setVisibility(View.GONE);
            statusContainer.setVisibility(View.VISIBLE);
        } else {
            readStatus.setVisibility(View.GONE);
            errorStatus.setVisibility(View.GONE);
            statusContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Subclasses with an input field focus it and open the keyboard. The base holder has none.
     */
    void focusInput() {
        // No-op by default.
    }

    protected final void renderMarkdown(@NonNull View ownerView, @ColorInt int defaultTextColor,
                                        @ColorInt int defaultLinkTextColor,
                                        @NonNull TextView textView,
                                        @NonNull String contentText) {
        // Links start disabled, and autolink and movement method are cleared so Markwon can
        // install its own handling.
        textView.setLinksClickable(false);
        try {
            // Markwon takes care of links and the movement method itself.
            textView.setAutoLinkMask(0);
            textView.setMovementMethod(null);
            Markwon markwon = MarkdownRenderer.createMarkwon(itemView.getContext(),
                    ownerView, defaultTextColor, defaultLinkTextColor, markdownBackgroundColor);
            Node node = markwon.parse(contentText);

            // Messages containing images get a minimum width.
            int minWidth = MarkdownRenderer.containsImage(node)
                    ? (maxTextWidth + textView.getPaddingStart() + textView.getPaddingEnd())
                    : 0;
            // Setting the minimum width every time resets a value left behind by a recycled image
            // message.
            textView.setMinWidth(minWidth);

            // The already parsed node is rendered, so the content is not parsed twice.
            markwon.setParsedMarkdown(textView, markwon.render(node));
        } catch (Throwable e) {
            // Fall back to plain text with auto-linked web URLs.
            textView.setAutoLinkMask(Linkify.WEB_URLS);
            // The fallback installs a movement method that gives touch feedback through ownerView.
            textView.setMovementMethod(new TouchFeedbackMovementMethod(ownerView));
            // Clears any image width set before the failure.
            textView.setMinWidth(0);
            textView.setText(contentText);
            LinkUtils.makeLinksClickable(textView);
        }
    }
}
