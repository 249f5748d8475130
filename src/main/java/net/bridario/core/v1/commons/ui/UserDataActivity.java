/*
 * Collects a user name and phone number in a form that slides up from the bottom, then returns
 * them to the caller as a result. setupWidgets finds the two inputs and two buttons, styles the
 * buttons and routes their clicks to onClick. Save checks both fields and, when both are filled,
 * sets RESULT_OK with the values as extras before closing. Cancel and Back close without setting a
 * result.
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
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.util.FontUtils;
import net.bridario.demoja5291id4767.R;

import unnamed.AppConfigUtils;

public class UserDataActivity extends Activity implements View.OnClickListener {

    private EditText mInputUserNameView;
    private ViewGroup mLayoutRootNode;
    private EditText mInputUserPhoneNumberView;
    private View mCancelView;
    private View mSaveView;

    public SharedPreferences preferences;
    private String mColor1 = "";
    private Context mContext = this;

    /**
     * The exit slide mirrors the slidein_bottom_to_up enter animation set in onCreate.
     */
    private void closeActivity() {
        finish();
        overridePendingTransition(0, R.anim.slideout_up_to_bottom);
    }


    private void setupWidgets() {
        mLayoutRootNode = (ViewGroup) findViewById(R.id.rootNode);

        mInputUserNameView = (EditText) findViewById(R.id.txtUserName);
        mInputUserPhoneNumberView = (EditText) findViewById(R.id.txtUserPhoneNumber);

        mSaveView = findViewById(R.id.btnSave);
        mCancelView = findViewById(R.id.btnCancel);

        // Rounded-corner backgrounds and 11 dp top and bottom padding apply only above API level
        // 10; the padding is set after the background because a new background drawable can
        // replace the view's padding.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            int pad = Utils.convertFromDipToPixels(this, 11);
            mSaveView.setBackgroundResource(R.drawable.bg_button_rounded_left_corners);
            mSaveView.setPadding(0, pad, 0, pad);

            mCancelView.setBackgroundResource(R.drawable.bg_button_rounded_right_corners);
            mCancelView.setPadding(0, pad, 0, pad);
        }

        mSaveView.setOnClickListener(this);
        mCancelView.setOnClickListener(this);

        FontUtils.applyTypeface(this, mLayoutRootNode, FontUtils.FontFace.ROBOTO_REGULAR, true, false);
    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }

    @Override
    public void onClick(View view) {
        // Both buttons share this one listener, registered in setupWidgets.
        switch (view.getId()) {

            case R.id.btnSave:
                String userName = mInputUserNameView.getText().toString();
                String userPhone = mInputUserPhoneNumberView.getText().toString();

                // Verify whether the input data is valid
                if (userName.length() == 0 || userPhone.length() == 0) {
                    Toast.makeText(this, R.string.error_user_data_required, Toast.LENGTH_SHORT).show();
                    return;
                }

                Intent returnIntent = new Intent();
                // The caller reads the two values under these extra keys.
                returnIntent.putExtra("com.bridario.puublix2.extra.user_name", userName);
                returnIntent.putExtra("com.bridario.puublix2.extra.user_phone", userPhone);
                setResult(RESULT_OK, returnIntent);
                // falls through: close after saving
            case R.id.btnCancel:
                // Save has no break and falls into this call; Cancel reaches it without setResult,
                // so the caller gets the default canceled result.
                closeActivity();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_data);

        overridePendingTransition(R.anim.slidein_bottom_to_up, 0);

        // Both values are loaded before setupWidgets runs.
        preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        mColor1 = AppConfigUtils.getConfiguration(mContext).mainColorHEX;

        // Setup
        setupWidgets();
    }
}
