/*
 * onCreate sets the dialog_widget layout and hands this dialog to the listeners of its refresh and
 * close buttons, RefreshWidgetClickListener and DialogDismissClickListener.
 */
package app.ui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import android.widget.Button
import oh.mypackage.hasnoname.R

// "Add widget": explains how to place the home-screen widget and refreshes the placed ones.
class WidgetDialog(@JvmField val context: Context) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_widget)
        // If a button id is missing from the layout, the lookup returns null and this line throws
        // a NullPointerException.
        findViewById<Button>(R.id.btnWidgetRefresh).setOnClickListener(RefreshWidgetClickListener(this))
        findViewById<Button>(R.id.btnWidgetClose).setOnClickListener(DialogDismissClickListener(this))
    }
}
