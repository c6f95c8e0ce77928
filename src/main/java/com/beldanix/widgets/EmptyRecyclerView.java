/*
 * Keeps an empty-state view and the list mutually exclusive, with the one shown chosen by whether
 * an adapter is set and has items. The check runs again whenever the adapter, the empty view or
 * the adapter's contents change.
 */
package com.beldanix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that shows a separate empty view while it has no adapter or the adapter has no
 * item, and hides it otherwise. It follows the adapter's data changes.
 */
public class EmptyRecyclerView extends RecyclerView {
    private View mEmptyView;

    /**
     * Only full changes, inserts and removals can change the item count, so moves and in-place
     * item updates are not observed.
     */
    private final AdapterDataObserver mObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter previous = getAdapter();
        // The observer moves from the old adapter to the new one, so a discarded adapter can no
        // longer toggle visibility.
        if (previous != null) {
            previous.unregisterAdapterDataObserver(mObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(mObserver);
        }
        updateEmptyView();
    }

    public void setEmptyView(View emptyView) {
        mEmptyView = emptyView;
        updateEmptyView();
    }

    private void updateEmptyView() {
        if (mEmptyView == null) {
            return;
        }
        Adapter adapter = getAdapter();
        // A null adapter counts as empty; FragmentCallLog sets null when the call log cannot be
        // read.
        boolean empty = adapter == null || adapter.getItemCount() == 0;
        mEmptyView.setVisibility(empty ? VISIBLE : GONE);
        // The list itself is set to GONE, not merely covered, so it takes no space while the empty
        // view shows.
        setVisibility(empty ? GONE : VISIBLE);
    }
}
