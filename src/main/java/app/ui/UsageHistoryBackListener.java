/*
 * Holds the fragment rather than its listener and reads fragment.listener on every click, so a
 * listener set or cleared after this object was made is the one used.
 */
package app.ui;

import android.view.View;

/**
 * Forwards the click to the fragment's listener, if any.
 */
public final class UsageHistoryBackListener implements View.OnClickListener {
    public final UsageHistoryFragment fragment;

    public UsageHistoryBackListener(UsageHistoryFragment usageHistoryFragment) {
        this.fragment = usageHistoryFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // With no listener the click is ignored; an IllegalStateException is swallowed.
        try {
            UsageCallback usageCallback = fragment.listener;
            if (usageCallback != null) {
                usageCallback.closeTopScreen();
            }
        } catch (IllegalStateException unused) {
        }
    }
}
