package com.evmemex.app.framework.other;

import android.graphics.drawable.Drawable;
import android.widget.TextView;

/**
 * Puts an icon in front of a button's text.
 */
public class ButtonDrawable {

    /**
     * Sets the drawable as the start (left in left-to-right layouts) compound drawable, scaled to
     * the height of one line of text and keeping its aspect ratio. Null removes the icon; the
     * other compound drawables are kept.
     */
    public static void setDrawableStart2(TextView view, Drawable drawable) {
        Drawable[] drawables = view.getCompoundDrawablesRelative();
        if (drawable != null) {
            int size = view.getLineHeight();
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            if (size <= 0) {
                drawable.setBounds(0, 0, Math.max(width, 0), Math.max(height, 0));
            } else if (width > 0 && height > 0) {
                drawable.setBounds(0, 0, Math.round(size * (float) width / height), size);
            } else {
                drawable.setBounds(0, 0, size, size);
            }
        }
        view.setCompoundDrawablesRelative(drawable, drawables[1], drawables[2], drawables[3]);
    }
}
