/*
 * Runs each plan type through the same branch. A null array from the fragment's getter goes to
 * that type's show…State method on the fragment, and a non-null array goes to showPlan with that
 * type's five views. The three branches are independent of each other, and updatePlanVisibility
 * runs only after all three are done. Any kind other than 1, or a missing binding, skips straight
 * to closing the dialog.
 */
package app.tasks;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import app.settings.PlansListViews;
import app.ui.DataPlansListFragment;

/**
 * Publishes the plans DataPlansListFragment loaded on its worker thread. Kind 1 fills the three
 * cards: a plan type with a plan shows its card with the plan text as heading and the usage and
 * renewal text below it, and leaves the add menu; a type without a plan hides its card and is
 * offered in the add menu. Then visibility is refreshed and the loading dialog closed.
 */
public final class UiUpdateRunnable implements Runnable {
    /**
     * Only 1 is acted on; every other value just closes the loading dialog.
     */
    public final int kind;
    public final DataPlansListFragment fragment;

    public UiUpdateRunnable(int kind, DataPlansListFragment dataPlansListFragment) {
        this.kind = kind;
        this.fragment = dataPlansListFragment;
    }

    @Override // java.lang.Runnable
    public final void run() {
        PlansListViews binding = fragment.getBinding();
        // After onDestroyView the views are gone; only the dialog is still closed.
        if (this.kind == 1 && binding != null) {
            String[] normalPlans = fragment.getNormalPlans();
            if (normalPlans == null) {
                fragment.showNormalPlanState();
            } else {
                showPlan(binding.cardViewNormalPlan, binding.textViewNormalPlanHeading,
                        binding.textViewPlanTypeList, normalPlans, binding.textViewFloatNormalPlan,
                        binding.floatingButtonNormalPlan);
            }
            String[] roamingPlans = fragment.getRoamingPlans();
            if (roamingPlans == null) {
                fragment.showRoamingPlanState();
            } else {
                showPlan(binding.cardViewRoamingPlan, binding.textViewRoamingPlanHeading,
                        binding.textViewRoamingPlanTypeList, roamingPlans,
                        binding.textViewFloatRoaming, binding.floatingButtonRoaming);
            }
            String[] wifiPlans = fragment.getWifiPlans();
            if (wifiPlans == null) {
                fragment.showWifiPlanState();
            } else {
                showPlan(binding.cardViewWifiPlan, binding.textViewWifiPlanHeading,
                        binding.textViewWifiPlanTypeList, wifiPlans, binding.textViewFloatWifi,
                        binding.floatingButtonWifi);
            }
            // Runs after all three types are set, so it works from their final card and add-menu
            // states.
            fragment.updatePlanVisibility();
        }
        // Reached for every kind and even without a binding, so the dialog is closed once the load
        // is over even when the screen is gone.
        Dialog dialog = fragment.getLoadingDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * texts holds the plan text at 0 and the usage and renewal text at 1, as
     * DataPlanManager.getUsageDisplay returns them.
     */
    private static void showPlan(CardView card, TextView heading, TextView details, String[] texts,
                                 TextView floatLabel, View floatButton) {
        card.setVisibility(View.VISIBLE);
        // texts needs at least two entries. With only one, the card is already visible and the
        // heading already set when texts[1] throws ArrayIndexOutOfBoundsException. For {"A", "B"}
        // the heading shows A and the details line shows B.
        heading.setText(texts[0]);
        details.setText(texts[1]);
        floatLabel.setVisibility(View.GONE);
        floatButton.setVisibility(View.GONE);
    }
}
