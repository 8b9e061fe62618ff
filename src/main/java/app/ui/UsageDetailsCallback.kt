package app.ui

import java.util.Calendar
import java.util.Locale
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import oh.mypackage.hasnoname.UsageDetailsFragment
import android.view.View

class UsageDetailsCallback(private val fragment: UsageDetailsFragment) : OnChartValueSelectedListener {
    override fun onValueSelected(e: Entry, h: Highlight) {
        fragment.showingSelection = true

        fragment.resetUsageText()

        // Both values are zeroed first, so a periodType outside 0 to 2 leaves an empty range.
        fragment.selectionStartTime = 0L
        fragment.selectionEndTime = 0L

        when(fragment.periodType){
            0 -> {
                // Each bar covers three hours
                fragment.selectedBarTime = (fragment.startTime + (e.x.toInt() * 3 * 60 * 60 * 1000L))

                fragment.selectionStartTime = fragment.selectedBarTime

                fragment.date = java.util.Date(fragment.selectedBarTime)
                fragment.currentLabel = fragment.hourFormat.format(fragment.date).uppercase(Locale.ROOT)
                fragment.currentLabel += " - "

                // The end is three hours after the start. For example, e.x of 2 gives startTime
                // plus 6 hours to startTime plus 9 hours.
                fragment.selectedBarTime += (60 * 60 * 1000 * 3).toLong()

                fragment.selectionEndTime = fragment.selectedBarTime

                fragment.date = java.util.Date(fragment.selectedBarTime)
                fragment.currentLabel += fragment.hourFormat.format(fragment.date).uppercase(Locale.ROOT)

                fragment.fillBarColors(9, e.x.toInt())
            }
            1 -> {
                fragment.calendar.timeInMillis = fragment.startTime

                // The day is set to e.x plus 1, and the start is 24 hours earlier. For e.x of
                // 4, the range runs from day 4 to day 5 at startTime's time of day.
                fragment.calendar.set(Calendar.DAY_OF_MONTH, (e.x.toInt() + 1))

                fragment.selectionEndTime = fragment.calendar.timeInMillis

                fragment.selectionStartTime = fragment.selectionEndTime - 86400000L

                fragment.date = java.util.Date(fragment.selectionStartTime)
                fragment.currentLabel = java.text.SimpleDateFormat("MMMM d", Locale.ENGLISH).format(fragment.date)

                fragment.fillBarColors(8, e.x.toInt())
            }
            2 -> {
                // This case counts whole 24-hour steps from startTime. For e.x of 1, the range
                // is the first 24 hours after startTime.
                fragment.selectionEndTime = (fragment.startTime + (e.x.toInt() * 86400000L))

                fragment.selectionStartTime = fragment.selectionEndTime - 86400000L

                fragment.date = java.util.Date(fragment.startTime)
                fragment.currentLabel = fragment.monthFormat.format(fragment.date) + " " + e.x.toInt()

                // The calendar is reset to startTime first, so the bar count is that month's day
                // count plus one.
                fragment.calendar.timeInMillis = fragment.startTime
                fragment.fillBarColors(fragment.calendar.getActualMaximum(
                    Calendar.DAY_OF_MONTH) + 1, e.x.toInt())
            }
        }

        fragment.updateLoaderRange()

        if(fragment.binding?.selectionView?.visibility == View.GONE) fragment.binding?.selectionView?.visibility = View.VISIBLE

        fragment.binding?.selectionLabel?.text = fragment.currentLabel
    }

    override fun onNothingSelected() {
    }
}
