/* Stand-in for MPAndroidChart's ILineDataSet (not served by the registry): what a LineChart draws of one line. */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

import java.util.List;

public interface ILineDataSet {
    List<Entry> getEntries();

    String getLabel();

    int getColor();

    boolean isDrawCirclesEnabled();

    boolean isDrawValuesEnabled();
}
