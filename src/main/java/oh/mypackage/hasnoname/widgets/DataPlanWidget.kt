/*
 * onReceive turns a broadcast carrying ON_CLICK_ into an onUpdate over every placed widget. It
 * passes all other broadcasts to AppWidgetProvider, which calls onUpdate and onDeleted for the
 * standard widget broadcasts. onUpdate redraws ids one at a time, and onDeleted removes the two
 * stored keys of each deleted id.
 */
package oh.mypackage.hasnoname.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import app.widget.updateAppWidget

/**
 * The home-screen data plan widget. Each widget is drawn by updateAppWidget from the choice saved
 * for its id.
 */
class DataPlanWidget : AppWidgetProvider() {

    override fun onReceive(context: Context, intent: Intent) {
        // The refresh icon's broadcast carries ON_CLICK_ and no widget ids, which the stock
        // onReceive would drop: every placed widget is redrawn instead.
        if (intent.getBooleanExtra("ON_CLICK_", false)) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            // Looked up by this provider's ComponentName; with no widget placed the array is empty
            // and onUpdate draws nothing.
            val ids = appWidgetManager.getAppWidgetIds(ComponentName(context, DataPlanWidget::class.java))
            onUpdate(context, appWidgetManager, ids)
            return
        }
        super.onReceive(context, intent)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        val prefs = context.getSharedPreferences(
            "oh.mypackage.hasnoname.widgets.DataPlanWidget",
            Context.MODE_PRIVATE
        ).edit()
        for (appWidgetId in appWidgetIds) {
            // Keys are built per id, so id 7 removes appwidget_7_network and
            // appwidget_7_show_plan.
            prefs.remove("appwidget_" + appWidgetId + "_network")
            prefs.remove("appwidget_" + appWidgetId + "_show_plan")
        }
        // A single apply writes the whole batch of removals.
        prefs.apply()
    }
}
