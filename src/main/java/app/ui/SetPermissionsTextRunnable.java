package app.ui;

import android.widget.TextView;

import app.settings.SingleAppBinding;

/**
 * Copies the prepared text into the summary view once it runs.
 */
public final class SetPermissionsTextRunnable implements Runnable {
    public final SingleAppUsageFragment fragment;
    public final r7.k_2 permissionsText;

    public SetPermissionsTextRunnable(SingleAppUsageFragment singleAppUsageFragment, r7.k_2 permissionsText) {
        this.fragment = singleAppUsageFragment;
        this.permissionsText = permissionsText;
    }

    @Override // java.lang.Runnable
    public final void run() {
        TextView textView;
        SingleAppUsageFragment singleAppUsageFragment = this.fragment;
        r7.e.e("this$0", singleAppUsageFragment);
        r7.k_2 permissionsText = this.permissionsText;
        r7.e.e("$permissionsText", permissionsText);
        SingleAppBinding singleAppBinding = singleAppUsageFragment.binding;
        // The binding may be gone by the time this runs; then the text is dropped.
        if (singleAppBinding != null) {
            textView = singleAppBinding.summary;
        } else {
            textView = null;
        }
        if (textView != null) {
            textView.setText((CharSequence) permissionsText.p);
        }
    }
}
