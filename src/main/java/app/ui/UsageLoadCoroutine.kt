package app.ui

import kotlinx.coroutines.cancelAndJoin
import format.ByteFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

suspend fun CoroutineScope.UsageLoadCoroutine(usage: SingleAppUsageFragment) {
    // Suspend on the previous job before loading
    usage.previousJob.cancelAndJoin()
    with(usage.appUsageHistory) {
        startTime = usage.startTime
        endTime = usage.endTime

        // Runs on IO alongside chart loading; awaited before the labels read usageMode and
        // lastUpdated.
        val usageAsync = async(Dispatchers.IO) {
            usage.usageMode = usage.appUsageHistory.getMobileUsage()
            usage.lastUpdated = usage.appUsageHistory.getWifiUidUsage()
        }
        if (usage.showDetails) {
            withContext(Dispatchers.IO) {
                usage.usageDetailsFragment?.loadChartData()
            }

            withContext(Dispatchers.Main) {
                usage.usageDetailsFragment?.updateMaxMinLabels()
            }
        }
        usageAsync.await()


        usage.endLabel = ByteFormat.format(2, usage.usageMode)
        usage.titleLabel = ByteFormat.format(2, usage.lastUpdated)
        usage.startLabel = ByteFormat.format(
            1, usage.lastUpdated + usage.usageMode)
        // Replaces the third-last character with a line break, turning "12:30 PM" into
        // "12:30\nPM". Needs at least three characters.
        usage.startLabel = usage.startLabel.let {
            it.substring(0, it.length - 3) + "\n" + it.substring(
                it.length - 2,
                it.length)
        }

        withContext(Dispatchers.Main) {
            usage.usageDetailsFragment?.showTotals(
                usage.startLabel,
                usage.endLabel,
                usage.titleLabel)
        }
    }

}
