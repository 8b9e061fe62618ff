/*
 * Closes the top screen through the host activity's UsageCallback. A host that does not implement
 * UsageCallback makes the click do nothing, just as a detached fragment does.
 */
package app.navigation

import android.view.View
import androidx.fragment.app.Fragment
import app.ui.UsageCallback

/**
 * Toolbar back of a screen that MainActivity pushes: asks the host to close the top screen. Every
 * type closes the same way; the caller passes 1.
 */
class NavigationClickListener(val type: Int, val fragment: Fragment) : View.OnClickListener {
    override fun onClick(view: View?) {
        // A fragment already detached has no host, and the click does nothing.
        (fragment.activity as? UsageCallback)?.closeTopScreen()
    }
}
