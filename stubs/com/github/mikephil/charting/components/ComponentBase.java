/*
 * Stand-in for MPAndroidChart's ComponentBase (com.github.mikephil.charting), which no package
 * registry here serves. Written from this app's callers; only what they use.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * What axes, legend and description share: shown or not, text colour, text size in dp.
 */
public abstract class ComponentBase {
    private boolean enabled = true;
    private int textColor = Color.BLACK;
    private float textSize = 10f;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    /**
     * Text size in dp.
     */
    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float size) {
        // This stub keeps the size in dp as given; MPAndroidChart clamps it to 6 to 24 dp, stores
        // pixels, and getTextSize returns pixels.
        this.textSize = size;
    }
}
