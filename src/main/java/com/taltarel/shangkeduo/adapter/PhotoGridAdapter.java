/*
 * Drives a photo-picker grid from a list of local file paths plus a trailing add cell. getCount
 * and getItem both compare the position with paths.size(): lower positions are photos, and the
 * next one is the add cell while the list is under max. getView reuses one row layout for both
 * kinds by switching visibilities. It tags each delete view with its position for the shared
 * delete listener.
 */
package com.taltarel.shangkeduo.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.facebook.drawee.view.SimpleDraweeView;
import com.taltarel.shangkeduo.R;

import java.io.File;
import java.util.ArrayList;

/**
 * 图片选择网格：已选图片（本地路径）后面跟一个“添加”格子，数量达到上限时不再显示“添加”格子。
 * getItem返回图片路径(String)，“添加”格子返回还可添加的张数(Integer)。
 */
public class PhotoGridAdapter extends BaseAdapter {

    private final Context context;
    private final int max;
    /**
     * Held by reference, not copied: changes the caller makes to this list show after
     * notifyDataSetChanged. It must not be null.
     */
    private ArrayList<String> paths;
    private View.OnClickListener onDeleteClickListener;

    public PhotoGridAdapter(Context context, ArrayList<String> paths, int max) {
        this.context = context;
        this.paths = paths;
        this.max = max;
    }

    public PhotoGridAdapter(Context context, int max) {
        this(context, new ArrayList<String>(), max);
    }

    /**
     * The clicked delete view carries the photo's position as its tag.
     */
    public void setOnDeleteClickListener(View.OnClickListener listener) {
        this.onDeleteClickListener = listener;
    }

    public void setData(ArrayList<String> paths) {
        this.paths = paths;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // With max 9, three photos give 4 cells, the add cell last, and nine photos give 9 cells.
        // A list longer than max shows no add cell.
        return paths.size() < max ? paths.size() + 1 : paths.size();
    }

    @Override
    public Object getItem(int position) {
        if (position < paths.size()) {
            return paths.get(position);
        }
        // The add cell's item is the room left, e.g. 9 - 3 = 6 more photos.
        return max - paths.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_photo_grid, parent, false);
        }
        SimpleDraweeView photoImage = (SimpleDraweeView) convertView.findViewById(R.id.photo_image);
        View addImage = convertView.findViewById(R.id.photo_add);
        View deleteImage = convertView.findViewById(R.id.photo_delete);
        boolean isPhoto = position < paths.size();
        // All three visibilities are set on every bind, because a recycled row may come from the
        // other kind of cell.
        photoImage.setVisibility(isPhoto ? View.VISIBLE : View.GONE);
        deleteImage.setVisibility(isPhoto ? View.VISIBLE : View.GONE);
        addImage.setVisibility(isPhoto ? View.GONE : View.VISIBLE);
        if (isPhoto) {
            photoImage.setImageURI(Uri.fromFile(new File(paths.get(position))));
            // The tag is the Integer position that the delete listener reads to find the photo.
            deleteImage.setTag(position);
            deleteImage.setOnClickListener(onDeleteClickListener);
        }
        return convertView;
    }
}
