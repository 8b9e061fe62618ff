package app.ui;

import android.view.View;

/**
 * Forwards the click to the callback's onCancel, which must be non-null.
 */
public final class CancelClickListener implements View.OnClickListener {
    public final RetryDialog dialog;

    public CancelClickListener(RetryDialog retryDialog) {
        this.dialog = retryDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        RetryDialog retryDialog = this.dialog;
        r7.e.e("this$0", retryDialog);
        retryDialog.callback.onCancel();
    }
}
