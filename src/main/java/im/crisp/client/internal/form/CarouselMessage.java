/*
 * Holds a carousel message as a text plus a list of targets, each with a title, description,
 * optional image URL and a list of label/URL actions. fromExternal walks the external target and
 * action lists into these internal types, and toContent walks them back through the private
 * toExternalList and toExternal helpers, keeping list order and sizes one-to-one. Both directions
 * build new ArrayLists sized to the input, so an empty input list yields an empty result rather
 * than null. createSample builds a fixed two-target example without any external input.
 */
package im.crisp.client.internal.form;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.content.CarouselContent;
import im.crisp.client.external.data.message.content.Content;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Implements a carousel message
 */
public final class CarouselMessage extends MessageContent {

    /**
     * Carousel text
     */
    @SerializedName("text")
    @NonNull
    private String text;

    /**
     * Carousel targets
     */
    @SerializedName("targets")
    @NonNull
    private List<CarouselTarget> targets;

    private CarouselMessage(@NonNull String text, @NonNull List<CarouselTarget> targets) {
        this.text = text;
        this.targets = targets;
    }

    /**
     * MessageContent.fromContent calls this method reflectively by its name and CarouselContent
     * parameter. Unlike the URL-based content types it never returns null, since no field here
     * needs parsing.
     */
    @NonNull
    public static CarouselMessage fromExternal(@NonNull CarouselContent carouselContent) {
        return new CarouselMessage(
                carouselContent.getText(),
                CarouselTarget.fromExternalList(carouselContent.getTargets())
        );
    }

    /**
     * Builds a sample carousel message with two targets sharing one action
     */
    public static CarouselMessage createSample() {
        // Both targets reference this same immutable single-element action list, so adding to
        // either target's actions throws UnsupportedOperationException.
        List<CarouselTarget.CarouselAction> sampleActions = Collections.singletonList(
                new CarouselTarget.CarouselAction(
                        "Whats The Story",
                        "https://brand.example/"
                )
        );

        CarouselTarget northwindTarget = new CarouselTarget(
                "Northwind Labs",
                "See how they leverage our features to scale globally",
                "https://assets.example/mockup_carousel_1.jpg",
                sampleActions
        );

        CarouselTarget brightLockTarget = new CarouselTarget(
                "BrightLock",
                "See how they leverage our features to scale globally",
                "https://assets.example/mockup_carousel_2.gif",
                sampleActions
        );

        // Arrays.asList gives a fixed-size list, so getTargets on the sample returns a list that
        // cannot grow or shrink, unlike the ArrayList built by fromExternal.
        return new CarouselMessage(
                "Here are 2 other brands that are using our feature",
                Arrays.asList(northwindTarget, brightLockTarget)
        );
    }

    @NonNull
    public String getText() {
        return text;
    }

    @NonNull
    public List<CarouselTarget> getTargets() {
        return targets;
    }

    @NonNull
    @Override
    public Content toContent() {
        // Targets go through CarouselTarget.toExternalList, which in turn converts each target's
        // actions. For example, 2 targets with 1 action each produce 2 Target objects and 2 Action
        // objects.
        return new CarouselContent(
                this.text,
                CarouselTarget.toExternalList(this.targets)
        );
    }

    /**
     * One card of the carousel. Its constructor is private, so instances come only from code in
     * this file, such as fromExternalList and createSample.
     */
    public static final class CarouselTarget {

        /**
         * Target title
         */
        @SerializedName("title")
        @NonNull
        private String title;

        /**
         * Target description
         */
        @SerializedName("description")
        @NonNull
        private String description;

        /**
         * Target image's URL
         */
        @SerializedName("image")
        @Nullable
        private String image;

        /**
         * Target actions
         */
        @SerializedName("actions")
        @NonNull
        private List<CarouselAction> actions;

        private CarouselTarget(@NonNull String title, @NonNull String description, @Nullable String image, @NonNull List<CarouselAction> actions) {
            this.title = title;
            this.description = description;
            this.image = image;
            this.actions = actions;
        }

        @NonNull
        public static List<CarouselTarget> fromExternalList(@NonNull List<CarouselContent.Target> externalList) {
            // Capacity is preallocated to the input size. Each external target maps to exactly one
            // internal target in the same position, with its actions converted by
            // CarouselAction.fromExternalList.
            List<CarouselTarget> targets = new ArrayList<>(externalList.size());

            for (CarouselContent.Target target : externalList) {
                targets.add(new CarouselTarget(
                        target.getTitle(),
                        target.getDescription(),
                        target.getImage(),
                        CarouselAction.fromExternalList(target.getActions())
                ));
            }

            return targets;
        }

        /**
         * This helper is private but still reachable from CarouselMessage.toContent, because
         * nested members share access within the top-level class.
         */
        @NonNull
        private static List<CarouselContent.Target> toExternalList(@NonNull List<CarouselTarget> targets) {
            List<CarouselContent.Target> externalTargets = new ArrayList<>(targets.size());

            for (CarouselMessage.CarouselTarget carouselTarget: targets) {
                externalTargets.add(carouselTarget.toExternal());
            }

            return externalTargets;
        }

        @NonNull
        private CarouselContent.Target toExternal() {
            // The builder takes the required title, description and actions, and the nullable
            // image is passed through setImage unchanged.
            return new CarouselContent.Target.Builder(
                    this.title,
                    this.description,
                    CarouselAction.toExternalList(this.actions)
            ).setImage(this.image).build();
        }

        /**
         * Gets the target title
         *
         * @return Title
         */
        @NonNull
        public String getTitle() {
            return title;
        }

        /**
         * Gets the target description
         *
         * @return Description
         */
        @NonNull
        public String getDescription() {
            return description;
        }

        /**
         * Gets the target image's URL (optional)
         *
         * @return Image's URL or null
         */
        @Nullable
        public String getImage() {
            return image;
        }

        /**
         * Gets the target actions
         *
         * @return Actions
         */
        @NonNull
        public List<CarouselAction> getActions() {
            return actions;
        }

        /**
         * A single labelled link on a carousel target, converted to and from the external action
         * one field at a time.
         */
        public static final class CarouselAction {

            /**
             * Action label
             */
            @SerializedName("label")
            @NonNull
            private String label;

            /**
             * Action URL
             */
            @SerializedName("url")
            @NonNull
            private String url;

            /**
             * Gives reflective deserializers such as Gson a no-argument constructor; the fields
             * stay null until they are populated.
             */
            private CarouselAction() {
            }

            private CarouselAction(@NonNull String label, @NonNull String url) {
                this.label = label;
                this.url = url;
            }

            @NonNull
            public static List<CarouselAction> fromExternalList(@NonNull List<CarouselContent.Target.Action> externalList) {
                // Uses the same one-to-one, order-preserving mapping as the target conversion, so
                // three external actions yield three CarouselActions in the same order.
                final List<CarouselAction> actions = new ArrayList<>(externalList.size());

                for (CarouselContent.Target.Action action: externalList) {
                    actions.add(new CarouselAction(
                            action.getLabel(),
                            action.getUrl()
                    ));
                }

                return actions;
            }

            /**
             * Mirror of fromExternalList, used only by CarouselTarget.toExternal when building the
             * external target.
             */
            @NonNull
            private static List<CarouselContent.Target.Action> toExternalList(@NonNull List<CarouselAction> actions) {
                List<CarouselContent.Target.Action> targetActions = new ArrayList<>(actions.size());

                for (CarouselMessage.CarouselTarget.CarouselAction carouselAction: actions) {
                    targetActions.add(carouselAction.toExternal());
                }

                return targetActions;
            }

            @NonNull
            private CarouselContent.Target.Action toExternal() {
                return new CarouselContent.Target.Action(
                        this.label,
                        this.url
                );
            }

            /**
             * Gets the action's label
             *
             * @return Label
             */
            @NonNull
            public String getLabel() {
                return label;
            }

            /**
             * Gets the action's URL
             *
             * @return URL
             */
            @NonNull
            public String getUrl() {
                return url;
            }
        }
    }

}
