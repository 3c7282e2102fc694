package com.evmemex.app.content.helper;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.TransitionDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

import com.evmemex.app.R;

public class AnimationHelper {

    private static final String LOG_TAG = "AnimationHelper";

    /**
     * Animates transition within background drawable
     *
     * @param   view        The view with animation drawable as background
     * @param   duration    Duration of animation (default = 250ms)
     * @param   reverse     Whether the animation should be reversed (start~end -> end~start)
     */
    public static void animateTransitionDrawable (View view, int duration, boolean reverse) {
        if (view == null) {
            Log.e(LOG_TAG, "View cannot be null");
            return;
        }

        // Zero or negative durations fall back to 250 ms.
        if (duration <= 0) duration = 250;

        // The cast throws ClassCastException for any other background type. The null check only
        // covers a missing background.
        TransitionDrawable td = (TransitionDrawable) view.getBackground();

        if (td == null) {
            Log.e(LOG_TAG, "Background is not transition drawable");
            return;
        }

        if (!reverse) td.startTransition(duration);
        else td.reverseTransition(duration);
    }

    /**
     * Animates color change
     *
     * @param   start       The color to start from
     * @param   end         The color to end at
     * @param   duration    Duration of animation (default = 250ms)
     * @param   listener    Listener receiving value updates (null for non-listener)
     *
     */
    public static void animateColorChange (int start, int end, int duration,
                                                ValueAnimator.AnimatorUpdateListener listener) {
        if (duration <= 0) duration = 250;

        ValueAnimator anim = ValueAnimator.ofObject(new ArgbEvaluator(), start, end);

        anim.setDuration(duration);
        if (listener != null) anim.addUpdateListener(listener);
        anim.start();
    }

    /**
     * Implements simple fade-in animation
     *
     * @param   view        The view to implement animation on
     *
     */
    public static void animateFadeIn (final View view, int animationDuration) {
        // Does nothing for a view that is already visible, so repeated calls don't restart the
        // fade.
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);

            Animation animation = new AlphaAnimation(0, 1);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setDuration(animationDuration);
            // Fill-after keeps the final alpha once the animation ends.
            animation.setFillAfter(true);
            view.startAnimation(animation);
        }
    }

    /**
     * Implements simple fade-out animation
     *
     * @param   view        The view to implement animation on
     *
     */
    public static void animateFadeOut (final View view, int animationDuration) {
        if (view.getVisibility() == View.VISIBLE) {
            Animation animation = new AlphaAnimation(1, 0);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setDuration(animationDuration);
            animation.setFillAfter(true);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // GONE is set only when the fade finishes, so layout space is freed after the
                    // fade and not before.
                    view.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            view.startAnimation(animation);
        }
    }
    /**
     * Implements simple expand animation
     *
     * @param   view        The view to implement animation on
     *
     */
    public static void animateExpand (final View view) {
        // The view is measured at its parent's width with unconstrained height, to get its
        // natural height before collapsing it.
        view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = view.getMeasuredHeight();

        // Height 1 rather than 0 makes the view start visible but almost flat.
        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // At the end the height returns to WRAP_CONTENT, so later content changes can
                // still resize the view.
                view.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int)(targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        animation.setDuration((int)(targetHeight / view.getContext().getResources().getDisplayMetrics().density));
        view.startAnimation(animation);
    }

    /**
     * Implements simple collapse animation
     *
     * @param   view        The view to implement animation on
     *
     */
    public static void animateCollapse (final View view) {
        // Uses the last measured height, so the view must have been laid out already. Otherwise
        // the height is 0 and the duration is 0.
        final int initialHeight = view.getMeasuredHeight();

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The view ends GONE with its layout height still shrunk, so animateExpand is
                // needed to restore it.
                if(interpolatedTime == 1){
                    view.setVisibility(View.GONE);
                }else{
                    view.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Collapse speed of 1dp/ms
        animation.setDuration((int)(initialHeight / view.getContext().getResources().getDisplayMetrics().density));
        view.startAnimation(animation);
    }
    //intentDialogAnimation
    public static void intentDialogAnimation(Context context) {
        ((Activity)context).overridePendingTransition(R.anim.slide_up_enter, R.anim.stay);
    }
    // intent slide down
    public static void intentEnterSlideDown(Context context) {
        ((Activity)context).overridePendingTransition(R.anim.slide_down_enter, R.anim.stay);
    }
    //intent slide up
    public static void intentEnterSlideUp(Context context){
        ((Activity)context).overridePendingTransition(R.anim.slide_up_enter, R.anim.stay);
    }
    //finish close slide top
    public static void finishExitSlideTop(Context context) {
        ((Activity)context).overridePendingTransition(R.anim.stay, R.anim.slide_up_exist);
    }
    //finish close slide down
    public static void finishExitSlideDown(Context context){
        ((Activity)context).overridePendingTransition(R.anim.stay, R.anim.slide_down_exit);
    }

    public static void intentExistSlideTopEnterSlideBottom(Context context){
        ((Activity)context).overridePendingTransition(R.anim.slide_up_enter, R.anim.slide_up_exist);
    }
}
