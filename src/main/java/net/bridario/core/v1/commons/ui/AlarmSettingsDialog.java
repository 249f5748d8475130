/*
 * Shows a date and time picker screen that starts from a date passed in by the caller and returns
 * the picked moment as an activity result. onCreate turns the "notificationDate" long extra into
 * the shared Calendar cal. setupWidgets copies cal's date into the date picker before reusing cal
 * for the time picker. Save builds a fresh Calendar from both pickers, returns it with RESULT_OK
 * and closes. Cancel and Back close without setting a result, so the caller receives
 * RESULT_CANCELED.
 */
package net.bridario.core.v1.commons.ui;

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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.util.FontUtils;
import net.bridario.demoja5291id4767.R;

import unnamed.AppConfigUtils;

public class AlarmSettingsDialog extends Activity implements OnClickListener {

	private ViewGroup mLayoutRootNode;
    private DatePicker mDateAlarmView;
    private TimePicker mTimeAlarmView;

    private View mSaveButton;
    private View mCancelView;

    private Calendar cal;

    private Long fechaNotificacion;
    private String mColor1 = "";
    public SharedPreferences preferences;

    private Context mContext = this;
    private Date d;

    /**
     * Every exit goes through here so finish() is always paired with the slide-down exit
     * animation, which must be applied right after finish() to affect this transition.
     */
    private void closeActivity() {
        this.finish();
        this.overridePendingTransition(0, R.anim.slideout_up_to_bottom);
    }

    private void setupWidgets() {
        mLayoutRootNode = (ViewGroup) findViewById(R.id.rootNode);
        mDateAlarmView = (DatePicker) findViewById(R.id.dayAlarm);
        mTimeAlarmView = (TimePicker) findViewById(R.id.timeAlarm);
        mSaveButton = findViewById(R.id.btnSave);
        mCancelView = findViewById(R.id.btnCancel);

        // Only on API levels above GINGERBREAD_MR1 do the two buttons get rounded backgrounds,
        // each with 11 dp of top and bottom padding converted to pixels for the screen density.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            int paddingButton = Utils.convertFromDipToPixels(this, 11);
            mSaveButton.setBackgroundResource(R.drawable.bg_button_rounded_left_corners);
            mSaveButton.setPadding(0, paddingButton, 0, paddingButton);
            
            mCancelView.setBackgroundResource(R.drawable.bg_button_rounded_right_corners);
            mCancelView.setPadding(0, paddingButton, 0, paddingButton);
        }
        mSaveButton.setOnClickListener(this);
        mCancelView.setOnClickListener(this);

        // The date has to be copied before the try block below, because cal.setTime(d) there
        // replaces the notification date held in cal.
        mDateAlarmView.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        // The time picker is seeded from the fixed text "00:00" parsed with this pattern, not from
        // the notification date, so only the date part of the incoming extra reaches the pickers.
        SimpleDateFormat format = new SimpleDateFormat("hh:ss");
        try {
            d = format.parse("00:00");
            cal.setTime(d);
            mTimeAlarmView.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
            mTimeAlarmView.setCurrentMinute(cal.get(Calendar.MINUTE));
        } catch (ParseException e) {
            // On a parse failure the time picker keeps its own default value, while the date set
            // above stays.
            e.printStackTrace();
        }

        FontUtils.applyTypeface(mContext, mLayoutRootNode, FontUtils.FontFace.ANOMOLY_REGULAR, true, false);
    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }

    @Override
    public void onClick(View v) {
        if (v == mCancelView) {
            closeActivity();
        } else if (v == mSaveButton) {
                // Calendar.getInstance starts at the current time, and set(year, month, day, hour,
                // minute) leaves seconds and milliseconds untouched, so those carry over from the
                // moment Save is pressed. Months stay zero-based on both sides, since DatePicker
                // and Calendar share that convention.
                Calendar new_cal = Calendar.getInstance();

                new_cal.set(
                        mDateAlarmView.getYear(),
                        mDateAlarmView.getMonth(),
                        mDateAlarmView.getDayOfMonth(),
                        mTimeAlarmView.getCurrentHour(),
                        mTimeAlarmView.getCurrentMinute()
                );

                Intent i = new Intent();
                // Calendar is Serializable, so the whole object travels in the result Intent, and
                // the caller must read it back under this exact key.
                i.putExtra("com.bridario.puublix.extra2.calendar_date", new_cal);
                this.setResult(RESULT_OK, i);
            closeActivity();
    	}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_alarm_settings);
        overridePendingTransition(R.anim.slidein_bottom_to_up, 0);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        mColor1 = AppConfigUtils.getConfiguration(mContext).mainColorHEX;
        // A missing extra falls back to 0 milliseconds, the start of the Unix epoch, and that is
        // the date the picker then shows.
        fechaNotificacion = this.getIntent().getLongExtra("notificationDate", 0);
        d = new Date(fechaNotificacion);
        cal = Calendar.getInstance();
        cal.setTime(d);
        setupWidgets();

    }
}
