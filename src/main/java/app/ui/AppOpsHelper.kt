/*
 * A single static helper for the usage-stats op, callable from Java as AppOpsHelper.checkOp.
 */
package app.ui

import android.app.AppOpsManager
import android.os.Build
import androidx.annotation.RequiresApi

/**
 * Usage-access check for API 29 and later, where checkOpNoThrow is deprecated.
 */
object AppOpsHelper {
    /** Returns the app-op mode of usage access for the given uid and package. */
    @JvmStatic
    @RequiresApi(Build.VERSION_CODES.Q)
    fun checkOp(appOps: AppOpsManager, uid: Int, pkg: String): Int {
        // Returns a mode such as MODE_ALLOWED; where the check fails it returns MODE_ERRORED
        // instead of throwing.
        return appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, pkg)
    }
}
