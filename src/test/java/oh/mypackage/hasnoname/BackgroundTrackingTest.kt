/*
 * Runs MyForegroundService against fake network stats. It checks the notifications the service
 * posts, the alarm it sets for the plan end, and the broadcasts that start it or update the app
 * list. Id 15 is the ongoing usage notification and id 10 is the usage warning; both are read
 * through their extras. The service works on its own thread, so checks poll with await. tearDown
 * destroys the service and joins that thread before the next test resets the fixtures.
 */
package oh.mypackage.hasnoname

import android.Manifest
import android.app.AlarmManager
import android.app.AppOpsManager
import android.app.Notification.EXTRA_TEXT
import android.app.Notification.EXTRA_TITLE
import android.app.NotificationManager
import android.content.Intent
import android.graphics.drawable.Icon
import android.net.ConnectivityManager.TYPE_MOBILE
import android.net.ConnectivityManager.TYPE_WIFI
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Looper
import android.os.Process
import app.ui.AppsDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowTrafficStats
import org.robolectric.util.ReflectionHelpers
import plan.PlanState
import testing.NetworkStatsShadows
import testing.NetworkStatsShadows.add
import testing.PlanFixture
import testing.PlanFixture.DAY

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NetworkStatsShadows.Manager::class, NetworkStatsShadows.Stats::class])
class BackgroundTrackingTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read fetches the shadow of the current NotificationManager.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private var service: ServiceController<MyForegroundService>? = null
    private val mb = 1L shl 20
    private val now = System.currentTimeMillis()

    @Before
    fun setUp() {
        PlanFixture.reset()
        NetworkStatsShadows.install(app)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun tearDown() {
        service?.destroy()
        // Joining the worker thread keeps a still-running update from touching the next test's
        // fixtures.
        Thread.getAllStackTraces().keys.filter { it.name == "MyForegroundServiceThread" }.forEach { it.join(5000) }
    }

    private fun start() {
        // Goes through create and one start command, as when the service is started for real.
        service = Robolectric.buildService(MyForegroundService::class.java, Intent(app, MyForegroundService::class.java))
            .create().startCommand(0, 1)
    }

    private fun connect(transport: Int) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // The active network gets transport, internet and validated capabilities, so the service
        // sees a working cellular or wifi connection.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(transport)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
    }

    /**
     * Returns null when the notification or the extra is missing.
     */
    private fun text(id: Int, key: String = EXTRA_TEXT) =
        notifications.getNotification(id)?.extras?.getCharSequence(key)?.toString()

    private fun await(done: () -> Boolean) {
        val end = System.nanoTime() + 15_000_000_000
        while (!done()) {
            // A timeout fails with the current status title, which shows how far the service got.
            assertTrue("timed out: ${text(15, EXTRA_TITLE)}", System.nanoTime() < end)
            Thread.sleep(50)
        }
    }

    private fun send(intent: Intent, sdk: Int = Build.VERSION.SDK_INT) {
        val real = Build.VERSION.SDK_INT
        // SDK_INT is changed only while the broadcast is delivered and the main looper runs the
        // receiver, then restored.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        try {
            app.sendBroadcast(intent)
            shadowOf(Looper.getMainLooper()).idle()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", real)
        }
    }

    @Test
    fun mobilePlanShowsRemainingWarnsOncePerLevelAndReloadsAtTheAlarm() {
        connect(NetworkCapabilities.TRANSPORT_CELLULAR)
        ShadowTrafficStats.setTotalRxPackets(1)
        PlanFixture.install(app, "com.zero", 10050)
        PlanFixture.savePlan(app, "com.example.myapp4", 1.0, now - DAY, cycleDays = 30)
        PlanFixture.zeroRate(app, 1, "com.zero")
        // The app uses 900 MB and zero-rated com.zero uses 100 MB, so only 900 MB counts. That
        // leaves 1024-900 = 124 MB, and 900/1024 ≈ 88 % crosses the 80 % level.
        add(TYPE_MOBILE, 10001, 1, 900 * mb, 0, now)
        add(TYPE_MOBILE, 10050, 1, 100 * mb, 0, now)
        start()
        await { text(15, EXTRA_TITLE) == "Data Remaining: 124.00 MB" }
        assertTrue(text(15)!!, text(15)!!.startsWith("Plan: 1.00 GB, Renews on "))
        // On a limited mobile plan the small icon is a drawn bitmap, unlike the resource icon in
        // the wifi test.
        assertEquals(Icon.TYPE_BITMAP, notifications.getNotification(15).smallIcon.type)
        assertEquals("You have used 80% of data", text(10))

        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val alarm = alarms.peekNextScheduledAlarm()!!
        // The alarm fires at the end of the current 30-day period, which began a day ago and so
        // lies in the future.
        assertEquals(PlanState.planEnd, alarm.triggerAtTime)
        assertTrue(PlanState.planEnd > now)
        // The warning is cancelled, so a reposted one would show up as non-null below.
        app.getSystemService(NotificationManager::class.java).cancel(10)
        // The broadcast makes the service reload, which schedules the alarm again; the 80 %
        // warning is not posted twice in one period.
        alarms.fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()
        // Waits until the reload has rescheduled the alarm and no refresh is pending.
        await { alarms.peekNextScheduledAlarm() != null && !PlanState.refreshPending }
        // Gives the worker a further moment for a late post, after which text(10) must still be
        // null.
        Thread.sleep(1500)
        assertNull(text(10))

        // Another 200 MB brings counted use to 1100 MB. That is 1.07 GB and over the 1 GB limit,
        // so the 100 % warning is posted.
        add(TYPE_MOBILE, 10001, 1, 200 * mb, 0, now)
        await { text(15, EXTRA_TITLE) == "Data Limit Exceeded: 1.07 GB" }
        assertEquals("You have used 100% of data", text(10))
    }

    @Test
    fun unlimitedWifiPlanShowsUsageWithoutSpeedIcon() {
        connect(NetworkCapabilities.TRANSPORT_WIFI)
        // A limit of 0.0 is shown as Unlimited, and the title reports plain usage.
        PlanFixture.savePlan(app, "oh.mypackage.hasnoname.wifi_plan_file", 0.0, now - 1000, now + DAY)
        add(TYPE_WIFI, 10001, 1, 3 * mb, 0, now)
        start()
        await { text(15, EXTRA_TITLE) == "Data Usage: 3.00 MB" }
        assertTrue(text(15)!!, text(15)!!.startsWith("Plan(W): Unlimited, Date: "))
        // There is no speed icon here, so the small icon stays a resource.
        assertEquals(Icon.TYPE_RESOURCE, notifications.getNotification(15).smallIcon.type)
    }

    @Test
    fun missingUsageAccessShowsPermissionsRequired() {
        // Without usage access, the service posts only the Permissions Required text.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        start()
        assertEquals("Permissions Required", text(15))
    }

    @Test
    fun bootStartsTheServiceUnlessExactAlarmsAreRefused() {
        // nextStartedService takes the oldest queued start, so each check sees the start from the
        // broadcast just sent. At R, and at the default level, a boot starts the service.
        send(Intent(Intent.ACTION_BOOT_COMPLETED), Build.VERSION_CODES.R)
        assertEquals(MyForegroundService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
        send(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(MyForegroundService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
        // Once exact alarms are refused, even a locked boot starts nothing.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        send(Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun packageBroadcastsUpdateTheAppListBelowO() {
        val db = AppsDatabase.getInstance(app)
        // Reads the stored record count of the apps table.
        fun count() = db.query(13, 0, "APPS_TABLE").getLong(db.recordCountKey)
        // The system adds the data "package:<name>"; Robolectric drops <data> from manifest
        // receiver filters, so only an intent without data reaches the receiver here.
        fun intent(action: String, uid: Int) = Intent(action).putExtra(Intent.EXTRA_UID, uid)
        PlanFixture.install(app, "com.added", 10123)
        PlanFixture.install(app, "com.later", 10124)
        // At N_MR1, an added package is inserted into the list.
        send(intent(Intent.ACTION_PACKAGE_ADDED, 10123), Build.VERSION_CODES.N_MR1)
        assertEquals(1L, count())
        // At the default, higher level the same broadcast leaves the count at 1.
        send(intent(Intent.ACTION_PACKAGE_ADDED, 10124))
        assertEquals(1L, count())
        // A full removal at N_MR1 deletes the entry again.
        send(intent(Intent.ACTION_PACKAGE_FULLY_REMOVED, 10123), Build.VERSION_CODES.N_MR1)
        assertEquals(0L, count())
    }
}
