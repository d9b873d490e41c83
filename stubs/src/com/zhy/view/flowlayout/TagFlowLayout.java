// Stand-in for TagFlowLayout of hongyang's flowlayout library (com.zhy:flowlayout-lib): a FlowLayout
// of tags from a TagAdapter that toggles a tag's selection on tap (with a maximum count). Each tag
// view sits in a Checkable container whose state it duplicates, so android:state_checked selectors
// show the selection.
package com.zhy.view.flowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class TagFlowLayout extends FlowLayout {

    public interface OnTagClickListener {
        boolean onTagClick(View view, int position, FlowLayout parent);
    }

    private TagAdapter<?> adapter;
    private int maxSelectCount = -1; // <= 0: no limit
    private final Set<Integer> selected = new TreeSet<Integer>();
    private final List<TagView> tags = new ArrayList<TagView>();
    private OnTagClickListener onTagClickListener;

    public TagFlowLayout(Context context) {
        super(context);
    }

    public TagFlowLayout(Context context, AttributeSet attrs) {
        // No max_select is read from the attrs here, so the limit stays unlimited until
        // setMaxSelectCount is called; the library takes its starting limit from that XML
        // attribute.
        super(context, attrs);
    }

    /** 1: a tap moves the single selection; n > 1: at most n selected; 0 or less: no limit. */
    public void setMaxSelectCount(int count) {
        maxSelectCount = count;
    }

    public void setAdapter(final TagAdapter<?> adapter) {
        this.adapter = adapter;
        adapter.setOnDataChangedListener(new TagAdapter.OnDataChangedListener() {
            @Override
            public void onChanged() {
                if (TagFlowLayout.this.adapter == adapter) {
                    rebuild();
                }
            }
        });
        rebuild();
    }

    /** The selected positions, ascending. */
    public Set<Integer> getSelectedList() {
        return new TreeSet<Integer>(selected);
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        onTagClickListener = listener;
    }

    private void rebuild() {
        removeAllViews();
        tags.clear();
        selected.clear();
        Set<Integer> preselected = adapter.getPreselected();
        for (int i = 0; i < adapter.getCount(); i++) {
            final View tagView = createTagView(adapter, i);
            final TagView tag = new TagView(getContext());
            ViewGroup.LayoutParams lp = tagView.getLayoutParams();
            if (lp == null) {
                lp = generateDefaultLayoutParams();
            } else if (!checkLayoutParams(lp)) {
                lp = generateLayoutParams(lp);
            }
            tag.setLayoutParams(lp); // the tag's size and margins move to the container
            tagView.setDuplicateParentStateEnabled(true); // before addView, so state changes reach it
            tag.addView(tagView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (preselected.contains(i)) {
                tag.setChecked(true);
                selected.add(i);
            }
            final int position = i;
            tag.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTagTapped(tag, tagView, position);
                }
            });
            tags.add(tag);
            addView(tag);
        }
    }

    private <T> View createTagView(TagAdapter<T> adapter, int position) {
        return adapter.getView(this, position, adapter.getItem(position));
    }

    private void onTagTapped(TagView tag, View tagView, int position) {
        if (tag.isChecked()) {
            tag.setChecked(false);
            selected.remove(position);
        } else if (maxSelectCount == 1 && !selected.isEmpty()) {
            for (Integer old : selected) {
                tags.get(old).setChecked(false);
            }
            selected.clear();
            tag.setChecked(true);
            selected.add(position);
        } else if (maxSelectCount <= 0 || selected.size() < maxSelectCount) {
            tag.setChecked(true);
            selected.add(position);
        }
        if (onTagClickListener != null) {
            onTagClickListener.onTagClick(tagView, position, this);
        }
    }

    /** Container of one tag view: checkable, takes every touch on the tag. */
    private static class TagView extends FrameLayout implements Checkable {
        private static final int[] CHECKED_STATE = {android.R.attr.state_checked};
        private boolean checked;

        TagView(Context context) {
            super(context);
        }

        @Override
        public void setChecked(boolean checked) {
            if (this.checked != checked) {
                this.checked = checked;
                refreshDrawableState();
            }
        }

        @Override
        public boolean isChecked() {
            return checked;
        }

        @Override
        public void toggle() {
            setChecked(!checked);
        }

        @Override
        protected int[] onCreateDrawableState(int extraSpace) {
            int[] state = super.onCreateDrawableState(extraSpace + 1);
            if (checked) {
                mergeDrawableStates(state, CHECKED_STATE);
            }
            return state;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return true;
        }
    }
}
