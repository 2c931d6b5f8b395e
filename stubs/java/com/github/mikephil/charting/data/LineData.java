// Stand-in for MPAndroidChart (not served): the data sets one LineChart draws.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Only holds the sets; unlike MPAndroidChart's ChartData, it computes no min or max.
 */
public class LineData {
    private final List<ILineDataSet> dataSets;

    public LineData() {
        this(new ArrayList<>());
    }

    public LineData(ILineDataSet... dataSets) {
        this(new ArrayList<>(Arrays.asList(dataSets)));
    }

    public LineData(List<ILineDataSet> dataSets) {
        this.dataSets = dataSets;
    }

    public List<ILineDataSet> getDataSets() {
        return dataSets;
    }
}
