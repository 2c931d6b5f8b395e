// Stand-in for MPAndroidChart (not served): the line data set type the screens collect.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

import java.util.List;

public interface ILineDataSet {
    List<Entry> getEntries();

    int getColor();

    String getLabel();
}
