/*
 * Stand-in for CrystalRangeSeekbar's CrystalSeekbar (not served by the registry): a plain SeekBar (range from
 * android:max) that reports its value to an OnSeekbarChangeListener when set and on every change.
 */
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener;

public class CrystalSeekbar extends SeekBar {
    public CrystalSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSeekbarChangeListener(final OnSeekbarChangeListener listener) {
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                listener.valueChanged(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        listener.valueChanged(getProgress());
    }
}
