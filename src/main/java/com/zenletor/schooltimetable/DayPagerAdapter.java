/*
 * Feeds a ViewPager a long, looping run of day pages. The page count is the number of day titles
 * times 10000, and each position maps back to a day with a modulo. addAll must run before the
 * pager asks for a count or an item, because mItems starts out null.
 */
package com.zenletor.schooltimetable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class DayPagerAdapter extends FragmentStatePagerAdapter {

    private final static int NUMBER_OF_LOOPS = 10000;
    private List<String> mItems;

    public DayPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void addAll(List<String> items) {
        mItems = new ArrayList<>(items);
    }

    @Override
    public Fragment getItem(int position) {
        final DayFragment dayFragment = new DayFragment();

        // Every page is a fresh DayFragment for its day, so the same day appears once per loop.
        dayFragment.setDayNumber(position % mItems.size());

        return dayFragment;
    }

    @Override
    public int getCount() {
        // simulate infinite variable count
        return mItems.size() * NUMBER_OF_LOOPS;
    }

    public int getCenterPosition(int position) {
        // offset the current position to the center of the list
        return mItems.size() * NUMBER_OF_LOOPS / 2 + position;
    }

    @Override
    public String getPageTitle(final int position) {
        return getValueAt(position);
    }

    public String getValueAt(int position) {
        // An empty list would make the modulo divide by zero, so null is returned for it.
        if (mItems.size() == 0) {
            return null;
        }
        return mItems.get(position % mItems.size());
    }
}
