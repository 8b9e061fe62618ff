/*
 * Mirrors a row's checkbox into the adapter's item list. On each change it takes the holder's
 * current absolute adapter position and stores the new checked state on that item.
 */
package app.ui;

import android.widget.CompoundButton;

public final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final AppListAdapter adapter;
    public final AppListAdapter.ViewHolder viewHolder;

    public CheckChangeListener(AppListAdapter appListAdapter, AppListAdapter.ViewHolder viewHolder) {
        this.adapter = appListAdapter;
        this.viewHolder = viewHolder;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // The position is read when the event fires, not when the row is bound, so the state lands
        // on the right item after rows are inserted or moved.
        int position = viewHolder.getAbsoluteAdapterPosition();
        adapter.items.get(position).setCBChecked(isChecked);
    }
}
