/*
 * run takes the widget id from uiActivity and draws that widget with updateAppWidget, using
 * activity as the context. It then dismisses the wait dialog before finishing.
 */
package app.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import app.ui.PleaseWaitDialog
import oh.mypackage.hasnoname.widgets.DataPlanWidgetConfigureActivity

// UI-thread end of the widget configuration: draws the widget, reports success and closes.
class WidgetUpdateTask(
    private val dialog: PleaseWaitDialog,
    private val activity: DataPlanWidgetConfigureActivity,
    private val uiActivity: DataPlanWidgetConfigureActivity
) : Runnable {
    override fun run() {
        val widgetId = uiActivity.appWidgetId
        updateAppWidget(activity, AppWidgetManager.getInstance(activity), widgetId)
        dialog.dismiss()
        // The launcher keeps a configured widget only on RESULT_OK with EXTRA_APPWIDGET_ID, which
        // replaces the RESULT_CANCELED the activity set when it started.
        uiActivity.setResult(
            Activity.RESULT_OK,
            Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        )
        uiActivity.finish()
    }
}
