/*
 * Stand-in for MPAndroidChart's BarDataSet (com.github.mikephil.charting), which no package
 * registry here serves. Written from this app's callers; only what they use.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * A labelled list of bars with their colours. With fewer colours than bars the colours repeat.
 */
public class BarDataSet {
    private final List<BarEntry> entries;
    private final String label;
    private final List<Integer> colors = new ArrayList<>();
    private boolean drawValues = true;
    private int highLightAlpha = 120;

    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = entries == null ? new ArrayList<>() : entries;
        this.label = label;
        colors.add(Color.rgb(140, 234, 255));
    }

    public int getEntryCount() {
        return entries.size();
    }

    public BarEntry getEntryForIndex(int index) {
        return entries.get(index);
    }

    public String getLabel() {
        return label;
    }

    /**
     * The first colour; every bar takes it when it is the only one.
     */
    public int getColor() {
        return colors.get(0);
    }

    /**
     * The colour of the bar at index.
     */
    public int getColor(int index) {
        return colors.get(index % colors.size());
    }

    /**
     * Gives every bar this one colour.
     */
    public void setColor(int color) {
        colors.clear();
        colors.add(color);
    }

    /**
     * One colour per bar, in entry order. An empty array keeps the current colours.
     */
    public void setColors(int... colors) {
        // In this stub an empty array leaves the colours unchanged; MPAndroidChart replaces the
        // list with whatever array it gets, even an empty one.
        if (colors == null || colors.length == 0) return;
        this.colors.clear();
        for (int color : colors) this.colors.add(color);
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    /**
     * Whether each bar's value is written above it.
     */
    public void setDrawValues(boolean enabled) {
        this.drawValues = enabled;
    }

    public int getHighLightAlpha() {
        return highLightAlpha;
    }

    /**
     * Alpha (0 to 255) of the dark layer drawn over a tapped bar; 0 draws none.
     */
    public void setHighLightAlpha(int alpha) {
        this.highLightAlpha = alpha;
    }
}
