package app.ui;

import android.view.ViewTreeObserver;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;

import oh.mypackage.hasnoname.NativeAdSmall;

/**
 * Loads the small banner once, on the first layout pass.
 */
public final class SmallBannerLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final NativeAdSmall fragment;
    public final AdSize adSize;

    public SmallBannerLayoutListener(NativeAdSmall nativeAdSmall, AdSize adSize) {
        this.fragment = nativeAdSmall;
        this.adSize = adSize;
    }

    @Override // android.view.ViewTreeObserver.OnGlobalLayoutListener
    public final void onGlobalLayout() {
        NativeAdSmall nativeAdSmall = this.fragment;
        AdSize adSize = this.adSize;
        // Layout callbacks repeat; the flag keeps the set-once unit ID and size from being applied
        // again.
        if (!nativeAdSmall.adLoaded) {
            nativeAdSmall.adLoaded = true;
            BaseAdView baseAdView = nativeAdSmall.adView;
            if (baseAdView != null) {
                baseAdView.setAdUnitId("/YOUR_NETWORK_CODE/YOUR_AD_UNIT_ID");
            }
            BaseAdView baseAdView2 = nativeAdSmall.adView;
            if (baseAdView2 != null) {
                baseAdView2.setAdSize(adSize);
            }
            // Unit ID and size must be set before loadAd, so the request goes last.
            AdManagerAdRequest build = new AdManagerAdRequest.Builder().build();
            AdManagerAdView adManagerAdView = nativeAdSmall.adView;
            if (adManagerAdView != null) {
                adManagerAdView.loadAd(build);
                // Done once, so the listener leaves the window's observer and holds no fragment.
                adManagerAdView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        }
    }
}
