/*
 * Fills a grid with one cell per entry of texts, pairing each name with the image address at the
 * same index in images. getView inflates the cell layout only when no recycled view is given. It
 * then binds both the name and the image on every call, so a reused cell never keeps the old
 * module's content.
 */
package com.taltarel.shangkeduo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.taltarel.shangkeduo.R;
import com.taltarel.shangkeduo.util.DisplayUtils;
import com.taltarel.shangkeduo.util.FrescoUtils;

import java.util.ArrayList;

/**
 * “我的”页面的功能模块网格：图标加名称
 */
public class UserModuleAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Sets the cell count; images is read at the same positions, so it must be at least as long.
     */
    private final ArrayList<String> texts;
    private final ArrayList<String> images;

    public UserModuleAdapter(Context context, ArrayList<String> texts, ArrayList<String> images) {
        this.context = context;
        this.texts = texts;
        this.images = images;
    }

    @Override
    public int getCount() {
        return texts.size();
    }

    @Override
    public Object getItem(int position) {
        return texts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_user_module, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.module_name)).setText(texts.get(position));
        // Both size arguments are 40dp converted to pixels by DisplayUtils.dip2px.
        FrescoUtils.loadImage((SimpleDraweeView) convertView.findViewById(R.id.module_image), images.get(position),
                DisplayUtils.dip2px(40), DisplayUtils.dip2px(40));
        return convertView;
    }
}
