// Stand-in for MPAndroidChart (not served): the axis settings LineChart draws with.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * Unset bounds stay NaN and the formatter stays null, where MPAndroidChart computes the bounds and
 * supplies a default formatter.
 */
public abstract class AxisBase {
    private boolean enabled = true;
    private float min = Float.NaN;
    private float max = Float.NaN;
    private ValueFormatter valueFormatter;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** NaN while the range follows the data. */
    public float getAxisMinimum() {
        return min;
    }

    public void setAxisMinimum(float min) {
        this.min = min;
    }

    public float getAxisMaximum() {
        return max;
    }

    public void setAxisMaximum(float max) {
        this.max = max;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setValueFormatter(ValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }
}
