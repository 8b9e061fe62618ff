package com.google.android.gms.internal.ads;

import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The app's own view holder for R.layout.activity_zero_rated_apps_select (not a Google library
 * class). ZeroRatedAppsSelect.onCreate looks the views up and builds it; the constructor itself
 * checks nothing.
 */
public final class l90 {

    /** The layout root. */
    public final ConstraintLayout p;
    /** toolbarZeroRated. */
    public final Toolbar q;
    /** zeroRatedRecyclerView, the app rows. */
    public final RecyclerView r;
    /** zeroRatedShimmer, shown while the list loads. */
    public final LinearLayout s;

    public l90(ConstraintLayout root, Toolbar toolbar, RecyclerView recyclerView, LinearLayout shimmer) {
        this.p = root;
        this.q = toolbar;
        this.r = recyclerView;
        this.s = shimmer;
    }
}
