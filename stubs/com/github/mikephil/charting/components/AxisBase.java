/*
 * Stand-in for MPAndroidChart's AxisBase (com.github.mikephil.charting), which no package
 * registry here serves. Written from this app's callers; only what they use.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * An axis: its line, grid lines, label count and label formatter, and an optional fixed minimum.
 */
public abstract class AxisBase extends ComponentBase {
    private ValueFormatter valueFormatter = new ValueFormatter() {
    };
    private boolean drawGridLines = true;
    private boolean drawAxisLine = true;
    private int labelCount = 6;
    private boolean forceLabels = false;
    private float axisMinimum = Float.NaN;

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    /**
     * Every label of this axis is this formatter's text for its value; null restores the default.
     */
    public void setValueFormatter(ValueFormatter formatter) {
        this.valueFormatter = formatter != null ? formatter : new ValueFormatter() {
        };
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setDrawGridLines(boolean enabled) {
        this.drawGridLines = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    public void setDrawAxisLine(boolean enabled) {
        this.drawAxisLine = enabled;
    }

    public int getLabelCount() {
        return labelCount;
    }

    public boolean isForceLabelsEnabled() {
        return forceLabels;
    }

    /**
     * count labels (at least 2); with force they sit exactly at the minimum, the maximum and
     * evenly between.
     */
    public void setLabelCount(int count, boolean force) {
        // Only the lower bound of 2 applies in this stub; MPAndroidChart also caps the count at
        // 25.
        this.labelCount = Math.max(2, count);
        this.forceLabels = force;
    }

    /**
     * NaN until set: the axis then starts at the data's minimum or 0, whichever is lower.
     */
    public float getAxisMinimum() {
        // This stub returns NaN until a minimum is set, unlike MPAndroidChart, which returns the
        // minimum it computed from the data.
        return axisMinimum;
    }

    public void setAxisMinimum(float min) {
        this.axisMinimum = min;
    }
}
