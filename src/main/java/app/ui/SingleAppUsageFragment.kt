/*
 * Shows one app's network usage screen: it resolves a package name, or a numeric uid when no such
 * package exists, into a uid, fills in the app's details and drives a child UsageDetailsFragment
 * chart. onAttach stores the host as a UsageCallback. onCreateView inflates the layout and builds
 * the binding. onViewCreated resolves the uid, finds the child chart and calls loadAppInfo. The
 * first onResume of each view sets the chart's range from isToday, startTime, endTime and
 * selectedRange, then starts a load. onRangeChanged starts a new load whenever the chart's range
 * moves. Each new load waits until the previous job has been cancelled and has finished, so loads
 * run one after another.
 */
package app.ui

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import app.menu.MenuItemClickListener
import app.settings.SingleAppBinding
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import oh.mypackage.hasnoname.R
import oh.mypackage.hasnoname.UsageDetailsFragment
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

/**
 * Acts as the click listener for the settings row and as the child chart's ChartRangeListener, so
 * range changes made in the chart come back here.
 */
class SingleAppUsageFragment : Fragment(), View.OnClickListener, ChartRangeListener {
    /**
     * Set in onViewCreated. Its uid is what the chart and the uid label show.
     */
    lateinit var trafficCalculator: TrafficUsageCalculator
    /**
     * Holds either a package name or a decimal uid. In the uid fallback it is rewritten from the
     * parsed number, so "0123" becomes uid 123 and packageName "123".
     */
    var packageName: String = ""
    var totalText: String = ""
    var mobileText: String = ""
    var wifiText: String = ""

    /**
     * This is null from onDestroyView until the next onCreateView, which is why every use goes
     * through a safe call.
     */
    var binding: SingleAppBinding? = null
    var usageDetailsFragment: UsageDetailsFragment? = null
    /**
     * When true, onResume ignores startTime and endTime and uses the current local day instead.
     */
    var isToday: Boolean = false

    /**
     * These are epoch milliseconds. In the today case, endTime is the following local midnight.
     */
    var startTime: Long = 0L
    var endTime: Long = 0L
    var wifiUsage: Long = 0L
    var mobileUsage: Long = 0L

    /**
     * This flag is what makes onResume run its setup only once per view.
     */
    var isLoaded = false
    var selectedRange = 0 // 0=day, 1=week, 2=month

    /**
     * Updated from the chart through onPeriodChanged.
     */
    var showDetails = true

    /**
     * This is the host activity, cast to UsageCallback, and it is used to close this screen.
     */
    var listener: UsageCallback? = null

    /**
     * It starts as an empty, unstarted Job, so the first load's cancelAndJoin on it returns at
     * once.
     */
    var loadJob: Job = Job()

    /**
     * Holds the job that the newest load must wait for before it runs.
     */
    var previousJob: Job = Job()

    override fun onDestroyView() {
        // Cancels the running load, so no load goes on after the view and binding are released.
        loadJob.cancel(null)
        binding = null
        usageDetailsFragment = null
        listener = null
        // A view made again for this fragment gets its own setup in onResume.
        isLoaded = false
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // onDestroyView resets isLoaded, so this setup runs on the first resume of each view, not
        // on every return to the fragment.
        if (!isLoaded) {
            isLoaded = true

            usageDetailsFragment?.chartRangeListener = this
            usageDetailsFragment?.usageCalculator?.combineUsage = true
            // trafficCalculator is lateinit and is set in onViewCreated. Reading it before that
            // throws UninitializedPropertyAccessException.
            usageDetailsFragment?.usageCalculator?.uid = trafficCalculator.uid

            // Set start/end times based on mode
            val cal: Calendar
            // Example: at 15:30, startTime becomes 00:00 today and endTime 00:00 tomorrow. Adding
            // a calendar day instead of a fixed 24 hours keeps endTime on midnight across
            // daylight-saving changes.
            if (isToday) {
                cal = Calendar.getInstance().apply {
                    timeInMillis = System.currentTimeMillis()
                    set(Calendar.HOUR_OF_DAY, 0)
                    set(Calendar.MINUTE, 0)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }
                startTime = cal.timeInMillis

                cal.add(Calendar.DAY_OF_MONTH, 1)
                endTime = cal.timeInMillis

                usageDetailsFragment?.let { fragment ->
                    fragment.periodType = 0
                    fragment.setDayRange()
                }
            } else {
                usageDetailsFragment?.let { fragment ->
                    fragment.startTime = startTime
                    fragment.endTime = endTime
                    fragment.periodType = selectedRange

                    // Update labels based on selected range
                    when (selectedRange) {
                        // A selectedRange outside 0 to 2 updates no label, but periodType and the
                        // next button are still set.
                        0 -> fragment.updateDayLabel()
                        1 -> {
                            // This is endTime minus one day (86,400,000 ms). For a week whose end
                            // is the midnight after its last day, weekEndTime is the midnight that
                            // starts that last day. The Int product fits and widens to Long in the
                            // subtraction.
                            fragment.weekEndTime = endTime - (24 * 60 * 60 * 1000)
                            fragment.updateWeekLabel()
                        }

                        2 -> fragment.updateMonthLabel()
                    }
                    // This runs for every range, after the period and times are set.
                    fragment.updateNextButton()
                }
            }

            // Remember the running job and start a new one
            previousJob = loadJob
            // With UNDISPATCHED, the body runs on the calling thread until it first suspends;
            // after a suspension it resumes on Dispatchers.Default.
            loadJob = GlobalScope.launch(Dispatchers.Default, CoroutineStart.UNDISPATCHED) {
                // Let the previous load finish cancelling before this one runs
                withContext(NonCancellable) { previousJob.cancelAndJoin() }
                // This is reached only after the previous job has ended, and it receives this
                // fragment.
                UsageLoadCoroutine(this@SingleAppUsageFragment)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // onDestroyView dropped the host; a view made again without a new attach takes it back.
        listener = requireActivity() as UsageCallback
        // The toolbar menu and the navigation click are both routed back to this fragment.
        binding?.toolbar?.run {
            inflateMenu(R.menu.usage_history_activity_menu)
            setOnMenuItemClickListener(
                MenuItemClickListener(
                    this@SingleAppUsageFragment
                )
            )
            setNavigationOnClickListener(ClickActionListener(1, this@SingleAppUsageFragment))
        }

        // An IllegalStateException from requireActivity or requireContext once the fragment is
        // detached is swallowed. Everything after the failing call is then skipped.
        try {
            trafficCalculator =
                TrafficUsageCalculator(
                    requireActivity()
                )
            try {
                // Throws NameNotFoundException when no installed package has this name, which
                // sends control to the numeric-uid fallback.
                val applicationInfo =
                    requireActivity().packageManager.getApplicationInfo(
                        packageName,
                        PackageManager.GET_META_DATA
                    )
                trafficCalculator.uid = applicationInfo.uid
                binding?.packageNameText?.text = packageName
            } catch (e: PackageManager.NameNotFoundException) {
                // toInt throws NumberFormatException for text that is not a number, such as "abc".
                // That case is caught below and closes the screen.
                try {
                    trafficCalculator.uid = packageName.toInt()
                    packageName = trafficCalculator.uid.toString()
                    binding?.packageNameText?.text =
                        requireContext().resources.getString(R.string.unknown_package)
                } catch (e2: Exception) {
                    try {
                        Toast.makeText(
                            requireActivity().applicationContext,
                            "App Doesn't Exist",
                            Toast.LENGTH_SHORT
                        ).show()
                        // The host closes this screen, since nothing could be shown.
                        listener?.closeTopScreen()
                        // Returning here skips the child lookup and loadAppInfo.
                        // usageDetailsFragment stays null, so onResume then sets up no chart.
                        return
                    } catch (e3: IllegalStateException) {
                        return
                    } catch (e4: KotlinNullPointerException) {
                        return
                    }
                }
            }
            // The child is looked up by its container's id. The nullable cast gives null when no
            // fragment is there.
            usageDetailsFragment =
                childFragmentManager.findFragmentById(binding?.usageHistoryFragment!!.id) as UsageDetailsFragment?
            loadAppInfo()
            binding?.settingsRow?.setOnClickListener(this)
        } catch (e5: IllegalStateException) {
        } catch (e6: KotlinNullPointerException) {
        }
    }

    /**
     * Runs after the uid is resolved, because it shows trafficCalculator.uid. The icon, name and uid
     * are set before getPackageInfo, so they still show when that lookup fails.
     */
    private fun loadAppInfo() {
        try {
            // Icon and label are looked up by packageName, which in the fallback is the uid text.
            val appInfoProvider = AppInfoProvider(requireActivity())
            binding?.appIcon?.setImageDrawable(appInfoProvider.getIcon(packageName))
            binding?.appName?.text = appInfoProvider.getLabel(packageName)
            binding?.uidText?.text = trafficCalculator.uid.toString()

            val pkgInfo =
                requireActivity().packageManager.getPackageInfo(packageName, 0)
            binding?.versionText?.text = pkgInfo.versionName

            // A plain thread, not tied to the fragment's lifecycle, fetches the permissions off
            // the main thread. requireActivity and binding are checked again when it runs.
            thread {
                try {
                    // Each entry is followed by a newline, so ["A", "B"] becomes "A\nB\n".
                    var permissions = ""
                    // requestedPermissions lists what the app declares, whether or not it was
                    // granted.
                    val granted =
                        requireActivity().packageManager.getPackageInfo(
                            packageName,
                            PackageManager.GET_PERMISSIONS
                        ).requestedPermissions
                    // The array is null when the app declares no permissions. The label then keeps
                    // its layout text.
                    if (granted != null) {
                        for (perm in granted) {
                            permissions = permissions + perm + "\n"
                        }
                        // View updates must run on the UI thread. The safe call skips the update
                        // if the view was destroyed in the meantime.
                        requireActivity().runOnUiThread { binding?.tvPermissions?.text = permissions }
                    }
                } catch (e: IllegalStateException) {
                    // The screen was left before the thread ran; there is nothing to show.
                }
            }

            // Shows short weekday, full month name, day, 12-hour time with AM/PM, then the year.
            // English names are fixed; the time zone is the device default.
            val dateFormat: DateFormat =
                SimpleDateFormat("E, MMMM dd h:mm a y", Locale.ENGLISH)
            binding?.firstInstallText?.text =
                dateFormat.format(Date(pkgInfo.firstInstallTime))
            binding?.lastUpdateText?.text =
                dateFormat.format(Date(pkgInfo.lastUpdateTime))
        } catch (e: IllegalStateException) {
        } catch (e2: PackageManager.NameNotFoundException) {
            // Only a failed package lookup closes the screen. An IllegalStateException is dropped
            // without notifying the host.
            listener?.closeTopScreen()
        }
    }

    /**
     * Stores whether the chart now covers its whole period.
     */
    override fun onPeriodChanged(wholePeriod: Boolean) {
        showDetails = wholePeriod
    }

    /**
     * Restarts the load with the same wait-for-previous chain as onResume, without touching
     * isLoaded. Quick successive changes queue each job behind the one before it.
     */
    override fun onRangeChanged(start: Long, end: Long) {
        startTime = start
        endTime = end
        previousJob = loadJob
        loadJob = GlobalScope.launch(Dispatchers.Default, CoroutineStart.UNDISPATCHED) {
            // Let the previous load finish cancelling before this one runs
            withContext(NonCancellable) { previousJob.cancelAndJoin() }
            UsageLoadCoroutine(this@SingleAppUsageFragment)
        }
    }

    override fun onClick(view: View?) {
        try {
            // The settings row is the only view given this listener in the code here.
            if (view?.id == binding?.settingsRow?.id) {
                val intent =
                    Intent().apply {
                        action =
                            android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        addCategory(Intent.CATEGORY_DEFAULT)
                        // The "package:" URI is what the application-details settings screen
                        // expects, to pick which app to show.
                        data = Uri.parse("package:$packageName")
                        // NEW_TASK opens Settings in its own task. NO_HISTORY and
                        // EXCLUDE_FROM_RECENTS keep it off the back stack and out of recents.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                        addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                    }
                try {
                    startActivity(intent)
                } catch (e: Exception) {
                    try {
                        Toast.makeText(
                            requireActivity().applicationContext,
                            "Unable to Open Settings",
                            Toast.LENGTH_SHORT
                        ).show()
                    } catch (e2: IllegalStateException) {
                    }
                }
            }
        } catch (e3: IllegalStateException) {
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host activity does not implement UsageCallback.
        listener = context as UsageCallback
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        val rootView = inflater.inflate(R.layout.fragment_single_app_usage, container, false)
        // Some views are only checked for presence and are not kept. A missing id fails at once,
        // naming the resource.
        rootView.findViewById<ConstraintLayout>(R.id.CLInsideSingleHistory)
            ?: throw NullPointerException(
                "Missing required view with ID: ${
                    rootView.resources.getResourceName(
                        R.id.CLInsideSingleHistory
                    )
                }"
            )
        val settingsRow = rootView.findViewById<ConstraintLayout>(R.id.CLSettingsPage)
            ?: throw NullPointerException(
                "Missing required view with ID: ${
                    rootView.resources.getResourceName(
                        R.id.CLSettingsPage
                    )
                }"
            )
        rootView.findViewById<ScrollView>(R.id.NSVSingleHistory)
            ?: throw NullPointerException(
                "Missing required view with ID: ${
                    rootView.resources.getResourceName(
                        R.id.NSVSingleHistory
                    )
                }"
            )
        val usageHistoryFragment =
            rootView.findViewById<FragmentContainerView>(R.id.fragmentSingleHistory)
                ?: throw NullPointerException(
                    "Missing required view with ID: ${
                        rootView.resources.getResourceName(
                            R.id.fragmentSingleHistory
                        )
                    }"
                )
        val appIcon = rootView.findViewById<ImageView>(R.id.ivSingleAppIcon) ?: throw NullPointerException(
            "Missing required view with ID: ${
                rootView.resources.getResourceName(
                    R.id.ivSingleAppIcon
                )
            }"
        )
        val toolbar = rootView.findViewById<Toolbar>(R.id.toolbarSingleHistory) ?: throw NullPointerException(
            "Missing required view with ID: ${
                rootView.resources.getResourceName(
                    R.id.toolbarSingleHistory
                )
            }"
        )
        rootView.findViewById<TextView>(R.id.tvSingleAppFirstInstall)
            ?: throw NullPointerException(
                "Missing required view with ID: ${
                    rootView.resources.getResourceName(
                        R.id.tvSingleAppFirstInstall
                    )
                }"
            )
        val firstInstallText = rootView.findViewById<TextView>(R.id.tvSingleAppFirstInstallValue)
            ?: throw NullPointerException(
                "Missing required view with ID: ${
                    rootView.resources.getResourceName(
                        R.id.tvSingleAppFirstInstallValue
                    )
                }"
            )
        rootView.findViewById<TextView>(R.id.tvSingleAppLastUpdate)
            ?: throw NullPointerException(
                "Missing required view with ID: ${
                    rootView.resources.getResourceName(
                        R.id.tvSingleAppLastUpdate
                    )
                }"
            )
        val lastUpdateText = rootView.findViewById<TextView>(R.id.tvSingleAppLastUpdateValue)
            ?: throw NullPointerException(
                "Missing required view with ID: ${
                    rootView.resources.getResourceName(
                        R.id.tvSingleAppLastUpdateValue
                    )
                }"
            )
        val appName = rootView.findViewById<TextView>(R.id.tvSingleAppName) ?: throw NullPointerException(
            "Missing required view with ID: ${
                rootView.resources.getResourceName(
                    R.id.tvSingleAppName
                )
            }"
        )
        val packageNameText = rootView.findViewById<TextView>(R.id.tvSingleAppPackage)
            ?: throw NullPointerException(
                "Missing required view with ID: ${
                    rootView.resources.getResourceName(
                        R.id.tvSingleAppPackage
                    )
                }"
            )
        rootView.findViewById<TextView>(R.id.tvSingleAppPermissions)
            ?: throw NullPointerException(
                "Missing required view with ID: ${
                    rootView.resources.getResourceName(
                        R.id.tvSingleAppPermissions
                    )
                }"
            )
        val tvPermissions = rootView.findViewById<TextView>(R.id.tvSingleAppPermissionsValue)
            ?: throw NullPointerException(
                "Missing required view with ID: ${
                    rootView.resources.getResourceName(
                        R.id.tvSingleAppPermissionsValue
                    )
                }"
            )
        rootView.findViewById<TextView>(R.id.tvSingleAppUID) ?: throw NullPointerException(
            "Missing required view with ID: ${
                rootView.resources.getResourceName(
                    R.id.tvSingleAppUID
                )
            }"
        )
        val uidText = rootView.findViewById<TextView>(R.id.tvSingleAppUIDValue)
            ?: throw NullPointerException(
                "Missing required view with ID: ${
                    rootView.resources.getResourceName(
                        R.id.tvSingleAppUIDValue
                    )
                }"
            )
        rootView.findViewById<TextView>(R.id.tvSingleAppVersion)
            ?: throw NullPointerException(
                "Missing required view with ID: ${
                    rootView.resources.getResourceName(
                        R.id.tvSingleAppVersion
                    )
                }"
            )
        val versionText = rootView.findViewById<TextView>(R.id.tvSingleAppVersionValue)
            ?: throw NullPointerException(
                "Missing required view with ID: ${
                    rootView.resources.getResourceName(
                        R.id.tvSingleAppVersionValue
                    )
                }"
            )

        // The layout's root must be a ConstraintLayout, or this cast throws.
        binding =
            SingleAppBinding(
                rootView as ConstraintLayout,
                settingsRow,
                usageHistoryFragment,
                appIcon,
                toolbar,
                firstInstallText,
                lastUpdateText,
                appName,
                packageNameText,
                tvPermissions,
                uidText,
                versionText
            )

        // Declares that this fragment contributes to the options menu. Its toolbar items are set
        // separately in onViewCreated.
        setHasOptionsMenu(true)
        return binding?.root
    }
}
