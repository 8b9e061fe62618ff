package app.ui

import oh.mypackage.hasnoname.CreateDataPlan

/**
 * Run as a plain function. It stores the usage text, then continues on the UI thread.
 */
class PlanDataInitializer(private val plan: CreateDataPlan) : () -> Unit {

    override fun invoke() {
        val instance = AdConsentHelper.getInstance(plan)
        // If getInstance returns null, toString yields the text "null" rather than throwing.
        CreateDataPlan.Companion.dataUsageText =
            instance?.let { helper -> helper.query(13, 0, helper.getZeroRatedColumn(plan.planKind)).getLong(helper.recordCountKey) }
                .toString()
        plan.runOnUiThread(PermissionsRequestRunnable(plan))
    }
}
