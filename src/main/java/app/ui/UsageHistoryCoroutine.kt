package app.ui

import android.view.View
import format.ByteFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

class UsageHistoryCoroutine(private val fragment: UsageHistoryFragment) {

    suspend fun start(scope: CoroutineScope) {
        withContext(Dispatchers.Main) {
            fragment.binding?.loadingView?.visibility = View.VISIBLE
            fragment.binding?.contentView?.visibility = View.GONE
        }
        fragment.previousJob.cancelAndJoin()

        // Only the first run loads the apps and sets the range bounds. Later runs reuse both, and
        // if no activity is attached the list stays empty.
        if (fragment.appsList.size == 0) {
            try {
                val context = fragment.requireActivity().applicationContext
                val database = AppsDatabase.Provider.getInstance(context)
                val defaultApps = database?.getDefaultApps()
                fragment.appsList = ArrayList(defaultApps!!)
                // Split the list into four ranges that are processed in parallel
                val quarter = fragment.appsList.size / 4
                // With 10 apps quarter is 2, so the bounds are 2, 4 and 6, and the last range (6
                // until size) takes the remainder.
                fragment.sortOrder = quarter
                fragment.pageIndex = quarter * 2
                fragment.sortField = quarter * 3
            } catch (ignore: IllegalStateException) {
            }
        }
        try {
            val activity = fragment.requireActivity()
            val calculator = TrafficUsageCalculator(activity)
            calculator.startTime = fragment.rangeStart
            calculator.endTime = fragment.rangeEnd
            fragment.lastUpdate = calculator.getHomeNetworkUsage() + calculator.getRoamingPartnerUsage()
            fragment.elapsedTime = calculator.getWifiUsage()
            fragment.totalUsage = fragment.lastUpdate + fragment.elapsedTime
        } catch (ignore: IllegalStateException) {
        }

        if (fragment.totalUsage > 1) {
            fragment.rv1 = scope.async(Dispatchers.Default) {
                fragment.calculateUsage(0, fragment.sortOrder)
            }
            fragment.rv2 = scope.async(Dispatchers.Default) {
                fragment.calculateUsage(fragment.sortOrder, fragment.pageIndex)
            }
            fragment.rv3 = scope.async(Dispatchers.Default) {
                fragment.calculateUsage(fragment.pageIndex, fragment.sortField)
            }
            fragment.rv4 = scope.async(Dispatchers.Default) {
                fragment.calculateUsage(fragment.sortField, fragment.appsList.size)
            }
        }
        // The chart loads while the four ranges are still being computed.
        if (fragment.autoRefresh) {
            fragment.usageDetailsFragment?.loadChartData()
            withContext(Dispatchers.Main) {
                fragment.usageDetailsFragment?.updateMaxMinLabels()
            }
        }

        if (fragment.totalUsage > 1) {
            // Sorting by totalData has to wait until all four ranges have finished.
            fragment.rv1.await()
            fragment.rv2.await()
            fragment.rv3.await()
            fragment.rv4.await()
        }

        try {
            // Sorting in descending order lets the loop below stop at the first app with 1 or
            // less.
            fragment.appsList.sortWith { first, second -> second.totalData.compareTo(first.totalData) }
        } catch (ignore: Exception) {
        }

        val items = fragment.adapterItems
        try {
            items.clear()
            if (fragment.totalUsage > 1) {
                for (appInfo in fragment.appsList) {
                    if (appInfo.totalData > 1)
                        items.add(appInfo)
                    else break
                }
            }
        } catch (ignore: Exception) {
        }

        fragment.filterText = ByteFormat.format(1, fragment.totalUsage)
        val s = fragment.filterText
        // For a value like "12.5 MB", this keeps "12.5", drops the separator and puts the
        // two-character unit on a new line.
        val substring = s.substring(0, s.length - 3)
        val s2 = fragment.filterText
        val substring2 = s2.substring(s2.length - 2, fragment.filterText.length)
        val sb = "$substring\n"
        val string = sb + substring2
        fragment.sortText = string
        fragment.filterText = string
        fragment.subtitleText = ByteFormat.format(1, fragment.lastUpdate)
        fragment.titleText = ByteFormat.format(1, fragment.elapsedTime)
        withContext(Dispatchers.Main) {
            fragment.adapter?.notifyDataSetChanged()
            fragment.usageDetailsFragment?.showTotals(
                fragment.sortText, fragment.subtitleText,
                fragment.titleText
            )
            fragment.binding?.loadingView?.visibility = View.GONE
            fragment.binding?.contentView?.visibility = View.VISIBLE
        }
    }
}
