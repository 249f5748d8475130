/*
 * Keeps the parent's day colours and caldroid data, replacing only the two adapter factories with
 * tablet versions.
 */
package net.bridario.core.v2.tablet.fragments;

import com.roomorama.caldroid.CaldroidGridAdapter;
import com.roomorama.caldroid.WeekdayArrayAdapter;

import java.util.HashMap;

import net.bridario.core.v2.tablet.adapters.CalendarioEventosCustomTabletAdapter;
import net.bridario.core.v2.tablet.adapters.CalendarioWeekdayCustomArrayTabletAdapter;
import net.bridario.core.v2.ui.CalendarioEventosCustomFragment;

/**
 * The tablet's month calendar: the phone's, with the tablet day cells and weekday names.
 */
public class CalendarioCustomCaldroid extends CalendarioEventosCustomFragment {

    @Override
    public CaldroidGridAdapter getNewDatesGridAdapter(int month, int year) {
        // Each month's adapter receives shallow copies of the caldroid data and extraData maps, so
        // the colour map stored under _BACKGROUND_FOR_DATETIME_MAP is still the fragment's own
        // instance.
        return new CalendarioEventosCustomTabletAdapter(getActivity(), month, year,
                new HashMap<String, Object>(getCaldroidData()), new HashMap<String, Object>(extraData));
    }

    @Override
    public WeekdayArrayAdapter getNewWeekdayAdapter(int themeResource) {
        // The weekday names from getDaysOfWeek are shown in simple_list_item_1 rows.
        return new CalendarioWeekdayCustomArrayTabletAdapter(getActivity(), android.R.layout.simple_list_item_1,
                getDaysOfWeek());
    }
}
