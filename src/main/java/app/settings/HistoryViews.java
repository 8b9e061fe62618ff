/*
 * Holds the history screen's root, list, loading placeholder and toolbar in final fields assigned
 * once by the constructor. A holder therefore keeps pointing at the views of one inflation, and
 * code switching between loading and content works on these exact views.
 */
package app.settings;

import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Holds views from R.layout.fragment_apps_usage_history. The fragment looks every view up before
 * it builds this holder; the constructor itself checks nothing.
 */
public final class HistoryViews {

    public final CoordinatorLayout root;
    /** The app list, shown once a load is done. */
    public final RecyclerView recyclerView;
    /** The same view as recyclerView. */
    public final RecyclerView contentView;
    /** The placeholder shown while a load runs. */
    public final LinearLayout loadingView;
    public final Toolbar toolbar;

    /**
     * The four arguments have distinct types, so a swap fails to compile.
     */
    public HistoryViews(CoordinatorLayout root, RecyclerView recyclerView, LinearLayout loadingView,
                        Toolbar toolbar) {
        this.root = root;
        this.recyclerView = recyclerView;
        // Filled from the same argument as recyclerView, so changes through either field reach one
        // view.
        this.contentView = recyclerView;
        this.loadingView = loadingView;
        this.toolbar = toolbar;
    }
}
