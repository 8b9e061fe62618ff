package app.ui

/**
 * The host screen's navigation: opens an app's usage screen, closes the top screen, and acts on a
 * main-menu item.
 */
interface UsageCallback {
    fun showAppUsage(isToday: Boolean, appPackageName: String, startTime: Long, endTime: Long, selectedRange: Int)

    fun closeTopScreen()
    fun handleMenuItem(itemId: Int): Boolean
}
