/*
 * Wraps the subclass layout from getLayoutId in a FrameLayout and adds a ProgressBar after it, so
 * the bar draws on top, centred. Unlike in BaseActivity, the bar starts hidden. showProgress and
 * hideProgress toggle it and need onCreateView to have run first.
 */
package com.taltarel.shangkeduo.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Fragment基类：加载子类的布局，并在其上叠加一个加载进度条
 */
public abstract class BaseFragment extends Fragment {

    private View progressView;

    public abstract int getLayoutId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        root.addView(inflater.inflate(getLayoutId(), root, false));
        // A new bar is made on each onCreateView, so the methods below act on the current view's
        // bar.
        progressView = new ProgressBar(inflater.getContext());
        progressView.setVisibility(View.GONE);
        root.addView(progressView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return root;
    }

    public void showProgress() {
        progressView.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progressView.setVisibility(View.GONE);
    }
}
