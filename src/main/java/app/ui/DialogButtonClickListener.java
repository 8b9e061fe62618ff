package app.ui;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

/**
 * Forwards the click to the fragment's callbacks, if set.
 */
public final class DialogButtonClickListener implements View.OnClickListener {
    public final FloatingWindowFragment fragment;

    public DialogButtonClickListener(FloatingWindowFragment floatingWindowFragment) {
        this.fragment = floatingWindowFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int defaultTarget = FloatingWindowFragment.DEFAULT_TARGET;
        FloatingWindowFragment floatingWindowFragment = this.fragment;
        Intrinsics.checkNotNullParameter(floatingWindowFragment, "this$0");
        // With no callback nothing happens; an IllegalStateException is swallowed.
        try {
            UsageCallback usageCallback = floatingWindowFragment.callbacks;
            if (usageCallback != null) {
                usageCallback.onLoadComplete();
            }
        } catch (IllegalStateException unused) {
        }
    }
}
