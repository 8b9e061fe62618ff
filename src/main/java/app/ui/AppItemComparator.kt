/*
 * Uses the same order as AppInfoComparator, applied to ZeroRatedAppsInfo rows through the shared
 * compareNames.
 */
package app.ui

/**
 * Orders zero-rated picker rows by app name, ignoring case; a row without a name comes last.
 */
class AppItemComparator : Comparator<ZeroRatedAppsInfo> {
    override fun compare(first: ZeroRatedAppsInfo, second: ZeroRatedAppsInfo): Int {
        return compareNames(first.appName, second.appName)
    }
}
