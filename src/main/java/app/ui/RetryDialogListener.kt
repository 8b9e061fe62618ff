/*
 * The owner of a RetryDialog implements both methods, and the dialog holds it as callback.
 */
package app.ui

/**
 * Answers of the first-run dialog (RetryDialog).
 */
interface RetryDialogListener {
    fun onDialogAccepted()
    fun onDialogDismissed()
}
