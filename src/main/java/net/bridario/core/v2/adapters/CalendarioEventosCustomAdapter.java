/*
 * Customizes Caldroid's month grid cells, each a TextView whose text and background depend on
 * whether its date lies in the displayed month, is disabled or outside the min/max range, is
 * selected, or is today. getView reuses or inflates a cell and hands it to customizeTextView,
 * which applies these rules in order so later ones override earlier ones. It then restores padding
 * lost through background changes and finally applies per-date colors from the caldroidData maps
 * through setCustomResources. Selected cells and today's cell take the configured main color as
 * background.
 */
package net.bridario.core.v2.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;

import hirondelle.date4j.DateTime;

import java.util.HashMap;

import net.bridario.demoja5291id4767.R;

import unnamed.AppConfigUtils;

public class CalendarioEventosCustomAdapter extends CaldroidGridAdapter {

    /**
     * Opaque light gray background for cells whose date belongs to the previous or next month.
     */
    private static final int PARSED_OTRO_MES_CELL_BG_COLOR = Color.parseColor("#FFF0F0F0");

    public CalendarioEventosCustomAdapter(Context context, int month, int year, HashMap<String, Object> caldroidData, HashMap<String, Object> extraData) {
        super(context, month, year, caldroidData, extraData);
    }

    @SuppressWarnings("deprecation")
    protected void customizeTextView(int position, TextView cellView) {
        // Padding is saved first because setBackgroundResource can reset it; it is put back after
        // every background change below.
        int paddingTop = cellView.getPaddingTop();
        int paddingLeft = cellView.getPaddingLeft();
        int paddingBottom = cellView.getPaddingBottom();
        int paddingRight = cellView.getPaddingRight();

        // Set default color
        cellView.setTextColor(Color.BLACK);

        DateTime dateTime = this.datetimeList.get(position);

        // Customize for dates outside the current month
        if (dateTime.getMonth().intValue() == month) {
            cellView.setTextColor(Color.BLACK);
        } else {
            cellView.setTextColor(Color.BLACK);
            cellView.setBackgroundColor(PARSED_OTRO_MES_CELL_BG_COLOR);
        }

        boolean shouldResetDiabledView = false;
        boolean shouldResetSelectedView = false;

        // Customize for disabled dates and date outside min/max dates
        if ((minDateTime != null && dateTime.lt(minDateTime))
                || (maxDateTime != null && dateTime.gt(maxDateTime))
                || (disableDates != null && disableDatesMap
                .containsKey(dateTime))) {

            // Disabled or out-of-range dates get Caldroid's disabled text color and disabled
            // drawable, falling back to disable_cell when that is -1; today keeps the main color
            // even when disabled.
            cellView.setTextColor(CaldroidFragment.disabledTextColor);
            cellView.setBackgroundResource((CaldroidFragment.disabledBackgroundDrawable == -1)
                    ? R.drawable.disable_cell
                    : CaldroidFragment.disabledBackgroundDrawable);
            if (dateTime.equals(getToday())) {
                cellView.setBackgroundColor(android.graphics.Color.parseColor(AppConfigUtils.getConfiguration(context).mainColorHEX));
            }
        } else {
            shouldResetDiabledView = true;
        }

        // Customize for selected dates
        if (selectedDates != null && selectedDatesMap.containsKey(dateTime)) {
            // Applied after the disabled styling, so a selected date shows the main color even if
            // it is also disabled.
            cellView.setBackgroundColor(android.graphics.Color.parseColor(AppConfigUtils.getConfiguration(context).mainColorHEX));
            cellView.setTextColor(defaultTextColorRes);

        } else {
            shouldResetSelectedView = true;
        }

        // Only dates that are neither disabled nor selected get the today or normal background;
        // out-of-month dates other than today keep the gray set earlier.
        if (shouldResetDiabledView && shouldResetSelectedView) {
            // Customize for today
            if (dateTime.equals(getToday())) {
                cellView.setBackgroundColor(android.graphics.Color.parseColor(AppConfigUtils.getConfiguration(context).mainColorHEX));
            } else if (dateTime.getMonth().intValue() == month) {
                cellView.setBackgroundResource(R.drawable.cell_bg);
            }
        }

        // Shows only the day of the month.
        cellView.setText(dateTime.getDay().toString());

        // Somehow after setBackgroundResource, the padding collapse.
        // This is to recover the padding
        cellView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        // Set custom color if required
        setCustomResources(dateTime, cellView, cellView);
        
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	// For reuse
        View cellView = convertView;

        // Inflate cell view or use recycled view
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            // Inflated with a null parent, so the cell's root layout parameters are not applied;
            // recycled cells are restyled by customizeTextView on every call.
            cellView = inflater.inflate(R.layout.calendario_eventos_custom_cell, null);
        }

        TextView textView = (TextView) cellView;
        customizeTextView(position, textView);
        
        return cellView;
    }

    @SuppressWarnings("unchecked")
	@Override
    protected void setCustomResources(DateTime dateTime, View backgroundView,
            TextView textView) {
        // Set custom background color
        HashMap<DateTime, Integer> backgroundForDateTimeMap = (HashMap<DateTime, Integer>) caldroidData
                .get("_backgroundForDateTimeMap");
        // Values in _backgroundForDateTimeMap go to setBackgroundColor and are used as color
        // integers; a date missing from either map keeps the styling chosen in customizeTextView.
        if (backgroundForDateTimeMap != null) {
            Integer resourceId = backgroundForDateTimeMap.get(dateTime);
            if (resourceId != null) {
                backgroundView.setBackgroundColor(resourceId);
            }
        }

        // Set custom text color
        HashMap<DateTime, Integer> textColorForDateTimeMap = (HashMap<DateTime, Integer>) caldroidData
                .get("_textColorForDateTimeMap");
        if (textColorForDateTimeMap != null) {
            Integer textColor = textColorForDateTimeMap.get(dateTime);
            if (textColor != null) {
                textView.setTextColor(textColor);
            }
        }
    }

}
