package app.ui

import java.util.Calendar
import java.util.Locale
import j2.i_2
import l2.c_2
import o2.d_2
import oh.mypackage.hasnoname.UsageDetailsFragment
import android.view.View

class UsageDetailsCallback(private val fragment: UsageDetailsFragment) : d_2 {
    override fun a(e: i_2, h: c_2) {
        fragment.showingPrevious = true

        fragment.resetUsageText()

        // Both values are zeroed first, so a periodType outside 0 to 2 leaves an empty range.
        fragment.previousStartTime = 0L
        fragment.previousEndTime = 0L

        when(fragment.periodType){
            0 -> {
                // Each bar covers three hours
                fragment.lastUsage = (fragment.startTime + (e.g().toInt() * 3 * 60 * 60 * 1000L))

                fragment.previousStartTime = fragment.lastUsage

                fragment.date = java.util.Date(fragment.lastUsage)
                fragment.currentLabel = fragment.hourFormat.format(fragment.date).uppercase(Locale.ROOT)
                fragment.currentLabel += " - "

                // The end is three hours after the start. For example, e.g() of 2 gives startTime
                // plus 6 hours to startTime plus 9 hours.
                fragment.lastUsage += (60 * 60 * 1000 * 3).toLong()

                fragment.previousEndTime = fragment.lastUsage

                fragment.date = java.util.Date(fragment.lastUsage)
                fragment.currentLabel += fragment.hourFormat.format(fragment.date).uppercase(Locale.ROOT)

                UsageDetailsFragment.fillBarColors(fragment, 9, e.g().toInt())
            }
            1 -> {
                fragment.calendar.timeInMillis = fragment.startTime

                // The day is set to e.g() plus 1, and the start is 24 hours earlier. For e.g() of
                // 4, the range runs from day 4 to day 5 at startTime's time of day.
                fragment.calendar.set(Calendar.DAY_OF_MONTH, (e.g().toInt() + 1))

                fragment.previousEndTime = fragment.calendar.timeInMillis

                fragment.previousStartTime = fragment.previousEndTime - 86400000L

                fragment.date = java.util.Date(fragment.startTime)
                fragment.currentLabel = fragment.monthFormat.format(fragment.date) + " " + e.g().toInt()

                UsageDetailsFragment.fillBarColors(fragment, 8, e.g().toInt())
            }
            2 -> {
                // This case counts whole 24-hour steps from startTime. For e.g() of 1, the range
                // is the first 24 hours after startTime.
                fragment.previousEndTime = (fragment.startTime + (e.g().toInt() * 86400000L))

                fragment.previousStartTime = fragment.previousEndTime - 86400000L

                fragment.date = java.util.Date(fragment.startTime)
                fragment.currentLabel = fragment.monthFormat.format(fragment.date) + " " + e.g().toInt()

                // The calendar is reset to startTime first, so the bar count is that month's day
                // count plus one.
                fragment.calendar.timeInMillis = fragment.startTime
                UsageDetailsFragment.fillBarColors(fragment, fragment.calendar.getActualMaximum(
                    Calendar.DAY_OF_MONTH) + 1, e.g().toInt())
            }
        }

        fragment.updateLoaderRange()

        if(fragment.binding?.selectionView?.visibility == View.GONE) fragment.binding?.selectionView?.visibility = View.VISIBLE

        fragment.binding?.selectionLabel?.text = fragment.currentLabel
    }

    override fun b() {
    }
}
