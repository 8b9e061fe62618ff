/*
 * Stand-in for MPAndroidChart's Description (com.github.mikephil.charting), which no package
 * registry here serves. Written from this app's callers; only what they use.
 */
package com.github.mikephil.charting.components;

/**
 * The chart's caption. The app sets no caption text and only switches it off, so this stand-in
 * keeps no text and the chart draws nothing for it.
 */
public class Description extends ComponentBase {
}
