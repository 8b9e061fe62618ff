/*
 * Gives the single-app usage screen typed, final references to its views. These are the app's
 * icon, name, package, uid, version, install and update dates and permissions, the row that opens
 * its system settings, and the container for its usage history. The constructor only stores what
 * it is given, and tvPermissions and permissionsView end up as two names for one view.
 */
package app.settings;

import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;

/**
 * Holds views from R.layout.fragment_single_app_usage. The fragment looks every view up before it
 * builds this holder; the constructor itself checks nothing.
 */
public final class SingleAppBinding {

    public final ConstraintLayout root;
    /** The row that opens the app's system settings. */
    public final ConstraintLayout settingsRow;
    /** Holds the app's UsageDetailsFragment. */
    public final FragmentContainerView usageHistoryFragment;
    public final ImageView appIcon;
    public final Toolbar toolbar;
    /** First install date. */
    public final TextView firstInstallText;
    /** Last update date. */
    public final TextView lastUpdateText;
    public final TextView appName;
    /** Package name. */
    public final TextView packageNameText;
    /** Requested permissions, one a line. */
    public final TextView tvPermissions;
    /** The same view as tvPermissions. */
    public final TextView permissionsView;
    /** Uid. */
    public final TextView uidText;
    /** Version name. */
    public final TextView versionText;

    /**
     * Takes twelve views for thirteen fields, because permissionsView gets no argument of its own.
     * The seven TextView arguments sit side by side and can be swapped without a compile error, so
     * callers must keep this order.
     */
    public SingleAppBinding(ConstraintLayout root, ConstraintLayout settingsRow,
                            FragmentContainerView usageHistoryFragment, ImageView appIcon,
                            Toolbar toolbar, TextView firstInstallText, TextView lastUpdateText,
                            TextView appName, TextView packageNameText, TextView tvPermissions,
                            TextView uidText, TextView versionText) {
        this.root = root;
        this.settingsRow = settingsRow;
        this.usageHistoryFragment = usageHistoryFragment;
        this.appIcon = appIcon;
        this.toolbar = toolbar;
        this.firstInstallText = firstInstallText;
        this.lastUpdateText = lastUpdateText;
        this.appName = appName;
        this.packageNameText = packageNameText;
        this.tvPermissions = tvPermissions;
        // Filled from the tvPermissions argument, not from a parameter of its own.
        this.permissionsView = tvPermissions;
        this.uidText = uidText;
        this.versionText = versionText;
    }
}
