/*
 * getIcon and getLabel take the same path. A pseudo-uid is answered first; otherwise packageOf
 * turns a decimal key into a package, and a PackageManager lookup follows whose
 * NameNotFoundException becomes null. pm is taken once from the context at construction.
 */
package app.ui

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import oh.mypackage.hasnoname.R

/**
 * The app's label and icon lookup. A key is a package name, a decimal uid, or one of the
 * pseudo-uids AppsDatabase.getDefaultApps appends: "-5" tethering, "-4" removed apps, "1000"
 * Android system, "1001" phone. Pseudo-uids always resolve; an unknown package or uid gives null.
 */
class AppInfoProvider(private val context: Context) {
    private val pm = context.packageManager

    /** Icon of the key. */
    fun getIcon(key: String): Drawable? {
        // All pseudo-uids share the platform's default app icon.
        if (pseudoLabel(key) != null) return ContextCompat.getDrawable(context, android.R.drawable.sym_def_app_icon)
        val pkg = packageOf(key) ?: return null
        return try { pm.getApplicationIcon(pkg) } catch (e: PackageManager.NameNotFoundException) { null }
    }

    /** Label of the key. */
    fun getLabel(key: String): String? {
        pseudoLabel(key)?.let { return context.getString(it) }
        val pkg = packageOf(key) ?: return null
        return try {
            pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
        } catch (e: PackageManager.NameNotFoundException) { null }
    }

    private fun pseudoLabel(key: String): Int? = when (key) {
        "-5" -> R.string.uid_tethering
        "-4" -> R.string.uid_removed
        "1000" -> R.string.uid_system
        "1001" -> R.string.uid_phone
        else -> null
    }

    // A decimal key is a uid: the first package that shares it.
    private fun packageOf(key: String): String? {
        // A non-numeric key is taken as a package name unchanged, while "10123" becomes uid 10123.
        // Pseudo-uids never reach this method, because both callers check pseudoLabel first.
        val uid = key.toIntOrNull() ?: return key
        // An unknown uid gives null here, and an empty package array also gives null through
        // firstOrNull.
        return pm.getPackagesForUid(uid)?.firstOrNull()
    }
}
