/*
 * Stand-in for MPAndroidChart's XAxis (com.github.mikephil.charting), which no package registry
 * here serves. Written from this app's callers; only what they use.
 */
package com.github.mikephil.charting.components;

/**
 * The horizontal axis; its labels go above or below the bars.
 */
public class XAxis extends AxisBase {

    /**
     * This stub has only these two; MPAndroidChart's enum also has BOTH_SIDED, TOP_INSIDE and
     * BOTTOM_INSIDE.
     */
    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private XAxisPosition position = XAxisPosition.TOP;

    public XAxisPosition getPosition() {
        return position;
    }

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }
}
