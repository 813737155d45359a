/*
 * Stand-in for MPAndroidChart's LineChart (not served by the registry): a View that draws each data set as a line
 * in its colour (with circles and values if asked) over the range of all entries, y labels on the left, x labels
 * from the x axis' formatter (rotated as set) below, a legend of the set labels and the description.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineChart extends View {
    private final AxisBase xAxis = new AxisBase();
    private final Description description = new Description();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dp;
    private LineData data;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        dp = getResources().getDisplayMetrics().density;
        paint.setTextSize(10 * dp);
    }

    public AxisBase getXAxis() {
        return xAxis;
    }

    public Description getDescription() {
        return description;
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public void clear() {
        data = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no data this draws nothing, whereas MPAndroidChart draws its no-data text.
        if (data == null) return;
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (ILineDataSet set : data.getDataSets())
            for (Entry e : set.getEntries()) {
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                minY = Math.min(minY, e.getY());
                maxY = Math.max(maxY, e.getY());
            }
        if (minX > maxX) return;
        if (maxX == minX) maxX++;
        if (maxY == minY) {
            minY--;
            maxY++;
        }
        IAxisValueFormatter formatter = xAxis.getValueFormatter();
        float step = (maxX - minX) / 4;
        if (formatter != null && formatter.getDecimalDigits() == 0) step = Math.max(1, (float) Math.ceil(step));
        List<Float> xs = new ArrayList<>();
        List<String> xLabels = new ArrayList<>();
        float xLabelsWidth = 0;
        for (float x = minX; x <= maxX; x += step) {
            String label = formatter != null ? formatter.getFormattedValue(x, xAxis) : String.valueOf(x);
            xs.add(x);
            xLabels.add(label);
            xLabelsWidth = Math.max(xLabelsWidth, paint.measureText(label));
        }
        String[] yLabels = new String[5];
        float yLabelsWidth = 0;
        // The y labels are drawn on the left only, while MPAndroidChart also shows a right axis by
        // default.
        for (int i = 0; i < 5; i++) {
            yLabels[i] = String.format("%.1f", minY + i * (maxY - minY) / 4);
            yLabelsWidth = Math.max(yLabelsWidth, paint.measureText(yLabels[i]));
        }
        float t = paint.getTextSize(), pad = 4 * dp;
        double angle = Math.toRadians(xAxis.getLabelRotationAngle());
        float xLabelsHeight = (float) (xLabelsWidth * Math.abs(Math.sin(angle)) + t * Math.abs(Math.cos(angle)));
        float left = 2 * pad + yLabelsWidth, top = pad + t / 2, right = getWidth() - pad - xLabelsWidth / 2;
        float bottom = getHeight() - 4 * pad - t - xLabelsHeight;
        if (right <= left || bottom <= top) return;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        paint.setStrokeWidth(dp);
        canvas.drawLine(left, top, left, bottom, paint);
        canvas.drawLine(left, bottom, right, bottom, paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i < 5; i++)
            canvas.drawText(yLabels[i], left - pad, map(minY + i * (maxY - minY) / 4, minY, maxY, bottom, top) + t / 3, paint);
        paint.setTextAlign(Paint.Align.CENTER);
        // The x labels always go below the plot here, while MPAndroidChart's x axis sits at the
        // top by default.
        for (int i = 0; i < xs.size(); i++) {
            float cx = map(xs.get(i), minX, maxX, left, right), cy = bottom + pad + xLabelsHeight / 2;
            canvas.save();
            canvas.rotate(xAxis.getLabelRotationAngle(), cx, cy);
            canvas.drawText(xLabels.get(i), cx, cy + t / 3, paint);
            canvas.restore();
        }
        paint.setTextAlign(Paint.Align.RIGHT);
        // An unset description draws empty text here, while MPAndroidChart's Description starts
        // with placeholder text.
        canvas.drawText(description.getText(), getWidth() - pad, getHeight() - pad, paint);

        paint.setTextAlign(Paint.Align.LEFT);
        float legendX = left;
        for (ILineDataSet set : data.getDataSets()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(set.getColor());
            canvas.drawRect(legendX, getHeight() - pad - t, legendX + t, getHeight() - pad, paint);
            paint.setColor(Color.DKGRAY);
            canvas.drawText(set.getLabel(), legendX + t + pad, getHeight() - pad - t / 6, paint);
            legendX += t + 4 * pad + paint.measureText(set.getLabel());

            Path path = new Path();
            paint.setColor(set.getColor());
            paint.setStrokeWidth(1.5f * dp);
            for (Entry e : set.getEntries()) {
                float px = map(e.getX(), minX, maxX, left, right), py = map(e.getY(), minY, maxY, bottom, top);
                if (path.isEmpty()) path.moveTo(px, py);
                else path.lineTo(px, py);
                if (set.isDrawCirclesEnabled()) canvas.drawCircle(px, py, 3 * dp, paint);
                if (set.isDrawValuesEnabled()) canvas.drawText(String.format("%.1f", e.getY()), px, py - pad, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(path, paint);
        }
    }

    private static float map(float v, float min, float max, float from, float to) {
        return from + (v - min) / (max - min) * (to - from);
    }
}
