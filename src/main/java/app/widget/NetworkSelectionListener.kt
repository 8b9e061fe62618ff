/*
 * Stores the chosen spinner item as WidgetSettings.network, shifting the zero-based position by
 * one so item 0 becomes network 1.
 */
package app.widget

import android.view.View
import android.widget.AdapterView
import app.settings.WidgetSettings

class NetworkSelectionListener : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        WidgetSettings.network = position + 1
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
