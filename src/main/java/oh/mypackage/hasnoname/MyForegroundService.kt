/*
 * Runs a foreground service whose background thread checks the active network about once a second.
 * Each pass sorts the network into Wi-Fi, home mobile, roaming or offline, and keeps the shared
 * PlanState fields and the ongoing notification current. On a network change, or when
 * PlanState.refreshPending is set, refreshUsage reloads the plan window, zero-rated app UIDs,
 * labels and the stored warning level, then calls updateUsage. Steady passes only re-read the
 * usage total before updateUsage, which subtracts zero-rated traffic, raises one-time 80% and 100%
 * warnings and samples traffic counters for a speed figure. onStartCommand must pass its
 * permission checks before the usage calculator and the single polling thread exist.
 */
package oh.mypackage.hasnoname

import android.Manifest
import android.app.AppOpsManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.TrafficStats
import android.os.Build
import android.os.IBinder
import android.os.Process
import androidx.core.content.ContextCompat
import app.ui.AppOpsHelper
import app.ui.TrafficUsageCalculator
import app.ui.AppsDatabase
import app.ui.DataPlanManager
import app.ui.HouseAdUpdater
import app.ui.SpeedNotifier
import app.ui.Utils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import plan.PlanState
import format.ByteFormat

/**
 * Started-only service: onStartCommand runs on the main thread, while the polling thread it
 * launches reads and writes the same fields below and PlanState.
 */
class MyForegroundService : Service() {
    /**
     * Cleared in onDestroy and read by the polling loop's condition; volatile makes that write
     * visible to the other thread, which stops at its next check of the condition.
     */
    @Volatile var running = true
    lateinit var usageHelper: TrafficUsageCalculator
    /**
     * Set once and never reset, so repeated onStartCommand calls on one service instance start
     * only one polling thread.
     */
    var pollingStarted = false
    /**
     * Written by the polling thread each pass; null means there is no active network and is
     * handled as offline.
     */
    var networkCapabilities: NetworkCapabilities? = null
    lateinit var context: Context
    /**
     * Start and end counters are sampled one second apart in updateUsage, e.g. start tx+rx 10,000
     * and end 12,500 report 2,500 bytes for that second.
     */
    var startRxBytes: Long = 0
    var startTxBytes: Long = 0
    var endRxBytes: Long = 0
    var endTxBytes: Long = 0
    /**
     * Null when the plan is disabled or no zero-rated apps are listed, which makes updateUsage
     * skip the subtraction.
     */
    var zeroRatedUids: ArrayList<Int>? = null
    /**
     * Sum of every zero-rated UID's traffic on the current network type over the plan window.
     */
    var zeroRatedUsage: Long? = null
    /**
     * Total usage for the plan window, loaded by the caller before each updateUsage call and
     * reduced there by zero-rated traffic.
     */
    var usageBytes: Long = 0
    lateinit var notifications: SpeedNotifier

    // Network codes: 1 mobile, 2 roaming, 3 wifi, 4 offline
    var networkType = 0

    override fun onCreate() {
        super.onCreate()
        // Application context used for preferences, the apps database and the connectivity
        // service.
        context = this@MyForegroundService.applicationContext
        notifications = SpeedNotifier(applicationContext)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Lets the polling loop end after its current pass.
        running = false
    }

    /**
     * Expects usageBytes to hold the network total already. It blocks for about a second, so it
     * belongs on the polling thread; that sleep also paces the loop.
     */
    fun updateUsage() {
        zeroRatedUids?.let { uids ->
            zeroRatedUsage = 0L
            // Zero-rated usage is measured on the previous network while offline.
            networkType = if (PlanState.currentNetwork == 4) PlanState.lastNetwork else PlanState.currentNetwork
            for (appUid in uids) {
                // The helper is queried one UID at a time, so its uid field is left holding the
                // last UID in the list.
                usageHelper.uid = appUid
                // Network types other than 1 to 3, such as 0, add nothing to the sum.
                when (networkType) {
                    1 -> {
                        zeroRatedUsage = zeroRatedUsage!! + usageHelper.getHomeNetworkUidUsage()
                    }
                    2 -> {
                        zeroRatedUsage = zeroRatedUsage!! + usageHelper.getRoamingUidUsage()
                    }
                    3 -> {
                        zeroRatedUsage = zeroRatedUsage!! + usageHelper.getWifiUidUsage()
                    }
                }
            }
            // Example: total 5,000,000 with 1,200,000 zero-rated counts 3,800,000. Every caller
            // reassigns usageBytes first, so repeated calls do not compound the subtraction.
            usageBytes -= zeroRatedUsage!!
        }
        PlanState.usedBytes = usageBytes
        // A zero limit means unlimited: the text shows bytes used and no warnings are raised.
        if (PlanState.planLimit == 0L) {
            PlanState.usageText = PlanState.usageLabel + ByteFormat.format(2, usageBytes)
        } else if (usageBytes >= PlanState.planLimit) {
            // limitLevel makes each warning fire once. refreshUsage resets it and then restores it
            // from the stored timestamps, so a warning already recorded in this plan period is not
            // shown again.
            if (PlanState.limitLevel != 2) {
                notifications.showLimitWarning(
                    "Data Limit Warning (100%)",
                    "You have used 100% of data",
                )
                PlanState.limitLevel = 2
                // The time is stored in the preference file of the current network. When
                // currentNetwork is 4 (offline), no timestamp is written.
                if (PlanState.currentNetwork == 1) {
                    val normalPrefs: SharedPreferences =
                        context.getSharedPreferences("shared.pref.normal", MODE_PRIVATE)
                    // commit writes synchronously on the calling thread.
                    normalPrefs.edit().putLong("LIMIT_100", System.currentTimeMillis()).commit()
                } else if (PlanState.currentNetwork == 2) {
                    val roamingPrefs: SharedPreferences =
                        context.getSharedPreferences("shared.pref.roaming", MODE_PRIVATE)
                    roamingPrefs.edit().putLong("LIMIT_100", System.currentTimeMillis()).commit()
                } else if (PlanState.currentNetwork == 3) {
                    val wifiPrefs: SharedPreferences =
                        context.getSharedPreferences("oh.mypackage.hasnoname.wifi_plan_time", MODE_PRIVATE)
                    wifiPrefs.edit().putLong("LIMIT_100", System.currentTimeMillis()).commit()
                }
            }
            // Past the limit the text shows total usage rather than the remaining amount.
            PlanState.usageText = "Data Limit Exceeded: " + ByteFormat.format(2, usageBytes)
        } else if (usageBytes >= PlanState.warningLimit) {
            if (PlanState.limitLevel != 1) {
                notifications.showLimitWarning(
                    "Data Limit Warning (80%)",
                    "You have used 80% of data",
                )
                PlanState.limitLevel = 1
                if (PlanState.currentNetwork == 1) {
                    val normalPrefs: SharedPreferences =
                        context.getSharedPreferences("shared.pref.normal", MODE_PRIVATE)
                    normalPrefs.edit().putLong("LIMIT_80", System.currentTimeMillis()).commit()
                } else if (PlanState.currentNetwork == 2) {
                    val roamingPrefs: SharedPreferences =
                        context.getSharedPreferences("shared.pref.roaming", MODE_PRIVATE)
                    roamingPrefs.edit().putLong("LIMIT_80", System.currentTimeMillis()).commit()
                } else if (PlanState.currentNetwork == 3) {
                    val wifiPrefs: SharedPreferences =
                        context.getSharedPreferences("oh.mypackage.hasnoname.wifi_plan_time", MODE_PRIVATE)
                    wifiPrefs.edit().putLong("LIMIT_80", System.currentTimeMillis()).commit()
                }
            }
            PlanState.usageText =
                PlanState.usageLabel + ByteFormat.format(2, PlanState.planLimit - usageBytes)
        } else {
            PlanState.usageText =
                PlanState.usageLabel + ByteFormat.format(2, PlanState.planLimit - usageBytes)
        }

        if (PlanState.speedIndicatorOn) {
            when (PlanState.currentNetwork) {
                // Mobile and roaming read the mobile-interface counters; Wi-Fi reads device-wide
                // totals.
                1,
                2,
                -> {
                    startTxBytes = TrafficStats.getMobileTxBytes()
                    startRxBytes = TrafficStats.getMobileRxBytes()
                }
                3 -> {
                    startTxBytes = TrafficStats.getTotalTxBytes()
                    startRxBytes = TrafficStats.getTotalRxBytes()
                }
                else -> {
                    startTxBytes = 0L
                    startRxBytes = 0L
                }
            }
            try {
                // The one-second gap turns the counter difference into bytes per second.
                Thread.sleep(1000)
                when (PlanState.currentNetwork) {
                    1,
                    2,
                    -> {
                        endTxBytes = TrafficStats.getMobileTxBytes()
                        endRxBytes = TrafficStats.getMobileRxBytes()
                    }
                    3 -> {
                        endTxBytes = TrafficStats.getTotalTxBytes()
                        endRxBytes = TrafficStats.getTotalRxBytes()
                    }
                    else -> {
                        endTxBytes = 0L
                        endRxBytes = 0L
                    }
                }
                // Offline always reports a speed of zero.
                if (PlanState.currentNetwork != 4) {
                    notifications.updateSpeed(
                        (endTxBytes + endRxBytes) - (startTxBytes + startRxBytes),
                        PlanState.usageText,
                        PlanState.planText,
                    )
                } else {
                    notifications.updateSpeed(0L, PlanState.usageText, PlanState.planText)
                }
            } catch (e: Exception) {
                // If the sleep is interrupted or a call fails, the notification still refreshes
                // with zero speed.
                if (PlanState.speedIndicatorOn) {
                    notifications.updateSpeed(0L, PlanState.usageText, PlanState.planText)
                }
            }
        } else {
            // The plain notification skips sampling but still sleeps a second, so the loop keeps
            // the same pace.
            notifications.updateFallback(PlanState.usageText, PlanState.planText)
            try {
                Thread.sleep(1000)
            } catch (e: Exception) {
                // hushed
            }
        }
    }

    fun startHouseAdUpdater() {
        // Skipped once HouseAdUpdater.started is set; the setup runs on the main thread.
        if (!HouseAdUpdater.started) {
            // The updater is constructed on the calling thread (the polling thread); only start()
            // is dispatched to the main thread, in a new scope per call.
            val houseAdUpdater = HouseAdUpdater(this)
            CoroutineScope(Dispatchers.Main).launch {
                houseAdUpdater.start()
            }
        }
    }

    /**
     * Raises PlanState.limitLevel from warning timestamps stored after PlanState.planStart. It
     * reads roaming preferences for 2, Wi-Fi for 3, and normal otherwise, but acts only for codes
     * 1 to 3. Missing keys read as 0. Example: planStart 1,000, no LIMIT_100, LIMIT_80 at 1,500
     * gives level 1. It never lowers the level, so callers reset it first.
     */
    fun restoreLimitState(networkCode: Int) {
        var prefs =
            context.getSharedPreferences("shared.pref.normal", MODE_PRIVATE)
        if (networkCode == 2) {
            prefs = context.getSharedPreferences("shared.pref.roaming", MODE_PRIVATE)
        } else if (networkCode == 3) {
            prefs = context.getSharedPreferences(
                "oh.mypackage.hasnoname.wifi_plan_time",
                MODE_PRIVATE,
            )
        }
        when (networkCode) {
            1, 2, 3 -> {
                if (PlanState.planStart < prefs.getLong("LIMIT_100", 0)) {
                    PlanState.limitLevel = 2
                } else if (PlanState.planStart < prefs.getLong("LIMIT_80", 0)) {
                    PlanState.limitLevel = 1
                }
            }
        }
    }

    /**
     * autoRenew chooses between "Renews on" and "Date:". The plan end is formatted with English
     * day and month names in the default time zone.
     */
    fun setUnlimitedStatus(prefix: String) {
        PlanState.planText = if (PlanState.autoRenew) {
            prefix + "Unlimited, Renews on " +
                SimpleDateFormat("E MMM dd h:mm a", Locale.ENGLISH).format(Date(PlanState.planEnd))
        } else {
            prefix + "Unlimited, Date: " +
                SimpleDateFormat("E MMM dd h:mm a", Locale.ENGLISH).format(Date(PlanState.planEnd))
        }
    }

    /**
     * Same layout as setUnlimitedStatus, but shows the formatted plan limit in place of
     * "Unlimited".
     */
    fun setLimitedStatus(prefix: String) {
        if (PlanState.autoRenew) {
            PlanState.planText = prefix + ByteFormat.format(2, PlanState.planLimit) +
                ", Renews on " + SimpleDateFormat("E MMM dd h:mm a", Locale.ENGLISH)
                    .format(Date(PlanState.planEnd))
        } else {
            PlanState.planText = prefix + ByteFormat.format(2, PlanState.planLimit) +
                ", Date: " + SimpleDateFormat("E MMM dd h:mm a", Locale.ENGLISH)
                    .format(Date(PlanState.planEnd))
        }
    }

    /**
     * Order matters here. It sets the query window, rebuilds the zero-rated UIDs, and writes the
     * plan text and labels. It resets and restores the limit level before the first updateUsage,
     * so recorded warnings are not repeated, and then clears refreshPending.
     */
    fun refreshUsage() {
        usageHelper.startTime = PlanState.planStart
        usageHelper.endTime = PlanState.planEnd
        if (PlanState.planEnabled) {
            val db = AppsDatabase.getInstance(context)
            // The zero-rated list is chosen for the previous network while offline.
            networkType = if (PlanState.currentNetwork == 4) PlanState.lastNetwork else PlanState.currentNetwork
            val zeroList = ArrayList(
                db?.getZeroRatedList(networkType)!!,
            )
            // The old list is emptied even when a new list replaces it below, since other code may
            // still hold the old one.
            zeroRatedUids?.clear()
            if (zeroList.size > 0) {
                zeroRatedUids = ArrayList()
                // Each entry is tried as a package name first and then as a numeric UID. An entry
                // that is neither fails toInt and is skipped by the outer catch.
                for (packageName in ArrayList(zeroList)) {
                    try {
                        try {
                            val info = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
                            zeroRatedUids?.add(info.uid)
                        } catch (ex: PackageManager.NameNotFoundException) {
                            // Entries that are not installed packages are stored as raw UIDs
                            zeroRatedUids?.add(packageName.toInt())
                        }
                    } catch (e: Exception) {
                        // hushed
                    }
                }
            } else {
                // A null zeroRatedUids makes updateUsage skip the subtraction.
                zeroRatedUsage = null
                zeroRatedUids = null
            }
        } else {
            zeroRatedUsage = null
            zeroRatedUids = null
        }
        networkType = if (PlanState.currentNetwork == 4) PlanState.lastNetwork else PlanState.currentNetwork
        // The limited text is written first and overwritten below for unlimited or disabled plans.
        // Example: network 2 with a zero limit ends as "Plan(R): Unlimited, ..." with the label
        // "Data Usage: ".
        if (networkType == 1) {
            setLimitedStatus("Plan: ")
        } else if (networkType == 2) {
            setLimitedStatus("Plan(R): ")
        } else if (networkType == 3) {
            setLimitedStatus("Plan(W): ")
        }
        if (PlanState.planLimit == 0L) {
            PlanState.usageLabel = "Data Usage: "
            if (networkType == 1) {
                setUnlimitedStatus("Plan: ")
            } else if (networkType == 2) {
                setUnlimitedStatus("Plan(R): ")
            } else if (networkType == 3) {
                setUnlimitedStatus("Plan(W): ")
            }
        } else {
            PlanState.usageLabel = "Data Remaining: "
            // The cast truncates: a 1,000,001-byte limit gives a warningLimit of 800,000.
            PlanState.warningLimit = (PlanState.planLimit * 0.8).toLong()
        }
        // A disabled plan overrides the label and plan text chosen above with a daily usage label
        // and the network name.
        if (!PlanState.planEnabled) {
            PlanState.usageLabel = "Data Used Today: "
            if (networkType == 1) {
                PlanState.planText = "Network: Mobile"
            } else if (networkType == 2) {
                PlanState.planText = "Network(R): Mobile"
            } else if (networkType == 3) {
                PlanState.planText = "Network: Wifi"
            }
        }
        // Reset first because restoreLimitState only raises the level. While offline, the call
        // with 4 does nothing, so the second call supplies the last network's stored marks.
        PlanState.limitLevel = 0
        restoreLimitState(PlanState.currentNetwork)
        if (PlanState.currentNetwork == 4) {
            restoreLimitState(PlanState.lastNetwork)
        }
        // For any other network type no usage is read, but refreshPending is still cleared.
        when (networkType) {
            1 -> {
                usageBytes = usageHelper.getHomeNetworkUsage()
                updateUsage()
            }
            2 -> {
                usageBytes = usageHelper.getRoamingUsage()
                updateUsage()
            }
            3 -> {
                usageBytes = usageHelper.getWifiUsage()
                updateUsage()
            }
        }
        PlanState.refreshPending = false
    }

    /**
     * Binding is not supported, so the service only runs through start requests.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        // From Android Q on, the phone-state permission is not required. Usage-stats access is
        // checked through AppOpsHelper on Q and later, and through checkOpNoThrow before that.
        // Failing either shows a permission notice instead of starting.
        if (!(
                android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.READ_PHONE_STATE,
                ) == PackageManager.PERMISSION_GRANTED
            ) || (getSystemService(APP_OPS_SERVICE) as AppOpsManager).let { appOps ->
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    AppOpsHelper.checkOp(appOps, Process.myUid(), packageName)
                } else {
                    appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), packageName)
                }
            } != AppOpsManager.MODE_ALLOWED
        ) {
            // 0 marks no known network, so the offline branch later skips its refresh for it.
            PlanState.currentNetwork = 0
            notifications.updateNotification()
            // Foreground start is still made on this path, so the service shows the permission
            // notice rather than running without a foreground notification.
            startForegroundNotification(notifications)
            if (PlanState.speedIndicatorOn) {
                notifications.updateSpeed(0L, "Data Usage Alert", "Permissions Required")
            } else {
                notifications.updateFallback("Data Usage Alert", "Permissions Required")
            }
            // START_NOT_STICKY means the system does not recreate the service after killing it on
            // this path.
            return START_NOT_STICKY
        }
        // One usage calculator per service instance, reused across start requests.
        if (!this::usageHelper.isInitialized) {
            usageHelper = TrafficUsageCalculator(this@MyForegroundService.context)
        }
        val settingsPrefs = getSharedPreferences("settings_shared_preferences_file", MODE_PRIVATE)
        // The speed display needs traffic stats support (TrafficStats returns -1 when
        // unsupported), Android O or later, and the user setting, which defaults to on.
        PlanState.speedIndicatorOn = TrafficStats.getTotalRxPackets() != -1L &&
            android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            settingsPrefs.getBoolean("SPEED_INDICATOR_ON", true)
        notifications.updateNotification()
        startForegroundNotification(notifications)
        // Only the first start request launches the loop; later ones just rebuild the notification
        // and the speed flag.
        if (!pollingStarted) {
            pollingStarted = true
            if (PlanState.speedIndicatorOn) {
                // Placeholder text stays until the first pass finds a network.
                notifications.updateSpeed(0L, "Data Usage Alert", "Network: Offline")
            } else {
                notifications.updateFallback("Data Usage Alert", "Network: Offline")
            }
            // Read once when polling starts. 0 counts cellular as home mobile, 1 as roaming, and
            // any other value leaves cellular untracked.
            PlanState.notificationPlan = settingsPrefs.getInt("NOTIFICATION_PLAN", 0)
            thread(name = "MyForegroundServiceThread") {
                while (running) {
                    val connectivityManager: ConnectivityManager = this@MyForegroundService.context.getSystemService(
                        CONNECTIVITY_SERVICE,
                    ) as ConnectivityManager
                    try {
                        networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                    } catch (ex: Exception) {
                        // A failure reading the capabilities ends the whole process with status 0.
                        exitProcess(0)
                    }

                    if (networkCapabilities == null) {
                        val previousNetwork = PlanState.currentNetwork
                        // Acts only on the transition to offline or on a pending refresh; while it
                        // stays offline, each pass just sleeps.
                        if (previousNetwork != 4 || PlanState.refreshPending) {
                            if (previousNetwork != 4) {
                                // lastNetwork is never overwritten with 4, so refreshes while
                                // offline still use the real previous network.
                                PlanState.lastNetwork = previousNetwork
                            }
                            // Coming from 0, there is no plan to refresh, so alarms and usage are
                            // left alone.
                            if (previousNetwork != 0) {
                                PlanState.currentNetwork = 4
                                DataPlanManager(context).updateAlarms(PlanState.lastNetwork)
                                refreshUsage()
                            }
                            if (PlanState.speedIndicatorOn) {
                                // The notifier stays locked while its builder's icon is swapped
                                // and the notification reposted.
                                synchronized(notifications) {
                                    try {
                                        notifications.builder?.setSmallIcon(
                                            Icon.createWithBitmap(notifications.renderSpeedIcon()),
                                        )
                                        notifications.notificationManager.notify(
                                            notifications.primaryNotificationId,
                                            notifications.builder?.build(),
                                        )
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                            // Set again here because the branch above is skipped when the previous
                            // value was 0.
                            PlanState.currentNetwork = 4
                        }
                        try {
                            Thread.sleep(1000)
                        } catch (e: Exception) {
                            // hushed
                        }
                        // Skips the package-change check at the end of the loop while offline.
                        continue
                    } else if ((networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) &&
                        (networkCapabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true) &&
                        (networkCapabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true)
                    ) {
                        // Only validated Wi-Fi with internet counts. After a change, refreshUsage
                        // already ran updateUsage, so that pass takes about two seconds.
                        if (PlanState.currentNetwork != 3 || PlanState.refreshPending) {
                            PlanState.currentNetwork = 3
                            DataPlanManager(context).updateAlarms(PlanState.currentNetwork)
                            refreshUsage()
                            startHouseAdUpdater()
                        }
                        usageBytes = usageHelper.getWifiUsage()
                        updateUsage()
                    } else if ((networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true) &&
                        (networkCapabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true) &&
                        (networkCapabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true)
                    ) {
                        // The notificationPlan setting, not the network itself, decides whether
                        // cellular traffic counts as home or roaming.
                        if (PlanState.notificationPlan == 0) {
                            if (PlanState.currentNetwork != 1 || PlanState.refreshPending) {
                                PlanState.currentNetwork = 1
                                DataPlanManager(context).updateAlarms(PlanState.currentNetwork)
                                refreshUsage()
                                startHouseAdUpdater()
                            }
                            usageBytes = usageHelper.getHomeNetworkUsage()
                            updateUsage()
                        } else if (PlanState.notificationPlan == 1) {
                            if (PlanState.currentNetwork != 2 || PlanState.refreshPending) {
                                PlanState.currentNetwork = 2
                                DataPlanManager(context).updateAlarms(PlanState.currentNetwork)
                                refreshUsage()
                                startHouseAdUpdater()
                            }
                            usageBytes = usageHelper.getRoamingUsage()
                            updateUsage()
                        } else {
                            // For other setting values cellular traffic is not tracked; the loop
                            // only waits.
                            try {
                                Thread.sleep(1000)
                            } catch (e: Exception) {
                                // hushed
                            }
                        }
                    } else {
                        // Networks without validated internet, or with other transports, are only
                        // waited on.
                        try {
                            Thread.sleep(1000)
                        } catch (e: Exception) {
                            // hushed
                        }
                    }
                    // Refresh the stored app list when installed packages have changed
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !Utils.appListLoadPending &&
                        context.packageManager.getChangedPackages(PlanState.changedPackagesSequence) != null
                    ) {
                        // Runs on non-offline passes on Android O and later, when no app-list load
                        // is pending and the package manager reports changes since
                        // PlanState.changedPackagesSequence.
                        AppsDatabase.getInstance(context)?.let {
                            it.query(2, 0)
                        }
                    }
                }
            }
        }
        // START_STICKY lets the system recreate the service after killing it, calling
        // onStartCommand again, possibly with a null intent.
        return START_STICKY
    }

    /**
     * The speed builder is used only when the indicator is on and the device runs Android O or
     * later; otherwise the plain builder is used.
     */
    fun startForegroundNotification(notifier: SpeedNotifier) {
        if (PlanState.speedIndicatorOn && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(notifier.primaryNotificationId, notifier.createSpeedBuilder().build())
        } else {
            startForeground(notifier.primaryNotificationId, notifier.createFallbackBuilder().build())
        }
    }
}
