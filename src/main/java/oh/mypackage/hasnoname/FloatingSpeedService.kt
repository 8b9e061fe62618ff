/*
 * Shows a small, draggable, non-focusable overlay window with download and upload rates. onCreate
 * inflates the layout, adds it to the WindowManager as an overlay, attaches a DragTouchListener to
 * the drag handle, and launches FloatingSpeedCoroutine on the main dispatcher. The companion
 * helpers let that code reach the private sampling method, the active flag and the formatted
 * strings. onStartCommand only restyles the views that onCreate created, and it relies on binding
 * being set. onDestroy clears active, cancels the job, removes the window and drops the view
 * references.
 */
package oh.mypackage.hasnoname

import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.net.TrafficStats
import android.os.Build
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import plan.PlanState
import app.ui.DragTouchListener
import app.ui.FloatingSpeedCoroutine
import format.ByteFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import oh.mypackage.hasnoname.databinding.FloatingSpeedServiceLayoutBinding

class FloatingSpeedService : Service(), View.OnClickListener {
    companion object {
        /**
         * Holds three states: null before any start and again once onDestroy has run, true from
         * the first onStartCommand, and false only briefly inside onDestroy.
         */
        var running: Boolean? = null

        // FloatingSpeedCoroutine drives the window through these.
        internal suspend fun updateSpeeds(service: FloatingSpeedService) = service.updateSpeeds()

        /**
         * active is true from construction and becomes false only at the start of onDestroy, so
         * callers can see that teardown has begun.
         */
        internal fun isActive(service: FloatingSpeedService) = service.active

        /**
         * Touches views, so it must run on the main thread. The binding!! calls throw if it runs
         * after onDestroy has set binding to null. Before the first sample, both strings are empty
         * and only the labels show.
         */
        internal fun showSpeeds(service: FloatingSpeedService) {
            service.binding!!.tvDownloadSpeed.text = service.getString(R.string.down_label) + service.downloadSpeed
            service.binding!!.tvUploadSpeed.text = service.getString(R.string.up_label) + service.uploadSpeed
        }
    }

    /**
     * The end readings, taken after the delay. The start fields below hold the readings taken
     * before it. Only their differences are used.
     */
    private var txBytes = 0L
    private var rxBytes = 0L
    private var startTxBytes = 0L
    private var startRxBytes = 0L
    internal var windowManager: WindowManager? = null
    private var binding: FloatingSpeedServiceLayoutBinding? = null
    internal var overlayLayout: ConstraintLayout? = null
    private var job : Job = Job()
    private var active = true
    /**
     * A scratch pair from splitSpeed, reused first for download and then for upload.
     */
    private var speedParts = arrayOf("","")
    private var downloadSpeed:String = ""
    private var uploadSpeed:String = ""

    // Samples the byte counters over one second and formats the differences
    private suspend fun updateSpeeds(){
        // Values 1 and 2 read mobile-only counters, 3 reads the totals over all interfaces, and 4
        // or any other value shows zeros. Every branch suspends for one second, so each call takes
        // about a second.
        when(PlanState.currentNetwork){
            4->{
                downloadSpeed = "0 Kb/s"
                uploadSpeed = "0 Kb/s"
                delay(1000L)
                return
            }
            1,2->{
                // delay suspends for at least the given time, so the window is at least one second
                // long. If TrafficStats reports the same unsupported value at both reads, the
                // difference is 0.
                startTxBytes = TrafficStats.getMobileTxBytes()
                startRxBytes = TrafficStats.getMobileRxBytes()
                delay(1000L)
                txBytes = TrafficStats.getMobileTxBytes()
                rxBytes = TrafficStats.getMobileRxBytes()
            }
            3->{
                startTxBytes = TrafficStats.getTotalTxBytes()
                startRxBytes = TrafficStats.getTotalRxBytes()
                delay(1000L)
                txBytes = TrafficStats.getTotalTxBytes()
                rxBytes = TrafficStats.getTotalRxBytes()
            }
            else->{
                // 0 (the service has not run its first pass yet) tracks no network: show zeros and
                // wait, so the caller's loop still runs once a second.
                downloadSpeed = "0 Kb/s"
                uploadSpeed = "0 Kb/s"
                delay(1000L)
                return
            }
        }
        // The counter difference over one second is the rate. For example, 1,000,000 then
        // 1,250,000 gives 250,000 bytes, and splitSpeed returns a value part and a unit part,
        // which are joined with a space.
        speedParts = ByteFormat.splitSpeed(rxBytes - startRxBytes)
        downloadSpeed = "${speedParts[0]} ${speedParts[1]}"

        speedParts = ByteFormat.splitSpeed(txBytes - startTxBytes)
        uploadSpeed = "${speedParts[0]} ${speedParts[1]}"
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onClick(v: View?) {}

    override fun onCreate() {
        super.onCreate()

        // A null parent with attachToRoot false is used because the root is attached to the
        // WindowManager with params, not to a view hierarchy.
        val layoutInflater = LayoutInflater.from(this)
        val binding = FloatingSpeedServiceLayoutBinding
            .inflate(layoutInflater, null, false)
        this.binding = binding
        val view = binding.root
        overlayLayout = view
        // This fresh Job is replaced by the coroutine's own job a few lines below.
        job = Job()

        // From Android O, app overlays must use TYPE_APPLICATION_OVERLAY. Older releases use
        // TYPE_PHONE.
        val layoutType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            @Suppress("DEPRECATION")
            WindowManager.LayoutParams.TYPE_PHONE
        }

        // The window sizes itself to its content. FLAG_NOT_FOCUSABLE leaves key input to the
        // windows behind it, and TRANSLUCENT allows transparent pixels.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            layoutType,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )

        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        // Adding an overlay needs the draw-over-other-apps permission. Without it this call
        // throws, and the rest of onCreate does not run.
        windowManager!!.addView(view, params)
        val dragHandle = view.findViewById<View>(R.id.floatingSpeedPatent)
        // The listener gets the same params instance that addView used. A missing handle view
        // simply leaves the window without a drag listener.
        dragHandle?.setOnTouchListener(DragTouchListener(params,this))
        // GlobalScope is not tied to the service lifecycle, so the returned job must be cancelled
        // in onDestroy.
        job = GlobalScope.launch(Dispatchers.Main) {
            FloatingSpeedCoroutine(this@FloatingSpeedService)()
        }
    }

    override fun onDestroy() {
        // The flags and cancel come first, so the coroutine can stop before the view is detached.
        running = false
        active = false
        job.cancel(null)
        // removeView throws if the view was never attached, for example when addView failed. The
        // empty catch lets teardown continue.
        try {
            windowManager?.removeView(overlayLayout)
        } catch (e: Exception) {
        }
        overlayLayout = null
        binding = null
        running = null
        super.onDestroy()
    }

    /**
     * Can run once per start request. Each call reapplies the colours, defaulting to a black
     * background and white text when the extras are absent. A null intent skips styling, and
     * START_NOT_STICKY keeps the system from recreating the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        running = true
        intent?.let{
            binding!!.floatingSpeedLayout.setBackgroundColor(it.getIntExtra("WINDOW_BACKGROUND_COLOR",
                Color.BLACK))
            val textColor = it.getIntExtra("WINDOW_TEXT_COLOR",
                Color.WHITE)
            binding!!.tvUploadSpeed.setTextColor(textColor)
            binding!!.tvDownloadSpeed.setTextColor(textColor)
            // One tinted drawable instance serves as the background of both icons.
            val drawable = ResourcesCompat.getDrawable(resources, R.drawable.icon_upload_download, null)
            drawable?.let {
                DrawableCompat.setTint(it,textColor)
                binding!!.ivDownload.background = it
                binding!!.ivUpload.background = it
            }
        }
        return START_NOT_STICKY
    }
}
