/*
 * Robolectric tests of the data plans screen. setUp grants permissions, seeds network usage for
 * two apps and opens DataPlansListFragment from MainActivity's menu. The tests fill CreateDataPlan
 * through its binding and save it, then check the list cards, the stored plan bundle, the
 * validation toasts, text contrast on the dark theme and the zero-rated apps. Activities are built
 * by hand from the intents the screens start, and waits make sure background loads have ended
 * before each assert.
 */
package app.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface.BUTTON_POSITIVE
import android.net.ConnectivityManager.TYPE_MOBILE
import android.net.ConnectivityManager.TYPE_WIFI
import android.util.TypedValue
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import oh.mypackage.hasnoname.CreateDataPlan
import oh.mypackage.hasnoname.R
import oh.mypackage.hasnoname.ZeroRatedAppsSelect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import testing.Host
import testing.NetworkStatsShadows
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Calendar.DATE
import java.util.Locale

/**
 * The shadows answer usage queries from the entries added in setUp, so every used total below is
 * known.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NetworkStatsShadows.Manager::class, NetworkStatsShadows.Stats::class])
class DataPlansTest {
    private lateinit var main: oh.mypackage.hasnoname.MainActivity
    /**
     * A getter, so each use finds the fragment that is added now; [0] throws if there is none.
     */
    private val list get() = main.supportFragmentManager.fragments.filterIsInstance<DataPlansListFragment>()[0]
    private fun view(id: Int): View = list.requireView().findViewById(id)
    private fun text(id: Int) = (view(id) as TextView).text.toString()
    // Per plan type: add button, heading, details, delete button, card.
    private val cards = mapOf(1 to listOf(R.id.floatingButtonNormalPlan, R.id.textViewNormalPlanHeading,
        R.id.textViewPlanTypeList, R.id.buttonDeleteNormalPlan, R.id.cardViewNormalPlan),
        2 to listOf(R.id.floatingButtonRoaming, R.id.textViewRoamingPlanHeading,
            R.id.textViewRoamingPlanTypeList, R.id.buttonDeleteRoamingPlan, R.id.cardViewRoamingPlan),
        3 to listOf(R.id.floatingButtonWifi, R.id.textViewWifiPlanHeading,
            R.id.textViewWifiPlanTypeList, R.id.buttonDeleteWifiPlan, R.id.cardViewWifiPlan))

    @Before
    fun setUp() {
        Host.grant()
        // Set one second back so every entry is already in the past when usage is queried.
        val now = System.currentTimeMillis() - 1000
        // Mobile home use is 6 MB (5 + 1), roaming 2 MB and Wi-Fi 3 MB; these are the used figures
        // the cards show.
        NetworkStatsShadows.add(TYPE_MOBILE, 10101, 1, 5 shl 20, 0, now) // home network, app a
        NetworkStatsShadows.add(TYPE_MOBILE, 10102, 1, 1 shl 20, 0, now) // home network, app b
        NetworkStatsShadows.add(TYPE_MOBILE, 10102, 2, 2 shl 20, 0, now) // roaming
        NetworkStatsShadows.add(TYPE_WIFI, 10102, 1, 0, 3 shl 20, now)
        Host.install("com.example.a", 10101)
        Host.install("com.example.b", 10102)
        main = Host.openFromMenu(R.id.menuDataPlanMain)
        // The list loads in the background, so tests assert only once its loading dialog is
        // hidden.
        Host.waitFor { list.loadingDialog?.isShowing == false }
    }

    private fun form(button: Int): ActivityController<CreateDataPlan> {
        // The add buttons sit in a collapsed FAB menu, so the main FAB opens it first; the edit
        // buttons are plain and skip this step.
        if (view(button) is FloatingActionButton && !list.isFabExpanded) view(R.id.floatingActionButton).performClick()
        view(button).performClick()
        // The form is built from the intent the list just started, and setup takes it through
        // create, start and resume.
        return Robolectric.buildActivity(CreateDataPlan::class.java, shadowOf(main).nextStartedActivity).setup()
    }

    private fun CreateDataPlan.pick(field: TextView, c: Calendar) {
        field.performClick()
        Host.idle()
        // Both picker types are AlertDialogs, so one positive-button click after setting either
        // one confirms it.
        when (val d = ShadowDialog.getLatestDialog()) {
            is TimePickerDialog -> {
                assertEquals(Calendar.getInstance()[Calendar.HOUR_OF_DAY], shadowOf(d).hourOfDay) // opens at the hour of day
                d.updateTime(c[Calendar.HOUR_OF_DAY], c[Calendar.MINUTE])
            }
            is DatePickerDialog -> d.updateDate(c[Calendar.YEAR], c[Calendar.MONTH], c[DATE])
        }
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(BUTTON_POSITIVE).performClick()
        Host.idle()
    }

    private fun CreateDataPlan.save() {
        createPlanBinding.saveButton.performClick()
        Host.waitFor { isFinishing }
        list.onStop() // back on the list, which reloads
        list.onStart()
        Host.waitFor { list.loadingDialog?.isShowing == false }
    }

    /**
     * Spinner positions, as the expected headings show: 0 day, 1 week, 2 month, 3 custom.
     */
    private fun CreateDataPlan.type(position: Int) = createPlanBinding.recurringTypeSpinner.setSelection(position)

    /**
     * unit is a spinner position: 0 is GB and 1 is MB, as the expected headings show.
     */
    private fun CreateDataPlan.limit(amount: String, unit: Int) {
        createPlanBinding.dataLimitInput.setText(amount)
        createPlanBinding.dataUnitSpinner.setSelection(unit)
    }

    private val now = Calendar.getInstance() // one instant for the times picked and the times expected

    /**
     * Returns midnight, offset days from now. Given hours, it keeps the current minute and shifts
     * the hour instead. Given months, it returns midnight on the 1st, months - 1 months ahead.
     * Seconds and milliseconds are zeroed to match the minute-precise pickers.
     */
    private fun day(offset: Int, hours: Int? = null, months: Int = 0) = (now.clone() as Calendar).apply {
        add(DATE, offset)
        if (hours == null) set(Calendar.HOUR_OF_DAY, 0) else add(Calendar.HOUR_OF_DAY, hours)
        if (hours == null) set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        if (months > 0) { set(DATE, 1); add(Calendar.MONTH, months - 1) }
    }

    /**
     * One case: the plan type and form steps, plus the heading, limit in bytes, period and detail
     * prefix expected after saving.
     */
    private class Kind(val type: Int, val fill: CreateDataPlan.() -> Unit, val heading: String, val limit: Long,
                       val start: Calendar, val end: Calendar, val details: String)

    @Test
    fun eachKindOfPlanIsStoredAndShownOnItsCardUntilDeleted() {
        /**
         * A daily plan that started two hours ago runs from today to tomorrow at that time. One
         * starting two hours ahead has not begun, so its current day began yesterday at that hour.
         * A weekly start day two days back gives day(-2) to day(5), and month day 1 gives this
         * month's 1st to next month's. A 3-day custom cycle from day(-10) steps to -7, -4 and -1,
         * so it runs from day(-1) to day(2). 2.346 GB is rounded to 2.35, which is 2523293286
         * bytes.
         */
        val kinds = listOf(
            Kind(1, { pick(createPlanBinding.startTimeText, day(0, -2)); limit("1.5", 0) }, "1.50 GB per day plan",
                1610612736, day(0, -2), day(1, -2), "6.00 MB is used\nRenews on "),
            Kind(3, { pick(createPlanBinding.startTimeText, day(0, 2)); limit("2", 1) }, "2.00 MB per day plan (wifi)",
                2097152, day(-1, 2), day(0, 2), "3.00 MB is used\nRenews on "),
            Kind(2, { type(1); createPlanBinding.startDaySpinner.setSelection(day(-2)[Calendar.DAY_OF_WEEK] - 1); limit("300", 1) },
                "300.00 MB per week plan (roaming)", 314572800, day(-2), day(5), "2.00 MB is used\nRenews on "),
            Kind(3, { type(2); createPlanBinding.startDateMonthInput.setText("1"); createPlanBinding.limitedSwitch.performClick() },
                "Unlimited data per month plan (wifi)", 0, day(0, months = 1), day(0, months = 2),
                "3.00 MB is used\nRenews on "),
            Kind(1, { type(3); createPlanBinding.cycleDurationInput.setText("3"); pick(createPlanBinding.customDateText, day(-10)); limit("2.346", 0) },
                "2.35 GB custom plan", 2523293286, day(-1), day(2), "6.00 MB is used\nRenews on "),
            Kind(2, { createPlanBinding.recurringSwitch.performClick(); pick(createPlanBinding.startDateText, day(-3))
                // A non-recurring plan uses the picked dates as its period, and its details read
                // "Date: " in place of "Renews on ".
                pick(createPlanBinding.endDateText, day(3)); limit("1", 0) },
                "1.00 GB plan (roaming)", 1073741824, day(-3), day(3), "2.00 MB is used\nDate: "))
        for (k in kinds) {
            val card = cards[k.type]!!
            // Each case is saved, checked and deleted before the next, so a type used twice starts
            // from an empty card.
            form(card[0]).get().apply(k.fill).save()
            assertEquals(k.heading, text(card[1]))
            assertEquals(k.details + SimpleDateFormat("E MMM dd h:mm a", Locale.ENGLISH).format(k.end.time), text(card[2]))
            val plan = DataPlanManager(main).getPlanBundle(k.type)
            assertEquals(k.limit, plan.getLong("DATA_LIMIT_BUNDLE"))
            // Compared in whole seconds, so stray milliseconds in the stored times do not matter.
            assertEquals(k.start.timeInMillis / 1000, plan.getLong("START_DATE_BUNDLE") / 1000)
            assertEquals(k.end.timeInMillis / 1000, plan.getLong("END_DATE_BUNDLE") / 1000)

            view(card[3]).performClick()
            // Deleting reloads the list, so the card is checked only after the wait.
            Host.waitFor { list.loadingDialog?.isShowing == false }
            assertEquals(View.GONE, view(card[4]).visibility)
            assertFalse(DataPlanManager(main).getPlanBundle(k.type).getBoolean("IS_PLAN_EXIST_BUNDLE"))
        }
        /**
         * With all cases deleted, the list shows its no-plans text.
         */
        assertEquals(View.VISIBLE, view(R.id.textViewNoPlans).visibility)
    }

    @Test
    @Config(qualifiers = "night")
    fun formTextsInTheThemeColourReadOnTheDarkPage() {
        val form = form(R.id.floatingButtonNormalPlan).get()
        // Resolving colorBackground with references followed gives the page colour of the night
        // theme.
        val page = TypedValue().also { form.theme.resolveAttribute(android.R.attr.colorBackground, it, true) }.data
        for (text in listOf(form.createPlanBinding.startTimeText, form.createPlanBinding.cancelButton))
            // The start time field and the cancel button must each reach at least 3:1 contrast
            // against that page colour.
            assertTrue(ColorUtils.calculateContrast(text.currentTextColor, page) >= 3)
    }

    @Test
    fun emptyOrInvalidFieldShowsItsToastAndSavesNothing() {
        val form = form(R.id.floatingButtonNormalPlan).get()
        val b = form.createPlanBinding
        // The cases run in order on one form and build on each other, and empty and zero limits
        // get different toasts. The third case first makes the limit valid and switches to
        // monthly, so the start date is the first field to fail. Later cases change only the field
        // they test.
        for ((input, toast) in listOf<Pair<() -> Unit, String>>(
            { form.limit("", 0) } to "Please enter valid Data Limit",
            { form.limit("0", 1) } to "Please enter Data Limit",
            { form.limit("1", 0); form.type(2); b.startDateMonthInput.setText("") } to "Please enter valid start date",
            { b.startDateMonthInput.setText("32") } to "Start Date should be in the range of 1 to 31",
            { b.startDateMonthInput.setText("0") } to "Start Date should be in the range of 1 to 31",
            { form.type(3); b.cycleDurationInput.setText("") } to "Please provide valid cycle duration",
            { b.cycleDurationInput.setText("0") } to "Cycle duration cannot be 0")) {
            input()
            // Cleared so that the latest toast is the one from this click.
            ShadowToast.reset()
            b.saveButton.performClick()
            Host.idle()
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
            assertFalse(form.isFinishing)
            assertFalse(form.getSharedPreferences("com.example.myapp4", 0).contains("IS_SHARED_PREF_EXIST"))
        }
    }

    @Test
    fun editingShowsTheStoredValues() {
        form(R.id.floatingButtonNormalPlan).get().apply {
            // A custom 12-day cycle from four days ago, with a 300 MB limit.
            type(3); createPlanBinding.cycleDurationInput.setText("12")
            pick(createPlanBinding.customDateText, day(-4)); limit("300", 1)
        }.save()
        val b = form(R.id.buttonEditNormalPlan).get().createPlanBinding
        // Compared as strings so one list can hold the switch, positions and texts; the limit
        // reads back as "300.0".
        assertEquals(listOf("true", "3", "12", SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(day(-4).time), "300.0", "1"),
            listOf(b.recurringSwitch.isChecked, b.recurringTypeSpinner.selectedItemPosition, b.cycleDurationInput.text,
                b.customDateText.text, b.dataLimitInput.text, b.dataUnitSpinner.selectedItemPosition).map { it.toString() })
    }

    @Test
    fun aViewRecreatedForTheSameListShowsTheLoadedPlans() {
        form(R.id.floatingButtonNormalPlan).get().apply { limit("1", 0) }.save()
        val heading = text(R.id.textViewNormalPlanHeading)
        val fragment = list
        // Detaching and attaching the same instance destroys and recreates only its view, and no
        // wait follows. The card must therefore be filled from what the fragment already loaded.
        main.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        main.supportFragmentManager.beginTransaction().attach(fragment).commitNow()
        assertEquals(View.VISIBLE, view(R.id.cardViewNormalPlan).visibility)
        assertEquals(heading, text(R.id.textViewNormalPlanHeading))
    }

    @Test
    fun pickedZeroRatedAppsAreStoredAndLeftOutOfThePlansUsage() {
        val form = form(R.id.floatingButtonNormalPlan)
        form.get().limit("1", 0)
        form.get().createPlanBinding.zeroRatedAppsButton.performClick()
        // The picker is built from the intent the form started when its apps button was clicked.
        val picker = Robolectric.buildActivity(ZeroRatedAppsSelect::class.java,
            shadowOf(form.get()).nextStartedActivity).setup().get()
        val rows = picker.findViewById<RecyclerView>(R.id.zeroRatedRecyclerView)
        Host.waitFor { rows.adapter != null }
        // Measured and laid out by hand in a tall area, because a RecyclerView creates row views
        // only during layout.
        rows.measure(0, 0)
        rows.layout(0, 0, 1000, 5000)
        val names = (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.tvZeroRatedAppName).text }
        rows.getChildAt(names.indexOf("a")).findViewById<CheckBox>(R.id.cbZeroRatedApp).performClick()
        picker.onBackPressed()
        Host.waitFor { picker.isFinishing }
        // After a pause and resume, the form's summary counts the one picked app.
        form.pause().resume()
        assertEquals("(1)", form.get().createPlanBinding.appsSummaryText.text.toString())
        form.get().save()
        assertEquals(listOf("com.example.a"), AppsDatabase.getInstance(main).getZeroRatedList(1))
        // With com.example.a zero-rated, its 5 MB drops out of the 6 MB home total, so 1.00 MB is
        // used.
        assertEquals("1.00 MB is used", text(R.id.textViewPlanTypeList).substringBefore("\n"))
        // Saving an edit without opening the picker keeps them.
        form(R.id.buttonEditNormalPlan).get().save()
        assertEquals(listOf("com.example.a"), AppsDatabase.getInstance(main).getZeroRatedList(1))
    }
}
