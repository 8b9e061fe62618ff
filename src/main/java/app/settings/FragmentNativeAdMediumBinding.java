/*
 * Stores the root and three child views of the medium ad layout in final fields assigned once. The
 * holder performs no lookup and loads nothing, so what the views show is set entirely by the code
 * that holds it.
 */
package app.settings;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Holds views from R.layout.fragment_native_ad_medium. NativeAdMedium looks the views up itself
 * and builds this holder only when all of them are found; the constructor checks nothing.
 */
public final class FragmentNativeAdMediumBinding {

    public final ConstraintLayout rootView;
    public final ImageView adImageView;
    public final TextView applovinNativeAdMediumText;
    public final FrameLayout bannerView;

    /**
     * Every argument has its own type, so the compiler rejects a swapped pair; null still passes.
     */
    public FragmentNativeAdMediumBinding(ConstraintLayout rootView, ImageView adImageView,
                                         TextView applovinNativeAdMediumText,
                                         FrameLayout bannerView) {
        this.rootView = rootView;
        this.adImageView = adImageView;
        this.applovinNativeAdMediumText = applovinNativeAdMediumText;
        this.bannerView = bannerView;
    }
}
