/*
 * Loads a stored data plan for one of three kinds, works out the plan's current period, and
 * reports usage inside that period. selectPrefs picks the preference file for kind 1, 2 or 3, and
 * loadPlan fills the shared plan fields from it. getUsageDisplay, getPlanBundle and updateAlarms
 * call selectPrefs first, so those fields reflect the kind asked for last. The period is copied
 * onto usageSource, and its home, roaming or wifi total, less the usage of listed apps, becomes
 * display text or a Bundle. updateAlarms reuses the fields to schedule a broadcast alarm and
 * publish the plan to PlanState.
 */
package app.ui

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.format.DateUtils
import format.ByteFormat
import oh.mypackage.hasnoname.MyBroadcastReceiver
import plan.PlanState
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

class DataPlanManager(private val context: Context) {

    /**
     * Kind last passed to selectPrefs; 1, 2 and 3 pick a preference file and a usage query, and
     * getTotalUsage returns 0 for any other value.
     */
    var simType = 0
    /**
     * Shared by every query; its startTime, endTime and uid are overwritten before use, so each
     * value holds only until the next call changes it.
     */
    private val usageSource =
        TrafficUsageCalculator(context.applicationContext)


    /**
     * Assigned only by selectPrefs for kinds 1 to 3, and loadPlan reads it unchecked, so
     * selectPrefs with one of those kinds has to run first.
     */
    lateinit var sharedPreferences: SharedPreferences

    /**
     * Period bounds in epoch milliseconds; endDate is the next renewal, or the fixed end of a
     * one-off plan.
     */
    var startDate = 0L
    var endDate = 0L
    /**
     * Limit in bytes; 0 for an unlimited plan and in the no-plan defaults.
     */
    var dataLimit = 0L
    var isRecurring = false
    var hasPlan = false
    /**
     * Set by getUsageDisplay before it loads; once true, loading with no stored plan leaves the
     * previous period and limit in place instead of resetting them to today.
     */
    var initialized = false

    private var alarmManager: AlarmManager? = null
    private var alarmIntent: PendingIntent? = null

    private var nextAlarmTime = 0L


    /**
     * Display pieces built by loadPlan and joined by getUsageDisplay.
     */
    var dataText = ""
    var planLabel = ""
    var renewText = ""

    fun selectPrefs(type: Int) {

        simType = type

        // Any other kind changes simType but leaves the preference file and the plan fields as
        // they were.
        when (type) {

            1 -> {
                sharedPreferences = context.applicationContext.getSharedPreferences(
                    "com.example.myapp4",
                    Context.MODE_PRIVATE
                )
                loadPlan()
            }

            2 -> {
                sharedPreferences = context.getSharedPreferences(
                    "com.example.myappFile2",
                    Context.MODE_PRIVATE
                )
                loadPlan()
            }

            3 -> {
                sharedPreferences = context.getSharedPreferences(
                    "oh.mypackage.hasnoname.wifi_plan_file",
                    Context.MODE_PRIVATE
                )
                loadPlan()
            }
        }
    }

    /* ==========================================================
       Loading / parsing
    ========================================================== */

    fun loadPlan() {

        // This key alone marks a saved plan; each other key falls back to its default when absent.
        if (sharedPreferences.contains("IS_SHARED_PREF_EXIST")) {

            hasPlan = true

            val limited = sharedPreferences.getBoolean("Is_Limited", true)

            if (limited) {

                // Spinner index 0 means GB, any other means MB
                val dataLimitSpinner =
                    sharedPreferences.getInt("Spinner_Data_MB_GB", 0)

                val multiplier =
                    if (dataLimitSpinner == 0) 1024 * 1024 * 1024 else 1024 * 1024

                // Data_Limit stores the bit pattern of a double; e.g. 2.5 with spinner 0 gives 2.5
                // × 1073741824 = 2684354560 bytes, and with any other spinner 2.5 × 1048576 =
                // 2621440 bytes.
                dataLimit =
                    (java.lang.Double.longBitsToDouble(
                        sharedPreferences.getLong(
                            "Data_Limit",
                            0L
                        )
                    ) * multiplier).toLong()

                dataText = ByteFormat.format(2, dataLimit)

            } else {

                dataLimit = 0L
                dataText = "Unlimited data"
            }

            // A one-off plan takes its stored start and end as they are and never renews.
            if (!sharedPreferences.getBoolean("SWITCH_IS_RECURRING", true)) {

                isRecurring = false
                startDate = sharedPreferences.getLong("Start_Date", 0L)
                endDate = sharedPreferences.getLong("End_Date", 0L)

                planLabel = " plan"

                renewText =
                    "Date: " +
                            SimpleDateFormat(
                                "E MMM dd h:mm a",
                                Locale.ENGLISH
                            ).format(Date(endDate))

            } else {

                isRecurring = true

                // 0 = daily, 1 = weekly, 2 = monthly, 3 = custom period in days
                when (sharedPreferences.getInt("Recurring_Type", 0)) {

                    0 -> {

                        val hour =
                            sharedPreferences.getInt("Start_Time_Hour", 0)

                        val minute =
                            sharedPreferences.getInt("Start_Time_Minute", 0)

                        // Today at the stored time; e.g. with 06:00, at 09:00 the period runs from
                        // today 06:00 to tomorrow 06:00, and at 04:00 from yesterday 06:00 to
                        // today 06:00.
                        val c =
                            Calendar.getInstance().apply {
                                set(Calendar.HOUR_OF_DAY, hour)
                                set(Calendar.MINUTE, minute)
                                set(Calendar.SECOND, 0)
                            }

                        if (System.currentTimeMillis() >= c.timeInMillis) {
                            startDate = c.timeInMillis
                            c.add(Calendar.DATE, 1)
                            endDate = c.timeInMillis
                        } else {
                            endDate = c.timeInMillis
                            c.add(Calendar.DATE, -1)
                            startDate = c.timeInMillis
                        }

                        planLabel = " per day plan"

                        renewText =
                            "Renews on " +
                                    SimpleDateFormat(
                                        "E MMM dd h:mm a",
                                        Locale.ENGLISH
                                    ).format(Date(endDate))
                    }


                    1 -> {

                        // Calendar numbers weekdays from 1 (Sunday), so the stored 0-based index
                        // is shifted up by one.
                        val day =
                            sharedPreferences.getInt("Start_Day", 0) + 1

                        // Setting DAY_OF_WEEK moves to that weekday, at midnight, inside the
                        // current calendar week, which can fall before or after now.
                        val c =
                            Calendar.getInstance().apply {

                                set(Calendar.HOUR_OF_DAY, 0)
                                set(Calendar.MINUTE, 0)
                                set(Calendar.SECOND, 0)

                                set(Calendar.DAY_OF_WEEK, day)
                            }

                        startDate = c.timeInMillis


                        // If that midnight is still ahead, it is the renewal and the period began
                        // seven days earlier; otherwise the period began then and renews seven
                        // days later.
                        if (startDate >= System.currentTimeMillis()) {

                            endDate = c.timeInMillis
                            c.add(Calendar.DAY_OF_WEEK, -7)
                            startDate = c.timeInMillis

                        } else {

                            c.add(Calendar.DAY_OF_WEEK, 7)
                            endDate = c.timeInMillis
                        }

                        planLabel = " per week plan"

                        renewText =
                            "Renews on " +
                                    SimpleDateFormat(
                                        "E MMM dd h:mm a",
                                        Locale.ENGLISH
                                    ).format(Date(endDate))
                    }


                    2 -> {

                        // Stored day of month, default 5, at midnight in the current month; e.g.
                        // day 5 seen on the 20th gives the 5th of this month to the 5th of next,
                        // and seen on the 3rd gives the 5th of last month to the 5th of this one.
                        val c =
                            Calendar.getInstance().apply {
                                set(Calendar.HOUR_OF_DAY, 0)
                                set(Calendar.MINUTE, 0)
                                set(Calendar.SECOND, 0)
                                set(
                                    Calendar.DATE,
                                    sharedPreferences.getInt("Start_Date_Month", 5)
                                )
                            }

                        startDate = c.timeInMillis

                        if (System.currentTimeMillis() < startDate) {
                            endDate = startDate
                            c.add(Calendar.MONTH, -1)
                            startDate = c.timeInMillis
                        } else {
                            c.add(Calendar.MONTH, 1)
                            endDate = c.timeInMillis
                        }

                        planLabel = " per month plan"

                        renewText =
                            "Renews on " +
                                    SimpleDateFormat(
                                        "E MMM dd h:mm a",
                                        Locale.ENGLISH
                                    ).format(Date(endDate))
                    }

                    3 -> {

                        // Custom cycles count from Custom_Date at midnight, in steps of cycleDays
                        // days, default 5.
                        val cycleDays =
                            sharedPreferences.getInt("Cycle_Duration", 5)

                        val c = Calendar.getInstance().apply {

                            timeInMillis =
                                sharedPreferences.getLong("Custom_Date", 0L)

                            set(Calendar.HOUR_OF_DAY, 0)
                            set(Calendar.MINUTE, 0)
                            set(Calendar.SECOND, 0)

                            add(Calendar.DATE, cycleDays)
                        }

                        startDate = c.timeInMillis

                        // Steps forward until a boundary is now or later; e.g. anchor day 0, a
                        // 5-day cycle and now at day 12 give boundaries 5, 10, 15, so the period
                        // runs from day 10 to day 15.
                        while (System.currentTimeMillis() > startDate) {

                            c.add(
                                Calendar.DATE,
                                cycleDays
                            )

                            startDate = c.timeInMillis
                        }

                        endDate = startDate

                        c.add(
                            Calendar.DATE,
                            -cycleDays
                        )

                        startDate = c.timeInMillis

                        planLabel = " custom plan"

                        renewText =
                            "Renews on " +
                                    SimpleDateFormat(
                                        "E MMM dd h:mm a",
                                        Locale.ENGLISH
                                    ).format(Date(endDate))
                    }
                }
            }

        } else {

            hasPlan = false

            // Without a stored plan, the defaults cover one day from today's midnight, unlimited
            // and recurring, but only until getUsageDisplay has run once.
            if (!initialized) {
                val start = Calendar.getInstance().apply {
                    timeInMillis = System.currentTimeMillis()
                    set(Calendar.HOUR_OF_DAY, 0)
                    set(Calendar.MINUTE, 0)
                    set(Calendar.SECOND, 0)
                }

                startDate = start.timeInMillis
                endDate = startDate + DateUtils.DAY_IN_MILLIS
                dataLimit = 0L
                isRecurring = true
            }
        }
    }



    /* ==========================================================
       Usage computation
    ========================================================== */

    fun getUsageDisplay(type: Int): Array<String> {
        var planText = ""
        var usageText = ""
        initialized = true

        selectPrefs(type)

        // A missing plan yields a one-element array; callers get the two display strings only when
        // a plan exists.
        if (!hasPlan) {
            return arrayOf("NO_PLAN")
        }

        // Every usage query below, including those made through getAppsDataUsage, runs after the
        // period is copied here.
        usageSource.startTime = startDate
        usageSource.endTime = endDate

        // Each branch pairs one kind with one query (1 home network, 2 roaming, 3 wifi); any other
        // kind leaves both texts empty.
        when (type) {

            2 -> {
                planText = "$dataText$planLabel (roaming)"

                usageText =
                    ByteFormat.format(
                        2,
                        usageSource.getRoamingUsage() - getAppsDataUsage()
                    )
            }

            1 -> {
                planText = "$dataText$planLabel"

                usageText =
                    ByteFormat.format(
                        2,
                        usageSource.getHomeNetworkUsage() - getAppsDataUsage()
                    )
            }

            3 -> {
                planText = "$dataText$planLabel (wifi)"

                usageText =
                    ByteFormat.format(
                        2,
                        usageSource.getWifiUsage() - getAppsDataUsage()
                    )
            }
        }

        // The second entry puts the used amount and the renewal text on separate lines.
        return arrayOf(planText, "$usageText is used\n$renewText")
    }


    /**
     * Reads usage for whatever uid was last set on usageSource, through the query that matches
     * simType; kinds other than 1 to 3 return 0 without querying.
     */
    fun getTotalUsage(): Long {

        var usage: Long = 0

        usage +=
            if (simType == 1) {
                usageSource.getHomeNetworkUidUsage()
            } else if (simType == 2) {
                usageSource.getRoamingUidUsage()
            } else if (simType == 3){
                usageSource.getWifiUidUsage()
            } else {
                return 0L
            }

        return usage
    }

    // Usage of the apps listed for this plan, which is left out of the plan's total
    fun getAppsDataUsage(): Long {

        var usages = 0L

        // With no plan the sum stays 0; otherwise the list for simType is copied before iterating,
        // and each entry adds its usage over the window already set on usageSource.
        if (hasPlan) {
            val zeroRatedArrayList: MutableList<String> = AppsDatabase
                .getInstance(context)
                .getZeroRatedList(simType)
            val zeroRatedClone = ArrayList(zeroRatedArrayList)
            zeroRatedClone.let {
                if (it.size > 0) {
                    val clone = ArrayList(it)
                    for (packageName in clone) {

                        try {

                            val info =
                                context.packageManager.getApplicationInfo(
                                    packageName,
                                    PackageManager.GET_META_DATA
                                )

                            // getTotalUsage takes no uid, so it is set on usageSource first;
                            // afterwards usageSource.uid holds the last app handled.
                            usageSource.uid = info.uid
                            usages += getTotalUsage()

                        } catch (e: PackageManager.NameNotFoundException) {

                            // Entries that are no package name are taken as a uid
                            try {

                                // An entry that is neither an installed package nor a number is
                                // skipped and adds nothing.
                                usageSource.uid = packageName.toInt()
                                usages += getTotalUsage()

                            } catch (ex: Exception) {
                            }
                        }
                    }
                }
            }
        }

        return usages
    }

    /* ==========================================================
       Intent bundle builder
    ========================================================== */

    fun getPlanBundle(simType: Int): Bundle {

        // The parameter shadows the simType property; selectPrefs copies it into the property,
        // which getAppsDataUsage and getTotalUsage read.
        selectPrefs(simType)

        val bundle = Bundle()

        // Unlike getUsageDisplay, there is no hasPlan check here, so without a plan the bundle
        // carries the default or earlier period with hasPlan false; kinds other than 1 to 3 leave
        // usage at 0.
        var dataUsage = 0L

        usageSource.startTime = startDate
        usageSource.endTime = endDate

        when (simType) {

            1 -> dataUsage =
                usageSource.getHomeNetworkUsage() - getAppsDataUsage()

            2 -> dataUsage =
                usageSource.getRoamingUsage() - getAppsDataUsage()

            3 -> dataUsage =
                usageSource.getWifiUsage() - getAppsDataUsage()
        }

        bundle.putLong("START_DATE_BUNDLE", startDate)
        bundle.putLong("END_DATE_BUNDLE", endDate)
        bundle.putLong("DATA_LIMIT_BUNDLE", dataLimit)
        bundle.putBoolean("IS_PLAN_EXIST_BUNDLE", hasPlan)
        bundle.putBoolean("IS_PLAN_RECURRING_BUNDLE", isRecurring)
        bundle.putLong("DATA_USAGE_BUNDLE", dataUsage)

        return bundle
    }


    /* ==========================================================
       Alarm integration
    ========================================================== */

    private fun setupAlarm() {

        alarmManager =
            context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        val intent = Intent(context, MyBroadcastReceiver::class.java).apply {
            action = "ALARM_ACTION"
        }

        // Request code 0 with the same component and action yields a matching PendingIntent on
        // every call, which is what lets the later cancel reach an alarm set on an earlier call.
        alarmIntent = PendingIntent.getBroadcast(
            context.applicationContext,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    fun updateAlarms(simType: Int) {

        selectPrefs(simType)

        // Acts only when PlanState.currentNetwork equals this kind or is 4; otherwise any
        // scheduled alarm and PlanState stay untouched.
        if (PlanState.currentNetwork == simType ||
            PlanState.currentNetwork == 4
        ) {

            // The PendingIntent equals the one scheduled earlier, so the earlier alarm is cancelled.
            setupAlarm()
            alarmManager?.cancel(alarmIntent)

            // Cleared so that each branch below builds a fresh manager and PendingIntent before
            // scheduling.
            alarmManager = null
            alarmIntent = null

            // 30 minutes from now
            nextAlarmTime =
                System.currentTimeMillis() + 1_800_000

            if (isRecurring) {

                nextAlarmTime =
                    System.currentTimeMillis() + 1_800_000

                setupAlarm()

                // With currentNetwork 4, the alarm fires at whichever comes sooner, renewal or 30
                // minutes; e.g. at 10:00 a renewal at 10:10 fires then, and one at 12:00 fires at
                // 10:30.
                if (PlanState.currentNetwork == 4) {
                    if (endDate < nextAlarmTime) {
                        alarmManager?.setExact(
                            AlarmManager.RTC,
                            endDate,
                            alarmIntent
                        )
                    } else {

                        alarmManager?.setExact(
                            AlarmManager.RTC,
                            nextAlarmTime,
                            alarmIntent
                        )
                    }

                } else {

                    // For the matching kind, the alarm fires only at renewal; RTC uses wall-clock
                    // time and does not wake a sleeping device.
                    alarmManager?.setExact(
                        AlarmManager.RTC,
                        endDate,
                        alarmIntent
                    )
                }


            } else {

                // A one-off plan gets the 30-minute alarm only when currentNetwork is 4; otherwise
                // the cancelled alarm is not replaced.
                if (PlanState.currentNetwork == 4) {

                    setupAlarm()

                    alarmManager?.setExact(
                        AlarmManager.RTC,
                        nextAlarmTime,
                        alarmIntent
                    )
                }
            }

            // The freshly loaded plan is published only after the alarm handling above.
            PlanState.planStart = startDate
            PlanState.planEnd = endDate
            PlanState.planLimit = dataLimit
            PlanState.planEnabled = hasPlan
            PlanState.autoRenew = isRecurring


        }

    }
}
