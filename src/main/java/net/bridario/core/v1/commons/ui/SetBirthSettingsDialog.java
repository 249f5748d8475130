/*
 * An activity shown as a dialog that lets the user pick a birth date and returns it as a Calendar
 * in the result intent. On save it does not use the DatePicker getters but walks the picker's
 * child views to the three NumberPickers and reads the text of each one's inner EditText. The year
 * text must parse and lie between 1901 and the current year. The month text goes through
 * getRealMonth, and which field holds the day and which the month is chosen from the display
 * language. Save sets RESULT_OK and closes, while cancel and back close without setting a result.
 */
package net.bridario.core.v1.commons.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Locale;

import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.util.FontUtils;
import net.bridario.core.v2.util.FontUtils.FontFace;
import net.bridario.demoja5291id4767.R;

public class SetBirthSettingsDialog extends Activity implements OnClickListener {
	
	private ViewGroup mLayoutRootNode;
	private DatePicker mDateAlarmView;
	private View mSaveButton;
	private View mCancelView;
	private TimePicker mTimeAlarmView;
	
	private void closeActivity() {
		finish();
		overridePendingTransition(0, R.anim.slideout_up_to_bottom);
	}

	@SuppressLint("NewApi")
	private void setupWidgets() {
		mLayoutRootNode = (ViewGroup)findViewById(R.id.rootNode);
		mDateAlarmView = (DatePicker)findViewById(R.id.dayAlarm);
		mSaveButton = findViewById(R.id.btnSave);
		mCancelView = findViewById(R.id.btnCancel);
		
		Calendar calendar = Calendar.getInstance();
		
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		
		// Rounded button backgrounds on API 11+
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			// 11 dp is converted to pixels for the screen density and used as top and bottom
			// padding, so both buttons get the same height on the rounded backgrounds.
			int paddingButton = Utils.convertFromDipToPixels(this, 11);
			
			// Save takes the left-rounded shape and cancel the right-rounded one, so the pair
			// reads as one joined bar.
			mSaveButton.setBackgroundResource(R.drawable.bg_button_rounded_left_corners);
			mSaveButton.setPadding(0, paddingButton, 0, paddingButton);
			
			mCancelView.setBackgroundResource(R.drawable.bg_button_rounded_right_corners);
			mCancelView.setPadding(0, paddingButton, 0, paddingButton);
		}
		
		mSaveButton.setOnClickListener(this);
		
		mCancelView.setOnClickListener(this);
		
		FontUtils.applyTypeface(this, mLayoutRootNode, FontFace.ROBOTO_REGULAR, true, false);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onBackPressed() {
		closeActivity();
	}

	@SuppressLint("DefaultLocale") @SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		if (v == mCancelView) {
			closeActivity();
			return;
		}
		else if (v == mSaveButton) {
			Calendar calendar = Calendar.getInstance();
			
			// Reads the DatePicker's inner text fields; their order depends on the locale (Spanish/English)
			LinearLayout layoutParaTokenEsto = (LinearLayout) ((LinearLayout)mDateAlarmView.getChildAt(0)).getChildAt(0);
			// Each NumberPicker's child at index 1 is taken as its text field; fields 0, 1 and 2
			// are named month, day and year, though which of the first two holds the month depends
			// on the language check below.
			EditText monthEditText = (EditText) ((NumberPicker) layoutParaTokenEsto.getChildAt(0)).getChildAt(1);
			EditText dayEditText = (EditText) ((NumberPicker) layoutParaTokenEsto.getChildAt(1)).getChildAt(1);
			EditText yearEditText = (EditText) ((NumberPicker) layoutParaTokenEsto.getChildAt(2)).getChildAt(1);
			
			// The current year in the device time zone is the upper bound of the year check.
			Time timeActual = new Time(Time.getCurrentTimezone());
			timeActual.setToNow();
			try{
				// The accepted range is 1901 through the current year inclusive; 1900 shows the
				// invalid-date toast, and so does any non-numeric text through the catch below,
				// and the dialog stays open in both cases.
				if( Integer.parseInt(yearEditText.getText().toString()) <= 1900 || Integer.parseInt(yearEditText.getText().toString()) > timeActual.year){
					Toast.makeText(this, R.string.fecha_invalida, Toast.LENGTH_LONG).show();
					return;
				}
			}
			catch(NumberFormatException nfe){
				Toast.makeText(this, R.string.fecha_invalida, Toast.LENGTH_LONG).show();
				return;
			}
			try{
				// With a Spanish display language the first field holds the day and the second the
				// month, so the names are swapped here. Example: fields "15", "Ago", "1990" give
				// year 1990, month 7 and day 15.
				if(Locale.getDefault().getDisplayLanguage().equals("español")){
					// calendar.set(year, month, day) changes only the date, so the time of day
					// stays at the moment the instance was created.
					calendar.set(Integer.valueOf(yearEditText.getText().toString()).intValue(), getRealMonth(dayEditText.getText().toString()), Integer.valueOf(monthEditText.getText().toString()).intValue());			}
				else{
					calendar.set(Integer.valueOf(yearEditText.getText().toString()).intValue(), getRealMonth(monthEditText.getText().toString()), Integer.valueOf(dayEditText.getText().toString()).intValue());
				}
			}
			catch(NumberFormatException nfe){
				Toast.makeText(this, R.string.fecha_invalida, Toast.LENGTH_LONG).show();
				return;
			}
			
			// Calendar is Serializable, so it travels in the intent; the caller reads it under
			// this key.
			Intent result = new Intent();
			result.putExtra("com.bridario.puublix.extra2.calendar_date", calendar);
			setResult(RESULT_OK, result);
		}
		
		// Reached only after a successful save, since cancel and every failed validation return
		// earlier.
		closeActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dialog_set_birth_settings);
		overridePendingTransition(R.anim.slidein_bottom_to_up, 0);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setupWidgets();
	}
	/**
	 * Maps a Spanish or English month abbreviation or a two-digit month number to the 0-based Calendar month,
	 * ignoring case. The first matching test wins and unmatched text falls back to 0. For example,
	 * "Ago" gives 7 and "09" gives 8.
	 */
	public int getRealMonth(String mes){
		// Lowercasing first lets "ENE", "Ene" and "ene" all match the same test.
		mes=mes.toLowerCase();
		if(mes.contains("ene")){
			return 0;
		}
		else if(mes.contains("01")){
			return 0;
		}
		else if(mes.contains("feb")){
			return 1;
		}
		else if(mes.contains("02")){
			return 1;
		}
		else if(mes.contains("mar")){
			return 2;
		}
		else if(mes.contains("03")){
			return 2;
		}
		else if(mes.contains("abr") || mes.contains("apr")){
			return 3;
		}
		else if(mes.contains("04")){
			return 3;
		}
		else if(mes.contains("may")){
			return 4;
		}
		else if(mes.contains("05")){
			return 4;
		}
		else if(mes.contains("jun")){
			return 5;
		}
		else if(mes.contains("06")){
			return 5;
		}
		else if(mes.contains("jul")){
			return 6;
		}
		else if(mes.contains("07")){
			return 6;
		}
		else if(mes.contains("ago") || mes.contains("aug")){
			return 7;
		}
		else if(mes.contains("08")){
			return 7;
		}
		else if(mes.contains("sep")){
			return 8;
		}
		else if(mes.contains("09")){
			return 8;
		}
		else if(mes.contains("oct")){
			return 9;
		}
		else if(mes.contains("10")){
			return 9;
		}
		else if(mes.contains("nov")){
			return 10;
		}
		else if(mes.contains("11")){
			return 10;
		}
		else if(mes.contains("dic") || mes.contains("dec")){
			return 11;
		}
		else if(mes.contains("12")){
			return 11;
		}
		else{
			return 0;
		}
	}
}
