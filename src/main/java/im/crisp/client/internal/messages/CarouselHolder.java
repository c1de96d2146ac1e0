/*
 * A carousel message is shown in two parts, and bind drives both. The text bubble is rendered with
 * the textColor that applyTheme stored in the constructor. The card list gets a fresh
 * TargetAdapter over the message's targets, and the adapter creates one TargetHolder per card.
 * Each TargetHolder fills its texts, reloads its image through Glide and rebuilds its link buttons
 * on every bind, so nothing from an earlier card is left on a recycled view.
 */
package im.crisp.client.internal.messages;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.material.button.MaterialButton;

import im.crisp.client.R;
import im.crisp.client.internal.drawable.LinkOpener;
import im.crisp.client.internal.form.CarouselMessage;
import im.crisp.client.internal.form.CarouselMessage.CarouselTarget;
import im.crisp.client.internal.ui.SpacingItemDecoration;
import im.crisp.client.internal.ui.views.WrapMaxHeightLinearLayoutManager;
import im.crisp.client.internal.util.ThemeResources.ThemeColor;

import java.util.List;

/**
 * Carousel message row: a markdown bubble above a horizontal list of cards, each with an optional
 * image, a title, a description and link buttons.
 */
final class CarouselHolder extends MessageViewHolder {

    private final CardView textCard;
    private final TextView text;
    /**
     * Only the adapter of this list changes between binds; the spacing decoration and the layout
     * manager stay for the life of the row.
     */
    private final RecyclerView targetsView;

    /**
     * The reverse theme color, stored so that bind() renders the markdown text with it.
     */
    @ColorInt
    private int textColor;

    CarouselHolder(@NonNull View itemView) {
        super(itemView);
        textCard = itemView.findViewById(R.id.crisp_sdk_message_carousel_card);
        text = itemView.findViewById(R.id.crisp_sdk_message_carousel_text);
        targetsView = itemView.findViewById(R.id.crisp_sdk_message_carousel_targets);

        final Context context = itemView.getContext();
        // Added once here, since every bind only swaps the adapter.
        targetsView.addItemDecoration(new SpacingItemDecoration(context, RecyclerView.HORIZONTAL, 4));

        // Runs after the views are found, because applyTheme reads them, and before any bind, so
        // textColor is already set when the markdown is rendered.
        applyTheme(context);
    }

    @Override
    protected void applyTheme(@NonNull Context context) {
        super.applyTheme(context);

        // Card uses the regular theme color, text the reverse one
        ThemeColor colors = ThemeColor.getThemeColor();
        // Also passed to renderMarkdown in bind, so the bubble text and the plain text color
        // match.
        textColor = colors.getReverse(context);
        textCard.setCardBackgroundColor(colors.getRegular(context));
        text.setTextColor(textColor);
        text.setLinkTextColor(textColor);
    }

    void bind(@NonNull CarouselMessage carouselMessage) {
        // The text is rendered again on each bind because it differs per message, while the colors
        // stay fixed from applyTheme.
        renderMarkdown(textCard, textColor, textColor, text, carouselMessage.getText());

        // The list keeps its tallest height so far, which must not carry over to other targets.
        ((WrapMaxHeightLinearLayoutManager) targetsView.getLayoutManager()).resetMaxHeight();
        // The cast needs the list's layout manager to be a WrapMaxHeightLinearLayoutManager; any
        // other type throws ClassCastException here.
        targetsView.setAdapter(new TargetAdapter(carouselMessage.getTargets()));
    }

    private static final class TargetAdapter extends RecyclerView.Adapter<TargetHolder> {

        /**
         * The list given to the constructor is stored as it is, so the item count and every bind
         * read it directly.
         */
        private final List<CarouselTarget> targets;

        private TargetAdapter(@NonNull List<CarouselTarget> targets) {
            this.targets = targets;
        }

        @NonNull
        @Override
        public TargetHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.crisp_sdk_row_message_carousel_target, parent, false);
            return new TargetHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull TargetHolder holder, int position) {
            // The target at each position gets its own card; an empty target list gives a count of
            // zero and shows no cards.
            holder.bind(targets.get(position));
        }

        @Override
        public int getItemCount() {
            return targets.size();
        }
    }

    private static final class TargetHolder extends RecyclerView.ViewHolder {

        private final AppCompatImageView image;
        private final TextView title;
        private final TextView description;
        private final LinearLayout actions;

        private TargetHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.crisp_sdk_message_carousel_target_image);
            title = itemView.findViewById(R.id.crisp_sdk_message_carousel_target_title);
            description = itemView.findViewById(R.id.crisp_sdk_message_carousel_target_description);
            actions = itemView.findViewById(R.id.crisp_sdk_message_carousel_target_actions);
        }

        /**
         * Every view is set on each call, because a recycled card still holds the values of the
         * last target it showed.
         */
        private void bind(@NonNull CarouselTarget target) {
            final Context context = itemView.getContext();

            title.setText(target.getTitle());
            description.setText(target.getDescription());

            // The earlier load is cleared first, so a recycled card never shows another image.
            RequestManager glide = Glide.with(itemView);
            glide.clear(image);
            final String imageUrl = target.getImage();
            // Without an image the view is GONE rather than blank, so the card takes up no space
            // for it.
            if (imageUrl != null) {
                image.setVisibility(View.VISIBLE);
                glide.load(imageUrl)
                        .centerCrop()
                        .into(image);
            } else {
                image.setImageDrawable(null);
                image.setVisibility(View.GONE);
            }

            // One button per action, rebuilt on every bind
            actions.removeAllViews();
            // The same regular theme color as the text card's background is used for the button
            // labels, read again on each bind.
            final int actionColor = ThemeColor.getThemeColor().getRegular(context);
            final LayoutInflater inflater = LayoutInflater.from(context);
            for (CarouselTarget.CarouselAction action : target.getActions()) {
                // Inflated with attachToRoot false to get the layout params of the actions
                // container, then added by hand; a target with no actions leaves the container
                // empty.
                MaterialButton button = (MaterialButton) inflater
                        .inflate(R.layout.crisp_sdk_row_message_carousel_action, actions, false);
                button.setText(action.getLabel());
                button.setTextColor(actionColor);
                // Each listener captures its own action, so a tap opens the URL of that button's
                // action.
                button.setOnClickListener(v -> LinkOpener.open(v.getContext(), action.getUrl()));
                actions.addView(button);
            }
        }
    }
}
