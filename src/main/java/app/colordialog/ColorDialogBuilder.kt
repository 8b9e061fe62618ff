/*
 * Turns a configured AlertDialog.Builder into a dialog whose content is the wheel inside a padded
 * frame. ColorDialogClickListener later reads the chosen colour from colorWheelView.
 */
package app.colordialog

import android.content.Context
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog

/**
 * Builds an AlertDialog around a ColorWheelView. The caller sets the title, buttons and wheel
 * options through builder and colorWheelView before build().
 */
class ColorDialogBuilder(context: Context) {

    val builder = AlertDialog.Builder(context)
    val colorWheelView = ColorWheelView(context)

    // Index 0 is the colour the wheel starts on; null keeps the wheel's default.
    val initialColors = arrayOfNulls<Int>(1)

    fun build(): AlertDialog {
        // Read only here, so changing initialColors after build() does not affect that dialog.
        initialColors[0]?.let { colorWheelView.selectedColor = it }
        // 16 dp in pixels: at density 2.0 this is 32 px on each side.
        val padding = (16 * colorWheelView.resources.displayMetrics.density).toInt()
        val frame = FrameLayout(builder.context)
        frame.setPadding(padding, padding, padding, padding)
        // A view can have only one parent, so build is called once per builder.
        frame.addView(colorWheelView)
        builder.setView(frame)
        return builder.create()
    }
}
