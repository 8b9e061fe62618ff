/*
 * Shows a list of apps to choose zero-rated ones from, with a shimmer placeholder until the list
 * is ready. On creation it builds the view binding by hand and reads the plan type and whether
 * this is a second visit. A coroutine then loads the default apps and the selected packages (from
 * shared preferences or the database), and fills appItems with selected entries first and the rest
 * after. Back on the main thread it attaches the adapter and swaps the shimmer for the list.
 * Leaving by the up button or back shows a wait dialog and starts AppsLoadTask on a new thread.
 */
package oh.mypackage.hasnoname

import android.os.Bundle
import android.content.Context
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import app.ui.AppInfoComparator
import app.ui.ZeroRatedAppsInfo
import app.ui.AppItemComparator
import app.ui.AppListAdapter
import app.ui.AppsDatabase
import app.ui.AppsLoadTask
import app.ui.PleaseWaitDialog
import oh.mypackage.hasnoname.databinding.ActivityZeroRatedAppsSelectBinding
import app.ui.AppInfoProvider
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ZeroRatedAppsSelect : AppCompatActivity() {

    lateinit var zeroBinding: ActivityZeroRatedAppsSelectBinding
    var secondTime = false
    var planType = 0
    val appItems = arrayListOf<ZeroRatedAppsInfo>()
    var selectedPackages = arrayListOf<String>()
    var loadingDialog: PleaseWaitDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The binding is assembled manually, and each required child is looked up; a missing one
        // throws an exception naming its resource.
        val view = layoutInflater.inflate(R.layout.activity_zero_rated_apps_select, null, false)
        val toolbar = ViewBindings.findChildViewById<Toolbar>(view, R.id.toolbarZeroRated)
            ?: throw NullPointerException(
                "Missing required view with ID: " + view.resources.getResourceName(R.id.toolbarZeroRated)
            )
        val recyclerView = ViewBindings.findChildViewById<RecyclerView>(view, R.id.zeroRatedRecyclerView)
            ?: throw NullPointerException(
                "Missing required view with ID: " + view.resources.getResourceName(R.id.zeroRatedRecyclerView)
            )
        val shimmer = ViewBindings.findChildViewById<LinearLayout>(view, R.id.zeroRatedShimmer)
            ?: throw NullPointerException(
                "Missing required view with ID: " + view.resources.getResourceName(R.id.zeroRatedShimmer)
            )
        // The cast requires the layout's root view to be a ConstraintLayout, otherwise it throws
        // ClassCastException.
        zeroBinding = ActivityZeroRatedAppsSelectBinding(view as ConstraintLayout, toolbar, recyclerView, shimmer)
        setContentView(zeroBinding.root)
        setSupportActionBar(zeroBinding.toolbarZeroRated)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // INVISIBLE, unlike GONE, keeps the list's space in the layout while the shimmer shows.
        zeroBinding.zeroRatedShimmer.visibility = View.VISIBLE
        zeroBinding.zeroRatedRecyclerView.visibility = View.INVISIBLE

        // A missing extra falls back to plan 1.
        planType = intent.getIntExtra("PLAN_TYPE", 1)
        secondTime = intent.getBooleanExtra("SECOND_TIME", false)

        lifecycleScope.launch(Dispatchers.Default) {

            withContext(Dispatchers.Default) {

                // Plan types 4..6 share the app list of plan types 1..3
                when (planType) {
                    // For example, 5 becomes 2; values outside 1..6 pass through unchanged.
                    1, 4 -> planType = 1
                    2, 5 -> planType = 2
                    3, 6 -> planType = 3
                }

                val context = applicationContext
                // Throws if no database instance is returned.
                val appsDatabase = AppsDatabase.getInstance(context)!!

                val allApps = ArrayList(appsDatabase.getDefaultApps())
                val appInfoProvider = AppInfoProvider(context)
                allApps.sortBy { it.packageName }

                if (secondTime) {
                    val sharedPref =
                        getSharedPreferences("oh.mypackage.hasnoname.tempfile", Context.MODE_PRIVATE)
                    // Reads APP_PACKAGE_0, APP_PACKAGE_1 and so on until a key is absent. With
                    // keys 0 and 1 stored and 2 missing, two packages are read. A stored value of
                    // "NO" also ends the scan.
                    var i = 0
                    while (true) {
                        val pkg = sharedPref.getString("APP_PACKAGE_$i", "NO")
                        if (pkg == "NO" || pkg == null) break
                        selectedPackages.add(pkg)
                        i++
                    }
                } else {
                    // The list is copied, so the removals below do not touch the list the database
                    // returned.
                    selectedPackages = ArrayList(appsDatabase.getZeroRatedList(planType))
                }

                for (app in allApps) {
                    // Labels are filled in before the sort on the next line runs.
                    app.appName = appInfoProvider.getLabel(app.packageName)
                }
                if (allApps.size > 1) allApps.sortWith(AppInfoComparator())

                // Selected packages go first with the flag true; one whose getIcon returns null is
                // left out of the list entirely.
                for (pkg in selectedPackages) {
                    appInfoProvider.getIcon(pkg)?.let { icon ->
                        val item = ZeroRatedAppsInfo(icon, appInfoProvider.getLabel(pkg), pkg, true)
                        appItems.add(item)
                    }
                }

                // Only the selected block is sorted, before unselected items are appended, so
                // selected apps stay at the top.
                if (appItems.size > 1) appItems.sortWith(AppItemComparator())

                for (app in allApps) {

                    var isSelected = false

                    for (pkg in selectedPackages) {
                        if (app.packageName == pkg) {
                            // A matched package is removed so later apps scan a shorter list; the
                            // break right after keeps iteration off the changed list. A package
                            // repeated in allApps matches only once, so its later copy is added as
                            // unselected.
                            selectedPackages.remove(pkg)
                            isSelected = true
                            break
                        }
                    }

                    if (!isSelected) {
                        appItems.add(ZeroRatedAppsInfo(appInfoProvider.getIcon(app.packageName), app.appName, app.packageName, false))
                    }

                }

            }
            // The view changes run on the main thread.
            withContext(Dispatchers.Main) {
                zeroBinding.zeroRatedRecyclerView.layoutManager = LinearLayoutManager(this@ZeroRatedAppsSelect)
                // With no item animator, changes to items are not animated.
                zeroBinding.zeroRatedRecyclerView.itemAnimator = null

                val adapter = AppListAdapter(appItems)
                zeroBinding.zeroRatedRecyclerView.adapter = adapter

                zeroBinding.zeroRatedShimmer.visibility = View.GONE
                zeroBinding.zeroRatedRecyclerView.visibility = View.VISIBLE
            }
        }
    }

    override fun onDestroy() {
        // Closes a wait dialog that is still showing when the activity goes away.
        loadingDialog?.dismiss()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            loadingDialog = PleaseWaitDialog(this)
            loadingDialog!!.show()
            // Returning true consumes the up event instead of passing it to the default handling.
            thread(block = AppsLoadTask(this))
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * super is not called, so back does not finish the activity here; it takes the same path as
     * the up button.
     */
    override fun onBackPressed() {
        loadingDialog = PleaseWaitDialog(this)
        loadingDialog!!.show()
        thread(block = AppsLoadTask(this))
    }

}
