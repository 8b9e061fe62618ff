/*
 * Item selection listener whose callbacks do nothing, for adapter views that need a listener
 * attached.
 */
package app.ui

import android.view.View
import android.widget.AdapterView

class NoOpItemSelectedListener : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Do nothing
    }
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
