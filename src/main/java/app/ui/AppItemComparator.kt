package app.ui

/**
 * Orders zero-rated picker rows by app name, ignoring case; a row without a name comes last.
 */
class AppItemComparator : Comparator<AppItem> {
    override fun compare(first: AppItem, second: AppItem): Int {
        return compareNames(first.appName, second.appName)
    }
}
