/*
 * Picks a date and time for an alarm. onCreate reads the notificationDate millis extra, which is 0
 * (the epoch) when absent, fills calendar from it and only then calls setupWidgets, which needs
 * that Calendar to preset the date picker. The time picker is preset to midnight rather than to
 * the time carried by the extra.
 */
package net.bridario.core.v2.tablet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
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

/**
 * Date and time picker. Save returns a Calendar under "com.bridario.puublix.extra2.calendar_date"
 * with RESULT_OK. Cancel and back close without setting a result.
 */
public class AlarmSettingsTabletDialogActivity extends Activity implements View.OnClickListener {
    public SharedPreferences preferences;
    private ViewGroup mLayoutRootNode;
    private DatePicker mDateAlarmView;
    private TimePicker mTimeAlarmView;
    private View mSaveButton;
    private View mCancelView;
    private Calendar calendar;
    private Context mContext = this;
    private String mColor1 = "";
    private Long notificationDate;
    private Date startDate;

    /**
     * finish() comes first and the transition override right after it, so the slide-out animation
     * applies to this closing activity; cancel, back and save all exit through here.
     */
    private void closeActivity() {
        finish();

        overridePendingTransition(0, R.anim.slideout_up_to_bottom);
    }

    private void setupWidgets() {
        mLayoutRootNode = (ViewGroup) findViewById(R.id.rootNode);
        mDateAlarmView = (DatePicker) findViewById(R.id.dayAlarm);
        mTimeAlarmView = (TimePicker) findViewById(R.id.timeAlarm);
        mSaveButton = findViewById(R.id.btnSave);
        mCancelView = findViewById(R.id.btnCancel);

        // From API 11 up, the buttons get rounded backgrounds. Padding is set after each
        // background because setting a background drawable can replace the view's padding with the
        // drawable's own.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            int px = Utils.convertFromDipToPixels(this, 11);
            mSaveButton.setBackgroundResource(R.drawable.bg_button_rounded_left_corners);

            mSaveButton.setPadding(0, px, 0, px);
            mCancelView.setBackgroundResource(R.drawable.bg_button_rounded_right_corners);

            mCancelView.setPadding(0, px, 0, px);
        }

        mSaveButton.setOnClickListener(this);
        mCancelView.setOnClickListener(this);

        // Must run before the try block, which overwrites calendar with the parsed time; the date
        // picker keeps the day from the extra.
        mDateAlarmView.updateDate(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DATE));
        try {
            // Only the hour and minute of the parsed value are used, and they fill the time picker
            // in 24-hour form through HOUR_OF_DAY.
            SimpleDateFormat dateFormat = new SimpleDateFormat("hh:ss");
            startDate = dateFormat.parse("00:00");

            calendar.setTime(startDate);

            mTimeAlarmView.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            mTimeAlarmView.setCurrentMinute(calendar.get(Calendar.MINUTE));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        FontUtils.applyTypeface(mContext,
                mLayoutRootNode,
                FontUtils.FontFace.ANOMOLY_REGULAR,
                true,
                false);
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
            // Calendar.set with five fields leaves seconds and milliseconds at the current values,
            // so saving at 10:15:42 with 08:30 picked gives 08:30:42 on the picked day.
            Calendar c = Calendar.getInstance();

            c.set(mDateAlarmView.getYear(), mDateAlarmView.getMonth(),
                    mDateAlarmView.getDayOfMonth(), mTimeAlarmView.getCurrentHour(),
                    mTimeAlarmView.getCurrentMinute());
            Intent i = new Intent();

            i.putExtra("com.bridario.puublix.extra2.calendar_date", c);
            setResult(RESULT_OK, i);

            closeActivity();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.alarm_settings_tablet_dialog);
        overridePendingTransition(R.anim.slidein_bottom_to_up, 0);

        // Keeps the soft keyboard hidden while the pickers are shown.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        mColor1 = AppConfigUtils.getConfiguration(mContext).mainColorHEX;

        notificationDate = getIntent().getLongExtra("notificationDate", 0);

        startDate = new Date((notificationDate));
        calendar = Calendar.getInstance();

        calendar.setTime(startDate);

        setupWidgets();
    }
}
