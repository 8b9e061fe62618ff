/*
 * compare passes b before a to compareTo, which reverses the natural order; equal totals give 0.
 */
package sorting

import app.ui.AppUsageInfo

/**
 * Orders apps by totalData, largest first. The number given to the constructor selects nothing:
 * every value sorts the same way.
 */
class UsageComparator(@Suppress("UNUSED_PARAMETER") kind: Int) : Comparator<AppUsageInfo> {
    override fun compare(a: AppUsageInfo, b: AppUsageInfo): Int {
        return b.totalData.compareTo(a.totalData)
    }
}
