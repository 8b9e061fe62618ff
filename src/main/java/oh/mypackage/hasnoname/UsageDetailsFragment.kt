/*
 * Shows a bar chart of usage for a day, week or month, with arrows to step between periods and a
 * banner for a selected range. Each period change sets startTime and endTime (or the selection
 * range), updates the date label and ends in updateLoaderRange. updateLoaderRange clears isReady
 * and reports the range to chartRangeListener. showTotals sets isReady back, and until then clicks
 * and period picks only show a toast. loadChartData fills barDataSet by stepping
 * TrafficUsageCalculator over sub-intervals of the range; updateMaxMinLabels and fillBarColors
 * must run after it because barDataSet is lateinit. Outside onCreateView, view writes go through
 * the nullable binding, so after onDestroyView they do nothing.
 */
package oh.mypackage.hasnoname

import android.os.Bundle
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import androidx.viewbinding.ViewBindings

import app.settings.UsageDetailsBinding
import app.ui.CustomDayDialog
import app.ui.EmptyAxisFormatter
import app.ui.ChartRangeListener
import app.ui.HourAxisFormatter
import app.ui.TrafficUsageCalculator
import app.ui.UsageDetailsCallback
import format.ByteFormat

import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry

import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Calendar
import java.util.Date
import java.util.Locale

class UsageDetailsFragment : Fragment(), View.OnClickListener {
    var selectedBarTime: Long = 0
    private var maxUsage: Long = 0

    /**
     * X value of the first bar, written by loadChartData (0 daily, the start's day of month
     * weekly, 1 monthly) and read by fillBarColors to map an x value to a bar index.
     */
    private var firstBarX = 0
    /**
     * When true, updateLoaderRange reports selectionStartTime..selectionEndTime instead of the
     * whole period; every period pick and arrow or banner click sets it back to false.
     */
    var showingSelection: Boolean = false
    var chartRangeListener: ChartRangeListener? = null

    private lateinit var barDataSet: BarDataSet

    /**
     * Input gate: cleared by updateLoaderRange and restored only by showTotals, so a second range
     * change cannot start while totals for the first are pending.
     */
    private var isReady: Boolean = true
    var binding: UsageDetailsBinding? = null
    private var themeColor: Int = 0
    lateinit var usageCalculator: TrafficUsageCalculator
    var periodType: Int = 0 // 0: daily, 1: weekly, 2: monthly
    /**
     * Scratch string shared by the label and text methods; it always holds whatever text was last
     * written, not a single meaning.
     */
    var currentLabel: String = ""
    var date = Date()
    /**
     * The current period as epoch milliseconds, start inclusive and end exclusive: endTime is
     * midnight of the first day of the next period.
     */
    var startTime: Long = 0
    var endTime: Long = 0
    /**
     * Midnight of the week's last day (Sunday for a week built by onPeriodSelected), used only for
     * the right half of the week label.
     */
    var weekEndTime: Long = 0
    var selectionStartTime: Long = 0
    var selectionEndTime: Long = 0
    private var minUsage: Long = 0

    private val interpolator: OvershootInterpolator = OvershootInterpolator()
    private val typedValue: TypedValue = TypedValue()
    /**
     * Shared scratch calendar; each user sets timeInMillis first. The week branch also leaves
     * firstDayOfWeek at Monday until onCreateView replaces the instance.
     */
    var calendar: Calendar = Calendar.getInstance()

    /**
     * The formats are fixed to English, so day and month names do not follow the device language.
     */
    private val dayFormat = SimpleDateFormat("d MMM", Locale.ENGLISH)
    private val weekFormat = SimpleDateFormat("EEE, d MMM", Locale.ENGLISH)
    val monthFormat = SimpleDateFormat("MMMM", Locale.ENGLISH)
    val hourFormat = SimpleDateFormat("h:mm a", Locale.ENGLISH)

    /**
     * Returns true for the four menu ids it handles, and also when busy (after the toast), and
     * false for any other id. custom_day only opens CustomDayDialog and changes no range here.
     */
    fun onPeriodSelected(id: Int): Boolean {
        if (isReady) {
            showingSelection = false
            when (id) {
                R.id.day -> {
                    hideChart()
                    periodType = 0
                    // setDayRange sets today's range and hides the right arrow; updateNextButton
                    // then recomputes that visibility from endTime.
                    setDayRange()
                    updateNextButton()
                    hideSelectionBanner()
                    updateLoaderRange()
                    return true
                }

                R.id.month -> {
                    hideChart()
                    periodType = 2
                    // Clears the time of day and moves to the 1st, giving the current month: for
                    // any moment in a month, startTime is the 1st at 00:00 and endTime is the 1st
                    // of the next month, whatever the month's length.
                    calendar.timeInMillis = System.currentTimeMillis()
                    calendar[Calendar.HOUR_OF_DAY] = 0
                    calendar[Calendar.MINUTE] = 0
                    calendar[Calendar.SECOND] = 0
                    calendar[Calendar.MILLISECOND] = 0
                    calendar[Calendar.DATE] = 1
                    startTime = calendar.timeInMillis
                    calendar.add(Calendar.MONTH, 1)
                    endTime = calendar.timeInMillis
                    updateMonthLabel()
                    resetUsageText()
                    updateNextButton()
                    hideSelectionBanner()
                    updateLoaderRange()
                    return true
                }

                R.id.week -> {
                    hideChart()
                    periodType = 1

                    calendar.timeInMillis = System.currentTimeMillis()
                    calendar[Calendar.HOUR_OF_DAY] = 0
                    calendar[Calendar.MINUTE] = 0
                    calendar[Calendar.SECOND] = 0
                    calendar[Calendar.MILLISECOND] = 0
                    // With Monday as the first weekday, setting DAY_OF_WEEK to Monday resolves to
                    // the Monday of the week containing today, so a Sunday goes back six days
                    // rather than forward one.
                    calendar.firstDayOfWeek = Calendar.MONDAY
                    calendar[Calendar.DAY_OF_WEEK] = Calendar.MONDAY
                    startTime = calendar.timeInMillis

                    // endTime is the next Monday (exclusive end); stepping back one day gives the
                    // Sunday used only by the week label.
                    calendar.add(Calendar.DAY_OF_WEEK, 7)
                    endTime = calendar.timeInMillis
                    calendar.add(Calendar.DAY_OF_WEEK, -1)
                    weekEndTime = calendar.timeInMillis

                    updateWeekLabel()
                    resetUsageText()
                    updateNextButton()
                    hideSelectionBanner()
                    updateLoaderRange()
                    return true
                }

                R.id.custom_day -> {
                    CustomDayDialog(1).show(
                        childFragmentManager,
                        "customDay"
                    )
                    return true
                }
            }
        } else {
            Toast.makeText(requireActivity().applicationContext, "Please wait", Toast.LENGTH_SHORT)
                .show()
            return true
        }
        return false
    }

    /**
     * Builds bars for the current range but does not draw them; updateMaxMinLabels must follow.
     * Bar heights are usage divided by 1,000,000, while maxUsage and minUsage keep the raw values.
     * usageCalculator's start and end are left at the last bar's interval.
     */
    fun loadChartData() {
        val barEntries = ArrayList<BarEntry>()
        maxUsage = 0
        minUsage = 0

        when (periodType) {
            0 -> {
                usageCalculator.startTime = startTime
                firstBarX = 0

                // Eight bars of three hours each cover the day, with x values 0 to 7.
                for (i in 0..7) {
                    usageCalculator.endTime = usageCalculator.startTime + 3 * DateUtils.HOUR_IN_MILLIS
                    val usage: Long = usageCalculator.getTotalUsage()
                    // Bars that start after now are drawn at zero. Their usage is still compared
                    // for maxUsage and for the first bar's minUsage.
                    if (System.currentTimeMillis() > usageCalculator.startTime) {
                        barEntries.add(BarEntry(i.toFloat(), usage.toFloat() / 1000000))
                    } else {
                        barEntries.add(BarEntry(i.toFloat(), 0f))
                    }
                    // Advancing here means the later minUsage test compares now with the bar's
                    // end, so only bars wholly in the past can lower the minimum. At 10:00 the
                    // 09:00 to 12:00 bar is drawn but cannot become the minimum.
                    usageCalculator.startTime = usageCalculator.endTime

                    if (usage > maxUsage) {
                        maxUsage = usage
                    }

                    // The first bar seeds minUsage unconditionally; later bars can only lower it.
                    if (i == 0) {
                        minUsage = usage
                    } else if (usage < minUsage && System.currentTimeMillis() > usageCalculator.startTime) {
                        minUsage = usage
                    }
                }
            }

            1 -> {
                usageCalculator.startTime = startTime
                calendar.timeInMillis = startTime
                // X values are days of the month and are not wrapped: a week starting on the 28th
                // gets x values 28 to 34.
                firstBarX = calendar[Calendar.DAY_OF_MONTH]

                for (i in firstBarX..<(firstBarX + 7)) {
                    usageCalculator.endTime = usageCalculator.startTime + DateUtils.DAY_IN_MILLIS
                    val usage: Long = usageCalculator.getTotalUsage()

                    barEntries.add(BarEntry(i.toFloat(), usage.toFloat() / 1000000))
                    usageCalculator.startTime = usageCalculator.endTime

                    if (usage > maxUsage) {
                        maxUsage = usage
                    }

                    // calendar is not moved inside the loop, so this matches only the first bar,
                    // which seeds minUsage.
                    if (i == calendar[Calendar.DAY_OF_MONTH]) {
                        minUsage = usage
                    } else if (usage < minUsage && System.currentTimeMillis() > usageCalculator.startTime) {
                        minUsage = usage
                    }
                }
            }

            2 -> {
                usageCalculator.startTime = startTime
                calendar.timeInMillis = startTime
                firstBarX = 1
                // One bar per day of the start's month, 28 to 31 depending on the month, with x
                // values from 1.
                val maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                for (i in 1..maxDays) {
                    usageCalculator.endTime = usageCalculator.startTime + DateUtils.DAY_IN_MILLIS
                    val usage: Long = usageCalculator.getTotalUsage()

                    barEntries.add(BarEntry(i.toFloat(), usage.toFloat() / 1000000))
                    usageCalculator.startTime = usageCalculator.endTime

                    if (usage > maxUsage) {
                        maxUsage = usage
                    }

                    if (i == 1) {
                        minUsage = usage
                    } else if (usage < minUsage && System.currentTimeMillis() > usageCalculator.startTime) {
                        minUsage = usage
                    }
                }
            }
        }
        // Any other periodType leaves barEntries empty, giving a data set with no bars.
        barDataSet = BarDataSet(barEntries, "")
    }

    /**
     * Reports either the selection or the whole period. The boolean passed to onPeriodChanged
     * tells the listener which of the two it is.
     */
    fun updateLoaderRange() {
        isReady = false
        if (showingSelection) {
            chartRangeListener?.onPeriodChanged(false)
            chartRangeListener?.onRangeChanged(selectionStartTime, selectionEndTime)
        } else {
            chartRangeListener?.onPeriodChanged(true)
            chartRangeListener?.onRangeChanged(startTime, endTime)
        }
    }

    /**
     * Midnight today to midnight tomorrow; the right arrow is hidden because today is the latest
     * day.
     */
    fun setDayRange() {
        resetUsageText()
        periodType = 0
        calendar.timeInMillis = System.currentTimeMillis()
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        startTime = calendar.timeInMillis
        calendar.add(Calendar.DAY_OF_MONTH, 1)
        endTime = calendar.timeInMillis
        updateDayLabel()
        binding?.rightArrow?.visibility = View.GONE
    }

    /**
     * The big total gets a two-line "0\nKB", and the mobile and Wi-Fi fields get "0 KB", which
     * currentLabel holds afterwards.
     */
    fun resetUsageText() {
        currentLabel = "0\nKB"
        binding?.textView00?.text = "0\nKB"
        currentLabel = "0 KB"
        binding?.textViewMobileUsage?.text = currentLabel
        binding?.textViewWifiUsage?.text = currentLabel
    }

    fun updateDayLabel() {
        date = Date(startTime)
        currentLabel = dayFormat.format(date)
        binding?.textViewDisplayDate?.text = currentLabel
    }

    fun updateMonthLabel() {
        date = Date(startTime)
        currentLabel = monthFormat.format(date)
        binding?.textViewDisplayDate?.text = currentLabel
    }

    /**
     * Joins the formatted startTime and weekEndTime with " - ", each formatted as weekday, day and
     * month.
     */
    fun updateWeekLabel() {
        date = Date(startTime)
        currentLabel = weekFormat.format(date) + " - "
        date = Date(weekEndTime)
        currentLabel += weekFormat.format(date)
        binding?.textViewDisplayDate?.text = currentLabel
    }

    /**
     * Needs loadChartData to have run in the same view; it labels maxUsage and minUsage, styles
     * barDataSet, puts it on the chart and fades the chart from the alpha set by hideChart to 1
     * over 1000 ms.
     */
    fun updateMaxMinLabels() {
        currentLabel = "Max: " + ByteFormat.format(1, maxUsage)
        binding?.tvMaxDataUsage?.text = currentLabel
        currentLabel = "Min: " + ByteFormat.format(1, minUsage)
        binding?.tvMinDataUsage?.text = currentLabel

        val barColor: Int =
            ContextCompat.getColor(requireActivity().applicationContext, R.color.primary_color)
        barDataSet.color = barColor
        barDataSet.setDrawValues(false)
        // highLightAlpha 0 hides the chart's own tap highlight; fillBarColors marks the chosen bar
        // by colour instead.
        barDataSet.highLightAlpha = 0
        val barDataSets = ArrayList<BarDataSet>()
        barDataSets.add(barDataSet)
        val barData = BarData(barDataSets)
        // A width of 0.5 in x units leaves a gap equal to the bar width between adjacent bars,
        // which sit one x unit apart.
        barData.barWidth = 0.5f
        binding?.chart?.data = barData
        binding?.chart?.invalidate()
        binding?.chart?.animate()
            ?.alpha(1f)
            ?.setInterpolator(interpolator)
            ?.setDuration(1000)
            ?.start()
    }

    fun hideChart() {
        // Alpha 0 hides the chart until updateMaxMinLabels fades it back in with the new data.
        binding?.chart?.alpha = 0f
    }

    private fun hideSelectionBanner() {
        if (binding?.clView?.visibility == View.VISIBLE) {
            binding?.clView?.visibility = View.GONE
        }
    }

    /**
     * Counterpart of updateLoaderRange: writing the totals is what re-enables input.
     */
    fun showTotals(totalUsage: String, totalMobileUsage: String, totalWifiUsage: String) {
        binding?.textView00?.text = totalUsage
        binding?.textViewMobileUsage?.text = totalMobileUsage
        binding?.textViewWifiUsage?.text = totalWifiUsage
        isReady = true
    }

    override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_usage_details, container, false)
        // Look up every required child view; viewId holds the one being checked for the error message
        var viewId = R.id.chart
        // run returns null at the first missing view, so viewId names exactly the view to report;
        // some views are only checked and not kept.
        val newBinding = run {
            val chart = ViewBindings.findChildViewById<BarChart>(root, viewId) ?: return@run null
            viewId = R.id.clView
            val clView = ViewBindings.findChildViewById<ConstraintLayout>(root, viewId) ?: return@run null
            viewId = R.id.clViewIV
            val clViewIcon = ViewBindings.findChildViewById<ImageView>(root, viewId) ?: return@run null
            viewId = R.id.clViewTV
            val clViewText = ViewBindings.findChildViewById<TextView>(root, viewId) ?: return@run null
            viewId = R.id.divider2
            val divider = ViewBindings.findChildViewById<View>(root, viewId) ?: return@run null
            viewId = R.id.fragment_my_native_ad_small
            ViewBindings.findChildViewById<FragmentContainerView>(root, viewId) ?: return@run null
            viewId = R.id.imageViewLeftArrow
            val leftArrow = ViewBindings.findChildViewById<ImageView>(root, viewId) ?: return@run null
            viewId = R.id.imageViewMobileIcon
            ViewBindings.findChildViewById<ImageView>(root, viewId) ?: return@run null
            viewId = R.id.imageViewRightArrow
            val rightArrow = ViewBindings.findChildViewById<ImageView>(root, viewId) ?: return@run null
            viewId = R.id.imageViewTotalU
            ViewBindings.findChildViewById<ImageView>(root, viewId) ?: return@run null
            viewId = R.id.imageViewWifiIcon
            ViewBindings.findChildViewById<ImageView>(root, viewId) ?: return@run null
            viewId = R.id.textView00
            val textView00 = ViewBindings.findChildViewById<TextView>(root, viewId) ?: return@run null
            viewId = R.id.textViewDisplayDate
            val textViewDisplayDate = ViewBindings.findChildViewById<TextView>(root, viewId) ?: return@run null
            viewId = R.id.textViewMobileUsage
            val textViewMobileUsage = ViewBindings.findChildViewById<TextView>(root, viewId) ?: return@run null
            viewId = R.id.textViewWifiUsage
            val textViewWifiUsage = ViewBindings.findChildViewById<TextView>(root, viewId) ?: return@run null
            viewId = R.id.tvMaxDataUsage
            val tvMaxDataUsage = ViewBindings.findChildViewById<TextView>(root, viewId) ?: return@run null
            viewId = R.id.tvMinDataUsage
            val tvMinDataUsage = ViewBindings.findChildViewById<TextView>(root, viewId) ?: return@run null
            // The root itself is cast to ConstraintLayout, so a layout with a different root type
            // fails here with a ClassCastException.
            UsageDetailsBinding(
                root as ConstraintLayout, chart, clView, clViewIcon, clViewText, divider,
                leftArrow, rightArrow, textView00, textViewDisplayDate, textViewMobileUsage,
                textViewWifiUsage, tvMaxDataUsage, tvMinDataUsage
            )
        } ?: throw NullPointerException(
            "Missing required view with ID: " + root.resources.getResourceName(viewId)
        )
        binding = newBinding

        newBinding.imageViewLeftArrow.setOnClickListener(this)
        binding?.rightArrow?.setOnClickListener(this)
        binding?.clViewIcon?.setOnClickListener(this)
        binding?.clView?.visibility = View.GONE

        // usageCalculator is lateinit, so loadChartData works only after this line has run.
        usageCalculator = TrafficUsageCalculator(requireActivity())
        calendar = Calendar.getInstance()

        requireActivity().theme.resolveAttribute(R.attr.colorPrimary, typedValue, true)
        // typedValue and themeColor are reused: the background takes colorPrimary before the
        // next resolve overwrites both with colorOnPrimary for text.
        themeColor = typedValue.data
        binding?.chart?.description?.isEnabled = false
        binding?.chart?.setBackgroundColor(themeColor)
        binding?.chart?.setNoDataText("")
        requireActivity().theme.resolveAttribute(R.attr.colorOnPrimary, typedValue, true)
        themeColor = typedValue.data
        binding?.chart?.setNoDataTextColor(themeColor)
        binding?.chart?.axisLeft?.textColor = themeColor
        binding?.chart?.xAxis?.textColor = themeColor
        binding?.chart?.setDrawGridBackground(false)
        binding?.chart?.setDrawBorders(false)
        binding?.chart?.axisLeft?.setDrawAxisLine(false)
        binding?.chart?.xAxis?.setDrawAxisLine(false)
        binding?.chart?.xAxis?.position = XAxis.XAxisPosition.BOTTOM
        // The left axis shows exactly two labels, from the axis minimum of 0 to the top, and
        // EmptyAxisFormatter is set as their formatter.
        binding?.chart?.axisLeft?.setLabelCount(2, true)
        binding?.chart?.xAxis?.textSize = 8f
        binding?.chart?.axisLeft?.textSize = 8f
        binding?.chart?.axisLeft?.axisMinimum = 0f
        binding?.chart?.axisRight?.axisMinimum = 0f
        binding?.chart?.legend?.setEnabled(false)
        binding?.chart?.axisRight?.setEnabled(false)
        binding?.chart?.xAxis?.setDrawGridLines(false)
        binding?.chart?.axisLeft?.setDrawGridLines(false)
        binding?.chart?.axisRight?.setDrawGridLines(false)
        binding?.chart?.setScaleEnabled(false)
        binding?.chart?.setTouchEnabled(true)
        // The formatter and the selection callback get this fragment, so they share its state
        // while the view exists.
        binding?.chart?.xAxis?.valueFormatter = HourAxisFormatter(this)
        binding?.chart?.axisLeft?.valueFormatter = EmptyAxisFormatter()
        binding?.chart?.setOnChartValueSelectedListener(UsageDetailsCallback(this))
        // Starts hidden so the first data load fades in like later ones.
        hideChart()
        return binding?.root
    }



    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the views so the fragment does not keep them; later binding?. calls do nothing.
        binding = null
    }

    /**
     * The right arrow appears only for periods that have fully ended. Today's range has endTime at
     * tomorrow's midnight, after now, so the arrow is hidden; one step left makes endTime today's
     * midnight, before now, so it shows.
     */
    fun updateNextButton() {
        if (System.currentTimeMillis() < endTime) {
            binding?.rightArrow?.visibility = View.GONE
        } else {
            binding?.rightArrow?.visibility = View.VISIBLE
        }
    }

    override fun onClick(view: View?) {
        // Every accepted click clears the selection and zeroes the totals before choosing the
        // arrow or banner action.
        if (isReady) {
            showingSelection = false
            resetUsageText()
            if (view?.id == binding?.imageViewLeftArrow?.id) {
                hideSelectionBanner()
                when (periodType) {
                    0 -> {
                        // Day and week steps move by fixed 24-hour and 7-day spans, while months
                        // go through calendar so their lengths can differ.
                        endTime = startTime
                        startTime -= DateUtils.DAY_IN_MILLIS
                        updateDayLabel()
                    }

                    1 -> {
                        endTime = startTime
                        startTime -= DateUtils.WEEK_IN_MILLIS
                        weekEndTime = endTime - DateUtils.DAY_IN_MILLIS
                        updateWeekLabel()
                    }

                    2 -> {
                        // The old start becomes the new exclusive end, and one calendar month back
                        // gives the new start, so February's range is built correctly after
                        // March's.
                        endTime = startTime

                        calendar.timeInMillis = endTime
                        calendar.add(Calendar.MONTH, -1)

                        startTime = calendar.timeInMillis
                        updateMonthLabel()
                    }
                }
                hideChart()
                updateLoaderRange()
            } else if (view?.id == binding?.rightArrow?.id) {
                hideSelectionBanner()
                when (periodType) {
                    0 -> {
                        startTime = endTime
                        endTime += DateUtils.DAY_IN_MILLIS
                        updateDayLabel()
                    }

                    1 -> {
                        startTime = endTime
                        endTime += DateUtils.WEEK_IN_MILLIS
                        weekEndTime = endTime - DateUtils.DAY_IN_MILLIS
                        updateWeekLabel()
                    }

                    2 -> {
                        // The old end becomes the new start, and one calendar month later gives
                        // the new end.
                        startTime = endTime

                        calendar.timeInMillis = startTime
                        calendar.add(Calendar.MONTH, 1)

                        endTime = calendar.timeInMillis
                        updateMonthLabel()
                    }
                }
                hideChart()
                updateLoaderRange()
            } else if (view?.id == binding?.clViewIcon?.id) {
                // Closes the banner, stops any running fade, and reloads the current range.
                binding?.clView?.visibility = View.GONE
                // Cancelling the animation stops a fade still running from the selection, before
                // the full-period reload.
                binding?.chart?.animate()?.cancel()
                showingSelection = false
                updateLoaderRange()
            }
            // Runs for every accepted click, so the arrow reflects the new endTime.
            updateNextButton()
        } else {
            Toast.makeText(requireActivity().applicationContext, "Please wait", Toast.LENGTH_SHORT)
                .show()
        }
    }

    /**
     * Highlights at most one bar: the one whose x value equals highlightX. index starts at
     * firstBarX (0 daily, first day of month weekly, 1 monthly), so highlightX is in the same
     * units as the x values. Weekly from the 28th with highlightX 30 colours colors[2]; a highlightX
     * outside the range leaves every bar in the default colour.
     */
    fun fillBarColors(size: Int, highlightX: Int) {
        // size should match the entry count in barDataSet so each colour lines up with one bar.
        val colors = IntArray(size)
        // index follows the bars' x values while i is the position in colors.
        var index: Int = firstBarX
        Arrays.fill(
            colors,
            0,
            size,
            ContextCompat.getColor(requireActivity().applicationContext, R.color.primary_color)
        )

        // Stops at the first match, so at most one bar gets the highlight colour.
        for (i in 0..<size) {
            if (index == highlightX) {
                colors[i] =
                    ContextCompat.getColor(requireActivity().applicationContext, R.color.primary_color_graph)
                break
            }
            index++
        }

        // Replaces the data set's colour list; the chart shows it on its next redraw.
        barDataSet.setColors(*colors)
    }
}
