/*
 * Treats each inflated child as a tab: a click on it goes through setSelectedPosition, which marks
 * only that child selected and then tells the listener, even when that tab was already selected.
 */
package com.taltarel.shangkeduo.views.tabNavigateLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 底部导航栏：每个子View是一个标签，点击或setSelectedPosition选中标签并通知监听器
 */
public class TabNavigateLayout extends LinearLayout {

    public interface OnItemSelectedListener {
        void onItemSelected(View v, int position);
    }

    private OnItemSelectedListener onItemSelectedListener;

    public TabNavigateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only the children present when inflation ends get a click handler; views added later are
        // not clickable tabs.
        for (int i = 0; i < getChildCount(); i++) {
            final int position = i;
            getChildAt(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedPosition(position);
                }
            });
        }
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.onItemSelectedListener = listener;
    }

    public void setSelectedPosition(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            // A position out of range leaves every tab unselected, and getChildAt then hands the
            // listener null.
            getChildAt(i).setSelected(i == position);
        }
        if (onItemSelectedListener != null) {
            onItemSelectedListener.onItemSelected(getChildAt(position), position);
        }
    }
}
