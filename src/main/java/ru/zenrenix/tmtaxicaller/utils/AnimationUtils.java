package ru.zenrenix.tmtaxicaller.utils;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

public class AnimationUtils
{
    private static final int FADE_DURATION = 300;

    /**
     * Brings a partly faded view back from its current alpha to fully opaque.
     */
    public static Animator getPartialFadeOutAnimation(View view)
    {
        // Starts from the view's current alpha, so a view already at 1 shows no change.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, view.getAlpha(), 1f);
        animator.setDuration(FADE_DURATION);
        return animator;
    }
}
