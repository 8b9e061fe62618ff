/*
 * Stand-in for MPAndroidChart's BarData (com.github.mikephil.charting), which no package registry
 * here serves. Written from this app's callers; only what they use.
 */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The data sets a BarChart draws, all on one x axis, and the bar width in x units.
 */
public class BarData {
    private final List<BarDataSet> dataSets;
    private float barWidth = 0.85f;

    public BarData(List<BarDataSet> dataSets) {
        // This stub only keeps the list, while MPAndroidChart's BarData also works out the data's
        // bounds here.
        this.dataSets = dataSets == null ? new ArrayList<>() : dataSets;
    }

    public List<BarDataSet> getDataSets() {
        return dataSets;
    }

    public float getBarWidth() {
        return barWidth;
    }

    /**
     * Width of each bar in x units; entries 1 apart with width 0.5 leave equal gaps.
     */
    public void setBarWidth(float barWidth) {
        this.barWidth = barWidth;
    }
}
