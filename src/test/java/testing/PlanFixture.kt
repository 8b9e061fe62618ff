/*
 * Brings a test to a known start, then builds its data. reset() clears the static PlanState flags
 * and the cached AppsDatabase, which otherwise carry over between tests in one JVM. The other
 * helpers install packages, write a saved plan into a preferences file and mark apps as zero-rated
 * through the database.
 */
package testing

import android.Manifest
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import app.ui.AppsDatabase
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import plan.PlanState

/** The device's and the user's part in tests: a fresh process, installed apps, a saved plan. */
object PlanFixture {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    const val DAY = 86_400_000L

    fun reset() {
        PlanState.currentNetwork = 0
        PlanState.refreshPending = false
        PlanState.limitLevel = 0
        PlanState.speedIndicatorOn = false
        PlanState.changedPackagesSequence = 0
        ReflectionHelpers.setStaticField(AppsDatabase::class.java, "appsDatabase", null)
    }

    fun install(context: Context, pkg: String, uid: Int, internet: Boolean = true) {
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            // Without internet access, the package requests no permissions at all.
            requestedPermissions = if (internet) arrayOf(Manifest.permission.INTERNET) else arrayOf()
            applicationInfo = ApplicationInfo().apply { packageName = pkg; this.uid = uid; name = pkg }
        })
        // Makes the uid resolve to pkg as its name.
        shadowOf(context.packageManager).setNameForUid(uid, pkg)
    }

    /** As CreateDataPlan saves it: one-off from start to end, or a custom cycle from start. */
    fun savePlan(context: Context, file: String, limit: Double, start: Long, end: Long = 0,
                 cycleDays: Int = 0, mb: Boolean = false) {
        // The limit is stored as a Double's raw bits in a Long; a limit of 0 or below gives
        // Is_Limited false. cycleDays above 0 makes the plan recurring from start, and mb picks
        // unit 1 over 0. For example, limit 2.0 with mb true and no cycle saves a one-off 2 MB
        // plan from start, with End_Date 0.
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit()
            .putBoolean("SWITCH_IS_RECURRING", cycleDays > 0)
            .putInt("Recurring_Type", 3)
            .putLong("Custom_Date", start)
            .putInt("Cycle_Duration", cycleDays)
            .putLong("Start_Date", start)
            .putLong("End_Date", end)
            .putBoolean("Is_Limited", limit > 0)
            .putLong("Data_Limit", limit.toRawBits())
            .putInt("Spinner_Data_MB_GB", if (mb) 1 else 0)
            .putString("IS_SHARED_PREF_EXIST", "To check if shared pref exist")
            .commit()
    }

    fun zeroRate(context: Context, planType: Int, vararg apps: String) {
        val db = AppsDatabase.getInstance(context)
        // The listed package names go to the database together with the column that belongs to
        // planType.
        db.query(7, 0, db.getZeroRatedColumn(planType), arrayListOf(*apps))
    }
}
