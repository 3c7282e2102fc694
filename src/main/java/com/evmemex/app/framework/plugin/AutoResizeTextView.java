/*
 * Finds a fitting text size by binary search. Changes to the text, the text size, the max lines or
 * the view size set mNeedsResize, and most of them also request a layout. onLayout then calls
 * resizeText with the content area, and resizeText tries sizes between mMinTextSize and
 * mMaxTextSize with fits, which lays the text out in a StaticLayout. The size it finds is applied
 * through super.setTextSize, so mMaxTextSize keeps the size the user set.
 */
package com.evmemex.app.framework.plugin;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView whose text shrinks, down to a minimum size, until it fits the view: within its width
 * and max lines, and within its height when the height is not wrap_content. The size set in XML or
 * with setTextSize is the largest size used.
 */
public class AutoResizeTextView extends AppCompatTextView {
    private static final float MIN_TEXT_SIZE_SP = 8;

    private float mMaxTextSize;
    private float mMinTextSize;
    private boolean mNeedsResize;

    public AutoResizeTextView(Context context) {
        super(context);
        init();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mMaxTextSize = getTextSize();
        mMinTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
        // Capped so the search range is never inverted; when the maximum is below 8sp, the text is
        // never shrunk.
        if (mMinTextSize > mMaxTextSize) mMinTextSize = mMaxTextSize;
        mNeedsResize = true;
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // Stored in pixels, as getTextSize returns it, so it matches the pixel sizes resizeText
        // works in.
        mMaxTextSize = getTextSize();
        mNeedsResize = true;
        requestLayout();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        mNeedsResize = true;
        requestLayout();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only flagged here, because a size change is followed by a layout, and the resize runs
        // there.
        if (w != oldw || h != oldh) mNeedsResize = true;
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        mNeedsResize = true;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed || mNeedsResize) {
            resizeText(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight(),
                    bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom());
        }
    }

    private void resizeText(int width, int height) {
        // Cleared first, so the layout that the size change below requests does not start another
        // search unless the bounds change.
        mNeedsResize = false;
        CharSequence text = getText();
        if (width <= 0 || text == null || text.length() == 0 || mMaxTextSize <= 0) return;

        ViewGroup.LayoutParams params = getLayoutParams();
        // With wrap_content the view grows to fit the text, so only the width and the max lines
        // limit the size.
        boolean limitHeight = params != null && params.height != ViewGroup.LayoutParams.WRAP_CONTENT && height > 0;

        float size = mMaxTextSize;
        if (!fits(text, size, width, height, limitHeight)) {
            // Binary search for the largest size that fits, to half a pixel.
            float low = mMinTextSize;
            float high = mMaxTextSize;
            while (high - low > 0.5f) {
                // e.g. max 48px, min 16px: 32 fits so low=32, 40 fails so high=40, and so on until
                // the gap is at most 0.5. low is then a size that fit or, if none did, the
                // minimum, which may still overflow.
                float middle = (low + high) / 2;
                if (fits(text, middle, width, height, limitHeight)) {
                    low = middle;
                } else {
                    high = middle;
                }
            }
            size = low;
        }

        // Differences under 0.1px are skipped to avoid a needless relayout. super is used so the
        // override does not turn the shrunk size into the new maximum.
        if (Math.abs(getTextSize() - size) > 0.1f) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    @SuppressWarnings("deprecation")
    private boolean fits(CharSequence text, float size, int width, int height, boolean limitHeight) {
        // A copy, so trial sizes never change the paint the view draws with.
        TextPaint paint = new TextPaint(getPaint());
        paint.setTextSize(size);

        // A single word wider than the view would be broken mid-word, so it must fit on its own.
        for (String word : text.toString().split("\\s+")) {
            if (paint.measureText(word) > width) return false;
        }

        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
        int maxLines = getMaxLines();
        // Both -1 and Integer.MAX_VALUE mean there is no line limit.
        if (maxLines > 0 && maxLines != Integer.MAX_VALUE && layout.getLineCount() > maxLines) return false;
        return !limitHeight || layout.getHeight() <= height;
    }
}
