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
    with(usage.trafficCalculator) {
        startTime = usage.startTime
        endTime = usage.endTime

        // Runs on IO alongside chart loading; awaited before the labels read mobileUsage and
        // wifiUsage.
        val usageAsync = async(Dispatchers.IO) {
            usage.mobileUsage = usage.trafficCalculator.getMobileUsage()
            usage.wifiUsage = usage.trafficCalculator.getWifiUidUsage()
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


        usage.mobileText = ByteFormat.format(2, usage.mobileUsage)
        usage.wifiText = ByteFormat.format(2, usage.wifiUsage)
        usage.totalText = ByteFormat.format(
            1, usage.wifiUsage + usage.mobileUsage)
        // Replaces the third-last character with a line break, turning "12:30 PM" into
        // "12:30\nPM". Needs at least three characters.
        usage.totalText = usage.totalText.let {
            it.substring(0, it.length - 3) + "\n" + it.substring(
                it.length - 2,
                it.length)
        }

        withContext(Dispatchers.Main) {
            usage.usageDetailsFragment?.showTotals(
                usage.totalText,
                usage.mobileText,
                usage.wifiText)
        }
    }

}
