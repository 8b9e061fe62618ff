package app.ui;

import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Writes the checkbox state into the matching list item.
 */
public final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final AppListAdapter adapter;
    public final AppListAdapter.ViewHolder viewHolder;

    public CheckChangeListener(AppListAdapter appListAdapter, AppListAdapter.ViewHolder viewHolder) {
        this.adapter = appListAdapter;
        this.viewHolder = viewHolder;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        AppListAdapter appListAdapter = this.adapter;
        r7.e.e("this$0", appListAdapter);
        AppListAdapter.ViewHolder viewHolder = this.viewHolder;
        r7.e.e("this$1", viewHolder);
        RecyclerView recyclerView = viewHolder.r;
        // A detached holder gives -1, not a valid index. The holder must be attached when the box
        // changes.
        int position = recyclerView == null ? -1 : recyclerView.F(viewHolder);
        appListAdapter.items.get(position).checked = isChecked;
    }
}
