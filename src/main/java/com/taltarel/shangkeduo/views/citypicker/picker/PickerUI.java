package com.taltarel.shangkeduo.views.citypicker.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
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
 * 选中时标记该项并通知OnItemClickListener。更换列表后第一项被选中。
 */
public class PickerUI extends FrameLayout {

    public interface OnItemClickListener {
        void onItemClick(int pickerId, int position, String newVal);
    }

    private final ListView listView;
    private final ArrayAdapter<String> adapter;
    private final List<String> items = new ArrayList<>();
    /**
     * The theme's small list row height, read once. The centring padding assumes every row is this
     * tall.
     */
    private final int rowHeight;
    private OnItemClickListener onItemClickListener;

    public PickerUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The activated layout highlights the checked row. The adapter holds this very list, so
        // items is refilled in place and never replaced.
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_activated_1, items);
        listView = new ListView(context);
        // Rows that scroll into the padding above and below the middle stay drawn.
        listView.setClipToPadding(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    // The row under the wheel's centre is the chosen one. This gives
                    // INVALID_POSITION when the centre falls between or outside rows.
                    int position = listView.pointToPosition(listView.getWidth() / 2, listView.getHeight() / 2);
                    if (position != AdapterView.INVALID_POSITION) {
                        // This is the class's own setSelection, so a stop also snaps the row to
                        // the middle and reports it.
                        setSelection(position);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        addView(listView);
        TypedValue row = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeightSmall, row, true);
        // Converts the theme dimension to pixels for this screen.
        rowHeight = (int) row.getDimension(getResources().getDisplayMetrics());
    }

    /**
     * Pads the list by half the wheel less half a row at each end, so that the first and the last
     * row can also be dragged to the middle. The padding is set only when it changes, since setting
     * it again would make the list keep its scroll position over a pending selection.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A 300 px wheel with 48 px rows gets (300 - 48) / 2 = 126 px at each end.
        int padding = (MeasureSpec.getSize(heightMeasureSpec) - rowHeight) / 2;
        boolean changed = padding != listView.getPaddingTop();
        if (changed) {
            listView.setPadding(0, padding, 0, padding);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (changed) {
            // Puts the chosen row back in the middle, now that the list is measured with the padding.
            listView.setSelection(listView.getCheckedItemPosition());
        }
    }

    public void setSettings(PickerSettings settings) {
        // A click takes the same path as a scroll stopping: it marks, centres and reports the row.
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
        // items is the adapter's backing list, so it is cleared and refilled rather than
        // reassigned.
        items.clear();
        items.addAll(newItems);
        adapter.notifyDataSetChanged();
        // Drops the old check, so the previous position does not stay marked against the new rows.
        listView.clearChoices();
        // On an empty list this does nothing, and no listener call is made.
        setSelection(0);
    }

    /**
     * Selects the item and reports it to the listener, as choosing it on the wheel does.
     */
    public void setSelection(int position) {
        // Out-of-range positions, including every position on an empty list, are ignored without
        // notifying.
        if (position < 0 || position >= items.size()) {
            return;
        }
        listView.setItemChecked(position, true);
        // Scrolls the chosen item to the top of the list's padding, the middle of the wheel.
        listView.setSelection(position);
        if (onItemClickListener != null) {
            // getId() lets one listener tell several wheels apart. It is View.NO_ID when the view
            // has no id.
            onItemClickListener.onItemClick(getId(), position, items.get(position));
        }
    }
}
