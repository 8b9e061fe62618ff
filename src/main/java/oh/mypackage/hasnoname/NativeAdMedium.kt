/*
 * Fragment that inflates a medium ad layout, binds its child views by hand, and in onViewCreated
 * picks one of two paths based on PlanState.currentNetwork. The image path starts a background
 * load once and guards it with the shared HouseAdUpdater.storedAdLoading flag, which other
 * instances also see. The banner path creates an AdManagerAdView, puts it in the frame and hands
 * the sizing to a layout listener. onCreateView must succeed before onViewCreated reads binding,
 * and onDestroyView releases the banner before clearing binding.
 */
package oh.mypackage.hasnoname

import plan.PlanState
import androidx.fragment.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBindings
import app.settings.FragmentNativeAdMediumBinding
import app.ui.BannerLayoutListener
import app.ui.NativeAdMediumLoadCoroutine
import app.ui.HouseAdUpdater
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.admanager.AdManagerAdView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Shows one of two contents. When PlanState.currentNetwork is 4 it shows the image and starts the
 * NativeAdMediumLoadCoroutine. In any other state it shows an inline adaptive banner inside
 * bannerView.
 */
class NativeAdMedium : Fragment() {
    /**
     * Non-null only between a successful onCreateView and onDestroyView; every use goes through ?.
     * so calls outside that span do nothing.
     */
    private var binding: FragmentNativeAdMediumBinding? = null
    @JvmField var adView: AdManagerAdView? = null
    /**
     * Reset to false in onDestroyView; nothing in this class sets it to true.
     */
    @JvmField var adLoaded:Boolean = false
    @JvmField val storeUrl = "https://play.google.com/store/apps/details?id=thisis.mathgame&utm_source=DUA-NATIVE-AD-NEW"
    @JvmField val variant = 2

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val view = inflater.inflate(R.layout.fragment_native_ad_medium, container, false)
        // Each required child view is looked up; the id of a missing one is reported
        var id = R.id.ad_image_view
        val adImageView = ViewBindings.findChildViewById<ImageView>(view, R.id.ad_image_view)
        if (adImageView != null) {
            id = R.id.applovin_native_ad_medium_text
            val applovinNativeAdMediumText =
                ViewBindings.findChildViewById<TextView>(view, R.id.applovin_native_ad_medium_text)
            if (applovinNativeAdMediumText != null) {
                id = R.id.banner_view
                val bannerView = ViewBindings.findChildViewById<FrameLayout>(view, R.id.banner_view)
                if (bannerView != null) {
                    // The cast assumes the layout's root is a ConstraintLayout; any other root
                    // throws ClassCastException here.
                    val root = view as ConstraintLayout
                    binding = FragmentNativeAdMediumBinding(root, adImageView, applovinNativeAdMediumText, bannerView)
                    return root
                }
            }
        }
        // Example: if only bannerView is missing, id still holds R.id.banner_view here, so the
        // message names that id.
        val resourceName = view.resources.getResourceName(id)
        throw NullPointerException("Missing required view with ID: " + resourceName)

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

        // The value is read once per view creation; a change takes effect only on the next
        // onViewCreated.
        when (PlanState.currentNetwork) {
            4 -> {
                binding?.bannerView?.visibility = View.GONE

                binding?.applovinNativeAdMediumText?.visibility = View.GONE
                if (!HouseAdUpdater.storedAdLoading) {
                    // The shared flag is set before launching, so any later onViewCreated in state
                    // 4 skips the launch until the load clears it.
                    HouseAdUpdater.storedAdLoading = true
                    // The load runs in a new scope on the IO dispatcher and receives this
                    // fragment.
                    CoroutineScope(Dispatchers.IO).launch {
                        NativeAdMediumLoadCoroutine(this@NativeAdMedium)
                    }
                }
            }
            else -> {
                binding?.adImageView?.visibility = View.GONE
                // Width 320 and maximum height 120, both in dp, for an inline adaptive banner.
                val adSize = AdSize.getInlineAdaptiveBannerAdSize(
                    320,
                    120
                )
                fun setAdView() {
                    // requireActivity throws IllegalStateException if the fragment is not
                    // attached.
                    adView = AdManagerAdView(requireActivity().applicationContext)
                    binding?.bannerView?.addView(adView)

                    val viewTreeObserver = binding?.bannerView?.viewTreeObserver
                    // The listener fires on the first global layout pass of bannerView's tree,
                    // receives this fragment and adSize, and then removes itself.
                    viewTreeObserver?.addOnGlobalLayoutListener(BannerLayoutListener(this, adSize))

                }
                setAdView()
            }
        }
    }



    /**
     * Any exception, such as requireActivity failing after detach, is swallowed, so the toast is
     * simply not shown.
     */
    fun showToast(message: String?) {
        try {

            Toast.makeText(requireActivity().applicationContext, message, Toast.LENGTH_SHORT).show()

        } catch (_: Exception) {
        }
    }
}
