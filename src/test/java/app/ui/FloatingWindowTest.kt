/*
 * Robolectric tests of the floating speed window. They cover the switch on the screen that
 * MainActivity's menu opens, the overlay-permission round trip, and the overlay that
 * FloatingSpeedService adds through the window manager, with its speed texts, dragging, colours
 * and self-stop. A test flips the switch, builds the service from the start intent the shadow
 * application recorded, and finds the overlay among the views the shadow window manager holds.
 * Speed checks set TrafficStats counters before the service starts and again partway through its
 * first one-second sample, then poll the main looper until the texts match. setUp and tearDown
 * reset the static PlanState.currentNetwork and FloatingSpeedService.running that every test
 * shares.
 */
package app.ui

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.*
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.colordialog.ColorWheelView
import com.google.android.material.switchmaterial.SwitchMaterial
import oh.mypackage.hasnoname.FloatingSpeedService
import oh.mypackage.hasnoname.MainActivity
import oh.mypackage.hasnoname.R
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import plan.PlanState
import testing.NetworkStatsShadows
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NetworkStatsShadows.Manager::class, NetworkStatsShadows.Stats::class])
class FloatingWindowTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so the activity is built on first use inside a test, after setUp has installed the
     * stats shadows and reset the statics; a plain initializer would run before setUp.
     */
    private val screen by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }

    /**
     * Network 3 makes the window read the total counters, which windowShowsSpeedsDragsAndGoesAway
     * depends on.
     */
    @Before fun setUp() { NetworkStatsShadows.install(app); FloatingSpeedService.running = null; PlanState.currentNetwork = 3 }

    /**
     * currentNetwork is static and outlives the test, so it is put back to 0 for whatever runs
     * next.
     */
    @After fun tearDown() { PlanState.currentNetwork = 0 }

    /** The floating-window screen, opened from MainActivity's menu. */
    private fun openScreen(): View {
        // Routes the menu id as a tap would, then idles so the fragment transaction commits before
        // the lookup.
        screen.get().handleMenuItem(R.id.floatingWindowMain)
        idle()
        // single() fails the test if the screen did not open or opened twice.
        return screen.get().supportFragmentManager.fragments.filterIsInstance<FloatingWindowFragment>().single().requireView()
    }

    /**
     * With 0 ms this runs only the tasks already due; a larger value also moves the looper clock
     * forward.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Other windows may be registered too, so the overlay is the one holding the drag handle; null
     * once the service has removed it.
     */
    private fun overlay(): View? = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE))
        .views.firstOrNull { it.findViewById<View>(R.id.floatingSpeedPatent) != null }

    /**
     * Download text first, then upload; throws if no overlay is showing.
     */
    private fun speeds() = listOf(R.id.tvDownloadSpeed, R.id.tvUploadSpeed).map { overlay()!!.findViewById<TextView>(it).text.toString() }

    /** The window samples the counters off the main thread for a second of real time: runs the main looper until [done]. */
    private fun waitFor(done: () -> Boolean) {
        // A deadline of 10 s of wall-clock time, because the sampling runs on another thread and
        // real time must pass.
        val end = System.currentTimeMillis() + 10000
        // Idling each round lets the main-thread updates the sampler posts reach the texts.
        while (!done() && System.currentTimeMillis() < end) { idle(); Thread.sleep(20) }
        // Reached on timeout as well, where it fails the test.
        assertTrue(done())
    }

    private fun awaitSpeeds(expected: List<String>) = waitFor { speeds() == expected }

    /** Sets the counters once the window's first sample has taken its starting values. */
    private fun midSample(set: () -> Unit) { idle(); Thread.sleep(400); set() }

    /**
     * nextStartedService removes the intent the switch sent from the queue; create() then
     * startCommand with flags 0 and start id 1 plays the system's start.
     */
    private fun startService() = Robolectric.buildService(FloatingSpeedService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

    /**
     * Down and event times are 0 and meta state 0; x and y are relative to the view that receives
     * the event.
     */
    private fun touch(v: View, action: Int, x: Float, y: Float) = v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    /**
     * Presses OK on the newest dialog and idles so the work it posts runs.
     */
    private fun okDialog() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun switchWithoutPermissionAsksAndStaysOff() {
        // Without overlay permission the switch must not start anything.
        ShadowSettings.setCanDrawOverlays(false)
        val switch = openScreen().findViewById<SwitchMaterial>(R.id.switchFloating)
        switch.performClick()
        assertFalse(switch.isChecked)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertNull(shadowOf(app).nextStartedService)
        okDialog()
        val settings = shadowOf(app).nextStartedActivity
        // The OK button leads to the system overlay-permission screen for this package only.
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", settings.action)
        assertEquals("package:" + app.packageName, settings.dataString)
        // Back from the settings screen with the permission granted, the window starts.
        ShadowSettings.setCanDrawOverlays(true)
        // Pause through resume is the same sequence of callbacks the activity gets on returning
        // from settings.
        screen.pause().stop().restart().start().resume()
        assertTrue(switch.isChecked)
        assertNotNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun windowShowsSpeedsDragsAndGoesAway() {
        ShadowSettings.setCanDrawOverlays(true)
        val switch = openScreen().findViewById<SwitchMaterial>(R.id.switchFloating)
        switch.performClick()
        assertTrue(switch.isChecked)
        // Starting totals the first sample takes as its base.
        ShadowTrafficStats.setTotalRxBytes(1_000_000)
        ShadowTrafficStats.setTotalTxBytes(300_000)
        val service = startService()
        midSample {
            // Growth of 512,000 and 20,480 bytes during the one-second sample; dividing each by
            // 1024 gives the expected 500 and 20.
            ShadowTrafficStats.setTotalRxBytes(1_512_000)
            ShadowTrafficStats.setTotalTxBytes(320_480)
        }
        awaitSpeeds(listOf("Down: 500 Kb/s", "Up: 20 Kb/s"))

        // The service keeps the overlay's position in its WindowManager.LayoutParams.
        val params = overlay()!!.layoutParams as WindowManager.LayoutParams
        val (x0, y0) = params.x to params.y
        val handle = overlay()!!.findViewById<View>(R.id.floatingSpeedPatent)
        // Down at (10,10) and move to (70,50) is a drag of 60 across and 40 down, which the params
        // must follow.
        touch(handle, MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(handle, MotionEvent.ACTION_MOVE, 70f, 50f)
        // Read again, since the drag updates the window's params.
        val moved = overlay()!!.layoutParams as WindowManager.LayoutParams
        assertEquals(listOf(x0 + 60, y0 + 40), listOf(moved.x, moved.y))

        switch.performClick()
        assertFalse(switch.isChecked)
        // Switching off sends a stop request only; destroy() below runs onDestroy, which removes
        // the overlay.
        assertNotNull(shadowOf(app).nextStoppedService)
        service.destroy()
        assertNull(overlay())
    }

    @Test
    fun pickedColourIsSavedAndSentToTheWindow() {
        ShadowSettings.setCanDrawOverlays(true)
        val view = openScreen()
        view.findViewById<View>(R.id.switchFloating).performClick()
        // The window must be running so a colour change can reach it.
        val service = startService()
        // OK without a tap keeps the wheel's starting colour, the app's primary colour.
        view.findViewById<View>(R.id.ivForBackColorClick).performClick()
        okDialog()
        val primary = app.getColor(R.color.primary_color)
        // The background swatch on the screen shows the confirmed colour.
        assertEquals(primary, (view.findViewById<View>(R.id.ivWindowBackColor).background as ColorDrawable).color)

        view.findViewById<View>(R.id.ivForTextColorClick).performClick()
        idle()
        val wheel = findWheel(ShadowDialog.getLatestDialog().window!!.decorView)!!
        // Down and up at the right edge on the wheel's horizontal middle, a point away from the
        // starting colour.
        touch(wheel, MotionEvent.ACTION_DOWN, wheel.width - 1f, wheel.height / 2f)
        touch(wheel, MotionEvent.ACTION_UP, wheel.width - 1f, wheel.height / 2f)
        val picked = wheel.selectedColor
        assertNotEquals(primary, picked)
        okDialog()
        val prefs = app.getSharedPreferences("settings_shared_preferences_file", Context.MODE_PRIVATE)
        // Both colours are stored, the untouched background one as primary; 0 is only the default
        // for a missing key.
        assertEquals(listOf(primary, picked), listOf(prefs.getInt("SAVED_WINDOW_BACKGROUND", 0), prefs.getInt("SAVED_TEXT_COLOR", 0)))
        assertEquals(picked, (view.findViewById<View>(R.id.ivWindowTextColor).background as ColorDrawable).color)
        // Drains the started-service queue so resent is the last intent, the one sent after the
        // text colour was confirmed.
        var resent = shadowOf(app).nextStartedService
        while (shadowOf(app).peekNextStartedService() != null) resent = shadowOf(app).nextStartedService
        // Delivered to the running service with start id 2, as a second start of an already
        // created service.
        service.withIntent(resent).startCommand(0, 2)
        assertEquals(picked, overlay()!!.findViewById<TextView>(R.id.tvDownloadSpeed).currentTextColor)
        service.destroy()
    }

    @Test
    fun speedTextsFollowTheTrackedNetwork() {
        // Mobile (1 and 2) reads the mobile counters only.
        PlanState.currentNetwork = 1
        // Mobile counters start at 0 so the later values are the whole growth.
        ShadowTrafficStats.setMobileRxBytes(0)
        ShadowTrafficStats.setMobileTxBytes(0)
        val service = startService()
        midSample {
            // 3 × 1024 × 1024 bytes shows as 3.0 Mb/s and 5 × 1024 as 5.0 Kb/s; the large total
            // must not show up.
            ShadowTrafficStats.setMobileRxBytes(3 * 1024 * 1024)
            ShadowTrafficStats.setMobileTxBytes(5 * 1024)
            ShadowTrafficStats.setTotalRxBytes(99_999_999)
        }
        awaitSpeeds(listOf("Down: 3.0 Mb/s", "Up: 5.0 Kb/s"))
        // Offline (4) and no network yet (0) show zeros, once a second.
        for (network in listOf(4, 0)) {
            PlanState.currentNetwork = network
            // The counter keeps growing, yet these networks still read as zero.
            ShadowTrafficStats.setMobileRxBytes(9 * 1024 * 1024)
            awaitSpeeds(listOf("Down: 0 Kb/s", "Up: 0 Kb/s"))
        }
        service.destroy()
    }

    @Test
    fun windowStopsItsServiceOnceTheOverlayPermissionIsWithdrawn() {
        ShadowSettings.setCanDrawOverlays(true)
        openScreen().findViewById<View>(R.id.switchFloating).performClick()
        val service = startService()
        // The first sample has been shown, so the service is running normally.
        awaitSpeeds(listOf("Down: 0 Kb/s", "Up: 0 Kb/s"))
        assertFalse(shadowOf(service.get()).isStoppedBySelf)
        ShadowSettings.setCanDrawOverlays(false)
        // The service finds the permission gone on a later check and stops itself within the 10 s
        // limit.
        waitFor { shadowOf(service.get()).isStoppedBySelf }
        service.destroy()
        // Destroying the stopped service takes its overlay away.
        assertNull(overlay())
    }

    /**
     * Depth-first search of the dialog's view tree that returns the first ColorWheelView, or null
     * if there is none.
     */
    private fun findWheel(v: View): ColorWheelView? =
        v as? ColorWheelView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findWheel(g.getChildAt(it)) } }
}
