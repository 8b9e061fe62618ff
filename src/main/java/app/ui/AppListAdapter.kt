/*
 * The adapter keeps the list it is given rather than a copy, so whoever changes items must notify
 * the adapter. The tick of each row is read from that same list and written back to it.
 */
package app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import oh.mypackage.hasnoname.R

/**
 * Rows of the zero-rated app picker: icon, name and a checkbox. Ticking a box writes isCBChecked
 * of its row through CheckChangeListener, so items always holds the current choice.
 */
class AppListAdapter(
    @JvmField val items: ArrayList<ZeroRatedAppsInfo>
) : RecyclerView.Adapter<AppListAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Each bind overwrites the icon, the name and the tick, so nothing from the row's previous
        // position stays.
        holder.appIcon.setImageDrawable(items[position].appIcon)
        holder.appName.text = items[position].appName
        // A recycled row still carries the listener of its holder; it is taken off while the box
        // is set from the data, so binding does not write back into another row.
        holder.checkBox.setOnCheckedChangeListener(null)
        holder.checkBox.isChecked = items[position].isCBChecked
        holder.checkBox.setOnCheckedChangeListener(CheckChangeListener(this, holder))
    }

    /**
     * With attachToRoot false, the RecyclerView adds the row itself, while parent still supplies
     * the layout params.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.zero_rated_app_item, parent, false)
        )
    }

    /**
     * The views are found once, when the holder is created, and are reused across every later
     * bind.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val appIcon: ImageView = view.findViewById(R.id.ivZeroRatedAppIcon)
        val appName: TextView = view.findViewById(R.id.tvZeroRatedAppName)
        val checkBox: CheckBox = view.findViewById(R.id.cbZeroRatedApp)
    }
}
