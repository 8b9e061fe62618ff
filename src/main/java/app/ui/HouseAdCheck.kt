/*
 * Starts one NativeAdUpdateCheck on the IO dispatcher of the scope it is given, guarded by the
 * shared NativeAdDetails.isChecking flag. Invoking it while that flag is set does nothing.
 */
package app.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class HouseAdCheck(
    private val scope: CoroutineScope,
    private val adDetails: NativeAdDetails
) {

    operator fun invoke() {
        // Only one check runs at a time
        if (!NativeAdDetails.isChecking) {
            // Set before launching, so a second call during a running check does nothing. The
            // fetch clears it when done.
            NativeAdDetails.isChecking = true
            scope.launch(Dispatchers.IO) {
                NativeAdUpdateCheck(adDetails)()
            }
        }
    }
}
