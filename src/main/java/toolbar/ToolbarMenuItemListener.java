/*
 * Reads the fragment's usage callback on every tap, so a callback that appears or goes away later
 * is honoured. It returns handleMenuItem's answer for the item's id unchanged.
 */
package toolbar;

import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import app.ui.UsageCallback;

import oh.mypackage.hasnoname.MainFragment;

/**
 * Hands the tapped item of the main toolbar's menu to the host activity, which opens the matching
 * screen. Without a host (fragment detached) the tap is left unhandled.
 */
public final class ToolbarMenuItemListener implements Toolbar.OnMenuItemClickListener {
    public final MainFragment fragment;

    public ToolbarMenuItemListener(MainFragment mainFragment) {
        this.fragment = mainFragment;
    }

    @Override // androidx.appcompat.widget.Toolbar.OnMenuItemClickListener
    public final boolean onMenuItemClick(MenuItem menuItem) {
        UsageCallback usageCallback = this.fragment.getUsageCallback();
        if (usageCallback == null) {
            // false reports the tap as not handled.
            return false;
        }
        return usageCallback.handleMenuItem(menuItem.getItemId());
    }
}
