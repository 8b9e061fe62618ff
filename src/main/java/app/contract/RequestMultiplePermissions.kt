/*
 * Builds a permission-request Intent for an array of permission names and maps the returned grant
 * results to a name-to-granted map. getSynchronousResult answers without a request when the array
 * is empty or every permission is already granted, and returns null otherwise. parseResult gives
 * an empty map for a non-OK code, a null Intent or a missing extra.
 */
package app.contract

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import java.io.Serializable

class RequestMultiplePermissions :
    ActivityResultContract<Array<String>, Map<String, Boolean>>() {

    override fun createIntent(context: ComponentActivity, input: Array<String>): Intent {
        return Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
            .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input)
    }

    override fun getSynchronousResult(
        context: ComponentActivity, input: Array<String>,
    ): ContractResult<Map<String, Boolean>>? {

        // An empty request yields an empty map at once.
        if (input.size == 0) {
            return ContractResult<Map<String, Boolean>>(emptyMap<String, Boolean>() as Serializable)
        }

        var allGranted = true
        // Stops at the first permission not granted, since one denial already rules out an
        // immediate result.
        for (permission in input) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false
                break
            }
        }

        if (allGranted) {
            // sized like a map built from the permission array, never below 16
            val statuses = LinkedHashMap<String, Boolean>((input.size / 0.75f + 1f).toInt().coerceAtLeast(16))
            for (permission in input) {
                statuses[permission] = true
            }
            return ContractResult<Map<String, Boolean>>(statuses)
        }

        return null
    }

    override fun parseResult(intent: Intent?, resultCode: Int): Map<String, Boolean> {
        if (resultCode != Activity.RESULT_OK) {
            return emptyMap()
        }
        if (intent == null) {
            return emptyMap()
        }

        val permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS")
        val grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS")
        if (grantResults == null || permissions == null) {
            return emptyMap()
        }

        val grantState = grantResults.asList().map { it == PackageManager.PERMISSION_GRANTED }
        // Names and grant flags pair by index; zip stops at the shorter list, so extra names or
        // results are dropped, and for a repeated name toMap keeps the last flag.
        return permissions.asList()
            .filterNotNull()
            .zip(grantState)
            .toMap()
    }
}
