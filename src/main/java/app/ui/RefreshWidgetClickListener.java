/*
 * Refreshes every DataPlanWidget instance. It shows a toast, asks AppWidgetManager for all ids
 * belonging to the DataPlanWidget provider, and runs DataPlanWidgetUpdater on each id. Finally it
 * dismisses the WidgetDialog.
 */
package app.ui;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import app.widget.DataPlanWidgetUpdater;

import oh.mypackage.hasnoname.widgets.DataPlanWidget;

public final class RefreshWidgetClickListener implements View.OnClickListener {
    public final WidgetDialog dialog;

    public RefreshWidgetClickListener(WidgetDialog widgetDialog) {
        this.dialog = widgetDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Context context = dialog.context;
        // The application context keeps the toast from holding the dialog's context.
        Toast.makeText(context.getApplicationContext(), "Refreshing", Toast.LENGTH_SHORT).show();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, DataPlanWidget.class));
        // With no widgets placed the id array is empty, so the loop is skipped and the dialog
        // still closes.
        for (int widgetId : appWidgetIds) {
            DataPlanWidgetUpdater.updateAppWidget(context, appWidgetManager, widgetId);
        }
        dialog.dismiss();
    }
}
