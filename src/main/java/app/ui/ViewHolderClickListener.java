package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports the clicked row's name to the adapter's callback.
 */
public final class ViewHolderClickListener implements View.OnClickListener {
    public final AppsAdapter adapter;
    public final AppsAdapter.ViewHolder viewHolder;

    public ViewHolderClickListener(AppsAdapter appsAdapter, AppsAdapter.ViewHolder viewHolder) {
        this.adapter = appsAdapter;
        this.viewHolder = viewHolder;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        AppsAdapter appsAdapter = this.adapter;
        r7.e.e("this$0", appsAdapter);
        AppsAdapter.ViewHolder viewHolder = this.viewHolder;
        r7.e.e("this$1", viewHolder);
        RecyclerView recyclerView = viewHolder.r;
        // A holder with no RecyclerView yields -1, which is not a valid list index, so the holder
        // must be attached.
        int position = recyclerView == null ? -1 : recyclerView.F(viewHolder);
        String name = appsAdapter.items.get(position).name;
        appsAdapter.callback.onResult(name);
    }
}
