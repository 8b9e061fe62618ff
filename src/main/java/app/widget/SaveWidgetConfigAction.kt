/*
 * Saves the configuring widget's network and show-plan choice under per-widget preference keys,
 * then posts a WidgetUpdateTask to the UI thread.
 */
package app.widget

import android.content.Context
import android.content.SharedPreferences
import app.settings.WidgetSettings
import app.ui.PleaseWaitDialog
import oh.mypackage.hasnoname.widgets.DataPlanWidgetConfigureActivity

class SaveWidgetConfigAction(
    private val dialog: PleaseWaitDialog,
    private val activity: DataPlanWidgetConfigureActivity,
    private val uiActivity: DataPlanWidgetConfigureActivity
) :
    () -> Unit {
    override fun invoke() {
        val widgetId = uiActivity.appWidgetId

        //save configuration
        val prefs: SharedPreferences = activity.getSharedPreferences(
            "oh.mypackage.hasnoname.widgets.DataPlanWidget",
            Context.MODE_PRIVATE
        )
        val prefsEdit: SharedPreferences.Editor = prefs.edit()
        // Same key format that updateAppWidget reads, so widget 7 stores appwidget_7_network.
        prefsEdit.putInt("appwidget_" + widgetId + "_network", WidgetSettings.network)
        prefsEdit.putBoolean("appwidget_" + widgetId + "_show_plan", WidgetSettings.showPlan)
        // commit writes synchronously and returns only after the values are stored, before the UI
        // update is posted.
        prefsEdit.commit()

        //update widget ui
        uiActivity.runOnUiThread(
            WidgetUpdateTask(dialog, activity, uiActivity)
        )
    }
}
