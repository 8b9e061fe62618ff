/*
 * Shows a date picker opened on today and routes the chosen date by pickerType. Type 3 allows only
 * today or later, and every other type only today or earlier. When a date is set, type 1 rewrites
 * the day window of the parent UsageDetailsFragment, and the other types pass the date and type to
 * the hosting CreateDataPlan activity.
 */
package app.ui

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.DatePicker
import androidx.fragment.app.DialogFragment
import java.util.Calendar
import oh.mypackage.hasnoname.CreateDataPlan
import oh.mypackage.hasnoname.UsageDetailsFragment

class CustomDayDialog(val pickerType: Int): DialogFragment(),
    DatePickerDialog.OnDateSetListener
{

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val calendar = Calendar.getInstance()
        val dialog: Dialog = if (pickerType == 3) {
            DatePickerDialog(
                activity as Context, this,
                calendar[Calendar.YEAR],
                calendar[Calendar.MONTH],
                calendar[Calendar.DAY_OF_MONTH]
            ).also {
                // minDate and maxDate take epoch millis, so the current time keeps today itself
                // selectable.
                it.datePicker.minDate = System.currentTimeMillis()
            }
        } else {
            DatePickerDialog(
                activity as Context, this,
                calendar[Calendar.YEAR],
                calendar[Calendar.MONTH],
                calendar[Calendar.DAY_OF_MONTH]
            ).also {
                it.datePicker.maxDate = System.currentTimeMillis()
            }
        }
        return dialog
    }

    override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
        when (pickerType) {
            1 -> {
                // The cast throws unless a UsageDetailsFragment showed this on its child manager.
                val fragment = requireParentFragment() as UsageDetailsFragment
                fragment.hideChart()
                fragment.periodType = 0
                // This six-value set takes year, the zero-based month the picker delivers, day,
                // and then hour, minute and second at zero, which with the next line puts the
                // calendar at local midnight.
                fragment.calendar[year, month, day, 0, 0] = 0
                fragment.calendar[Calendar.MILLISECOND] = 0
                fragment.startTime = fragment.calendar.timeInMillis
                // 86400000 ms is 24 hours, so a day whose midnight is T gives the window T to T +
                // 86400000.
                fragment.endTime = fragment.startTime + 86400000
                fragment.updateDayLabel()
                fragment.resetUsageText()
                fragment.updateNextButton()
                fragment.updateLoaderRange()
            }
            else -> {
                // Any type other than 1 needs a CreateDataPlan host or this cast throws, and types
                // other than 2, 3 and 5 stop after it with no call.
                val plan = activity as CreateDataPlan
                when (pickerType) {
                    2 -> {
                        plan.handleDateSelected(year, month, day, 2)
                    }
                    3 -> {
                        plan.handleDateSelected(year, month, day, 3)
                    }
                    5 -> {
                        plan.handleDateSelected(year, month, day, 5)
                    }
                }
            }
        }
    }
}
