/*
 * Refreshes one data-plan widget: it reads that widget's saved network and show-plan choice into
 * WidgetSettings, then, on a background coroutine, reads the plan bundle for the network and
 * builds four text lines. Today's traffic replaces the plan figures when no plan exists or plan
 * display is off. It then switches to the main dispatcher to fill a RemoteViews, attach a refresh
 * broadcast and a tap that opens AskPermissions, and push the views to the AppWidgetManager. The
 * settings are copied into a local snapshot before the coroutine starts, so later writes to the
 * shared WidgetSettings do not reach this run.
 */
@file:JvmName("DataPlanWidgetUpdater")

package app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.text.format.DateUtils
import android.view.View
import android.widget.RemoteViews
import app.settings.WidgetSettings
import app.ui.DataPlanManager
import app.ui.TrafficUsageCalculator
import format.ByteFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import oh.mypackage.hasnoname.AskPermissions
import oh.mypackage.hasnoname.R
import oh.mypackage.hasnoname.widgets.DataPlanWidget

fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
    val prefs: SharedPreferences = context.getSharedPreferences(
        "oh.mypackage.hasnoname.widgets.DataPlanWidget",
        Context.MODE_PRIVATE
    )
    // Keys are per widget id, so widget 7 reads appwidget_7_network; with no saved value, the
    // current WidgetSettings value is kept as the default.
    WidgetSettings.network = prefs.getInt("appwidget_" + appWidgetId + "_network", WidgetSettings.network)
    WidgetSettings.showPlan = prefs.getBoolean("appwidget_" + appWidgetId + "_show_plan", WidgetSettings.showPlan)

    val snapshot = arrayOf(WidgetSettings.network.toString(), WidgetSettings.showPlan.toString())


    CoroutineScope(Dispatchers.Default).launch {
        val refreshIntent = Intent(
            context,
            DataPlanWidget::class.java
        ).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra("ON_CLICK_", true)
        val network = snapshot[0].toInt()
        var showPlan = snapshot[1].toBoolean()

        var icon = 0
        // Slots: 0 amount used, 1 renewal or end date, 2 remaining data or status, 3 plan title.
        var dataText = arrayOf("", "", "", "")

        val trafficUsageCalculator = TrafficUsageCalculator(context)
        var trafficUsage = 0L

        val dataPlanManager = DataPlanManager(context)


        val bundle = dataPlanManager.getPlanBundle(network)
        val isPlanExist = bundle.getBoolean("IS_PLAN_EXIST_BUNDLE")
        val planEndDate = bundle.getLong("END_DATE_BUNDLE")
        val dataLimit = bundle.getLong("DATA_LIMIT_BUNDLE")
        val isRecurring = bundle.getBoolean("IS_PLAN_RECURRING_BUNDLE")
        val dataUsage = bundle.getLong("DATA_USAGE_BUNDLE")

        fun getDate(milliSeconds: Long, dateFormat: String?): String? {
            val formatter = SimpleDateFormat(dateFormat, Locale.ENGLISH)
            val calendar = Calendar.getInstance()
            calendar.setTimeInMillis(milliSeconds)
            return formatter.format(calendar.getTime())
        }

        if (isPlanExist) {
            // A data limit of zero is shown as an unlimited plan.
            if (dataLimit == 0L) {
                dataText[0] = ByteFormat.format(2, dataUsage) + " used"
                dataText[2] = "Unlimited data"
                dataText[3] = "Unlimited Plan"
            } else {
                dataText[3] = ByteFormat.format(2, dataLimit) + " Plan"
                dataText[0] = ByteFormat.format(2, dataUsage) + " used"
                // Example: a 5 GB limit with 6 GB used gives -1 GB, so the exceeded text is shown
                // instead of a remaining amount.
                var dataRemaining = dataLimit - dataUsage
                if (dataRemaining < 0) {
                    dataText[2] = "Data limit exceeded"
                } else {
                    dataText[2] = ByteFormat.format(2, dataRemaining) + " remaining"
                }
            }
            // For recurring plans the end date is shown as a renewal date, otherwise as a plain
            // date.
            if (isRecurring) {
                dataText[1] = "Renews on " + getDate(planEndDate, "E MMM dd h:mm a")
            } else {
                dataText[1] = "Date: " + getDate(planEndDate, "E MMM dd h:mm a")
            }
        } else {
            // Inserts a space before the last three characters of the formatted usage.
            dataText[0] =
                ByteFormat.format(2, dataUsage)
                    .substring(0, ByteFormat.format(2, dataUsage).length - 3) + " " +
                        ByteFormat.format(2, dataUsage)
                            .substring(ByteFormat.format(2, dataUsage).length - 3) + " used"

            // no_plan is a marker rather than display text; the views code below checks for it to
            // hide the plan lines.
            dataText[2] = "no_plan"
            dataText[3] = "Today"
            // No plan, no plan period: today's usage is shown, as with plan display off.
            showPlan = false
        }

        // Sets the calculator's window from local midnight today to one DAY_IN_MILLIS later.
        if (!showPlan) {
            val today = Calendar.getInstance()
            today.timeInMillis = System.currentTimeMillis()
            today[Calendar.HOUR_OF_DAY] = 0
            today[Calendar.MINUTE] = 0
            today[Calendar.SECOND] = 0

            var start = today.getTimeInMillis()
            val end = start + DateUtils.DAY_IN_MILLIS

            trafficUsageCalculator.startTime = start
            trafficUsageCalculator.endTime = end

            dataText[3] = "Today"
        }

        // Networks 1, 2 and 3 select the mobile, roaming and Wi-Fi icon and usage; any other value
        // leaves icon 0 and usage 0.
        if (network == 1) {
            icon = R.drawable.icon_mobile_data2

            if (!showPlan) trafficUsage = trafficUsageCalculator.getHomeNetworkUsage()
        } else if (network == 2) {
            icon = R.drawable.icon_flight_roaming2

            if (!showPlan) trafficUsage = trafficUsageCalculator.getRoamingUsage()
        } else if (network == 3) {
            icon = R.drawable.icon_wifi2

            if (!showPlan) trafficUsage = trafficUsageCalculator.getWifiUsage()
        }

        // With plan display off, this overwrites the plan usage text with today's measured
        // traffic.
        if (!showPlan) dataText[0] = ByteFormat.format(2, trafficUsage) + " used"


        withContext(Dispatchers.Main, {

            // Construct the RemoteViews object
            val views = RemoteViews(context.getPackageName(), R.layout.data_plan_widget)
            views.setTextViewText(R.id.app_widget_plan, dataText[3])
            views.setImageViewResource(R.id.app_widget_icon, icon)
            views.setTextViewText(R.id.app_widget_data_used, dataText[0])
            // The plan lines show only when plan display stays on and a plan was found; showPlan
            // is forced off when none exists, so the marker check repeats that case.
            if (showPlan && !dataText[2].equals("no_plan")) {
                views.setTextViewText(R.id.app_widget_data_remaining, dataText[2])
                views.setTextViewText(R.id.app_widget_data_renews_on, dataText[1])
                // A host may reapply these views onto the widget's last ones, where both lines can
                // still be GONE.
                views.setViewVisibility(R.id.app_widget_data_remaining, View.VISIBLE)
                views.setViewVisibility(R.id.app_widget_data_renews_on, View.VISIBLE)
            } else {
                views.setViewVisibility(R.id.app_widget_data_remaining, View.GONE)
                views.setViewVisibility(R.id.app_widget_data_renews_on, View.GONE)
            }

            // Update the refresh icon pending intent onclick
            var pendingIntent: PendingIntent? = null
            // With request code 0 and the same Intent, every widget of the app shares this
            // PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras each time.
            pendingIntent = PendingIntent.getBroadcast(
                context, 0, refreshIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            views.setOnClickPendingIntent(R.id.app_widget_refresh_icon, pendingIntent)


            // Update the whole container pending intent onclick
            val intent = Intent(context, AskPermissions::class.java)
            // The activity is launched from the widget host rather than from an activity, so it is
            // started in a new task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            views.setOnClickPendingIntent(
                R.id.app_widget_container,
                PendingIntent
                    .getActivity(
                        context, 0, intent,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )
            )


            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views)
        })
    }
}
