/*
 * Binds a list of T to one row layout for either a RecyclerView or a ListView, from a single copy
 * of the data. Both paths inflate layoutId, wrap the row in the shared ViewHolder and call convert
 * with the item and its position, so a subclass writes its binding once. The list changes only
 * through notifyDataChanged, which tells both kinds of observer. Item clicks reach the listener
 * only on the RecyclerView path, because getView sets no click listener.
 */
package com.taltarel.shangkeduo.adapter;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 通用适配器：既可用于RecyclerView，也可用于ListView，并可作为分页加载的数据适配器。
 * 子类重写convert(holder, item)或convert(holder, item, position)绑定数据。
 */
public abstract class CommonAdapter<T> extends RecyclerView.Adapter<ViewHolder>
        implements ListAdapter, com.b.a.b<List<T>> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    protected Context context;
    private final int layoutId;
    private final List<T> data;
    /**
     * ListView observers registered through registerDataSetObserver are kept here, apart from
     * RecyclerView's own observers, so each kind has to be notified separately.
     */
    private final DataSetObservable listObservable = new DataSetObservable();
    private OnItemClickListener onItemClickListener;

    public CommonAdapter(Context context, int layoutId, List<T> data) {
        this.context = context;
        this.layoutId = layoutId;
        // The caller's list is copied, so later changes to it don't reach the adapter; a null list
        // starts an empty one.
        this.data = data == null ? new ArrayList<T>() : new ArrayList<>(data);
    }

    protected void convert(ViewHolder holder, T item) {
    }

    /**
     * Both binding paths call this overload. A subclass that needs the position overrides it; one
     * that doesn't overrides the two-argument form, which this one falls through to.
     */
    protected void convert(ViewHolder holder, T item, int position) {
        convert(holder, item);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position in the RecyclerView's adapter, header views included.
                if (onItemClickListener != null) {
                    // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while an update is
                    // pending, so a listener should check it before calling getItem.
                    onItemClickListener.onItemClick(v, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        convert(holder, data.get(position), position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
            holder = new ViewHolder(convertView);
            // The holder rides on the recycled row as its tag, so a reused convertView skips
            // inflation and keeps its cached child lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        convert(holder, data.get(position), position);
        return convertView;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        listObservable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        listObservable.unregisterObserver(observer);
    }

    @Override
    public int getViewTypeCount() {
        // One view type matches the inherited getItemViewType, which returns 0 for every position,
        // so ListView may pass any recycled row back to getView.
        return 1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return data.isEmpty();
    }

    @Override
    public void notifyDataChanged(List<T> newData, boolean isRefresh) {
        if (isRefresh) {
            // A refresh replaces the rows; otherwise newData is appended, e.g. 10 rows plus a page
            // of 10 gives 20. newData must not be null, or addAll throws. ListView observers don't
            // hear notifyDataSetChanged, so listObservable tells them too.
            data.clear();
        }
        data.addAll(newData);
        notifyDataSetChanged();
        listObservable.notifyChanged();
    }

    @Override
    public List<T> getData() {
        // Returns the live list, not a copy: edits to it are not shown until a notify call.
        return data;
    }
}
