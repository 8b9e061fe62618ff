/*
 * Its callback body is empty, so a tap on the wheel changes no state through this class.
 */
package app.ui

import app.colordialog.ColorWheelView

// The colour wheel's tap listener for the floating window's dialog: a tap only moves the selection;
// the colour is taken when OK is pressed (ColorDialogClickListener).
class ColorSelectionListener : ColorWheelView.OnColorSelectedListener {
    override fun onColorSelected(color: Int) {
    }
}
