/*
 * onCreate sets RESULT_CANCELED, reads the widget id, and finishes at once if there is none.
 * Otherwise the spinner and switch write the choices into the shared WidgetSettings. Save shows a
 * PleaseWaitDialog and runs SaveWidgetConfigAction on a new thread, passing that dialog and this
 * activity twice.
 */
package oh.mypackage.hasnoname.widgets

import android.appwidget.AppWidgetManager
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import androidx.appcompat.app.AppCompatActivity
import app.settings.WidgetSettings
import app.ui.PleaseWaitDialog
import app.widget.NetworkSelectionListener
import app.widget.SaveWidgetConfigAction
import com.google.android.material.switchmaterial.SwitchMaterial
import kotlin.concurrent.thread
import oh.mypackage.hasnoname.R

/**
 * Opened by the launcher when a DataPlanWidget is placed: picks the network and whether the plan is
 * shown, saves the choice for the widget id and draws the widget.
 */
class DataPlanWidgetConfigureActivity : AppCompatActivity() {

    /**
     * Public so WidgetUpdateTask can read it when reporting the result; it stays
     * INVALID_APPWIDGET_ID when the intent carries no id.
     */
    var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Backing out leaves no widget behind.
        setResult(RESULT_CANCELED)

        // A null intent, null extras or an absent key all end as INVALID_APPWIDGET_ID.
        appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        setContentView(R.layout.data_plan_widget_configure)

        // Start from the screen's defaults, not from the last widget drawn.
        WidgetSettings.network = 1
        val spinner = findViewById<Spinner>(R.id.spnrWidgetNetwork)
        spinner.adapter = ArrayAdapter.createFromResource(
            this, R.array.widget_networks, android.R.layout.simple_spinner_dropdown_item
        )
        spinner.onItemSelectedListener = NetworkSelectionListener()

        val showPlanSwitch = findViewById<SwitchMaterial>(R.id.switchWidgetShowPlan)
        // Seeded from the switch's starting state, because the change listener below fires only on
        // later toggles.
        WidgetSettings.showPlan = showPlanSwitch.isChecked
        showPlanSwitch.setOnCheckedChangeListener { _, isChecked -> WidgetSettings.showPlan = isChecked }

        findViewById<Button>(R.id.btnWidgetSave).setOnClickListener {
            val dialog = PleaseWaitDialog(this)
            dialog.show()
            // thread() starts the action at once, so the save runs off the UI thread. The dialog
            // is shown first so that it is up before the work can finish.
            thread(block = SaveWidgetConfigAction(dialog, this, this))
        }
    }
}
