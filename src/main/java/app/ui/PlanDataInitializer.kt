package app.ui

import android.content.Context
import oh.mypackage.hasnoname.CreateDataPlan

/**
 * Run as a plain function. It stores the zero-rated app count, then continues on the UI thread.
 * First it stages the plan's stored zero-rated apps for the save, which replaces them with the
 * staged list; a visit to ZeroRatedAppsSelect stages the new choice over them.
 */
class PlanDataInitializer(private val plan: CreateDataPlan) : () -> Unit {

    override fun invoke() {
        val database = AppsDatabase.getInstance(plan)
        // If getInstance returns null, toString yields the text "null" rather than throwing.
        CreateDataPlan.zeroRatedAppCount =
            database?.let { helper -> helper.query(13, 0, helper.getZeroRatedColumn(plan.planKind)).getLong(helper.recordCountKey) }
                .toString()
        val staged = plan.getSharedPreferences("oh.mypackage.hasnoname.tempfile", Context.MODE_PRIVATE)
            .edit().clear()
        database.getZeroRatedList(plan.planKind)
            .forEachIndexed { index, pkg -> staged.putString("APP_PACKAGE_$index", pkg) }
        staged.commit()
        plan.runOnUiThread(SummaryTextRunnable(plan))
    }
}
