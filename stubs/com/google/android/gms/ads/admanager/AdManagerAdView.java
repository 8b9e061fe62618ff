// Stand-in for Google Mobile Ads' com.google.android.gms.ads.admanager.AdManagerAdView (not served
// to this build). loadAd keeps the request and serves nothing: the view stays empty.
package com.google.android.gms.ads.admanager;

import android.content.Context;

import com.google.android.gms.ads.BaseAdView;

public final class AdManagerAdView extends BaseAdView {
    private AdManagerAdRequest lastRequest;

    public AdManagerAdView(Context context) {
        super(context);
    }

    /** Like the library, the unit id and size must be set first. No ad is served. */
    public void loadAd(AdManagerAdRequest request) {
        if (getAdUnitId() == null || getAdSize() == null) {
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        }
        // This stub never loads anything or reports a result, unlike the library, which reports to
        // an AdListener after each load.
        lastRequest = request;
    }

    /** The request of the last loadAd call, or null when none was made. */
    public AdManagerAdRequest getLastRequest() {
        return lastRequest;
    }
}
