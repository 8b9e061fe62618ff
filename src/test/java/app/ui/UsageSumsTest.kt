/*
 * Checks TrafficUsageCalculator and DataPlanManager against network-stats buckets fed through
 * NetworkStatsShadows.add. The arguments of add are network type, uid, 1 for home or 2 for
 * roaming, received bytes, sent bytes and bucket time. Each test fills the fake store after setUp,
 * then reads sums over a window and compares exact byte counts. A bucket two days before now is
 * added in several tests to show that the window leaves it out. PlanFixture writes the plan
 * preferences and installed packages that DataPlanManager reads.
 */
package app.ui

import android.net.ConnectivityManager.TYPE_MOBILE
import android.net.ConnectivityManager.TYPE_WIFI
import java.util.Calendar
import java.util.Calendar.DATE
import java.util.Calendar.HOUR_OF_DAY
import java.util.Calendar.MILLISECOND
import java.util.Calendar.MINUTE
import java.util.Calendar.SECOND
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import testing.NetworkStatsShadows
import testing.NetworkStatsShadows.add
import testing.PlanFixture
import testing.PlanFixture.DAY

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NetworkStatsShadows.Manager::class, NetworkStatsShadows.Stats::class])
class UsageSumsTest {
    /**
     * The application comes from Robolectric and is the context for every shadow, fixture and
     * class under test.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * now is read once per test instance, so every bucket and window bound in a test shares one
     * instant.
     */
    private val now = System.currentTimeMillis()

    @Before
    fun setUp() {
        // Fixture state is reset before the shadows are installed, so no plan or bucket carries
        // over from an earlier test.
        PlanFixture.reset()
        NetworkStatsShadows.install(app)
    }

    @Test
    fun sumsBucketsByNetworkUidAndRoaming() {
        add(TYPE_MOBILE, 10001, 1, 100, 10, now)
        add(TYPE_MOBILE, 10001, 2, 200, 20, now)
        add(TYPE_MOBILE, 10002, 1, 1000, 0, now)
        add(TYPE_WIFI, 10001, 1, 5, 5, now)
        add(TYPE_WIFI, 10002, 1, 50, 0, now)
        add(TYPE_MOBILE, 10001, 1, 7000, 0, now - 2 * DAY)
        // The window runs one day either side of now, so the 7000-byte bucket from two days back
        // falls outside it.
        val c = TrafficUsageCalculator(app).apply { uid = 10001; startTime = now - DAY; endTime = now + DAY }
        // Uid 10001 on mobile is 100+10 at home plus 200+20 roaming, which gives 330; received and
        // sent bytes both count.
        assertEquals(330, c.getMobileUidUsage())
        assertEquals(110, c.getHomeNetworkUidUsage())
        assertEquals(220, c.getRoamingUidUsage())
        // All uids at home are 110 from uid 10001 plus 1000 from uid 10002, which gives 1110; wifi
        // for all apps is 5+5+50 = 60.
        assertEquals(1110, c.getHomeNetworkUsage())
        assertEquals(220, c.getRoamingUsage())
        assertEquals(60, c.getWifiUsage())
        assertEquals(10, c.getWifiUidUsage())
        // The total is home, roaming and wifi for all apps: 1110+220+60 = 1390.
        assertEquals(1390, c.getTotalUsage())
        c.combineUsage = true
        // With combineUsage set, the total becomes this uid's mobile plus wifi: 330+10 = 340.
        assertEquals(340, c.getTotalUsage())
    }

    @Test
    fun belowQWithoutPhoneStateAServiceContextIsSentToThePermissionScreen() {
        org.robolectric.Shadows.shadowOf(app.getSystemService(android.telephony.TelephonyManager::class.java))
            .setReadPhoneStatePermission(false)
        // SDK 28 is below Q; the finally block sets 35 back so later tests do not run at the
        // lowered level.
        org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION::class.java, "SDK_INT", 28)
        try {
            // Without phone-state permission at this level the subscriber id comes back null, and
            // AskPermissions is started from the application context, as checked below.
            assertEquals(null, TrafficUsageCalculator(app).subscriberId)
        } finally {
            org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION::class.java, "SDK_INT", 35)
        }
        assertEquals(oh.mypackage.hasnoname.AskPermissions::class.java.name,
            org.robolectric.Shadows.shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun planBundleCountsTheWindowLessZeroRatedApps() {
        PlanFixture.install(app, "com.zero", 10050)
        PlanFixture.savePlan(app, "com.example.myapp4", 1.5, now - DAY, now + DAY)
        // Uid entries count too; an entry that is neither a package nor a uid is skipped.
        PlanFixture.zeroRate(app, 1, "com.zero", "10077", "gone.app")
        add(TYPE_MOBILE, 10001, 1, 500, 0, now)
        add(TYPE_MOBILE, 10050, 1, 100, 0, now)
        add(TYPE_MOBILE, 10077, 1, 50, 0, now)
        add(TYPE_MOBILE, 10001, 2, 7, 0, now)
        add(TYPE_MOBILE, 10001, 1, 9999, 0, now - 2 * DAY)
        // Plan 1 counts home mobile bytes in the plan window: 500+100+50 = 650, less 100 for
        // com.zero and 50 for uid 10077, leaves 500. The roaming 7 and the old 9999 are not
        // counted.
        val b = DataPlanManager(app).getPlanBundle(1)
        assertEquals(now - DAY, b.getLong("START_DATE_BUNDLE"))
        assertEquals(now + DAY, b.getLong("END_DATE_BUNDLE"))
        // A 1.5 GB limit is 1.5 × 2^30 bytes, which equals 3 shifted left by 29.
        assertEquals(3L shl 29, b.getLong("DATA_LIMIT_BUNDLE"))
        assertTrue(b.getBoolean("IS_PLAN_EXIST_BUNDLE"))
        assertEquals(500, b.getLong("DATA_USAGE_BUNDLE"))
    }

    @Test
    fun customCycleRunsFromTheLastBoundaryToTheNext() {
        // Custom_Date 12 days ago, 5-day cycle: boundaries at days 5, 10, 15, so days 10 to 15.
        val day = { n: Int ->
            Calendar.getInstance().apply {
                timeInMillis = now; set(HOUR_OF_DAY, 0); set(MINUTE, 0); set(SECOND, 0); set(MILLISECOND, 0); add(DATE, n)
            }.timeInMillis
        }
        PlanFixture.savePlan(app, "oh.mypackage.hasnoname.wifi_plan_file", 500.0, day(-12) + 3_600_000, cycleDays = 5, mb = true)
        // 1_572_864 bytes is 1.5 × 2^20, the 1.50 MB expected below; the 9999-byte bucket at day
        // -3 falls before the cycle start at day -2.
        add(TYPE_WIFI, 10001, 1, 1_572_864, 0, now)
        add(TYPE_WIFI, 10001, 1, 9999, 0, day(-3))
        val m = DataPlanManager(app)
        val display = m.getUsageDisplay(3)
        // Both bounds land on midnight even though the plan started at 01:00 on day -12.
        assertEquals(listOf(day(-2), day(3)), listOf(m.startDate, m.endDate))
        assertEquals("500.00 MB custom plan (wifi)", display[0])
        assertTrue(display[1], display[1].startsWith("1.50 MB is used\nRenews on "))
        // Only the wifi plan is saved here, so network 2 yields the single NO_PLAN marker.
        assertArrayEquals(arrayOf("NO_PLAN"), DataPlanManager(app).getUsageDisplay(2))
    }
}
