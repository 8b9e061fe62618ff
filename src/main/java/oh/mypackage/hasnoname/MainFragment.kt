/*
 * Shows per-app data usage for the plan type picked in the bottom navigation, where 1, 2 and 3 map
 * to home-network, roaming and Wi-Fi usage in getPlanUsage, next to a card for the plan.
 * onCreateView binds the view tree by hand, and onViewCreated wires the toolbar, navigation and
 * list, restores the saved plan type and opens a wait dialog. onResume starts a background
 * UsageRefreshCoroutine built from this fragment. The public mutable fields are the state shared
 * with it, with the listeners and with the adapter, which all receive this fragment: plan window
 * and totals via loadPlanState or restorePlanState, per-app figures via updateAppUsage, and shown
 * rows via filterAppsWithUsage. onPause and onDestroyView cancel the running job, and
 * onDestroyView also drops every view-bound reference.
 */
package oh.mypackage.hasnoname

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.TrafficStats
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.AppInfoProvider
import kotlinx.coroutines.Job
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import app.settings.MainFragmentBinding
import navigation.NavItemSelectedListener
import plan.PlanState
import toolbar.ToolbarMenuItemListener
import app.ui.AppUsageInfo
import app.ui.ListAdapter
import app.ui.AppsDatabase
import app.ui.Callback
import app.ui.PleaseWaitDialog
import app.ui.DataPlanManager
import app.ui.TrafficUsageCalculator
import app.ui.UsageCallback
import app.ui.UsageRefreshCoroutine
import app.ui.Utils
import java.io.File
import androidx.core.content.ContextCompat
import kotlinx.coroutines.GlobalScope
import androidx.viewbinding.ViewBindings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainFragment :  Fragment (), Callback  {

    /**
     * Selected plan type: 1, 2 or 3, matching the branches in loadPlanState and getPlanUsage and
     * the bottom navigation items; onViewCreated reads it from preferences with 1 as default.
     */
    var planType: Int = 1
    var isLoading: Boolean = false
    var planLabelsShown: Boolean = false
    var binding: MainFragmentBinding? = null
    var usageCalculator: TrafficUsageCalculator? = null
    var secondQuarterEnd: Int = 0
    var appsAdapter: ListAdapter? = null
    /**
     * A val because the adapter built in onViewCreated holds this very list, so
     * filterAppsWithUsage must refill it in place rather than replace it.
     */
    val filteredApps = ArrayList<AppUsageInfo>()
    var firstQuarterEnd: Int = 0
    var installedApps = ArrayList<AppUsageInfo>()
    var labelText: String = ""
    /**
     * Plan window, copied into each TrafficUsageCalculator as startTime and endTime.
     */
    var planStartDate: Long = 0L
    var planEndDate: Long = 0L
    var dataLimit: Long = 0L
    var isRecurring: Boolean = true
    /**
     * Divisor for each app's percentage in updateAppUsage; at zero that update stops early.
     */
    var dataUsage: Long = 0L
    var hasPlan: Boolean = true
    var isPlanLoading: Boolean = true
    var toolbarMenu: Menu? = null
    var loadingDialog: PleaseWaitDialog? = null
    var thirdQuarterEnd: Int = 0
    var planPrefs: SharedPreferences? = null
    /**
     * Current refresh job; startLoading and restartLoading move it to lastJob before replacing it,
     * and only this one is cancelled by cancelLoading and onDestroyView.
     */
    var loadJob: Job = Job()
    var lastJob: Job = Job()
    var loadingStarted = false
    var usageCallback: UsageCallback? = null
    val refreshIntervalMs = 30000L
    companion object {
        @JvmStatic
        fun loadPlanState(fragment: MainFragment) {
            val planType = fragment.planType
            // Reuse the cached plan when it belongs to the selected plan type
            if (planType == PlanState.currentNetwork) {
                fragment.planStartDate = PlanState.planStart
                fragment.planEndDate = PlanState.planEnd
                fragment.dataLimit = PlanState.planLimit
                fragment.dataUsage = PlanState.usedBytes
                fragment.hasPlan = PlanState.planEnabled
                fragment.isRecurring = PlanState.autoRenew
            } else {
                when (planType) {
                    // requireActivity throws IllegalStateException when the fragment is detached,
                    // and that case just leaves the fields as they were.
                    1 -> try {
                        fragment.restorePlanState(DataPlanManager(fragment.requireActivity()).getPlanBundle(1))
                    } catch (_: IllegalStateException) {
                    }
                    2 -> try {
                        fragment.restorePlanState(DataPlanManager(fragment.requireActivity()).getPlanBundle(2))
                    } catch (_: IllegalStateException) {
                    }
                    3 -> try {
                        fragment.restorePlanState(DataPlanManager(fragment.requireActivity()).getPlanBundle(3))
                    } catch (e: IllegalStateException) {
                        e.printStackTrace()
                    }
                }
            }
        }

        @JvmStatic
        fun filterAppsWithUsage(fragment: MainFragment, filter: Boolean) {
            fragment.filteredApps.clear()
            if (filter) {
                // Stops at the first app without usage
                for (app in fragment.installedApps) {
                    // Needs more than 1 byte. Usages 900, 40, 0, 500 give two rows: the loop
                    // returns at 0, so 500 is never reached. Rows are new AppUsageInfo copies, so
                    // later edits to installedApps entries don't reach them.
                    if (app.totalData > 1L) {
                        fragment.filteredApps.add(
                            AppUsageInfo(
                                app.packageName, app.appName, app.drawable,
                                app.progress, app.totalData, app.uid
                            )
                        )
                    } else return
                }
            }
        }
    }
    /**
     * Marks loading and plan state as pending, then starts a new refresh; the previous job is only
     * kept in lastJob, not cancelled here.
     */
    fun startLoading() {
        isLoading = true
        planLabelsShown = false
        isPlanLoading = true
        lastJob = loadJob
        loadingStarted = true
        // Launch the usage refresh on the default dispatcher
        val refreshBlock = UsageRefreshCoroutine(this)
        // GlobalScope ties the job to no lifecycle, so it runs until it ends or loadJob is
        // cancelled.
        loadJob = GlobalScope.launch(Dispatchers.Default) { with(refreshBlock) { refresh() } }
    }
    fun cancelLoading() {
        isLoading = false
        isPlanLoading = false
        loadJob.cancel()
    }
    /**
     * Like startLoading but for a refresh within the same view: it shows the shimmer placeholder
     * instead of the list and leaves isLoading and loadingStarted unchanged.
     */
    fun restartLoading() {
        binding?.appBarLayoutMain?.setExpanded(true, true)
        lastJob = loadJob
        planLabelsShown = false
        isPlanLoading = true
        binding?.shimmerFrameMain?.visibility = View.VISIBLE
        binding?.recyclerViewMain?.visibility = View.INVISIBLE
        val refreshBlock = UsageRefreshCoroutine(this)
        loadJob = GlobalScope.launch(Dispatchers.Default) { with(refreshBlock) { refresh() } }
    }
    /**
     * Picks the calculator query for planType; the calculator's uid and time window must be set
     * first, and an unknown type yields 0.
     */
    fun getPlanUsage(calculator: TrafficUsageCalculator): Long {
        return when (planType) {
            1 -> calculator.getHomeNetworkUidUsage()
            2 -> calculator.getRoamingUidUsage()
            3 -> calculator.getWifiUidUsage()
            else -> 0L
        }
    }
    /**
     * Updates installedApps entries in the half-open range [startIndex, endIndex), which must lie
     * within the list, using usage inside the plan window.
     */
    fun updateAppUsage(startIndex: Int, endIndex: Int) {
        try {
            // A fresh calculator per call, so the uid set below never touches the shared
            // usageCalculator.
            val calculator = TrafficUsageCalculator(requireActivity()).apply {
                startTime = planStartDate
                endTime = planEndDate
            }
            val appInfoProvider = AppInfoProvider(requireActivity())
            for (i in startIndex until endIndex) {
                val app = installedApps[i]
                val pkg = app.packageName
                val appUsage: Long = try {
                    // Resolves the uid from the package name; when the package is not found, the
                    // name itself is parsed as a numeric uid, and if that also fails the usage
                    // counts as 0.
                    calculator.uid = requireActivity().packageManager.getApplicationInfo(pkg, PackageManager.GET_META_DATA).uid
                    getPlanUsage(calculator)
                } catch (e: Exception) {
                    try {
                        calculator.uid = pkg.toInt()
                        getPlanUsage(calculator)
                    } catch (e: Exception) {
                        0L
                    }
                }
                // Apps at 200 bytes or less are zeroed, so stale figures from an earlier plan
                // window are cleared.
                if (appUsage > 200L) {
                    app.totalData = appUsage
                    // Label and icon are fetched only once, while no drawable has been stored.
                    if (app.drawable == null) {
                        app.appName = appInfoProvider.getLabel(pkg)
                        app.drawable = appInfoProvider.getIcon(pkg)
                    }
                    try {
                        // Share of total plan usage, e.g. 50000 of 200000 bytes gives 25. A zero
                        // dataUsage throws ArithmeticException, and the return leaves the rest of
                        // the range unprocessed.
                        app.progress = ((appUsage * 100) / dataUsage).toInt()
                    } catch (e: Exception) {
                        return
                    }
                } else {
                    app.totalData = 0L
                    app.progress = 0
                }
            }
        } catch (e: IllegalStateException) {
            return
        }
    }

    /**
     * Releases everything tied to the view so nothing holds it after destruction; the adapter is
     * unset while binding is still available.
     */
    override fun onDestroyView() {
        toolbarMenu?.close()
        toolbarMenu = null
        loadJob.cancel()
        binding?.recyclerViewMain?.adapter = null
        loadingDialog?.dismiss()
        loadingDialog = null
        appsAdapter = null
        binding = null
        usageCallback = null
        super.onDestroyView()
    }



    override fun onPause() {
        super.onPause()

        // requireActivity throws when detached, and then the cancel is just skipped.
        try {
            // Loading is cancelled only when the back stack is empty; the same check in onResume() restarts
            // it.
            if (requireActivity().supportFragmentManager.backStackEntryCount == 0) {
             cancelLoading()
            }
        } catch (_: IllegalStateException) {
        }

    }

    override fun onResume() {
        super.onResume()
        try {
            if (requireActivity().supportFragmentManager.backStackEntryCount == 0) {
                startLoading()
            }
        } catch (_: IllegalStateException) {
        }
    }

    /**
     * binding is set by onCreateView; if a lookup there failed, an exception was thrown and this
     * is never reached.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding?.toolbarMainFragment?.inflateMenu(R.menu.main_activity_options_menu)
        // TrafficStats returns -1 when the device doesn't support traffic statistics, and the
        // floating window item is then hidden.
        if (TrafficStats.getTotalRxPackets() == -1L) {
            binding?.toolbarMainFragment?.getMenu()?.findItem(R.id.floatingWindowMain)?.isVisible = false
        }
        toolbarMenu = binding?.toolbarMainFragment?.getMenu()
        binding?.toolbarMainFragment?.setOnMenuItemClickListener(ToolbarMenuItemListener(this))
        // Both listeners are attached before the saved plan type is applied to the bottom
        // navigation below.
        binding?.bottomNavigationMain?.setOnItemSelectedListener(NavItemSelectedListener(this))
        try {

            // The adapter shares filteredApps, so it sees whatever filterAppsWithUsage puts there.
            appsAdapter = ListAdapter(filteredApps, this)

            binding?.recyclerViewMain?.apply {
                layoutManager  = LinearLayoutManager(  requireActivity())
                setHasFixedSize(false)
                itemAnimator = null
                adapter = appsAdapter
            }

            planPrefs = requireActivity().getSharedPreferences( "user_selected_plan", Context.MODE_PRIVATE)
            planType = planPrefs?.getInt("TEMP_PLAN_TYPE", 1)?: 1
            when (planType) {
                1 -> binding?.bottomNavigationMain?.setSelectedItemId(R.id.ivMobileBottom)
                2->binding?.bottomNavigationMain?.setSelectedItemId(R.id.ivRoamingBottom)
                3 -> binding?.bottomNavigationMain?.setSelectedItemId(R.id.ivWifiBottom)
            }

            usageCalculator = TrafficUsageCalculator( requireActivity())

           // A missing key reads as true.
           val shouldDeleteDb: Boolean? = planPrefs?.getBoolean( "SHOULD_DELETE_DB", true)
            val dbFile: File? = requireActivity().getDatabasePath( "apps_list.db")

            // With no database file, the flag is cleared and the plain loading message is used.
            if (dbFile == null || !dbFile.exists()) {
                planPrefs?.edit()?.putBoolean("SHOULD_DELETE_DB", false)?.apply()
                loadingDialog = PleaseWaitDialog(requireActivity(), requireContext().resources.getString(R.string.loading_please_wait))
            }
            else if (shouldDeleteDb == true) {
                planPrefs?.edit()?.putBoolean("SHOULD_DELETE_DB", false)?.apply()
                // An existing database flagged for deletion gets this query once, as the flag is
                // reset first, and the scanning message is shown.
                AppsDatabase.getInstance(requireActivity())?.query(3, 0)
                loadingDialog = PleaseWaitDialog(requireActivity(), requireContext().resources.getString(R.string.scanning_apps))
            } else
                loadingDialog = PleaseWaitDialog(requireActivity(), requireContext().resources.getString(R.string.loading_new_apps))
            // Without an attached activity the method ends before the dialog is shown.
            activity ?: return
        } catch (_: IllegalStateException) {
            return
        }
        try {
            // Failures to show the dialog are ignored so view setup still completes.
            loadingDialog?.show()
        } catch (_: Exception) {
        }
    }

    /**
     * Forwards a tapped app's package name to the host activity's UsageCallback.
     */
    override fun onResult(appPackageName: String) {

        usageCallback?.showAppUsage(true, appPackageName, 0, 0, 0)

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
     // The host activity must implement UsageCallback, or this cast throws ClassCastException.
     usageCallback =   context as UsageCallback
    }

    /**
     * Looks up each required child in turn and builds MainFragmentBinding from them; the first one
     * missing ends the run block, and an exception naming its id is thrown.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_main, container, false)
        // Always holds the id being looked up, so after an early exit it names the missing view.
        var missingId = R.id.appBarLayoutMain
        run bind@{
            val appBarLayoutMain = (ViewBindings.findChildViewById<View>(view, missingId) as AppBarLayout?) ?: return@bind
            missingId = R.id.bottomNavigationMain
            val bottomNavigationMain = (ViewBindings.findChildViewById<View>(view, missingId) as BottomNavigationView?) ?: return@bind
            // This view and three others below are only checked for presence; they are not kept in
            // the binding.
            missingId = R.id.constraintLayoutCardViewPlan
            (ViewBindings.findChildViewById<View>(view, missingId) as ConstraintLayout?) ?: return@bind
            missingId = R.id.fragment_main_my_native
            (ViewBindings.findChildViewById<View>(view, missingId) as FragmentContainerView?) ?: return@bind
            missingId = R.id.imageViewNetworkNoPlan
            val imageViewNetworkNoPlan = (ViewBindings.findChildViewById<View>(view, missingId) as ImageView?) ?: return@bind
            missingId = R.id.imageViewPlan
            val imageViewPlan = (ViewBindings.findChildViewById<View>(view, missingId) as ImageView?) ?: return@bind
            missingId = R.id.progressBarPlan
            val progressBarPlan = (ViewBindings.findChildViewById<View>(view, missingId) as ProgressBar?) ?: return@bind
            missingId = R.id.recyclerViewMain
            val recyclerViewMain = (ViewBindings.findChildViewById<View>(view, missingId) as RecyclerView?) ?: return@bind
            missingId = R.id.shimmerFrameMain
            val shimmerFrameMain = (ViewBindings.findChildViewById<View>(view, missingId) as LinearLayout?) ?: return@bind
            missingId = R.id.textViewNetworkNoPlan
            val textViewNetworkNoPlan = (ViewBindings.findChildViewById<View>(view, missingId) as TextView?) ?: return@bind
            missingId = R.id.textViewNetworkNoPlanMB
            val textViewNetworkNoPlanMB = (ViewBindings.findChildViewById<View>(view, missingId) as TextView?) ?: return@bind
            missingId = R.id.textViewPlan
            val textViewPlan = (ViewBindings.findChildViewById<View>(view, missingId) as TextView?) ?: return@bind
            missingId = R.id.textViewRecentlyUsed
            (ViewBindings.findChildViewById<View>(view, missingId) as TextView?) ?: return@bind
            missingId = R.id.textViewRemainingPlan
            val textViewRemainingPlan = (ViewBindings.findChildViewById<View>(view, missingId) as TextView?) ?: return@bind
            missingId = R.id.textViewRenewsOnPlan
            val textViewRenewsOnPlan = (ViewBindings.findChildViewById<View>(view, missingId) as TextView?) ?: return@bind
            missingId = R.id.textViewUsageUsedPlan
            val textViewUsageUsedPlan = (ViewBindings.findChildViewById<View>(view, missingId) as TextView?) ?: return@bind
            missingId = R.id.textViewUsedToday
            (ViewBindings.findChildViewById<View>(view, missingId) as TextView?) ?: return@bind
            missingId = R.id.toolbarMainFragment
            val toolbarMainFragment = (ViewBindings.findChildViewById<View>(view, missingId) as Toolbar?) ?: return@bind
            missingId = R.id.withPlanLayout
            val withPlanLayout = (ViewBindings.findChildViewById<View>(view, missingId) as CardView?) ?: return@bind
            missingId = R.id.withoutPlanLayout
            val withoutPlanLayout = (ViewBindings.findChildViewById<View>(view, missingId) as LinearLayout?) ?: return@bind
            // The layout's root must be a CoordinatorLayout, or this cast throws
            // ClassCastException.
            binding = MainFragmentBinding(
                view as CoordinatorLayout,
                appBarLayoutMain, bottomNavigationMain, imageViewNetworkNoPlan, imageViewPlan,
                progressBarPlan, recyclerViewMain, shimmerFrameMain, textViewNetworkNoPlan,
                textViewNetworkNoPlanMB, textViewPlan, textViewRemainingPlan, textViewRenewsOnPlan,
                textViewUsageUsedPlan, toolbarMainFragment, withPlanLayout, withoutPlanLayout
            )
            setHasOptionsMenu(true)
            return binding?.root
        }
        // Reached only when a lookup above returned null.
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    /**
     * Absent keys read as false or 0. The window also goes to usageCalculator, which is null
     * before onViewCreated, and then only the fields change.
     */
    fun restorePlanState(bundle: Bundle) {
        hasPlan = bundle.getBoolean("IS_PLAN_EXIST_BUNDLE")
        planStartDate = bundle.getLong( "START_DATE_BUNDLE")
        planEndDate = bundle.getLong("END_DATE_BUNDLE")
        dataLimit = bundle.getLong("DATA_LIMIT_BUNDLE")
        isRecurring = bundle.getBoolean( "IS_PLAN_RECURRING_BUNDLE")
        dataUsage = bundle.getLong( "DATA_USAGE_BUNDLE")
        usageCalculator?.startTime = planStartDate
        usageCalculator?.endTime = planEndDate
    }

    /**
     * Shows the plan card or the no-plan layout according to hasPlan and puts the icon on
     * whichever is visible; a detached fragment changes nothing.
     */
    fun setPlanIcon(iconRes: Int) {

        try {
            if (hasPlan) {
                binding?.withPlanLayout?.visibility = View.VISIBLE
                binding?.imageViewPlan?.setImageDrawable(ContextCompat.getDrawable(requireActivity(), iconRes))
                binding?.withoutPlanLayout?.visibility = View.GONE
            } else {
                binding?.withPlanLayout?.visibility = View.GONE
                binding?.withoutPlanLayout?.visibility = View.VISIBLE
                binding?.imageViewNetworkNoPlan?.setImageDrawable(ContextCompat.getDrawable(requireActivity(), iconRes))
            }
        } catch (_: IllegalStateException) {
        }
    }
}
