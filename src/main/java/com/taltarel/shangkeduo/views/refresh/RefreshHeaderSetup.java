/*
 * Sets up a pull-to-refresh frame with a Material-style header and fixed timing and pull settings,
 * then starts a refresh. The header gets its colours from the google_colors array and some
 * padding, and is linked to the frame in both directions before the frame options are set.
 */
package com.taltarel.shangkeduo.views.refresh;

import android.content.Context;

import com.taltarel.shangkeduo.R;
import com.taltarel.shangkeduo.util.DisplayUtils;
import com.taltarel.shangkeduo.util.ResourceUtils;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.header.MaterialHeader;

/**
 * 设置刷新view
 */
public class RefreshHeaderSetup {


    /**
     * 设置刷新头部
     * @param context
     * @param frame
     */
    public static void apply(Context context, PtrClassicFrameLayout frame)
    {
        if (context == null) {
            // With no context the frame is left unchanged, because the header cannot be built
            // without one.
            return;
        }
        final MaterialHeader header = new MaterialHeader(context);
        header.setColorSchemeColors(ResourceUtils.getResources().getIntArray(R.array.google_colors));
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(PtrFrameLayout.LayoutParams.MATCH_PARENT,
                PtrFrameLayout.LayoutParams.WRAP_CONTENT));
        header.setPadding(0, DisplayUtils.dip2px(15), 0, DisplayUtils.dip2px(10));
        header.setPtrFrameLayout(frame);
        frame.setHeaderView(header);
        frame.addPtrUIHandler(header);

        frame.setPinContent(true);
        frame.disableWhenHorizontalMove(true);
        frame.setLoadingMinTime(1500);//设置刷新最小的耗时
        frame.setDurationToClose(500);//刷新完成后，头部回弹的时间
        frame.setDurationToCloseHeader(1500);//刷新完成后，头部回弹并消失的时间

       frame.setKeepHeaderWhenRefresh(true);
        // With pull-to-refresh off, the refresh fires on release, and only if the pull went past
        // 1.2 times the header height.
        frame.setPullToRefresh(false);
        frame.setRatioOfHeaderHeightToRefresh(1.2f);//设置刷新高度与头部的比?
        frame.setResistance(1.7f);//下拉的阻力
        frame.setLastUpdateTimeRelateObject(context);//设置刷新头部 上次更新
        // Starts a refresh as soon as setup ends, so the screen loads once without the user having
        // to pull.
        frame.autoRefresh(false);
    }
}
