/*
 * Wraps one row view and caches its child views by id, for both the RecyclerView and ListView
 * paths of CommonAdapter.
 */
package com.taltarel.shangkeduo.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

/**
 * 通用ViewHolder，缓存查找过的子View
 */
public class ViewHolder extends RecyclerView.ViewHolder {

    private final SparseArray<View> views = new SparseArray<>();

    public ViewHolder(View itemView) {
        super(itemView);
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V getView(int id) {
        // The first call for an id runs findViewById, and later calls hit the SparseArray. An id
        // that isn't found stores null, so it is looked up again on each call.
        View view = views.get(id);
        if (view == null) {
            view = itemView.findViewById(id);
            views.put(id, view);
        }
        // Unchecked cast: asking for the wrong view type fails with a ClassCastException where the
        // result is assigned.
        return (V) view;
    }

    public TextView getTextView(int id) {
        return getView(id);
    }
}
