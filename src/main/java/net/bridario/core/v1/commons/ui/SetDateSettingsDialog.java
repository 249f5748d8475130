/*
 * An activity shown as a dialog that lets the user pick a date with a DatePicker and returns it as
 * a Calendar in the result intent. setupWidgets finds the views, styles the two buttons on newer
 * APIs and routes both clicks to onClick. Save copies the picker's year, month and day into a
 * Calendar, sets RESULT_OK and closes. Cancel and back close without a result.
 */
package net.bridario.core.v1.commons.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;

import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.util.FontUtils;
import net.bridario.core.v2.util.FontUtils.FontFace;
import net.bridario.demoja5291id4767.R;

import unnamed.AppConfigUtils;

public class SetDateSettingsDialog extends Activity implements OnClickListener {
	
	private ViewGroup mLayoutRootNode;
	private DatePicker mDateAlarmView;
	private View mSaveButton;
	private View mCancelView;
	private TimePicker mTimeAlarmView;
	
	public SharedPreferences preferences;
	
	private String mColor1 = "";
	
	private Context mContext = this;
	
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
			// 11 dp is converted to pixels for the screen density, so both buttons get the same
			// padding at any density.
			int paddingButton = Utils.convertFromDipToPixels(this, 11);
			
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

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		// Returning without setResult leaves the activity's default result, RESULT_CANCELED, for
		// the caller.
		if (v == mCancelView) {
			closeActivity();
			return;
		}
		else if (v == mSaveButton) {
			Calendar calendar = Calendar.getInstance();
			
			// DatePicker's getMonth is 0-based like Calendar.MONTH, so no mapping is needed, and
			// set(y, m, d) keeps the current time of day.
			calendar.set(mDateAlarmView.getYear(), mDateAlarmView.getMonth(),
					mDateAlarmView.getDayOfMonth());
			
			Intent result = new Intent();
			// This is the same extra key that SetBirthSettingsDialog uses, so callers read either
			// dialog's result the same way.
			result.putExtra("com.bridario.puublix.extra2.calendar_date", calendar);
			setResult(RESULT_OK, result);
		}
		
		// Reached after save, so the result set above is in place before the activity finishes.
		closeActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dialog_set_date_settings);
		overridePendingTransition(R.anim.slidein_bottom_to_up, 0);
		// The soft keyboard is kept hidden when the dialog opens, even though the picker contains
		// editable text fields.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		mColor1 = AppConfigUtils.getConfiguration(mContext).mainColorHEX;
		
		setupWidgets();
	}

}
