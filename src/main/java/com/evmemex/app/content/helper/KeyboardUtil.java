package com.evmemex.app.content.helper;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Follows the soft keyboard through the visible part of a view's window and reports each change
 * of the space it takes.
 */
public class KeyboardUtil {

    public interface CallBack {
        /** Called once, at the first layout after add. */
        void init();

        /**
         * Called when the visible window height changes, with the change in pixels: positive when
         * the keyboard grew (the visible part got smaller), negative when it shrank or closed.
         */
        void onHeightChange(int height);
    }

    private int mVisibleHeight = -1;

    /**
     * Starts following the keyboard for the window that holds view; listening stops when view is
     * detached from its window.
     */
    public void add(final View view, final CallBack callBack) {
        final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visibleFrame = new Rect();
                view.getWindowVisibleDisplayFrame(visibleFrame);
                int visibleHeight = visibleFrame.height();

                if (mVisibleHeight < 0) {
                    mVisibleHeight = visibleHeight;
                    if (callBack != null) callBack.init();
                    return;
                }

                int delta = mVisibleHeight - visibleHeight;
                if (delta != 0) {
                    mVisibleHeight = visibleHeight;
                    if (callBack != null) callBack.onHeightChange(delta);
                }
            }
        };
        view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                v.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                v.removeOnAttachStateChangeListener(this);
            }
        });
    }
}
