/*
 * Fades a view in or out with a one-shot AlphaAnimation, then sets its visibility when the
 * animation ends. Each fade has two forms. The one-argument form lasts 200 ms and calls
 * bringToFront when the animation starts; the form taking a duration in milliseconds skips that
 * call. Fill-after keeps the final alpha applied after the end, so a faded-out view stays
 * transparent even once made visible until its animation is replaced or cleared.
 */
package com.prirevia.wisuki.views;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class ViewUtils {
    public static void fadeInView(final View view) {
        // Alpha runs from 0 to 1, and visibility becomes VISIBLE only after the alpha has already
        // reached 1.
        AlphaAnimation anim = new AlphaAnimation(0, 1);
        anim.setDuration(200);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // bringToFront moves the view to the end of its parent's child order, so it draws
                // above its siblings while it fades.
                view.bringToFront();
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }
        });
        // startAnimation replaces any animation already running on the view, so a new fade takes
        // over from one in progress.
        view.startAnimation(anim);
    }

    /**
     * duration goes straight to setDuration in milliseconds. A negative value makes Animation
     * throw IllegalArgumentException.
     */
    public static void fadeInView(final View view, int duration) {
        AlphaAnimation anim = new AlphaAnimation(0, 1);
        anim.setDuration(duration);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }
        });
        view.startAnimation(anim);
    }

    /**
     * INVISIBLE keeps the view's layout space after the fade, so its siblings do not move.
     */
    public static void fadeOutViewVisibilityInvisible(final View view) {
        AlphaAnimation anim = new AlphaAnimation(1, 0);
        anim.setDuration(200);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.bringToFront();
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.INVISIBLE);
            }
        });
        view.startAnimation(anim);
    }

    public static void fadeOutViewVisibilityInvisible(final View view, int duration) {
        AlphaAnimation anim = new AlphaAnimation(1, 0);
        anim.setDuration(duration);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.INVISIBLE);
            }
        });
        view.startAnimation(anim);
    }

    /**
     * GONE removes the view from layout only when the fade ends, so siblings can shift then, not
     * during the fade.
     */
    public static void fadeOutViewVisibilityGone(final View view) {
        AlphaAnimation anim = new AlphaAnimation(1, 0);
        anim.setDuration(200);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.bringToFront();
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }
        });
        view.startAnimation(anim);
    }

    /**
     * Same as the one above without bringToFront, so the view keeps its place in its parent's
     * drawing order.
     */
    public static void fadeOutViewVisibilityGone(final View view, int duration) {
        AlphaAnimation anim = new AlphaAnimation(1, 0);
        anim.setDuration(duration);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }
        });
        view.startAnimation(anim);
    }

}
