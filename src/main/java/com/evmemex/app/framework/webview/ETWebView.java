/*
 * A WebView that, on every touch event, logs a fixed tag and calls onScrollChanged with the
 * current scroll position as both the new and the old values. It then hands the event to the
 * normal WebView touch handling and returns that result.
 */
package com.evmemex.app.framework.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.WebView;

public class ETWebView extends WebView {
    public ETWebView(Context context) {
        super(context);
    }

    public ETWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.e("ETWEBVIEW", "onTOUCHSTART");
        // Report a scroll change on every touch so scroll listeners get notified
        onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
        return super.onTouchEvent(event);
    }
}
