/*
 * A text view that publishes a FacebookWallPost to the user's feed with the Facebook SDK,
 * implementing ISocialContract. Calling init first is required: it keeps the host Activity, opens
 * the default SharedPreferences and builds the Facebook client, and every other method depends on
 * them. isSessionValid loads any saved token and expiry into the client. LogInAndPublish requests
 * publish_actions, saves the granted session and then calls publishOnWall. After a successful post
 * it always starts SharePushTask, and it starts ShareNotificationTask when a version code is
 * given.
 */
package net.bridario.core.v1.commons.customcontrols;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import net.bridario.core.v1.commons.model.FacebookWallPost;
import net.bridario.core.v1.commons.util.Debug;
import net.bridario.core.v1.commons.util.SharedPreferencesCompat;
import net.bridario.core.v2.analytics.SharePushTask;
import net.bridario.core.v2.asynctask.ShareNotificationTask;
import net.bridario.demoja5291id4767.R;

public class FacebookTextView extends TextView implements ISocialContract {
	private Activity mHostActivity;
	private int mActivityCode;
	private Facebook mFacebook;
	private SharedPreferences preferences;
	
	private static final String FB_API_REQUEST = "feed";	
	/**
	 * The saved-session keys match FacebookButton's and live in the same default preferences, so
	 * either view can reuse a session the other stored.
	 */
	private static final String FB_ACCESS_TOKEN = "access_token";
	private static final String FB_ACCESS_EXPIRES = "access_expires";
	//params
	private static final String FB_PARAM_NAME = "name";
	private static final String FB_PARAM_CAPTION = "caption";
	private static final String FB_PARAM_DESCRIPTION = "description";
	private static final String FB_PARAM_PICTURE = "picture";
	private static final String FB_PARAM_LINK = "link";
	
	/**
	 * These constructors leave the client and preferences unset; call init before anything else.
	 */
	public FacebookTextView(Context context) {
		super(context);
	}

	public FacebookTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FacebookTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void LogInAndPublish(final IWallPost wallEntry,final String idVersionCode,final String idPush,final Context mContext) {
		// Authorization completes asynchronously through the listener. The session is saved and
		// the post published only in onComplete; a cancel has no effect.
		this.mFacebook.authorize(mHostActivity, new String[] { "publish_actions" }, 1, new Facebook.DialogListener() {
			@Override
			public void onComplete(Bundle values) {
				// authorization succeeded: store the session and publish
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString(FB_ACCESS_TOKEN, mFacebook.getAccessToken());
				editor.putLong(FB_ACCESS_EXPIRES, mFacebook.getAccessExpires());
				SharedPreferencesCompat.apply(editor);
				publishOnWall(wallEntry,idVersionCode,idPush,mContext);
			}

			@Override
			public void onError(DialogError e) {
				showToast(R.string.facebook_error);
			}

			@Override
			public void onFacebookError(FacebookError e) {
				showToast(R.string.facebook_error);
				Log.i("bridario", e.getMessage());
			}

			@Override
			public void onCancel() {

			}
		});
	}

	public Facebook getFacebookIntance() {
		return mFacebook;
	}

	@Override
	public void init(Object... params) {
		// Expects an Activity at index 0 and an Integer at index 1. A wrong type throws
		// ClassCastException, and a shorter array throws ArrayIndexOutOfBoundsException.
		mHostActivity = (Activity) params[0];
		mActivityCode = (Integer) params[1];
		preferences = PreferenceManager.getDefaultSharedPreferences(mHostActivity);
		mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	}

	@Override
	public boolean isSessionValid() {
		
		String access_token = preferences.getString(FB_ACCESS_TOKEN, null);
		// A 0 expiry means nothing was stored, so the client keeps its own value; a null token is
		// likewise skipped.
		long expires = preferences.getLong(FB_ACCESS_EXPIRES, 0);
		if (access_token != null) {
			mFacebook.setAccessToken(access_token);
		}
		if (expires != 0) {
			mFacebook.setAccessExpires(expires);
		}
		Debug.Log("Facebook Session valid: "+ mFacebook.isSessionValid());
		
		return mFacebook.isSessionValid();
	}

	@Override
	public void publishOnWall(IWallPost wallEntry,final String idVersionCode,final String idPush,final Context mContext) {
		
		// The cast sits outside the try block, so an IWallPost that is not a FacebookWallPost
		// throws ClassCastException to the caller.
		FacebookWallPost mAvisoWallPost = (FacebookWallPost) wallEntry;
		Bundle params = new Bundle();
				
		//TITULO AVISO
		params.putString(FB_PARAM_NAME, mAvisoWallPost.getTitleInfo());

		//SUBTITULO AVISO
		if(mAvisoWallPost.getSubtitleInfo() != null){
			// Only the caption is skipped when null; name, description, picture and link are
			// always put, null or not.
			params.putString(FB_PARAM_CAPTION, mAvisoWallPost.getSubtitleInfo());
		}
		
		//DESCRIPCION AVISO
		params.putString(FB_PARAM_DESCRIPTION, mAvisoWallPost.getDescriptionInfo());
		
		//IMAGEN PRINCIPAL
		params.putString(FB_PARAM_PICTURE, mAvisoWallPost.getURLMainPictureInfo());
		
		//LINK
		params.putString(FB_PARAM_LINK, mAvisoWallPost.getLinkInfo());
		
		// This catch only sees exceptions raised while opening the dialog; failures the dialog
		// reports arrive on the listener instead.
		try {
			mFacebook.dialog(mHostActivity, FB_API_REQUEST, params, new Facebook.DialogListener() {
				@Override
				public void onComplete(Bundle values) {

					values.getString("post_id");
					
					showToast(R.string.facebook_confirm_publish);
					
					// Every successful post reports idPush through SharePushTask, whether or not
					// the version-code task below also runs.
					final SharePushTask mPushTask = new SharePushTask();
					mPushTask.setmContext(mContext);
					mPushTask.setRedSocial("FB");
					mPushTask.setIdNotification(idPush);
					mPushTask.execute();
					
					// A null idVersionCode would throw here; an empty one skips
					// ShareNotificationTask.
					if(!idVersionCode.equals("")){
						final ShareNotificationTask mTask = new ShareNotificationTask();
						mTask.setIdVersionCode(idVersionCode);
						mTask.setRedSocial("FB");
						mTask.setmContext(mContext);
						mTask.execute();
					}
					

				}

				@Override
				public void onFacebookError(FacebookError e) {
					showToast(R.string.facebook_error);
				}

				@Override
				public void onError(DialogError e) {
					showToast(R.string.facebook_error);
				}

				@Override
				public void onCancel() {
					
				}
			});
		} catch (Exception e) {
			Debug.LogError(e);
			showToast(R.string.facebook_error);
		}
	}
	
	/**
	 * Shows a long Toast on the host Activity, so init must have been called.
	 */
	protected void showToast(int str) {
		Toast.makeText(mHostActivity, str, Toast.LENGTH_LONG).show();
	}
}
