package net.bridario.core.v2.ui;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;
import com.roomorama.caldroid.CalendarHelper;
import com.roomorama.caldroid.WeekdayArrayAdapter;

import hirondelle.date4j.DateTime;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.bridario.core.v2.adapters.CalendarioEventosCustomAdapter;
import net.bridario.core.v2.adapters.CalendarioWeekdayCustomArrayAdapter;

/**
 * The month calendar of the events screen: caldroid with the project's day cells and weekday
 * names. A day's background is a colour (setBackgroundResourceForDate), handed to the day cells
 * in the caldroid data under "_backgroundForDateTimeMap".
 */
public class CalendarioEventosCustomFragment extends CaldroidFragment {

    private final HashMap<DateTime, Integer> backgroundColorForDateTimeMap = new HashMap<DateTime, Integer>();

    public void setBackgroundResourceForDate(int color, Date date) {
        backgroundColorForDateTimeMap.put(CalendarHelper.convertDateToDateTime(date), color);
    }

    /** Replaces the colours of all days with the given ones. */
    public void setBackgroundResourceForDates(HashMap<Date, Integer> colorForDateMap) {
        backgroundColorForDateTimeMap.clear();
        for (Map.Entry<Date, Integer> e : colorForDateMap.entrySet()) {
            setBackgroundResourceForDate(e.getValue(), e.getKey());
        }
    }

    @Override
    public Map<String, Object> getCaldroidData() {
        Map<String, Object> data = super.getCaldroidData();
        data.put(_BACKGROUND_FOR_DATETIME_MAP, backgroundColorForDateTimeMap);
        return data;
    }

    @Override
    public CaldroidGridAdapter getNewDatesGridAdapter(int month, int year) {
        return new CalendarioEventosCustomAdapter(getActivity(), month, year,
                new HashMap<String, Object>(getCaldroidData()), new HashMap<String, Object>(extraData));
    }

    @Override
    public WeekdayArrayAdapter getNewWeekdayAdapter(int themeResource) {
        return new CalendarioWeekdayCustomArrayAdapter(getActivity(), android.R.layout.simple_list_item_1,
                getDaysOfWeek());
    }
}
