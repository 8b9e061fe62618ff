/*
 * Opens the fragment's storeUrl in a way chosen by its variant field. Variant 1 uses a Chrome
 * Custom Tab, 2 hands the URL to LinkLauncher, and 3 fires a plain ACTION_VIEW intent. Any other
 * value does nothing. Each path catches its launch failure and shows a toast instead.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import oh.mypackage.hasnoname.NativeAdMedium;

public final class BrowserClickListener implements View.OnClickListener {
    public final NativeAdMedium fragment;

    public BrowserClickListener(NativeAdMedium nativeAdMedium) {
        this.fragment = nativeAdMedium;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The nested checks route 1 to the Custom Tab block at the bottom, 2 to LinkLauncher and 3
        // to the view intent; other values reach the bare return.
        int variant = fragment.variant;
        if (variant != 1) {
            if (variant != 2) {
                if (variant == 3) {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    intent.setData(Uri.parse(fragment.storeUrl));
                    try {
                        fragment.requireActivity().startActivity(intent);
                        return;
                    } catch (Exception unused) {
                        fragment.showToast("Something Went Wrong");
                        return;
                    }
                }
                return;
            }
            try {
                new LinkLauncher(fragment.requireActivity()).launch(fragment.storeUrl);
                return;
            } catch (Exception unused) {
                fragment.showToast("Something went wrong");
                return;
            }
        }
        try {
            // Setting the package pins the tab to Chrome. Without Chrome installed the start
            // throws ActivityNotFoundException, which is the only exception this branch catches.
            Intent customTabsIntent = new CustomTabsIntent.Builder().build().intent;
            customTabsIntent.setPackage("com.android.chrome");
            androidx.fragment.app.FragmentActivity activity = fragment.requireActivity();
            customTabsIntent.setData(Uri.parse(fragment.storeUrl));
            ContextCompat.startActivity(activity, customTabsIntent, null);
        } catch (ActivityNotFoundException unused) {
            fragment.showToast("Chrome Browser Not Found");
        }
    }
}
