/*
 * Stores the host activity as listener between onAttach and onDetach. The toolbar's navigation
 * click goes to FragmentClickListener with code 0 and this fragment. The version line is formatted
 * from the installed package's versionName.
 */
package app.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import oh.mypackage.hasnoname.R

/**
 * "About" screen: the app's name and version under a toolbar whose back closes the screen.
 */
class AboutFragment : Fragment() {
    @JvmField var listener: UsageCallback? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement UsageCallback, or the cast throws ClassCastException.
        listener = context as UsageCallback
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_about, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<Toolbar>(R.id.toolbarAbout).setNavigationOnClickListener(FragmentClickListener(0, this))
        val context = requireContext()
        // Looks up the app's own package, which is installed while the app runs; flags 0 ask for
        // no extra fields.
        val versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        view.findViewById<TextView>(R.id.textViewAboutVersion).text = getString(R.string.about_version, versionName)
    }

    override fun onDetach() {
        // Cleared before super.onDetach, so the fragment keeps no reference to the activity once
        // it is detached.
        listener = null
        super.onDetach()
    }
}
