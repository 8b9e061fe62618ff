/*
 * Walks AskPermissions through its permission screens and its first-run dialog. Each screen shows
 * one description and a button, and prompt reads what the tap launched: a permission request or a
 * settings action. Coming back from settings is simulated with pause().resume(), after which the
 * activity checks the grants again and moves to the next missing one. Once nothing is missing the
 * dialog appears. Accepting or declining it decides whether the foreground service and
 * MainActivity start.
 */
package oh.mypackage.hasnoname

import android.Manifest.permission.*
import android.app.AppOpsManager
import android.os.Build
import android.os.Process
import android.view.View
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers
import plan.PlanState
import testing.NetworkStatsShadows

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NetworkStatsShadows.Manager::class, NetworkStatsShadows.Stats::class])
class AskPermissionsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun grantAll() {
        NetworkStatsShadows.install(app)
        // Cleared so the accept test starts with no tracked network and expects the service to be
        // started.
        PlanState.currentNetwork = 0
        // Exact alarms and notifications are granted by default; tests that need a missing grant
        // take it away first.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
    }

    private fun usageAccess(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, mode)

    private fun start() = Robolectric.buildActivity(AskPermissions::class.java).setup()

    /** Checks the prompt, taps the button and returns what the tap asked the system for. */
    private fun prompt(activity: AskPermissions, text: Int): String {
        assertEquals(app.getString(text),
            activity.findViewById<TextView>(R.id.textViewDescriptionPermission).text.toString())
        activity.findViewById<View>(R.id.buttonClickPermission).performClick()
        val asked = shadowOf(activity).nextStartedActivity
        // A runtime permission request carries the permission names in this extra; a settings
        // screen has none, so its action is returned instead.
        return asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")?.get(0) ?: asked.action
    }

    private fun button(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()

    @Test
    fun screensFollowOneAnotherAsGrantsAreGiven() {
        usageAccess(AppOpsManager.MODE_DEFAULT)
        // With all three grants missing, usage access is asked for first, then exact alarms, then
        // notifications.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS)
        val controller = start()
        val activity = controller.get()
        assertEquals("android.settings.USAGE_ACCESS_SETTINGS", prompt(activity, R.string.permission_usage_stats))
        usageAccess(AppOpsManager.MODE_ALLOWED)
        // Pausing and resuming stands in for coming back from the settings screen, which makes the
        // activity check the grants again.
        controller.pause().resume()
        assertEquals("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", prompt(activity, R.string.permission_alarm))
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        controller.pause().resume()
        assertEquals(POST_NOTIFICATIONS, prompt(activity, R.string.permission_notification))
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        controller.pause().resume()
        // With every grant given, the first-run dialog is shown.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun belowQPhoneStateComesFirstAndBelowSUsageAccessIsTheLast() {
        // At P the phone-state permission is required and is asked before usage access; the
        // finally block sets SDK 35 back.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            usageAccess(AppOpsManager.MODE_IGNORED)
            val controller = start()
            assertEquals(READ_PHONE_STATE, prompt(controller.get(), R.string.permission_phone))
            shadowOf(app).grantPermissions(READ_PHONE_STATE)
            controller.pause().resume()
            assertEquals("android.settings.USAGE_ACCESS_SETTINGS",
                prompt(controller.get(), R.string.permission_usage_stats))
            usageAccess(AppOpsManager.MODE_ALLOWED)
            controller.pause().resume()
            // The exact-alarm and notification screens are not shown at this level, so the dialog
            // follows usage access directly.
            assertTrue(ShadowDialog.getLatestDialog().isShowing)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    @Test
    fun acceptStartsServiceOpensMainAndIsRemembered() {
        val activity = start().get()
        // Accepting starts MyForegroundService and MainActivity, finishes this screen and stores
        // that the user is no longer new.
        button(R.id.buttonRetryAccept)
        assertEquals(MyForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
        assertFalse(app.getSharedPreferences("settings_shared_preferences_file", 0).getBoolean("IS_NEW_USER", true))

        // Next start: no dialog, and a service that already tracks a network is not started again.
        ShadowDialog.reset()
        // A nonzero current network marks the service as already tracking, so this start must not
        // launch it.
        PlanState.currentNetwork = 3
        val again = start().get()
        assertNull(ShadowDialog.getLatestDialog())
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    @Test
    fun declineClosesAndAsksAgainNextTime() {
        val activity = start().get()
        button(R.id.buttonRetryDecline)
        // Declining only finishes the screen, with no service and no activity started, and the
        // next start shows the dialog again.
        assertTrue(activity.isFinishing && shadowOf(app).nextStartedService == null)
        assertNull(shadowOf(activity).nextStartedActivity)
        ShadowDialog.reset()
        start()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}
