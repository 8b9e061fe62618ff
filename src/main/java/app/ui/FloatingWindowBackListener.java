/*
 * Reads fragment.callbacks on each click rather than at construction, so a callback that is set or
 * cleared later is honoured.
 */
package app.ui;

import android.view.View;

/**
 * Forwards the click to the fragment's callbacks, if set.
 */
public final class FloatingWindowBackListener implements View.OnClickListener {
    public final FloatingWindowFragment fragment;

    public FloatingWindowBackListener(FloatingWindowFragment floatingWindowFragment) {
        this.fragment = floatingWindowFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // With no callback nothing happens; an IllegalStateException is swallowed.
        try {
            UsageCallback usageCallback = fragment.callbacks;
            if (usageCallback != null) {
                // What closing the top screen means is left to the UsageCallback host.
                usageCallback.closeTopScreen();
            }
        } catch (IllegalStateException unused) {
        }
    }
}
