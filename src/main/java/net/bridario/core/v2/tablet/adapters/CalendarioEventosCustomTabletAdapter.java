/*
 * Turns each day cell of a Caldroid month grid into a styled TextView. getView inflates a cell or
 * reuses one and hands it to customizeTextView. That method resets the cell, then applies styles
 * in a fixed order: day outside the shown month, day out of range or disabled, selected day, and
 * finally today or a normal day. Last, it calls setCustomResources, which reads per-date
 * background and text colors from caldroidData. Those colors are applied after everything else, so
 * they win over every earlier style.
 */
package net.bridario.core.v2.tablet.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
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

public class CalendarioEventosCustomTabletAdapter extends CaldroidGridAdapter
{
    private static final int PARSED_OTRO_MES_CELL_BG_COLOR = Color.parseColor("#FFF0F0F0");

	public CalendarioEventosCustomTabletAdapter(Context context, int month, int year, HashMap<String, Object> hashMap, HashMap<String, Object> hashMap2) {
		super(context, month, year, hashMap, hashMap2);
	}
	
    /**
     * The padding is read before any background is set because setBackgroundResource can replace
     * the view's padding with the drawable's own padding. The saved values are put back near the
     * end of this method.
     */
    protected void customizeTextView(int position, TextView textView) {
		int tPaddingTop = textView.getPaddingTop();
		int tPaddingLeft = textView.getPaddingLeft();
		int tPaddingBottom = textView.getPaddingBottom();
		int tPaddingRight = textView.getPaddingRight();
		// Text color and typeface are reset first because a recycled cell still carries the bold
		// text or color of the date it showed before.
		textView.setTextColor(Color.BLACK);
		textView.setTypeface(null, Typeface.NORMAL);
		
		// Here isClickable only controls whether the today/regular styling below runs. No click
		// handling is attached in this method.
		boolean isClickable = true;
		// Get current datetime
		DateTime datetime = this.datetimeList.get(position);
	
		int month = datetime.getMonth();
		// The grid is padded with days from the months before and after, and those cells get a
		// muted look.
		if (month != this.month) {
            textView.setTextColor(Color.parseColor("#B3B3B3"));
            textView.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }
	
		if (
				(minDateTime != null && datetime.lt(minDateTime)) || (maxDateTime != null && datetime.gt(maxDateTime)) ||
						(disableDates != null && disableDatesMap.containsKey(datetime))) {
			
			textView.setTextColor(CaldroidFragment.disabledTextColor);
			textView.setBackgroundResource(CaldroidFragment.disabledBackgroundDrawable == -1 ? R.drawable.disable_cell : CaldroidFragment.disabledBackgroundDrawable);

			isClickable = false;
			
			// Today keeps its highlight even when it is disabled or out of range. The disabled
			// background is then replaced by a plain color.
			if (datetime.equals(getToday())) {
				textView.setBackgroundColor(Color.parseColor("#FFFFFF"));
				textView.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(context).mainColorHEX));
				textView.setTypeface(null, Typeface.BOLD);
			} 
	
		} 
			
		boolean isRegularCell = true;	
		// A selected date is made bold with the default text color, and isRegularCell is cleared
		// so the today/regular branch below cannot restyle it.
		if (selectedDates != null && selectedDatesMap.containsKey(datetime)) {
			textView.setBackgroundColor(Color.parseColor("#FFFFFF"));
			textView.setTextColor(defaultTextColorRes);
			textView.setTypeface(null, Typeface.BOLD);
			isRegularCell = false;
		} 
			
		// Example: today's date, inside the range, not disabled and not selected, ends up bold in
		// the configured main color.
		if (isClickable && isRegularCell) {
			if (datetime.equals(getToday())) {
				textView.setBackgroundColor(Color.parseColor("#FFFFFF"));
				textView.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(context).mainColorHEX));
				textView.setTypeface(null, Typeface.BOLD);
			} else {
				textView.setBackgroundColor(Color.parseColor("#FFFFFF"));
			}

		}
	
		textView.setText(datetime.getDay().toString());
		textView.setPadding(tPaddingLeft, tPaddingTop, tPaddingRight, tPaddingBottom);
			
		// Set custom color if required
		setCustomResources(datetime, textView, textView);

  	}
  
	/**
	 * The cast assumes the root of calendario_eventos_custom_cell is a TextView. A convertView is
	 * reused as is and fully restyled by customizeTextView.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TextView cellView = (TextView) convertView;
			
		// For reuse
		if (convertView == null) {
			cellView = (TextView) inflater.inflate(R.layout.calendario_eventos_custom_cell, null);
		}

		customizeTextView(position, cellView);

		return cellView;
  }
	
	/**
	 * Applies the custom background and text colors configured for the cell's date
	 */
	@Override
    protected void setCustomResources(DateTime dateTime, View backgroundView, TextView textView) {
		
		// Set custom background resource
		HashMap<DateTime, Integer> _backgroundForDateTimeMap = (HashMap<DateTime, Integer>) caldroidData.get("_backgroundForDateTimeMap");
		// The map lookups are keyed by DateTime, and the values are applied as color ints, not
		// drawable resources.
		if (_backgroundForDateTimeMap != null) {
			Integer ret = _backgroundForDateTimeMap.get(dateTime);
			if (ret != null) {
				backgroundView.setBackgroundColor(ret);
			}
		}
		
		// Set custom text color
		HashMap<DateTime, Integer> _textColorForDateTimeMap = (HashMap<DateTime, Integer>) caldroidData.get("_textColorForDateTimeMap");
		if (_textColorForDateTimeMap != null) {
			Integer ret = _textColorForDateTimeMap.get(dateTime);
			if (ret != null) {
				// A custom text color also makes the day bold.
				textView.setTextColor(ret);
				textView.setTypeface(null, Typeface.BOLD);
			}
		}
	}
	
}
