/*
 * Reacts to a spinner selection by showing one group of option views on the CreateDataPlan binding
 * and hiding the other three groups: position 0 shows the first group, 1 the second, 2 the third
 * and 3 the fourth. Every branch sets every view it covers, so the result does not depend on what
 * was shown before. The one exception is the isNonRecurring flag shared with the plan, which
 * position 0 reads and clears. Positions outside 0 to 3 leave all visibility unchanged.
 */
package app.ui

import android.view.View
import android.widget.AdapterView
import oh.mypackage.hasnoname.CreateDataPlan

// Shows only the plan fields that belong to the selected plan type.
class PlanSpinnerListener(private val plan: CreateDataPlan): AdapterView.OnItemSelectedListener {
    /**
     * The groups differ in size: the first and second have two views, the third three and the
     * fourth five.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        when (position) {
            0 -> {
                // isNonRecurring acts once. If it is true, selecting 0 keeps the first group
                // hidden and clears the flag. For example, with the flag true, selecting 0 hides
                // the group, then selecting 1 and then 0 shows it.
                if (plan.isNonRecurring) {
                    plan.createPlanBinding.firstOptionView.visibility = View.GONE
                    plan.createPlanBinding.firstOptionSecondView.visibility = View.GONE
                    plan.isNonRecurring = false
                } else {
                    plan.createPlanBinding.firstOptionView.visibility = View.VISIBLE
                    plan.createPlanBinding.firstOptionSecondView.visibility = View.VISIBLE
                }

                // GONE rather than INVISIBLE, so hidden fields take no layout space.
                plan.createPlanBinding.secondOptionView.visibility = View.GONE
                plan.createPlanBinding.secondOptionSecondView.visibility = View.GONE
                plan.createPlanBinding.thirdOptionView.visibility = View.GONE
                plan.createPlanBinding.thirdOptionSecondView.visibility = View.GONE
                plan.createPlanBinding.thirdOptionThirdView.visibility = View.GONE
                plan.createPlanBinding.fourthOptionView.visibility = View.GONE
                plan.createPlanBinding.fourthOptionSecondView.visibility = View.GONE
                plan.createPlanBinding.fourthOptionThirdView.visibility = View.GONE
                plan.createPlanBinding.fourthOptionFourthView.visibility = View.GONE
                plan.createPlanBinding.fourthOptionFifthView.visibility = View.GONE
            } 1 -> {
                plan.createPlanBinding.secondOptionView.visibility = View.VISIBLE
                plan.createPlanBinding.secondOptionSecondView.visibility = View.VISIBLE

                plan.createPlanBinding.firstOptionView.visibility = View.GONE
                plan.createPlanBinding.firstOptionSecondView.visibility = View.GONE
                plan.createPlanBinding.thirdOptionView.visibility = View.GONE
                plan.createPlanBinding.thirdOptionSecondView.visibility = View.GONE
                plan.createPlanBinding.thirdOptionThirdView.visibility = View.GONE
                plan.createPlanBinding.fourthOptionView.visibility = View.GONE
                plan.createPlanBinding.fourthOptionSecondView.visibility = View.GONE
                plan.createPlanBinding.fourthOptionThirdView.visibility = View.GONE
                plan.createPlanBinding.fourthOptionFourthView.visibility = View.GONE
                plan.createPlanBinding.fourthOptionFifthView.visibility = View.GONE
            } 2 -> {
                plan.createPlanBinding.thirdOptionView.visibility = View.VISIBLE
                plan.createPlanBinding.thirdOptionSecondView.visibility = View.VISIBLE
                plan.createPlanBinding.thirdOptionThirdView.visibility = View.VISIBLE

                plan.createPlanBinding.firstOptionView.visibility = View.GONE
                plan.createPlanBinding.firstOptionSecondView.visibility = View.GONE
                plan.createPlanBinding.secondOptionView.visibility = View.GONE
                plan.createPlanBinding.secondOptionSecondView.visibility = View.GONE
                plan.createPlanBinding.fourthOptionView.visibility = View.GONE
                plan.createPlanBinding.fourthOptionSecondView.visibility = View.GONE
                plan.createPlanBinding.fourthOptionThirdView.visibility = View.GONE
                plan.createPlanBinding.fourthOptionFourthView.visibility = View.GONE
                plan.createPlanBinding.fourthOptionFifthView.visibility = View.GONE
            } 3 -> {
                plan.createPlanBinding.fourthOptionView.visibility = View.VISIBLE
                plan.createPlanBinding.fourthOptionSecondView.visibility = View.VISIBLE
                plan.createPlanBinding.fourthOptionThirdView.visibility = View.VISIBLE
                plan.createPlanBinding.fourthOptionFourthView.visibility = View.VISIBLE
                plan.createPlanBinding.fourthOptionFifthView.visibility = View.VISIBLE

                plan.createPlanBinding.firstOptionView.visibility = View.GONE
                plan.createPlanBinding.firstOptionSecondView.visibility = View.GONE
                plan.createPlanBinding.secondOptionView.visibility = View.GONE
                plan.createPlanBinding.secondOptionSecondView.visibility = View.GONE
                plan.createPlanBinding.thirdOptionView.visibility = View.GONE
                plan.createPlanBinding.thirdOptionSecondView.visibility = View.GONE
                plan.createPlanBinding.thirdOptionThirdView.visibility = View.GONE
            }
        }
    }

    /**
     * Clearing the selection leaves whatever group is currently shown.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
