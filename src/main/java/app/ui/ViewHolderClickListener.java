/*
 * Reports a tapped row's package name to the adapter's callback. It finds the row's position in
 * its RecyclerView, reads that item's package name and passes it to onResult.
 */
package app.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class ViewHolderClickListener implements View.OnClickListener {
    public final ListAdapter adapter;
    public final ListAdapter.AppViewHolder viewHolder;

    public ViewHolderClickListener(ListAdapter appsAdapter, ListAdapter.AppViewHolder viewHolder) {
        this.adapter = appsAdapter;
        this.viewHolder = viewHolder;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        RecyclerView recyclerView = viewHolder.recyclerView;
        // The position is -1 when no RecyclerView is recorded, and NO_POSITION (-1) when the view
        // is not currently bound.
        int position = recyclerView == null ? -1 : recyclerView.getChildAdapterPosition(viewHolder.itemView);
        String name = adapter.items.get(position).getPackageName();
        adapter.callback.onResult(name);
    }
}
