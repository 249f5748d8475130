/*
 * Styles Caldroid's weekday header cells: each label from the base adapter is centered, sized by
 * its length and colored with the configured foreground color.
 */
package net.bridario.core.v2.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.roomorama.caldroid.WeekdayArrayAdapter;

import java.util.List;

import unnamed.AppConfigUtils;

public class CalendarioWeekdayCustomArrayAdapter extends WeekdayArrayAdapter {

    /**
     * Static, so constructing any instance changes the color used by every instance's cells.
     */
    public static int newTextColor = Color.WHITE;

    public CalendarioWeekdayCustomArrayAdapter(Context context, int textViewResourceId, List<String> objects) {
        super(context, textViewResourceId, objects, com.caldroid.R.style.CaldroidDefault);
        newTextColor = android.graphics.Color.parseColor(AppConfigUtils.getConfiguration(context).foregroundHEX);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView v = (TextView) super.getView(position, convertView, parent);
        final int length = getItem(position).length();
        // Labels of up to three characters, such as "Mon", get 12sp; longer ones such as "Monday"
        // get 11sp.
        if(length <= 3) v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        else v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        v.setTextColor(newTextColor);
        v.setGravity(Gravity.CENTER);
        return v;
    }

}
