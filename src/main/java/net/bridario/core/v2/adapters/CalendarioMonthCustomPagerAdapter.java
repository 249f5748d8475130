/*
 * Supplies the pages of the month pager, one CalendarioDateCustomGridFragment per page and
 * CaldroidFragment.NUMBER_OF_PAGES pages in all. The fragment list is built lazily on first access
 * and can be replaced with setFragments, after which getItem indexes into the new list.
 */
package net.bridario.core.v2.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.roomorama.caldroid.CaldroidFragment;

import java.util.ArrayList;

import net.bridario.core.v2.ui.CalendarioDateCustomGridFragment;

public class CalendarioMonthCustomPagerAdapter extends FragmentPagerAdapter {
    private ArrayList<CalendarioDateCustomGridFragment> fragments;

    public CalendarioMonthCustomPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return getFragments().get(position);
    }

    @Override
    public int getCount() {
        return CaldroidFragment.NUMBER_OF_PAGES;
    }

    public ArrayList<CalendarioDateCustomGridFragment> getFragments() {
        // A list passed to setFragments is used as is, so getItem needs it to hold at least
        // NUMBER_OF_PAGES fragments.
        if (fragments == null) {
            fragments = new ArrayList<CalendarioDateCustomGridFragment>();
            for (int i = 0; i < getCount(); i++) {
                CalendarioDateCustomGridFragment datePageFragment = new CalendarioDateCustomGridFragment();
                fragments.add(datePageFragment);
            }
        }
        return fragments;
    }

    public void setFragments(ArrayList<CalendarioDateCustomGridFragment> fragments) {
        this.fragments = fragments;
    }
}
