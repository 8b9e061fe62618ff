/*
 * Drives the permission setup screen. It compares AskPermissions' current state with each step's
 * state value, in a fixed order, and the first match wins. The step then launches what it needs:
 * the usage-access settings page, a runtime request for phone state, the exact-alarm settings
 * page, or a runtime notification request. A state that matches none does nothing.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;

import oh.mypackage.hasnoname.AskPermissions;

public final class UsageAccessClickListener implements View.OnClickListener {
    public final AskPermissions activity;
    public final ActivityResultLauncher<String> permissionLauncher;

    public UsageAccessClickListener(AskPermissions askPermissions, ActivityResultLauncher<String> launcher) {
        this.activity = askPermissions;
        this.permissionLauncher = launcher;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int state = activity.getPermissionState();
        int usageStatsState = activity.getStateUsageStats();
        if (state == usageStatsState) {
            // Usage access is granted in Settings rather than through the runtime launcher. The
            // package URI targets this app's entry where supported; if that start throws, the
            // general usage-access page is opened.
            try {
                Intent intent = new Intent();
                intent.setAction("android.settings.USAGE_ACCESS_SETTINGS");
                intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                activity.startActivity(intent);
                return;
            } catch (Exception unused) {
                Intent fallbackIntent = new Intent();
                fallbackIntent.setAction("android.settings.USAGE_ACCESS_SETTINGS");
                activity.startActivity(fallbackIntent);
                return;
            }
        }
        int phoneState = activity.getStatePhone();
        if (state == phoneState) {
            // The request result is delivered to the callback registered with permissionLauncher.
            permissionLauncher.launch("android.permission.READ_PHONE_STATE");
            return;
        }
        int alarmState = activity.getStateAlarm();
        if (state == alarmState) {
            Intent alarmIntent = new Intent();
            // The exact-alarm settings action exists only from Android 12 (API 31).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                alarmIntent.setAction("android.settings.REQUEST_SCHEDULE_EXACT_ALARM");
                activity.startActivity(alarmIntent);
                return;
            }
            activity.startActivity(alarmIntent);
        } else if (state == activity.getStateNotification() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionLauncher.launch("android.permission.POST_NOTIFICATIONS");
        }
    }
}
