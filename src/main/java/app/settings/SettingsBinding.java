/*
 * Inflates the settings layout and checks, in a fixed order, that every required child view is
 * present, stopping at the first missing one. On success it keeps a subset of those views in an
 * immutable holder whose public final fields callers read to wire up the screen. Several views
 * (the inner layout, guideline, scroll view and most text views) are only checked for presence and
 * never stored. The constructor just assigns fields; inflate is the entry point.
 */
package app.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.google.android.material.switchmaterial.SwitchMaterial;

import oh.mypackage.hasnoname.R;
import androidx.viewbinding.ViewBindings;

public final class SettingsBinding {

    /**
     * The inflated root. Because inflate passes attachToRoot false, the caller is responsible for
     * adding this view to a parent.
     */
    public final ConstraintLayout rootView;
    public final Button ignoreBatteryButton;
    public final Button refreshAppsButton;
    public final View crashReportsDivider;
    public final SwitchMaterial crashReportsSwitch;
    public final View ignoreBatteryDivider;
    public final View notificationDivider;
    public final Spinner notificationSpinner;
    public final View speedIndicatorDivider;
    public final SwitchMaterial speedIndicatorSwitch;
    /**
     * Filled from the constructor parameter named toolbarSettings.
     */
    public final Toolbar toolbar;
    public final View themeDivider;
    public final Spinner themeSpinner;
    public final View paddingView;
    /**
     * This and the subtitle below are the only text views the binding keeps; the others are
     * validated in inflate and then discarded.
     */
    public final TextView speedIndicatorText;
    public final TextView speedIndicatorSubtitle;

    /**
     * The parameter order differs from the field order, and inflate passes arguments by position.
     * Swapping two parameters of the same type would compile and silently cross-wire views, for
     * example any two of the five divider Views, the two spinners or the two switches.
     */
    public SettingsBinding(ConstraintLayout rootView, Button ignoreBatteryButton,
                           Button refreshAppsButton, View crashReportsDivider,
                           View ignoreBatteryDivider, View notificationDivider,
                           View speedIndicatorDivider, View themeDivider,
                           View paddingView, Spinner notificationSpinner,
                           Spinner themeSpinner, SwitchMaterial crashReportsSwitch,
                           SwitchMaterial speedIndicatorSwitch, Toolbar toolbarSettings,
                           TextView speedIndicatorText, TextView speedIndicatorSubtitle) {
        this.rootView = rootView;
        this.ignoreBatteryButton = ignoreBatteryButton;
        this.refreshAppsButton = refreshAppsButton;
        this.crashReportsDivider = crashReportsDivider;
        this.ignoreBatteryDivider = ignoreBatteryDivider;
        this.notificationDivider = notificationDivider;
        this.speedIndicatorDivider = speedIndicatorDivider;
        this.themeDivider = themeDivider;
        this.paddingView = paddingView;
        this.notificationSpinner = notificationSpinner;
        this.themeSpinner = themeSpinner;
        this.crashReportsSwitch = crashReportsSwitch;
        this.speedIndicatorSwitch = speedIndicatorSwitch;
        this.toolbar = toolbarSettings;
        this.speedIndicatorText = speedIndicatorText;
        this.speedIndicatorSubtitle = speedIndicatorSubtitle;
    }

    public static SettingsBinding inflate(LayoutInflater inflater, ViewGroup container) {
        // The container only supplies layout parameters here; with false the root comes back
        // detached and is not added to the container.
        View root = inflater.inflate(R.layout.fragment_settings, container, false);

        // Before each lookup, id is set to the view being searched for. After a break it still
        // names the view that was not found, which is what the exception message reports.
        int id = R.id.btnIgnoreBattery;
        // Leaving this block means the view with the current id is missing.
        missingId:
        {
            // The cast assumes the layout declares a Button under this id. A view of another type
            // throws ClassCastException rather than the missing-view NullPointerException.
            Button ignoreBatteryButton = (Button) ViewBindings.findChildViewById(root, id);
            if (ignoreBatteryButton == null) break missingId;

            id = R.id.btnRefreshApps;
            Button refreshAppsButton = (Button) ViewBindings.findChildViewById(root, id);
            if (refreshAppsButton == null) break missingId;

            // The root is cast without a check, so a layout whose root is not a ConstraintLayout
            // fails here. Because this follows the two button lookups, a missing button is still
            // reported first.
            ConstraintLayout rootLayout = (ConstraintLayout) root;

            id = R.id.clSettingsInside;
            ConstraintLayout clSettings = (ConstraintLayout) ViewBindings.findChildViewById(root, id);
            // Fetched only to prove it exists; the binding does not keep it.
            if (clSettings == null) break missingId;

            id = R.id.dividerCrashReports;
            View crashDivider = ViewBindings.findChildViewById(root, id);
            if (crashDivider == null) break missingId;

            id = R.id.dividerIgnoreBattery;
            View batteryDivider = ViewBindings.findChildViewById(root, id);
            if (batteryDivider == null) break missingId;

            id = R.id.dividerNotification;
            View notificationDivider = ViewBindings.findChildViewById(root, id);
            if (notificationDivider == null) break missingId;

            id = R.id.dividerSpeedIndicator;
            View speedDivider = ViewBindings.findChildViewById(root, id);
            if (speedDivider == null) break missingId;

            id = R.id.dividerTheme;
            View themeDivider = ViewBindings.findChildViewById(root, id);
            if (themeDivider == null) break missingId;

            // Like the inner layout, the guideline is required but not stored.
            id = R.id.guideline2;
            Guideline guideline = (Guideline) ViewBindings.findChildViewById(root, id);
            if (guideline == null) break missingId;

            id = R.id.justForPadding;
            View paddingView = ViewBindings.findChildViewById(root, id);
            if (paddingView == null) break missingId;

            id = R.id.spnrPlanNotification1;
            Spinner notificationSpinner = (Spinner) ViewBindings.findChildViewById(root, id);
            if (notificationSpinner == null) break missingId;

            id = R.id.spnrTheme1;
            Spinner themeSpinner = (Spinner) ViewBindings.findChildViewById(root, id);
            if (themeSpinner == null) break missingId;

            // The scroll view is also presence-only. Removing it from the layout would make every
            // inflate throw, even though no field depends on it.
            id = R.id.svSettings;
            ScrollView scrollView = (ScrollView) ViewBindings.findChildViewById(root, id);
            if (scrollView == null) break missingId;

            id = R.id.switchCrashReports;
            SwitchMaterial crashSwitch = (SwitchMaterial) ViewBindings.findChildViewById(root, id);
            if (crashSwitch == null) break missingId;

            id = R.id.switchSpeedIndicator;
            SwitchMaterial speedSwitch = (SwitchMaterial) ViewBindings.findChildViewById(root, id);
            if (speedSwitch == null) break missingId;

            id = R.id.toolbarSettings;
            Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(root, id);
            if (toolbar == null) break missingId;

            // The crash-report, notification, battery, refresh and theme text views from here down
            // are checked but not kept. Only the two speed-indicator text views are passed to the
            // constructor.
            id = R.id.tvCrashReports;
            TextView tvCrashReports = (TextView) ViewBindings.findChildViewById(root, id);
            if (tvCrashReports == null) break missingId;

            id = R.id.tvCrashReportsSubHeading;
            TextView tvCrashReportsSub = (TextView) ViewBindings.findChildViewById(root, id);
            if (tvCrashReportsSub == null) break missingId;

            id = R.id.tvDisplayNotification;
            TextView tvDisplayNotification = (TextView) ViewBindings.findChildViewById(root, id);
            if (tvDisplayNotification == null) break missingId;

            id = R.id.tvDisplayNotificationDescription;
            TextView tvDisplayNotificationDesc = (TextView) ViewBindings.findChildViewById(root, id);
            if (tvDisplayNotificationDesc == null) break missingId;

            id = R.id.tvIgnoreBatterySubtitle;
            TextView tvIgnoreBatterySub = (TextView) ViewBindings.findChildViewById(root, id);
            if (tvIgnoreBatterySub == null) break missingId;

            id = R.id.tvIgnoreBatteryTitle;
            TextView tvIgnoreBatteryTitle = (TextView) ViewBindings.findChildViewById(root, id);
            if (tvIgnoreBatteryTitle == null) break missingId;

            id = R.id.tvRefreshAppsHeading;
            TextView tvRefreshHeading = (TextView) ViewBindings.findChildViewById(root, id);
            if (tvRefreshHeading == null) break missingId;

            id = R.id.tvRefreshAppsSubHeading;
            TextView tvRefreshSub = (TextView) ViewBindings.findChildViewById(root, id);
            if (tvRefreshSub == null) break missingId;

            id = R.id.tvSelectTheme;
            TextView tvSelectTheme = (TextView) ViewBindings.findChildViewById(root, id);
            if (tvSelectTheme == null) break missingId;

            id = R.id.tvSpeedIndicator;
            TextView tvSpeedIndicator = (TextView) ViewBindings.findChildViewById(root, id);
            if (tvSpeedIndicator == null) break missingId;

            id = R.id.tvSpeedIndicatorSubHeading;
            TextView tvSpeedSub = (TextView) ViewBindings.findChildViewById(root, id);
            if (tvSpeedSub == null) break missingId;

            id = R.id.tvThemeDescription;
            TextView tvThemeDescription = (TextView) ViewBindings.findChildViewById(root, id);
            if (tvThemeDescription == null) break missingId;

            // The arguments follow constructor parameter order, not field order. For example,
            // paddingView is the ninth argument while its field is declared fourteenth. Adding a
            // view means updating the lookup, the parameter list and this call together.
            return new SettingsBinding(
                    rootLayout, ignoreBatteryButton, refreshAppsButton, crashDivider, batteryDivider,
                    notificationDivider, speedDivider, themeDivider, paddingView, notificationSpinner,
                    themeSpinner, crashSwitch, speedSwitch, toolbar, tvSpeedIndicator, tvSpeedSub);
        }

        // This line is reached only through a break, so id holds the first missing view. For
        // instance, if btnIgnoreBattery exists but btnRefreshApps does not, id still equals
        // R.id.btnRefreshApps and the message names it. getResourceName turns the integer into a
        // readable package:type/name string.
        throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
    }
}
