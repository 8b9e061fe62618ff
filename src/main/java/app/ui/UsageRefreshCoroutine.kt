/*
 * Keeps a fragment's data-plan screen current. It cancels any earlier load, loads the app list
 * once and splits it into four index ranges, and waits while a PlanState refresh is pending. It
 * then loops: plan labels, usage text and progress bar are set on the main thread, per-app usage
 * is scanned in four parallel jobs, and the list adapter is refreshed. All state lives on the
 * MainFragment instance and on PlanState, which this code reads and writes from both background
 * and main threads. The loop repeats every refreshIntervalMs while planType equals
 * PlanState.currentNetwork; otherwise isPlanLoading is cleared and the loop ends after the current
 * pass.
 */
package app.ui

import plan.PlanState
import android.view.View
import format.ByteFormat
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import oh.mypackage.hasnoname.MainFragment
import oh.mypackage.hasnoname.R
import sorting.UsageComparator
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class UsageRefreshCoroutine(
    private val fragment: MainFragment
) {

    /**
     * Declared as a CoroutineScope extension so the async jobs below are children of the caller's
     * scope and are cancelled along with it.
     */
    suspend fun CoroutineScope.refresh() {
        if (fragment.loadingStarted) {
            fragment.loadingStarted = false
            // Joining waits until the previous job has fully stopped, so two refreshes never write
            // the fragment's lists at the same time.
            fragment.lastJob.cancelAndJoin()
        }

        // Load the app list once and split it into four ranges
        if (fragment.installedApps.size == 0) {
            try {
                // requireContext throws IllegalStateException when the fragment is detached; that
                // leaves installedApps empty, so a later call tries the load again.
                val appsDb = AppsDatabase.getInstance(fragment.requireContext())
                val defaultApps = appsDb.getDefaultApps()
                fragment.installedApps = ArrayList(defaultApps)
                appsDb.userApps.clear()
                // Integer division, e.g. 10 apps gives quarter 2 and ranges 0–2, 2–4, 4–6, 6–10,
                // so the last range takes the remainder; with fewer than four apps, quarter is 0
                // and the last range holds every app.
                val quarter = fragment.installedApps.size / 4
                fragment.firstQuarterEnd = quarter
                fragment.secondQuarterEnd = quarter * 2
                fragment.thirdQuarterEnd = quarter * 3
                Utils.appListLoadPending = false
            } catch (e: IllegalStateException) {
                // Ignore if fragment is not attached
            }
        }

        if (fragment.planType == PlanState.currentNetwork) {
            // Poll while the flag is set and the plan is still active
            while (PlanState.refreshPending && fragment.planType == PlanState.currentNetwork) {
                // Rechecks every 200 ms until the pending flag clears or the plan stops being the
                // current network.
                delay(200)
            }
        }

        MainFragment.loadPlanState(fragment)

        // Each pass shows the latest usage; whether a further pass runs is decided by the planType
        // check at the end.
        while (fragment.isPlanLoading) {
            if (fragment.planType == PlanState.currentNetwork) {
                fragment.dataUsage = PlanState.usedBytes
            }

            // A changed plan end date means the plan was renewed or replaced, so the plan is
            // reloaded and the labels are redrawn on this pass.
            if (fragment.planType == PlanState.currentNetwork && fragment.planEndDate != PlanState.planEnd) {
                fragment.planLabelsShown = false
                MainFragment.loadPlanState(fragment)
            }

            if (fragment.isLoading) {
                if (!fragment.planLabelsShown) {
                    withContext(Dispatchers.Main) {
                        if (fragment.planType == 1) {
                            fragment.setPlanIcon(R.drawable.icon_mobile_data)
                        } else if (fragment.planType == 2) {
                            fragment.setPlanIcon(R.drawable.icon_flight_roaming)
                        } else if (fragment.planType == 3) {
                            fragment.setPlanIcon(R.drawable.icon_wifi)
                        }

                        // A dataLimit of 0 is treated as unlimited, with a full progress bar and
                        // no remaining amount.
                        if (fragment.dataLimit == 0L) {
                            fragment.labelText = "used"
                            fragment.binding?.limitLabel?.setText(fragment.labelText)
                            fragment.binding?.progressBar?.setProgress(100, true)
                            fragment.labelText = "Unlimited data"
                            fragment.binding?.statusLabel?.setText(fragment.labelText)
                        } else {
                            fragment.labelText = "/ " + ByteFormat.format(2, fragment.dataLimit) + " used"
                            fragment.binding?.limitLabel?.setText(fragment.labelText)
                        }

                        // planEndDate is read as epoch milliseconds by Date.
                        if (fragment.isRecurring) {
                            fragment.labelText =
                                "Renews on " + SimpleDateFormat("E MMM dd h:mm a", Locale.ENGLISH)
                                    .format(Date(fragment.planEndDate))
                        } else {
                            fragment.labelText =
                                "Date: " + SimpleDateFormat("E MMM dd h:mm a", Locale.ENGLISH)
                                    .format(Date(fragment.planEndDate))
                        }
                        fragment.binding?.dateLabel?.setText(fragment.labelText)
                        fragment.planLabelsShown = true
                    }
                }

                // Update Usage Text
                withContext(Dispatchers.Main) {
                    if (fragment.hasPlan) {
                        if (fragment.dataLimit == 0L) {
                            fragment.binding?.usedAmountLabel?.setText(ByteFormat.format(2, fragment.dataUsage))
                        } else {
                            fragment.binding?.usedAmountLabel?.setText(ByteFormat.format(2, fragment.dataUsage))
                            fragment.binding?.progressBar?.setProgress(0)
                            // A negative remaining value means usage has passed the limit.
                            val remaining = fragment.dataLimit - fragment.dataUsage

                            if (remaining < 0) {
                                fragment.binding?.progressBar?.setProgress(100)
                                fragment.labelText = "Data limit exceeded"
                            } else {
                                // dataLimit is non-zero in this branch, so the division is safe;
                                // it runs in Long before toInt. For example, limit 1000 and usage
                                // 15 give 1, which shows as 0, while usage 500 gives 50.
                                val percent = (fragment.dataUsage * 100 / fragment.dataLimit).toInt()
                                if (percent < 2) {
                                    fragment.binding?.progressBar?.setProgress(0)
                                } else {
                                    fragment.binding?.progressBar?.setProgress(percent)
                                }
                                fragment.labelText = ByteFormat.format(2, remaining) + " remaining"
                            }
                            fragment.binding?.statusLabel?.setText(fragment.labelText)
                        }
                    } else {
                        val formatted = ByteFormat.format(2, fragment.dataUsage)
                        // The last three characters of the formatted text go to the unit label and
                        // the rest to the value label, so the text must be at least three
                        // characters long.
                        fragment.binding?.amountValueLabel?.setText(formatted.substring(0, formatted.length - 3))
                        fragment.binding?.amountUnitLabel?.setText(formatted.substring(formatted.length - 3))
                    }
                }

                // Dismiss loading dialog
                withContext(Dispatchers.Main) {
                    fragment.loadingDialog?.dismiss()
                }

                // At or below 200, the scan and sort are skipped and the list is only filtered.
                if (fragment.dataUsage > 200) {
                    // Launch 4 jobs to scan 4 segments of the app list concurrently
                    val job1 = async(Dispatchers.Default) {
                        fragment.updateAppUsage(0, fragment.firstQuarterEnd)
                    }

                    val job2 = async(Dispatchers.Default) {
                        fragment.updateAppUsage(fragment.firstQuarterEnd, fragment.secondQuarterEnd)
                    }

                    val job3 = async(Dispatchers.Default) {
                        fragment.updateAppUsage(fragment.secondQuarterEnd, fragment.thirdQuarterEnd)
                    }

                    val job4 = async(Dispatchers.Default) {
                        // The last range ends at the list size, so it also covers the apps left
                        // over by the integer division.
                        fragment.updateAppUsage(fragment.thirdQuarterEnd, fragment.installedApps.size)
                    }

                    // Wait for all 4 chunks to finish
                    job1.await()
                    // All four jobs must finish before the shared list is sorted; the order of the
                    // awaits does not matter.
                    job2.await()
                    job3.await()
                    job4.await()

                    try {
                        // Any exception from the sort is discarded and the list is left in
                        // whatever order it has.
                        fragment.installedApps.sortWith(UsageComparator(2))
                    } catch (e: Exception) { }

                    // true is passed only after a fresh usage scan and sort.
                    MainFragment.filterAppsWithUsage(fragment, true)
                } else {
                    MainFragment.filterAppsWithUsage(fragment, false)
                }

                withContext(Dispatchers.Main) {
                    fragment.appsAdapter?.notifyDataSetChanged()

                    // Transition from Loading View to Content View on Main Thread
                    if (fragment.binding?.loadingView?.visibility == View.VISIBLE) {
                        fragment.binding?.loadingView?.visibility = View.GONE
                        fragment.binding?.contentView?.visibility = View.VISIBLE
                    }
                }
            }

            if (fragment.planType == PlanState.currentNetwork) {
                // Looping continues only while this plan is the current network.
                fragment.isPlanLoading = true
                // Wait for the refresh interval
                delay(fragment.refreshIntervalMs)
            } else {
                fragment.isPlanLoading = false
            }
        }

    }
}
