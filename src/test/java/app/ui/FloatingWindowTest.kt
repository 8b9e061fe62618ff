package app.ui

import android.app.Application
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.colordialog.ColorWheelView
import com.google.android.material.switchmaterial.SwitchMaterial
import oh.mypackage.hasnoname.FloatingSpeedService
import oh.mypackage.hasnoname.MainActivity
import oh.mypackage.hasnoname.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowTrafficStats
import plan.PlanState
import testing.NetworkStatsShadows
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NetworkStatsShadows.Manager::class, NetworkStatsShadows.Stats::class])
class FloatingWindowTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        NetworkStatsShadows.install(app)
        FloatingSpeedService.running = null
    }

    @After
    fun tearDown() {
        PlanState.currentNetwork = 0
    }

    /** Opens the floating-window screen from MainActivity's menu, as the user does. */
    private fun openScreen(): FloatingWindowFragment {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.isVisibleAt(R.id.floatingWindowMain)
        shadowOf(Looper.getMainLooper()).idle()
        return activity.supportFragmentManager.fragments.filterIsInstance<FloatingWindowFragment>().single()
    }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun switchWithoutPermissionAsksAndStaysOff() {
        ShadowSettings.setCanDrawOverlays(false)
        val fragment = openScreen()
        val switch = fragment.requireView().findViewById<SwitchMaterial>(R.id.switchFloating)
        switch.performClick()
        idle()
        assertFalse(switch.isChecked)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(null, shadowOf(app).nextStartedService)
        // "Enable" opens the system's overlay screen for this package.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val settings = shadowOf(fragment.requireActivity()).nextStartedActivity
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", settings.action)
        assertEquals("package:" + app.packageName, settings.dataString)
    }

    @Test
    fun windowShowsSpeedsDragsAndGoesAway() {
        ShadowSettings.setCanDrawOverlays(true)
        val fragment = openScreen()
        val switch = fragment.requireView().findViewById<SwitchMaterial>(R.id.switchFloating)
        switch.performClick()
        assertTrue(switch.isChecked)
        val start = shadowOf(app).nextStartedService
        assertEquals(FloatingSpeedService::class.java.name, start.component!!.className)

        // Wi-Fi tracked: the window shows the one-second differences of the total counters.
        PlanState.currentNetwork = 3
        ShadowTrafficStats.setTotalRxBytes(1_000_000)
        ShadowTrafficStats.setTotalTxBytes(300_000)
        val controller = Robolectric.buildService(FloatingSpeedService::class.java, start).create().startCommand(0, 1)
        val windowManager = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val window = overlay()!!
        idle()
        ShadowTrafficStats.setTotalRxBytes(1_000_000 + 512_000)
        ShadowTrafficStats.setTotalTxBytes(300_000 + 20_480)
        idle(1000)
        assertEquals("Down: 500 Kb/s", window.findViewById<TextView>(R.id.tvDownloadSpeed).text.toString())
        assertEquals("Up: 20 Kb/s", window.findViewById<TextView>(R.id.tvUploadSpeed).text.toString())

        // Dragging the handle moves the window by the finger's travel.
        val handle = window.findViewById<View>(R.id.floatingSpeedPatent)
        val params = window.layoutParams as WindowManager.LayoutParams
        val x0 = params.x
        val y0 = params.y
        val t = SystemClock.uptimeMillis()
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 70f, 50f, 0))
        val moved = window.layoutParams as WindowManager.LayoutParams
        assertEquals(x0 + 60, moved.x)
        assertEquals(y0 + 40, moved.y)

        // Off stops the service, whose end removes the window.
        switch.performClick()
        assertFalse(switch.isChecked)
        assertEquals(FloatingSpeedService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        controller.destroy()
        assertEquals(null, overlay())
    }

    @Test
    fun pickedColourIsSavedAndSentToTheWindow() {
        ShadowSettings.setCanDrawOverlays(true)
        val fragment = openScreen()
        val view = fragment.requireView()
        view.findViewById<SwitchMaterial>(R.id.switchFloating).performClick()
        shadowOf(app).clearStartedServices()
        val controller = Robolectric.buildService(FloatingSpeedService::class.java).create().startCommand(0, 1)

        view.findViewById<View>(R.id.ivForTextColorClick).performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val wheel = findWheel(dialog.window!!.decorView)!!
        // A tap at the wheel's centre picks its white dot... then its rim picks a full colour.
        val t = SystemClock.uptimeMillis()
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, wheel.width - 1f, wheel.height / 2f, 0))
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, wheel.width - 1f, wheel.height / 2f, 0))
        val picked = wheel.selectedColor
        assertNotEquals(0, wheel.width)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()

        val prefs = app.getSharedPreferences("settings_shared_preferences_file", Context.MODE_PRIVATE)
        assertEquals(picked, prefs.getInt("SAVED_TEXT_COLOR", 0))
        assertEquals(picked, (view.findViewById<View>(R.id.ivWindowTextColor).background as ColorDrawable).color)
        val resent = shadowOf(app).nextStartedService
        assertEquals(picked, resent.getIntExtra("WINDOW_TEXT_COLOR", 0))
        controller.withIntent(resent).startCommand(0, 2)
        val window = overlay()!!
        assertEquals(picked, window.findViewById<TextView>(R.id.tvDownloadSpeed).currentTextColor)
        controller.destroy()
    }

    /** The floating window among the views added to the window manager. */
    private fun overlay(): View? = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE))
        .views.firstOrNull { it.findViewById<View>(R.id.floatingSpeedPatent) != null }

    private fun findWheel(v: View): ColorWheelView? {
        if (v is ColorWheelView) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) findWheel(v.getChildAt(i))?.let { return it }
        return null
    }
}
