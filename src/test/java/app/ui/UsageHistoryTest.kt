/*
 * Robolectric tests of the usage history screen, its chart child fragment UsageDetailsFragment,
 * and the per-app screen a list row opens. setUp installs two apps with uids 10101 and 10102 and
 * gives NetworkStatsShadows three usage entries for yesterday, at 01:00 and 13:00. It then opens
 * the screen from the menu. Every period change is followed by loaded(), which waits for the
 * chart's private isReady flag. shown() then turns the label, range, totals, non-zero bars and app
 * rows into strings that are compared whole. Day bars cover three hours each, week and month bars
 * one day, with x as the day of the month.
 */
package app.ui

import android.app.DatePickerDialog
import android.content.DialogInterface.BUTTON_POSITIVE
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager.TYPE_MOBILE
import android.net.ConnectivityManager.TYPE_WIFI
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.BarChart
import oh.mypackage.hasnoname.R
import oh.mypackage.hasnoname.UsageDetailsFragment
import org.junit.Assert.assertEquals
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import testing.Host
import testing.NetworkStatsShadows
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NetworkStatsShadows.Manager::class, NetworkStatsShadows.Stats::class])
class UsageHistoryTest {
    private lateinit var main: oh.mypackage.hasnoname.MainActivity
    private lateinit var screen: Fragment
    /**
     * A getter rather than a field, so it follows screen when the tests replace it with the
     * per-app screen.
     */
    private val chart get() = screen.childFragmentManager.fragments.filterIsInstance<UsageDetailsFragment>()[0]
    /**
     * Midnight, or the given hour, offset days from today, in a calendar whose weeks start on
     * Monday, as the week checks expect.
     */
    private fun day(offset: Int, hour: Int = 0) = Calendar.getInstance().apply {
        firstDayOfWeek = Calendar.MONDAY
        add(Calendar.DATE, offset); set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }

    @Before
    fun setUp() {
        Host.grant()
        Host.install("com.example.a", 10101)
        Host.install("com.example.b", 10102)
        // App a: 3 × 2^20 bytes on mobile at 01:00 yesterday, then 2^20 on Wi-Fi at 13:00; app b:
        // two lots of 2^20 on mobile at 13:00.
        NetworkStatsShadows.add(TYPE_MOBILE, 10101, 1, 3 shl 20, 0, day(-1, 1).timeInMillis)
        NetworkStatsShadows.add(TYPE_WIFI, 10101, 1, 0, 1 shl 20, day(-1, 13).timeInMillis)
        NetworkStatsShadows.add(TYPE_MOBILE, 10102, 2, 1 shl 20, 1 shl 20, day(-1, 13).timeInMillis)
        main = Host.openFromMenu(R.id.menuUsageHistoryMain)
        screen = main.supportFragmentManager.fragments.filterIsInstance<UsageHistoryFragment>()[0]
        loaded()
    }

    /**
     * Blocks until the chart marks its data as shown.
     */
    private fun loaded() = Host.waitFor { ReflectionHelpers.getField<Boolean>(chart, "isReady") }

    private fun menu(item: Int) {
        // The history screen and the single-app screen have separate toolbars.
        screen.requireView().findViewById<Toolbar>(if (screen is UsageHistoryFragment) R.id.toolbarHistory
            else R.id.toolbarSingleHistory).menu.performIdentifierAction(item, 0)
        Host.idle()
        // The custom-day item opens a date picker, which is set to yesterday and confirmed.
        if (item == R.id.custom_day) {
            val c = day(-1)
            val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
            dialog.updateDate(c[Calendar.YEAR], c[Calendar.MONTH], c[Calendar.DATE])
            dialog.getButton(BUTTON_POSITIVE).performClick()
            Host.idle()
        }
        loaded()
    }

    private fun click(view: View) = view.performClick().also { loaded() }

    // Period label, range, totals, bars (x: MB) and the app list as shown.
    private fun shown(): List<String> {
        val b = chart.binding!!
        // Null once the screen has no view; measure and layout make the RecyclerView bind its rows
        // so their texts can be read.
        val rows = screen.view?.findViewById<RecyclerView>(R.id.recyclerViewHistory)
        rows?.measure(0, 0)
        rows?.layout(0, 0, 1000, 5000)
        // Bars are read from the first data set only.
        val set = b.chart.data.dataSets[0]
        return listOf(b.textViewDisplayDate.text.toString(), "${chart.startTime}..${chart.endTime}",
            listOf(b.textView00, b.textViewMobileUsage, b.textViewWifiUsage).joinToString { it.text },
            (0 until set.entryCount).map { set.getEntryForIndex(it) }.filter { it.y > 0 }.joinToString { "${it.x.toInt()}:${it.y}" },
            rows?.let { Host.texts(it).trim() } ?: "")
    }

    @Test
    fun dayWeekMonthAndCustomDayShowTheirBarsTotalsAndApps() {
        // Yesterday's totals: a has 3 + 1 = 4 MB and b has 2, so 6 in all, 5 mobile and 1 Wi-Fi.
        val yesterday = day(-1)
        val apps = "a\n4.0 MB\nb\n2.0 MB"
        // Today has no usage: zero totals, no bars and no rows.
        assertEquals(listOf(SimpleDateFormat("d MMM", Locale.ENGLISH).format(day(0).time),
            "${day(0).timeInMillis}..${day(1).timeInMillis}", "0\nKB, 0 KB, 0 KB", "", ""), shown())
        menu(R.id.custom_day)
        // Bars carry decimal megabytes: 3 × 2^20 bytes is 3.145728, in the 00–03 bar (0) and the
        // 12–15 bar (4).
        assertEquals(listOf(SimpleDateFormat("d MMM", Locale.ENGLISH).format(yesterday.time),
            "${yesterday.timeInMillis}..${day(0).timeInMillis}", "6.0\nMB, 5.0 MB, 1.0 MB",
            "0:3.145728, 4:3.145728", apps), shown())
        menu(R.id.week)
        val monday = day(0).apply { set(Calendar.DAY_OF_WEEK, Calendar.MONDAY) }
        // If today is Monday, yesterday lies in the previous week, which is one left arrow away.
        if (monday.after(yesterday)) click(chart.binding!!.imageViewLeftArrow).also { monday.add(Calendar.DATE, -7) }
        val sunday = (monday.clone() as Calendar).apply { add(Calendar.DATE, 6) }
        val weekFormat = SimpleDateFormat("EEE, d MMM", Locale.ENGLISH)
        // The range runs to midnight after Sunday; the one bar sits at yesterday's day of month,
        // worked out from Monday's date plus the days between.
        assertEquals(listOf(weekFormat.format(monday.time) + " - " + weekFormat.format(sunday.time),
            "${monday.timeInMillis}..${sunday.timeInMillis + 86400000}", "6.0\nMB, 5.0 MB, 1.0 MB",
            "${monday[Calendar.DATE] + ((yesterday.timeInMillis - monday.timeInMillis) / 86400000).toInt()}:6.291456", apps), shown())
        menu(R.id.month)
        val first = day(0).apply { set(Calendar.DATE, 1) }
        // On the first of the month yesterday lies in the previous month, so the chart steps back
        // once.
        if (first.after(yesterday)) click(chart.binding!!.imageViewLeftArrow).also { first.add(Calendar.MONTH, -1) }
        assertEquals(listOf(SimpleDateFormat("MMMM", Locale.ENGLISH).format(first.time),
            "${first.timeInMillis}..${(first.clone() as Calendar).apply { add(Calendar.MONTH, 1) }.timeInMillis}",
            "6.0\nMB, 5.0 MB, 1.0 MB", "${yesterday[Calendar.DATE]}:6.291456", apps), shown())
    }

    @Test
    fun arrowsStepThePeriod() {
        val b = chart.binding!!
        // Back to yesterday; the right arrow turns visible (0).
        click(b.imageViewLeftArrow)
        assertEquals(listOf("${day(-1).timeInMillis}..${day(0).timeInMillis}", "0"), listOf(shown()[1], "${b.rightArrow.visibility}"))
        // Forward to today; the right arrow hides (GONE is 8), because no later day can be shown.
        click(b.rightArrow)
        assertEquals(listOf("${day(0).timeInMillis}..${day(1).timeInMillis}", "8"), listOf(shown()[1], "${b.rightArrow.visibility}"))
        chart.calendar.firstDayOfWeek = day(0)[Calendar.DAY_OF_WEEK] // a locale whose week starts today
        menu(R.id.week)
        val monday = day(0).apply { set(Calendar.DAY_OF_WEEK, Calendar.MONDAY) }
        click(b.imageViewLeftArrow)
        // One step back from the current week gives the seven days before Monday, so weeks still
        // run Monday to Monday.
        assertEquals("${monday.timeInMillis - 7 * 86400000}..${monday.timeInMillis}", shown()[1])
        menu(R.id.month)
        val first = day(0).apply { set(Calendar.DATE, 1) }
        click(b.imageViewLeftArrow)
        // Back one month gives the span from the previous month's first day to this month's.
        assertEquals("${first.apply { add(Calendar.MONTH, -1) }.timeInMillis}..${day(0).apply { set(Calendar.DATE, 1) }.timeInMillis}", shown()[1])
    }

    @Test
    fun rangesChangedQuicklyWaitForThePassStillRunning() {
        val gate = kotlinx.coroutines.CompletableDeferred<Unit>()
        // A job that stays active until the gate completes; NonCancellable means a cancel cannot
        // end it, only the gate.
        val running = kotlinx.coroutines.GlobalScope.launch(start = kotlinx.coroutines.CoroutineStart.UNDISPATCHED) {
            withContext(kotlinx.coroutines.NonCancellable) { gate.await() }
        }
        // Planted as the pass still running when the ranges change.
        ReflectionHelpers.setField(screen, "usageJob", running)
        val loading = screen.requireView().findViewById<View>(R.id.shimmerFrameHistory)
        // Hidden first, so a loader shown by the range changes would show up in the assertion.
        loading.visibility = View.GONE
        (screen as UsageHistoryFragment).onRangeChanged(day(-1).timeInMillis, day(0).timeInMillis)
        (screen as UsageHistoryFragment).onRangeChanged(day(0).timeInMillis, day(1).timeInMillis)
        // About a second of idling and sleeping, so any pass the changes start has time to act.
        repeat(50) { Host.idle(); Thread.sleep(20) }
        val next = ReflectionHelpers.getField<kotlinx.coroutines.Job>(screen, "usageJob")
        // The new pass is still waiting for the running one, and the loader stayed hidden.
        assertEquals(listOf(false, View.GONE), listOf(next.isCompleted, loading.visibility))
        gate.complete(Unit)
        Host.waitFor { next.isCompleted }
        // Once the gate opens, the new pass runs to completion instead of being cancelled.
        assertEquals(listOf(true, false), listOf(next.isCompleted, next.isCancelled))
    }

    @Test
    fun aBarTapNarrowsTheListAndAnAppTapShowsItsOwnScreen() {
        menu(R.id.custom_day)
        val bars = chart.binding!!.chart
        bars.measure(0, 0)
        // 808 px is 8 px before the bars plus 8 bars × 100 px, so x = 8 + 4.5 × 100 hits the
        // middle of bar 4.
        bars.layout(0, 0, 808, 300)
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) // the fifth of eight bars
            bars.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 8 + 4.5f * 100, 150f, 0))
        loaded()
        // Bar 4 covers 12:00 to 15:00.
        assertEquals("12:00 PM - 3:00 PM", chart.binding!!.clViewText.text)
        // Each bar shows on the chart's background, and the tapped one in its own colour.
        val set = bars.data.dataSets[0]
        // Chart background, an untapped bar and the tapped bar must be three different colours.
        assertEquals(3, setOf((bars.background as ColorDrawable).color, set.getColor(0), set.getColor(4)).size)
        // In that bar b has 2 MB on mobile and a 1 MB on Wi-Fi, so b is listed first.
        assertEquals(listOf("3.0\nMB, 2.0 MB, 1.0 MB", "b\n2.0 MB\na\n1.0 MB"), shown().slice(listOf(2, 4)))

        // Row 1 is app a, since b comes first.
        screen.requireView().findViewById<RecyclerView>(R.id.recyclerViewHistory).getChildAt(1).performClick()
        Host.idle()
        screen = main.supportFragmentManager.fragments.filterIsInstance<SingleAppUsageFragment>()[0]
        loaded()
        // Permissions arrive after the rest of the details, so the test waits for them.
        Host.waitFor { screen.requireView().findViewById<TextView>(R.id.tvSingleAppPermissionsValue).text.contains("INTERNET") }
        val details = listOf(R.id.tvSingleAppName, R.id.tvSingleAppPackage, R.id.tvSingleAppUIDValue, R.id.tvSingleAppVersionValue,
            R.id.tvSingleAppPermissionsValue).map { screen.requireView().findViewById<TextView>(it).text.toString() }
        assertEquals(listOf("a", "com.example.a", "10101", "2.1", "android.permission.INTERNET\n"), details)
        // The app's own chart and totals for the period the list showed, also in a recreated view.
        val own = listOf("${day(-1).timeInMillis}..${day(0).timeInMillis}", "4.0\nMB, 3.00 MB, 1.00 MB", "0:3.145728, 4:1.048576")
        // a's own data for yesterday: 3 MB mobile in bar 0 and 1 MB Wi-Fi in bar 4.
        assertEquals(own, shown().subList(1, 4))
        main.supportFragmentManager.beginTransaction().detach(screen).commitNow()
        // Detach and attach rebuild the view; it must show the same period and data again.
        main.supportFragmentManager.beginTransaction().attach(screen).commitNow()
        loaded()
        assertEquals(own, shown().subList(1, 4))
    }
}
