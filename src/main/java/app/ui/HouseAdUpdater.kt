/*
 * start builds a new IO scope and a new NativeAdDetails on every call and hands them to
 * HouseAdCheck. The isChecking guard in HouseAdCheck, not the started flag, keeps a second call
 * from overlapping a running check. Both flags sit in the companion and are shared by all
 * instances.
 */
package app.ui

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * Starts the house-ad update (HouseAdCheck) when the service sees a network come up.
 */
class HouseAdUpdater(private val context: Context) {

    companion object {
        /** Set by start(); the service starts the update once per process. */
        @Volatile
        var started: Boolean = false

        /** Set while a NativeAdMedium loads the stored house ad; the load clears it. */
        @Volatile
        var storedAdLoading: Boolean = false
    }

    fun start() {
        started = true
        HouseAdCheck(CoroutineScope(Dispatchers.IO), NativeAdDetails(context))()
    }
}
