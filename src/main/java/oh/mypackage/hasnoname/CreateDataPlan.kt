/*
 * Builds and saves a data plan from a form: onCreate wires every control to the same onClick
 * handler, picks the preferences file from the incoming plan type, and for an edit fills the form
 * from the values saved earlier. onClick swaps which fields are visible, opens the date and time
 * pickers, whose results come back through handleDateSelected or the public hour and minute
 * fields, and on save checks the three numeric inputs. If all three pass, a background thread
 * writes every field to the plan file, clears that plan's warnings file, and passes the staged
 * zero-rated app packages to the apps database. It then raises a refresh flag when needed and
 * finishes the activity.
 */
package oh.mypackage.hasnoname

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.settings.CreatePlanBinding
import plan.PlanState
import app.ui.AppsDatabase
import app.ui.CustomDayDialog
import app.ui.FinishActivityRunnable
import app.ui.NoOpItemSelectedListener
import app.ui.NoOpSelectionListener
import app.ui.PlanDataInitializer
import app.ui.PlanSpinnerListener
import app.ui.PlanTimePickerFragment
import app.ui.PleaseWaitDialog
import app.ui.Utils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

/**
 * One screen serves all six plan types: 1 to 3 create a plan and 4 to 6 edit the saved plan of the
 * same kind. The class is also the click listener for every control it wires up.
 */
class CreateDataPlan : AppCompatActivity(), View.OnClickListener {
    lateinit var createPlanBinding: CreatePlanBinding
    /**
     * Set to true only when a restored plan turns out to be one-time, so the one-time layout is
     * shown.
     */
    var isNonRecurring: Boolean = false
    /**
     * Shown while the save thread runs and dismissed in onDestroy if the activity goes away first.
     */
    @JvmField var progressDialog: PleaseWaitDialog? = null
    /**
     * Assigned in onCreate only for plan types 1 to 6, and read on save to store every field and
     * in onCreate to restore an edit.
     */
    private lateinit var sharedPrefPlanFile: SharedPreferences
    /**
     * Starts as the intent's PLAN_TYPE_LIST value. The save thread folds 4, 5 and 6 into 1, 2 and
     * 3, so the zero-rated column lookup and the PlanState comparison see only the base type.
     */
    private var planType: Int = 1
    /**
     * Holds the base kind 1, 2 or 3 for the current type, so both the create and edit variants map
     * to the same value.
     */
    var planKind: Int = 1
    /**
     * Records whether the app selection screen was opened from here. It adds the SECOND_TIME extra
     * on later visits, and onResume uses it to refresh the summary.
     */
    private var hasOpenedAppSelect=false

    companion object{
        /**
         * Static so other screens can write the selected app count. onResume shows whatever string
         * it holds once app selection has been opened.
         */
        @JvmField
        var zeroRatedAppCount="0"
    }

    /**
     * The tag says which field the picked date is for: 2 is the start date, 3 the end date and 5
     * the custom date, matching the tags given to CustomDayDialog in onClick. The text uses
     * day/month/year with a one-based month, so month index 0 and day 7 show as 7/1/ followed by
     * the year.
     */
    fun handleDateSelected(year: Int, month: Int, day: Int, tag: Int) {
        val tempCalendar = Calendar.getInstance()
        // The calendar time from this set is stored first, then replaced below. The value that
        // stays is the same day at local midnight, using the zero-based month as given.
        tempCalendar.set(year, month + 1, day)
        val tempTime = tempCalendar.time
        val newDate = "$day/${month + 1}/$year"
        when(tag) {
            2 -> {
                startDate = tempTime.time
                createPlanBinding.startDateText.text = newDate
                // Resetting the calendar and zeroing hour, minute, second and millisecond makes
                // the stored value midnight of the picked day. That lets the save code compare
                // start and end by plain equality.
                tempCalendar.set(year,month,day)
                tempCalendar.set(Calendar.HOUR_OF_DAY,0)
                tempCalendar.set(Calendar.MINUTE,0)
                tempCalendar.set(Calendar.SECOND,0)
                tempCalendar.set(Calendar.MILLISECOND,0)
                startDate=tempCalendar.timeInMillis
            }
            3 -> {
                endDate = tempTime.time
                createPlanBinding.endDateText.text = newDate
                tempCalendar.set(year,month,day)
                tempCalendar.set(Calendar.HOUR_OF_DAY,0)
                tempCalendar.set(Calendar.MINUTE,0)
                tempCalendar.set(Calendar.SECOND,0)
                tempCalendar.set(Calendar.MILLISECOND,0)
                endDate=tempCalendar.timeInMillis
            }
            5->{
                customDate = tempTime.time
                createPlanBinding.customDateText.text = newDate
                tempCalendar.set(year,month,day)
                tempCalendar.set(Calendar.HOUR_OF_DAY,0)
                tempCalendar.set(Calendar.MINUTE,0)
                tempCalendar.set(Calendar.SECOND,0)
                tempCalendar.set(Calendar.MILLISECOND,0)
                customDate=tempCalendar.timeInMillis
            }
        }
    }

    /**
     * The count is shown in parentheses, so "3" appears as "(3)".
     */
    fun setSummaryText(data: String?) {
        val summary="($data)"
        createPlanBinding.appsSummaryText.text = summary
    }


    /**
     * Hides the recurring type controls and start time, and shows the start and end date fields
     * used by a plan that runs once.
     */
    fun showOneTimeLayout() {
        createPlanBinding.recurringTypeLabel.visibility= View.GONE
        createPlanBinding.recurringTypeSpinner.visibility = View.GONE
        createPlanBinding.startDateLabel.visibility= View.VISIBLE
        createPlanBinding.endDateLabel.visibility= View.VISIBLE
        createPlanBinding.startDateText.visibility = View.VISIBLE
        createPlanBinding.endDateText.visibility = View.VISIBLE
        createPlanBinding.startTimeLabel.visibility = View.GONE
        createPlanBinding.startTimeText.visibility = View.GONE
    }

    /**
     * Hides the start and end date fields. The per-type fields stay as they are, and the recurring
     * type spinner listener manages them.
     */
    fun showRecurringLayout() {
        createPlanBinding.recurringTypeLabel.visibility= View.VISIBLE
        createPlanBinding.recurringTypeSpinner.visibility = View.VISIBLE
        createPlanBinding.startDateLabel.visibility= View.GONE
        createPlanBinding.endDateLabel.visibility= View.GONE
        createPlanBinding.startDateText.visibility = View.GONE
        createPlanBinding.endDateText.visibility = View.GONE
    }

    /**
     * A single handler for all wired controls, chosen by view id. The save branch runs validation
     * on the UI thread and does the writing on a background thread.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            // Each date field opens a CustomDayDialog with its own tag, and the result comes back
            // through handleDateSelected under that tag.
            createPlanBinding.startDateText.id -> {
                val newFragment = CustomDayDialog(2)
                newFragment.show(supportFragmentManager, "tagStartDate")
            }
            createPlanBinding.endDateText.id -> {
                val newFragment = CustomDayDialog(3)
                newFragment.show(supportFragmentManager, "tagEndDate")
            }
            createPlanBinding.customDateText.id -> {
                val newFragment = CustomDayDialog(5)
                newFragment.show(supportFragmentManager, "tagCustomDate")
            }
            createPlanBinding.startTimeText.id -> {
                val newFragment = PlanTimePickerFragment()
                newFragment.show(supportFragmentManager, "tagTime")
            }
            // The switch state has already flipped when this runs, so checked means the user just
            // made the plan limited and the size inputs should appear.
            createPlanBinding.limitedSwitch.id -> {
                if (createPlanBinding.limitedSwitch.isChecked) {
                    createPlanBinding.dataLimitLabel.visibility = View.VISIBLE
                    createPlanBinding.dataLimitInput.visibility = View.VISIBLE
                    createPlanBinding.dataUnitSpinner.visibility = View.VISIBLE
                    createPlanBinding.unlimitedText.visibility=View.GONE
                }
                else{
                    createPlanBinding.dataLimitLabel.visibility=View.GONE
                    createPlanBinding.dataLimitInput.visibility=View.GONE
                    createPlanBinding.dataUnitSpinner.visibility=View.GONE
                    createPlanBinding.unlimitedText.visibility=View.VISIBLE

                }
            }
            // Turning recurring off hides the start time and every per-type field. It also resets
            // the type spinner to position 0, so the saved Recurring_Type matches a one-time plan.
            createPlanBinding.recurringSwitch.id -> {
                if (createPlanBinding.recurringSwitch.isChecked) {
                    showRecurringLayout()
                    createPlanBinding.startTimeLabel.visibility=View.VISIBLE
                    createPlanBinding.startTimeText.visibility=View.VISIBLE

                } else {
                    showOneTimeLayout()
                    // The per-type fields are hidden here directly, not left to the spinner
                    // listener.
                    createPlanBinding.recurringTypeSpinner.setSelection(0)
                    createPlanBinding.startTimeLabel.visibility=View.GONE
                    createPlanBinding.startTimeText.visibility=View.GONE
                    createPlanBinding.startDayLabel.visibility=View.GONE
                    createPlanBinding.startDaySpinner.visibility=View.GONE
                    createPlanBinding.startDateMonthLabel.visibility=View.GONE
                    createPlanBinding.startDateMonthHint.visibility=View.GONE
                    createPlanBinding.startDateMonthInput.visibility=View.GONE
                    createPlanBinding.cycleDurationLabel.visibility=View.GONE
                    createPlanBinding.cycleDurationInput.visibility=View.GONE
                    createPlanBinding.customDateLabel.visibility=View.GONE
                    createPlanBinding.customDateHint.visibility=View.GONE
                    createPlanBinding.customDateText.visibility=View.GONE
                }
            }
            // The three checks run one after another, and each may show its own toast. The save
            // starts only if all three pass.
            createPlanBinding.saveButton.id -> {
                var isValidCycleDuration: Boolean
                var isValidDayOfMonth: Boolean
                var isValidLimit: Boolean

                try {
                    // Position 3 is the only recurring type that reads a cycle length. A blank or
                    // non-numeric entry throws in toInt and lands in the catch below.
                    if (createPlanBinding.recurringSwitch.isChecked && createPlanBinding.recurringTypeSpinner.selectedItemPosition == 3) {
                        val cycleDuration = createPlanBinding.cycleDurationInput.text.toString().toInt()
                        if (cycleDuration == 0) {
                            Toast.makeText(
                                applicationContext,
                                "Cycle duration cannot be 0",
                                Toast.LENGTH_SHORT
                            ).show()
                            isValidCycleDuration = false
                        } else {
                            isValidCycleDuration = true
                        }
                    } else {
                        // Writing "5" into the hidden field makes the later toInt in the save
                        // thread succeed for plans that do not use a cycle. It also matches the
                        // default of 5 read back in onCreate.
                        createPlanBinding.cycleDurationInput.setText("5")
                        isValidCycleDuration = true
                    }
                } catch (e: Exception) {
                    Toast.makeText(
                        applicationContext,
                        "Please provide valid cycle duration",
                        Toast.LENGTH_SHORT
                    ).show()
                    isValidCycleDuration = false
                }

                try {
                    // Only recurring type position 2 needs a day of month; values outside 1 to 31
                    // are refused, and unparsable text is caught below.
                    if (createPlanBinding.recurringSwitch.isChecked && createPlanBinding.recurringTypeSpinner.selectedItemPosition == 2) {
                        val dayOfMonth = createPlanBinding.startDateMonthInput.text.toString().toInt()
                        if (dayOfMonth !in 1..31) {
                            Toast.makeText(
                                applicationContext,
                                "Start Date should be in the range of 1 to 31",
                                Toast.LENGTH_SHORT
                            ).show()
                            isValidDayOfMonth = false
                        }
                        else{
                            isValidDayOfMonth=true
                        }
                    }
                    else{
                        // As with the cycle field, the hidden day-of-month input gets "5" so the
                        // save thread can parse it. The same default is used when it is read back.
                        createPlanBinding.startDateMonthInput.setText("5")
                        isValidDayOfMonth = true
                    }
                } catch (e: Exception) {
                    Toast.makeText(
                        applicationContext,
                        "Please enter valid start date",
                        Toast.LENGTH_SHORT
                    ).show()
                    isValidDayOfMonth = false
                }

                try {
                    if (createPlanBinding.limitedSwitch.isChecked) {
                        if (createPlanBinding.dataLimitInput.text.toString().trim().toDouble() == 0.0) {
                            Toast.makeText(applicationContext, "Please enter Data Limit", Toast.LENGTH_SHORT)
                                .show()
                            isValidLimit = false
                        } else {
                            isValidLimit = true
                        }
                    } else{
                        // An unlimited plan stores a limit of "0", so the Data_Limit conversion in
                        // the save thread always has a number to parse.
                        createPlanBinding.dataLimitInput.setText("0")
                        isValidLimit = true
                    }
                } catch (e: Exception) {
                    Toast.makeText(applicationContext, "Please enter valid Data Limit", Toast.LENGTH_SHORT)
                        .show()
                    isValidLimit = false
                }

                // All three flags are assigned on every path above, either in their try block or
                // in its catch.
                if (isValidCycleDuration && isValidDayOfMonth && isValidLimit) {

                    // The dialog is created fresh on each save and kept in a field so onDestroy
                    // can dismiss it.
                    progressDialog = PleaseWaitDialog(this)

                    progressDialog!!.show()
                    // The preference writes use commit, which blocks until the values are written.
                    // Running them here keeps that wait off the UI thread, and the activity is
                    // finished back on the UI thread at the end.
                    thread {
                        // A one-time plan has to last at least one day
                        if (!createPlanBinding.recurringSwitch.isChecked)
                            // Only exact equality is adjusted. Two dates at the same midnight
                            // become an end 86,400,000 ms later, while an end that is already
                            // later is left unchanged.
                            if (startDate - endDate == 0L) {
                                endDate += DateUtils.DAY_IN_MILLIS
                            }

                        // All plan fields go through this one editor and are written together by
                        // the single commit further down.
                        val editor = sharedPrefPlanFile.edit()
                        // Each branch clears the warnings preferences for its base kind. Branches
                        // 4 to 6 also reset planType to 1 to 3, so later code sees only base
                        // types.
                        when (planType) {
                            1 -> {
                                planType = 1
                                val warningsEditor = getSharedPreferences(
                                    "shared.pref.normal",
                                    Context.MODE_PRIVATE
                                ).edit()
                                warningsEditor.clear().commit()
                            }
                            2 -> {
                                planType = 2
                                val warningsEditor = getSharedPreferences(
                                    "shared.pref.roaming",
                                    Context.MODE_PRIVATE
                                ).edit()
                                warningsEditor.clear().commit()
                            }
                            3 -> {
                                planType = 3
                                val warningsEditor = getSharedPreferences(
                                    "oh.mypackage.hasnoname.wifi_plan_time",
                                    Context.MODE_PRIVATE
                                ).edit()
                                warningsEditor.clear().commit()
                            }
                            // The edit variants clear the same warnings file as their base kind,
                            // since the saved plan is replaced.
                            4 -> {
                                planType = 1
                                val warningsEditor = getSharedPreferences(
                                    "shared.pref.normal",
                                    Context.MODE_PRIVATE
                                ).edit()
                                warningsEditor.clear().commit()
                            }
                            5 -> {
                                planType = 2
                                val warningsEditor = getSharedPreferences(
                                    "shared.pref.roaming",
                                    Context.MODE_PRIVATE
                                ).edit()
                                warningsEditor.clear().commit()

                            }
                            6 -> {
                                planType = 3
                                val warningsEditor = getSharedPreferences(
                                    "oh.mypackage.hasnoname.wifi_plan_time",
                                    Context.MODE_PRIVATE
                                ).edit()
                                warningsEditor.clear().commit()

                            }

                        }
                        // The keys written here are the same ones onCreate reads when an edit type
                        // is opened, so renaming a key on one side breaks restoring.
                        editor.putBoolean(
                            "SWITCH_IS_RECURRING",
                            createPlanBinding.recurringSwitch.isChecked
                        )
                        editor.putInt(
                            "Recurring_Type",
                            createPlanBinding.recurringTypeSpinner.selectedItemPosition
                        )
                        editor.putInt("Start_Time_Hour", startHour)
                        editor.putInt("Start_Time_Minute", startMinute)
                        editor.putInt("Start_Day", createPlanBinding.startDaySpinner.selectedItemPosition)
                        // This parses the field as it is now, including the "5" placeholder
                        // written during validation when the field is not used.
                        editor.putInt(
                            "Start_Date_Month",
                            createPlanBinding.startDateMonthInput.text.toString().trim().toInt()
                        )
                        editor.putLong("Custom_Date", customDate)
                        editor.putInt(
                            "Cycle_Duration",
                            createPlanBinding.cycleDurationInput.text.toString().trim().toInt()
                        )
                        editor.putLong("Start_Date", startDate)
                        editor.putLong("End_Date", endDate)
                        editor.putBoolean("Is_Limited", createPlanBinding.limitedSwitch.isChecked)
                        // The limit is rounded to two decimals and stored as the raw bits of a
                        // double, because preferences have no double type. For example, 1.256
                        // becomes "1.26", and onCreate reverses this with Double.fromBits.
                        editor.putLong("Data_Limit",
                            String.format(Locale.ROOT, "%.2f", createPlanBinding.dataLimitInput.text.toString().trim().toDouble()).toDouble().toRawBits())
                        editor.putInt(
                            "Spinner_Data_MB_GB",
                            createPlanBinding.dataUnitSpinner.selectedItemPosition
                        )
                        // A fixed marker string, written alongside the plan values.
                        editor.putString("IS_SHARED_PREF_EXIST", "To check if shared pref exist")
                        editor.commit()

                        // App selection stages the chosen packages in this file under numbered
                        // keys until the plan is saved or cancelled.
                        val tempFile=getSharedPreferences("oh.mypackage.hasnoname.tempfile", Context.MODE_PRIVATE)

                        val appsDb = AppsDatabase.getInstance(applicationContext)
                        var index: Int = 0
                        var continueLoop = true
                        val packageList = ArrayList<String>()
                        // Collect the staged app packages until the first missing index
                        while (continueLoop) {
                            // Reads APP_PACKAGE_0, APP_PACKAGE_1 and so on, and stops at the first
                            // key that is missing or holds "NO". With keys 0 and 1 present and 2
                            // missing, the list holds two packages.
                            val currentAppPackage = tempFile.getString("APP_PACKAGE_" + index, "NO")
                            if (currentAppPackage != "NO" && currentAppPackage != null) {
                                packageList.add(currentAppPackage)
                                index += 1
                            } else
                                continueLoop = false
                        }
                        // Nothing is sent if the database instance is null. The column is chosen
                        // from the already-folded planType.
                        appsDb?.let{
                            it.query(7, 0, it.getZeroRatedColumn(planType), packageList)
                        }
                        // The staged entries are removed after use, so the next visit to app
                        // selection starts empty.
                        tempFile.edit().clear().commit()

                        // The refresh flag is raised when the saved plan's base type matches the
                        // current network, or when the current network value is 4.
                        val currentActivePlanType=PlanState.currentNetwork
                        if(currentActivePlanType==planType||currentActivePlanType==4)
                            PlanState.refreshPending = true

                        // Finishing goes through the UI thread, and only after every commit above
                        // has returned.
                        runOnUiThread(FinishActivityRunnable(this))}
                }
            }
            // The base-or-edit planType goes to the selection screen. From the second visit on,
            // SECOND_TIME is also passed.
            createPlanBinding.zeroRatedAppsButton.id->{
                val intent = Intent(this, ZeroRatedAppsSelect::class.java)
                intent.putExtra("PLAN_TYPE",planType)
                // The flag is set after the check, so the first launch goes without the extra and
                // every later one carries it.
                if(hasOpenedAppSelect)
                    intent.putExtra("SECOND_TIME",true)
                hasOpenedAppSelect=true
                startActivity(intent)
            }
            // Cancelling drops any staged app packages without blocking, so they do not leak into
            // the next plan created.
            createPlanBinding.cancelButton.id->{
                getSharedPreferences("oh.mypackage.hasnoname.tempfile",Context.MODE_PRIVATE).edit().clear().apply()
                finish()
            }
        }
    }

    /**
     * The plan type from the intent decides the title and preferences file. Types 4 to 6 then
     * refill the form from that file.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If inflating the layout fails, a toast is shown and the activity finishes. It returns
        // early because nothing below can run without the binding.
        try {
            createPlanBinding = CreatePlanBinding.inflate(layoutInflater)
        } catch (e: Exception) {
            Toast.makeText(applicationContext, "Something Went Wrong", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        setContentView(createPlanBinding.root)
        setSupportActionBar(findViewById(R.id.customToolbar))
        createPlanBinding.unlimitedText.visibility=View.GONE
        // A missing extra gives 0, which matches none of the cases below.
        planType=intent.getIntExtra("PLAN_TYPE_LIST",0)
        createPlanBinding.startDateText.setOnClickListener(this)
        createPlanBinding.endDateText.setOnClickListener(this)
        createPlanBinding.startTimeText.setOnClickListener(this)
        createPlanBinding.customDateText.setOnClickListener(this)
        createPlanBinding.limitedSwitch.setOnClickListener(this)
        createPlanBinding.recurringSwitch.setOnClickListener(this)
        createPlanBinding.saveButton.setOnClickListener(this)
        createPlanBinding.cancelButton.setOnClickListener(this)
        createPlanBinding.zeroRatedAppsButton.setOnClickListener(this)
        val durationPlanAdapter = ArrayAdapter.createFromResource(
            this,
            R.array.data_plans_duration_contents,
            R.layout.spinner_items
        )
        durationPlanAdapter.setDropDownViewResource(R.layout.spinner_items)
        createPlanBinding.recurringTypeSpinner.adapter = durationPlanAdapter

        val daysAdapter = ArrayAdapter.createFromResource(
            this, R.array.data_plans_days_contents,
            R.layout.spinner_items
        )
        daysAdapter.setDropDownViewResource(R.layout.spinner_items)
        createPlanBinding.startDaySpinner.adapter = daysAdapter

        val dataUnitAdapter = ArrayAdapter.createFromResource(
            this,
            R.array.data_plans_data_sizes, R.layout.spinner_items
        )
        dataUnitAdapter.setDropDownViewResource(R.layout.spinner_items)
        createPlanBinding.dataUnitSpinner.adapter = dataUnitAdapter

        // The unit and start-day spinners get listeners that do nothing. Their positions are read
        // directly on save.
        createPlanBinding.dataUnitSpinner.onItemSelectedListener = NoOpItemSelectedListener()

        createPlanBinding.startDaySpinner.onItemSelectedListener = NoOpSelectionListener()

        // The recurring type spinner's listener gets this activity, so it can switch the per-type
        // fields when the selection changes.
        createPlanBinding.recurringTypeSpinner.onItemSelectedListener = PlanSpinnerListener(this)

        // New plans start in the recurring layout. Edit types pick their layout later from the
        // saved values.
        if (planType == 1 || planType == 2 || planType == 3) {
            showRecurringLayout()
        }

        // Each create type and its matching edit type use the same title and the same plan
        // preferences file.
        when (planType) {
            1 -> {
                planKind=1
                createPlanBinding.planTitle.text = "Normal Plan"
                sharedPrefPlanFile=getSharedPreferences("com.example.myapp4", Context.MODE_PRIVATE)
            }
            4 -> {
                planKind=1
                createPlanBinding.planTitle.text = "Normal Plan"
                sharedPrefPlanFile=getSharedPreferences("com.example.myapp4", Context.MODE_PRIVATE)
            }
            2 -> {
                planKind=2
                createPlanBinding.planTitle.text = "Roaming Plan"
                sharedPrefPlanFile=getSharedPreferences("com.example.myappFile2", Context.MODE_PRIVATE)
            }
            5 -> {
                planKind=2
                createPlanBinding.planTitle.text = "Roaming Plan"
                sharedPrefPlanFile=getSharedPreferences("com.example.myappFile2", Context.MODE_PRIVATE)
            }
            3 -> {
                planKind=3
                createPlanBinding.planTitle.text = "Wifi Plan"
                sharedPrefPlanFile=getSharedPreferences("oh.mypackage.hasnoname.wifi_plan_file", Context.MODE_PRIVATE)
            }
            6 -> {
                planKind=3
                createPlanBinding.planTitle.text = "Wifi Plan"
                sharedPrefPlanFile=getSharedPreferences("oh.mypackage.hasnoname.wifi_plan_file", Context.MODE_PRIVATE)
            }
        }

        // PlanDataInitializer runs on its own thread with this activity. It is started before the
        // edit fields below are filled in.
        thread(block = PlanDataInitializer(this))

        // Only edit types restore values. Each default here matches what a fresh form or the save
        // placeholders would hold.
        if (planType == 4 || planType == 5 || planType == 6) {
            val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH)
            // A strict day/month/year pattern with zero padding, used only to display the restored
            // dates.
            dateFormat.isLenient = false

            // Passing true to setSelection animates the change. The change also reaches
            // PlanSpinnerListener, which sets the per-type fields for the restored type.
            createPlanBinding.recurringTypeSpinner.setSelection(sharedPrefPlanFile.getInt("Recurring_Type", 0), true)
            createPlanBinding.limitedSwitch.isChecked=sharedPrefPlanFile.getBoolean("Is_Limited",true)
            // Reverses the raw-bits storage used on save. When nothing is stored yet, a stored 0
            // reads back as 0.0.
            createPlanBinding.dataLimitInput.setText(Double.fromBits(sharedPrefPlanFile.getLong("Data_Limit",0)).toString())
            createPlanBinding.dataUnitSpinner.setSelection(sharedPrefPlanFile.getInt("Spinner_Data_MB_GB", 0), true)
            startDate=sharedPrefPlanFile.getLong("Start_Date",System.currentTimeMillis())
            createPlanBinding.startDateText.text=dateFormat.format(Date(startDate))
            endDate=sharedPrefPlanFile.getLong("End_Date",System.currentTimeMillis())
            createPlanBinding.endDateText.text=dateFormat.format(Date(endDate))
            startHour=sharedPrefPlanFile.getInt("Start_Time_Hour",0)
            startMinute= sharedPrefPlanFile.getInt("Start_Time_Minute",0)
            createPlanBinding.startTimeText.text=String.format(Locale.ENGLISH, "%02d:%02d", startHour, startMinute)
            createPlanBinding.startDaySpinner.setSelection(sharedPrefPlanFile.getInt("Start_Day", 0))
            // The same placeholder 5 the save path writes when day of month is not used.
            createPlanBinding.startDateMonthInput.setText(sharedPrefPlanFile.getInt("Start_Date_Month", 5).toString())
            customDate= sharedPrefPlanFile.getLong("Custom_Date",System.currentTimeMillis())
            createPlanBinding.customDateText.text=dateFormat.format(Date(customDate))
            createPlanBinding.cycleDurationInput.setText(sharedPrefPlanFile.getInt("Cycle_Duration",5).toString())

            // Mirrors the limited-switch branch of onClick, because setting isChecked here does
            // not fire the click listener.
            if(!createPlanBinding.limitedSwitch.isChecked)
            {
                createPlanBinding.dataLimitLabel.visibility = View.GONE
                createPlanBinding.dataLimitInput.visibility = View.GONE
                createPlanBinding.dataUnitSpinner.visibility = View.GONE
                createPlanBinding.unlimitedText.visibility=View.VISIBLE
            }
            // A saved one-time flag, or a Spinner_Plan_Type of 1, restores the one-time layout.
            // Otherwise the plan is shown as recurring, which is also the default when nothing is
            // stored.
            if(!sharedPrefPlanFile.getBoolean("SWITCH_IS_RECURRING",true)||sharedPrefPlanFile.getInt(
                    "Spinner_Plan_Type",0)==1)
            {
                createPlanBinding.recurringSwitch.isChecked=false
                isNonRecurring=true
                showOneTimeLayout()
            }
            else{
                createPlanBinding.recurringSwitch.isChecked=true
                showRecurringLayout()
            }
        }
    }

    /**
     * Dismisses the please-wait dialog if a save started, so it is not left attached to a
     * destroyed activity.
     */
    public override fun onDestroy() {
        super.onDestroy()
        if(progressDialog!=null)
            progressDialog!!.dismiss()
    }

    /**
     * Coming back from app selection refreshes the summary with the latest shared count.
     */
    public override fun onResume() {
        super.onResume()
        if(hasOpenedAppSelect)
            setSummaryText(zeroRatedAppCount)
    }

    /**
     * Midnight-based timestamps in milliseconds, set by handleDateSelected or restored in
     * onCreate, and written under Start_Date, End_Date and Custom_Date.
     */
    private var startDate: Long = 0
    private var endDate: Long = 0
    private var customDate: Long = 0
    /**
     * Public so code outside this class can set the start time. They are saved as Start_Time_Hour
     * and Start_Time_Minute and shown in two-digit form on restore.
     */
    var startHour: Int = 0
    var startMinute: Int = 0
}
