/*
 * Shows the user's stored normal, roaming and Wi-Fi data plans (types 1, 2 and 3) and lets them
 * add, edit or delete one. onCreateView builds the PlansListViews holder, onViewCreated wires the
 * buttons to onClick, and onStart fills the three plan arrays on a worker thread before handing
 * off to UiUpdateRunnable(1, this) on the UI thread. A null array means that type has no stored
 * plan, and updatePlanVisibility and the delete branches of onClick rely on that. The floating
 * button expands into three labelled mini buttons that open CreateDataPlan, and shouldLoadPlans is
 * set before leaving so the next onStart reloads. Each requireActivity call sits inside a catch of
 * IllegalStateException, which it throws once the fragment is detached, so work finishing after
 * detachment is dropped without notice.
 */
package app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBindings
import app.settings.PlansListViews
import plan.PlanState
import app.tasks.UiUpdateRunnable
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlin.concurrent.thread
import oh.mypackage.hasnoname.CreateDataPlan
import oh.mypackage.hasnoname.R

/**
 * Implementing OnClickListener lets a single onClick serve all thirteen views registered in
 * onViewCreated. The toolbar is the exception, because it gets its own listener.
 */
class DataPlansListFragment : Fragment(),
    View.OnClickListener {
    /**
     * Holds the views found in onCreateView. It is null before that and after onDestroyView, so
     * every access uses ?. and does nothing while the view is gone.
     */
    var binding: PlansListViews? = null
    /**
     * Holds the usage display strings from DataPlanManager.getUsageDisplay, or null when the type
     * has no plan. The worker thread in onStart writes these arrays, and so do the delete branches
     * of onClick.
     */
    var normalPlans: Array<String>? = null
    var roamingPlans: Array<String>? = null
    var wifiPlans: Array<String>? = null
    /**
     * True while the mini buttons and labels are shown. onClick sets it when expanding, and
     * collapseFabAnimations clears it.
     */
    var isFabExpanded: Boolean = false
    /**
     * Set in onViewCreated and shared by every FAB animation, so opening and closing use the same
     * overshoot curve.
     */
    lateinit var interpolator: OvershootInterpolator
    /**
     * Created in onStart when plans are loaded. clearPlanFile shows it again, and onDestroyView
     * dismisses it.
     */
    var loadingDialog: PleaseWaitDialog? = null
    /**
     * Assigned from the host context in onAttach and cleared in onDestroyView.
     */
    var listener: UsageCallback? = null
    /**
     * Starts true, so the first onStart loads from DataPlanManager. openCreatePlan sets it again,
     * so lists reload after CreateDataPlan. Other restarts reuse the cached arrays.
     */
    var shouldLoadPlans: Boolean = true

    /**
     * Only view-bound state is released here. The plan arrays and shouldLoadPlans survive, so a
     * recreated view goes straight to UiUpdateRunnable in onStart unless openCreatePlan asked for
     * a reload.
     */
    override fun onDestroyView() {
        binding = null
        loadingDialog?.dismiss()
        listener = null
        super.onDestroyView()
    }

    /**
     * Collapsing here means the mini button menu is always closed when the fragment comes back
     * into view.
     */
    override fun onResume() {
        super.onResume()
        collapseFabAnimations()
    }

    override fun onStart() {
        super.onStart()
        // The outer catch covers requireActivity in the dialog constructor when the fragment is
        // not attached.
        try {
            if (shouldLoadPlans) {
                // Cleared before the thread starts, so another onStart during the load does not
                // begin a second one.
                shouldLoadPlans = false
                loadingDialog = PleaseWaitDialog(requireActivity())
                loadingDialog?.show()
                // Loading runs off the main thread. Types 1, 2 and 3 match the create and delete
                // branches for normal, roaming and Wi-Fi in onClick.
                thread {
                    try {
                        val manager = DataPlanManager(requireActivity())
                        // "NO_PLAN" in the first entry marks a plan type without a stored plan
                        normalPlans = manager.getUsageDisplay(1)
                        // Requires getUsageDisplay to return an array with at least one entry,
                        // since only the first one is inspected.
                        if (normalPlans!![0] == "NO_PLAN") {
                            normalPlans = null
                        }

                        roamingPlans = manager.getUsageDisplay(2)
                        if (roamingPlans!![0] == "NO_PLAN") {
                            roamingPlans = null
                        }

                        wifiPlans = manager.getUsageDisplay(3)
                        if (wifiPlans!![0] == "NO_PLAN") {
                            wifiPlans = null
                        }

                        // The UI update is posted to the main thread, because views may only be
                        // touched there. If the fragment was detached during the load,
                        // requireActivity throws and the catch skips the update.
                        val hostActivity = requireActivity()
                        hostActivity.runOnUiThread(UiUpdateRunnable(1, this))
                    } catch (e: IllegalStateException) {
                    }
                }
            } else UiUpdateRunnable(1, this).run()
        } catch (e: IllegalStateException) {
        }
    }


    /**
     * Relies on onCreateView having set binding. The toolbar's navigation click goes to
     * ClickActionListener(0, this) rather than to onClick.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding?.toolbarPlansList?.setNavigationOnClickListener(ClickActionListener(0, this))
        interpolator = OvershootInterpolator()

        binding?.floatingActionButton?.setOnClickListener(this)
        binding?.textViewFloatNormalPlan?.setOnClickListener(this)
        binding?.textViewFloatRoaming?.setOnClickListener(this)
        binding?.textViewFloatWifi?.setOnClickListener(this)
        binding?.floatingButtonNormalPlan?.setOnClickListener(this)
        binding?.floatingButtonRoaming?.setOnClickListener(this)
        binding?.floatingButtonWifi?.setOnClickListener(this)
        binding?.buttonEditNormalPlan?.setOnClickListener(this)
        binding?.buttonEditRoamingPlan?.setOnClickListener(this)
        binding?.buttonEditWifiPlan?.setOnClickListener(this)
        binding?.buttonDeleteNormalPlan?.setOnClickListener(this)
        binding?.buttonDeleteRoamingPlan?.setOnClickListener(this)
        binding?.buttonDeleteWifiPlan?.setOnClickListener(this)

        //Hiding fab by default
        binding?.floatingButtonRoaming?.alpha = 0f
        binding?.floatingButtonNormalPlan?.alpha = 0f
        binding?.floatingButtonWifi?.alpha = 0f

        binding?.textViewFloatNormalPlan?.alpha = 0f
        binding?.textViewFloatRoaming?.alpha = 0f
        binding?.textViewFloatWifi?.alpha = 0f

        // The 100 px downward offset is the same collapsed position that collapseFabAnimations
        // animates to. The first expand in onClick therefore slides the views up from there.
        binding?.textViewFloatRoaming?.translationY = 100f
        binding?.textViewFloatNormalPlan?.translationY = 100f
        binding?.textViewFloatWifi?.translationY = 100f

        binding?.floatingButtonNormalPlan?.translationY = 100f
        binding?.floatingButtonRoaming?.translationY = 100f
        binding?.floatingButtonWifi?.translationY = 100f
    }

    /**
     * The empty-state image and text appear only when all three arrays are null. The main button
     * stays visible while at least one type is null, since its menu only adds plans. Example: with
     * only a normal plan, the empty state is hidden and the button is shown. With all three plans
     * stored, the button is gone.
     */
    fun updatePlanVisibility() {
        if (normalPlans == null && roamingPlans == null && wifiPlans == null) {
            binding?.imageViewNoPlans?.visibility = View.VISIBLE
            binding?.textViewNoPlans?.visibility = View.VISIBLE
        } else {
            binding?.imageViewNoPlans?.visibility = View.GONE
            binding?.textViewNoPlans?.visibility = View.GONE
        }

        if (normalPlans == null || roamingPlans == null || wifiPlans == null) {
            binding?.floatingActionButton?.visibility = View.VISIBLE
        } else {
            binding?.floatingActionButton?.visibility = View.GONE
        }
    }

    /**
     * Reverses the expand in onClick. The main button rotates back to 0 degrees, and each mini
     * button and label slides down 100 px while fading to alpha 0, all over 300 ms with the shared
     * interpolator.
     */
    fun collapseFabAnimations() {
        isFabExpanded = false
        binding?.floatingActionButton?.animate()?.setInterpolator(interpolator)?.rotation(0f)
            ?.setDuration(300)
            ?.start()

        binding?.floatingButtonRoaming?.animate()?.translationY(100f)
            ?.setDuration(300)
            ?.alpha(0f)
            ?.setInterpolator(interpolator)
            ?.start()

        binding?.floatingButtonNormalPlan?.animate()?.translationY(100f)
            ?.setDuration(300)
            ?.alpha(0f)
            ?.setInterpolator(interpolator)
            ?.start()

        binding?.floatingButtonWifi?.animate()?.translationY(100f)
            ?.setDuration(300)
            ?.alpha(0f)
            ?.setInterpolator(interpolator)
            ?.start()

        binding?.textViewFloatNormalPlan?.animate()?.translationY(100f)
            ?.setDuration(300)
            ?.alpha(0f)
            ?.setInterpolator(interpolator)
            ?.start()

        binding?.textViewFloatRoaming?.animate()?.translationY(100f)
            ?.setDuration(300)?.alpha(0f)
            ?.setInterpolator(interpolator)
            ?.start()

        binding?.textViewFloatWifi?.animate()?.translationY(100f)
            ?.setDuration(300)
            ?.alpha(0f)
            ?.setInterpolator(interpolator)
            ?.start()
    }

    /**
     * Deletes one plan type. SharedPreferences commit blocks until the file is written, so it
     * stays on this worker thread. The type's column from getZeroRatedColumn is then passed to
     * AppsDatabase.query together with the fixed arguments 14 and 0.
     */
    fun clearPlanFile(planName: String, planType: Int) {
        // Reuses the dialog created in onStart. If none exists, the null-safe call does nothing.
        loadingDialog?.show()
        thread {
            try {
                requireActivity().getSharedPreferences(planName, Context.MODE_PRIVATE).edit()
                    .clear().commit()
                val database = AppsDatabase.getInstance(requireActivity())
                if (database != null) {
                    // Skipped when getInstance returns null.
                    database.query(14, 0,
                        database.getZeroRatedColumn(planType))
                }
                // PlanState is flagged for refresh when the deleted type equals currentNetwork, or
                // when currentNetwork is 4, whatever the deleted type.
                if (PlanState.currentNetwork == planType) {
                    PlanState.refreshPending = true
                } else if (PlanState.currentNetwork == 4) {
                    PlanState.refreshPending = true
                }
                // DialogActionRunnable finishes the deletion on the UI thread, given the deleted
                // type.
                requireActivity().runOnUiThread(DialogActionRunnable(planType, this))
            } catch (e: IllegalStateException) {
            }
        }
    }

    /**
     * Starts CreateDataPlan with the type under PLAN_TYPE_LIST. onClick passes 1 to 3 from the add
     * options and 4 to 6 from the edit buttons. shouldLoadPlans is set first, so onStart reloads
     * the arrays when the fragment is shown again.
     */
    fun openCreatePlan(planType: Int) {
        try {
            shouldLoadPlans = true
            val intent = Intent(requireActivity(),
                CreateDataPlan::class.java)
            intent.putExtra("PLAN_TYPE_LIST", planType)
            startActivity(intent)
        } catch (e: IllegalStateException) {
        }
    }

    /**
     * Puts the fragment in the state for a missing normal plan: its card is hidden and its add
     * option appears in the mini button menu. The roaming and Wi-Fi versions below do the same
     * with their own views.
     */
    fun showNormalPlanState() {
        binding?.cardViewNormalPlan?.visibility = View.GONE
        binding?.textViewFloatNormalPlan?.visibility = View.VISIBLE
        binding?.floatingButtonNormalPlan?.visibility = View.VISIBLE
    }

    fun showRoamingPlanState() {
        binding?.cardViewRoamingPlan?.visibility = View.GONE
        binding?.textViewFloatRoaming?.visibility = View.VISIBLE
        binding?.floatingButtonRoaming?.visibility = View.VISIBLE
    }

    fun showWifiPlanState() {
        binding?.cardViewWifiPlan?.visibility = View.GONE
        binding?.textViewFloatWifi?.visibility = View.VISIBLE
        binding?.floatingButtonWifi?.visibility = View.VISIBLE
    }

    /**
     * Dispatches by comparing the clicked id with binding views. When binding is null, each
     * comparison is against null and fails, so the click is ignored.
     */
    override fun onClick(v: View?) {
        if (v == null) return
        if (v.id == binding?.floatingActionButton?.id) {
            if (isFabExpanded) {
                collapseFabAnimations()
            }else {
                // Expands the menu. The main button rotates to 54 degrees, and each mini button
                // and label slides up to its resting place while fading in, using the same 300 ms
                // overshoot animation.
                isFabExpanded = true
                binding?.floatingActionButton?.animate()?.setInterpolator(interpolator)?.rotation(54f)
                    ?.setDuration(300)
                    ?.start()

                binding?.floatingButtonRoaming?.animate()?.translationY(0f)
                    ?.setDuration(300)
                    ?.alpha(1f)
                    ?.setInterpolator(interpolator)
                    ?.start()

                binding?.floatingButtonNormalPlan?.animate()?.translationY(0f)
                    ?.setDuration(300)
                    ?.alpha(1f)
                    ?.setInterpolator(interpolator)
                    ?.start()

                binding?.floatingButtonWifi?.animate()?.translationY(0f)
                    ?.setDuration(300)
                    ?.alpha(1f)
                    ?.setInterpolator(interpolator)
                    ?.start()

                binding?.textViewFloatNormalPlan?.animate()?.translationY(0f)
                    ?.setDuration(300)
                    ?.alpha(1f)
                    ?.setInterpolator(interpolator)
                    ?.start()

                binding?.textViewFloatRoaming?.animate()?.translationY(0f)
                    ?.setDuration(300)
                    ?.alpha(1f)
                    ?.setInterpolator(interpolator)
                    ?.start()

                binding?.textViewFloatWifi?.animate()?.translationY(0f)
                    ?.setDuration(300)
                    ?.alpha(1f)
                    ?.setInterpolator(interpolator)
                    ?.start()
            }
        }else if (v.id == binding?.textViewFloatNormalPlan?.id || v.id == binding?.floatingButtonNormalPlan?.id) {
            // The label and its mini button act the same. Both close the menu before opening the
            // create screen for their type.
            collapseFabAnimations()
            openCreatePlan(1)
        }else if (v.id == binding?.textViewFloatRoaming?.id || v.id == binding?.floatingButtonRoaming?.id) {
            collapseFabAnimations()
            openCreatePlan(2)
        }else if (v.id == binding?.textViewFloatWifi?.id || v.id == binding?.floatingButtonWifi?.id) {
            collapseFabAnimations()
            openCreatePlan(3)
        }else if (v.id == binding?.buttonDeleteNormalPlan?.id) {
            // The array is nulled at once so the type counts as absent. Each type has its own
            // preferences file, which clearPlanFile empties on its worker thread.
            normalPlans = null
            clearPlanFile("com.example.myapp4", 1)
        }else if (v.id == binding?.buttonDeleteRoamingPlan?.id) {
            roamingPlans = null
            clearPlanFile("com.example.myappFile2", 2)
        }else if (v.id == binding?.buttonDeleteWifiPlan?.id) {
            wifiPlans = null
            clearPlanFile("oh.mypackage.hasnoname.wifi_plan_file", 3)
        }else if (v.id == binding?.buttonEditNormalPlan?.id) {
            // Edit buttons pass 4, 5 and 6 for normal, roaming and Wi-Fi, leaving 1 to 3 for
            // creating. The menu is not collapsed here.
            openCreatePlan(4)
        }else if (v.id == binding?.buttonEditRoamingPlan?.id) {
            openCreatePlan(5)
        }else if (v.id == binding?.buttonEditWifiPlan?.id) {
            openCreatePlan(6)
        }
    }
    
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement UsageCallback, otherwise the cast throws ClassCastException.
        listener = context as UsageCallback?
    }
    
    /**
     * Checks that every required child exists before building PlansListViews, so other methods can
     * rely on a complete holder. A missing view throws instead of returning a view.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_data_plans_list, container, false)
        // Look up every required child view; the id of the first missing one is reported
        var id = R.id.buttonDeleteNormalPlan
        // A failed lookup leaves this labelled block with id still holding that view's resource
        // id, and control falls through to the throw. Example: if textViewNoPlans were absent, the
        // message would carry its resource name.
        run missingId@{
            val buttonDeleteNormalPlan = ViewBindings.findChildViewById<MaterialButton>(view, id)
                ?: return@missingId
            id = R.id.buttonDeleteRoamingPlan
            val buttonDeleteRoamingPlan = ViewBindings.findChildViewById<MaterialButton>(view, id)
                ?: return@missingId
            id = R.id.buttonDeleteWifiPlan
            val buttonDeleteWifiPlan = ViewBindings.findChildViewById<MaterialButton>(view, id)
                ?: return@missingId
            id = R.id.buttonEditNormalPlan
            val buttonEditNormalPlan = ViewBindings.findChildViewById<MaterialButton>(view, id)
                ?: return@missingId
            id = R.id.buttonEditRoamingPlan
            val buttonEditRoamingPlan = ViewBindings.findChildViewById<MaterialButton>(view, id)
                ?: return@missingId
            id = R.id.buttonEditWifiPlan
            val buttonEditWifiPlan = ViewBindings.findChildViewById<MaterialButton>(view, id)
                ?: return@missingId
            id = R.id.cardViewNormalPlan
            val cardViewNormalPlan = ViewBindings.findChildViewById<CardView>(view, id)
                ?: return@missingId
            id = R.id.cardViewRoamingPlan
            val cardViewRoamingPlan = ViewBindings.findChildViewById<CardView>(view, id)
                ?: return@missingId
            id = R.id.cardViewWifiPlan
            val cardViewWifiPlan = ViewBindings.findChildViewById<CardView>(view, id)
                ?: return@missingId
            id = R.id.constraintLayoutNormalPlan
            // The three constraint layouts and imageView1, imageViewPhone and imageViewWifi are
            // only checked for presence. PlansListViews receives none of them.
            ViewBindings.findChildViewById<ConstraintLayout>(view, id) ?: return@missingId
            id = R.id.constraintLayoutRoamingPlan
            ViewBindings.findChildViewById<ConstraintLayout>(view, id) ?: return@missingId
            id = R.id.constraintLayoutWifiPlan
            ViewBindings.findChildViewById<ConstraintLayout>(view, id) ?: return@missingId
            id = R.id.floatingActionButton
            val floatingActionButton = ViewBindings.findChildViewById<FloatingActionButton>(view, id)
                ?: return@missingId
            id = R.id.floatingButtonNormalPlan
            val floatingButtonNormalPlan = ViewBindings.findChildViewById<FloatingActionButton>(view, id)
                ?: return@missingId
            id = R.id.floatingButtonRoaming
            val floatingButtonRoaming = ViewBindings.findChildViewById<FloatingActionButton>(view, id)
                ?: return@missingId
            id = R.id.floatingButtonWifi
            val floatingButtonWifi = ViewBindings.findChildViewById<FloatingActionButton>(view, id)
                ?: return@missingId
            id = R.id.imageView1
            ViewBindings.findChildViewById<ImageView>(view, id) ?: return@missingId
            id = R.id.imageViewNoPlans
            val imageViewNoPlans = ViewBindings.findChildViewById<ImageView>(view, id)
                ?: return@missingId
            id = R.id.imageViewPhone
            ViewBindings.findChildViewById<ImageView>(view, id) ?: return@missingId
            id = R.id.imageViewWifi
            ViewBindings.findChildViewById<ImageView>(view, id) ?: return@missingId
            id = R.id.textViewFloatNormalPlan
            val textViewFloatNormalPlan = ViewBindings.findChildViewById<TextView>(view, id)
                ?: return@missingId
            id = R.id.textViewFloatRoaming
            val textViewFloatRoaming = ViewBindings.findChildViewById<TextView>(view, id)
                ?: return@missingId
            id = R.id.textViewFloatWifi
            val textViewFloatWifi = ViewBindings.findChildViewById<TextView>(view, id)
                ?: return@missingId
            id = R.id.textViewNoPlans
            val textViewNoPlans = ViewBindings.findChildViewById<TextView>(view, id)
                ?: return@missingId
            id = R.id.textViewNormalPlanHeading
            val textViewNormalPlanHeading = ViewBindings.findChildViewById<TextView>(view, id)
                ?: return@missingId
            id = R.id.textViewPlanTypeList
            val textViewPlanTypeList = ViewBindings.findChildViewById<TextView>(view, id)
                ?: return@missingId
            id = R.id.textViewRoamingPlanHeading
            val textViewRoamingPlanHeading = ViewBindings.findChildViewById<TextView>(view, id)
                ?: return@missingId
            id = R.id.textViewRoamingPlanTypeList
            val textViewRoamingPlanTypeList = ViewBindings.findChildViewById<TextView>(view, id)
                ?: return@missingId
            id = R.id.textViewWifiPlanHeading
            val textViewWifiPlanHeading = ViewBindings.findChildViewById<TextView>(view, id)
                ?: return@missingId
            id = R.id.textViewWifiPlanTypeList
            val textViewWifiPlanTypeList = ViewBindings.findChildViewById<TextView>(view, id)
                ?: return@missingId
            id = R.id.toolbar_plans_list
            val toolbarPlansList = ViewBindings.findChildViewById<Toolbar>(view, id)
                ?: return@missingId

            // Requires the layout's root to be a ConstraintLayout. It becomes both the holder's
            // root and the fragment's view.
            val root = view as ConstraintLayout
            binding = PlansListViews(root, buttonDeleteNormalPlan, buttonDeleteRoamingPlan,
                buttonDeleteWifiPlan, buttonEditNormalPlan, buttonEditRoamingPlan, buttonEditWifiPlan,
                cardViewNormalPlan, cardViewRoamingPlan, cardViewWifiPlan, floatingActionButton,
                floatingButtonNormalPlan, floatingButtonRoaming, floatingButtonWifi, imageViewNoPlans,
                textViewFloatNormalPlan, textViewFloatRoaming, textViewFloatWifi, textViewNoPlans,
                textViewNormalPlanHeading, textViewPlanTypeList, textViewRoamingPlanHeading,
                textViewRoamingPlanTypeList, textViewWifiPlanHeading, textViewWifiPlanTypeList,
                toolbarPlansList)
            return root
        }
        // Reached only through return@missingId, since the block otherwise returns root.
        throw NullPointerException(
            "Missing required view with ID: " + view.resources.getResourceName(id))
    }
}
