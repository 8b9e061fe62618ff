package app.ui

/**
 * Carries usage records and a load-finished signal, and answers visibility by index.
 */
interface UsageCallback {
    fun onUsageData(isToday: Boolean, transport: String, start: Long, end: Long, usage: Int)

    fun onLoadComplete()
    fun isVisibleAt(index: Int): Boolean
}
