/*
 * Loads a banner ad into the NativeAdSmall fragment's ad view on the first global layout pass. It
 * sets the ad unit id and the given size, builds a plain Ad Manager request and loads it. The
 * fragment's adLoaded flag guards this work.
 */
package app.ui;

import android.view.ViewTreeObserver;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;

import oh.mypackage.hasnoname.NativeAdSmall;

public final class SmallBannerLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final NativeAdSmall fragment;
    public final AdSize adSize;

    public SmallBannerLayoutListener(NativeAdSmall nativeAdSmall, AdSize adSize) {
        this.fragment = nativeAdSmall;
        this.adSize = adSize;
    }

    @Override // android.view.ViewTreeObserver.OnGlobalLayoutListener
    public final void onGlobalLayout() {
        // Setting the flag first makes every later layout callback return at once, even when
        // adView is null and the listener stays registered.
        if (!fragment.adLoaded) {
            fragment.adLoaded = true;
            BaseAdView baseAdView = fragment.adView;
            if (baseAdView != null) {
                baseAdView.setAdUnitId("/YOUR_NETWORK_CODE/YOUR_AD_UNIT_ID");
            }
            BaseAdView baseAdView2 = fragment.adView;
            if (baseAdView2 != null) {
                baseAdView2.setAdSize(adSize);
            }
            // The request is built with no targeting or extras.
            AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
            AdManagerAdView adManagerAdView = fragment.adView;
            if (adManagerAdView != null) {
                adManagerAdView.loadAd(adRequest);
                // Done once, so the listener leaves the window's observer and holds no fragment.
                adManagerAdView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        }
    }
}
