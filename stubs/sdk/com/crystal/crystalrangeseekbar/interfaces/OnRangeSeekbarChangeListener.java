// Stand-in for Crystal Range Seekbar's OnRangeSeekbarChangeListener (library not served here).
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnRangeSeekbarChangeListener {
    void valueChanged(Number minValue, Number maxValue);
}
