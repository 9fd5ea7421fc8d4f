/*
 * Base RecyclerView adapter that keeps the RecyclerView it is attached to (null after detach) and
 * forwards each bind to an optional BindListener. Subclasses supply bindItem along with the item
 * count and view-holder creation.
 */
package unnamed;

import androidx.recyclerview.widget.RecyclerView;

public abstract class SimpleRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
	private RecyclerView recyclerView;
	private BindListener bindListener;

	public SimpleRecyclerAdapter() {
		// With no listener, onBindViewHolder does nothing.
		this(null);
	}

	public RecyclerView getRecyclerView() {
		return recyclerView;
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		this.recyclerView = recyclerView;
	}

	@Override
	public void onBindViewHolder(VH holder, int position) {
		if (bindListener != null) {
			bindListener.onBind(holder, position);
		}
	}

	@Override
	public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
		this.recyclerView = null;
	}

	public SimpleRecyclerAdapter(BindListener bindListener) {
		this.bindListener = bindListener;
	}

	public abstract void bindItem(int position);
}
