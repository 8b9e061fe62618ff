/*
 * Inflates the data-plan form and collects its views into one holder of final fields. inflate
 * looks the views up one by one inside a labeled block, and any miss jumps past the constructor
 * call to a single throw. The constructor fills the layout-named fields, then the option-group
 * aliases from the same arguments. Hiding a view through one name therefore hides it under the
 * other.
 */
package app.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;

import oh.mypackage.hasnoname.R;

/**
 * Holds views from R.layout.activity_create_data_plan. Instances come from inflate, which returns
 * only when every view is found. The constructor itself checks nothing.
 */
public final class CreatePlanBinding {

    /**
     * The inflated top view; inflate casts it, so the layout's root must be a LinearLayout.
     */
    public final LinearLayout root;
    public final TextView planTitle;
    public final SwitchMaterial recurringSwitch;
    public final TextView recurringTypeLabel;
    public final Spinner recurringTypeSpinner;
    public final TextView startDateLabel;
    public final TextView startDateText;
    public final TextView endDateLabel;
    public final TextView endDateText;
    public final TextView startTimeLabel;
    public final TextView startTimeText;
    public final TextView startDayLabel;
    public final Spinner startDaySpinner;
    public final TextView startDateMonthLabel;
    public final TextView startDateMonthHint;
    public final EditText startDateMonthInput;
    public final TextView cycleDurationLabel;
    public final EditText cycleDurationInput;
    public final TextView customDateLabel;
    public final TextView customDateHint;
    public final TextView customDateText;
    public final SwitchMaterial limitedSwitch;
    public final TextView dataLimitLabel;
    public final EditText dataLimitInput;
    public final Spinner dataUnitSpinner;
    public final TextView unlimitedText;
    public final Button zeroRatedAppsButton;
    public final TextView appsSummaryText;
    public final Button saveButton;
    public final Button cancelButton;

    // PlanSpinnerListener shows and hides twelve of the views above by recurring-type group, one
    // group per position of R.array.data_plans_duration_contents, under these names. Each refers
    // to the same view object as its field above.
    /** Daily (0): startTimeLabel, startTimeText. */
    public final View firstOptionView;
    public final View firstOptionSecondView;
    /** Weekly (1): startDayLabel, startDaySpinner. */
    public final View secondOptionView;
    public final View secondOptionSecondView;
    /** Monthly (2): startDateMonthLabel, startDateMonthHint, startDateMonthInput. */
    public final View thirdOptionView;
    public final View thirdOptionSecondView;
    public final View thirdOptionThirdView;
    /**
     * Custom (3): cycleDurationLabel, cycleDurationInput, customDateLabel, customDateHint,
     * customDateText.
     */
    public final View fourthOptionView;
    public final View fourthOptionSecondView;
    public final View fourthOptionThirdView;
    public final View fourthOptionFourthView;
    public final View fourthOptionFifthView;

    /**
     * Arguments come in the order of the views in the layout.
     */
    public CreatePlanBinding(LinearLayout root, TextView planTitle, SwitchMaterial recurringSwitch,
                             TextView recurringTypeLabel, Spinner recurringTypeSpinner,
                             TextView startDateLabel, TextView startDateText, TextView endDateLabel,
                             TextView endDateText, TextView startTimeLabel, TextView startTimeText,
                             TextView startDayLabel, Spinner startDaySpinner,
                             TextView startDateMonthLabel, TextView startDateMonthHint,
                             EditText startDateMonthInput, TextView cycleDurationLabel,
                             EditText cycleDurationInput, TextView customDateLabel,
                             TextView customDateHint, TextView customDateText,
                             SwitchMaterial limitedSwitch, TextView dataLimitLabel,
                             EditText dataLimitInput, Spinner dataUnitSpinner,
                             TextView unlimitedText, Button zeroRatedAppsButton,
                             TextView appsSummaryText, Button saveButton, Button cancelButton) {
        // Thirty arguments, many of one type: swapping two neighbouring TextViews compiles and
        // silently mislabels fields, so the call in inflate must keep the layout order.
        this.root = root;
        this.planTitle = planTitle;
        this.recurringSwitch = recurringSwitch;
        this.recurringTypeLabel = recurringTypeLabel;
        this.recurringTypeSpinner = recurringTypeSpinner;
        this.startDateLabel = startDateLabel;
        this.startDateText = startDateText;
        this.endDateLabel = endDateLabel;
        this.endDateText = endDateText;
        this.startTimeLabel = startTimeLabel;
        this.startTimeText = startTimeText;
        this.startDayLabel = startDayLabel;
        this.startDaySpinner = startDaySpinner;
        this.startDateMonthLabel = startDateMonthLabel;
        this.startDateMonthHint = startDateMonthHint;
        this.startDateMonthInput = startDateMonthInput;
        this.cycleDurationLabel = cycleDurationLabel;
        this.cycleDurationInput = cycleDurationInput;
        this.customDateLabel = customDateLabel;
        this.customDateHint = customDateHint;
        this.customDateText = customDateText;
        this.limitedSwitch = limitedSwitch;
        this.dataLimitLabel = dataLimitLabel;
        this.dataLimitInput = dataLimitInput;
        this.dataUnitSpinner = dataUnitSpinner;
        this.unlimitedText = unlimitedText;
        this.zeroRatedAppsButton = zeroRatedAppsButton;
        this.appsSummaryText = appsSummaryText;
        this.saveButton = saveButton;
        this.cancelButton = cancelButton;
        // The aliases come from the same parameters as the fields above, so firstOptionView ==
        // startTimeLabel and the like hold for every instance, and visibility set through either
        // name acts on one view.
        this.firstOptionView = startTimeLabel;
        this.firstOptionSecondView = startTimeText;
        this.secondOptionView = startDayLabel;
        this.secondOptionSecondView = startDaySpinner;
        this.thirdOptionView = startDateMonthLabel;
        this.thirdOptionSecondView = startDateMonthHint;
        this.thirdOptionThirdView = startDateMonthInput;
        this.fourthOptionView = cycleDurationLabel;
        this.fourthOptionSecondView = cycleDurationInput;
        this.fourthOptionThirdView = customDateLabel;
        this.fourthOptionFourthView = customDateHint;
        this.fourthOptionFifthView = customDateText;
    }

    /**
     * The root is not attached to a parent; the caller passes it to setContentView. Throws
     * NullPointerException naming the first view that is not found.
     */
    public static CreatePlanBinding inflate(LayoutInflater inflater) {
        // With a null parent the root's layout_ attributes have no LayoutParams to land in; the
        // false attach flag has no effect without a parent.
        View root = inflater.inflate(R.layout.activity_create_data_plan, null, false);

        // id is reassigned before each lookup so that, after a break, it names the missing view.
        int id = R.id.planTitle;
        // Labeled block: every break jumps to the throw after it, and the block is left normally
        // only through the return.
        missingId:
        {
            // findChildViewById searches the root's descendants, not the root itself. It returns
            // null when the root is not a ViewGroup, and then planTitle is the name reported. Its
            // result is generic, so a view of another class under this id throws
            // ClassCastException here instead of the NullPointerException below.
            TextView planTitle = ViewBindings.findChildViewById(root, id);
            // The first null ends the search; later views are never looked up, so the message
            // names only the first one not found.
            if (planTitle == null) break missingId;

            // From here each lookup first moves id forward, so a failing check leaves id on the
            // view that failed.
            id = R.id.recurringSwitch;
            SwitchMaterial recurringSwitch = ViewBindings.findChildViewById(root, id);
            if (recurringSwitch == null) break missingId;

            id = R.id.recurringTypeLabel;
            TextView recurringTypeLabel = ViewBindings.findChildViewById(root, id);
            if (recurringTypeLabel == null) break missingId;

            // A Spinner is expected here; a plain TextView under this id fails the cast, not the
            // null check.
            id = R.id.recurringTypeSpinner;
            Spinner recurringTypeSpinner = ViewBindings.findChildViewById(root, id);
            if (recurringTypeSpinner == null) break missingId;

            // The date fields are looked up before the option groups, in layout order.
            id = R.id.startDateLabel;
            TextView startDateLabel = ViewBindings.findChildViewById(root, id);
            if (startDateLabel == null) break missingId;

            id = R.id.startDateText;
            TextView startDateText = ViewBindings.findChildViewById(root, id);
            if (startDateText == null) break missingId;

            id = R.id.endDateLabel;
            TextView endDateLabel = ViewBindings.findChildViewById(root, id);
            if (endDateLabel == null) break missingId;

            id = R.id.endDateText;
            TextView endDateText = ViewBindings.findChildViewById(root, id);
            if (endDateText == null) break missingId;

            // The daily group starts here; these two are also stored as firstOptionView and
            // firstOptionSecondView.
            id = R.id.startTimeLabel;
            TextView startTimeLabel = ViewBindings.findChildViewById(root, id);
            if (startTimeLabel == null) break missingId;

            id = R.id.startTimeText;
            TextView startTimeText = ViewBindings.findChildViewById(root, id);
            if (startTimeText == null) break missingId;

            // The weekly group, stored again as secondOptionView and secondOptionSecondView.
            id = R.id.startDayLabel;
            TextView startDayLabel = ViewBindings.findChildViewById(root, id);
            if (startDayLabel == null) break missingId;

            id = R.id.startDaySpinner;
            Spinner startDaySpinner = ViewBindings.findChildViewById(root, id);
            if (startDaySpinner == null) break missingId;

            // The monthly group's three views, stored again as the thirdOption aliases.
            id = R.id.startDateMonthLabel;
            TextView startDateMonthLabel = ViewBindings.findChildViewById(root, id);
            if (startDateMonthLabel == null) break missingId;

            id = R.id.startDateMonthHint;
            TextView startDateMonthHint = ViewBindings.findChildViewById(root, id);
            if (startDateMonthHint == null) break missingId;

            // Must be an EditText, since the field type is EditText and the generic result is cast
            // to it.
            id = R.id.startDateMonthInput;
            EditText startDateMonthInput = ViewBindings.findChildViewById(root, id);
            if (startDateMonthInput == null) break missingId;

            // The custom group's five views, the largest group, stored again as the fourthOption
            // aliases.
            id = R.id.cycleDurationLabel;
            TextView cycleDurationLabel = ViewBindings.findChildViewById(root, id);
            if (cycleDurationLabel == null) break missingId;

            id = R.id.cycleDurationInput;
            EditText cycleDurationInput = ViewBindings.findChildViewById(root, id);
            if (cycleDurationInput == null) break missingId;

            id = R.id.customDateLabel;
            TextView customDateLabel = ViewBindings.findChildViewById(root, id);
            if (customDateLabel == null) break missingId;

            id = R.id.customDateHint;
            TextView customDateHint = ViewBindings.findChildViewById(root, id);
            if (customDateHint == null) break missingId;

            id = R.id.customDateText;
            TextView customDateText = ViewBindings.findChildViewById(root, id);
            if (customDateText == null) break missingId;

            // The fields after the option groups have no aliases.
            id = R.id.limitedSwitch;
            SwitchMaterial limitedSwitch = ViewBindings.findChildViewById(root, id);
            if (limitedSwitch == null) break missingId;

            id = R.id.dataLimitLabel;
            TextView dataLimitLabel = ViewBindings.findChildViewById(root, id);
            if (dataLimitLabel == null) break missingId;

            id = R.id.dataLimitInput;
            EditText dataLimitInput = ViewBindings.findChildViewById(root, id);
            if (dataLimitInput == null) break missingId;

            // The unit choice is a Spinner, separate from the EditText that holds the amount.
            id = R.id.dataUnitSpinner;
            Spinner dataUnitSpinner = ViewBindings.findChildViewById(root, id);
            if (dataUnitSpinner == null) break missingId;

            id = R.id.unlimitedText;
            TextView unlimitedText = ViewBindings.findChildViewById(root, id);
            if (unlimitedText == null) break missingId;

            // Both this and the two buttons below must be Button or a subclass for the cast to
            // succeed.
            id = R.id.zeroRatedAppsButton;
            Button zeroRatedAppsButton = ViewBindings.findChildViewById(root, id);
            if (zeroRatedAppsButton == null) break missingId;

            id = R.id.appsSummaryText;
            TextView appsSummaryText = ViewBindings.findChildViewById(root, id);
            if (appsSummaryText == null) break missingId;

            id = R.id.saveButton;
            Button saveButton = ViewBindings.findChildViewById(root, id);
            if (saveButton == null) break missingId;

            // This is the last lookup; passing it means every view was found.
            id = R.id.cancelButton;
            Button cancelButton = ViewBindings.findChildViewById(root, id);
            if (cancelButton == null) break missingId;

            // Runs only after all lookups succeed; the cast to LinearLayout is the one check left,
            // and it throws ClassCastException if the root has another class.
            return new CreatePlanBinding((LinearLayout) root, planTitle, recurringSwitch,
                    recurringTypeLabel, recurringTypeSpinner, startDateLabel, startDateText,
                    endDateLabel, endDateText, startTimeLabel, startTimeText, startDayLabel,
                    startDaySpinner, startDateMonthLabel, startDateMonthHint, startDateMonthInput,
                    cycleDurationLabel, cycleDurationInput, customDateLabel, customDateHint,
                    customDateText, limitedSwitch, dataLimitLabel, dataLimitInput, dataUnitSpinner,
                    unlimitedText, zeroRatedAppsButton, appsSummaryText, saveButton, cancelButton);
        }

        // Reached only through a break. id still holds the last id tried: for example, a null
        // saveButton leaves R.id.saveButton, and getResourceName gives its package:type/entry name
        // for the message.
        throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
    }
}
