package com.evmemex.app.framework.recyclerView;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reports a single tap that reaches the view itself, e.g. a tap on the empty part of a
 * RecyclerView below its rows. The touch is not consumed, so scrolling keeps working.
 */
public class RecyclerOnTouchListener implements View.OnTouchListener {

    public interface OnTouchCallback {
        void onTouch(View view);
    }

    private final OnTouchCallback mCallback;
    private final GestureDetector mGestureDetector;

    public RecyclerOnTouchListener(Context context, OnTouchCallback callback) {
        mCallback = callback;
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (mGestureDetector.onTouchEvent(event) && mCallback != null) {
            mCallback.onTouch(view);
        }
        return false;
    }
}
