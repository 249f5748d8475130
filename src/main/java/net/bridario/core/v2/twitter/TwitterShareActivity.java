/*
 * Shows a notification's title and description in a share dialog and reports the user's choice to
 * the calling activity through the result code. onCreate picks the phone or tablet layout, plays a
 * slide-in animation and hides the soft keyboard. It then reads the notification from the
 * launching intent and wires the views in setUpWidgets. Share sets RESULT_OK, while cancel, a tap
 * on the background layer and the back key set RESULT_CANCELED. All of them then go through
 * closeActivity, which finishes with a slide-out animation.
 */
package net.bridario.core.v2.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.bridario.core.v1.commons.model.NotificationBase;
import net.bridario.demoja5291id4767.R;

import unnamed.AppConfigUtils;

public class TwitterShareActivity extends Activity implements View.OnClickListener{

	/** The Button */
	private Button btnShare, btnCancel;
	/** Notification Title*/
	private TextView titleNotification;
	/** Notification Description*/
	private TextView descNotification;
	/** The Notification image*/
	private ImageView imgNotification;
	/** The current context */
	private Context mContext;

	/** The current Notification */
	private NotificationBase mCurrentNotification;

	/** The outside layer */
	private RelativeLayout bg;

	@Override
	public void onBackPressed() {
		Intent data = new Intent();
		setResult(RESULT_CANCELED);
		closeActivity();
	}

	@Override
	public void onClick(View v) {
		Intent data = new Intent();
		
		// Views are matched by identity against the fields set in setUpWidgets; any other view
		// returns early, leaving the result and the activity untouched.
		if (v == btnShare){
			setResult(RESULT_OK);
		}else if (v == btnCancel){
			setResult(RESULT_CANCELED);
		}else if (v == bg){
			setResult(RESULT_CANCELED);
		}else{
			return;
		}

		closeActivity();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(
				!AppConfigUtils.isTablet(this)?
						R.layout.activity_twitter_share :
						R.layout.activity_twitter_share_tablet
					);

		overridePendingTransition(R.anim.slidein_bottom_to_up, 0);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		/** Initialize the context */
		mContext = this;

		Intent extras = getIntent();
		// The launching intent must carry this extra, since setUpWidgets reads its title and
		// description right after.
		mCurrentNotification = extras.getParcelableExtra("com.bridario.puublix2.extra.notification");

		setUpWidgets();
	}
	/**
	 * 
	 * Called to close this activity. It is called from onBackPressed() or onClick().
	 */
	private void closeActivity(){
		finish();
		// Called after finish so this exit animation is used for the close instead of the default
		// transition.
		overridePendingTransition(0, R.anim.slideout_up_to_bottom);
	}
	public void setUpWidgets(){

		btnShare = (Button)findViewById(R.id.btn_share);
		btnShare.setOnClickListener(this);
		btnCancel = (Button)findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(this);
		titleNotification = (TextView)findViewById(R.id.share_text);
		titleNotification.setText(mCurrentNotification.getTitle());
		descNotification = (TextView)findViewById(R.id.share_desc);
		descNotification.setText(mCurrentNotification.getDescription());
		bg = (RelativeLayout)findViewById(R.id.bg_share);
		bg.setOnClickListener(this);
	}

}
