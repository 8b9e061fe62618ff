/*
 * Process-wide and held in memory only; it starts at mobile with plan figures.
 */
package app.settings

// The widget choice being configured or drawn: network 1 mobile, 2 roaming, 3 Wi-Fi; showPlan
// shows the plan figures instead of today's usage.
object WidgetSettings {
    var network = 1
    var showPlan = true
}
