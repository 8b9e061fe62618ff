/*
 * Turns the target into a URL and wraps it in an ACTION_VIEW intent. It adds NEW_TASK for a
 * context that is not an activity, and shows a toast when no activity can take the intent.
 */
package app.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

/**
 * Opens a store listing or web page; the store or browser shows the offer.
 */
class LinkLauncher(private val context: Context) {

    /**
     * target is a URL, or the key "DUAAdFree" for the ad-free offer, which is this app's own store
     * listing. Where no app can open the link, a toast says so.
     */
    fun launch(target: String) {
        // Only the exact key "DUAAdFree" maps to the store listing, with this app's package name
        // appended. Any other string, even a plain word, is used as it is.
        val url = if (target == AD_FREE_KEY) {
            "https://play.google.com/store/apps/details?id=" + context.packageName
        } else {
            target
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // A context that is not an activity can only start one in a new task.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context.applicationContext, "No app can open this link", Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        const val AD_FREE_KEY = "DUAAdFree"
    }
}
