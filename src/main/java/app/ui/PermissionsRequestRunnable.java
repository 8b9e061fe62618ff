package app.ui;

import oh.mypackage.hasnoname.CreateDataPlan;

/**
 * Sets the activity's summary to the shared static zeroRatedAppCount.
 */
public final class PermissionsRequestRunnable implements Runnable {
    public final CreateDataPlan activity;

    public PermissionsRequestRunnable(CreateDataPlan createDataPlan) {
        this.activity = createDataPlan;
    }

    @Override // java.lang.Runnable
    public final void run() {
        CreateDataPlan createDataPlan = this.activity;
        createDataPlan.setSummaryText(CreateDataPlan.zeroRatedAppCount);
    }
}
