/*
 * Shows the settings screen and keeps its choices in the private preferences file
 * "settings_shared_preferences_file": theme, notification plan, crash reporting and the speed
 * indicator. onCreateView inflates the binding, and onViewCreated opens the preferences and wires
 * the buttons, switches and spinners. onClick and the spinner listeners then write each change
 * back and apply it at once: the theme goes to AppCompatDelegate, the plan to the shared
 * PlanState, and crash reporting to Crashlytics. The speed indicator choice is saved on a worker
 * thread before a MyForegroundService intent is handed to the UI thread, and onDestroyView
 * dismisses open dialogs and drops the binding and host callback.
 */
package app.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.TrafficStats
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import app.navigation.NavigationClickListener
import plan.PlanState
import app.settings.SettingsBinding
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlin.concurrent.thread
import oh.mypackage.hasnoname.MyForegroundService
import oh.mypackage.hasnoname.R

class SettingsFragment : Fragment(), View.OnClickListener {
    private var binding: SettingsBinding? = null
    /**
     * Assigned in onViewCreated before any click or spinner listener is registered, so every read
     * in onClick and restoreSpinnerSelections happens after it is set.
     */
    private lateinit var sharedPref: SharedPreferences
    /**
     * Kept only so onDestroyView can dismiss the dialog if it is still open when the view goes
     * away.
     */
    private var refreshDialog: AlertDialog? = null
    /**
     * Set when the speed indicator switch is toggled, and dismissed in onDestroyView if it is
     * still showing.
     */
    @JvmField var progressDialog: PleaseWaitDialog? = null
    private var listener: UsageCallback? = null

    /**
     * Dialogs are dismissed while their window is still valid. Clearing binding and listener
     * afterwards means that later binding?. calls become no-ops instead of touching destroyed
     * views.
     */
    override fun onDestroyView() {
        progressDialog?.dismiss()
        refreshDialog?.dismiss()
        binding = null
        listener = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // binding is null when inflation failed in onCreateView, so this call and every
        // binding?.apply below are skipped in that case.
        binding?.toolbar?.setNavigationOnClickListener(NavigationClickListener(1, this))

        // requireActivity throws IllegalStateException when the fragment is no longer attached.
        // The catch then leaves the screen without listeners instead of crashing.
        try {
            val context = requireActivity()
            sharedPref =
                context.getSharedPreferences(
                    "settings_shared_preferences_file",
                    Context.MODE_PRIVATE
                )
            binding?.apply {
                refreshAppsButton.setOnClickListener(this@SettingsFragment)
                ignoreBatteryButton.setOnClickListener(this@SettingsFragment)
                crashReportsSwitch.setOnClickListener(this@SettingsFragment)
                // The toggle is only offered when TrafficStats can count packets on this device
                // and the API level is at least 26. The stored default of true applies until the
                // user first changes it.
                if (TrafficStats.getTotalRxPackets() != TrafficStats.UNSUPPORTED.toLong() &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ) {
                    speedIndicatorSwitch.setOnClickListener(this@SettingsFragment)
                    speedIndicatorSwitch.isChecked =
                        sharedPref.getBoolean("SPEED_INDICATOR_ON", true)
                } else {
                    // All four parts of the speed indicator row are hidden together, so no part of
                    // it stays on screen without a working switch.
                    speedIndicatorSwitch.visibility = View.GONE
                    speedIndicatorText.visibility = View.GONE
                    speedIndicatorSubtitle.visibility = View.GONE
                    speedIndicatorDivider.visibility = View.GONE
                }
                // Positions in this array are the values stored under SETTINGS_THEME and mapped to
                // night modes in restoreSpinnerSelections.
                ArrayAdapter
                    .createFromResource(
                        requireActivity(),
                        R.array.settings_theme_options,
                        R.layout.spinner_items
                    )
                    .also { adapter ->
                        adapter.setDropDownViewResource(R.layout.spinner_items)
                        themeSpinner.adapter = adapter
                    }
                // Positions in this array are the values stored under NOTIFICATION_PLAN and copied
                // into PlanState.notificationPlan.
                ArrayAdapter
                    .createFromResource(
                        requireActivity(),
                        R.array.settings_notification_plan,
                        R.layout.spinner_items
                    )
                    .also { adapter ->
                        adapter.setDropDownViewResource(R.layout.spinner_items)
                        notificationSpinner.adapter = adapter
                    }
                // This must come after both adapters are set, because setSelection indexes into
                // them.
                restoreSpinnerSelections()
                crashReportsSwitch.isChecked = sharedPref.getBoolean("CRASH_ENABLED", true)
            }
        } catch (e: IllegalStateException) {
        }
    }

    /**
     * The OK button's AskPermissionsDialogClickListener receives this fragment, while Cancel uses
     * DismissDialogClickListener. A detached fragment makes requireActivity throw, and nothing is
     * shown.
     */
    private fun showRefreshDialog() {
        try {
            AlertDialog.Builder(requireActivity())
                .setTitle(R.string.dialog_apps_refresh)
                .setPositiveButton("OK", AskPermissionsDialogClickListener(this))
                .setNegativeButton("Cancel", DismissDialogClickListener())
                .create()
                .apply {
                    // The dialog is stored before show(), so onDestroyView can dismiss it from
                    // then on.
                    refreshDialog = this
                    show()
                }
        } catch (e: IllegalStateException) {
        }
    }

    /**
     * Restores both spinners from preferences, defaulting to position 0, and only then installs
     * the listeners that save and apply new picks.
     */
    private fun restoreSpinnerSelections() {
        binding?.apply {
            themeSpinner.setSelection(sharedPref.getInt("SETTINGS_THEME", 0), false)
            notificationSpinner.setSelection(
                sharedPref.getInt("NOTIFICATION_PLAN", 0),
                false
            )
            themeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    adapterView: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    sharedPref
                        .edit()
                        .putInt("SETTINGS_THEME", position)
                        .apply()
                    // The mapping from saved position to night mode is 0 follow system, 1 dark, 2
                    // light and 3 follow battery saver. Any other position is still saved but
                    // leaves the current mode unchanged.
                    when (position) {
                        0 -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                        1 -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                        2 -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                        3 -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY)
                    }
                }

                override fun onNothingSelected(adapterView: AdapterView<*>?) {}
            }
            notificationSpinner.onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        adapterView: AdapterView<*>?,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {
                        // refreshPending is raised only for currentNetwork 4 with lastNetwork 1 or 2; any
                        // other combination leaves it as it was.
                        sharedPref.edit().putInt("NOTIFICATION_PLAN", position).apply()
                        // PlanState is shared state, so the new plan is visible to any other code
                        // reading it without re-reading preferences.
                        PlanState.notificationPlan = position
                        when (PlanState.currentNetwork) {
                            4 -> when (PlanState.lastNetwork) {
                                1, 2 -> PlanState.refreshPending = true
                            }
                        }
                    }

                    override fun onNothingSelected(adapterView: AdapterView<*>?) {}
                }
        }
    }

    /**
     * The clicked view's id is compared with each bound view's id in order. Every branch that
     * reaches requireActivity is covered by the outer IllegalStateException catch.
     */
    override fun onClick(view: View?) {
        try {
            when (view?.id) {
                binding?.ignoreBatteryButton?.id -> {
                    try {
                        // This throws when no activity handles the battery optimization screen.
                        // The user then gets a short toast instead.
                        startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                    } catch (e: Exception) {
                        requireActivity().applicationContext.apply {
                            Toast.makeText(this, R.string.ignore_battery_optimization, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                binding?.crashReportsSwitch?.id -> {
                    // The same post-click switch state is both stored, so it survives restarts,
                    // and passed to Crashlytics, so collection changes immediately.
                    sharedPref
                        .edit()
                        .putBoolean(
                            "CRASH_ENABLED", binding
                                ?.crashReportsSwitch
                                ?.isChecked!!
                        )
                        .apply()
                    FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(binding?.crashReportsSwitch?.isChecked!!)
                }
                binding?.refreshAppsButton?.id -> showRefreshDialog()
                binding?.speedIndicatorSwitch?.id -> {
                    // The wait dialog is shown on the UI thread before the preference write moves
                    // to a worker thread.
                    progressDialog = PleaseWaitDialog(requireActivity()).apply { show() }
                    // Read here, as the view may be gone by the time the thread runs.
                    val isChecked = binding
                        ?.speedIndicatorSwitch
                        ?.isChecked!!
                    // This runs on a plain background thread, so the blocking commit below does
                    // not stall the UI.
                    thread {
                        try {
                            // commit writes synchronously, so the new value is stored before the
                            // service intent is built and posted.
                            sharedPref
                                .edit()
                                .putBoolean("SPEED_INDICATOR_ON", isChecked
                                )
                                .commit()
                            // If the fragment detaches while the thread runs, requireActivity
                            // throws. The catch then ends the thread without posting the service
                            // start.
                            val context = requireActivity()
                            val intent = Intent(context, MyForegroundService::class.java)
                            // The StartServiceRunnable gets both this fragment and the intent, and
                            // it runs on the UI thread.
                            requireActivity().runOnUiThread(StartServiceRunnable(this, intent))
                        } catch (exception: IllegalStateException) {
                        }
                    }
                }
            }
        } catch (e: IllegalStateException) {
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host activity that does not implement UsageCallback makes this cast throw
        // ClassCastException during attach.
        listener = context as UsageCallback
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        group: ViewGroup?,
        bundle: Bundle?
    ): View? {
        // If inflation throws, a toast is shown and null is returned, so the fragment has no view
        // and binding stays null.
        try {
            binding = SettingsBinding.inflate(inflater, group)
            return binding?.rootView
        } catch (exception: Exception) {
            "Something went wrong".let {
                Toast.makeText(context?.applicationContext, it, Toast.LENGTH_SHORT).show()
            }
            return null
        }
    }
}
