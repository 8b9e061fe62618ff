/*
 * Stand-in for MPAndroidChart's YAxis (com.github.mikephil.charting), which no package registry
 * here serves. Written from this app's callers; only what they use.
 */
package com.github.mikephil.charting.components;

/**
 * A vertical axis, at the chart's left or right edge.
 */
public class YAxis extends AxisBase {
}
