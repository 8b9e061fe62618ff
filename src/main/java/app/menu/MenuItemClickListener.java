/*
 * Forwards each toolbar menu click through SingleAppUsageFragment to its UsageDetailsFragment and
 * passes the item id on. The details fragment is looked up again on every click and never stored,
 * so a chart attached later is reached.
 */
package app.menu;

import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import app.ui.SingleAppUsageFragment;
import oh.mypackage.hasnoname.UsageDetailsFragment;

/**
 * Hands a toolbar menu pick (day, week, month, custom day) to the app's chart.
 */
public final class MenuItemClickListener implements Toolbar.OnMenuItemClickListener {
    public final SingleAppUsageFragment fragment;

    public MenuItemClickListener(SingleAppUsageFragment singleAppUsageFragment) {
        this.fragment = singleAppUsageFragment;
    }

    /**
     * False, leaving the item to others, while the chart is not attached.
     */
    @Override // androidx.appcompat.widget.Toolbar.OnMenuItemClickListener
    public final boolean onMenuItemClick(MenuItem item) {
        UsageDetailsFragment usageDetailsFragment = this.fragment.getUsageDetailsFragment();
        // With a null lookup, && gives false without calling onPeriodSelected.
        return usageDetailsFragment != null && usageDetailsFragment.onPeriodSelected(item.getItemId());
    }
}
