/*
 * Gives the usage details screen typed, final references to its views: the bar chart, the banner
 * shown for a tapped bar with its close icon and text, the period's total with its mobile and
 * Wi-Fi figures, the displayed date, a max and min pair, two arrows and a divider. Two of the
 * views are stored under two names each, so code may use either name.
 */
package app.settings;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.github.mikephil.charting.charts.BarChart;

/**
 * Holds views from R.layout.fragment_usage_details. The fragment looks every view up before it
 * builds this holder; the constructor itself checks nothing.
 */
public final class UsageDetailsBinding {

    public final ConstraintLayout root;
    public final BarChart chart;
    /** The banner naming the tapped bar's time span. */
    public final ConstraintLayout clView;
    /** The same view as clView. */
    public final ConstraintLayout selectionView;
    /** Closes the banner. */
    public final ImageView clViewIcon;
    /** The banner's text. */
    public final TextView clViewText;
    /** The same view as clViewText. */
    public final TextView selectionLabel;
    public final View divider;
    public final ImageView imageViewLeftArrow;
    public final ImageView rightArrow;
    /** The period's total, number and unit on two lines. */
    public final TextView textView00;
    public final TextView textViewDisplayDate;
    public final TextView textViewMobileUsage;
    public final TextView textViewWifiUsage;
    public final TextView tvMaxDataUsage;
    public final TextView tvMinDataUsage;

    /**
     * Fourteen arguments fill sixteen fields: clView and clViewText each fill two, and the
     * leftArrow argument lands in imageViewLeftArrow. Neighbouring arguments of the same type can
     * be swapped without a compile error, so callers must keep this order.
     */
    public UsageDetailsBinding(ConstraintLayout root, BarChart chart, ConstraintLayout clView,
                               ImageView clViewIcon, TextView clViewText, View divider,
                               ImageView leftArrow, ImageView rightArrow, TextView textView00,
                               TextView textViewDisplayDate, TextView textViewMobileUsage,
                               TextView textViewWifiUsage, TextView tvMaxDataUsage,
                               TextView tvMinDataUsage) {
        this.root = root;
        this.chart = chart;
        this.clView = clView;
        // Both aliases are final and set from the same argument as their partner, so each pair
        // always refers to one view.
        this.selectionView = clView;
        this.clViewIcon = clViewIcon;
        this.clViewText = clViewText;
        this.selectionLabel = clViewText;
        this.divider = divider;
        this.imageViewLeftArrow = leftArrow;
        this.rightArrow = rightArrow;
        this.textView00 = textView00;
        this.textViewDisplayDate = textViewDisplayDate;
        this.textViewMobileUsage = textViewMobileUsage;
        this.textViewWifiUsage = textViewWifiUsage;
        this.tvMaxDataUsage = tvMaxDataUsage;
        this.tvMinDataUsage = tvMinDataUsage;
    }
}
