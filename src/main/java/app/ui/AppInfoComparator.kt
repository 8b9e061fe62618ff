/*
 * Sorts AppUsageInfo by appName through compareNames, the same rule that AppItemComparator uses.
 */
package app.ui

/**
 * Orders apps by name, ignoring case; an app without a name comes last.
 */
class AppInfoComparator : Comparator<AppUsageInfo> {
    override fun compare(first: AppUsageInfo, second: AppUsageInfo): Int {
        return compareNames(first.appName, second.appName)
    }
}

/** Case-insensitive name order shared by AppInfoComparator and AppItemComparator; null last. */
internal fun compareNames(first: String?, second: String?): Int {
    if (first == null || second == null) {
        // For (null, "a") this is true.compareTo(false) = 1, so the null name sorts after "a"; two
        // nulls give 0.
        return (first == null).compareTo(second == null)
    }
    return String.CASE_INSENSITIVE_ORDER.compare(first, second)
}
