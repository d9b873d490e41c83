/*
 * Shows a blank page whose title is read from the intent extra keyed by TITLE.
 */
package com.taltarel.shangkeduo.ui.me.child;

import android.os.Bundle;

import com.taltarel.shangkeduo.R;
import com.taltarel.shangkeduo.base.BaseActivity;

/**
 * @功能描述 : 空activity，只显示一个title
 */
public class EmptyActivity extends BaseActivity {

    public static String TITLE = "TITLE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);
        setTitle(getIntent().getStringExtra(TITLE));
        hideProgress();
    }
}
