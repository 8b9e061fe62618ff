package app.ui

import android.content.Context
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
import com.google.android.gms.internal.ads.mm0
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import oh.mypackage.hasnoname.R
import oh.mypackage.hasnoname.UsageDetailsFragment

/**
 * Lists per-app traffic for the range reported through onSpeedChanged and forwards a chosen
 * package to the host's UsageCallback.
 */
class UsageHistoryFragment : Fragment(), FloatingSpeedListener, Callback {
    private var usageJob: Job = Job()
    /**
     * Holds the job being replaced, so a new pass can wait for it before it touches appsList.
     */
    var previousJob: Job = Job()
    var adapter: ListAdapter? = null
    var binding: HistoryViews? = null
    var usageDetailsFragment: UsageDetailsFragment? = null
    @JvmField var listener: UsageCallback? = null
    private var menu: Menu? = null
    var rangeStart = 0L
    var rangeEnd = 0L

    private var filterStart = 0L
    private var filterEnd = 0L
    var sortOrder = 0
    var pageIndex = 0
    var sortField = 0
    var totalUsage = 0L
    var elapsedTime = 0L
    var lastUpdate = 0L
    var appsList = ArrayList<AppUsageInfo>()
    val adapterItems = ArrayList<AppUsageInfo>()
    var filterText = ""
    var sortText = ""
    var titleText = ""
    var subtitleText = ""
    private var listenerAttached = false
    var autoRefresh = true
    lateinit var rv1: Deferred<Unit>
    lateinit var rv2: Deferred<Unit>
    lateinit var rv3: Deferred<Unit>
    lateinit var rv4: Deferred<Unit>

    /**
     * The job is cancelled first so no pass keeps working on a view being torn down. The adapter
     * is detached from the RecyclerView before references are dropped.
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

    override fun onResume() {
        super.onResume()
        // listenerAttached is never cleared, so this runs only on the first resume of this
        // instance and later resumes keep the current range.
        if (!listenerAttached) {
            listenerAttached = true
            // Set before the range calls so they run with this fragment as the loader.
            usageDetailsFragment?.usageDataLoader = this
            usageDetailsFragment?.setDayRange()
            usageDetailsFragment?.updateLoaderRange()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding?.toolbar?.let { b ->
            b.inflateMenu(R.menu.usage_history_activity_menu)
            b.setOnMenuItemClickListener(HistoryMenuClickListener(this))
        }
        menu = binding?.toolbar?.menu
        binding?.toolbar?.setNavigationOnClickListener(DialogCancelClickListener(this))
        // Null when the child is not attached; later uses go through ?. and skip it.
        usageDetailsFragment = (childFragmentManager.findFragmentById(R.id.fragmentTotalDeviceUsage) as UsageDetailsFragment?)
        // requireActivity throws IllegalStateException once detached; the list is then left
        // without a layout manager or adapter.
        try {
            adapter = ListAdapter(adapterItems, this)
            binding?.recyclerView?.let { rv ->
                val context = requireActivity()
                val layoutManager = LinearLayoutManager(context)
                rv.layoutManager = layoutManager
            }
            binding?.recyclerView?.setHasFixedSize(false)
            binding?.recyclerView?.setItemAnimator(null)
            binding?.recyclerView?.adapter = adapter
        } catch (exception: IllegalStateException) {
        }
    }

    /**
     * Fills in traffic for appsList entries in [startIndex, endIndex) over rangeStart..rangeEnd,
     * changing each entry in place. Runs off the main thread.
     */
    fun calculateUsage(startIndex: Int, endIndex: Int) {
        var startIndex = startIndex
        try {
            val context = requireActivity()
            val trafficCalculator = TrafficUsageCalculator(context)
            val context2 = requireActivity()
            val appDetailsUtil = mm0(context2)
            trafficCalculator.startTime = rangeStart
            trafficCalculator.endTime = rangeEnd
            while (startIndex < endIndex) {
                try {
                    val appInfo = appsList[startIndex]
                    val packageName = appInfo.packageName
                    var usage = 0L
                    var uid: Int

                    try {
                        val context3 = requireActivity()
                        val packageManager = context3.packageManager
                        // Throws when the package is not installed, which sends the entry to the
                        // uid fallback.
                        val applicationInfo = packageManager.getApplicationInfo(
                            packageName,
                            128
                        )
                        uid = applicationInfo.uid
                        trafficCalculator.uid = uid
                        val a = trafficCalculator.getMobileUsage()
                        val h = trafficCalculator.getWifiUidUsage()
                        usage = a + h
                    } catch (e: Exception) {
                        // Entries without an installed package carry the uid as their name
                        try {
                            // A name that is not numeric makes toInt throw, so usage stays 0 and
                            // the entry is zeroed below.
                            uid = packageName.toInt()
                            trafficCalculator.uid = uid
                            val a = trafficCalculator.getMobileUsage()
                            val h = trafficCalculator.getWifiUidUsage()
                            usage = a + h
                        } catch (e: Exception) {
                        }
                    }
                    // 200 bytes or less counts as no traffic; for example 150 bytes gives
                    // totalData 0 and progress 0.
                    if (usage > 200L) {
                        appInfo.totalData = usage
                        // Name and icon are looked up only once per entry, while drawable is still
                        // null.
                        if (appInfo.drawable == null) {
                            appInfo.appName = appDetailsUtil.b(packageName)
                            appInfo.drawable = appDetailsUtil.a(
                                packageName
                            )
                        }
                        try {
                            // Percentage of totalUsage in Long arithmetic; 50000 of 200000 gives
                            // 25. A totalUsage of 0 throws, ending the pass and leaving later
                            // entries unchanged.
                            appInfo.progress = (usage * 100 / totalUsage).toInt()
                        } catch (e: Exception) {
                            return
                        }
                    } else {
                        appInfo.totalData = 0L
                        appInfo.progress = 0
                    }
                } catch (e: IllegalStateException) {
                    // Detached mid-pass: stop, leaving the remaining entries as they were.
                    return
                }
                startIndex++
            }
        } catch (e: IllegalStateException) {
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        group: ViewGroup?,
        bundle: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_apps_usage_history, group, false)
        // A missing container throws with its resource name; the return never completes because
        // the let block throws.
        var id = R.id.fragmentTotalDeviceUsage
        (ViewBindings.findChildViewById<FragmentContainerView>(view, id)) ?: return view
            .resources
            .getResourceName(id)
            .let { name ->
                val message = "Missing required view with ID: ".plus(name)
                throw NullPointerException(message)
            }
        // id is reassigned before each lookup so the throw at the end names the view that was
        // actually missing.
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
                    setHasOptionsMenu(true)
                    val views = binding
                    return views?.root
                }
            }
        }
        view.resources.getResourceName(id).let {
            val message = "Missing required view with ID: ".plus(it)
            throw NullPointerException(message)
        }
    }

    /**
     * Sends the filter range, which only follows the latest range while auto refresh is on.
     */
    override fun onResult(appPackageName: String) {
        try {
            listener?.onUsageData(
                false,
                appPackageName,
                filterStart,
                filterEnd,
                usageDetailsFragment?.periodType!!
            )
        } catch (e: KotlinNullPointerException) {
        }
    }

    override fun onStateChanged(z: Boolean) {
        autoRefresh = z
    }

    override fun onSpeedChanged(l: Long, l2: Long) {
        rangeStart = l
        rangeEnd = l2

        // With auto refresh off the filter range keeps its last values while rangeStart and
        // rangeEnd still move.
        if (autoRefresh) {
            filterStart = rangeStart
            filterEnd = rangeEnd
        }

        // calculateUsage has no suspension points, so cancelling does not interrupt it;
        // cancelAndJoin waits for the old pass to finish. Two passes therefore never write to
        // entries at the same time.
        previousJob = usageJob

        usageJob = GlobalScope.launch(Dispatchers.Default) {
            previousJob.cancelAndJoin()
            UsageHistoryCoroutine(this@UsageHistoryFragment).start(this)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement UsageCallback, or the cast throws ClassCastException.
        this.listener = context as UsageCallback
    }
}
