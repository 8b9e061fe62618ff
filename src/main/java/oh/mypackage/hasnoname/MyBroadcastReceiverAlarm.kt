/*
 * Receives broadcasts but acts on none of them. The exact-alarm permission change is matched and
 * left empty, and any other action falls through.
 */
package oh.mypackage.hasnoname

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class MyBroadcastReceiverAlarm : BroadcastReceiver()  {
    override fun onReceive(context: Context, intent: Intent){
        when (intent.action) {
            AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED -> {
                // Nothing is done when the exact alarm permission changes
            }
        }

    }
}
