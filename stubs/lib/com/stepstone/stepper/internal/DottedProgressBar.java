// Stand-in for the stepper library (com.stepstone.stepper, not served by any registry): one dot per step, the current one coloured.
package com.stepstone.stepper.internal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class DottedProgressBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int selectedColor;
    private int unselectedColor;
    private int dotCount;
    private int current;

    public DottedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
        invalidate();
    }

    public void setUnselectedColor(int color) {
        unselectedColor = color;
        invalidate();
    }

    public void setDotCount(int count) {
        dotCount = count;
        invalidate();
    }

    /**
     * The animate flag is ignored, so the dot changes at once; the library's DottedProgressBar
     * animates the change when it is set.
     */
    public void setCurrent(int current, boolean animate) {
        this.current = current;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 4f;
        float x = (getWidth() - 4 * radius * (dotCount - 1)) / 2;
        for (int i = 0; i < dotCount; i++) {
            paint.setColor(i == current ? selectedColor : unselectedColor);
            canvas.drawCircle(x + 4 * radius * i, getHeight() / 2f, radius, paint);
        }
    }
}
