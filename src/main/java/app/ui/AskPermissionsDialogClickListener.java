/*
 * Handles the dialog button that sends the user back to the permissions screen. It runs a query on
 * the app database if one is available and dismisses the dialog. It then starts AskPermissions
 * with new-task and clear-top flags and finishes the current activity.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import oh.mypackage.hasnoname.AskPermissions;

public final class AskPermissionsDialogClickListener implements DialogInterface.OnClickListener {
    public final SettingsFragment fragment;

    public AskPermissionsDialogClickListener(SettingsFragment settingsFragment) {
        this.fragment = settingsFragment;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        AppsDatabase appsDatabase = AppsDatabase.Provider.getInstance(fragment.requireActivity());
        if (appsDatabase != null) {
            appsDatabase.query(3, 0);
        }
        dialogInterface.dismiss();
        androidx.fragment.app.FragmentActivity activity = fragment.requireActivity();
        activity.startActivity(new Intent(activity, AskPermissions.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        // Finishing after the start removes this screen, so Back from AskPermissions does not
        // return to it.
        activity.finish();
    }
}
