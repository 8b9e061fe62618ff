/*
 * Lets the user turn a floating overlay service on and off and pick the overlay's background and
 * text colors. onCreateView inflates the layout, checks that it is complete and builds the
 * binding. onViewCreated then wires the click handlers and loads the saved colors into fields and
 * swatches. Turning the switch on checks the overlay permission and either starts
 * FloatingSpeedService with the colors as extras or offers a permission dialog; the
 * awaitingPermission flag is settled in onResume. Most calls that reach the activity catch
 * IllegalStateException, which requireActivity throws once the fragment is detached, and those
 * calls then do nothing.
 */
package app.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.switchmaterial.SwitchMaterial
import app.color.PickedColorListener
import app.colordialog.ColorDialogBuilder
import app.colordialog.ColorDialogClickListener
import app.colordialog.ColorWheelView
import app.settings.FragmentFloatingWindowBinding
import androidx.viewbinding.ViewBindings
import oh.mypackage.hasnoname.FloatingSpeedService
import oh.mypackage.hasnoname.R

/**
 * A single onClick serves the switch and both color swatches, telling them apart by view id.
 */
class FloatingWindowFragment : Fragment(), View.OnClickListener {

    /**
     * Set in onCreateView and cleared in onDestroyView, so every access goes through ?. and does
     * nothing while no view exists.
     */
    var binding: FragmentFloatingWindowBinding? = null

    var sharedPreferences: SharedPreferences? = null

    /**
     * Created once in onViewCreated and reused by startFloatingService, which uses !! and so
     * relies on onViewCreated having run without being detached.
     */
    var updateWindowIntent: Intent? = null

    /**
     * Colors are ARGB ints; they stay 0 until onViewCreated loads them, and the saved values
     * default to opaque black and opaque white.
     */
    var windowBackgroundColor = 0
    var windowTextColor = 0
    /**
     * Read by showColorPicker as the dialog title, so onClick sets it before opening the picker.
     */
    var dialogTitle = ""

    // 0 = window background color, 1 = window text color
    var colorTarget = 0
    /**
     * When true, the next onResume clears it and then either starts the service or resets the
     * switch.
     */
    @JvmField var awaitingPermission = false
    /**
     * Assigned in onAttach from the host activity.
     */
    @JvmField var callbacks: UsageCallback? = null

    /**
     * Kept so that onDestroyView can dismiss any dialog still open.
     */
    var colorPickerDialog: AlertDialog? = null
    var dialogPermission: AlertDialog? = null


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_floating_window, container, false)
        // Every required child view is looked up; the first missing one is reported by its id
        var missingId = R.id.constraint_layout_child_scroll
        // run is inline, so return@run only leaves the block and missingId still names the last
        // view looked up, while return root leaves onCreateView itself; for example, if
        // ivWindowBackColor is absent, the exception below names R.id.ivWindowBackColor.
        run {
            if (ViewBindings.findChildViewById(view, R.id.constraint_layout_child_scroll) as ConstraintLayout? == null) return@run
            missingId = R.id.fragment_floating_my_native
            if (ViewBindings.findChildViewById(view, R.id.fragment_floating_my_native) as FragmentContainerView? == null) return@run
            missingId = R.id.ivForBackColorClick
            val ivForBackColorClick =
                ViewBindings.findChildViewById(view, R.id.ivForBackColorClick) as ImageView? ?: return@run
            missingId = R.id.ivForTextColorClick
            val ivForTextColorClick =
                ViewBindings.findChildViewById(view, R.id.ivForTextColorClick) as ImageView? ?: return@run
            missingId = R.id.ivWindowBackColor
            val ivWindowBackColor =
                ViewBindings.findChildViewById(view, R.id.ivWindowBackColor) as ShapeableImageView? ?: return@run
            missingId = R.id.ivWindowTextColor
            val ivWindowTextColor =
                ViewBindings.findChildViewById(view, R.id.ivWindowTextColor) as ShapeableImageView? ?: return@run
            missingId = R.id.scroll_view_floating_window
            if (ViewBindings.findChildViewById(view, R.id.scroll_view_floating_window) as ScrollView? == null) return@run
            missingId = R.id.switchFloating
            val switchFloating =
                ViewBindings.findChildViewById(view, R.id.switchFloating) as SwitchMaterial? ?: return@run
            missingId = R.id.toolbarFloating
            val toolbarFloating =
                ViewBindings.findChildViewById(view, R.id.toolbarFloating) as Toolbar? ?: return@run
            missingId = R.id.tvCustomize
            if (ViewBindings.findChildViewById(view, R.id.tvCustomize) as TextView? == null) return@run
            missingId = R.id.tvFloatingWindow
            if (ViewBindings.findChildViewById(view, R.id.tvFloatingWindow) as TextView? == null) return@run
            missingId = R.id.tvStatus
            val tvStatus =
                ViewBindings.findChildViewById(view, R.id.tvStatus) as TextView? ?: return@run
            missingId = R.id.tvTextColorDescription
            if (ViewBindings.findChildViewById(view, R.id.tvTextColorDescription) as TextView? == null) return@run
            missingId = R.id.tvTextColorHeading
            if (ViewBindings.findChildViewById(view, R.id.tvTextColorHeading) as TextView? == null) return@run
            missingId = R.id.tvWindowBackDescription
            if (ViewBindings.findChildViewById(view, R.id.tvWindowBackDescription) as TextView? == null) return@run
            missingId = R.id.tvWindowBackHeading
            if (ViewBindings.findChildViewById(view, R.id.tvWindowBackHeading) as TextView? == null) return@run
            // The inflated root must itself be a ConstraintLayout, or this cast throws
            // ClassCastException.
            val root = view as ConstraintLayout
            // Only eight of the views are kept in the binding; the others are checked for presence
            // and nothing more.
            binding = FragmentFloatingWindowBinding(
                root, ivForBackColorClick, ivForTextColorClick, ivWindowBackColor,
                ivWindowTextColor, switchFloating, toolbarFloating, tvStatus
            )
            return root
        }
        throw NullPointerException(
            "Missing required view with ID: " + view.resources.getResourceName(missingId)
        )
    }

    override fun onDestroyView() {
        // Dismissing here keeps open dialogs from outliving the view they act on.
        colorPickerDialog?.dismiss()
        dialogPermission?.dismiss()
        binding = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        if (awaitingPermission) {
            // The flag is cleared before the check, so each permission request is handled on one
            // resume only.
            awaitingPermission = false
            // A detached fragment counts as having no overlay permission.
            val canDraw = try {
                Settings.canDrawOverlays(requireActivity())
            } catch (e: IllegalStateException) {
                false
            }
            if (canDraw) {
                startFloatingService()
            } else {
                updateToggleState(false)
            }
        } else {
            // ON is shown only while the service reports running and the overlay permission still
            // holds; if the permission was revoked, the switch shows OFF even while the service
            // runs.
            if (FloatingSpeedService.running == true) {
                val canDraw = try {
                    Settings.canDrawOverlays(requireActivity())
                } catch (e: IllegalStateException) {
                    false
                }
                if (canDraw) {
                    updateToggleState(true)
                } else {
                    updateToggleState(false)
                }
            } else {
                updateToggleState(false)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding?.toolbarFloating?.setNavigationOnClickListener(
            FloatingWindowBackListener(
                this
            )
        )
        binding?.switchFloating?.setOnClickListener(this)
        binding?.ivForBackColorClick?.setOnClickListener(this)
        binding?.ivForTextColorClick?.setOnClickListener(this)

        // If the fragment is detached, the catch leaves the intent null and both colors at 0.
        try {
            updateWindowIntent = Intent(requireActivity(), FloatingSpeedService::class.java)
            sharedPreferences = requireActivity()
                .getSharedPreferences("settings_shared_preferences_file", Context.MODE_PRIVATE)
            // If the key is missing, the background defaults to opaque black and the text (below)
            // to opaque white.
            windowBackgroundColor = sharedPreferences!!.getInt(
                "SAVED_WINDOW_BACKGROUND", Color.parseColor("#FF000000"))
            windowTextColor = sharedPreferences!!.getInt(
                "SAVED_TEXT_COLOR", Color.parseColor("#FFFFFFFF"))
            binding?.ivWindowBackColor?.setBackgroundColor(windowBackgroundColor)
            binding?.ivWindowTextColor?.setBackgroundColor(windowTextColor)
        } catch (e: IllegalStateException) {
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement UsageCallback or attaching throws ClassCastException.
        callbacks = context as UsageCallback
    }

    /**
     * The Enable button's listener receives this fragment; Cancel leaves the switch off, since
     * onClick has already turned it off.
     */
    fun showPermissionDialog() {
        try {
            dialogPermission = AlertDialog.Builder(requireActivity())
                .setTitle("Permission Required")
                .setMessage("Please enable the permission to activate the floating window feature")
                .setPositiveButton("Enable", OverlayPermissionClickListener(this))
                .setNegativeButton("Cancel", CancelDialogClickListener())
                .create()
            dialogPermission?.show()
        } catch (e: IllegalStateException) {
        }
    }

    /**
     * Keeps the switch and the status text in step; every on/off change in this class goes through
     * here.
     */
    fun updateToggleState(isOn: Boolean) {
        binding?.switchFloating?.isChecked = isOn
        binding?.tvStatus?.text = if (isOn) "ON" else "OFF"
    }

    fun showColorPicker() {
        try {
            val activity = requireActivity()
            val colorDialogBuilder = ColorDialogBuilder(activity)
            val alertBuilder = colorDialogBuilder.builder
            val colorWheel = colorDialogBuilder.colorWheelView
            alertBuilder.setTitle(dialogTitle)
            // The first entry of initialColors takes the app's primary_color.
            colorDialogBuilder.initialColors[0] = activity.getColor(R.color.primary_color)
            colorWheel.setRenderer(ColorWheelView.FLOWER)
            colorWheel.setDensity(12)
            colorWheel.listeners.add(ColorSelectionListener())

            // onClick has already set colorTarget to say which color the user is choosing, and
            // this fragment is handed to the listener.
            val pickedColorListener = PickedColorListener(this)

            val positiveListener = ColorDialogClickListener(colorDialogBuilder, pickedColorListener)

            alertBuilder.setPositiveButton("ok", positiveListener)
                .setNegativeButton("cancel", NoOpDialogClickListener())
            // Stored in the field so that onDestroyView can dismiss it.
            colorPickerDialog = colorDialogBuilder.build()
            colorPickerDialog?.show()
        } catch (e: IllegalStateException) {
        }
    }

    fun startFloatingService() {
        // Checked outside the second try, so a detached fragment takes the toast branch, whose
        // requireActivity call then throws into the catch below.
        val canDraw = try {
            Settings.canDrawOverlays(requireActivity())
        } catch (e: IllegalStateException) {
            false
        }
        try {
            if (canDraw) {
                updateToggleState(true)
                // The extras come from the current fields; with the defaults they carry 0xFF000000
                // and 0xFFFFFFFF.
                updateWindowIntent!!.putExtra("WINDOW_BACKGROUND_COLOR", windowBackgroundColor)
                updateWindowIntent!!.putExtra("WINDOW_TEXT_COLOR", windowTextColor)
                requireActivity().startService(updateWindowIntent!!)
            } else {
                Toast.makeText(
                    requireActivity().applicationContext,
                    "Floating Window Permission Required",
                    Toast.LENGTH_SHORT
                ).show()
            }
        } catch (e: IllegalStateException) {
        }
    }

    override fun onClick(v: View?) {
        try {
            // If binding is null, the right side is null and never equals a view's id, so no
            // branch runs.
            if (v?.id == binding?.switchFloating?.id) {
                // By the time onClick runs, the switch has already toggled itself, so this is the
                // state the user just chose.
                val isChecked = binding?.switchFloating?.isChecked == true
                if (isChecked) {
                    val canDraw = try {
                        Settings.canDrawOverlays(requireActivity())
                    } catch (e: IllegalStateException) {
                        false
                    }
                    if (!canDraw) {
                        // Reverted to off at once, so the switch never shows ON without the
                        // permission; starting the service is left to the dialog and onResume.
                        updateToggleState(false)
                        showPermissionDialog()
                    } else {
                        startFloatingService()
                    }
                } else {
                    // A fresh intent naming the same service class is enough to stop it; it
                    // carries no color extras.
                    requireActivity().stopService(
                        Intent(
                            requireActivity(),
                            FloatingSpeedService::class.java
                        )
                    )
                    updateToggleState(false)
                }
            } else if (v?.id == binding?.ivForBackColorClick?.id) {
                // colorTarget is set before the picker opens, so the result goes to the background
                // color.
                colorTarget = 0
                dialogTitle = "Select Background Color"
                showColorPicker()
            } else if (v?.id == binding?.ivForTextColorClick?.id) {
                // Same as above, but for the text color.
                colorTarget = 1
                dialogTitle = "Select Text Color"
                showColorPicker()
            }
        } catch (e: IllegalStateException) {
        }
    }
}
