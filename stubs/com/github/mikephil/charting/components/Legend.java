/*
 * Stand-in for MPAndroidChart's Legend (com.github.mikephil.charting), which no package registry
 * here serves. Written from this app's callers; only what they use.
 */
package com.github.mikephil.charting.components;

/**
 * While enabled, the chart names each labelled data set below the bars beside its colour.
 */
public class Legend extends ComponentBase {
}
