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
    public final ConstraintLayout menuIcon;
    /** Holds the app's UsageDetailsFragment. */
    public final FragmentContainerView usageHistoryFragment;
    public final ImageView appIcon;
    public final Toolbar history;
    /** First install date. */
    public final TextView dateViews;
    /** Last update date. */
    public final TextView adjustView;
    public final TextView appName;
    /** Package name. */
    public final TextView pagingMode;
    /** Requested permissions, one a line. */
    public final TextView tvPermissions;
    /** The same view as tvPermissions. */
    public final TextView summary;
    /** Uid. */
    public final TextView appStatusValue;
    /** Version name. */
    public final TextView tvAppDataType;

    public SingleAppBinding(ConstraintLayout root, ConstraintLayout menuIcon,
                            FragmentContainerView usageHistoryFragment, ImageView appIcon,
                            Toolbar history, TextView dateViews, TextView adjustView,
                            TextView appName, TextView pagingMode, TextView tvPermissions,
                            TextView appStatusValue, TextView tvAppDataType) {
        this.root = root;
        this.menuIcon = menuIcon;
        this.usageHistoryFragment = usageHistoryFragment;
        this.appIcon = appIcon;
        this.history = history;
        this.dateViews = dateViews;
        this.adjustView = adjustView;
        this.appName = appName;
        this.pagingMode = pagingMode;
        this.tvPermissions = tvPermissions;
        this.summary = tvPermissions;
        this.appStatusValue = appStatusValue;
        this.tvAppDataType = tvAppDataType;
    }
}
