package app.ui;

import android.view.View;

/**
 * Forwards the click to the callback's onDialogDismissed, which must be non-null.
 */
public final class CancelClickListener implements View.OnClickListener {
    public final RetryDialog dialog;

    public CancelClickListener(RetryDialog retryDialog) {
        this.dialog = retryDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        dialog.callback.onDialogDismissed();
    }
}
