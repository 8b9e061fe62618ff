package oh.mypackage.hasnoname.util

import android.content.Context
import android.net.ConnectivityManager

/**
 * The device's data preferences as they apply to this app.
 */
class AppPreferences(private val context: Context) {
    /** True when the user's Data Saver restricts this app's background data. */
    val isDataUsageRestricted: Boolean
        get() = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
}
