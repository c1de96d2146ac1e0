package im.crisp.client.external.data.message.content;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.Message;

import java.util.List;

/**
 * Represents a carousel content.
 */
public final class CarouselContent extends Content {
    /**
     * The text to be sent.
     */
    @SerializedName("text")
    @NonNull
    private final String text;

    /**
     * The list of carousel products.
     */
    @SerializedName("targets")
    @NonNull
    private final  List<Target> targets;

    /**
     * Creates a new instance of the {@link CarouselContent}
     * @param pText the message content.
     * @param pTargets the list of targets.
     */
    public CarouselContent(@NonNull final String pText, @NonNull final List<Target> pTargets) {
        // The list is kept by reference, not copied, so later changes to the caller's list show up
        // in this content and in getTargets().
        this.text = pText;
        this.targets = pTargets;
    }

    /**
     * Retrieves the text to be sent.
     * @return The text to be sent.
     */
    @NonNull
    public String getText() {
        return this.text;
    }

    /**
     * Retrieves the list of carousel products.
     * @return The carousel products.
     */
    @NonNull
    public  List<Target> getTargets() {
        // Returns the stored list itself; callers that modify it change this content.
        return this.targets;
    }

    @NonNull
    @Override
    public String toString() {
        // The targets are printed through List.toString(), which calls Target.toString() on each
        // element. An empty list prints as [].
        return "[" + Message.Type.CAROUSEL + ", {text: \"" + this.text + "\", targets: " + this.targets + "}]";
    }

    /**
     * Represents a carousel product.
     */
    public final static class Target {
        /**
         * The product title.
         */
        @SerializedName("title")
        @NonNull
        private final String title;

        /**
         * The product description.
         */
        @SerializedName("description")
        @NonNull
        private final String description;

        /**
         * The clickable call-to-actions of the product.
         */
        @SerializedName("actions")
        @NonNull
        private final List<Action> actions;

        /**
         * The product image link.
         */
        @Nullable
        @SerializedName("image")
        private final String image;

        /**
         * Creates an instance of {@link Target}.
         * @param pBuilder The builder.
         */
        private Target(@NonNull final Builder pBuilder) {
            // Every field is copied from the builder at build time, so changing the builder
            // afterwards does not affect a Target already built. The actions list is shared by
            // reference, though, not copied.
            this.title = pBuilder.title;
            this.description = pBuilder.description;
            this.actions = pBuilder.actions;
            this.image = pBuilder.image;
        }

        /**
         * Retrieves the product title.
         * @return The product title.
         */
        @NonNull
        public String getTitle() {
            return this.title;
        }

        /**
         * Retrieves the product description.
         * @return The product description.
         */
        @NonNull
        public String getDescription() {
            return this.description;
        }

        /**
         * Retrieves the list of the product call-to-actions.
         * @return The product call-to-actions.
         */
        @NonNull
        public List<Action> getActions() {
            return this.actions;
        }

        /**
         * Retrieves the product image link.
         * @return The product image link.
         */
        @Nullable
        public String getImage() {
            return this.image;
        }

        @NonNull
        @Override
        public String toString() {
            // The image part is left out entirely when it is null, so the output stays valid and
            // never shows image: "null". The actions are printed through Action.toString().
            return "{title: \"" + this.title + "\", description: \"" + this.description + "\", actions: " + this.actions + (this.image != null ? ", image: \"" + this.image + '"' : "") + "}";
        }

        /**
         * Represents a clickable call-to-action of a {@link Target}.
         */
        public final static class Action {
            /**
             * The action label that will be clickable.
             */
            @SerializedName("label")
            @NonNull
            private final String label;

            /**
             * The link to open when clicked.
             */
            @SerializedName("url")
            @NonNull
            private final String url;

            /**
             * Creates an instance of {@link Action}.
             * @param pLabel The content of the interactive action.
             * @param pUrl The link to open upon interaction.
             */
            public Action(@NonNull final String pLabel, @NonNull final String pUrl) {
                // Label and URL are stored as given; the URL is not checked for format.
                this.label = pLabel;
                this.url = pUrl;
            }

            /**
             * Retrieves the action label.
             * @return The action label.
             */
            @NonNull
            public String getLabel() {
                return this.label;
            }

            /**
             * Retrieves the action url to open when clicked.
             * @return The action url.
             */
            @NonNull
            public String getUrl() {
                return this.url;
            }

            @NonNull
            @Override
            public String toString() {
                return "{label: \"" + this.label + "\", url: \"" + this.url + "\"}";
            }
        }

        /**
         * The {@link Target} builder class.
         */
        public final static class Builder {
            /**
             * The product title.
             */
            @NonNull
            private final String title;

            /**
             * The product description.
             */
            @NonNull
            private final String description;

            /**
             * The clickable call-to-actions of the product.
             */
            @NonNull
            private final List<Action> actions;

            /**
             * The product image link.
             */
            @Nullable
            private String image;

            /**
             * Creates a new instance of the {@link Target} builder.
             * @param pTitle The product title.
             * @param pDescription The product description.
             * @param pActions The product call-to-actions.
             */
            public Builder(@NonNull final String pTitle, @NonNull final String pDescription, @NonNull final List<Action> pActions) {
                // The actions list is kept by reference and later passed on to the built Target,
                // so every Target built from this builder shares the same list instance.
                this.title = pTitle;
                this.description = pDescription;
                this.actions = pActions;
            }

            /**
             * Adds the product image link.
             * @param pImage The product image link.
             * @return The builder class.
             */
            @SuppressWarnings("UnusedReturnValue")
            public Builder setImage(@Nullable final String pImage) {
                // Null is accepted and means no image. Calling this again replaces the previous
                // value.
                this.image = pImage;
                return this;
            }

            /**
             * Builds the {@link Target} instance.
             * @return The {@link Target} instance.
             */
            public Target build() {
                // Each call creates a new Target from the builder's current state, so one builder
                // can be reused and tweaked between builds.
                return new Target(this);
            }
        }
    }
}
