/*
 * Robolectric tests of the main screen, fed by NetworkStatsShadows. setUp installs three packages
 * that request internet access and seeds today's mobile, roaming and Wi-Fi buckets for them.
 * start() builds MainActivity and waits until the app list is shown, and each test then reads the
 * screen's texts, progress bars and the fragment's filteredApps. Tabs are switched through the
 * bottom navigation, and select() waits for loadJob to complete before anything is asserted.
 * PlanState is static and shared by every test in the JVM, so setUp puts currentNetwork back to 0
 * and the test that changes it restores it at its end.
 */
package oh.mypackage.hasnoname

import android.content.Context
import android.content.Intent
import android.content.pm.*
import android.net.ConnectivityManager.TYPE_MOBILE
import android.net.ConnectivityManager.TYPE_WIFI
import android.os.Looper
import android.view.View
import android.widget.*
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.ui.*
import com.google.android.material.bottomnavigation.BottomNavigationView
import format.ByteFormat.format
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
    /**
     * One megabyte is 1024 × 1024 = 1,048,576 bytes, the unit all seeded buckets and expected
     * totals are written in.
     */
    private val mb = 1024L * 1024
    /**
     * Every bucket is stamped with this one instant, taken when the test instance is built, so
     * they all fall on the same day.
     */
    private val now = System.currentTimeMillis()
    /**
     * Idling this shadow of the main looper runs whatever work the app has posted to the main
     * thread.
     */
    private val looper = shadowOf(Looper.getMainLooper())
    private lateinit var activity: MainActivity
    private lateinit var fragment: MainFragment

    @Before
    fun setUp() {
        // This must come before the add calls below, since install empties the bucket list that
        // add fills.
        NetworkStatsShadows.install(app)
        PlanState.currentNetwork = 0
        // Clears the cached AppsDatabase so this test's application does not reuse one built for
        // an earlier test.
        ReflectionHelpers.setStaticField(AppsDatabase::class.java, "appsDatabase", null)
        for ((pkg, uid) in listOf("com.a" to 10101, "com.b" to 10102, "com.c" to 10103)) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg
                requestedPermissions = arrayOf(android.Manifest.permission.INTERNET)
                applicationInfo = ApplicationInfo().apply {
                    // The uppercase label is what the rows show, so "com.a" appears as "COM.A".
                    packageName = pkg; this.uid = uid; nonLocalizedLabel = pkg.uppercase()
                }
            })
        }
        // type, uid, roaming (1 no, 2 yes), rx, tx; uid -5 is tethering
        NetworkStatsShadows.add(TYPE_MOBILE, 10101, 1, 2 * mb, mb, now)
        // Mobile without roaming: com.a has 2 + 1 = 3 MB and com.b has 1 MB, 4 MB in all, which is
        // the first tab's total.
        NetworkStatsShadows.add(TYPE_MOBILE, 10102, 1, mb, 0, now)
        // The roaming rows, com.c with 5 MB and tethering with 2 MB, make the roaming tab's 7 MB.
        NetworkStatsShadows.add(TYPE_MOBILE, 10103, 2, 5 * mb, 0, now)
        NetworkStatsShadows.add(TYPE_MOBILE, -5, 2, 2 * mb, 0, now)
        // Wi-Fi: com.b has 8 MB, com.a has 2 MB and com.c has only 100 bytes.
        NetworkStatsShadows.add(TYPE_WIFI, 10102, 1, 8 * mb, 0, now)
        NetworkStatsShadows.add(TYPE_WIFI, 10101, 1, 2 * mb, 0, now)
        NetworkStatsShadows.add(TYPE_WIFI, 10103, 1, 100, 0, now)
    }

    /**
     * Runs the main looper every 20 ms until done() holds or 10 s pass. On timeout it returns
     * quietly, so the next assertion is what fails. The body runs once before done() is first
     * checked, and the final idle runs whatever the last check left queued.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        do { looper.idle(); Thread.sleep(20) } while (!done() && System.currentTimeMillis() < end)
        looper.idle()
    }

    private fun start(): org.robolectric.android.controller.ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        // Assumes MainFragment is the first fragment the activity adds.
        fragment = activity.supportFragmentManager.fragments[0] as MainFragment
        // Waits until the app list is shown before the tests read rows or texts.
        waitFor { activity.findViewById<View>(R.id.recyclerViewMain).isShown }
        return controller
    }

    private fun rows() = fragment.filteredApps.map { it.appName to it.totalData }
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    /**
     * Today's total is split over two text views; joined, they match format(2, bytes).
     */
    private fun today() = text(R.id.textViewNetworkNoPlan) + text(R.id.textViewNetworkNoPlanMB)
    private fun progress() = activity.findViewById<ProgressBar>(R.id.progressBarPlan).progress

    private fun select(item: Int) {
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigationMain).selectedItemId = item
        // Asserts only after loadJob has completed, so the rows and texts read next belong to the
        // tab just selected.
        waitFor { fragment.loadJob.isCompleted }
    }

    @Test
    fun eachTabShowsTodaysTotalAndItsAppsLargestFirst() {
        start()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.withoutPlanLayout).visibility)
        assertEquals(format(2, 4 * mb), today())
        assertEquals(listOf("COM.A" to 3 * mb, "COM.B" to mb), rows())
        // Each row's progress is its share of the tab: 3 of 4 MB is 75, and 1 of 4 MB is 25.
        assertEquals(listOf(75, 25), fragment.filteredApps.map { it.progress })
        select(R.id.ivRoamingBottom)
        assertEquals(format(2, 7 * mb), today())
        // Tethering traffic, uid -5, is listed under the uid_tethering string instead of a package
        // label.
        assertEquals(listOf("COM.C" to 5 * mb, app.getString(R.string.uid_tethering) to 2 * mb), rows())
        select(R.id.ivWifiBottom) // 100 bytes of com.c count as none
        assertEquals(listOf("COM.B" to 8 * mb, "COM.A" to 2 * mb), rows())
        // Choosing the Wi-Fi tab is saved as plan type 3 in user_selected_plan.
        assertEquals(3, app.getSharedPreferences("user_selected_plan", 0).getInt("TEMP_PLAN_TYPE", 0))

        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewMain)
        // The RecyclerView creates no child views until it is measured and laid out at a real
        // size. The 480 by 800 layout binds the first rows, so getChildAt(0) exists.
        list.measure(0, 0)
        list.layout(0, 0, 480, 800)
        assertEquals("COM.B", list.getChildAt(0).findViewById<TextView>(R.id.rvAppName).text.toString())
        // Tapping a row opens SingleAppUsageFragment on top, for that row's package.
        list.getChildAt(0).performClick()
        looper.idle()
        assertEquals("com.b", (activity.supportFragmentManager.fragments.last() as SingleAppUsageFragment).packageName)
    }

    @Test
    fun planCardShowsUsedLimitAndRemainingOrExceeded() {
        // SharedPreferences keeps no doubles, so the limit is stored as the raw bits of a Double
        // in a Long. Unit 0 is GB, as the 1.0 limit showing "1.00 GB" proves.
        fun plan(file: String, limit: Double, unit: Int) = app.getSharedPreferences(file, 0).edit()
            .putBoolean("IS_SHARED_PREF_EXIST", true).putInt("Spinner_Data_MB_GB", unit)
            .putLong("Data_Limit", java.lang.Double.doubleToRawLongBits(limit)).commit()
        plan("com.example.myapp4", 1.0, 0)
        plan("com.example.myappFile2", 2.0, 1)
        start()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.withPlanLayout).visibility)
        assertEquals(format(2, 4 * mb), text(R.id.textViewUsageUsedPlan))
        assertEquals("/ 1.00 GB used", text(R.id.textViewPlan))
        // Mobile use is 4 MB of the 1 GB limit, which leaves 1024 − 4 = 1020 MB.
        assertEquals(format(2, 1020 * mb) + " remaining", text(R.id.textViewRemainingPlan))
        select(R.id.ivRoamingBottom)
        // Roaming use of 7 MB exceeds the 2.0 limit saved with unit 1, so the text turns to the
        // exceeded message and the bar is capped at 100.
        assertEquals("Data limit exceeded", text(R.id.textViewRemainingPlan))
        assertEquals(100, progress())
    }

    @Test
    fun trackedNetworkShowsTheServiceFiguresAndKeepsRefreshingUntilPaused() {
        // Sets up a tracked network of type 3, with a plan running from a minute ago to a minute
        // ahead and 10 of 20 MB used.
        PlanState.apply {
            currentNetwork = 3; refreshPending = false; planEnabled = true; autoRenew = false
            planStart = now - 60_000; planEnd = now + 60_000; planLimit = 20 * mb; usedBytes = 10 * mb
        }
        // Opens on plan type 3, the type the Wi-Fi tab saves.
        app.getSharedPreferences("user_selected_plan", 0).edit().putInt("TEMP_PLAN_TYPE", 3).commit()
        val controller = start()
        assertEquals(format(2, 10 * mb), text(R.id.textViewUsageUsedPlan))
        // 10 MB used of 20 MB is 50 percent.
        assertEquals(50, progress())
        // The rows are the Wi-Fi split: com.b's 8 MB and com.a's 2 MB give 80 and 20.
        assertEquals(listOf(80, 20), fragment.filteredApps.map { it.progress })
        // On a tracked network the load keeps running to refresh the figures instead of
        // completing.
        assertTrue(fragment.loadJob.isActive)
        // Pausing the activity must cancel the load, not let it finish.
        controller.pause()
        waitFor { fragment.loadJob.isCompleted }
        assertTrue(fragment.loadJob.isCancelled)
        // PlanState outlives the test, so the network is set back for the tests that follow.
        PlanState.currentNetwork = 0
    }

    @Test
    fun eachMenuItemOpensItsScreenOrIntent() {
        ShadowTrafficStats.setTotalRxPackets(1000)
        start()
        val menu = activity.findViewById<Toolbar>(R.id.toolbarMainFragment).menu
        fun tap(id: Int) {
            // Asserts that the item is visible and that the menu handled it; the idle then runs
            // what the tap posted.
            assertTrue(menu.findItem(id).isVisible && menu.performIdentifierAction(id, 0))
            looper.idle()
        }
        tap(R.id.addWidgetMain)
        // The widget item shows a WidgetDialog rather than a new screen.
        assertTrue(ShadowDialog.getLatestDialog() is WidgetDialog)
        // Each of these items must open its fragment on top, resumed, and back must return to
        // MainFragment before the next item is tried.
        for ((id, type) in mapOf(R.id.menuDataPlanMain to DataPlansListFragment::class.java,
                R.id.floatingWindowMain to FloatingWindowFragment::class.java,
                R.id.menuUsageHistoryMain to UsageHistoryFragment::class.java,
                R.id.menuSettingsMain to SettingsFragment::class.java,
                R.id.menuAboutMain to AboutFragment::class.java)) {
            tap(id)
            val top = activity.supportFragmentManager.fragments.last()
            assertTrue(top.javaClass == type && top.isResumed)
            activity.onBackPressed()
            looper.idle()
            assertTrue(activity.supportFragmentManager.fragments.last() is MainFragment)
        }
        // The Play Store page for this package, which remove-ads opens and share puts in its text.
        val store = "https://play.google.com/store/apps/details?id=oh.mypackage.hasnoname"
        tap(R.id.menuRemoveAds)
        assertEquals(store, shadowOf(activity).nextStartedActivity.dataString)
        tap(R.id.menuOurApps)
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        tap(R.id.menuShareMain)
        // Share starts a chooser, and the text to share travels in the Intent stored under
        // EXTRA_INTENT. The two-argument getParcelableExtra needs API 33 or later.
        assertEquals(store, shadowOf(activity).nextStartedActivity
            .getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun recreatedOverAnOpenScreenItShowsTheMainScreenAgain() {
        val controller = start()
        activity.findViewById<Toolbar>(R.id.toolbarMainFragment).menu.performIdentifierAction(R.id.menuSettingsMain, 0)
        looper.idle()
        // Recreating the activity with Settings open must bring MainFragment back into the
        // container without starting any other activity.
        val recreated = controller.recreate().get()
        looper.idle()
        assertNull(shadowOf(recreated).nextStartedActivity)
        assertTrue(recreated.supportFragmentManager.findFragmentById(R.id.fragmentContainerMain) is MainFragment)
    }
}
