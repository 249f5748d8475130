/*
 * Fetches one contact's chat profile in the background and, on success, opens it in a profile
 * fragment. The constructor only stores the contact's name, id, banned flag, platform and color;
 * the request uses just the id. onPreExecute shows a blocking progress dialog and loads the API
 * key and device id from the default shared preferences. doInBackground sets opcionDevuelta from
 * the HTTP status. onPostExecute either saves the JSON and switches fragments or toasts the error
 * text.
 */
package net.bridario.core.v2.tablet.chat.asynktask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.IOException;

import net.bridario.core.v2.tablet.MainActivityTablet;
import net.bridario.core.v2.tablet.chat.fragments.ChatProfileFragmentTablet;
import net.bridario.core.v2.tablet.util.ConstsTablet;
import net.bridario.demoja5291id4767.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class GetChatContactProfileTaskTablet extends
		AsyncTask<String, String, String> {

	Context mContext;
	private SharedPreferences preferences;
	private String x_api_key;
	private String id_user_device;
	private String contactIdUserDevice;
	private String userName;
	private String isUserBanned;
	private String platform;
	private int color;

	private int RESPONSE_OK = 200;
	private int RESPONSE_BAD_REQUEST = 400;
	private int RESPONSE_IM_NOT_ADMIN = 403;
	private int RESPONSE_NO_USERS_AVALIABLE = 404;

	// 1 = success, 2 = bad request, 3 = not admin, 4 = not found, 5 = network error
	private int opcionDevuelta = 0;

	ProgressDialog progress;

	private String url = "https://www.chat-backend.example/api/chat/profile/user/";

	/**
	 * The banned flag, platform and color do not affect the request; they are forwarded unchanged
	 * into the profile fragment's arguments.
	 */
	public GetChatContactProfileTaskTablet(Context pContext, String pUserName,
			String pContactIdUserDevice, String pIsUserBanned, String pPlatform,
			int pColor) {
		this.mContext = pContext;
		this.userName = pUserName;
		this.contactIdUserDevice = pContactIdUserDevice;
		this.isUserBanned = pIsUserBanned;
		this.platform = pPlatform;
		this.color = pColor;
	}

	@Override
	protected String doInBackground(String... params) {

		HttpClient client = new DefaultHttpClient();

		// The path is the profile base, then the caller's device id, "/friend/" and the contact's
		// id, with the key read in onPreExecute sent as the X-API-KEY header.
		HttpGet get = new HttpGet(url + id_user_device + "/friend/"
				+ contactIdUserDevice);

		get.addHeader("X-API-KEY", x_api_key);

		try {
			HttpResponse response = client.execute(get);

			StatusLine status = response.getStatusLine();

			// 200 returns the body at once. 400, 403 and 404 set codes 2 to 4. Any other status
			// keeps 0, so the method returns null and onPostExecute only dismisses the dialog.
			if (status.getStatusCode() == RESPONSE_OK) {

				opcionDevuelta = 1;
				HttpEntity entityRES = response.getEntity();

				return EntityUtils.toString(entityRES);

			} else if (status.getStatusCode() == RESPONSE_BAD_REQUEST) {
				opcionDevuelta = 2;

			} else if (status.getStatusCode() == RESPONSE_IM_NOT_ADMIN) {
				opcionDevuelta = 3;

			} else if (status.getStatusCode() == RESPONSE_NO_USERS_AVALIABLE) {
				opcionDevuelta = 4;
			}
			// opcionDevuelta starts at 0 for each task instance, so this is true only when one of
			// the error branches above ran in this request.
			if (opcionDevuelta > 1) {
				return EntityUtils.toString(response.getEntity());
			}

		} catch (IOException ex) {
			// A network failure gets its own code, 5, and the exception text is toasted.
			opcionDevuelta = 5;
			return ex.toString();
		}
		return null;
	}

	public Context getmContext() {
		return mContext;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		progress.dismiss();

		Intent resultadoIntent = new Intent();
		switch (opcionDevuelta) {
		case 1:
			// commit writes synchronously, so the stored profile JSON is in place before the
			// fragment is created. The same JSON also goes into the fragment's arguments.
			SharedPreferences.Editor oEditor = preferences.edit();
			oEditor.putString("jsonInfoChatProfile", result);
			oEditor.commit();

			setProfileFragment(result);

			break;

		case 2:
		case 3:
		case 4:
		case 5:
			Toast.makeText(mContext, result, Toast.LENGTH_LONG).show();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		progress = new ProgressDialog(getmContext());
		progress.setTitle(mContext.getString(R.string.recuperando_informacion_contacto));
		progress.setMessage(mContext.getString(R.string.cargando_));
		progress.setCancelable(false);
		progress.show();

		preferences = PreferenceManager.getDefaultSharedPreferences(this
				.getmContext());
		x_api_key = preferences.getString("X-API-KEY", "");
		id_user_device = preferences.getString("id_device", "");
	}

	public void setmContext(Context mContext) {
		this.mContext = mContext;
	}
	
	/**
	 * Builds the profile fragment's arguments from the response and the constructor values. It
	 * sets ConstsTablet.ID_LAST_FRAGMENT to the same id as the argument, then switches content
	 * through MainActivityTablet, so mContext must be that activity.
	 */
	public void setProfileFragment(String result) {

        Bundle oBundle = new Bundle();
        oBundle.putString("jsonInfoChatProfile", result);
        oBundle.putString("contactIdUserDevice", contactIdUserDevice);
        oBundle.putString("isUserBanned", isUserBanned);
        oBundle.putString("platform", platform);
        oBundle.putInt("color", color);
        oBundle.putString("id_fragment", "chat_main_fragment,profileFragment");
        
        ConstsTablet.ID_LAST_FRAGMENT = "chat_main_fragment,profileFragment";

        ChatProfileFragmentTablet oProfileFragmentTablet = new ChatProfileFragmentTablet();
        oProfileFragmentTablet.setArguments(oBundle);

        ((MainActivityTablet)mContext).switchContent(oProfileFragmentTablet);

    }

	
}
