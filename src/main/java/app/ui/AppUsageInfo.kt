/*
 * Holds one app's row in a usage list: package name, label, icon, a progress value, a byte total
 * and an optional uid. Equality and hashing cover all six properties, and every one of them is a
 * var, so changing any property while the object is a hash set member or map key makes it
 * unfindable there.
 */
package app.ui

import android.graphics.drawable.Drawable

class AppUsageInfo(
    var packageName: String = "",
    var appName: String? = null,
    var drawable: Drawable? = null,
    var progress: Int = 0,
    var totalData: Long = 0,
    var uid: Int? = null
) {
    /**
     * Fills only the identity fields; progress and totalData stay 0 until assigned.
     */
    constructor(
        uid: Int,
        packageName: String,
        appName: String,
        drawable: Drawable?
    ) : this() {
        this.uid = uid
        this.packageName = packageName
        this.appName = appName
        this.drawable = drawable
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AppUsageInfo) return false

        if (packageName != other.packageName) return false
        if (appName != other.appName) return false
        if (drawable != other.drawable) return false
        if (progress != other.progress) return false
        if (totalData != other.totalData) return false
        if (uid != other.uid) return false

        return true
    }

    /**
     * Mixes in exactly the properties equals compares, with a null counting as 0, so the two stay
     * consistent.
     */
    override fun hashCode(): Int {
        var result = packageName.hashCode()
        result = 31 * result + (appName?.hashCode() ?: 0)
        result = 31 * result + (drawable?.hashCode() ?: 0)
        result = 31 * result + progress.hashCode()
        result = 31 * result + totalData.hashCode()
        result = 31 * result + (uid?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "AppsInfoClass(appPackageName=$packageName, applicationName=$appName, applicationDrawable=$drawable, appProgressBar=$progress, appTotalData=$totalData, applicationUid=$uid)"
    }
}
