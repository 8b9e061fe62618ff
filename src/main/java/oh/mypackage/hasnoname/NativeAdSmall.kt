/*
 * Fragment that inflates a small ad layout, checks that all of its required child views exist, and
 * keeps five of them in a binding. In onViewCreated, PlanState.currentNetwork selects the path. In
 * state 4 only the text is hidden and the button gets a click listener. Any other value builds an
 * AdManagerAdView inside the frame and lets a layout listener size it. onCreateView must run
 * first, since onViewCreated reads binding, and onDestroyView destroys the banner before dropping
 * binding.
 */
package oh.mypackage.hasnoname

import plan.PlanState
import androidx.fragment.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBindings
import app.settings.FragmentNativeAdSmallBinding
import app.ui.FragmentClickListener
import app.ui.SmallBannerLayoutListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.admanager.AdManagerAdView

/**
 * Shows one of two contents. When PlanState.currentNetwork is 4 it shows the card with its button. In any
 * other state it hides the card and shows an inline adaptive banner in bannerView.
 */
class NativeAdSmall : Fragment() {
    /**
     * Non-null only between a successful onCreateView and onDestroyView; all uses go through ?.
     * and become no-ops outside that span.
     */
    private var binding: FragmentNativeAdSmallBinding? = null
    /**
     * Holds the banner made in setAdView; it is exposed as a JVM field and destroyed in
     * onDestroyView.
     */
    @JvmField var adView: AdManagerAdView? = null
    /**
     * Reset to false in onDestroyView; nothing in this class sets it to true.
     */
    @JvmField var adLoaded:Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val view = inflater.inflate(R.layout.fragment_native_ad_small, container, false)
        // Each required child view is looked up; the id of a missing one is reported
        var id = R.id.applovin_native_ad_small_text
        val applovinNativeAdSmallText =
            ViewBindings.findChildViewById<TextView>(view, R.id.applovin_native_ad_small_text)
        if (applovinNativeAdSmallText != null) {
            id = R.id.banner_view_2
            val bannerView = ViewBindings.findChildViewById<FrameLayout>(view, R.id.banner_view_2)
            if (bannerView != null) {
                id = R.id.my_native_ad_button
                val button = ViewBindings.findChildViewById<Button>(view, R.id.my_native_ad_button)
                if (button != null) {
                    id = R.id.my_native_ad_description
                    // The description, image, title and inner ConstraintLayout are only checked
                    // for presence; the binding keeps none of them.
                    if (ViewBindings.findChildViewById<TextView>(view, R.id.my_native_ad_description) != null) {
                        id = R.id.my_native_ad_image
                        if (ViewBindings.findChildViewById<ImageView>(view, R.id.my_native_ad_image) != null) {
                            id = R.id.my_native_ad_title
                            if (ViewBindings.findChildViewById<TextView>(view, R.id.my_native_ad_title) != null) {
                                id = R.id.my_native_banner_ad_container
                                val bannerContainer = ViewBindings.findChildViewById<CardView>(
                                    view,
                                    R.id.my_native_banner_ad_container
                                )
                                if (bannerContainer != null) {
                                    id = R.id.my_native_banner_ad_container_cv
                                    if (ViewBindings.findChildViewById<ConstraintLayout>(
                                            view,
                                            R.id.my_native_banner_ad_container_cv
                                        ) != null
                                    ) {
                                        // The cast assumes the layout's root is a
                                        // ConstraintLayout; any other root throws
                                        // ClassCastException here.
                                        val root = view as ConstraintLayout
                                        binding = FragmentNativeAdSmallBinding(
                                            root,
                                            applovinNativeAdSmallText,
                                            bannerView,
                                            button,
                                            bannerContainer
                                        )
                                        return root
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Example: if the title view is absent, id holds R.id.my_native_ad_title when the check
        // fails, so the message names it.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

    }
    override fun onDestroyView() {
        // The banner is detached from the frame before it is destroyed, so the dying view tree no
        // longer holds it.
        binding?.bannerView?.removeView(adView)
        binding?.bannerView?.removeAllViews()
        adView?.removeAllViews()
        adView?.destroy()
        // Clearing the reference after destroy keeps later code from reaching the destroyed
        // banner.
        adView = null
        adLoaded = false
        binding = null

        super.onDestroyView()
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // The value is read once per view creation; a later change applies only on the next
        // onViewCreated.
        when (PlanState.currentNetwork) {
            4 -> {
                binding?.applovinNativeAdSmallText?.visibility = View.GONE
                // The listener receives 1 and this fragment, and the click handling lives there.
                // The button gets no listener on the other path.
                binding?.button?.setOnClickListener(FragmentClickListener(1, this))
            }
            else -> {
                // The whole card is hidden on this path, leaving only the banner frame visible.
                binding?.bannerContainer?.visibility = View.GONE
                // Width 320 and maximum height 120, both in dp, for an inline adaptive banner.
                val adSize = AdSize.getInlineAdaptiveBannerAdSize(
                    320,
                    120
                )

                fun setAdView() {
                    // requireActivity throws IllegalStateException if the fragment is not
                    // attached. The banner uses the application context.
                    adView = AdManagerAdView(requireActivity().applicationContext)

                    binding?.bannerView?.addView(adView)

                    val viewTreeObserver = binding?.bannerView?.viewTreeObserver
                    // The listener fires on the first global layout pass of bannerView's tree,
                    // receives this fragment and adSize, and then removes itself.
                    viewTreeObserver?.addOnGlobalLayoutListener(
                        SmallBannerLayoutListener(
                            this,
                            adSize
                        )
                    )

                }
                setAdView()
            }
        }
    }
}
