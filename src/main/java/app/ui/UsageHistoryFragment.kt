/*
 * Shows how much traffic each app used over the range that the embedded chart fragment reports,
 * together with mobile, Wi-Fi and total sums. Each onRangeChanged launches a pass that waits for
 * the previous one; UsageHistoryCoroutine then loads the app list once, reads device totals and
 * fills per-app usage in four parallel slices via calculateUsage. When the whole period is shown
 * it also reloads the chart, and it then sorts, filters and publishes the list and totals on the
 * main thread. Tapping an entry reaches onResult, which hands the package and filter range to the
 * host's UsageCallback. onDestroyView cancels the running pass and releases views.
 */
package app.ui

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import app.menu.HistoryMenuClickListener
import app.settings.HistoryViews
import format.ByteFormat
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import oh.mypackage.hasnoname.R
import oh.mypackage.hasnoname.UsageDetailsFragment

/**
 * Lists per-app traffic for the range reported through onRangeChanged and forwards a chosen
 * package to the host's UsageCallback.
 */
class UsageHistoryFragment : Fragment(), ChartRangeListener, Callback {
    /**
     * Starts as an empty Job, so the first onRangeChanged has something to cancel and join.
     * Cancelling it completes it at once because it has no children.
     */
    private var usageJob: Job = Job()
    private var previousJob: Job = Job()
    private var adapter: ListAdapter? = null
    private var binding: HistoryViews? = null
    private var usageDetailsFragment: UsageDetailsFragment? = null
    @JvmField var listener: UsageCallback? = null
    private var menu: Menu? = null
    /**
     * rangeStart and rangeEnd hold the window from the latest onRangeChanged, and they are the
     * window every usage calculation reads.
     */
    private var rangeStart = 0L
    private var rangeEnd = 0L

    /**
     * filterStart and filterEnd follow the range only while autoRefresh is true. They are what
     * onResult passes on, so a partial-period selection keeps the last whole-period window.
     */
    private var filterStart = 0L
    private var filterEnd = 0L
    /**
     * These are the split indices into appsList, set once when the list is first loaded. Slice one
     * is 0 until secondRangeStart, and the last slice runs to the end of the list.
     */
    private var secondRangeStart = 0
    private var thirdRangeStart = 0
    private var fourthRangeStart = 0
    /**
     * totalUsage is mobile (home plus roaming) plus Wi-Fi for the current range. It is the divisor
     * for each app's progress percentage, and a value above 1 gates the per-app pass.
     */
    private var totalUsage = 0L
    private var wifiUsage = 0L
    private var mobileUsage = 0L
    /**
     * appsList is loaded once from AppsDatabase and reused by later passes. Each pass recomputes
     * totalData for its entries and re-sorts the list in place.
     */
    private var appsList = ArrayList<AppUsageInfo>()
    /**
     * This is the same list instance given to ListAdapter. Clearing and refilling it, then calling
     * notifyDataSetChanged, is how a pass updates the rows.
     */
    private val adapterItems = ArrayList<AppUsageInfo>()
    private var totalText = ""
    private var stackedTotalText = ""
    private var wifiText = ""
    private var mobileText = ""
    /**
     * It is never reset in onDestroyView, so the chart hookup in onResume happens once per
     * fragment instance.
     */
    private var listenerAttached = false
    /**
     * Set from onPeriodChanged. When false, range changes still recompute the list but keep the
     * filter range and skip the chart reload.
     */
    private var autoRefresh = true
    /**
     * These four jobs are assigned and awaited only when totalUsage is above 1, so they are never
     * read before a pass assigns them.
     */
    private lateinit var firstRangeJob: Deferred<Unit>
    private lateinit var secondRangeJob: Deferred<Unit>
    private lateinit var thirdRangeJob: Deferred<Unit>
    private lateinit var fourthRangeJob: Deferred<Unit>

    /**
     * Cancels the running pass. Because calculateUsage never suspends, a slice already running
     * finishes its loop. Detaching the adapter before dropping it releases the RecyclerView's hold
     * on the list.
     */
    override fun onDestroyView() {
        usageJob.cancel(null)
        menu?.close()
        menu = null
        binding?.recyclerView?.adapter = null
        adapter = null
        binding = null
        usageDetailsFragment = null
        listener = null
        super.onDestroyView()
    }

    /**
     * The listener is set before setDayRange and updateLoaderRange are called, so any range report
     * they cause reaches this fragment.
     */
    override fun onResume() {
        super.onResume()
        if (!listenerAttached) {
            listenerAttached = true
            usageDetailsFragment?.chartRangeListener = this
            usageDetailsFragment?.setDayRange()
            usageDetailsFragment?.updateLoaderRange()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding?.toolbar?.let { toolbar ->
            toolbar.inflateMenu(R.menu.usage_history_activity_menu)
            toolbar.setOnMenuItemClickListener(HistoryMenuClickListener(this))
        }
        menu = binding?.toolbar?.menu
        binding?.toolbar?.setNavigationOnClickListener(UsageHistoryBackListener(this))
        // The chart fragment lives in the child fragment manager under fragmentTotalDeviceUsage.
        // When it is absent, every usageDetailsFragment?. call is skipped and onResult does
        // nothing.
        usageDetailsFragment = (childFragmentManager.findFragmentById(R.id.fragmentTotalDeviceUsage) as UsageDetailsFragment?)
        try {
            adapter = ListAdapter(adapterItems, this)
            binding?.recyclerView?.let { rv ->
                val context = requireActivity()
                val layoutManager = LinearLayoutManager(context)
                rv.layoutManager = layoutManager
            }
            binding?.recyclerView?.setHasFixedSize(false)
            // Item animations are turned off, since each pass replaces the whole list with
            // notifyDataSetChanged.
            binding?.recyclerView?.setItemAnimator(null)
            binding?.recyclerView?.adapter = adapter
        } catch (exception: IllegalStateException) {
        }
    }

    /**
     * Fills totalData and progress for appsList entries in the half-open slice from startIndex up
     * to endIndex, using one calculator set to the current range. The four slices are disjoint, so
     * parallel calls write different entries. An IllegalStateException from requireActivity ends
     * the slice early.
     */
    private fun calculateUsage(startIndex: Int, endIndex: Int) {
        var startIndex = startIndex
        try {
            val context = requireActivity()
            // A new calculator per call means parallel slices do not share the uid and time fields
            // set on it.
            val trafficCalculator = TrafficUsageCalculator(context)
            val appInfoProvider = AppInfoProvider(requireActivity())
            trafficCalculator.startTime = rangeStart
            trafficCalculator.endTime = rangeEnd
            while (startIndex < endIndex) {
                try {
                    val appInfo = appsList[startIndex]
                    val packageName = appInfo.packageName
                    var usage = 0L
                    var uid: Int

                    try {
                        val packageManager = requireActivity().packageManager
                        val applicationInfo = packageManager.getApplicationInfo(
                            packageName,
                            PackageManager.GET_META_DATA
                        )
                        uid = applicationInfo.uid
                        trafficCalculator.uid = uid
                        val mobileBytes = trafficCalculator.getMobileUidUsage()
                        val wifiBytes = trafficCalculator.getWifiUidUsage()
                        usage = mobileBytes + wifiBytes
                    } catch (e: Exception) {
                        // Entries without an installed package carry the uid as their name
                        try {
                            uid = packageName.toInt()
                            trafficCalculator.uid = uid
                            val mobileBytes = trafficCalculator.getMobileUidUsage()
                            val wifiBytes = trafficCalculator.getWifiUidUsage()
                            usage = mobileBytes + wifiBytes
                        } catch (e: Exception) {
                        }
                    }
                    // Apps using 200 bytes or less are zeroed, so the later sort pushes them to
                    // the end and the adapter loop drops them.
                    if (usage > 200L) {
                        appInfo.totalData = usage
                        // The label and icon are looked up only the first time an entry qualifies,
                        // and later passes reuse them.
                        if (appInfo.drawable == null) {
                            appInfo.appName = appInfoProvider.getLabel(packageName)
                            appInfo.drawable = appInfoProvider.getIcon(
                                packageName
                            )
                        }
                        try {
                            // Integer percent of the device total, for example 5,000 bytes of
                            // 20,000 gives 25. A division error stops the rest of the slice.
                            appInfo.progress = (usage * 100 / totalUsage).toInt()
                        } catch (e: Exception) {
                            return
                        }
                    } else {
                        // Resetting here clears a value left by a previous range, so an app idle
                        // in this range disappears from the list.
                        appInfo.totalData = 0L
                        appInfo.progress = 0
                    }
                } catch (e: IllegalStateException) {
                    return
                }
                startIndex++
            }
        } catch (e: IllegalStateException) {
        }
    }

    /**
     * Looks up each required child by hand and builds HistoryViews. id is reassigned before each
     * lookup, so the final throw names the view that was missing, such as recyclerViewHistory when
     * the list is absent.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        group: ViewGroup?,
        bundle: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_apps_usage_history, group, false)
        // When the chart container is missing, the return expression throws NullPointerException
        // with its resource name, so this line never actually returns the view.
        var id = R.id.fragmentTotalDeviceUsage
        (ViewBindings.findChildViewById<FragmentContainerView>(view, id)) ?: return view
            .resources
            .getResourceName(id)
            .let { name ->
                val message = "Missing required view with ID: ".plus(name)
                throw NullPointerException(message)
            }
        id = R.id.recyclerViewHistory
        val recyclerView = ViewBindings
            .findChildViewById<RecyclerView>(view, id)
        if (recyclerView != null) {
            id = R.id.shimmerFrameHistory
            val linearLayout = ViewBindings.findChildViewById<LinearLayout>(view, id)
            if (linearLayout != null) {
                id = R.id.toolbarHistory
                val toolbar = ViewBindings.findChildViewById<Toolbar>(view, id)
                if (toolbar != null) {
                    binding = HistoryViews(
                        view as CoordinatorLayout,
                        recyclerView,
                        linearLayout,
                        toolbar
                    )
                    // Options menu handling is enabled only once all four views were found and
                    // binding is set.
                    setHasOptionsMenu(true)
                    return binding?.root
                }
            }
        }
        view.resources.getResourceName(id).let {
            val message = "Missing required view with ID: ".plus(it)
            throw NullPointerException(message)
        }
    }

    /**
     * The non-null assertion on periodType throws when no chart fragment is attached. The catch
     * then drops the tap silently.
     */
    override fun onResult(appPackageName: String) {
        try {
            listener?.showAppUsage(
                false,
                appPackageName,
                filterStart,
                filterEnd,
                usageDetailsFragment?.periodType!!
            )
        } catch (e: NullPointerException) {
        }
    }

    override fun onPeriodChanged(wholePeriod: Boolean) {
        autoRefresh = wholePeriod
    }

    /**
     * The new range is stored before the job launches, so the pass reads the latest start and end.
     */
    override fun onRangeChanged(start: Long, end: Long) {
        rangeStart = start
        rangeEnd = end

        if (autoRefresh) {
            filterStart = rangeStart
            filterEnd = rangeEnd
        }

        // calculateUsage has no suspension points, so cancelling does not interrupt it;
        // cancelAndJoin waits for the old pass to finish. Two passes therefore never write to
        // entries at the same time. The job starts here, so it reads previousJob before the next
        // change, and it waits even when cancelled, so a waiting chain holds until the old pass ends.
        previousJob = usageJob

        // GlobalScope ties the pass to no lifecycle, so it is stopped only by the next range
        // change or onDestroyView. NonCancellable makes the wait for the old pass complete even if
        // this job is cancelled meanwhile.
        usageJob = GlobalScope.launch(Dispatchers.Default, CoroutineStart.UNDISPATCHED) {
            withContext(NonCancellable) { previousJob.cancelAndJoin() }
            UsageHistoryCoroutine(this@UsageHistoryFragment).start(this)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException when the host activity does not implement
        // UsageCallback.
        this.listener = context as UsageCallback
    }

    /**
     * Hands a period picked in the toolbar menu to the chart; false while no chart is attached.
     */
    fun onPeriodSelected(id: Int): Boolean = usageDetailsFragment?.onPeriodSelected(id) ?: false

    /**
     * One load of the list, the chart and the totals for rangeStart..rangeEnd. Nested so that it
     * reads and fills the fragment's private state.
     */
    class UsageHistoryCoroutine(private val fragment: UsageHistoryFragment) {

        /**
         * Runs one pass. Per-app slices are started in the given scope, so they are children of
         * the launching job and are awaited before the list is sorted.
         */
        suspend fun start(scope: CoroutineScope) {
            withContext(Dispatchers.Main) {
                fragment.binding?.loadingView?.visibility = View.VISIBLE
                fragment.binding?.contentView?.visibility = View.GONE
            }
            fragment.previousJob.cancelAndJoin()

            // The list is loaded only on the first pass. A size of 10 gives a quarter of 2 and
            // slices 0-2, 2-4, 4-6 and 6-10; a size below 4 gives a quarter of 0, so the fourth
            // slice does all the work.
            if (fragment.appsList.size == 0) {
                try {
                    val context = fragment.requireActivity().applicationContext
                    val database = AppsDatabase.Provider.getInstance(context)
                    val defaultApps = database?.getDefaultApps()
                    fragment.appsList = ArrayList(defaultApps!!)
                    // Split the list into four ranges that are processed in parallel
                    val quarter = fragment.appsList.size / 4
                    fragment.secondRangeStart = quarter
                    fragment.thirdRangeStart = quarter * 2
                    fragment.fourthRangeStart = quarter * 3
                } catch (ignore: IllegalStateException) {
                }
            }
            try {
                val activity = fragment.requireActivity()
                val calculator = TrafficUsageCalculator(activity)
                calculator.startTime = fragment.rangeStart
                calculator.endTime = fragment.rangeEnd
                // If the fragment is detached here, the catch keeps the totals from the previous
                // pass.
                fragment.mobileUsage = calculator.getHomeNetworkUsage() + calculator.getRoamingUsage()
                fragment.wifiUsage = calculator.getWifiUsage()
                fragment.totalUsage = fragment.mobileUsage + fragment.wifiUsage
            } catch (ignore: IllegalStateException) {
            }

            // When the total is 0 or 1 byte, no slices run and the list below stays empty.
            if (fragment.totalUsage > 1) {
                fragment.firstRangeJob = scope.async(Dispatchers.Default) {
                    fragment.calculateUsage(0, fragment.secondRangeStart)
                }
                fragment.secondRangeJob = scope.async(Dispatchers.Default) {
                    fragment.calculateUsage(fragment.secondRangeStart, fragment.thirdRangeStart)
                }
                fragment.thirdRangeJob = scope.async(Dispatchers.Default) {
                    fragment.calculateUsage(fragment.thirdRangeStart, fragment.fourthRangeStart)
                }
                fragment.fourthRangeJob = scope.async(Dispatchers.Default) {
                    fragment.calculateUsage(fragment.fourthRangeStart, fragment.appsList.size)
                }
            }
            // The chart reloads while the slices are still computing, and only its labels are
            // updated on the main thread.
            if (fragment.autoRefresh) {
                fragment.usageDetailsFragment?.loadChartData()
                withContext(Dispatchers.Main) {
                    fragment.usageDetailsFragment?.updateMaxMinLabels()
                }
            }

            if (fragment.totalUsage > 1) {
                fragment.firstRangeJob.await()
                fragment.secondRangeJob.await()
                fragment.thirdRangeJob.await()
                fragment.fourthRangeJob.await()
            }

            try {
                // Sorting by totalData in descending order puts every entry above 1 byte first, so
                // the loop below can stop at the first entry that is not.
                fragment.appsList.sortWith { first, second -> second.totalData.compareTo(first.totalData) }
            } catch (ignore: Exception) {
            }

            try {
                fragment.adapterItems.clear()
                if (fragment.totalUsage > 1) {
                    for (appInfo in fragment.appsList) {
                        if (appInfo.totalData > 1)
                            fragment.adapterItems.add(appInfo)
                        else break
                    }
                }
            } catch (ignore: Exception) {
            }

            // The formatted total is split into the text before the last three characters and the
            // last two characters. For example, "1.5 GB" becomes "1.5" and "GB", shown on two
            // lines.
            fragment.totalText = ByteFormat.format(1, fragment.totalUsage)
            val amount = fragment.totalText.substring(0, fragment.totalText.length - 3)
            val unit = fragment.totalText.substring(fragment.totalText.length - 2, fragment.totalText.length)
            val amountLine = "$amount\n"
            val stackedText = amountLine + unit
            fragment.stackedTotalText = stackedText
            fragment.totalText = stackedText
            // The mobile and Wi-Fi totals stay on one line each.
            fragment.mobileText = ByteFormat.format(1, fragment.mobileUsage)
            fragment.wifiText = ByteFormat.format(1, fragment.wifiUsage)
            // Rows, totals and visibility change together on the main thread, after the list and
            // texts are complete.
            withContext(Dispatchers.Main) {
                fragment.adapter?.notifyDataSetChanged()
                fragment.usageDetailsFragment?.showTotals(
                    fragment.stackedTotalText, fragment.mobileText,
                    fragment.wifiText
                )
                fragment.binding?.loadingView?.visibility = View.GONE
                fragment.binding?.contentView?.visibility = View.VISIBLE
            }
        }
    }
}
