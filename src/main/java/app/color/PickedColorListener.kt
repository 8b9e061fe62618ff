/*
 * Handles a colour chosen in the picker dialog. The fragment's colorTarget decides which of its
 * two colour slots takes the colour, and that slot's field, saved preference and swatch view
 * change together before the service is restarted.
 */
package app.color

import app.ui.FloatingWindowFragment
import oh.mypackage.hasnoname.FloatingSpeedService

// Applies a colour picked for the floating window: stores it, repaints its swatch, and resends the
// colours to the window when it is showing.
class PickedColorListener(private val fragment: FloatingWindowFragment) {
    fun onColorPicked(color: Int) {
        // colorTarget: 0 = window background color, 1 = window text color
        if (fragment.colorTarget == 0) {
            fragment.windowBackgroundColor = color
            // With no preferences the colour is not saved but still shows; apply writes in the
            // background.
            fragment.sharedPreferences?.edit()?.putInt("SAVED_WINDOW_BACKGROUND", color)?.apply()
            fragment.binding?.ivWindowBackColor?.setBackgroundColor(color)
        } else {
            fragment.windowTextColor = color
            fragment.sharedPreferences?.edit()?.putInt("SAVED_TEXT_COLOR", color)?.apply()
            fragment.binding?.ivWindowTextColor?.setBackgroundColor(color)
        }
        if (FloatingSpeedService.running == true) {
            fragment.startFloatingService()
        }
    }
}
