/*
 * A ViewPager that lets a zoomed TouchImageView pan before any page change.
 */
package com.taltarel.shangkeduo.views.touchimageview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import me.iwf.photopicker.widget.TouchImageView;

/**
 * 图片浏览用ViewPager：放大的图片还能拖动时先拖动图片，拖到边缘才翻页
 */
public class ExtendedViewPager extends ViewPager {

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof TouchImageView) {
            // dx is the finger's movement, so the image is asked whether it can still scroll the
            // other way; while it can, the pager leaves the drag to the image.
            return v.canScrollHorizontally(-dx);
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
