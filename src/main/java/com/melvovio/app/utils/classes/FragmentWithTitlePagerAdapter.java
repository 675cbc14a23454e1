/*
 * Feeds a ViewPager from a list of fragment-and-title pairs: a position indexes the same list for
 * the page's fragment and its tab title, and the page count is the list size.
 */
package com.melvovio.app.utils.classes;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/** Pages are the fragments of the list, titled with their titles. */
public class FragmentWithTitlePagerAdapter extends FragmentPagerAdapter {

    /**
     * Held by reference, not copied, so it must not change while the pager shows it.
     */
    private final List<FragmentWithTitle> fragments;

    public FragmentWithTitlePagerAdapter(List<FragmentWithTitle> fragments, FragmentManager fm) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position).fr;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return fragments.get(position).title;
    }
}
