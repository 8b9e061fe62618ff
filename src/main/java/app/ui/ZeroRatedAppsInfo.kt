/*
 * Holds an app's icon, name, package and checkbox state.
 */
package app.ui

import android.graphics.drawable.Drawable

data class ZeroRatedAppsInfo(
    val appIcon: Drawable?,
    val appName: String?,
    val appPackageName: String,
    var isCBChecked: Boolean
)
