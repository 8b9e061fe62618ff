package app.ui

/**
 * Told by UsageDetailsFragment which time range its chart shows.
 */
interface ChartRangeListener {

    /**
     * Both bounds are delivered together in a single call.
     */
    fun onRangeChanged(start: Long, end: Long)

    /** True while the chart's whole period is shown, false while only a tapped bar's range is. */
    fun onPeriodChanged(wholePeriod: Boolean)
}
