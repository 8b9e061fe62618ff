/*
 * A plain holder: the constructor stores the four views as given in final fields, and nothing here
 * looks views up or inflates the layout.
 */
package oh.mypackage.hasnoname.databinding;

import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Holds the views of R.layout.activity_zero_rated_apps_select. ZeroRatedAppsSelect.onCreate looks
 * the views up and builds it; the constructor itself checks nothing.
 */
public final class ActivityZeroRatedAppsSelectBinding {

    /** The layout root. */
    public final ConstraintLayout root;
    public final Toolbar toolbarZeroRated;
    /** The app rows. */
    public final RecyclerView zeroRatedRecyclerView;
    /** Shown while the list loads. */
    public final LinearLayout zeroRatedShimmer;

    /**
     * The argument order is root, toolbar, recycler view, shimmer; all four types differ, so
     * swapping two of them fails to compile.
     */
    public ActivityZeroRatedAppsSelectBinding(ConstraintLayout root, Toolbar toolbar, RecyclerView recyclerView, LinearLayout shimmer) {
        this.root = root;
        this.toolbarZeroRated = toolbar;
        this.zeroRatedRecyclerView = recyclerView;
        this.zeroRatedShimmer = shimmer;
    }
}
