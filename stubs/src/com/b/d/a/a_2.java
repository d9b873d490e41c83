/*
 * Stand-in for the list-paging library's view switcher (VaryViewHelper), which shows a layout in
 * place of a view and puts the view back; written from the app's calls (views/AppInitListener).
 */
package com.b.d.a;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class a_2 {

    private final View view;
    /** What currently occupies the view's slot in the parent: the view itself or a layout. */
    private View current;

    public a_2(View view) {
        this.view = view;
        this.current = view;
    }

    /** The original view's context, for building the layouts shown in its place. */
    public Context getContext() {
        return view.getContext();
    }

    /** Shows layout where the view is (same parent, index and LayoutParams), replacing any layout shown before. */
    public void at(View layout) {
        show(layout);
    }

    /** Puts the original view back. */
    public void sb() {
        show(view);
    }

    private void show(View next) {
        if (next == current) {
            return;
        }
        ViewGroup parent = (ViewGroup) current.getParent();
        if (parent == null) {
            throw new IllegalStateException("the view to switch has no parent");
        }
        int index = parent.indexOfChild(current);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        parent.removeViewAt(index);
        if (next.getParent() instanceof ViewGroup) {
            ((ViewGroup) next.getParent()).removeView(next);
        }
        if (params != null) {
            parent.addView(next, index, params);
        } else {
            parent.addView(next, index);
        }
        current = next;
    }
}
