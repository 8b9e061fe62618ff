package oh.mypackage.hasnoname

import android.content.Intent
import android.os.Build
import android.os.Looper
import app.ui.AppsDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.util.ReflectionHelpers
import testing.PlanFixture

@RunWith(RobolectricTestRunner::class)
class ReceiversTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = PlanFixture.reset()

    private fun send(intent: Intent, sdk: Int = Build.VERSION.SDK_INT) {
        val real = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        try {
            app.sendBroadcast(intent)
            shadowOf(Looper.getMainLooper()).idle()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", real)
        }
    }

    @Test
    fun bootStartsTheServiceOnlyBelowS() {
        send(Intent(Intent.ACTION_BOOT_COMPLETED), Build.VERSION_CODES.R)
        assertEquals(MyForegroundService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        send(Intent(Intent.ACTION_BOOT_COMPLETED))
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        send(Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun packageBroadcastsUpdateTheAppListBelowO() {
        val db = AppsDatabase.getInstance(app)
        fun count() = db.query(13, 0, "APPS_TABLE").getLong(db.recordCountKey)
        // The system adds the data "package:<name>"; Robolectric drops <data> from manifest
        // receiver filters, so only an intent without data reaches the receiver here.
        fun intent(action: String, uid: Int) = Intent(action).putExtra(Intent.EXTRA_UID, uid)
        PlanFixture.install(app, "com.added", 10123)
        PlanFixture.install(app, "com.later", 10124)
        send(intent(Intent.ACTION_PACKAGE_ADDED, 10123), Build.VERSION_CODES.N_MR1)
        assertEquals(1L, count())
        send(intent(Intent.ACTION_PACKAGE_ADDED, 10124))
        assertEquals(1L, count())
        send(intent(Intent.ACTION_PACKAGE_FULLY_REMOVED, 10123), Build.VERSION_CODES.N_MR1)
        assertEquals(0L, count())
    }
}
