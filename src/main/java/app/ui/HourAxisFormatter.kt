package app.ui

import com.github.mikephil.charting.formatter.ValueFormatter
import oh.mypackage.hasnoname.UsageDetailsFragment
import java.util.Calendar
import java.util.Date
import java.util.Locale

class HourAxisFormatter(val fragment: UsageDetailsFragment) : ValueFormatter() {
    override fun getFormattedValue(value: Float): String {
        // In period type 0 each axis unit is three hours past startTime, so value 2 gives
        // startTime plus 21,600,000 ms. This also overwrites fragment.date.
        return if (fragment.periodType == 0) {
            // Calculate the date for the X-axis value
            fragment.date = Date(
                fragment.startTime + value.toInt() * 60 * 60 * 3 * 1000L
            )
            fragment.hourFormat.format(fragment.date).uppercase(Locale.ROOT)
        } else if (fragment.periodType == 1) {
            // Weekly x values count days on from the first day's date, past the month's end (a
            // week from the 29th plots 29..35), so the label is the calendar day reached.
            val day = Calendar.getInstance()
            day.timeInMillis = fragment.startTime
            day.add(Calendar.DAY_OF_MONTH, value.toInt() - day[Calendar.DAY_OF_MONTH])
            day[Calendar.DAY_OF_MONTH].toString()
        } else {
            // Fractions are truncated toward zero.
            value.toInt().toString()
        }
    }
}
