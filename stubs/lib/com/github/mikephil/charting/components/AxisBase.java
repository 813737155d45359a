/* Stand-in for MPAndroidChart's axis (not served by the registry): label formatter and label rotation of a LineChart axis. */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class AxisBase {
    private IAxisValueFormatter valueFormatter;
    private float labelRotationAngle;

    public void setValueFormatter(IAxisValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    public IAxisValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setLabelRotationAngle(float degrees) {
        labelRotationAngle = degrees;
    }

    public float getLabelRotationAngle() {
        return labelRotationAngle;
    }
}
