/*
 * Close-button handler shared by two screens and chosen by type. A type of 0 casts the fragment to
 * DataPlansListFragment; any other value casts it to SingleAppUsageFragment. Either way the
 * fragment's UsageCallback is asked to close the top screen. Nothing happens if no callback is
 * set, and a mismatched fragment throws ClassCastException.
 */
package app.ui;

import android.view.View;

import androidx.fragment.app.Fragment;

public final class ClickActionListener implements View.OnClickListener {
    public final int type;
    public final Fragment fragment;

    public ClickActionListener(int type, Fragment fragment) {
        this.type = type;
        this.fragment = fragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (type) {
            case 0:
                DataPlansListFragment dataPlansListFragment = (DataPlansListFragment) fragment;
                try {
                    UsageCallback usageCallback = dataPlansListFragment.getListener();
                    if (usageCallback != null) {
                        usageCallback.closeTopScreen();
                        return;
                    }
                    return;
                } catch (IllegalStateException unused) {
                    return;
                }
            default:
                SingleAppUsageFragment singleAppUsageFragment = (SingleAppUsageFragment) fragment;
                UsageCallback appCallback = singleAppUsageFragment.getListener();
                if (appCallback != null) {
                    appCallback.closeTopScreen();
                    return;
                }
                return;
        }
    }
}
