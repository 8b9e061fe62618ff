/*
 * Applies a chosen plan type to DataPlansListFragment: 1 shows the normal plan state, 2 roaming
 * and 3 Wi-Fi, while any other value changes none. It then updates plan visibility and dismisses
 * the loading dialog, if present. The dialog therefore closes only after the new state is shown.
 */
package app.ui;

import android.app.Dialog;

public final class DialogActionRunnable implements Runnable {
    public final int planType;
    public final DataPlansListFragment fragment;

    public DialogActionRunnable(int planType, DataPlansListFragment dataPlansListFragment) {
        this.planType = planType;
        this.fragment = dataPlansListFragment;
    }

    @Override // java.lang.Runnable
    public final void run() {
        if (planType == 1) {
            fragment.showNormalPlanState();
        } else if (planType == 2) {
            fragment.showRoamingPlanState();
        } else if (planType == 3) {
            fragment.showWifiPlanState();
        }
        fragment.updatePlanVisibility();
        Dialog dialog = fragment.getLoadingDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
