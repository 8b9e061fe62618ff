/*
 * Dialog fragment that opens a time picker at the current hour and minute. When the user confirms,
 * it stores the chosen time as the hosting CreateDataPlan activity's start hour and minute, and
 * shows it in that activity's start-time text as zero-padded HH:MM.
 */
package app.ui

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.widget.TimePicker
import oh.mypackage.hasnoname.CreateDataPlan
import java.util.Calendar
import java.util.Locale

class PlanTimePickerFragment : androidx.fragment.app.DialogFragment(),
    TimePickerDialog.OnTimeSetListener {

    val mode: Int = 4

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val calendar = Calendar.getInstance()
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)
        // The false flag shows a 12-hour AM/PM picker, yet onTimeSet still receives the hour as
        // 0..23.
        return TimePickerDialog(requireActivity(), this, hour, minute,false)
    }

    override fun onTimeSet(view: TimePicker, hour: Int, minute: Int) {

        // mode is always 4, and the cast below throws ClassCastException unless the activity is a
        // CreateDataPlan.
        when (mode) {

            4 -> { // plan time
                val plan = requireActivity() as CreateDataPlan

                plan.startHour = hour
                plan.startMinute = minute

                // Locale.ENGLISH keeps ASCII digits, so hour 9 and minute 5 become "09:05".
                val formattedTime = String.format(Locale.ENGLISH, "%02d:%02d", plan.startHour, plan.startMinute)

                plan.createPlanBinding.startTimeText.text = formattedTime
            }
        }
    }


}
