/*
 * Runs a suspending loop that measures speeds on the Default dispatcher and then shows them back
 * on the caller's context, repeating until the service reports itself inactive.
 */
package app.ui

import android.provider.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import oh.mypackage.hasnoname.FloatingSpeedService

// Refreshes the overlay's speed texts for as long as the service is active
class FloatingSpeedCoroutine(
    private val service: FloatingSpeedService
) {
    suspend operator fun invoke() {
        if (!FloatingSpeedService.isActive(service)) return

        withContext(Dispatchers.Default) {
            FloatingSpeedService.updateSpeeds(service)
        }

        while (true) {

            FloatingSpeedService.showSpeeds(service)

            // Losing overlay permission requests a stop; the loop ends only once isActive turns
            // false.
            if (!Settings.canDrawOverlays(service)) {
                service.stopSelf()
            }

            if (!FloatingSpeedService.isActive(service)) break

            withContext(Dispatchers.Default) {
                FloatingSpeedService.updateSpeeds(service)
            }
        }
    }
}
