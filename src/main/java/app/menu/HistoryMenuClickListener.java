/*
 * Forwards each toolbar menu click to UsageHistoryFragment.onPeriodSelected with the item's id. It
 * returns that method's answer unchanged as the toolbar's handled flag. The id is not checked
 * here, so the fragment alone decides which items count as periods.
 */
package app.menu;

import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import app.ui.UsageHistoryFragment;

/**
 * Hands a toolbar menu pick (day, week, month, custom day) to the history chart.
 */
public final class HistoryMenuClickListener implements Toolbar.OnMenuItemClickListener {
    public final UsageHistoryFragment fragment;

    public HistoryMenuClickListener(UsageHistoryFragment usageHistoryFragment) {
        this.fragment = usageHistoryFragment;
    }

    /**
     * False, leaving the item to others, while the chart is not attached.
     */
    @Override // androidx.appcompat.widget.Toolbar.OnMenuItemClickListener
    public final boolean onMenuItemClick(MenuItem item) {
        return this.fragment.onPeriodSelected(item.getItemId());
    }
}
