package app.ui

/**
 * Told by UsageDetailsFragment which time range its chart shows.
 */
interface ChartRangeListener {

    /**
     * Both bounds are delivered together in a single call.
     */
    fun onRangeChanged(start: Long, end: Long)

    /** True while the chart shows the current period, false for the previous one. */
    fun onPeriodChanged(isCurrent: Boolean)
}
