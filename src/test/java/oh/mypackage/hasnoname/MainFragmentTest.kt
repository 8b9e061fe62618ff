package oh.mypackage.hasnoname

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager.TYPE_MOBILE
import android.net.ConnectivityManager.TYPE_WIFI
import android.os.Looper
import android.view.View
import ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import RecyclerView
import app.ui.*
import com.google.android.material.bottomnavigation.BottomNavigationView
import format.ByteFormat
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
class MainFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    private val mb = 1024L * 1024
    private val now = System.currentTimeMillis()

    @Before
    fun setUp() {
        NetworkStatsShadows.install(app)
        PlanState.currentNetwork = 0
        ReflectionHelpers.setStaticField(AppsDatabase::class.java, "appsDatabase", null)
        for ((pkg, uid) in listOf("com.a" to 10101, "com.b" to 10102, "com.c" to 10103)) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg
                requestedPermissions = arrayOf(Manifest.permission.INTERNET)
                applicationInfo = ApplicationInfo().apply {
                    packageName = pkg; this.uid = uid; nonLocalizedLabel = pkg.uppercase()
                }
            })
        }
        NetworkStatsShadows.add(TYPE_MOBILE, 10101, 1, 2 * mb, mb, now)
        NetworkStatsShadows.add(TYPE_MOBILE, 10102, 1, mb, 0, now)
        NetworkStatsShadows.add(TYPE_MOBILE, 10103, 2, 5 * mb, 0, now)
        NetworkStatsShadows.add(TYPE_WIFI, 10102, 1, 8 * mb, 0, now)
        NetworkStatsShadows.add(TYPE_WIFI, 10101, 1, 2 * mb, 0, now)
    }

    private fun waitForLoad(fragment: MainFragment) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 10_000
        do {
            looper.idle()
            Thread.sleep(20)
        } while (!fragment.loadJob.isCompleted && System.currentTimeMillis() < end)
        looper.idle()
    }

    private fun start(): Pair<MainActivity, MainFragment> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainerMain) as MainFragment
        waitForLoad(fragment)
        return activity to fragment
    }

    private fun rows(fragment: MainFragment) = fragment.filteredApps.map { it.appName to it.totalData }

    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun select(activity: MainActivity, fragment: MainFragment, item: Int) {
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigationMain).selectedItemId = item
        waitForLoad(fragment)
    }

    @Test
    fun eachTabShowsTodaysTotalAndItsAppsLargestFirst() {
        val (activity, fragment) = start()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.withoutPlanLayout).visibility)
        assertEquals(ByteFormat.format(2, 4 * mb),
            text(activity, R.id.textViewNetworkNoPlan) + text(activity, R.id.textViewNetworkNoPlanMB))
        assertEquals(listOf("COM.A" to 3 * mb, "COM.B" to mb), rows(fragment))
        assertEquals(listOf(75, 25), fragment.filteredApps.map { it.progress })

        select(activity, fragment, R.id.ivRoamingBottom)
        assertEquals(ByteFormat.format(2, 5 * mb),
            text(activity, R.id.textViewNetworkNoPlan) + text(activity, R.id.textViewNetworkNoPlanMB))
        assertEquals(listOf("COM.C" to 5 * mb), rows(fragment))

        select(activity, fragment, R.id.ivWifiBottom)
        assertEquals(listOf("COM.B" to 8 * mb, "COM.A" to 2 * mb), rows(fragment))
        assertEquals(3, app.getSharedPreferences("user_selected_plan", Context.MODE_PRIVATE)
            .getInt("TEMP_PLAN_TYPE", 0))

        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewMain)
        assertEquals(View.VISIBLE, list.visibility)
        list.measure(0, 0)
        list.layout(0, 0, 480, 800)
        assertEquals("COM.B", (list.getChildAt(0).findViewById<TextView>(R.id.rvAppName)).text.toString())
        list.getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val top = activity.supportFragmentManager.fragments.last() as SingleAppUsageFragment
        assertEquals("com.b", top.packageName)
    }

    @Test
    fun planCardShowsUsedLimitAndRemainingOrExceeded() {
        fun plan(file: String, limit: Double, unit: Int) = app.getSharedPreferences(file, Context.MODE_PRIVATE)
            .edit().putBoolean("IS_SHARED_PREF_EXIST", true).putInt("Spinner_Data_MB_GB", unit)
            .putLong("Data_Limit", java.lang.Double.doubleToRawLongBits(limit)).commit()
        plan("com.example.myapp4", 1.0, 0)
        plan("com.example.myappFile2", 2.0, 1)
        val (activity, fragment) = start()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.withPlanLayout).visibility)
        assertEquals(ByteFormat.format(2, 4 * mb), text(activity, R.id.textViewUsageUsedPlan))
        assertEquals("/ 1.00 GB used", text(activity, R.id.textViewPlan))
        assertEquals(ByteFormat.format(2, 1024 * mb - 4 * mb) + " remaining", text(activity, R.id.textViewRemainingPlan))
        assertEquals(0, activity.findViewById<ProgressBar>(R.id.progressBarPlan).progress)

        select(activity, fragment, R.id.ivRoamingBottom)
        assertEquals("Data limit exceeded", text(activity, R.id.textViewRemainingPlan))
        assertEquals(100, activity.findViewById<ProgressBar>(R.id.progressBarPlan).progress)
    }

    @Test
    fun eachMenuItemOpensItsScreenOrIntent() {
        ShadowTrafficStats.setTotalRxPackets(1000)
        val (activity, _) = start()
        val menu = activity.findViewById<Toolbar>(R.id.toolbarMainFragment).menu
        fun tap(id: Int) {
            assertTrue(menu.findItem(id).isVisible && menu.performIdentifierAction(id, 0))
            shadowOf(Looper.getMainLooper()).idle()
        }
        tap(R.id.addWidgetMain)
        assertTrue(ShadowDialog.getLatestDialog() is WidgetDialog)
        ShadowDialog.getLatestDialog().dismiss()
        for ((id, type) in mapOf(R.id.menuDataPlanMain to DataPlansListFragment::class.java,
                R.id.floatingWindowMain to FloatingWindowFragment::class.java,
                R.id.menuUsageHistoryMain to UsageHistoryFragment::class.java,
                R.id.menuSettingsMain to SettingsFragment::class.java,
                R.id.menuAboutMain to AboutFragment::class.java)) {
            tap(id)
            val top = activity.supportFragmentManager.fragments.last()
            assertTrue(top.javaClass == type && top.isResumed)
            activity.onBackPressed()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(MainFragment::class.java, activity.supportFragmentManager.fragments.last().javaClass)
        }
        val store = "https://play.google.com/store/apps/details?id=oh.mypackage.hasnoname"
        tap(R.id.menuRemoveAds)
        assertEquals(store, shadowOf(activity).nextStartedActivity.dataString)
        tap(R.id.menuOurApps)
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        tap(R.id.menuShareMain)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(store, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            .getStringExtra(Intent.EXTRA_TEXT))
    }
}
