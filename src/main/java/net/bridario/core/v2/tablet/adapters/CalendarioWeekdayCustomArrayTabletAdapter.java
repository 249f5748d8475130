/*
 * Adapter for Caldroid's weekday header that restyles each label after the base class builds it.
 * Labels of up to three characters use 12sp text and longer ones use 11sp. Every label is centered
 * and drawn in newTextColor.
 */
package net.bridario.core.v2.tablet.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.roomorama.caldroid.WeekdayArrayAdapter;

import java.util.List;

public class CalendarioWeekdayCustomArrayTabletAdapter  extends WeekdayArrayAdapter
{
    /**
     * This is static, so all instances share one color, and each constructor sets it again.
     */
    public static int newTextColor = -1;

    public CalendarioWeekdayCustomArrayTabletAdapter(Context context, int textViewResourceId, List<String> objects)
    {
        super(context, textViewResourceId, objects, com.caldroid.R.style.CaldroidDefault);
        newTextColor = Color.parseColor("#CCCCCC");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        TextView currentView = (TextView) super.getView(position, convertView, parent);
        String currentString = getItem(position);

        // Example: a label of 3 characters gets 12sp, and a label of 9 characters gets 11sp.
        float currentSize = (currentString.length() <= 3) ? 12 : 11;

        currentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, currentSize);
        currentView.setTextColor(newTextColor);
        currentView.setGravity(Gravity.CENTER);

        return currentView;
    }
}
