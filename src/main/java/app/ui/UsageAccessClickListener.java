package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import androidx.activity.result.c_2;
import androidx.activity.result.d_2;

import oh.mypackage.hasnoname.AskPermissions;

/**
 * Opens the settings page or permission prompt that matches the activity's current permission
 * state. Each state is checked in turn.
 */
public final class UsageAccessClickListener implements View.OnClickListener {
    public final AskPermissions activity;
    public final c_2 permissionResult;

    public UsageAccessClickListener(AskPermissions askPermissions, d_2 launcher) {
        this.activity = askPermissions;
        this.permissionResult = launcher;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int stateNone = AskPermissions.STATE_NONE;
        AskPermissions askPermissions = this.activity;
        r7.e.e("this$0", askPermissions);
        c_2 launcher = this.permissionResult;
        r7.e.e("$permissionResult", launcher);
        int state = askPermissions.permissionState;
        int usageStatsState = askPermissions.stateUsageStats;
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
        int phoneState = askPermissions.statePhone;
        if (state == phoneState) {
            launcher.a("android.permission.READ_PHONE_STATE");
            return;
        }
        int alarmState = askPermissions.stateAlarm;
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
        } else if (state == askPermissions.stateNotification && Build.VERSION.SDK_INT >= 33) {
            launcher.a("android.permission.POST_NOTIFICATIONS");
        }
    }
}
