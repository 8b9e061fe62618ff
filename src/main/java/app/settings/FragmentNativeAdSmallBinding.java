/*
 * Keeps references to views of the small ad layout in final fields assigned once by the
 * constructor, so a holder never changes which views it points to. It does no lookup or loading
 * itself, and views of the card not listed here are reached only through rootView.
 */
package app.settings;

import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Holds views from R.layout.fragment_native_ad_small. NativeAdSmall looks the views up itself and
 * builds this holder only when all of them are found; the constructor checks nothing. The card's
 * title, description and image are not kept.
 */
public final class FragmentNativeAdSmallBinding {

    public final ConstraintLayout rootView;
    public final TextView applovinNativeAdSmallText;
    public final FrameLayout bannerView;
    public final Button button;
    public final CardView bannerContainer;

    /**
     * The arguments all differ in type, so a swap fails to compile, but none is checked for null.
     */
    public FragmentNativeAdSmallBinding(ConstraintLayout rootView,
                                        TextView applovinNativeAdSmallText,
                                        FrameLayout bannerView, Button button,
                                        CardView bannerContainer) {
        this.rootView = rootView;
        this.applovinNativeAdSmallText = applovinNativeAdSmallText;
        this.bannerView = bannerView;
        this.button = button;
        this.bannerContainer = bannerContainer;
    }
}
