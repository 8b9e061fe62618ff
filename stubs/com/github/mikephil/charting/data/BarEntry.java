/*
 * Stand-in for MPAndroidChart's BarEntry (com.github.mikephil.charting), which no package
 * registry here serves. Written from this app's callers; only what they use.
 */
package com.github.mikephil.charting.data;

/**
 * One bar: centred on x, as tall as y.
 */
public class BarEntry extends Entry {

    public BarEntry(float x, float y) {
        super(x, y);
    }
}
