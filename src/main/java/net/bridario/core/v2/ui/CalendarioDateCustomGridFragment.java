package net.bridario.core.v2.ui;

import com.roomorama.caldroid.DateGridFragment;

/**
 * One month's page of the events calendar (CalendarioMonthCustomPagerAdapter): caldroid's grid of
 * days, filled by the adapter that the calendar hands it.
 */
public class CalendarioDateCustomGridFragment extends DateGridFragment {
}
