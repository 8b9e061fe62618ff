/*
 * onCreate inflates dialog_speed_indicator, wraps its root and text view in a
 * DialogSpeedIndicatorBinding, and writes the message into that text view when one was given. Only
 * then does it make the root the content and block cancelling.
 */
package app.ui

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.settings.DialogSpeedIndicatorBinding
import oh.mypackage.hasnoname.R

/**
 * The app's one "please wait" dialog: a spinner with a message, not cancelable. Without a message
 * it shows the layout's default text.
 */
class PleaseWaitDialog(activity: Activity, private val message: String? = null) : Dialog(activity) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContentView, because a window feature cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val root = layoutInflater.inflate(R.layout.dialog_speed_indicator, null) as ConstraintLayout
        val binding = DialogSpeedIndicatorBinding(root, root.findViewById<View>(R.id.textViewPleaseWait) as TextView)
        if (message != null) {
            binding.text.text = message
        }
        setContentView(root)
        setCancelable(false)
    }
}
