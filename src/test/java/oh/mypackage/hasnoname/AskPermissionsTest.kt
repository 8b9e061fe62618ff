package oh.mypackage.hasnoname

import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import android.os.Looper
import android.os.Process
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import plan.PlanState
import testing.NetworkStatsShadows

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NetworkStatsShadows.Manager::class, NetworkStatsShadows.Stats::class])
class AskPermissionsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        NetworkStatsShadows.install(app)
        PlanState.currentNetwork = 0
    }

    private fun usageAccess(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, mode)

    private fun grantAll() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun prompt(activity: AskPermissions) =
        activity.findViewById<TextView>(R.id.textViewDescriptionPermission).text.toString()

    @Test
    fun screensFollowOneAnotherAsGrantsAreGiven() {
        usageAccess(AppOpsManager.MODE_DEFAULT)
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        val controller = Robolectric.buildActivity(AskPermissions::class.java).setup()
        val activity = controller.get()
        val shadow = shadowOf(activity)
        assertEquals(app.getString(R.string.permission_usage_stats), prompt(activity))
        activity.findViewById<android.view.View>(R.id.buttonClickPermission).performClick()
        assertEquals("android.settings.USAGE_ACCESS_SETTINGS", shadow.nextStartedActivity.action)

        usageAccess(AppOpsManager.MODE_ALLOWED)
        controller.pause().resume()
        assertEquals(app.getString(R.string.permission_alarm), prompt(activity))
        activity.findViewById<android.view.View>(R.id.buttonClickPermission).performClick()
        assertEquals("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", shadow.nextStartedActivity.action)

        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        controller.pause().resume()
        assertEquals(app.getString(R.string.permission_notification), prompt(activity))
        activity.findViewById<android.view.View>(R.id.buttonClickPermission).performClick()
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadow.lastRequestedPermission.requestedPermissions[0])

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        controller.pause().resume()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun acceptStartsServiceOpensMainAndIsRemembered() {
        grantAll()
        val activity = Robolectric.buildActivity(AskPermissions::class.java).setup().get()
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.buttonRetryAccept).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MyForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
        assertFalse(app.getSharedPreferences("settings_shared_preferences_file", Context.MODE_PRIVATE)
            .getBoolean("IS_NEW_USER", true))

        // The next start goes straight on, without the dialog.
        ShadowDialog.reset()
        val again = Robolectric.buildActivity(AskPermissions::class.java).setup().get()
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    @Test
    fun declineClosesAndAsksAgainNextTime() {
        grantAll()
        val activity = Robolectric.buildActivity(AskPermissions::class.java).setup().get()
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.buttonRetryDecline).performClick()
        assertTrue(activity.isFinishing)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertNull(shadowOf(app).nextStartedService)
        ShadowDialog.reset()
        Robolectric.buildActivity(AskPermissions::class.java).setup()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}
