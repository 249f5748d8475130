/*
 * An activity shown as a dialog that opens the phone dialer with a number. onCreate takes the
 * number from the intent's "telefono" extra, or from the app configuration when there is no
 * intent, and leaves it empty if that lookup throws. A tap on the phone view fills an empty number
 * from the configuration, starts the dialer and closes. Cancel and back close with a slide-down
 * animation.
 */
package net.bridario.core.v1.commons.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Toast;

import net.bridario.core.v2.util.FontUtils;
import net.bridario.core.v2.util.FontUtils.FontFace;
import net.bridario.demoja5291id4767.R;

import unnamed.AppConfigUtils;

public class PhoneOptionsDialog extends Activity implements OnClickListener {
	
	private ViewGroup mLayoutRootNode;
	private View mCancelButton;
	private View mCallPhoneTextView1;
	
	public SharedPreferences preferences;
	
	private String mColor1 = "";
	/**
	 * An empty string marks the number as not yet known; onClick then loads it from the
	 * configuration.
	 */
	private String phone = "";
	private Context mContext = this;

	private void closeActivity(){
		finish();
		overridePendingTransition(0, R.anim.slideout_up_to_bottom);
	}
	
	private void setupWidgets(){
		mLayoutRootNode = (ViewGroup)findViewById(R.id.rootNode);
		mCancelButton = findViewById(R.id.btnCancel);
		mCallPhoneTextView1 = findViewById(R.id.txtPhone1);
		
		mCancelButton.setOnClickListener(this);
		mCallPhoneTextView1.setOnClickListener(this);
		
		FontUtils.applyTypeface(mContext, mLayoutRootNode, FontFace.ROBOTO_REGULAR, true, false);
	}

	
	@Override
	public void onBackPressed(){
		closeActivity();
	}

	@Override
	public void onClick(View v) {
		if (v == mCancelButton) {
			closeActivity();
		} else if (v == mCallPhoneTextView1) {
			try {
				// Example: an intent without extras makes onCreate throw and leave phone as "", so
				// this line replaces it with the configured number.
				if (phone.equals("")) phone = AppConfigUtils.getConfiguration(mContext).phone;
				// ACTION_DIAL only opens the dialer prefilled with the number; the dialog closes
				// only after the activity starts without throwing.
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+phone)));
				closeActivity();
			} catch (Exception e) {
				// Any exception from the configuration lookup or from starting the dialer shows a
				// toast and keeps the dialog open.
				Toast.makeText(mContext, "Oops! Error!", Toast.LENGTH_SHORT).show();
				return;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dialog_phone_options);
		overridePendingTransition(R.anim.slidein_bottom_to_up, 0);
		
		preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		try {
			phone = getIntent() == null ? AppConfigUtils.getConfiguration(this).phone : getIntent().getExtras().getString("telefono");
		} catch (Exception e) {
			// The empty value is picked up later by the fallback in onClick.
			phone = ""; // no pasa nada
		}
		
		mColor1 = AppConfigUtils.getConfiguration(mContext).mainColorHEX;
		
		setupWidgets();

	}

}
