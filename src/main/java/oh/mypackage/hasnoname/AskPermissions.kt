/*
 * Runs a permission setup screen that asks for one missing permission at a time, then hands off to
 * the main screen. Each onResume calls checkPermissions, which tests the permissions in a fixed
 * order, shows the icon and text for the first one not granted, and records it in permissionState.
 * Once every check passes, checkNewUser either shows a RetryDialog to a first-time user or calls
 * startMainFlow. Accepting that dialog stores IS_NEW_USER as false and continues into
 * startMainFlow, while dismissing it closes the activity. The permission button is wired to
 * UsageAccessClickListener, which receives the activity and a runtime-permission launcher.
 */
package oh.mypackage.hasnoname

import android.Manifest
import android.app.AlarmManager
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import app.settings.AskPermissionsBinding
import app.ui.AppOpsHelper
import app.ui.RetryDialog
import app.ui.RetryDialogListener
import app.ui.PleaseWaitDialog
import app.ui.UsageAccessClickListener
import app.ui.Utils
import com.google.android.material.button.MaterialButton
import com.google.android.material.imageview.ShapeableImageView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.viewbinding.ViewBindings
import com.google.firebase.crashlytics.FirebaseCrashlytics
import plan.PlanState

class AskPermissions : AppCompatActivity(), RetryDialogListener {
    lateinit var permissionBinding: AskPermissionsBinding
    lateinit var sharedPref: SharedPreferences

    /**
     * Keeping this reference lets checkNewUser show at most one RetryDialog, however often
     * onResume runs; onDialogDismissed and onDestroy clear it.
     */
    var permissionDialog: RetryDialog? = null
    var restartDialog: PleaseWaitDialog? = null

    /**
     * Codes for the permission currently being asked for; checkPermissions overwrites
     * permissionState, which starts as statePhone.
     */
    val stateUsageStats = 2
    val statePhone = 1
    val stateAlarm = 3
    val stateNotification = 4
    var permissionState = statePhone

    /**
     * The first failing check wins. For example, on Android 13 with usage access and exact alarms
     * allowed but notifications denied, permissionState becomes 4 and the notification text is
     * shown.
     */
    fun checkPermissions() {
        // READ_PHONE_STATE is only required below Q; on Q and later this branch is skipped and the
        // usage-stats check comes first.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissionState = statePhone
            permissionBinding.imageViewPermission.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.icon_call_permission, null))
            permissionBinding.textViewDescriptionPermission.setText(R.string.permission_phone)
            permissionBinding.imageViewPermission.fadeIn()
            permissionBinding.textViewDescriptionPermission.fadeIn()
        } else {
            val appOps: AppOpsManager = getSystemService(APP_OPS_SERVICE) as AppOpsManager
            // Below Q the deprecated checkOpNoThrow is used for OPSTR_GET_USAGE_STATS, which
            // returns a mode instead of throwing.
            val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                AppOpsHelper.checkOp(
                    appOps, android.os.Process.myUid(), packageName
                )
            } else {
                @Suppress("DEPRECATION")
                appOps.checkOpNoThrow(
                    AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), packageName
                )
            }
            // Any mode other than MODE_ALLOWED, MODE_DEFAULT included, is treated as not granted.
            if (mode != AppOpsManager.MODE_ALLOWED) {
                permissionState = stateUsageStats
                permissionBinding.imageViewPermission.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.icon_settings, null))
                permissionBinding.textViewDescriptionPermission.setText(R.string.permission_usage_stats)
                permissionBinding.imageViewPermission.fadeIn()
                permissionBinding.textViewDescriptionPermission.fadeIn()
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
                if (!alarmManager.canScheduleExactAlarms()) {
                    permissionState = stateAlarm
                    permissionBinding.imageViewPermission.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.icon_alarm, null))
                    permissionBinding.textViewDescriptionPermission.setText(R.string.permission_alarm)
                    permissionBinding.imageViewPermission.fadeIn()
                    permissionBinding.textViewDescriptionPermission.fadeIn()
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    permissionState = stateNotification
                    permissionBinding.imageViewPermission.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.icon_notification1, null))
                    permissionBinding.textViewDescriptionPermission.setText(R.string.permission_notification)
                    permissionBinding.imageViewPermission.fadeIn()
                    permissionBinding.textViewDescriptionPermission.fadeIn()
                } else {
                    checkNewUser()
                }
            } else {
                checkNewUser()
            }
        }
    }

    fun checkNewUser() {
        // The default of true means a missing key counts as a new user. The prompt views are
        // hidden so only the dialog shows.
        if (sharedPref.getBoolean("IS_NEW_USER", true)) {
            permissionBinding.buttonClickPermission.visibility = View.GONE
            permissionBinding.imageViewPermission.visibility = View.GONE
            permissionBinding.textViewDescriptionPermission.visibility = View.GONE
            permissionBinding.textViewPermission.visibility = View.GONE
            // onResume can call this again while the dialog is open, so a second dialog is only
            // created when none exists.
            if (permissionDialog == null) {
                permissionDialog = RetryDialog(this, this)
                permissionDialog!!.show()
            }
        } else {
            startMainFlow()
        }
    }

    fun startMainFlow() {
        // The service starts only when PlanState.currentNetwork is 0, but MainActivity opens either way.
        if (PlanState.currentNetwork == 0) {
            Utils.appListLoadPending = true
            // From O onward a background start must use startForegroundService, and the service
            // then has to call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(
                    Intent(
                        this, MyForegroundService::class.java
                    )
                )
            } else {
                startService(
                    Intent(
                        this, MyForegroundService::class.java
                    )
                )
            }
        }
        // Dismissing the wait dialog before finish avoids leaving a window attached to a finished
        // activity.
        restartDialog?.dismiss()
        val intent = Intent(this, MainActivity::class.java)
        // The no-animation flag and overridePendingTransition(0, 0) make the switch instant;
        // finish removes this screen so Back does not return to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        startActivity(intent)
        overridePendingTransition(0, 0)
        finish()
    }

    /**
     * Declining closes the screen without saving IS_NEW_USER, so the dialog appears again on the
     * next launch.
     */
    override fun onDialogDismissed() {
        permissionDialog?.dismiss()
        permissionDialog = null
        finish()
    }

    /**
     * restartDialog is created before startMainFlow so that its dismiss call finds the dialog. The
     * flag is written with apply, which saves asynchronously.
     */
    override fun onDialogAccepted() {
        restartDialog = PleaseWaitDialog(this)
        permissionDialog?.dismiss()
        restartDialog?.show()
        sharedPref.edit().putBoolean("IS_NEW_USER", false).apply()
        startMainFlow()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        sharedPref = getSharedPreferences(
            "settings_shared_preferences_file", Context.MODE_PRIVATE
        )
        // The night mode is set before super.onCreate so the activity is created with it. Stored
        // values outside 0 to 3 leave the current mode unchanged.
        when (sharedPref.getInt("SETTINGS_THEME", 0)) {
            0 -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            1 -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            2 -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            3 -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY)
        }
        super.onCreate(savedInstanceState)

        // Bind the layout's children; a missing one fails with its resource name
        val view = layoutInflater.inflate(R.layout.activity_ask_permissions, null, false)
        val buttonClickPermission = ViewBindings.findChildViewById<View>(view, R.id.buttonClickPermission) as MaterialButton?
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.buttonClickPermission))
        val imageViewPermission = ViewBindings.findChildViewById<View>(view, R.id.imageViewPermission) as ShapeableImageView?
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.imageViewPermission))
        val textViewDescriptionPermission = ViewBindings.findChildViewById<View>(view, R.id.textViewDescriptionPermission) as TextView?
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.textViewDescriptionPermission))
        val textViewPermission = ViewBindings.findChildViewById<View>(view, R.id.textViewPermission) as TextView?
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.textViewPermission))
        val toolbarPermissions = ViewBindings.findChildViewById<View>(view, R.id.toolbarPermissions)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.toolbarPermissions))
        // The cast assumes the layout root is a ConstraintLayout and throws ClassCastException
        // otherwise.
        val root = view as ConstraintLayout
        permissionBinding = AskPermissionsBinding(
            root, buttonClickPermission, imageViewPermission, textViewDescriptionPermission, textViewPermission, toolbarPermissions
        )
        setContentView(root)
        // The toolbar is looked up by customToolbar from the content view, separately from the
        // bound toolbarPermissions view.
        val toolbar = findViewById<Toolbar>(R.id.customToolbar)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // getBoolean returns a non-null value here, true when the key was never stored.
        val crashEnabled: Boolean? = sharedPref.getBoolean("CRASH_ENABLED", true)
        // Apply the stored crash-reporting choice to Crashlytics' data collection
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(crashEnabled ?: true)

        // The launcher must be registered during onCreate, before the activity starts. Its result
        // is ignored because onResume re-runs checkPermissions.
        val launcher = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        }
        permissionBinding.buttonClickPermission.setOnClickListener(
            UsageAccessClickListener(
                this, launcher
            )
        )
    }

    /**
     * Dialogs still showing are dismissed so no window leaks when the activity is destroyed.
     */
    override fun onDestroy() {
        permissionDialog?.dismiss()
        restartDialog?.dismiss()
        permissionDialog = null
        restartDialog = null
        super.onDestroy()
    }

    /**
     * Rechecking on every resume picks up permissions granted in system settings when the user
     * comes back.
     */
    override fun onResume() {
        super.onResume()
        checkPermissions()
    }

    /**
     * Sets the view fully transparent, then fades it to opaque over 500 ms. Visibility is
     * untouched, so views set to GONE stay hidden.
     */
    fun View.fadeIn() {
        alpha = 0f
        animate().alpha(1f).setDuration(500)
    }
}
