package app.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.switchmaterial.SwitchMaterial
import oh.mypackage.hasnoname.MainActivity
import oh.mypackage.hasnoname.R
import oh.mypackage.hasnoname.widgets.DataPlanWidget
import oh.mypackage.hasnoname.widgets.DataPlanWidgetConfigureActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAppWidgetManager
import org.robolectric.shadows.ShadowDialog
import testing.NetworkStatsShadows
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NetworkStatsShadows.Manager::class, NetworkStatsShadows.Stats::class])
class DataPlanWidgetTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val widgets: ShadowAppWidgetManager = shadowOf(AppWidgetManager.getInstance(app))
    private val mb = 1024L * 1024
    private val midnight = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0)
    }.timeInMillis

    @Before
    fun setUp() {
        NetworkStatsShadows.install(app)
    }

    /** Places a widget and configures it through its configure screen, as the launcher does. */
    private fun place(network: Int, showPlan: Boolean): Int {
        val id = widgets.createWidget(DataPlanWidget::class.java, R.layout.data_plan_widget)
        waitFor { text(id, R.id.app_widget_data_used).isNotEmpty() }
        val intent = Intent(app, DataPlanWidgetConfigureActivity::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        val activity = Robolectric.buildActivity(DataPlanWidgetConfigureActivity::class.java, intent).setup().get()
        activity.findViewById<Spinner>(R.id.spnrWidgetNetwork).setSelection(network - 1)
        val switch = activity.findViewById<SwitchMaterial>(R.id.switchWidgetShowPlan)
        if (switch.isChecked != showPlan) switch.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<Button>(R.id.btnWidgetSave).performClick()
        waitFor { activity.isFinishing }
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(activity).resultCode)
        val prefs = app.getSharedPreferences("oh.mypackage.hasnoname.widgets.DataPlanWidget", Context.MODE_PRIVATE)
        assertEquals(network, prefs.getInt("appwidget_${id}_network", 0))
        assertEquals(showPlan, prefs.getBoolean("appwidget_${id}_show_plan", !showPlan))
        return id
    }

    private fun text(id: Int, view: Int) = widgets.getViewFor(id).findViewById<TextView>(view).text.toString()

    private fun visible(id: Int, view: Int) = widgets.getViewFor(id).findViewById<View>(view).visibility == View.VISIBLE

    private fun icon(id: Int) =
        shadowOf(widgets.getViewFor(id).findViewById<ImageView>(R.id.app_widget_icon).drawable).createdFromResId

    /** The widget is drawn on a worker thread and then on the main thread. */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        assertTrue("timed out", condition())
    }

    private fun savePlan(file: String, limitGb: Double, start: Long, end: Long) {
        app.getSharedPreferences(file, Context.MODE_PRIVATE).edit()
            .putBoolean("IS_SHARED_PREF_EXIST", true).putBoolean("Is_Limited", true)
            .putInt("Spinner_Data_MB_GB", 0).putLong("Data_Limit", java.lang.Double.doubleToLongBits(limitGb))
            .putBoolean("SWITCH_IS_RECURRING", false).putLong("Start_Date", start).putLong("End_Date", end)
            .commit()
    }

    @Test
    fun mobileWithPlanShowsPlanFigures() {
        val end = midnight + 5 * 86_400_000L
        savePlan("com.example.myapp4", 2.0, midnight - 86_400_000L, end)
        NetworkStatsShadows.add(ConnectivityManager.TYPE_MOBILE, 10123, 1, 200 * mb, 100 * mb, midnight + 1)
        NetworkStatsShadows.add(ConnectivityManager.TYPE_MOBILE, 10123, 2, 50 * mb, 0, midnight + 1)
        val id = place(1, true)
        waitFor { text(id, R.id.app_widget_plan) == "2.00 GB Plan" }
        assertEquals("300.00 MB used", text(id, R.id.app_widget_data_used))
        assertEquals("1.71 GB remaining", text(id, R.id.app_widget_data_remaining))
        assertEquals("Date: " + SimpleDateFormat("E MMM dd h:mm a", Locale.ENGLISH).format(end),
            text(id, R.id.app_widget_data_renews_on))
        assertEquals(R.drawable.icon_mobile_data2, icon(id))
    }

    @Test
    fun withoutPlanOrPlanDisplayShowsTodaysDeviceUsage() {
        NetworkStatsShadows.add(ConnectivityManager.TYPE_WIFI, 10123, 1, 3 * mb, 2 * mb, midnight + 1)
        NetworkStatsShadows.add(ConnectivityManager.TYPE_MOBILE, 10124, 2, 7 * mb, 1 * mb, midnight + 1)
        NetworkStatsShadows.add(ConnectivityManager.TYPE_MOBILE, 10124, 2, 99 * mb, 0, midnight - 1)
        // Wi-Fi with plan display but no plan saved.
        val wifi = place(3, true)
        waitFor { text(wifi, R.id.app_widget_data_used) == "5.00 MB used" }
        assertEquals("Today", text(wifi, R.id.app_widget_plan))
        assertEquals(R.drawable.icon_wifi2, icon(wifi))
        assertTrue(!visible(wifi, R.id.app_widget_data_remaining) && !visible(wifi, R.id.app_widget_data_renews_on))
        // Roaming with a plan saved, plan display off: today's roaming traffic of every app.
        savePlan("com.example.myappFile2", 1.0, midnight - 86_400_000L, midnight + 86_400_000L)
        val roaming = place(2, false)
        waitFor { text(roaming, R.id.app_widget_data_used) == "8.00 MB used" }
        assertEquals("Today", text(roaming, R.id.app_widget_plan))
        assertEquals(R.drawable.icon_flight_roaming2, icon(roaming))
        assertTrue(!visible(roaming, R.id.app_widget_data_remaining))
    }

    @Test
    fun refreshIconAndDialogRedrawEveryWidget() {
        val wifi = place(3, false)
        val roaming = place(2, false)
        waitFor { text(wifi, R.id.app_widget_data_used) == "0 KB used" && text(roaming, R.id.app_widget_data_used) == "0 KB used" }

        NetworkStatsShadows.add(ConnectivityManager.TYPE_WIFI, 10123, 1, 1 * mb, 0, midnight + 1)
        NetworkStatsShadows.add(ConnectivityManager.TYPE_MOBILE, 10123, 2, 2 * mb, 0, midnight + 1)
        widgets.getViewFor(wifi).findViewById<View>(R.id.app_widget_refresh_icon).performClick()
        waitFor { text(wifi, R.id.app_widget_data_used) == "1.00 MB used" && text(roaming, R.id.app_widget_data_used) == "2.00 MB used" }

        NetworkStatsShadows.add(ConnectivityManager.TYPE_WIFI, 10123, 1, 1 * mb, 0, midnight + 1)
        NetworkStatsShadows.add(ConnectivityManager.TYPE_MOBILE, 10123, 2, 2 * mb, 0, midnight + 1)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.isVisibleAt(R.id.addWidgetMain)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<Button>(R.id.btnWidgetRefresh).performClick()
        assertTrue(!dialog.isShowing)
        waitFor { text(wifi, R.id.app_widget_data_used) == "2.00 MB used" && text(roaming, R.id.app_widget_data_used) == "4.00 MB used" }
    }
}
