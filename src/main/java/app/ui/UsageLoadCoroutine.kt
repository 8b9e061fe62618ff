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
    with(fragment.appUsageHistory) {
        startTime = fragment.startTime
        endTime = fragment.endTime

        // Runs on IO alongside chart loading; awaited before the labels read usageMode and
        // lastUpdated.
        val usageAsync = async(Dispatchers.IO) {
            fragment.usageMode = fragment.appUsageHistory.getMobileUidUsage()
            fragment.lastUpdated = fragment.appUsageHistory.getWifiUidUsage()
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


        fragment.endLabel = ByteFormat.format(2, fragment.usageMode)
        fragment.titleLabel = ByteFormat.format(2, fragment.lastUpdated)
        fragment.startLabel = ByteFormat.format(
            1, fragment.lastUpdated + fragment.usageMode)
        // Replaces the third-last character with a line break, turning "1.5 MB" into
        // "1.5\nMB". Needs at least three characters.
        fragment.startLabel = fragment.startLabel.let {
            it.substring(0, it.length - 3) + "\n" + it.substring(
                it.length - 2,
                it.length)
        }

        withContext(Dispatchers.Main) {
            fragment.usageDetailsFragment?.showTotals(
                fragment.startLabel,
                fragment.endLabel,
                fragment.titleLabel)
        }
    }

}
