/*
 * Static helpers that run one-second alpha animations on views. Animation listeners either set the
 * final visibility once a fade ends or start a second fade after the first, so the two-step
 * methods always run their steps in order on the same view.
 */
package com.calvifen.marmitondeals.util;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

/**
 * Methods for animation.
 *
 */
public class AnimationUtil {
    /**
     * Make a viex fully visible with animation.
     * @param view View to display.
     */
    public static void fadeIn (final View view) {
        if (view == null) {
            return;
        }

        // Made visible before the fade so the animation is drawn even if the view was hidden or
        // gone.
        view.setVisibility(View.VISIBLE);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(1000);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // An AlphaAnimation only changes how the view is drawn, so visibility is set again
                // here as the state left once the fade is over.
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(alphaAnimation);
    }

    /**
     * Make a view fully gone with animation.
     * @param view View to make disappear.
     */
    public static void fadeOut (final View view) {
        if (view == null) {
            return;
        }

        // Shown first so a hidden view can still be seen fading; because of the one-second start
        // offset, the fade runs from 1000 to 2000 ms after the call.
        view.setVisibility(View.VISIBLE);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(1000);
        alphaAnimation.setStartOffset(1000);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Without fill-after, the view would snap back to full opacity when the animation
                // ends, so it is set GONE here, which also frees its layout space.
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(alphaAnimation);
    }

    /**
     * Make a view blinking.
     * @param view View to make blinking.
     */
    public static void fadeInFadeOut (final View view) {
        // Fades in only to 0.84 opacity, not fully; visibility is never changed beforehand, so the
        // view keeps whatever visibility it already has.
        AlphaAnimation alphaAnimationIn = new AlphaAnimation(0, 0.84f);
        alphaAnimationIn.setDuration(1000);

        final AlphaAnimation alphaAnimationOut = new AlphaAnimation(0.84f, 0);
        alphaAnimationOut.setDuration(1000);
        // The offset holds the view at 0.84 for three seconds after it fades in, so a whole blink
        // lasts about five seconds.
        alphaAnimationOut.setStartOffset(3000);

        alphaAnimationIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (view != null) {
                    // Chained here so the fade out starts only after the fade in has finished.
                    view.startAnimation(alphaAnimationOut);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        alphaAnimationOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (view != null) {
                    // Left INVISIBLE, keeping its layout space, once the blink ends.
                    view.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        if (view != null) {
            view.startAnimation(alphaAnimationIn);
        }
    }

    /**
     * Replace the image of a view by fading out the old one, then fading in the new one.
     */
    public static void fadeOutFadeIn(final ImageView view, final int resOld, final int resNew) {
        if (view == null) {
            return;
        }

        view.setVisibility(View.VISIBLE);
        // The old image is set first so the fade out always shows it, whatever the view held
        // before.
        view.setImageResource(resOld);
        AlphaAnimation alphaAnimationOut = new AlphaAnimation(1, 0);
        alphaAnimationOut.setDuration(1000);
        final AlphaAnimation alphaAnimationIn = new AlphaAnimation(0, 1);
        alphaAnimationIn.setDuration(1000);

        alphaAnimationOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The image is swapped while the view is fully transparent and then faded in, so
                // the change is never abrupt; the whole swap takes two seconds.
                view.setImageResource(resNew);
                view.startAnimation(alphaAnimationIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        view.startAnimation(alphaAnimationOut);
    }
}
