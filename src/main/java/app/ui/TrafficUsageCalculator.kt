/*
 * Sums transmitted plus received bytes from NetworkStatsManager summary queries over the window
 * startTime to endTime, which callers set before calling a getter. Each getter zeroes totalBytes,
 * queries mobile traffic for subscriberId or Wi-Fi traffic, and walks the result with one reused
 * bucket, adding the buckets that match uid, roaming state or both. The sum is returned and also
 * left in totalBytes. Any exception is caught, so a failed query returns 0 and a failure partway
 * through returns what had been added by then. Below Android Q, construction reads subscriberId,
 * and if that fails it opens AskPermissions.
 */
package app.ui

import android.app.Activity
import android.app.usage.NetworkStats
import android.app.usage.NetworkStatsManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Build
import android.telephony.TelephonyManager
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TrafficUsageCalculator(context: Context) {
    /**
     * Compared with bucket.uid by the per-app getters; the getters that sum all apps ignore it.
     */
    var uid = 0
    /**
     * Every getNextBucket call overwrites this one object, so each bucket's fields are read before
     * the loop fetches the next one.
     */
    val bucket: NetworkStats.Bucket

    /**
     * The window in epoch millis passed to every querySummary call; both stay 0 until a caller
     * sets them.
     */
    var startTime: Long = 0
    var endTime: Long = 0

    var totalBytes: Long = 0
    /**
     * Stays null on Android Q and later, and also when reading it throws.
     */
    val subscriberId: String?

    lateinit var networkStats: NetworkStats
    val networkStatsManager: NetworkStatsManager

    /**
     * Picks the branch of getTotalUsage: true gives the uid's mobile plus Wi-Fi bytes, false gives
     * all traffic.
     */
    var combineUsage = false

    /**
     * Counts the uid's mobile bytes whatever the roaming state.
     */
    fun getMobileUidUsage(): Long {
        totalBytes = 0
        try {
            networkStats = networkStatsManager.querySummary(
                ConnectivityManager.TYPE_MOBILE, subscriberId, startTime, endTime
            )
            while (networkStats.hasNextBucket()) {
                networkStats.getNextBucket(bucket)
                if (bucket.uid == uid) {
                    // For example, a bucket for this uid with txBytes 1000 and rxBytes 500 adds
                    // 1500.
                    totalBytes += bucket.txBytes + bucket.rxBytes
                }
            }
            networkStats.close()
        } catch (e: Exception) {
        }
        return totalBytes
    }

    /**
     * Counts the uid's mobile bytes only from buckets reported as not roaming.
     */
    fun getHomeNetworkUidUsage(): Long {
            totalBytes = 0
            try {
                networkStats = networkStatsManager.querySummary(
                    ConnectivityManager.TYPE_MOBILE,
                    subscriberId,
                    startTime,
                    endTime
                )
                while (networkStats.hasNextBucket()) {
                    networkStats.getNextBucket(bucket)
                    if (bucket.uid == uid) {
                        if (bucket.roaming == NetworkStats.Bucket.ROAMING_NO) {
                            totalBytes += bucket.txBytes + bucket.rxBytes
                        }
                    }
                }
                networkStats.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return totalBytes
        }

    /**
     * Like getHomeNetworkUidUsage but for roaming field 2; the order of the two checks does not
     * change the result.
     */
    fun getRoamingUidUsage(): Long {
            totalBytes = 0
            try {
                networkStats = networkStatsManager.querySummary(
                    ConnectivityManager.TYPE_MOBILE,
                    subscriberId,
                    startTime,
                    endTime
                )
                while (networkStats.hasNextBucket()) {
                    networkStats.getNextBucket(bucket)
                    if (bucket.roaming == NetworkStats.Bucket.ROAMING_YES) {
                        if (bucket.uid == uid) {
                            totalBytes += bucket.txBytes + bucket.rxBytes
                        }
                    }
                }
                networkStats.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return totalBytes
        }

    /**
     * Counts mobile bytes of every uid from buckets that are not roaming.
     */
    fun getHomeNetworkUsage(): Long {
            totalBytes = 0
            try {
                networkStats = networkStatsManager.querySummary(
                    ConnectivityManager.TYPE_MOBILE,
                    subscriberId,
                    startTime,
                    endTime
                )
                while (networkStats.hasNextBucket()) {
                    networkStats.getNextBucket(bucket)
                    if (bucket.roaming == NetworkStats.Bucket.ROAMING_NO) {
                        totalBytes += bucket.txBytes + bucket.rxBytes
                    }
                }
                networkStats.close()
            } catch (e: Exception) {
            }
            return totalBytes
        }

    /**
     * Counts mobile bytes of every uid from buckets that are roaming.
     */
    fun getRoamingUsage(): Long {
        totalBytes = 0
        try {
            networkStats = networkStatsManager.querySummary(
                ConnectivityManager.TYPE_MOBILE,
                subscriberId,
                startTime,
                endTime
            )
            while (networkStats.hasNextBucket()) {
                networkStats.getNextBucket(bucket)
                if (bucket.roaming == NetworkStats.Bucket.ROAMING_YES) {
                    totalBytes += bucket.txBytes + bucket.rxBytes
                }
            }
            networkStats.close()
        } catch (e: Exception) {
        }
        return totalBytes
    }

    fun getWifiUsage(): Long {
        totalBytes = 0
        try {
            // Wi-Fi queries pass an empty subscriber id instead of subscriberId.
            networkStats = networkStatsManager.querySummary(
                ConnectivityManager.TYPE_WIFI, "", startTime, endTime
            )
            while (networkStats.hasNextBucket()) {
                networkStats.getNextBucket(bucket)
                // Every bucket is added here, so the result covers all apps.
                totalBytes += bucket.txBytes + bucket.rxBytes
            }
            networkStats.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return totalBytes
    }

    fun getTotalUsage(): Long {
            if (combineUsage) {
                // getWifiUidUsage resets totalBytes, so afterwards totalBytes holds only the Wi-Fi
                // part, not the returned sum.
                return getMobileUidUsage() + getWifiUidUsage()
            } else {
                // The Wi-Fi sum comes first, and the mobile loop below keeps adding to the same
                // totalBytes without resetting it.
                totalBytes = 0
                try {
                    networkStats = networkStatsManager.querySummary(
                        ConnectivityManager.TYPE_WIFI, "", startTime, endTime
                    )
                    while (networkStats.hasNextBucket()) {
                        networkStats.getNextBucket(bucket)
                        totalBytes += bucket.txBytes + bucket.rxBytes
                    }
                    networkStats.close()
                } catch (e: Exception) {
                }
                try {
                    networkStats = networkStatsManager.querySummary(
                        ConnectivityManager.TYPE_MOBILE,
                        subscriberId,
                        startTime,
                        endTime
                    )
                    while (networkStats.hasNextBucket()) {
                        networkStats.getNextBucket(bucket)
                        // Only buckets reporting ROAMING_NO or ROAMING_YES are counted, so a
                        // bucket with any other roaming value adds nothing.
                        if (bucket.roaming == NetworkStats.Bucket.ROAMING_NO ||
                            bucket.roaming == NetworkStats.Bucket.ROAMING_YES
                        ) {
                            totalBytes += bucket.txBytes + bucket.rxBytes
                        }
                    }
                    networkStats.close()
                } catch (e: Exception) {
                }
                return totalBytes
            }
        }

    /**
     * Counts the uid's Wi-Fi bytes, and getTotalUsage adds this to getMobileUidUsage when
     * combineUsage is set.
     */
    fun getWifiUidUsage(): Long {
            totalBytes = 0
            try {
                networkStats = networkStatsManager.querySummary(
                    ConnectivityManager.TYPE_WIFI, "", startTime, endTime
                )
                while (networkStats.hasNextBucket()) {
                    networkStats.getNextBucket(bucket)
                    if (bucket.uid == uid) {
                        totalBytes += bucket.txBytes + bucket.rxBytes
                    }
                }
                networkStats.close()
            } catch (e: Exception) {
            }
            return totalBytes
        }

    init {
        networkStatsManager = context.getSystemService(Context.NETWORK_STATS_SERVICE) as NetworkStatsManager
        bucket = NetworkStats.Bucket()

        var mainSubId: String? = null
        // Only below Android Q is the subscriber id read from TelephonyManager; on later versions
        // mainSubId stays null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            try {
                val tm =
                    context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                mainSubId = tm.subscriberId
            } catch (e: Exception) {
                // Reading the subscriber id failed, so the permissions have to be requested
                try {
                    Toast.makeText(
                        context.applicationContext,
                        "Data Usage Alert: " + "Permissions Required",
                        Toast.LENGTH_SHORT
                    ).show()
                } catch (e: Exception) {
                    // If showing the Toast throws, a coroutine on the main dispatcher shows the
                    // one-time notification, but only when AppPreferences reports
                    // isDataUsageRestricted.
                    CoroutineScope(Dispatchers.Main).launch {
                        if (oh.mypackage.hasnoname.util.AppPreferences(context).isDataUsageRestricted)
                            SingleTimeNotification(context)
                                .create()
                                .show(4)
                    }
                }
                // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start AskPermissions, and an
                // Activity context is then finished. The constructor still finishes, with
                // subscriberId null.
                context.startActivity(
                    Intent(
                        context,
                        oh.mypackage.hasnoname.AskPermissions::class.java
                    )
                        .addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                                    or Intent.FLAG_ACTIVITY_CLEAR_TOP
                        )
                )
                (context as? Activity)?.finish()
            }
        }
        subscriberId = mainSubId
    }
}
