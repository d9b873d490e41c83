package com.taltarel.shangkeduo.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 标签页适配器：一个标题对应一个Fragment。
 * A state adapter, so a new adapter set on the pager replaces the pages of the old one.
 */
public class TabPagerAdapter extends FragmentStatePagerAdapter {

    private final ArrayList<Fragment> fragments;
    /**
     * This is a raw list. Each entry is cast to CharSequence in getPageTitle, so a non-text entry
     * throws ClassCastException.
     */
    private final List titles;

    /**
     * titles must match fragments in length and order. A page with no title throws
     * IndexOutOfBoundsException.
     */
    public TabPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments, List titles) {
        super(fm);
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return (CharSequence) titles.get(position);
    }
}
