/*
 * Reacts to package installs and removals and to a custom ALARM_ACTION broadcast. Below Android O,
 * a package event passes its UID to AppsDatabase.query, with code 4 for added and code 5 for fully
 * removed. On O and later, or when no database instance exists, the event is ignored. ALARM_ACTION
 * only sets PlanState.refreshPending.
 */
package oh.mypackage.hasnoname

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import plan.PlanState
import app.ui.AppsDatabase

class MyBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val db = AppsDatabase.getInstance(context.applicationContext)

        if (intent.action == Intent.ACTION_PACKAGE_ADDED){
            if (db!=null){
                // A missing EXTRA_UID gives 0.
                val uid = intent.getIntExtra(Intent.EXTRA_UID,0)
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                    db.query(4,uid)
            }
        }else if(intent.action == Intent.ACTION_PACKAGE_FULLY_REMOVED){
            if (db!=null){
                val uid = intent.getIntExtra(Intent.EXTRA_UID,0)
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                    db.query(5,uid)
            }

        }else if (intent.action == "ALARM_ACTION"){
            // The reload resets the warning level from the stored warning times.
            PlanState.refreshPending = true
        }

    }
}
