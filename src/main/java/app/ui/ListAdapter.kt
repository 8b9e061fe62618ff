package app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import format.ByteFormat
import oh.mypackage.hasnoname.R

/**
 * Shows one row per AppUsageInfo, and row clicks are passed on through ViewHolderClickListener.
 */
class ListAdapter(
    private val apps: ArrayList<AppUsageInfo>,
    private val clickCallback: Callback
): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /** The rows and the click target under the names ViewHolderClickListener reads. */
    @JvmField
    val items: ArrayList<AppUsageInfo> = apps
    @JvmField
    val callback: Callback = clickCallback

    /** The RecyclerView this adapter is attached to; every row created afterwards keeps it as recyclerView. */
    private var ownerView: RecyclerView? = null

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        ownerView = recyclerView
    }

    /**
     * Scratch value for the row being bound; it holds no per-row state.
     */
    var progress = 0

    override fun getItemCount(): Int {
        return apps.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Every holder is cast to AppViewHolder, the only type inflated here.
        val appViewHolder = holder as AppViewHolder
        appViewHolder.appIcon.setImageDrawable(apps[position].drawable)
        appViewHolder.appName.text = apps[position].appName
        appViewHolder.totalUsage.text = ByteFormat.format(
            1, apps[position].totalData
        )
        // Keep a small visible bar even for very low usage
        progress = apps[position].progress
        // Values 0 to 3 are all drawn as 3, so 0 shows as 3 while 4 and above stay unchanged.
        if (progress < 4) {
            progress = 3
        }
        appViewHolder.progressBar.progress = progress
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return AppViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(
                    R.layout.recyclerview_row_layout,
                    parent,
                    false
                )
        )
    }

    inner class AppViewHolder(view: View): RecyclerView.ViewHolder(view) {

        /** The list this row belongs to; ViewHolderClickListener asks it for the row's position. */
        @JvmField
        val recyclerView: RecyclerView? = ownerView

        val appIcon: ImageView = itemView.findViewById(R.id.rvAppIcon)
        val appName: TextView = itemView.findViewById(R.id.rvAppName)
        val totalUsage: TextView = itemView.findViewById(R.id.rvTotalUsage)
        val progressBar: ProgressBar = itemView.findViewById(R.id.rvProgressBar)

        init {
            // Each row gets its own listener tied to this holder.
            view.setOnClickListener(ViewHolderClickListener(this@ListAdapter, this))
        }
    }

}
