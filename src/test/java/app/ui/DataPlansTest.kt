package app.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface.BUTTON_POSITIVE
import android.net.ConnectivityManager.TYPE_MOBILE
import android.net.ConnectivityManager.TYPE_WIFI
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import oh.mypackage.hasnoname.CreateDataPlan
import oh.mypackage.hasnoname.R
import oh.mypackage.hasnoname.ZeroRatedAppsSelect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import testing.Host
import testing.NetworkStatsShadows
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Calendar.DATE
import java.util.Locale

/** Data plans as a user makes them: the list from the main menu, the form, the zero-rated picker. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NetworkStatsShadows.Manager::class, NetworkStatsShadows.Stats::class])
class DataPlansTest {
    private val now = System.currentTimeMillis()
    private lateinit var activity: oh.mypackage.hasnoname.MainActivity
    private val list get() = activity.supportFragmentManager.fragments.filterIsInstance<DataPlansListFragment>().first()
    private fun view(id: Int): View = list.requireView().findViewById(id)
    private fun text(id: Int) = (view(id) as TextView).text.toString()
    // Card views of plan type 1, 2, 3: mini add button, heading, details, edit, delete.
    private val cards = mapOf(
        1 to listOf(R.id.floatingButtonNormalPlan, R.id.textViewNormalPlanHeading, R.id.textViewPlanTypeList,
            R.id.buttonEditNormalPlan, R.id.buttonDeleteNormalPlan, R.id.cardViewNormalPlan),
        2 to listOf(R.id.floatingButtonRoaming, R.id.textViewRoamingPlanHeading, R.id.textViewRoamingPlanTypeList,
            R.id.buttonEditRoamingPlan, R.id.buttonDeleteRoamingPlan, R.id.cardViewRoamingPlan),
        3 to listOf(R.id.floatingButtonWifi, R.id.textViewWifiPlanHeading, R.id.textViewWifiPlanTypeList,
            R.id.buttonEditWifiPlan, R.id.buttonDeleteWifiPlan, R.id.cardViewWifiPlan))

    @Before
    fun setUp() {
        Host.grant()
        NetworkStatsShadows.add(TYPE_MOBILE, 10101, 1, 5 shl 20, 0, now - 1000) // home network, app a
        NetworkStatsShadows.add(TYPE_MOBILE, 10102, 1, 1 shl 20, 0, now - 1000) // home network, app b
        NetworkStatsShadows.add(TYPE_MOBILE, 10102, 2, 2 shl 20, 0, now - 1000) // roaming
        NetworkStatsShadows.add(TYPE_WIFI, 10102, 1, 0, 3 shl 20, now - 1000)
        Host.install("com.example.a", 10101)
        Host.install("com.example.b", 10102)
        activity = Host.openFromMenu(R.id.menuDataPlanMain)
        waitLoaded()
    }

    private fun waitLoaded() = Host.waitFor { list.loadingDialog?.isShowing != true }

    /** Taps a list button that opens the form, and starts the form as the system would. */
    private fun openForm(button: Int): CreateDataPlan {
        if (view(button).alpha == 0f) view(R.id.floatingActionButton).performClick()
        view(button).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        return Robolectric.buildActivity(CreateDataPlan::class.java, intent).setup().get()
    }

    private fun CreateDataPlan.pickTime(c: Calendar) {
        createPlanBinding.startTimeText.performClick()
        Host.idle()
        val dialog = ShadowDialog.getLatestDialog() as TimePickerDialog
        dialog.updateTime(c[Calendar.HOUR_OF_DAY], c[Calendar.MINUTE])
        dialog.getButton(BUTTON_POSITIVE).performClick()
    }

    private fun CreateDataPlan.pickDate(field: TextView, c: Calendar) {
        field.performClick()
        Host.idle()
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        dialog.updateDate(c[Calendar.YEAR], c[Calendar.MONTH], c[Calendar.DAY_OF_MONTH])
        dialog.getButton(BUTTON_POSITIVE).performClick()
    }

    private fun CreateDataPlan.save() {
        createPlanBinding.saveButton.performClick()
        Host.waitFor { isFinishing }
        // Back on the list: it reloads when it shows again.
        list.onStop()
        list.onStart()
        waitLoaded()
    }

    private fun day(offset: Int) = Calendar.getInstance().apply {
        add(DATE, offset); set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }

    private fun fmt(c: Calendar) = SimpleDateFormat("E MMM dd h:mm a", Locale.ENGLISH).format(c.time)

    private fun Calendar.plus(field: Int, n: Int) = (clone() as Calendar).apply { add(field, n) }

    private fun CreateDataPlan.type(position: Int) = createPlanBinding.recurringTypeSpinner.setSelection(position)

    private fun CreateDataPlan.limit(amount: String, unit: Int) {
        createPlanBinding.dataLimitInput.setText(amount)
        createPlanBinding.dataUnitSpinner.setSelection(unit)
    }

    private class Kind(val type: Int, val fill: CreateDataPlan.() -> Unit, val heading: String,
                       val start: Calendar, val end: Calendar, val details: String)

    @Test
    fun eachKindOfPlanIsStoredAndShownOnItsCardUntilDeleted() {
        val twoHoursAgo = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, -2); set(Calendar.SECOND, 0) }
        val monthStart = day(0).apply { set(Calendar.DAY_OF_MONTH, 1) }
        val kinds = listOf(
            Kind(1, { pickTime(twoHoursAgo); limit("1.5", 0) }, "1.50 GB per day plan",
                twoHoursAgo, twoHoursAgo.plus(DATE, 1), "6.00 MB is used\nRenews on "),
            Kind(2, { type(1); createPlanBinding.startDaySpinner.setSelection(day(-2)[Calendar.DAY_OF_WEEK] - 1); limit("300", 1) },
                "300.00 MB per week plan (roaming)", day(-2), day(5), "2.00 MB is used\nRenews on "),
            Kind(3, { type(2); createPlanBinding.startDateMonthInput.setText("1"); createPlanBinding.limitedSwitch.performClick() },
                "Unlimited data per month plan (wifi)", monthStart, monthStart.plus(Calendar.MONTH, 1), "3.00 MB is used\nRenews on "),
            Kind(1, { type(3); createPlanBinding.cycleDurationInput.setText("3"); pickDate(createPlanBinding.customDateText, day(-10)); limit("2.346", 0) },
                "2.35 GB custom plan", day(-1), day(2), "6.00 MB is used\nRenews on "),
            Kind(2, { createPlanBinding.recurringSwitch.performClick(); pickDate(createPlanBinding.startDateText, day(-3))
                pickDate(createPlanBinding.endDateText, day(3)); limit("1", 0) },
                "1.00 GB plan (roaming)", day(-3), day(3), "2.00 MB is used\nDate: "))
        for (k in kinds) {
            val card = cards[k.type]!!
            openForm(card[0]).apply(k.fill).save()
            assertEquals(k.heading, text(card[1]))
            assertEquals(k.details + fmt(k.end), text(card[2]))
            val bundle = DataPlanManager(activity).getPlanBundle(k.type)
            assertEquals(k.start.timeInMillis / 1000, bundle.getLong("START_DATE_BUNDLE") / 1000)
            assertEquals(k.end.timeInMillis / 1000, bundle.getLong("END_DATE_BUNDLE") / 1000)

            view(card[4]).performClick()
            waitLoaded()
            assertEquals(View.GONE, view(card[5]).visibility)
            assertFalse(DataPlanManager(activity).getPlanBundle(k.type).getBoolean("IS_PLAN_EXIST_BUNDLE"))
        }
        assertEquals(View.VISIBLE, view(R.id.textViewNoPlans).visibility)
    }
}
