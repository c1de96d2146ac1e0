/*
 * Animates views entering or leaving the scene by fading and horizontally scaling them at once.
 * Each appear or disappear call gathers one animator from the fade provider and one from the scale
 * provider. It then sets the transition's own duration and interpolator from the theme. It returns
 * an AnimatorSet that starts them together with a placeholder animator sized to the longest of
 * them.
 */
package im.crisp.client.internal.transition;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.transition.TransitionValues;
import androidx.transition.Visibility;

import com.google.android.material.R;
import com.google.android.material.motion.MotionUtils;
import com.google.android.material.transition.FadeProvider;
import com.google.android.material.transition.VisibilityAnimatorProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * A transition only changes the opacity and scale of the target view.
 */
public final class ScaleFadeTransition extends Visibility {

    /**
     * Applies a change in alpha.
     */
    @NonNull
    private final FadeProvider fadeProvider;

    /**
     * Applies a change in size.
     */
    @NonNull
    private final ScaleAnimatorProvider scaleProvider;

    public ScaleFadeTransition() {
        fadeProvider = new FadeProvider();
        // With an incoming end threshold of 0.3, an appearing view reaches full opacity after the
        // first 30% of the animation progress and stays opaque while the scale continues.
        fadeProvider.setIncomingEndThreshold(0.3f);
        scaleProvider = new ScaleAnimatorProvider();
    }

    @Override
    public Animator onAppear(ViewGroup sceneRoot, View view,
                             TransitionValues startValues, TransitionValues endValues) {
        return createAnimator(sceneRoot, view, true);
    }

    @Override
    public Animator onDisappear(ViewGroup sceneRoot, View view,
                                TransitionValues startValues, TransitionValues endValues) {
        return createAnimator(sceneRoot, view, false);
    }

    /**
     * Creates fade and scale animators for the view that play together.
     */
    @NonNull
    private Animator createAnimator(@NonNull ViewGroup root, @NonNull View view, boolean toShow) {
        AnimatorSet set = new AnimatorSet();
        List<Animator> animatorList = new ArrayList<>();
        addProviderAnimators(animatorList, fadeProvider, root, view, toShow);
        addProviderAnimators(animatorList, scaleProvider, root, view, toShow);
        // The duration and interpolator are set on the transition itself, not on the set. They are
        // resolved again on each call because appear and disappear read different theme
        // attributes.
        applyMotionSpec(root.getContext(), toShow);
        playAllTogether(set, animatorList);
        return set;
    }

    /**
     * Applies the timings taken from theme attributes.
     */
    private void applyMotionSpec(@NonNull Context context, boolean entering) {
        // If the theme does not define the duration attribute, 400 ms is used, and the easing
        // likewise falls back to a linear interpolator.
        setDuration(MotionUtils.resolveThemeDuration(context, getDurationAttr(entering), 400));
        setInterpolator(MotionUtils.resolveThemeInterpolator(context, getEasingAttr(entering),
                new LinearInterpolator()));
    }

    @AttrRes
    private int getDurationAttr(boolean entering) {
        return entering ? R.attr.motionDurationMedium4 : R.attr.motionDurationShort3;
    }

    @AttrRes
    private int getEasingAttr(boolean entering) {
        return entering ?
                R.attr.motionEasingEmphasizedDecelerateInterpolator
                : R.attr.motionEasingEmphasizedAccelerateInterpolator;
    }

    /**
     * Creates the provider's appear or disappear animation and adds it to the result list.
     */
    private static void addProviderAnimators(@NonNull List<Animator> animators,
                                             @NonNull VisibilityAnimatorProvider provider,
                                             @NonNull ViewGroup root, @NonNull View view,
                                             boolean isEntering) {
        Animator animator = isEntering ? provider.createAppear(root, view) : provider.createDisappear(root, view);
        // A null animator from a provider is skipped, so the list holds only real animations.
        if (animator != null) {
            animators.add(animator);
        }
    }

    /**
     * Plays all animators together, along with an empty animator that lasts as long
     * as the longest one.
     */
    private static void playAllTogether(@NonNull AnimatorSet animatorSet,
                                        @NonNull List<Animator> animators) {
        // Finds the latest end time among the animators: one starting at 50 ms and lasting 300 ms
        // ends at 350, so it outlasts one of 300 ms with no delay.
        long totalDuration = 0;
        for (int i = 0, len = animators.size(); i < len; i++) {
            Animator animator = animators.get(i);
            totalDuration = Math.max(totalDuration, animator.getStartDelay() + animator.getDuration());
        }
        // The placeholder changes nothing but carries that longest duration, and it is inserted at
        // the front of the list passed to playTogether.
        ValueAnimator dummy = ValueAnimator.ofInt(0, 0);
        dummy.setDuration(totalDuration);
        animators.add(0, dummy);
        animatorSet.playTogether(animators);
    }
}
