// Stand-in for the notificationbanner library's Banner (not served here): shows an inflated layout at the top of the activity for a while.
package com.shasin.notificationbanner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * make() inflates the layout and keeps the banner as the single instance; show() adds the view on
 * top of the activity's content (android.R.id.content) and removes it after the duration.
 */
public class Banner {
    public static final int TOP = 1;
    public static final int BOTTOM = 2;

    private static Banner instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Activity activity;
    private final View rootView;
    private final int position;
    private final View bannerView;
    private int animationStyle;
    private int duration = 2000;
    private final Runnable dismissRunnable = this::dismiss;

    private Banner(View rootView, Activity activity, int position, int layoutRes) {
        this.rootView = rootView;
        this.activity = activity;
        this.position = position;
        ViewGroup content = activity.findViewById(android.R.id.content);
        this.bannerView = LayoutInflater.from(activity).inflate(layoutRes, content, false);
    }

    public static Banner make(View rootView, Activity activity, int position, int layoutRes) {
        if (instance != null) {
            instance.dismiss();
        }
        instance = new Banner(rootView, activity, position, layoutRes);
        return instance;
    }

    public static Banner getInstance() {
        return instance;
    }

    public View getBannerView() {
        return bannerView;
    }

    public void setCustomAnimationStyle(int animationStyle) {
        // The style is only stored and never applied in this stub, so the banner appears without
        // the custom animation the library would play.
        this.animationStyle = animationStyle;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void show() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null || activity.isFinishing()) {
            return;
        }
        if (bannerView.getParent() != null) {
            ((ViewGroup) bannerView.getParent()).removeView(bannerView);
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                position == BOTTOM ? Gravity.BOTTOM : Gravity.TOP);
        content.addView(bannerView, params);
        bannerView.bringToFront();
        mainHandler.removeCallbacks(dismissRunnable);
        if (duration > 0) {
            mainHandler.postDelayed(dismissRunnable, duration);
        }
    }

    public void dismiss() {
        mainHandler.removeCallbacks(dismissRunnable);
        if (bannerView.getParent() != null) {
            ((ViewGroup) bannerView.getParent()).removeView(bannerView);
        }
    }
}
