/*
 * Once the layout has been measured, slides each onboarding image from its laid-out position to a
 * target offset given as fractions of a reference width. The images start in four waves with
 * growing start offsets, and each one stays where its move ends. animateOnboardingImage picks the
 * reference width and the targets, and createAnimation turns one pair of ratios into a translation
 * that is scaled by the screen's real aspect ratio.
 */
package com.calvifen.marmitondeals.util;

import android.app.Activity;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.calvifen.marmitondeals.R;

/**
 * Helper for animating onboarding images
 */
public class AnimatorHelper {

    /**
     * Expects the activity's layout to contain view_padding and every image id used below; nothing
     * moves until the first global layout pass reports.
     */
    public static void animateOnboardingImage(final Activity context) {
        final View viewPadding = context.findViewById(R.id.view_padding);
        ViewTreeObserver vto = viewPadding.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                ViewTreeObserver obs = viewPadding.getViewTreeObserver();
                // Removed on the first callback so the animations start only once; otherwise every
                // later layout pass would start every image again.
                obs.removeOnGlobalLayoutListener(this);

                Display display = context.getWindowManager().getDefaultDisplay();
                Point size = new Point();
                // getSize gives the usable display area, which can be smaller than the real size
                // read in createAnimation.
                display.getSize(size);
                int width = size.x;
                int height = size.y;

                // On wider, shorter screens the reference width is capped at twice the padding
                // view's height; for example, 1080 x 1600 gives a ratio of 0.675, so with a 400 px
                // padding view the width becomes min(1080, 800) = 800.
                if ((float) width/height > 0.6f && height < 1800) {
                    width = Math.min(width, viewPadding.getHeight() * 2);
                }

                // Wave 1 moves for 300 ms with no extra delay; a positive target X moves right and
                // a negative one left, while target Y moves upward.
                int duration = 300;
                int delay = 0;
                float targetX = 0.4f;
                float targetY = 0.7f;
                // wave 1
                createAnimation(context, context.findViewById(R.id.image_1_carrot), width, targetX, targetY, duration, delay);
                targetX = -0.43f;
                targetY = 0.68f;
                createAnimation(context, context.findViewById(R.id.image_1_cheese), width, targetX, targetY, duration, delay);
                targetX = -0.1f;
                targetY = 0.67f;
                createAnimation(context, context.findViewById(R.id.image_1_coffee), width, targetX, targetY, duration, delay);
                targetX = 0.12f;
                targetY = 0.66f;
                createAnimation(context, context.findViewById(R.id.image_1_croissant), width, targetX, targetY, duration, delay);
                targetX = -0.2f;
                targetY = 0.7f;
                createAnimation(context, context.findViewById(R.id.image_1_lollipop), width, targetX, targetY, duration, delay);
                targetX = 0.43f;
                targetY = 0.56f;
                createAnimation(context, context.findViewById(R.id.image_1_pie), width, targetX, targetY, duration, delay);

                // wave 2
                duration = 200;
                // Later waves move for 200 ms and start 100, 200 and 250 ms after wave 1, so all
                // motion ends 1450 ms after the layout pass.
                delay = 100;
                targetX = 0.33f;
                targetY = 0.45f;
                createAnimation(context, context.findViewById(R.id.image_2_boil), width, targetX, targetY, duration, delay);
                targetX = 0.26f;
                targetY = 0.66f;
                createAnimation(context, context.findViewById(R.id.image_2_chicken), width, targetX, targetY, duration, delay);
                targetX = -0.43f;
                targetY = 0.23f;
                createAnimation(context, context.findViewById(R.id.image_2_glove), width, targetX, targetY, duration, delay);
                targetX = -0.37f;
                targetY = 0.53f;
                createAnimation(context, context.findViewById(R.id.image_2_jam), width, targetX, targetY, duration, delay);
                targetX = 0.0f;
                targetY = 0.6f;
                createAnimation(context, context.findViewById(R.id.image_2_milk), width, targetX, targetY, duration, delay);
                targetX = 0.35f;
                targetY = 0.25f;
                createAnimation(context, context.findViewById(R.id.image_2_roll), width, targetX, targetY, duration, delay);
                targetX = 0.4f;
                targetY = 0.15f;
                createAnimation(context, context.findViewById(R.id.image_2_strawberry), width, targetX, targetY, duration, delay);
                targetX = -0.27f;
                targetY = 0.62f;
                createAnimation(context, context.findViewById(R.id.image_2_wheat), width, targetX, targetY, duration, delay);

                // wave 3
                duration = 200;
                delay = 200;
                targetX = -0.38f;
                targetY = 0.35f;
                createAnimation(context, context.findViewById(R.id.image_3_bbq), width, targetX, targetY, duration, delay);
                targetX = 0.14f;
                targetY = 0.5f;
                createAnimation(context, context.findViewById(R.id.image_3_mixer), width, targetX, targetY, duration, delay);
                targetX = -0.17f;
                targetY = 0.46f;
                createAnimation(context, context.findViewById(R.id.image_3_ramen), width, targetX, targetY, duration, delay);
                targetX = 0.2f;
                targetY = 0.32f;
                createAnimation(context, context.findViewById(R.id.image_3_watermelon), width, targetX, targetY, duration, delay);

                // wave 4
                duration = 200;
                delay = 250;
                targetX = 0.35f;
                targetY = 0.05f;
                createAnimation(context, context.findViewById(R.id.image_4_fork), width, targetX, targetY, duration, delay);
                targetX = -0.42f;
                targetY = 0.09f;
                createAnimation(context, context.findViewById(R.id.image_4_spoon), width, targetX, targetY, duration, delay);
                targetX = -0.02f;
                targetY = 0.4f;
                createAnimation(context, context.findViewById(R.id.image_4_tea), width, targetX, targetY, duration, delay);
                targetX = -0.22f;
                targetY = 0.3f;
                createAnimation(context, context.findViewById(R.id.image_4_wine), width, targetX, targetY, duration, delay);
            }
        });
    }

    /**
     * Builds and starts one translation from the image's current position, sized from widthScreen
     * times each ratio.
     */
    private static void createAnimation(Activity context, ImageView image, int widthScreen, float widthRatio, float heightRatio, int duration, int delay) {
        Display display = context.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        int width = size.x;
        int height = size.y;
        // The real size includes the system bars, so this is the full screen's width over its
        // height, for example 1080 / 1920 = 0.5625.
        float realRatio = (float)width/height;

        // vertical move is scaled by the real screen ratio compared to 9/16
        TranslateAnimation animation = new TranslateAnimation(
                0,
                widthScreen * widthRatio,
                0,
                -widthScreen * ((heightRatio - 0.12f) * (0.5625f/realRatio)));
        // With widthScreen 1080 on a 1080 x 1920 screen, ratios 0.4 and 0.7 give a move of 432 px
        // right and 1080 * 0.58 = 626.4 px up; subtracting 0.12 lowers every target by the same
        // fraction of the width.
        animation.setDuration(duration);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        // Fill-after keeps each image at its target once the move ends, instead of letting it jump
        // back to its laid-out position.
        animation.setFillAfter(true);
        // The fixed 1000 ms is added to every wave's delay, so the first images start moving one
        // second after layout.
        animation.setStartOffset(delay + 1000);

        image.startAnimation(animation);
    }
}
