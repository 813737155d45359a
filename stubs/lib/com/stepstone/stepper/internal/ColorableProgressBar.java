// Stand-in for the stepper library (com.stepstone.stepper, not served by any registry): a bar filled up to the current step.
package com.stepstone.stepper.internal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ColorableProgressBar extends View {

    private final Paint paint = new Paint();
    private int progressColor;
    private int backgroundColor;
    private int max = 1;
    private int progress;

    public ColorableProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgressColor(int color) {
        progressColor = color;
        invalidate();
    }

    public void setProgressBackgroundColor(int color) {
        backgroundColor = color;
        invalidate();
    }

    public void setMax(int max) {
        this.max = Math.max(max, 1);
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(backgroundColor);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(progressColor);
        canvas.drawRect(0, 0, getWidth() * progress / (float) max, getHeight(), paint);
    }
}
