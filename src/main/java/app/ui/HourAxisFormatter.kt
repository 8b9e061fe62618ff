package app.ui

import com.github.mikephil.charting.formatter.ValueFormatter
import oh.mypackage.hasnoname.UsageDetailsFragment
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
        } else {
            // Fractions are truncated toward zero.
            value.toInt().toString()
        }
    }
}
