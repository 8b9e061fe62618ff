/*
 * When run, writes a prepared permissions string into the permissions TextView of
 * SingleAppUsageFragment's binding.
 */
package app.ui;

import android.widget.TextView;

import app.settings.SingleAppBinding;

public final class SetPermissionsTextRunnable implements Runnable {
    public final SingleAppUsageFragment fragment;
    public final String permissionsText;

    public SetPermissionsTextRunnable(SingleAppUsageFragment singleAppUsageFragment, String permissionsText) {
        this.fragment = singleAppUsageFragment;
        this.permissionsText = permissionsText;
    }

    @Override // java.lang.Runnable
    public final void run() {
        TextView textView;
        // A null binding or a null view skips the update. Running this after the fragment's view
        // has been torn down therefore does nothing instead of throwing.
        SingleAppBinding singleAppBinding = fragment.getBinding();
        if (singleAppBinding != null) {
            textView = singleAppBinding.permissionsView;
        } else {
            textView = null;
        }
        if (textView != null) {
            textView.setText(permissionsText);
        }
    }
}
