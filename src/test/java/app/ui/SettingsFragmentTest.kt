/*
 * Robolectric tests of the settings screen and the about screen, both reached through
 * MainActivity's toolbar menu. openSettings clears static state earlier tests leave behind: the
 * database singleton, AppCompat's list of activities, and PlanState.currentNetwork. It then waits
 * for the main fragment's first load, so the database exists, and opens settings. Each test works
 * that view's spinners, switches and buttons, then checks shared preferences, PlanState, started
 * intents, dialogs and toasts. Work the screen hands to other threads is waited for by sleeping
 * and idling the main looper in turns.
 */
package app.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import oh.mypackage.hasnoname.*
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.*
import plan.PlanState
import testing.NetworkStatsShadows

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NetworkStatsShadows.Manager::class, NetworkStatsShadows.Stats::class])
class SettingsFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())
    /**
     * The same preferences file the app writes; mode 0 is private.
     */
    private val prefs = app.getSharedPreferences("settings_shared_preferences_file", 0)
    private lateinit var activity: MainActivity
    private lateinit var view: View

    @Before
    fun openSettings() {
        NetworkStatsShadows.install(app)
        PlanState.currentNetwork = 0
        ShadowTrafficStats.setTotalRxPackets(1000)
        // Clearing the singleton field makes this test's code build its own database instead of
        // reusing one tied to an earlier test.
        org.robolectric.util.ReflectionHelpers.setStaticField(AppsDatabase::class.java, "appsDatabase", null)
        // A night-mode change recreates every activity AppCompat knows of: forget earlier tests' ones.
        org.robolectric.util.ReflectionHelpers.getStaticField<MutableCollection<*>>(
            AppCompatDelegate::class.java, "sActivityDelegates").clear()
        // setup() runs create, start and resume and makes the activity visible.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The main screen's first load creates the app database.
        while (!(activity.supportFragmentManager.fragments[0] as MainFragment).loadJob.isCompleted) {
            // The sleep gives the background load time; idling runs what it posts back to the main
            // thread.
            Thread.sleep(20); looper.idle()
        }
        // Most tests act on this settings view.
        view = open(R.id.menuSettingsMain)
    }

    private fun open(item: Int): View {
        // performIdentifierAction goes through the same path as a tap on that menu item.
        activity.findViewById<Toolbar>(R.id.toolbarMainFragment).menu.performIdentifierAction(item, 0)
        looper.idle()
        // The screen just opened is the last fragment added.
        return activity.supportFragmentManager.fragments.last().requireView()
    }

    private fun select(spinner: Int, position: Int) {
        view.findViewById<Spinner>(spinner).setSelection(position)
        // Runs whatever the new selection posted, so its effects can be asserted.
        looper.idle()
    }

    private fun click(id: Int) = view.findViewById<View>(id).performClick()

    @Test
    fun spinnersStoreAndApplyThemeAndNotificationPlan() {
        select(R.id.spnrTheme1, 1)
        // Position 1 is stored as 1 and turns night mode on.
        assertEquals(1, prefs.getInt("SETTINGS_THEME", 0))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        prefs.edit().putInt("SETTINGS_THEME", 0).commit()
        // Creating AskPermissions applies the stored theme, here 0, which is follow-system.
        Robolectric.buildActivity(AskPermissions::class.java).create()
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())

        // Cleared first, so a true seen later can only come from the spinner.
        PlanState.refreshPending = false
        select(R.id.spnrPlanNotification1, 1)
        assertEquals(1, prefs.getInt("NOTIFICATION_PLAN", 0))
        assertEquals(1, PlanState.notificationPlan)
        // With network 0 a plan change does not ask for a recount.
        assertFalse(PlanState.refreshPending)
        // Offline after a mobile plan: the service is asked to recount.
        PlanState.currentNetwork = 4
        PlanState.lastNetwork = 2
        select(R.id.spnrPlanNotification1, 0)
        assertEquals(0, PlanState.notificationPlan)
        assertTrue(PlanState.refreshPending)
    }

    @Test
    fun switchesAndBatteryButton() {
        // The service starts off the main thread, so its intent is polled for up to 250 × 20 ms =
        // 5 s.
        click(R.id.switchSpeedIndicator)
        var started: Intent? = null
        repeat(250) { if (started == null) { Thread.sleep(20); looper.idle(); started = shadowOf(app).nextStartedService } }
        assertEquals(MyForegroundService::class.java.name, started!!.component!!.className)
        // The default of true means a false can only come from a stored value.
        assertFalse(prefs.getBoolean("SPEED_INDICATOR_ON", true))

        click(R.id.switchCrashReports)
        assertFalse(prefs.getBoolean("CRASH_ENABLED", true))
        // The switch also turns Crashlytics collection off right away.
        assertFalse(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled)

        click(R.id.btnIgnoreBattery)
        assertEquals(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
            shadowOf(activity).nextStartedActivity.action)
        // From here startActivity fails when nothing can handle the intent, so the second tap has
        // no settings screen to open and falls back to a toast.
        shadowOf(app).checkActivities(true)
        click(R.id.btnIgnoreBattery)
        assertEquals(app.getString(R.string.ignore_battery_optimization), ShadowToast.getTextOfLatestToast())

        // Leaving right after a tap: the storing thread is held until the screen is gone.
        synchronized(org.robolectric.util.ReflectionHelpers.getField<Any>(prefs, "mLock")) {
            // Holding the preferences lock blocks the background store, so the screen is left
            // before the value can be written.
            click(R.id.switchSpeedIndicator)
            activity.onBackPressed()
            looper.idle()
        }
        // Polls up to 5 s for the store that runs once the lock is released.
        repeat(250) { if (!prefs.getBoolean("SPEED_INDICATOR_ON", false)) Thread.sleep(20) }
        assertTrue(prefs.getBoolean("SPEED_INDICATOR_ON", false))
    }

    @Test
    fun refreshOkDeletesTheDatabaseAndRestarts() {
        // The app database file that OK must delete.
        val db = app.getDatabasePath("apps_list.db")
        // Opens the refresh dialog and presses the given button.
        fun answer(button: Int) {
            click(R.id.btnRefreshApps)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            looper.idle()
        }
        answer(AlertDialog.BUTTON_NEGATIVE)
        // Cancel keeps both the database and the activity.
        assertTrue(db.exists() && !activity.isFinishing)

        answer(AlertDialog.BUTTON_POSITIVE)
        assertFalse(db.exists())
        // OK restarts through AskPermissions and finishes the current activity.
        val restart = shadowOf(activity).nextStartedActivity
        assertEquals(AskPermissions::class.java.name, restart.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun settingsAndAboutCloseThroughTheirToolbarBack() {
        // The toolbar's navigation button is its first ImageButton child; pressing it must bring
        // MainFragment back on top.
        fun back(toolbar: Toolbar) {
            (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
            looper.idle()
            assertTrue(activity.supportFragmentManager.fragments.last() is MainFragment)
        }
        back(view.findViewById(R.id.toolbarSettings))
        val about = open(R.id.menuAboutMain)
        assertTrue(activity.supportFragmentManager.fragments.last() is AboutFragment)
        back(about.findViewById(R.id.toolbarAbout))
    }
}
