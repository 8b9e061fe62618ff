/*
 * Runs the ongoing usage notification and a separate data limit warning. On Android O and later,
 * construction recreates the two high-importance channels and then calls updateNotification. That
 * call prepares either a platform builder with a drawn bitmap icon, when
 * PlanState.speedIndicatorOn is set, or a compat builder with a fixed drawable. Callers then post
 * through updateSpeed, which redraws the shared 100x100 canvas with the speed number and unit, or
 * through updateFallback. Both post under primaryNotificationId, so each post replaces the last.
 * showLimitWarning posts under its own id on the limit channel.
 */
package app.ui

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.Icon
import android.os.Build
import android.os.DeadSystemException
import plan.PlanState
import format.ByteFormat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import oh.mypackage.hasnoname.AskPermissions
import oh.mypackage.hasnoname.R

class SpeedNotifier(private val context: Context) {
        private val primaryChannelId = "primarynoti.oh.mypackage.hasnoname"
        /**
         * Also used as the PendingIntent request code for both primary builders.
         */
        val primaryNotificationId = 15
        /**
         * Stays null until updateNotification takes the speed path, and until then updateSpeed
         * skips its builder calls.
         */
        var builder: Notification.Builder? = null
        private var fallbackBuilder: NotificationCompat.Builder? = null

        private val limitChannelId = "limitnoti.oh.mypackage.hasnoname"
        /**
         * A different id keeps the warning from replacing the usage notification and gives it its
         * own PendingIntent request code.
         */
        private val limitNotificationId = 10

        private val intent = Intent(context, AskPermissions::class.java)

        val notificationManager: NotificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        /**
         * One bitmap and canvas are reused for every icon draw. renderSpeedIcon and updateSpeed
         * both clear and redraw the same pixels.
         */
        private val bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        private val canvas = Canvas(bitmap)
        private val bigTextPaint = Paint()
        private val unitPaint = Paint()
        /**
         * Holds the latest ByteFormat.splitSpeed result: index 0 is drawn as the number and index
         * 1 as the unit.
         */
        private var lastValues: Array<String> = arrayOf("")

        init {
            bigTextPaint.apply {
                color = Color.WHITE
                isAntiAlias = true
                textSize = 60f
                textAlign = Paint.Align.CENTER
                typeface = Typeface.DEFAULT_BOLD
            }

            unitPaint.apply {
                color = Color.WHITE
                isAntiAlias = true
                textSize = 40f
                textAlign = Paint.Align.CENTER
                typeface = Typeface.DEFAULT_BOLD
            }

            // Notification channels exist only from Android O, and a channel's importance is fixed
            // once the channel is created.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val speedChannelName = "Persistent Notification"
                val speedDescription = "Notification that shows data usage and speed"
                val speedImportance = NotificationManager.IMPORTANCE_HIGH
                val speedChannel = NotificationChannel(primaryChannelId, speedChannelName, speedImportance)
                speedChannel.description = speedDescription
                speedChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC

                val limitChannelName = "Data Limit Warning"
                val limitDescription = "Notification that shows data limit warnings"
                val limitImportance = NotificationManager.IMPORTANCE_HIGH
                val limitChannel = NotificationChannel(limitChannelId, limitChannelName, limitImportance)
                limitChannel.description = limitDescription
                limitChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                limitChannel.enableVibration(true)
                limitChannel.enableLights(true)

                val channelList: ArrayList<NotificationChannel> = arrayListOf()

                // Remove the channels that older versions created under other ids
                try{
                    notificationManager.deleteNotificationChannel("Primary Channel")
                    notificationManager.deleteNotificationChannel("Data Limit Warning")
                }catch (e: Exception){
                }

                channelList.add(speedChannel)
                channelList.add(limitChannel)

                notificationManager.createNotificationChannels(channelList)
            }

            // Prepares a builder at construction. It must be called again after
            // PlanState.speedIndicatorOn changes, or the other path's builder stays unset.
            updateNotification()
        }

        /**
         * Synchronized because the icon it renders is drawn on the canvas that updateSpeed also
         * draws on.
         */
        @Synchronized
        fun createSpeedBuilder(): Notification.Builder {
            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
            // request code, and FLAG_IMMUTABLE is required on newer Android versions.
            val pendingIntent = PendingIntent.getActivity(
                    context,
                    primaryNotificationId,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            return Notification.Builder(context.applicationContext, primaryChannelId)
                    .setSmallIcon(Icon.createWithAdaptiveBitmap(renderSpeedIcon()))
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(false)
                    .setStyle(Notification.BigTextStyle())
                    .setOnlyAlertOnce(true)
                    .setColor(ContextCompat.getColor(context, R.color.primary_color))
        }

        /**
         * Despite DEFAULT_ALL and high priority, setSilent and setOnlyAlertOnce keep repeated
         * updates from sounding.
         */
        fun createFallbackBuilder(): NotificationCompat.Builder {
            val pendingIntent = PendingIntent.getActivity(
                    context,
                    primaryNotificationId,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            val builder = NotificationCompat.Builder(context.applicationContext, primaryChannelId).apply {
                setSmallIcon(R.drawable.icon_notification)
                setContentIntent(pendingIntent)
                setAutoCancel(false)
                setStyle(NotificationCompat.BigTextStyle())
                setSilent(true)
                setOnlyAlertOnce(true)
                setColor(ContextCompat.getColor(context, R.color.primary_color))
                setDefaults(Notification.DEFAULT_ALL)
                setPriority(NotificationCompat.PRIORITY_HIGH)
            }

            return builder
        }

        /**
         * Only the chosen path's builder is refreshed, and the other keeps its earlier value.
         */
        fun updateNotification() {
            if(PlanState.speedIndicatorOn && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                builder = createSpeedBuilder()
            }else{
                fallbackBuilder = createFallbackBuilder()
            }
        }

        /**
         * Text is centre-aligned at x 48. The number's baseline is at y 52 and the unit's at y 95,
         * inside the 100 px square.
         */
        fun renderSpeedIcon(): Bitmap {
            canvas.drawColor(
                    Color.TRANSPARENT,
                    PorterDuff.Mode.CLEAR
            )
            canvas.drawText("0", 48f, 52f, bigTextPaint)
            canvas.drawText("Kb/s", 48f, 95f, unitPaint)

            return bitmap
        }

        /**
         * The title argument wins over the fixed title, because setContentTitle runs again
         * afterwards. A DeadSystemException from posting is ignored.
         */
        fun showLimitWarning(title: String, text: String) {
            val pendingIntent = PendingIntent.getActivity(
                    context,
                    limitNotificationId,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            val builder = NotificationCompat.Builder(context.applicationContext, limitChannelId).apply {
                setContentTitle("Data Limit Warning")
                setSmallIcon(R.drawable.icon_notification)
                setColor(ContextCompat.getColor(context, R.color.primary_color))
                setContentIntent(pendingIntent)
                setDefaults(Notification.DEFAULT_ALL)
                setPriority(NotificationCompat.PRIORITY_HIGH)
                setContentText(text)
                setContentTitle(title)

            }


            try {
                notificationManager.notify(limitNotificationId, builder.build())
            } catch (e: DeadSystemException) {
            }
        }

        @Synchronized
        fun updateSpeed(speed: Long, title: String, text: String) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

            // Reads indexes 0 and 1, so splitSpeed must return at least two strings.
            lastValues = ByteFormat.splitSpeed(speed)

            canvas.drawText(lastValues[0], 48f, 52f, bigTextPaint)
            canvas.drawText(lastValues[1], 48f, 95f, unitPaint)

            builder?.apply {
                setContentTitle(title)
                setContentText(text)
            }

            try {
                // Updates use a plain bitmap icon, while creation used an adaptive one.
                builder?.apply {
                    setSmallIcon(Icon.createWithBitmap(bitmap))
                }
                // Exceptions from building or posting are swallowed, so an update that fails
                // leaves the previous notification shown.
                notificationManager.notify(primaryNotificationId, builder?.build())
            } catch (e: Exception) {
            }
        }

        /**
         * Uses the fallback builder from the last updateNotification call and, unlike updateSpeed,
         * is not synchronized.
         */
        fun updateFallback(title: String, text: String) {
            fallbackBuilder?.apply {
                setContentTitle(title)
                setContentText(text)
            }

            val notification = fallbackBuilder?.build()

            notificationManager.notify(primaryNotificationId, notification)
        }
}
