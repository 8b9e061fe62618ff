/*
 * Drives DataPlanWidget end to end under Robolectric. A widget is created through the shadow
 * AppWidgetManager, configured on DataPlanWidgetConfigureActivity, and its RemoteViews are read
 * back as text. Network choices are 1 for mobile, 2 for roaming and 3 for wifi, matching spinner
 * positions 0 to 2. Drawing happens off the main thread, so every check polls with waitFor while
 * idling the main looper. Usage comes from buckets added to NetworkStatsShadows, and plans come
 * from preferences written by savePlan.
 */
package app.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager.TYPE_MOBILE
import android.net.ConnectivityManager.TYPE_WIFI
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import oh.mypackage.hasnoname.MainActivity
import oh.mypackage.hasnoname.R
import oh.mypackage.hasnoname.widgets.DataPlanWidget
import oh.mypackage.hasnoname.widgets.DataPlanWidgetConfigureActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import testing.NetworkStatsShadows
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NetworkStatsShadows.Manager::class, NetworkStatsShadows.Stats::class])
class DataPlanWidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is the shadow of the app widget manager; it creates widgets and inflates their current
     * RemoteViews for reading.
     */
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))
    private val mb = 1024L * 1024
    private val day = 86_400_000L
    // A second after midnight: the updater's "today" starts at midnight of the current millisecond.
    private val today = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 1) }.timeInMillis

    @Before fun setUp() = NetworkStatsShadows.install(app)

    /** Places a widget and saves its choice on its configure screen, as the launcher has it. */
    private fun place(network: Int, showPlan: Boolean): Int {
        val id = widgets.createWidget(DataPlanWidget::class.java, R.layout.data_plan_widget)
        // Waits for the first draw to fill the used text, so the configure screen does not race
        // the initial update.
        waitFor(false) { used(id).isEmpty() }
        val intent = Intent(app, DataPlanWidgetConfigureActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        val screen = Robolectric.buildActivity(DataPlanWidgetConfigureActivity::class.java, intent).setup().get()
        // Spinner positions are zero-based, while the saved network code starts at 1.
        screen.findViewById<Spinner>(R.id.spnrWidgetNetwork).setSelection(network - 1)
        // The show-plan switch starts on, so one click turns it off; the preference check below
        // confirms the resulting value.
        if (!showPlan) screen.findViewById<View>(R.id.switchWidgetShowPlan).performClick()
        // Lets the selection and switch listeners run before Save reads them.
        shadowOf(Looper.getMainLooper()).idle()
        screen.findViewById<View>(R.id.btnWidgetSave).performClick()
        waitFor(true) { screen.isFinishing }
        val prefs = app.getSharedPreferences(DataPlanWidget::class.java.name, Context.MODE_PRIVATE)
        // The defaults are 0 and the opposite of showPlan, so a key that was never written fails
        // the comparison.
        assertEquals(listOf(network, showPlan), listOf(prefs.getInt("appwidget_${id}_network", 0), prefs.getBoolean("appwidget_${id}_show_plan", !showPlan)))
        return id
    }

    /**
     * Hidden views read as "-", which keeps them apart from a visible but empty text.
     */
    private fun text(id: Int, view: Int) = widgets.getViewFor(id).findViewById<TextView>(view).let { if (it.visibility == View.VISIBLE) it.text.toString() else "-" }

    private fun used(id: Int) = text(id, R.id.app_widget_data_used)

    /**
     * Returns the plan label, used, remaining, renewal text and the icon's resource id, in that
     * order.
     */
    private fun drawn(id: Int) = listOf(text(id, R.id.app_widget_plan), used(id), text(id, R.id.app_widget_data_remaining),
        text(id, R.id.app_widget_data_renews_on), shadowOf(widgets.getViewFor(id).findViewById<ImageView>(R.id.app_widget_icon).drawable).createdFromResId)

    /** The widget is drawn on a worker thread, then on the main thread. */
    private fun waitFor(expected: Any, actual: () -> Any) {
        // Polls for up to 5 s; if the value never matches, the final assert reports the last value
        // seen.
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end && actual() != expected) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(expected, actual())
    }

    /**
     * The limit is stored as the raw bits of a double in a long preference; the plan is one-off,
     * starting a day before today and ending at end.
     */
    private fun savePlan(file: String, limitGb: Double, end: Long) = app.getSharedPreferences(file, Context.MODE_PRIVATE).edit()
        .putBoolean("IS_SHARED_PREF_EXIST", true).putLong("Data_Limit", java.lang.Double.doubleToLongBits(limitGb))
        .putBoolean("SWITCH_IS_RECURRING", false).putLong("Start_Date", today - day).putLong("End_Date", end).commit()

    @Test
    fun mobileWithPlanShowsPlanFigures() {
        val end = today + 5 * day
        savePlan("com.example.myapp4", 2.0, end)
        // Only home mobile bytes count toward the plan: 200+100 = 300 MB, and the 50 MB roaming
        // bucket is left out. Remaining is 2048-300 = 1748 MB, about 1.71 GB.
        NetworkStatsShadows.add(TYPE_MOBILE, 10123, 1, 200 * mb, 100 * mb, today)
        NetworkStatsShadows.add(TYPE_MOBILE, 10123, 2, 50 * mb, 0, today)
        val id = place(1, true)
        waitFor(listOf("2.00 GB Plan", "300.00 MB used", "1.71 GB remaining",
            "Date: " + SimpleDateFormat("E MMM dd h:mm a", Locale.ENGLISH).format(end), R.drawable.icon_mobile_data2)) { drawn(id) }
    }

    @Test
    fun withoutPlanOrPlanDisplayShowsTodaysUsageOfAllApps() {
        NetworkStatsShadows.add(TYPE_WIFI, 10123, 1, 3 * mb, 2 * mb, today)
        NetworkStatsShadows.add(TYPE_MOBILE, 10124, 2, 7 * mb, 1 * mb, today)
        // today is one second past midnight, so this bucket sits a second before midnight and is
        // outside today's total.
        NetworkStatsShadows.add(TYPE_MOBILE, 10124, 2, 99 * mb, 0, today - 2000)
        val wifi = place(3, true)
        // Wifi today is 3+2 = 5 MB across all apps; the remaining and renewal views are hidden.
        waitFor(listOf("Today", "5.00 MB used", "-", "-", R.drawable.icon_wifi2)) { drawn(wifi) }
        // A plan is saved before the roaming widget is placed, but with plan display off the
        // widget still shows today's figures.
        savePlan("com.example.myappFile2", 1.0, today + day)
        val roaming = place(2, false)
        // Roaming today is 7+1 = 8 MB; the 99 MB bucket from before midnight does not count.
        waitFor(listOf("Today", "8.00 MB used", "-", "-", R.drawable.icon_flight_roaming2)) { drawn(roaming) }
    }

    @Test
    fun refreshIconAndDialogRedrawEveryWidget() {
        val wifi = place(3, false)
        val roaming = place(2, false)
        // Both widgets first draw with no usage, which is shown as 0 KB.
        waitFor(listOf("0 KB used", "0 KB used")) { listOf(used(wifi), used(roaming)) }
        NetworkStatsShadows.add(TYPE_WIFI, 10123, 1, 1 * mb, 0, today)
        NetworkStatsShadows.add(TYPE_MOBILE, 10123, 2, 2 * mb, 0, today)
        // The refresh icon on one widget redraws every widget, so the roaming widget changes too.
        widgets.getViewFor(wifi).findViewById<View>(R.id.app_widget_refresh_icon).performClick()
        waitFor(listOf("1.00 MB used", "2.00 MB used")) { listOf(used(wifi), used(roaming)) }

        // Buckets accumulate, so after this second round the totals are 2 and 4 MB.
        NetworkStatsShadows.add(TYPE_WIFI, 10123, 1, 1 * mb, 0, today)
        NetworkStatsShadows.add(TYPE_MOBILE, 10123, 2, 2 * mb, 0, today)
        // The add-widget menu item opens a dialog whose refresh button also redraws every placed
        // widget.
        Robolectric.buildActivity(MainActivity::class.java).setup().get().handleMenuItem(R.id.addWidgetMain)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnWidgetRefresh).performClick()
        waitFor(listOf("2.00 MB used", "4.00 MB used")) { listOf(used(wifi), used(roaming)) }
    }
}
