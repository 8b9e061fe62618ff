/*
 * Lets the summary update be posted as a Runnable. The static count is read when run executes, not
 * when the runnable is created, so a change made before it runs is shown.
 */
package app.ui;

import oh.mypackage.hasnoname.CreateDataPlan;

/**
 * Sets the activity's summary to the shared static zeroRatedAppCount.
 */
public final class SummaryTextRunnable implements Runnable {
    public final CreateDataPlan activity;

    public SummaryTextRunnable(CreateDataPlan createDataPlan) {
        this.activity = createDataPlan;
    }

    @Override // java.lang.Runnable
    public final void run() {
        activity.setSummaryText(CreateDataPlan.zeroRatedAppCount);
    }
}
