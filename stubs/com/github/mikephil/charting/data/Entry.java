/*
 * Stand-in for MPAndroidChart's Entry (com.github.mikephil.charting), which no package registry
 * here serves. Written from this app's callers; only what they use.
 */
package com.github.mikephil.charting.data;

/**
 * One point of a data set: x places it on the x axis, y is its value.
 */
public class Entry {
    /**
     * These are final in this stub, while MPAndroidChart's Entry has setX and setY.
     */
    private final float x;
    private final float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
