package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import oh.mypackage.hasnoname.AskPermissions;

/**
 * Runs a database query, then restarts the permission flow in a fresh task and closes the current
 * activity.
 */
public final class AskPermissionsDialogClickListener implements DialogInterface.OnClickListener {
    public final SettingsFragment fragment;

    public AskPermissionsDialogClickListener(SettingsFragment settingsFragment) {
        this.fragment = settingsFragment;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        SettingsFragment settingsFragment = this.fragment;
        AppsDatabase appsDatabase = AppsDatabase.Provider.getInstance(settingsFragment.requireActivity());
        // With no database the query is skipped, but the restart still happens.
        if (appsDatabase != null) {
            appsDatabase.query(3, 0);
        }
        dialogInterface.dismiss();
        androidx.fragment.app.FragmentActivity activity = settingsFragment.requireActivity();
        // 335544320 is 0x14000000, which is FLAG_ACTIVITY_NEW_TASK (0x10000000) plus
        // FLAG_ACTIVITY_CLEAR_TOP (0x04000000).
        activity.startActivity(new Intent(activity, AskPermissions.class).addFlags(335544320));
        activity.finish();
    }
}
