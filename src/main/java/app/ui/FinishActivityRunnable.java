/*
 * Closes the CreateDataPlan activity. It dismisses the progress dialog, if set, then finishes the
 * activity. Doing it in this order keeps a still-showing dialog from leaking its window when the
 * activity is destroyed.
 */
package app.ui;

import android.app.Dialog;

import oh.mypackage.hasnoname.CreateDataPlan;

public final class FinishActivityRunnable implements Runnable {
    public final CreateDataPlan activity;

    public FinishActivityRunnable(CreateDataPlan createDataPlan) {
        this.activity = createDataPlan;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Dialog dialog = activity.progressDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        activity.finish();
    }
}
