/*
 * Supplies the guide pager with one fragment per drawable in GUIDE_PAGES, so the page count
 * follows that array.
 */
package com.taltarel.shangkeduo.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.taltarel.shangkeduo.R;
import com.taltarel.shangkeduo.ui.baseui.GuidePageFragment;

/**
 * 引导页适配器，共两页
 */
public class GuidePagerAdapter extends FragmentPagerAdapter {

    private static final int[] GUIDE_PAGES = {R.drawable.guide_1, R.drawable.guide_2};

    public GuidePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // Position 0 builds a fragment for guide_1 and position 1 for guide_2; getCount keeps
        // positions inside the array.
        return GuidePageFragment.newInstance(GUIDE_PAGES[position]);
    }

    @Override
    public int getCount() {
        return GUIDE_PAGES.length;
    }
}
