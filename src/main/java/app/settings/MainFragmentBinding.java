/*
 * Holds the main screen's views in final fields assigned once by the constructor, under two sets
 * of names. The layout names come first. The alias set gives nine of the same objects shorter role
 * names, so a write through an alias changes the view under its layout name. Which alias points at
 * which view is fixed only by the assignments at the end of the constructor.
 */
package app.settings;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Holds views from R.layout.fragment_main. MainFragment.onCreateView looks every view up and
 * builds this holder only when all of them are found; the constructor itself checks nothing.
 */
public final class MainFragmentBinding {

    public final CoordinatorLayout root;
    public final AppBarLayout appBarLayoutMain;
    public final BottomNavigationView bottomNavigationMain;
    public final ImageView imageViewNetworkNoPlan;
    public final ImageView imageViewPlan;
    public final ProgressBar progressBarPlan;
    public final RecyclerView recyclerViewMain;
    public final LinearLayout shimmerFrameMain;
    public final TextView textViewNetworkNoPlan;
    public final TextView textViewNetworkNoPlanMB;
    public final TextView textViewPlan;
    public final TextView textViewRemainingPlan;
    public final TextView textViewRenewsOnPlan;
    public final TextView textViewUsageUsedPlan;
    public final Toolbar toolbarMainFragment;
    /**
     * A CardView, while withoutPlanLayout is a LinearLayout, so these two cannot be swapped by
     * mistake.
     */
    public final CardView withPlanLayout;
    public final LinearLayout withoutPlanLayout;

    // The same views under the names UsageRefreshCoroutine reads them by.
    public final TextView limitLabel;
    public final ProgressBar progressBar;
    public final TextView statusLabel;
    public final TextView dateLabel;
    public final TextView usedAmountLabel;
    public final TextView amountValueLabel;
    public final TextView amountUnitLabel;
    public final LinearLayout loadingView;
    public final RecyclerView contentView;

    /**
     * Arguments follow the field order. Neighbouring arguments of the same type can be swapped
     * without a compile error, so callers must keep this order.
     */
    public MainFragmentBinding(CoordinatorLayout root, AppBarLayout appBarLayoutMain,
                               BottomNavigationView bottomNavigationMain,
                               ImageView imageViewNetworkNoPlan, ImageView imageViewPlan,
                               ProgressBar progressBarPlan, RecyclerView recyclerViewMain,
                               LinearLayout shimmerFrameMain, TextView textViewNetworkNoPlan,
                               TextView textViewNetworkNoPlanMB, TextView textViewPlan,
                               TextView textViewRemainingPlan, TextView textViewRenewsOnPlan,
                               TextView textViewUsageUsedPlan, Toolbar toolbarMainFragment,
                               CardView withPlanLayout, LinearLayout withoutPlanLayout) {
        // The alias block below reads the parameters, not these fields; both hold the same
        // objects, so the order of the two blocks does not matter.
        this.root = root;
        this.appBarLayoutMain = appBarLayoutMain;
        this.bottomNavigationMain = bottomNavigationMain;
        this.imageViewNetworkNoPlan = imageViewNetworkNoPlan;
        this.imageViewPlan = imageViewPlan;
        this.progressBarPlan = progressBarPlan;
        this.recyclerViewMain = recyclerViewMain;
        this.shimmerFrameMain = shimmerFrameMain;
        this.textViewNetworkNoPlan = textViewNetworkNoPlan;
        this.textViewNetworkNoPlanMB = textViewNetworkNoPlanMB;
        this.textViewPlan = textViewPlan;
        this.textViewRemainingPlan = textViewRemainingPlan;
        this.textViewRenewsOnPlan = textViewRenewsOnPlan;
        this.textViewUsageUsedPlan = textViewUsageUsedPlan;
        this.toolbarMainFragment = toolbarMainFragment;
        this.withPlanLayout = withPlanLayout;
        this.withoutPlanLayout = withoutPlanLayout;
        // The four role labels that follow map to the Plan texts and the plan progress bar.
        this.limitLabel = textViewPlan;
        this.progressBar = progressBarPlan;
        this.statusLabel = textViewRemainingPlan;
        this.dateLabel = textViewRenewsOnPlan;
        this.usedAmountLabel = textViewUsageUsedPlan;
        // The amount pair maps to the two NoPlan texts, so writing an amount changes the views
        // named textViewNetworkNoPlan and textViewNetworkNoPlanMB.
        this.amountValueLabel = textViewNetworkNoPlan;
        this.amountUnitLabel = textViewNetworkNoPlanMB;
        // loadingView and contentView match HistoryViews in both name and type, a LinearLayout
        // placeholder and a RecyclerView list.
        this.loadingView = shimmerFrameMain;
        this.contentView = recyclerViewMain;
    }
}
