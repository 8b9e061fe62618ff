/*
 * Dismisses SettingsFragment's progress dialog and starts the given service intent from the
 * fragment's activity.
 */
package app.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;

public final class StartServiceRunnable implements Runnable {
    public final SettingsFragment fragment;
    public final Intent intent;

    public StartServiceRunnable(SettingsFragment settingsFragment, Intent intent) {
        this.fragment = settingsFragment;
        this.intent = intent;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Dialog dialog = fragment.progressDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        // From Android 8.0 (API 26), a service started while the app may be in the background must
        // use startForegroundService. That service must then call startForeground promptly. Older
        // versions use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            fragment.requireActivity().startForegroundService(intent);
        } else {
            fragment.requireActivity().startService(intent);
        }
    }
}
