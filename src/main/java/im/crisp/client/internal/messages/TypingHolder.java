/*
 * Shows the typing indicator: a theme-colored card holding three dots that bounce upward in turn.
 * The pixel sizes for the bounce and the top margin are computed once and kept in static fields
 * shared by every holder. The constructor themes the dots and builds three repeating animators,
 * which startAnimations and stopAnimations then control. Margins and operator views are fixed
 * regardless of the streak, end-of-day or visibility arguments.
 */
package im.crisp.client.internal.messages;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.drawable.ColorUtils;
import im.crisp.client.internal.drawable.ResourceUtils;
import im.crisp.client.internal.util.ThemeResources.ThemeColor;

final class TypingHolder extends MessageViewHolder {
    private static int bounceOffset;
    private static int lastOfDayTopMargin;
    private final View dot1;
    private final View dot2;
    private final View dot3;
    private ObjectAnimator dot1Animator;
    private ObjectAnimator dot2Animator;
    private ObjectAnimator dot3Animator;

    TypingHolder(@NonNull View itemView) {
        super(itemView);

        // Zero marks the values as not yet computed; once they are set, later holders reuse the
        // pixels computed from the first holder's context.
        if (bounceOffset == 0 || lastOfDayTopMargin == 0) {
            Context context = itemView.getContext();
            bounceOffset = ResourceUtils.dpToPx(context, -5);
            lastOfDayTopMargin = ResourceUtils.dpToPx(context, -11);
        }

        dot1 = itemView.findViewById(R.id.crisp_sdk_compose_dot_1);
        dot2 = itemView.findViewById(R.id.crisp_sdk_compose_dot_2);
        dot3 = itemView.findViewById(R.id.crisp_sdk_compose_dot_3);

        applyTheme(itemView.getContext());
        createAnimators();
    }

    private void createAnimators() {
        // Each dot is offset at 42% of the cycle, then rests until the end
        Keyframe frame1 = Keyframe.ofFloat(0f, 0);
        Keyframe frame2 = Keyframe.ofFloat(.17f, 0);
        // The negative offset moves the dot up. With the 1500 ms duration, the dot rests until 255
        // ms, peaks at 630 ms, is back down at 1005 ms and rests until the cycle ends.
        Keyframe frame3 = Keyframe.ofFloat(.42f, bounceOffset);
        Keyframe frame4 = Keyframe.ofFloat(.67f, 0);
        Keyframe frame5 = Keyframe.ofFloat(1, 0);

        PropertyValuesHolder bounceValues = PropertyValuesHolder.ofKeyframe(
                "translationY",
                frame1, frame2, frame3, frame4, frame5
        );

        dot1Animator = ObjectAnimator.ofPropertyValuesHolder(dot1, bounceValues);
        dot1Animator.setDuration(1500);
        dot1Animator.setRepeatCount(ObjectAnimator.INFINITE);

        dot2Animator = ObjectAnimator.ofPropertyValuesHolder(dot2, bounceValues);
        dot2Animator.setDuration(1500);
        // The 250 and 500 ms delays stagger the dots. The delay applies only to the first start,
        // and equal durations keep the offset across repeats.
        dot2Animator.setStartDelay(250);
        dot2Animator.setRepeatCount(ObjectAnimator.INFINITE);

        dot3Animator = ObjectAnimator.ofPropertyValuesHolder(dot3, bounceValues);
        dot3Animator.setDuration(1500);
        dot3Animator.setStartDelay(500);
        dot3Animator.setRepeatCount(ObjectAnimator.INFINITE);
    }

    @Override
    protected void applyTheme(@NonNull Context context) {
        // Base styling
        super.applyTheme(context);

        // Theme colors
        ThemeColor colors = ThemeColor.getThemeColor();
        int regularColor = colors.getRegular(context);
        int reverseColor = colors.getReverse(context);

        // Create color list
        ColorStateList list = ColorUtils.solidColorStateList(reverseColor);

        // Apply colors
        ((CardView) contentContainer).setCardBackgroundColor(regularColor);
        dot1.setBackgroundTintList(list);
        dot2.setBackgroundTintList(list);
        dot3.setBackgroundTintList(list);
    }

    @Override
    void setMessageMargins(boolean endsStreak, boolean isEndOfDay) {
        // Manually apply margins
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) itemView.getLayoutParams();
        // Both arguments are ignored: the negative top margin pulls the indicator up toward the
        // item above it, and the bottom margin always uses the last-of-day value.
        lp.topMargin = lastOfDayTopMargin;
        lp.bottomMargin = itemView
                .getResources()
                .getDimensionPixelSize(R.dimen.crisp_sdk_message_lastOfDay_marginBottom);
        itemView.setLayoutParams(lp);
        itemView.invalidate();
    }

    @Override
    void setOperatorVisibility(boolean isVisible) {
        // isVisible is ignored, so the operator container is always removed from layout.
        avatar.setVisibility(View.INVISIBLE); // Has to occupy some space
        operatorContainer.setVisibility(View.GONE);
    }

    void startAnimations() {
        dot1Animator.start();
        dot2Animator.start();
        dot3Animator.start();
    }

    void stopAnimations() {
        // end() jumps each animator to its last keyframe, which is zero, so the dots stop at their
        // rest position rather than mid-bounce.
        dot1Animator.end();
        dot2Animator.end();
        dot3Animator.end();
    }
}
