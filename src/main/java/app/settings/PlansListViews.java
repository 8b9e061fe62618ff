/*
 * Gives DataPlansListFragment and UiUpdateRunnable typed, final references to the plans-list
 * screen's views, set once in the constructor and never reassigned. Each of the three plan types,
 * normal, roaming and Wi-Fi, has the same set of views: a card with a heading and a detail line,
 * edit and delete buttons, and a floating button with a label in the add menu. UiUpdateRunnable
 * reads the holder through fragment.getBinding() and switches those sets per type. The remaining
 * fields serve the empty state and the toolbar.
 */
package app.settings;

import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Holds views from R.layout.fragment_data_plans_list. DataPlansListFragment.onCreateView looks
 * every view up and builds this holder only when all of them are found. The constructor itself
 * checks nothing.
 */
public final class PlansListViews {

    /**
     * The layout's top-level view; the fields below are views inside it.
     */
    public final ConstraintLayout root;
    /**
     * Every per-type group that follows lists normal, roaming and Wi-Fi in that order, and the
     * constructor takes its arguments in the same order.
     */
    public final MaterialButton buttonDeleteNormalPlan;
    public final MaterialButton buttonDeleteRoamingPlan;
    public final MaterialButton buttonDeleteWifiPlan;
    public final MaterialButton buttonEditNormalPlan;
    public final MaterialButton buttonEditRoamingPlan;
    public final MaterialButton buttonEditWifiPlan;
    /**
     * UiUpdateRunnable.showPlan makes a type's card VISIBLE once that type has a plan; the
     * fragment's show…State methods handle a type without one.
     */
    public final CardView cardViewNormalPlan;
    public final CardView cardViewRoamingPlan;
    public final CardView cardViewWifiPlan;
    public final FloatingActionButton floatingActionButton;
    /**
     * Together with the textViewFloat labels, these form the add menu. showPlan sets a type's
     * button and label to GONE when the type already has a plan, so only missing types can be
     * added.
     */
    public final FloatingActionButton floatingButtonNormalPlan;
    public final FloatingActionButton floatingButtonRoaming;
    public final FloatingActionButton floatingButtonWifi;
    public final ImageView imageViewNoPlans;
    public final TextView textViewFloatNormalPlan;
    public final TextView textViewFloatRoaming;
    public final TextView textViewFloatWifi;
    public final TextView textViewNoPlans;
    /**
     * Each heading receives texts[0] of its type's array from showPlan, which is the plan text.
     */
    public final TextView textViewNormalPlanHeading;
    /**
     * Although its name carries no plan type, this is the normal plan's detail line: showPlan
     * writes texts[1] of the normal array here, beside textViewNormalPlanHeading.
     */
    public final TextView textViewPlanTypeList;
    public final TextView textViewRoamingPlanHeading;
    public final TextView textViewRoamingPlanTypeList;
    public final TextView textViewWifiPlanHeading;
    public final TextView textViewWifiPlanTypeList;
    public final Toolbar toolbarPlansList;

    /**
     * Arguments come in field order. Neighbouring arguments of the same type can be swapped
     * without a compile error, so callers must keep this order.
     */
    public PlansListViews(ConstraintLayout root, MaterialButton buttonDeleteNormalPlan,
                          MaterialButton buttonDeleteRoamingPlan, MaterialButton buttonDeleteWifiPlan,
                          MaterialButton buttonEditNormalPlan, MaterialButton buttonEditRoamingPlan,
                          MaterialButton buttonEditWifiPlan, CardView cardViewNormalPlan,
                          CardView cardViewRoamingPlan, CardView cardViewWifiPlan,
                          FloatingActionButton floatingActionButton,
                          FloatingActionButton floatingButtonNormalPlan,
                          FloatingActionButton floatingButtonRoaming,
                          FloatingActionButton floatingButtonWifi, ImageView imageViewNoPlans,
                          TextView textViewFloatNormalPlan, TextView textViewFloatRoaming,
                          TextView textViewFloatWifi, TextView textViewNoPlans,
                          TextView textViewNormalPlanHeading, TextView textViewPlanTypeList,
                          TextView textViewRoamingPlanHeading, TextView textViewRoamingPlanTypeList,
                          TextView textViewWifiPlanHeading, TextView textViewWifiPlanTypeList,
                          Toolbar toolbarPlansList) {
        this.root = root;
        this.buttonDeleteNormalPlan = buttonDeleteNormalPlan;
        this.buttonDeleteRoamingPlan = buttonDeleteRoamingPlan;
        this.buttonDeleteWifiPlan = buttonDeleteWifiPlan;
        this.buttonEditNormalPlan = buttonEditNormalPlan;
        this.buttonEditRoamingPlan = buttonEditRoamingPlan;
        this.buttonEditWifiPlan = buttonEditWifiPlan;
        this.cardViewNormalPlan = cardViewNormalPlan;
        this.cardViewRoamingPlan = cardViewRoamingPlan;
        this.cardViewWifiPlan = cardViewWifiPlan;
        this.floatingActionButton = floatingActionButton;
        this.floatingButtonNormalPlan = floatingButtonNormalPlan;
        this.floatingButtonRoaming = floatingButtonRoaming;
        this.floatingButtonWifi = floatingButtonWifi;
        this.imageViewNoPlans = imageViewNoPlans;
        this.textViewFloatNormalPlan = textViewFloatNormalPlan;
        this.textViewFloatRoaming = textViewFloatRoaming;
        this.textViewFloatWifi = textViewFloatWifi;
        this.textViewNoPlans = textViewNoPlans;
        this.textViewNormalPlanHeading = textViewNormalPlanHeading;
        this.textViewPlanTypeList = textViewPlanTypeList;
        this.textViewRoamingPlanHeading = textViewRoamingPlanHeading;
        this.textViewRoamingPlanTypeList = textViewRoamingPlanTypeList;
        this.textViewWifiPlanHeading = textViewWifiPlanHeading;
        this.textViewWifiPlanTypeList = textViewWifiPlanTypeList;
        this.toolbarPlansList = toolbarPlansList;
    }
}
