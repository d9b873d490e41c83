/*
 * Adds nothing to CommonAdapter but a name: it has the same constructor, and subclasses still
 * override convert.
 */
package com.taltarel.shangkeduo.adapter;

import android.content.Context;

import java.util.List;

/**
 * RecyclerView使用的通用适配器
 */
public abstract class RecyclerAdapter<T> extends CommonAdapter<T> {

    public RecyclerAdapter(Context context, int layoutId, List<T> data) {
        super(context, layoutId, data);
    }
}
