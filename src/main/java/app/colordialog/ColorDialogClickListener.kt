/*
 * Reads the wheel's colour when the button is clicked, not when the dialog was built, and passes
 * it to PickedColorListener. The code never checks which button was pressed.
 */
package app.colordialog

import android.content.DialogInterface
import app.color.PickedColorListener

// The dialog's OK button: hands the wheel's selected colour on.
class ColorDialogClickListener(
    private val colorDialogBuilder: ColorDialogBuilder,
    private val pickedColorListener: PickedColorListener
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        pickedColorListener.onColorPicked(colorDialogBuilder.colorWheelView.selectedColor)
    }
}
