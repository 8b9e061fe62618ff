/*
 * For the about screen, the click asks the fragment's UsageCallback to close the top screen. For
 * the small native ad, it passes a fixed string to LinkLauncher using the fragment's activity.
 * Both branches swallow IllegalStateException, so a failure there makes the click do nothing.
 */
package app.ui;

import android.view.View;

import androidx.fragment.app.Fragment;

import oh.mypackage.hasnoname.NativeAdSmall;

/**
 * Click handler shared by two fragments, chosen by type: 0 expects an AboutFragment, any other
 * value a NativeAdSmall. A mismatched fragment fails the cast with ClassCastException.
 */
public final class FragmentClickListener implements View.OnClickListener {
    public final int type;
    public final Fragment fragment;

    public FragmentClickListener(int type, Fragment fragment) {
        this.type = type;
        this.fragment = fragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (type) {
            case 0:
                AboutFragment aboutFragment = (AboutFragment) fragment;
                try {
                    // A null listener means no host callback is set, so the click has no effect.
                    UsageCallback usageCallback = aboutFragment.listener;
                    if (usageCallback != null) {
                        usageCallback.closeTopScreen();
                        return;
                    }
                    return;
                } catch (IllegalStateException unused) {
                    return;
                }
            default:
                NativeAdSmall nativeAdSmall = (NativeAdSmall) fragment;
                try {
                    // requireActivity throws IllegalStateException when the fragment is not
                    // attached, which the catch below turns into a silent no-op.
                    new LinkLauncher(nativeAdSmall.requireActivity()).launch("DUAAdFree");
                    return;
                } catch (IllegalStateException unused) {
                    return;
                }
        }
    }
}
