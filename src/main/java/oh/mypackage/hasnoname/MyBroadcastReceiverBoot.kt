package oh.mypackage.hasnoname

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.Toast
import androidx.core.content.ContextCompat

class MyBroadcastReceiverBoot : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // From Android S, without exact-alarm permission only a toast appears and the service is
        // not started.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            Toast.makeText(context.applicationContext,"Data Usage Alert: No Alarm Permission",Toast.LENGTH_SHORT).show()
        }else {

            // Otherwise any of the three boot-related actions starts the same foreground service.
            // Other actions are ignored.
            val serviceIntent = Intent(context.applicationContext, MyForegroundService::class.java)

            if (intent.action == Intent.ACTION_LOCKED_BOOT_COMPLETED) {
                ContextCompat.startForegroundService(
                    context.applicationContext,
                    serviceIntent)
            } else if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
                ContextCompat.startForegroundService(
                    context.applicationContext,
                    serviceIntent)
            } else if (intent.action == Intent.ACTION_REBOOT) {
                ContextCompat.startForegroundService(
                    context.applicationContext,
                    serviceIntent)
            }

        }
    }
}
