/*
 * Called as a plain function. Because it sleeps in a loop, it must run off the thread that sets
 * the adapter; otherwise the wait cannot finish.
 */
package app.ui

import android.content.Context
import oh.mypackage.hasnoname.CreateDataPlan
import oh.mypackage.hasnoname.ZeroRatedAppsSelect

/**
 * Run on a worker thread when the picker is left. Stages the ticked packages for CreateDataPlan's
 * save as APP_PACKAGE_0..n in the prefs file oh.mypackage.hasnoname.tempfile (contiguous from 0,
 * replacing what was staged before), puts their count in CreateDataPlan.zeroRatedAppCount for the
 * form's summary, then closes the dialog and the picker on the UI thread.
 */
class AppsLoadTask(private val activity: ZeroRatedAppsSelect) : () -> Unit {

    override fun invoke() {
        // The rows are complete once the list is shown; before that the loader still adds to
        // appItems, so leaving early waits for it. A picker destroyed first stages nothing.
        val list = activity.zeroBinding.zeroRatedRecyclerView
        // Polls every 50 ms, so an adapter set 0.3 s later costs about six sleeps.
        while (list.adapter == null) {
            if (activity.isDestroyed) return
            Thread.sleep(50)
        }
        val packages = activity.appItems.filter { it.isCBChecked }.map { it.appPackageName }
        val editor = activity.getSharedPreferences("oh.mypackage.hasnoname.tempfile", Context.MODE_PRIVATE)
            .edit().clear()
        packages.forEachIndexed { index, pkg -> editor.putString("APP_PACKAGE_$index", pkg) }
        // commit writes synchronously, so the keys are stored before the picker finishes.
        editor.commit()
        CreateDataPlan.zeroRatedAppCount = packages.size.toString()
        activity.runOnUiThread {
            activity.loadingDialog?.dismiss()
            activity.finish()
        }
    }
}
