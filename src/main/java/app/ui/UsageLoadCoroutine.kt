package app.ui

import kotlinx.coroutines.cancelAndJoin
import format.ByteFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

suspend fun CoroutineScope.UsageLoadCoroutine(fragment: SingleAppUsageFragment) {
    // Suspend on the previous job before loading
    fragment.previousJob.cancelAndJoin()
    with(fragment.trafficCalculator) {
        startTime = fragment.startTime
        endTime = fragment.endTime

        // Runs on IO alongside chart loading; awaited before the labels read mobileUsage and
        // wifiUsage.
        val usageAsync = async(Dispatchers.IO) {
            fragment.mobileUsage = fragment.trafficCalculator.getMobileUidUsage()
            fragment.wifiUsage = fragment.trafficCalculator.getWifiUidUsage()
        }
        if (fragment.showDetails) {
            withContext(Dispatchers.IO) {
                fragment.usageDetailsFragment?.loadChartData()
            }

            withContext(Dispatchers.Main) {
                fragment.usageDetailsFragment?.updateMaxMinLabels()
            }
        }
        usageAsync.await()


        fragment.mobileText = ByteFormat.format(2, fragment.mobileUsage)
        fragment.wifiText = ByteFormat.format(2, fragment.wifiUsage)
        fragment.totalText = ByteFormat.format(
            1, fragment.wifiUsage + fragment.mobileUsage)
        // Replaces the third-last character with a line break, turning "1.5 MB" into
        // "1.5\nMB". Needs at least three characters.
        fragment.totalText = fragment.totalText.let {
            it.substring(0, it.length - 3) + "\n" + it.substring(
                it.length - 2,
                it.length)
        }

        withContext(Dispatchers.Main) {
            fragment.usageDetailsFragment?.showTotals(
                fragment.totalText,
                fragment.mobileText,
                fragment.wifiText)
        }
    }

}
