/*
 * create builds the notification once, stores it and returns this, so the call can chain into
 * show. show posts the stored notification under the caller's id, and does nothing when create was
 * never called.
 */
package app.ui

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import oh.mypackage.hasnoname.AskPermissions
import oh.mypackage.hasnoname.R

/**
 * A one-off "Permissions Required" notification on the data-limit channel; a tap opens
 * AskPermissions, and the notification goes away.
 */
class SingleTimeNotification(private val context: Context) {
    private var notification: Notification? = null

    fun create(): SingleTimeNotification {
        // Request code 0 and the same target intent each time, so repeated creates share one
        // PendingIntent; FLAG_IMMUTABLE keeps its intent from being changed by whoever fires it.
        val pendingIntent = PendingIntent.getActivity(
            context, 0, Intent(context, AskPermissions::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        notification = NotificationCompat.Builder(context.applicationContext, "limitnoti.oh.mypackage.hasnoname")
            .setSmallIcon(R.drawable.icon_notification)
            .setContentTitle("Data Usage Alert")
            .setContentText("Permissions Required")
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        return this
    }

    fun show(id: Int) {
        // Posting with an id that is already shown replaces that notification instead of adding a
        // second one.
        notification?.let { NotificationManagerCompat.from(context).notify(id, it) }
    }
}
