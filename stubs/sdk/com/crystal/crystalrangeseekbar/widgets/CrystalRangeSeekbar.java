// Stand-in for Crystal Range Seekbar's CrystalRangeSeekbar (library not served here): a two-thumb range slider.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;

/**
 * Two thumbs on a horizontal track between min and max. The setters only store values; apply()
 * takes them over (start values clamped into range, thumbs at least gap apart) and reports the
 * selection. Dragging moves the thumb nearer to the touch. Values are reported as Integers.
 */
public class CrystalRangeSeekbar extends View {
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private final float barHeight;

    private float minValue = 0f;
    private float maxValue = 100f;
    private float minStartValue = 0f;
    private float maxStartValue = 100f;
    private float gap = 0f;

    private float absoluteMin = 0f;
    private float absoluteMax = 100f;
    private float appliedGap = 0f;
    private float selectedMin = 0f;
    private float selectedMax = 100f;

    /** 0 = none, 1 = min thumb, 2 = max thumb. */
    private int pressedThumb;
    private OnRangeSeekbarChangeListener onRangeSeekbarChangeListener;

    /**
     * Only this constructor is defined, and attrs go only to View, so the library's own XML
     * attributes such as min_value are ignored in this stub.
     */
    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        thumbRadius = 12 * density;
        barHeight = 4 * density;
        // Bar, highlight and thumb colors are fixed in this stub, while the library lets them be
        // set by attribute or setter.
        barPaint.setColor(Color.LTGRAY);
        highlightPaint.setColor(Color.DKGRAY);
        thumbPaint.setColor(Color.BLACK);
    }

    public CrystalRangeSeekbar setMinValue(float minValue) {
        this.minValue = minValue;
        return this;
    }

    public CrystalRangeSeekbar setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        return this;
    }

    public CrystalRangeSeekbar setMinStartValue(float minStartValue) {
        this.minStartValue = minStartValue;
        return this;
    }

    public CrystalRangeSeekbar setMaxStartValue(float maxStartValue) {
        this.maxStartValue = maxStartValue;
        return this;
    }

    public CrystalRangeSeekbar setGap(float gap) {
        this.gap = gap;
        return this;
    }

    /** Reports the current selection to the new listener at once. */
    public void setOnRangeSeekbarChangeListener(OnRangeSeekbarChangeListener listener) {
        this.onRangeSeekbarChangeListener = listener;
        notifyValueChanged();
    }

    public void apply() {
        absoluteMin = minValue;
        absoluteMax = Math.max(maxValue, minValue);
        appliedGap = Math.max(0f, Math.min(gap, absoluteMax - absoluteMin));
        selectedMin = clamp(minStartValue, absoluteMin, absoluteMax);
        selectedMax = clamp(maxStartValue, absoluteMin, absoluteMax);
        if (selectedMax < selectedMin) {
            selectedMax = selectedMin;
        }
        if (selectedMax - selectedMin < appliedGap) {
            selectedMax = Math.min(absoluteMax, selectedMin + appliedGap);
            selectedMin = selectedMax - appliedGap;
        }
        invalidate();
        notifyValueChanged();
    }

    private void notifyValueChanged() {
        if (onRangeSeekbarChangeListener != null) {
            onRangeSeekbarChangeListener.valueChanged(Math.round(selectedMin), Math.round(selectedMax));
        }
    }

    private static float clamp(float value, float low, float high) {
        return Math.max(low, Math.min(high, value));
    }

    private float trackLeft() {
        return getPaddingLeft() + thumbRadius;
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - thumbRadius;
    }

    private float valueToX(float value) {
        float range = absoluteMax - absoluteMin;
        float fraction = range > 0 ? (value - absoluteMin) / range : 0f;
        return trackLeft() + fraction * (trackRight() - trackLeft());
    }

    private float xToValue(float x) {
        float width = trackRight() - trackLeft();
        float fraction = width > 0 ? (x - trackLeft()) / width : 0f;
        return absoluteMin + clamp(fraction, 0f, 1f) * (absoluteMax - absoluteMin);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredHeight = Math.round(2 * thumbRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        canvas.drawRect(trackLeft(), centerY - barHeight / 2, trackRight(), centerY + barHeight / 2, barPaint);
        float minX = valueToX(selectedMin);
        float maxX = valueToX(selectedMax);
        canvas.drawRect(minX, centerY - barHeight / 2, maxX, centerY + barHeight / 2, highlightPaint);
        canvas.drawCircle(minX, centerY, thumbRadius * (pressedThumb == 1 ? 1.2f : 1f), thumbPaint);
        canvas.drawCircle(maxX, centerY, thumbRadius * (pressedThumb == 2 ? 1.2f : 1f), thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                float toMin = Math.abs(x - valueToX(selectedMin));
                float toMax = Math.abs(x - valueToX(selectedMax));
                if (toMin == toMax) {
                    // Thumbs on top of each other: take the one with room to move that way.
                    pressedThumb = x < valueToX(selectedMin) ? 1 : 2;
                } else {
                    pressedThumb = toMin < toMax ? 1 : 2;
                }
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                setPressed(true);
                moveThumb(x);
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != 0) {
                    moveThumb(x);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (pressedThumb != 0) {
                    moveThumb(x);
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                pressedThumb = 0;
                setPressed(false);
                invalidate();
                return true;
            default:
                return false;
        }
    }

    private void moveThumb(float x) {
        float value = xToValue(x);
        if (pressedThumb == 1) {
            selectedMin = Math.min(value, selectedMax - appliedGap);
            selectedMin = Math.max(selectedMin, absoluteMin);
        } else if (pressedThumb == 2) {
            selectedMax = Math.max(value, selectedMin + appliedGap);
            selectedMax = Math.min(selectedMax, absoluteMax);
        }
        invalidate();
        notifyValueChanged();
    }
}
