/*
 * Sends the user to the system page where this package can be granted permission to draw over
 * other apps. Before leaving, it marks the FloatingWindowFragment as awaiting that permission.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public final class OverlayPermissionClickListener implements DialogInterface.OnClickListener {
    public final FloatingWindowFragment fragment;

    public OverlayPermissionClickListener(FloatingWindowFragment floatingWindowFragment) {
        this.fragment = floatingWindowFragment;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:oh.mypackage.hasnoname"));
        // The flag is set before the settings page opens, so it is already true whenever control
        // returns to the fragment.
        fragment.awaitingPermission = true;
        fragment.startActivity(intent);
    }
}
