package app.ui;

import android.app.Dialog;

/**
 * Shows the plan state matching planType, refreshes visibility, then closes the loading dialog.
 */
public final class DialogActionRunnable implements Runnable {
    public final int planType;
    public final DataPlansListFragment fragment;

    public DialogActionRunnable(int planType, DataPlansListFragment dataPlansListFragment) {
        this.planType = planType;
        this.fragment = dataPlansListFragment;
    }

    @Override // java.lang.Runnable
    public final void run() {
        DataPlansListFragment dataPlansListFragment = this.fragment;
        int planType = this.planType;
        // 1 is normal, 2 roaming and 3 Wi-Fi. Other values skip the state change, but visibility
        // is still refreshed and the dialog still closed.
        if (planType == 1) {
            dataPlansListFragment.showNormalPlanState();
        } else if (planType == 2) {
            dataPlansListFragment.showRoamingPlanState();
        } else if (planType == 3) {
            dataPlansListFragment.showWifiPlanState();
        }
        dataPlansListFragment.updatePlanVisibility();
        Dialog dialog = dataPlansListFragment.getLoadingDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
