/*
 * Stand-in for MPAndroidChart's ValueFormatter (com.github.mikephil.charting), which no package
 * registry here serves. Written from this app's callers; only what they use.
 */
package com.github.mikephil.charting.formatter;

/**
 * Turns an axis value into its label. Subclasses override getFormattedValue.
 */
public abstract class ValueFormatter {

    /**
     * The default label is the value as text, e.g. "2.5".
     */
    public String getFormattedValue(float value) {
        // This stub has only this method; in MPAndroidChart, getAxisLabel and getBarLabel call it
        // by default.
        return String.valueOf(value);
    }
}
