package com.taltarel.shangkeduo.views.citypicker.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择器：列表停止滚动时，位于中间的一项被选中；允许点击时点击一项也选中它。
 * 选中时标记该项并通知OnItemClickListener。
 */
public class PickerUI extends FrameLayout {

    public interface OnItemClickListener {
        void onItemClick(int pickerId, int position, String newVal);
    }

    private final ListView listView;
    private final ArrayAdapter<String> adapter;
    private final List<String> items = new ArrayList<>();
    private OnItemClickListener onItemClickListener;

    public PickerUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_activated_1, items);
        listView = new ListView(context);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    int position = listView.pointToPosition(listView.getWidth() / 2, listView.getHeight() / 2);
                    if (position != AdapterView.INVALID_POSITION) {
                        setSelection(position);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        addView(listView);
    }

    public void setSettings(PickerSettings settings) {
        if (settings.isItemsClickable()) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    setSelection(position);
                }
            });
        } else {
            listView.setOnItemClickListener(null);
        }
    }

    public void setOnClickItemPickerUIListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void setItems(Context context, List<String> items) {
        updateItems(context, items);
    }

    public void updateItems(Context context, List<String> newItems) {
        items.clear();
        items.addAll(newItems);
        adapter.notifyDataSetChanged();
        listView.clearChoices();
        listView.setSelection(0);
    }

    /**
     * Selects the item and reports it to the listener, as choosing it on the wheel does.
     */
    public void setSelection(int position) {
        if (position < 0 || position >= items.size()) {
            return;
        }
        listView.setItemChecked(position, true);
        // Scrolls the chosen item to the middle of the wheel.
        int rowHeight = listView.getChildCount() > 0 ? listView.getChildAt(0).getHeight() : 0;
        listView.setSelectionFromTop(position, (listView.getHeight() - rowHeight) / 2);
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(getId(), position, items.get(position));
        }
    }
}
