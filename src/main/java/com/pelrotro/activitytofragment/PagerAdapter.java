/*
 * Gives the view pager its tab fragments and titles, and tracks which fragment instance is
 * attached at each position. FragmentPagerAdapter calls instantiateItem and destroyItem as pages
 * are attached and removed. Those overrides add and drop entries in frammenti, so getFragment
 * follows only the pages that are currently instantiated.
 */
package com.pelrotro.activitytofragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Positions 0 to 3 give TabFragment1 to TabFragment4; page titles come from tabs. getFragment
 * returns the fragment now live at a position, or null.
 */
public class PagerAdapter extends FragmentPagerAdapter {
    private ArrayList<String> tabs;
    /**
     * Keyed by position; filled in instantiateItem and emptied in destroyItem.
     */
    private SparseArray<Fragment> frammenti = new SparseArray<Fragment>();

    public PagerAdapter(FragmentManager fm, ArrayList<String> tabs) {
        super(fm);
        this.tabs = tabs;
    }

    @Override
    public Fragment getItem(int position) {
        // Any position from 3 up falls to the default, so a tabs list longer than four would
        // repeat TabFragment4.
        switch (position) {
            case 0:
                return new TabFragment1();
            case 1:
                return new TabFragment2();
            case 2:
                return new TabFragment3();
            default:
                return new TabFragment4();
        }
    }

    @Override
    public int getCount() {
        // The page count comes from the titles list, not from the switch.
        return tabs.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabs.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super may return a fragment the FragmentManager already holds rather than a new one from
        // getItem, which is why the map stores this result.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        frammenti.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removed before super detaches the page, so getFragment no longer returns it.
        frammenti.remove(position);
        super.destroyItem(container, position, object);
    }

    public Fragment getFragment(int position) {
        return frammenti.get(position);
    }
}
