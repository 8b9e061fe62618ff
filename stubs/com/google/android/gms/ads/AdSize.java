// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdSize (not served to this build).
// Only the members the project calls, plus the size getters the stand-in banner measures with.
package com.google.android.gms.ads;

public final class AdSize {
    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Width and maximum height in dp; the stand-in banner takes the whole box. */
    public static AdSize getInlineAdaptiveBannerAdSize(int width, int maxHeight) {
        return new AdSize(width, maxHeight);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
