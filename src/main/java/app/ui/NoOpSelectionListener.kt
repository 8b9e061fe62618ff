/*
 * Item selection listener whose two callbacks both do nothing, so attaching it leaves any
 * selection change without effect.
 */
package app.ui

import android.view.View
import android.widget.AdapterView

class NoOpSelectionListener : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        // No operation performed
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        // No operation performed
    }
}
