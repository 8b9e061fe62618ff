/*
 * onCreate sets the dialog_retry layout, then gives the accept and decline buttons a
 * RetryClickListener and a CancelClickListener. Each is built with this dialog, so it can reach
 * the public callback.
 */
package app.ui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.Window
import oh.mypackage.hasnoname.R

/**
 * First-run dialog shown to a new user once every grant is given: accept goes on into the app,
 * decline closes it. Back does not dismiss it; only the two buttons answer.
 */
class RetryDialog(context: Context, @JvmField val callback: RetryDialogListener) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContentView, because after it the window rejects feature requests.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_retry)
        setCancelable(false)
        findViewById<View>(R.id.buttonRetryAccept).setOnClickListener(RetryClickListener(this))
        findViewById<View>(R.id.buttonRetryDecline).setOnClickListener(CancelClickListener(this))
    }
}
