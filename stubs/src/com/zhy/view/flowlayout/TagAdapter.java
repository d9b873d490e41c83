// Stand-in for TagAdapter of hongyang's flowlayout library (com.zhy:flowlayout-lib): supplies the tag
// views of a TagFlowLayout and the positions to show as selected.
package com.zhy.view.flowlayout;

import android.view.View;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class TagAdapter<T> {

    /** Told by {@link #notifyDataChanged()}; set by the TagFlowLayout showing this adapter. */
    interface OnDataChangedListener {
        void onChanged();
    }

    private final List<T> datas;
    private final Set<Integer> selected = new HashSet<Integer>();
    private OnDataChangedListener onDataChangedListener;

    /**
     * Only the array form here; the library's TagAdapter also has a constructor taking a List.
     */
    public TagAdapter(T[] datas) {
        this.datas = datas == null ? Collections.<T>emptyList() : Arrays.asList(datas);
    }

    public int getCount() {
        return datas.size();
    }

    public T getItem(int position) {
        return datas.get(position);
    }

    public abstract View getView(FlowLayout parent, int position, T t);

    /** Positions to show selected; the layout takes them on setAdapter / notifyDataChanged(). */
    public void setSelectedList(Set<Integer> set) {
        selected.clear();
        if (set != null) {
            selected.addAll(set);
        }
    }

    /** Makes the layout rebuild its tag views, with this adapter's selected positions selected. */
    public void notifyDataChanged() {
        if (onDataChangedListener != null) {
            onDataChangedListener.onChanged();
        }
    }

    Set<Integer> getPreselected() {
        return selected;
    }

    void setOnDataChangedListener(OnDataChangedListener listener) {
        onDataChangedListener = listener;
    }
}
