/*
 * Click listener that passes a click to onDebouncedClick at most once per second for the same view
 * id. A click on a different id always goes through and restarts the window.
 */
package com.taltarel.shangkeduo.util;

import android.view.View;

import java.util.Calendar;

/**
 * 防抖动的View.OnClickListener，同一个View在1秒内的点击只执行一次
 * 子类只需override onDebouncedClick()即可
 *
 */
public abstract class DebouncedClickListener implements View.OnClickListener {

    private long lastClickTime = 0;
    private int id = -1;

    @Override
    public void onClick(View v) {
        // Wall-clock time. For example, clicks on one view at 0, 600 and 1200 ms fire at 0 and
        // 1200, because 600 is within 1000 of 0.
        long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
        int id = v.getId();
        if (this.id != id) {
            this.id = id;
            lastClickTime = currentTimeMillis;
            onDebouncedClick(v);
        } else {
            if (currentTimeMillis - lastClickTime > 1000) { // 点击间隔 > 1s
                lastClickTime = currentTimeMillis;
                onDebouncedClick(v);
            }
        }
    }

    protected abstract void onDebouncedClick(View v);

}
