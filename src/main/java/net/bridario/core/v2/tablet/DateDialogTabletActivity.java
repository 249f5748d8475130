/*
 * Lets the user pick a date. Save returns it as a Calendar under the calendar_date extra with
 * RESULT_OK, or keeps the dialog open with a toast when the year is out of range. The date is read
 * from the picker's own text fields, and getRealMonth turns the month text into a number. Cancel
 * and back close without a result, sliding out through closeActivity.
 */
package net.bridario.core.v2.tablet;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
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
import net.bridario.demoja5291id4767.R;

public class DateDialogTabletActivity extends Activity implements View.OnClickListener {
    private ViewGroup mLayoutRootNode;
    private DatePicker mDateAlarmView;
    private TimePicker mTimeAlarmView;
    private View mSaveButton;
    private View mCancelView;

    private void closeActivity() {
        finish();

        overridePendingTransition(0, R.anim.slideout_up_to_bottom);
    }

    /**
     * Looks up the date picker and the two buttons and styles them; the picker is left at the date
     * it starts with.
     */
    private void setupWidgets() {
        mLayoutRootNode = (ViewGroup) findViewById(R.id.rootNode);
        mDateAlarmView = (DatePicker) findViewById(R.id.dayAlarm);
        mSaveButton = findViewById(R.id.btnSave);
        mCancelView = findViewById(R.id.btnCancel);
        final Calendar calendar = Calendar.getInstance();
        final int year = calendar.get(Calendar.YEAR);
        final int monthOfYear = calendar.get(Calendar.MONTH);
        final int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        // Padding is applied after each background because setting a background drawable can reset
        // the view's padding.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            int px = Utils.convertFromDipToPixels(this, 11);
            mSaveButton.setBackgroundResource(R.drawable.bg_button_rounded_left_corners);

            mSaveButton.setPadding(0, px, 0, px);
            mCancelView.setBackgroundResource(R.drawable.bg_button_rounded_right_corners);

            mCancelView.setPadding(0, px, 0, px);
        }

        mSaveButton.setOnClickListener(this);
        mCancelView.setOnClickListener(this);

        FontUtils.applyTypeface(this,
                mLayoutRootNode,
                FontUtils.FontFace.ROBOTO_REGULAR,
                true,
                false);
    }

    /**
     * Maps displayed month text, Spanish or English abbreviations or two digits, to the 0-based Calendar
     * month. The first substring match wins, so "Mar." gives 2. Unmatched text gives 0, January.
     */
    public int getRealMonth(String monthText) {
        // toLowerCase uses the default locale, and the checks below then match substrings: "Ago."
        // becomes "ago." and gives 7, and "12" gives 11 because no earlier pattern occurs in it.
        String month = monthText.toLowerCase();
        int monthInt = 0;

        if (month.contains("ene")) {
            monthInt = 0;
        } else if (month.contains("01")) {
            monthInt = 0;
        } else if (month.contains("feb") || month.contains("02")) {
            monthInt = 1;
        } else if (month.contains("mar") || month.contains("03")) {
            monthInt = 2;
        } else if (month.contains("abr") || month.contains("apr") || month.contains("04")) {
            monthInt = 3;
        } else if (month.contains("may") || month.contains("05")) {
            monthInt = 4;
        } else if (month.contains("jun") || month.contains("06")) {
            monthInt = 5;
        } else if (month.contains("jul") || month.contains("07")) {
            monthInt = 6;
        } else if (month.contains("ago") || month.contains("aug") || month.contains("08")) {
            monthInt = 7;
        } else if (month.contains("sep") || month.contains("09")) {
            monthInt = 8;
        } else if (month.contains("oct") || month.contains("10")) {
            monthInt = 9;
        } else if (month.contains("nov") || month.contains("11")) {
            monthInt = 10;
        } else if (month.contains("dic") || month.contains("dec") || month.contains("12")) {
            monthInt = 11;
        }
        return monthInt;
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

            // getInstance starts at the current moment, and later only year, month and day are
            // set, so the returned Calendar keeps the current time of day.
            Calendar c = Calendar.getInstance();

            // Reads the day, month and year fields straight from the picker's inner views
            LinearLayout linearLayout = (LinearLayout)mDateAlarmView.getChildAt(0);
            // Assumes the spinner layout with its pickers in the locale's order (day, month, year in
            // Spanish, month, day, year otherwise, as SetBirthSettingsDialog reads them), each with
            // its EditText at index 1. Another layout breaks the casts or mixes the fields.
            // Reading the text also picks up an edit not yet committed to a picker.
            linearLayout = (LinearLayout)linearLayout.getChildAt(0);
            // getDisplayLanguage names the language in the default locale, so only a Spanish
            // default locale yields "español"; every other language takes the month-first order.
            boolean spanish = Locale.getDefault().getDisplayLanguage().equals("español");
            NumberPicker oDayPicker = (NumberPicker) linearLayout.getChildAt(spanish ? 0 : 1);
            EditText oDayData = (EditText) oDayPicker.getChildAt(1);
            NumberPicker oMonthPicker = (NumberPicker) linearLayout.getChildAt(spanish ? 1 : 0);
            EditText oMonthData = (EditText) oMonthPicker.getChildAt(1);
            NumberPicker oYearPicker = (NumberPicker) linearLayout.getChildAt(2);
            EditText oYearData = (EditText) oYearPicker.getChildAt(1);

            Time now = new Time(Time.getCurrentTimezone());

            now.setToNow();

            // 1900 is rejected and 1901 accepted. Non-numeric year or day text is treated as an
            // invalid date.
            int year;
            try {
                year = Integer.parseInt(oYearData.getText().toString());
                Integer.parseInt(oDayData.getText().toString());
            } catch (NumberFormatException e) {
                year = 0;
            }
            // Only the year is range-checked: any day and month pass, and a year equal to now.year
            // is accepted.
            if (year > 1900 &&
                    year <= now.year) {


                // Calendar is lenient by default, so an out-of-range day rolls over: day 31 with
                // April, month 3, gives May 1. Both texts were parsed above, so valueOf does not
                // throw here.
                c.set(Integer.valueOf(oYearData.getText().toString()),
                        getRealMonth(oMonthData.getText().toString()),
                        Integer.valueOf(oDayData.getText().toString()));

                Intent i = new Intent();

                i.putExtra("com.bridario.puublix.extra2.calendar_date", c);
                setResult(RESULT_OK, i);

            } else {
                // Returning early skips setResult and closeActivity, so the dialog stays open for
                // another try.
                Toast.makeText(this, R.string.fecha_invalida, Toast.LENGTH_LONG).show();
                return;
            }
            closeActivity();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must contain rootNode, dayAlarm, btnSave and btnCancel, which setupWidgets
        // looks up.
        setContentView(R.layout.dialog_set_birth_settings);
        overridePendingTransition(R.anim.slidein_bottom_to_up, 0);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setupWidgets();
    }
}
