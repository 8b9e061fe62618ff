/*
 * Handles each missing piece on its own. No context stops at once, and no view or image view on
 * the main thread skips the UI. A missing file leaves its view as the layout has it, and any
 * exception shows a toast. The finally clears the flag on every one of these paths, including the
 * early return.
 */
package app.ui

import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import oh.mypackage.hasnoname.NativeAdMedium
import oh.mypackage.hasnoname.R

/**
 * Shows the stored house ad in the fragment: the image (the layout's placeholder stays when none
 * is stored) and the text under it, and makes the image open the ad's store link. Reads the files
 * on the caller's dispatcher, sets the views on the main thread, and clears HouseAdUpdater.storedAdLoading.
 */
suspend fun NativeAdMediumLoadCoroutine(fragment: NativeAdMedium) {
    try {
        val context = fragment.context ?: return
        val adDetails = NativeAdDetails(context)
        val text = adDetails.textFile().takeIf { it.exists() }?.readText()
        // decodeFile gives null for a file it cannot decode, which keeps the placeholder.
        val image = adDetails.imageFile().takeIf { it.exists() }?.let { BitmapFactory.decodeFile(it.path) }
        withContext(Dispatchers.Main) {
            val view = fragment.view ?: return@withContext
            val adImageView: ImageView = view.findViewById(R.id.ad_image_view) ?: return@withContext
            if (image != null) {
                adImageView.setImageBitmap(image)
            }
            // The click listener is set even when neither file exists.
            adImageView.setOnClickListener(BrowserClickListener(fragment))
            if (!text.isNullOrBlank()) {
                adImageView.contentDescription = text
                val adText: TextView? = view.findViewById(R.id.applovin_native_ad_medium_text)
                adText?.text = text
                adText?.visibility = View.VISIBLE
            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            fragment.showToast("Something went wrong")
        }
    } finally {
        HouseAdUpdater.storedAdLoading = false
    }
}
