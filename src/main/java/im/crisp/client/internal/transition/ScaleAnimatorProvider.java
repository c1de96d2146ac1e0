/*
 * Builds horizontal scale animators for a Material visibility transition. Appearing views grow
 * from zero to their current X scale, and disappearing views shrink to zero. Both are measured
 * against the scale the view had when the animator was made, and that scale is put back once the
 * animation ends.
 */
package im.crisp.client.internal.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.google.android.material.transition.VisibilityAnimatorProvider;

import im.crisp.client.internal.drawable.ResourceUtils;

/**
 * Stretches the target on the horizontal axis.
 */
final class ScaleAnimatorProvider implements VisibilityAnimatorProvider {

    /**
     * Only changes horizontal scale, pivoting on the left edge in RTL and the right edge otherwise.
     */
    private static Animator createScaleAnimator(final View view, float startValue, float endValue) {
        // In RTL the pivot is at x = 0, the left edge. Otherwise it is the view's width, so a 200
        // px wide view grows out of x = 200.
        float pivotX = ResourceUtils.isRtl(view.getContext()) ? 0 : view.getWidth();
        view.setPivotX(pivotX);
        final float originalScale = view.getScaleX();
        // Values are multiples of the starting scale: with originalScale 0.8, appearing runs 0 to
        // 0.8 and disappearing runs 0.8 to 0.
        PropertyValuesHolder animator = PropertyValuesHolder
                .ofFloat(View.SCALE_X, startValue * originalScale, endValue * originalScale);
        ObjectAnimator scaleAnimator = ObjectAnimator.ofPropertyValuesHolder(view, animator);
        scaleAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Restore the original scale.
                view.setScaleX(originalScale);
            }
        });
        return scaleAnimator;
    }

    @NonNull
    @Override
    public Animator createAppear(@NonNull ViewGroup sceneRoot, @NonNull View view) {
        return createScaleAnimator(view, 0, 1);
    }

    @NonNull
    @Override
    public Animator createDisappear(@NonNull ViewGroup sceneRoot, @NonNull View view) {
        return createScaleAnimator(view, 1, 0);
    }
}
