/*
 * Helpers for screen tests that set up the device and drive the main looper. A test calls grant()
 * first: it clears the cached AppsDatabase, installs the NetworkStatsShadows service with no
 * buckets and grants usage access, exact alarms and notifications. The test then installs apps and
 * builds the screen, through openFromMenu or its own controller. Waiting and reading go through
 * the main looper's shadow and through texts(), which returns the visible text of a view tree.
 */
package testing

import android.Manifest
import android.app.AppOpsManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.Process
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.ui.AppsDatabase
import oh.mypackage.hasnoname.MainActivity
import oh.mypackage.hasnoname.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.util.ReflectionHelpers

/** The device's side of the screen tests. */
object Host {
    /**
     * A getter, so each access returns the current test's application rather than one captured at
     * first use.
     */
    val app get() = RuntimeEnvironment.getApplication()

    /** Grants what the permission screen asks for and registers NetworkStatsManager. */
    fun grant() {
        // One database per test application.
        ReflectionHelpers.setStaticField(AppsDatabase::class.java, "appsDatabase", null)
        // This also empties any buckets added before it.
        NetworkStatsShadows.install(app)
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /** Starts the main window and taps the item of its toolbar menu. */
    fun openFromMenu(item: Int): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<Toolbar>(R.id.toolbarMainFragment).menu.performIdentifierAction(item, 0)
        idle()
        return activity
    }

    /** Runs the main looper until done() or 10 s. */
    fun waitFor(done: () -> Boolean) {
        // nanoTime does not jump with the wall clock, and 10,000,000,000 ns is the 10 s timeout.
        // done() is checked before the first idle, so a condition that already holds costs no
        // sleep.
        val end = System.nanoTime() + 10_000_000_000L
        while (!done() && System.nanoTime() < end) {
            idle()
            Thread.sleep(20)
        }
        idle()
    }

    /** An installed app that asks for internet access, labelled by the last part of its name. */
    fun install(pkg: String, uid: Int) {
        val info = PackageInfo().apply {
            packageName = pkg
            versionName = "2.1"
            requestedPermissions = arrayOf(Manifest.permission.INTERNET)
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg
                this.uid = uid
                // A package named a.b.notes is labelled "notes".
                nonLocalizedLabel = pkg.substringAfterLast('.')
            }
        }
        shadowOf(app.packageManager).installPackage(info)
        // Maps the uid back to the package, so lookups by uid find it.
        shadowOf(app.packageManager).setPackagesForUid(uid, pkg)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The visible texts under view, one per line. */
    fun texts(view: View): String = when {
        view.visibility != View.VISIBLE -> ""
        view is ViewGroup -> (0 until view.childCount).joinToString("") { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotEmpty() -> "${view.text}\n"
        else -> ""
    }
}
