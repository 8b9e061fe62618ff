package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;

import oh.mypackage.hasnoname.AskPermissions;

/**
 * Opens the settings page or permission prompt that matches the activity's current permission
 * state. Each state is checked in turn.
 */
public final class UsageAccessClickListener implements View.OnClickListener {
    public final AskPermissions activity;
    public final ActivityResultLauncher<String> permissionResult;

    public UsageAccessClickListener(AskPermissions askPermissions, ActivityResultLauncher<String> launcher) {
        this.activity = askPermissions;
        this.permissionResult = launcher;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        AskPermissions askPermissions = this.activity;
        ActivityResultLauncher<String> launcher = this.permissionResult;
        int state = askPermissions.getPermissionState();
        int usageStatsState = askPermissions.getStateUsageStats();
        if (state == usageStatsState) {
            // Tries the package-scoped usage-access page first. If that launch throws, it retries
            // without package data.
            try {
                Intent intent = new Intent();
                intent.setAction("android.settings.USAGE_ACCESS_SETTINGS");
                intent.setData(Uri.fromParts("package", askPermissions.getPackageName(), null));
                askPermissions.startActivity(intent);
                return;
            } catch (Exception unused) {
                Intent intent2 = new Intent();
                intent2.setAction("android.settings.USAGE_ACCESS_SETTINGS");
                askPermissions.startActivity(intent2);
                return;
            }
        }
        int phoneState = askPermissions.getStatePhone();
        if (state == phoneState) {
            launcher.launch("android.permission.READ_PHONE_STATE");
            return;
        }
        int alarmState = askPermissions.getStateAlarm();
        if (state == alarmState) {
            Intent intent3 = new Intent();
            // The exact-alarm settings action exists only from API 31. Below that, the intent is
            // started with no action set.
            if (Build.VERSION.SDK_INT >= 31) {
                intent3.setAction("android.settings.REQUEST_SCHEDULE_EXACT_ALARM");
                askPermissions.startActivity(intent3);
                return;
            }
            askPermissions.startActivity(intent3);
        } else if (state == askPermissions.getStateNotification() && Build.VERSION.SDK_INT >= 33) {
            launcher.launch("android.permission.POST_NOTIFICATIONS");
        }
    }
}
