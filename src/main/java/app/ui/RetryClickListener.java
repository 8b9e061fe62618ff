/*
 * Forwards the retry click to the dialog's callback as onDialogAccepted; a null callback makes the
 * click throw NullPointerException.
 */
package app.ui;

import android.view.View;

public final class RetryClickListener implements View.OnClickListener {
    public final RetryDialog dialog;

    public RetryClickListener(RetryDialog retryDialog) {
        this.dialog = retryDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        dialog.callback.onDialogAccepted();
    }
}
