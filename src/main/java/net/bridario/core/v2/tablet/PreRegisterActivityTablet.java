/*
 * Runs the tablet entry screen where a user registers or logs in, either with an email form or
 * through a Facebook account, or skips both. On start it loads the stored X-API-KEY, asks the
 * backend for a fresh one in the background, and forwards every lifecycle call to the Facebook
 * UiLifecycleHelper. A Facebook button opens a new read session asking for the email permission;
 * when the activity result comes back, a Graph "me" request fetches the user, and the
 * isLogginFacebook flag picks between posting a login (UserLoginTask, then GetApiKey) or a
 * registration (UserRegisterFidelizacionTask, or the RegisterSinglePush form when
 * checkStandardRegister says extra fields are needed). The tasks share the activity's preferences,
 * x_api_key, idUserDevice and the *Const fields, and each successful path writes its results to
 * SharedPreferences before closing or relaunching MainActivityTablet.
 */
package net.bridario.core.v2.tablet;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.ralnevan.sdk.api.RalnevanSDK;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.bridario.core.v1.commons.ui.RegisterSinglePush;
import net.bridario.core.v1.commons.util.SharedPreferencesCompat;
import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.ui.LoginActivity;
import net.bridario.core.v2.ui.SharedDialog;
import net.bridario.core.v2.util.FontUtils;
import net.bridario.core.v2.util.FontUtils.FontFace;
import net.bridario.demoja5291id4767.R;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfigUtils;

/**
 * Implements View.OnClickListener so that setupWidgets can register this activity as the listener
 * of all five buttons; onClick then tells them apart by reference.
 */
public class PreRegisterActivityTablet extends Activity implements View.OnClickListener{
	static final int REGISTER_OK = 2;
	private SharedPreferences preferences;
	private Button btnCancel, btnRegisterNormal, btnRegisterFacebook, btnLoginNormal, btnLoginFacebook;
	private TextView textInfo, textApp;
	private String x_api_key;
	private RelativeLayout layHeader;
	private ViewGroup mLayoutRootNode;
	/**
	 * HTTP status codes the tasks compare against. Several share a value (200 for both OK codes,
	 * 400 for both missing-params codes, 401 for ERROR and USER_EXIST), so what a code means
	 * depends on which task reads it.
	 */
	private int RESPONSE_OK = 200;
	private int  RESPONSE_ERROR = 401;
	private int RESPONSE_MISSING_PARAMS = 400;
	private int RESPONSE_REG_OK = 200;
	private int RESPONSE_OK_PUUBLIX = 201;
	private int RESPONSE_REG_ERROR = 500;
	private int RESPONSE_REG_MISSING_PARAMS =  400;
    private int RESPONSE_USER_EXIST = 401;

	/**
	 * Assigned at field initialisation, so it is the activity itself; the inner tasks use it for
	 * toasts, dialogs and preference-related SDK calls.
	 */
	private Context mContext = this;
	/**
	 * The *Const fields copy the values a registration sent, so that onActivityResult with request
	 * code 1 can still save them after SharedDialog returns, once the task object is gone.
	 */
	private String idUserDevice, nombreConst, apellidosConst, emailConst, passwordConst;
    private String url = "https://www.backend.example/login/logindevice/format/json";
    /**
     * Read from the "id" preference in onCreate, with "" as the default. It is sent as
     * idAdvertiser by the login, key and register tasks and stored as idRegistro.
     */
    private String advertiser;
    private UiLifecycleHelper uiHelper;
    /**
     * Holds the last user returned by the Graph "me" request in onActivityResult.
     */
    GraphUser userFacebookRegister;
    /**
     * Set true by the Facebook login button and false by the Facebook register button. The Graph
     * callback reads it to choose login or registration and resets it to false when it logs in.
     */
    private boolean isLogginFacebook = false;
    /**
     * Created only in UserRegisterFidelizacionTask.onPreExecute when that task's
     * showProgressDialog is true, and dismissed in its onPostExecute.
     */
    ProgressDialog progress;
    /**
     * Taken from the "Vengo" intent extra. When it equals "Tienda", both close methods finish
     * without relaunching MainActivityTablet.
     */
    private String vengo_de = "";



    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pre_register_tablet);

        // setStatusBarColor exists only from API 21, so older devices keep the default status bar.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // Darkens the configured main colour by scaling only the HSV value by 0.8 and leaving
            // hue and saturation alone; a colour with value 0.5 becomes 0.4, so the status bar is
            // slightly darker than the header.
            float[] hsv = new float[3];
            Color.colorToHSV(Color.parseColor(AppConfigUtils.getConfiguration(getApplicationContext()).mainColorHEX), hsv);
            hsv[2] *= 0.8f; // value component
            int color = Color.HSVToColor(hsv);
            // finally change the color
            window.setStatusBarColor(color);
        }


		// Must be assigned before setupWidgets, which reads the stored X-API-KEY from these
		// preferences.
		preferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        setupWidgets();
        // The callback field is initialised before onCreate runs, so the helper receives a
        // non-null status callback.
        uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);
        try {
            // When the activity is started without extras, getExtras() returns null and the
            // exception is swallowed, so vengo_de stays "" and the close methods relaunch the main
            // screen.
            vengo_de = getIntent().getExtras().getString("Vengo");
        }catch (Exception e){}
        advertiser = preferences.getString("id", "");
        // The API key is fetched only when the network is up; otherwise x_api_key keeps the value
        // setupWidgets loaded from preferences.
        if(Utils.networkAvailable(getApplicationContext())){
            try{
                GetSimpleApiKey ll = new GetSimpleApiKey();
                ll.setShowProgressDialog(true);
                ll.execute("https://www.backend.example/api/login/getapikey");
            }catch (Exception e){}
        }

        // Applies a font to the whole tree under mLayoutRootNode, which setupWidgets sets first.
        // Interface type 3 gets Roboto Light, types 1, 2, 4, 7 and 9 get Roboto Regular, and any
        // other value leaves the layout fonts unchanged.
        switch(AppConfigUtils.getConfiguration(mContext).tipoInterfaz){
            case 1:
                FontUtils.applyTypeface(mContext, mLayoutRootNode, FontFace.ROBOTO_REGULAR, true, false);
                break;
            case 2:
                FontUtils.applyTypeface(mContext, mLayoutRootNode, FontFace.ROBOTO_REGULAR, true, false);
                break;
            case 3:
                FontUtils.applyTypeface(mContext, mLayoutRootNode, FontFace.ROBOTO_LIGHT, true, false);
                break;
            case 4:
                FontUtils.applyTypeface(mContext, mLayoutRootNode, FontFace.ROBOTO_REGULAR, true, false);
                break;
            case 7:
                FontUtils.applyTypeface(mContext, mLayoutRootNode, FontFace.ROBOTO_REGULAR, true, false);
                break;
            case 9:
                FontUtils.applyTypeface(mContext, mLayoutRootNode, FontFace.ROBOTO_REGULAR, true, false);
                break;
        }

	}

	@Override
	public void onResume() {
		super.onResume();
		// If the session opened or closed while this activity was paused, its current state is
		// replayed into onSessionStateChange before the helper resumes.
		Session session = Session.getActiveSession();
		if (session != null && (session.isOpened() || session.isClosed()) ) {
			onSessionStateChange(session, session.getState(), null);
		}
		// This and the other lifecycle overrides forward to UiLifecycleHelper so that the Facebook
		// SDK can track the session and save or restore it with the activity state.
		uiHelper.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}


	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		if (state.isOpened()) {

		} else if (state.isClosed()) {

		}
	}

	/**
	 * Routes every Facebook session state change to onSessionStateChange. It is passed to
	 * UiLifecycleHelper in onCreate.
	 */
	private Session.StatusCallback callback = 
			new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};
    /**
     * Shows the "registered" dialog after a registration has been saved. It cannot be cancelled,
     * so its OK button is the only way out, and that button restarts MainActivityTablet with a
     * forced sync.
     */
    public void alertarAlUsuario() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent window background lets only the layout's own background show around the
        // dialog content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.registered_dialog);
        dialog.setCancelable(false);
        dialog.setOwnerActivity(PreRegisterActivityTablet.this);
        dialog.show();
        // The size change is applied after show(), copying the window's current attributes, so
        // that the dialog spans the full width and keeps its content height.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
        // The OK button uses the main colour normally and the hover colour when pressed, both
        // bordered with the configured foreground colour.
        StateListDrawable myRegisterSinglePushBg = AppConfigUtils.createStateDrawable(
                AppConfigUtils.createBorderedBackground(getApplicationContext(), AppConfigUtils.getConfiguration(getApplicationContext()).mainColorHEX, AppConfigUtils.getConfiguration(getApplicationContext()).foregroundHEX),
                AppConfigUtils.createBorderedBackground(getApplicationContext(), AppConfigUtils.getConfiguration(getApplicationContext()).hoverColorHEX, AppConfigUtils.getConfiguration(getApplicationContext()).foregroundHEX));

        final Button btnOK = (Button) dialog.findViewById(R.id.btnOK);
        btnOK.setBackgroundDrawable(myRegisterSinglePushBg);
        btnOK.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).foregroundHEX));
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                Intent i = new Intent(getApplicationContext(), MainActivityTablet.class);
                i.putExtra("com.bridario.puublix2.extra.force_sync", true);
                // NEW_TASK together with CLEAR_TASK empties the back stack, so back from the main
                // screen cannot return to this registration flow.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);

            }
        });
    }
	/**
	 * The result is passed to the Facebook helper first so that a returning login completes the
	 * session before the Graph request below uses it. Request code 1 is the SharedDialog launched
	 * by UserRegisterFidelizacionTask; any other code is treated as a return from Facebook login.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 1) {
            // Saves the registration copied into the *Const fields, whatever result SharedDialog
            // returned, marks the user as registered and logged in, and then shows the registered
            // dialog.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("password", passwordConst);
            editor.putString("id_device", idUserDevice);
            editor.putBoolean("is_user_registered", true);
            editor.putBoolean("is_user_logged", true);
            editor.putString("usuarioRegistro", nombreConst);
            editor.putString("apellidoRegistro", apellidosConst);
            editor.putString("emailRegistro", emailConst);
            editor.putString("xid", RalnevanSDK.getXidKey(mContext));
            editor.putString("idRegistro", advertiser);
            editor.putString("udid", Utils.getUDID(mContext));
            SharedPreferencesCompat.apply(editor);
            alertarAlUsuario();

        }else {
            Session.getActiveSession();
            // Fetches the current Facebook user asynchronously; everything below runs in the
            // callback and does nothing when the user is null.
            Request.executeBatchAsync(Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
                @Override
                public void onCompleted(GraphUser user, Response response) {
                    if (user != null) {
                        try {
                            userFacebookRegister = user;
                            if (isLogginFacebook) {
                                isLogginFacebook = false;
                                // A login goes ahead only for a verified account. If the
                                // "verified" or "email" property is missing, toString throws, the
                                // outer catch swallows it, and nothing is shown.
                                if (userFacebookRegister.getProperty("verified").toString().equals("true")) {
                                    // Logs in with the Facebook email as user and the Facebook id
                                    // as password against the logindevice endpoint held in url.
                                    UserLoginTask login = new UserLoginTask();
                                    login.setUser(userFacebookRegister.getProperty("email").toString());
                                    login.setPassword(userFacebookRegister.getId());
                                    login.execute(url);
                                } else {
                                    Toast.makeText(mContext, mContext.getResources().getString(R.string.facebook_verified), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // When checkStandardRegister reports four or fewer registration
                                // fields, the account is registered directly from the Facebook
                                // data; otherwise the RegisterSinglePush form opens prefilled so
                                // the user can complete the extra fields.
                                if (checkStandardRegister()) {
                                    if (userFacebookRegister.getProperty("verified").toString().equals("true")) {
                                        UserRegisterFidelizacionTask login = new UserRegisterFidelizacionTask();
                                        login.setShowProgressDialog(true);
                                        login.setNombre(userFacebookRegister.getFirstName());
                                        login.setApellidos(userFacebookRegister.getLastName());
                                        login.setEmail(userFacebookRegister.getProperty("email").toString());
                                        login.setPassword(userFacebookRegister.getId());
                                        login.execute("https://www.backend.example/login/regdevice");
                                    } else {
                                        Toast.makeText(mContext, mContext.getResources().getString(R.string.facebook_verified), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    if (userFacebookRegister.getProperty("verified").toString().equals("true")) {
                                        // The prefilled form gets the Facebook id as password, the
                                        // gender as "Sexo" and a "Facebook" flag set to true.
                                        Intent i = new Intent(mContext, RegisterSinglePush.class);
                                        i.putExtra("usuarioRegistro", userFacebookRegister.getFirstName());
                                        i.putExtra("apellidoRegistro", userFacebookRegister.getLastName());
                                        i.putExtra("password", userFacebookRegister.getId());
                                        i.putExtra("Facebook", true);
                                        i.putExtra("Sexo", userFacebookRegister.getProperty("gender").toString());
                                        i.putExtra("emailRegistro", userFacebookRegister.getProperty("email").toString());
                                        startActivity(i);
                                    } else {
                                        Toast.makeText(mContext, mContext.getResources().getString(R.string.facebook_verified), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }));
        }

	}

    /**
     * Back does the same as the Cancel button: finish, and relaunch the main screen unless the
     * user came from "Tienda".
     */
    @Override
    public void onBackPressed() {
        closeActivityWithoutLogin();
    }

    @Override
	public void onClick(View v) {
		// Compares by reference against the buttons that setupWidgets stored, so only those five
		// views trigger an action.
		if(v == btnRegisterNormal){
            Intent i = new Intent(this, RegisterSinglePush.class);
            i.putExtra("com.bridario.puublix2.extra.force_sync", true);
            startActivity(i);
		}else{
			if(v == btnRegisterFacebook){
                // Registration path: the Graph callback in onActivityResult sees the flag false
                // and registers instead of logging in.
                isLogginFacebook = false;
                Session session = Session.getActiveSession();
                // Any open session is closed and its token cleared so that the user signs in
                // again. A new session built on the application context then becomes the active
                // one and opens for read with the email permission, which the Graph callback
                // needs.
                if (session.isOpened()) {
                    session.closeAndClearTokenInformation();
                }
                session = new Session.Builder(getApplicationContext()).build();
                Session.setActiveSession(session);
                Session.OpenRequest op = new Session.OpenRequest(this);
                // With a null callback on the open request, the outcome arrives through
                // onActivityResult and the helper's callback.
                session.openForRead(op.setPermissions(Arrays.asList("email")).setCallback(null));
			}else{
				if(v == btnLoginNormal){
                    Intent i = new Intent(this, LoginActivity.class);
                    startActivity(i);
				}else{
					if(v == btnLoginFacebook){
                        // Login path: the flag tells the Graph callback to post a login, and
                        // "user_logged_fb" records that this login came from Facebook before the
                        // session opens.
                        isLogginFacebook = true;
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("user_logged_fb", true);
                        SharedPreferencesCompat.apply(editor);
                        Session session = Session.getActiveSession();
                        if (session.isOpened()) {
                            session.closeAndClearTokenInformation();
                        }
                        session = new Session.Builder(getApplicationContext()).build();
                        Session.setActiveSession(session);
                        Session.OpenRequest op = new Session.OpenRequest(this);
                        session.openForRead(op.setPermissions(Arrays.asList("email")).setCallback(null));
					}else{
						if(v == btnCancel){
							closeActivityWithoutLogin();
						}
					}	
				}
			}
		}	
	}


	/**
	 * Vibrates, finishes with the close animation and, unless the user came from "Tienda",
	 * relaunches MainActivityTablet with a forced sync in a fresh task. Called by GetApiKey after
	 * a successful login.
	 */
	private void closeActivityWithLogin() {
		Utils.vibrate(mContext);
		finish();
		// Called right after finish() so that this transition replaces the default exit animation.
		overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_open_exit);
		if(vengo_de.equals("Tienda")){
		}else{
			Intent i = new Intent(this, MainActivityTablet.class);
			i.putExtra("com.bridario.puublix2.extra.force_sync", true);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(i);
		}
	}
	/**
	 * Runs the same steps as closeActivityWithLogin. It is used by Cancel and the back key.
	 */
	private void closeActivityWithoutLogin() {
		Utils.vibrate(mContext);
		finish();
		overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_open_exit);
		if(vengo_de.equals("Tienda")){			
		}else{
			Intent i = new Intent(this, MainActivityTablet.class);
			i.putExtra("com.bridario.puublix2.extra.force_sync", true);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(i);
		}
	}

	/**
	 * Posts email, password, advertiser id, XID and platform to the login endpoint. doInBackground
	 * turns the status into opcionDEVuelta: 200 gives 1, 400 gives 2, 401 gives 3, any other gives
	 * 4, no network gives 5, and an IOException leaves 0. onPostExecute turns that code into a
	 * saved profile and a chained GetApiKey, or into cleared credentials and a toast.
	 */
	class UserLoginTask extends AsyncTask<String, String, String> {

		private String user, password;
		/**
		 * Written on the background thread and read in onPostExecute; AsyncTask publishes the
		 * background result to the UI thread, which makes this field visible there too.
		 */
		private int opcionDEVuelta = 0;

		private UserLoginTask() {}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		public void setUser(String user){
			this.user = user;
		}
		public void setPassword(String password){
			this.password = password;
		}
		public String getUser(){
			return user;
		}
		public String getPassword(){
			return password;
		}
		@Override
		protected String doInBackground(String... params) {
			String response = "";
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(params[0]);

			// add header
			post.addHeader("X-API-KEY", x_api_key);

			try {
                if (!Utils.networkAvailable(mContext)) {
                    opcionDEVuelta = 5;
                    // This text becomes the response, and the default branch of onPostExecute
                    // shows it as a toast.
                    return "No dispone de conexión a internet";
                } else {

                    // The capacity of 2 is only an initial size; the list grows to hold the five
                    // fields.
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                    nameValuePairs.add(new BasicNameValuePair("email", getUser()));
                    nameValuePairs.add(new BasicNameValuePair("password", getPassword()));
                    nameValuePairs.add(new BasicNameValuePair("idAdvertiser", advertiser));
                    nameValuePairs.add(new BasicNameValuePair("XID", RalnevanSDK.getXidKey(mContext)));
                    nameValuePairs.add(new BasicNameValuePair("platform", "Android"));
                    // The fields are sent as an application/x-www-form-urlencoded body in UTF-8.
                    post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

                    HttpResponse responsePost = client.execute(post);
                    // The body is read before the status is checked, so error responses also reach
                    // onPostExecute and can be shown to the user.
                    response = EntityUtils.toString(responsePost.getEntity());
                    StatusLine statusLine = responsePost.getStatusLine();
                    if (statusLine.getStatusCode() == RESPONSE_OK) {
                        opcionDEVuelta = 1;
                    } else if (statusLine.getStatusCode() == RESPONSE_MISSING_PARAMS) {
                        opcionDEVuelta = 2;
                    } else {
                        if (statusLine.getStatusCode() == RESPONSE_ERROR) {
                            opcionDEVuelta = 3;
                        } else {
                            opcionDEVuelta = 4;
                        }
                    }
                }

			} catch (IOException e) {
			}
			return response;
		}

		@Override
		protected void onPostExecute(final String response) {
			super.onPostExecute(response);
			SharedPreferences.Editor editor = preferences.edit();
            Toast toast;
			switch (opcionDEVuelta) {
			case 1:
				try {
					// Every field read here must exist in the JSON. One missing key throws, the
					// catch swallows it, and nothing is saved and no key request is made.
					JSONObject jsonObj = new JSONObject(response);
					String nombre = jsonObj.getString("name");
					String apellidos = jsonObj.getString("surname");
					String email = jsonObj.getString("email");
					String phone_number = jsonObj.getString("phone_number");
					String cp = jsonObj.getString("cp");
					String locality = jsonObj.getString("locality");
                    String idAdvertiser = jsonObj.getString("idAdvertiser");
					String address = jsonObj.getString("address");
					String city = jsonObj.getString("city");
					String country = jsonObj.getString("country");
					String dni = jsonObj.getString("dni");
					editor.putString("emailRegistro", email);
					// Stores the password that was sent, which for a Facebook login is the
					// Facebook id.
					editor.putString("password", password);
					editor.putString("usuarioRegistro", nombre);
					editor.putString("apellidoRegistro", apellidos);
                    editor.putString("idRegistro", idAdvertiser);
					editor.putBoolean("is_user_logged", true);
					SharedPreferencesCompat.apply(editor);
					// Chains a second request with the same credentials to get the per-user API
					// key and idUserDevice; that task closes the activity on success.
					GetApiKey ll = new GetApiKey();
					ll.setNombre(nombre);
					ll.setUser(getUser());
					ll.setPassword(getPassword());
					ll.execute("https://www.backend.example/login/getapikey");
				} catch (Exception e) {
				}
				break;
            case 0:
                // Code 0 means the request threw an IOException before any status was read.
                Toast.makeText(mContext, R.string.error_interno, Toast.LENGTH_SHORT).show();
                break;
            case 4:
                editor.putString("emailRegistro", "");
                editor.putString("password", "");
                editor.putBoolean("is_user_logged", false);
                SharedPreferencesCompat.apply(editor);
                toast = Toast.makeText(mContext,
                        StringEscapeUtils.unescapeJava(response.replace("\"", "").trim()), Toast.LENGTH_SHORT);
                toast.show();
                break;
            default:
                // Covers codes 2, 3 and 5. The text is additionally decoded as HTML twice, so a
                // doubly encoded entity resolves fully: "&amp;amp;" becomes "&amp;" after the
                // first pass and "&" after the second.
                editor.putString("emailRegistro", "");
                editor.putString("password", "");
                editor.putBoolean("is_user_logged", false);
                SharedPreferencesCompat.apply(editor);
                toast = Toast.makeText(mContext, StringEscapeUtils.unescapeJava(Html
                        .fromHtml(Html.fromHtml(response.replace("\"", "").trim())
                                .toString()).toString()), Toast.LENGTH_SHORT);
                toast.show();
                break;
			}
		}
	}

    /**
     * Decides whether Facebook data alone is enough to register. It returns false only when the
     * stored "fullNewJsonConfig" has a "categoriesNew" key and its "registrationField" array holds
     * more than four entries: four fields give true, five give false. A missing or unparseable
     * config, or a missing "registrationField" array, falls to the catch and gives true.
     */
    private boolean checkStandardRegister() {
        String json = preferences.getString("fullNewJsonConfig", "");
        try{
            JSONObject jsonObject = new JSONObject(json);
            if(jsonObject.has("categoriesNew")){
                JSONArray jsonArray = jsonObject.getJSONArray("registrationField");
                if(jsonArray.length() <= 4){
                    return true;
                }else{
                    return false;
                }
            }else{
                return true;
            }
        }catch(Exception e){
            return true;
        }
    }

    /**
     * Fetches the app-level API key by posting the configured advertiser id with a fixed X-API-KEY
     * header. On HTTP 200 the "key" from the JSON body replaces x_api_key and is saved under
     * "X-API-KEY"; any other status or an IOException changes nothing.
     */
    public class GetSimpleApiKey extends AsyncTask<String, String, String> {
        int opcionDEVuelta;
        private boolean showProgressDialog = false;

        public GetSimpleApiKey() {
            this.opcionDEVuelta = 0;
        }

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected String doInBackground(String... params) {
            String response = "";
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(params[0]);

            // add header
            post.addHeader("X-API-KEY", "YOUR_API_KEY");

            try {

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("idAdvertiser", String.valueOf(AppConfigUtils.getConfiguration(mContext).idAdvertiser)));
                post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

                HttpResponse responsePost = client.execute(post);
                response = EntityUtils.toString(responsePost.getEntity());
                StatusLine statusLine = responsePost.getStatusLine();
                if(statusLine.getStatusCode() == 200){
                    opcionDEVuelta = 1;
                }else{
                    opcionDEVuelta = 2;
                }

            } catch (IOException e) {
            }


            return response;
        }
        @Override
        protected void onPostExecute(String response){
            super.onPostExecute(response);

            switch (opcionDEVuelta){
                case 1:
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        // If the body is not valid JSON or has no "key", x_api_key keeps its
                        // previous value, and that value is written back to preferences unchanged.
                        x_api_key = jsonObj.getString("key");
                    }catch (JSONException e){
                    }
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("X-API-KEY", x_api_key);
                    SharedPreferencesCompat.apply(editor);
                    break;
            }
        }
    }

    /**
     * Fetches the per-user API key after a successful login by posting email, password and
     * advertiser id, with no X-API-KEY header. On HTTP 200 it saves the key and idUserDevice,
     * marks the user as registered, greets them by name and closes the activity; other statuses
     * show an error toast, and an IOException leaves code 0, which shows nothing.
     */
    public class GetApiKey extends AsyncTask<String, String, String> {
        int opcionDEVuelta;
        String nombre, user, password;

        public GetApiKey() {
            this.opcionDEVuelta = 0;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        public void setNombre(String nombre){
            this.nombre = nombre;
        }
        public void setUser(String user){
            this.user = user;
        }
        public void setPassword(String password){
            this.password = password;
        }
        public String getUser(){
            return user;
        }
        public String getPassword(){
            return password;
        }
        public String getNombre(){
            return nombre;
        }
        @Override
        protected String doInBackground(String... params) {
            String response = "";
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(params[0]);
            try {

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("email",getUser()));
                nameValuePairs.add(new BasicNameValuePair("password", getPassword()));
                nameValuePairs.add(new BasicNameValuePair("idAdvertiser", advertiser));
                post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

                HttpResponse responsePost = client.execute(post);
                response = EntityUtils.toString(responsePost.getEntity());
                StatusLine statusLine = responsePost.getStatusLine();
                if(statusLine.getStatusCode() == 200){
                    opcionDEVuelta = 1;
                }else{
                    opcionDEVuelta = 2;
                }

            } catch (IOException e) {
            }
            return response;
        }
        @Override
        protected void onPostExecute(String response){
            super.onPostExecute(response);

            switch (opcionDEVuelta){
                case 1:
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        // If "idUserDevice" is missing, x_api_key has already been updated while
                        // idUserDevice keeps its earlier value; both are still saved and the
                        // activity still closes.
                        x_api_key = jsonObj.getString("key");
                        idUserDevice = jsonObj.getString("idUserDevice");
                    }catch (JSONException e){
                    }
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("X-API-KEY", x_api_key);
                    editor.putString("id_device", idUserDevice);
                    editor.putBoolean("is_user_registered", true);
                    SharedPreferencesCompat.apply(editor);
                    Toast.makeText(mContext, "Bienvenido "+getNombre(), Toast.LENGTH_SHORT).show();
                    closeActivityWithLogin();
                    break;
                case 2:
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.error_getting_api_key), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Registers a Facebook user by posting the profile along with facebook=1, the XID, the UDID
     * and the advertiser id. Status 200 gives 1, 400 gives 2, 401 gives 3 and 500 gives 4; any
     * other status or an IOException leaves 0, and then onPostExecute only dismisses the progress
     * dialog.
     */
    public class UserRegisterFidelizacionTask extends AsyncTask<String, String, String> {
        private String nombre, apellidos, email, password;
        private boolean showProgressDialog = false;

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The only caller shown sets showProgressDialog to true, so progress exists when
            // onPostExecute dismisses it.
            if(showProgressDialog){
                progress = new ProgressDialog(mContext);
                progress.setIcon(mContext.getResources().getDrawable(R.drawable.ic_launcher_app));
                progress.setTitle(mContext.getResources().getString(R.string.procesando));
                progress.setMessage(mContext.getResources().getString(R.string.enviando_));
                progress.setCancelable(false);
                progress.show();
            }

        }

        public void setNombre(String nombre){
            this.nombre = nombre;
        }
        public void setApellidos(String apellidos){
            this.apellidos = apellidos;
        }
        public void setEmail(String email){
            this.email = email;
        }
        public void setPassword(String password){
            this.password = password;
        }
        public String getApellidos(){
            return this.apellidos;
        }
        public String getEmail(){
            return this.email;
        }
        public String getNombre(){
            return this.nombre;
        }
        public String getPassword(){
            return this.password;
        }
        /**
         * Starts at 0, so any status outside 200, 400, 401 and 500 produces no toast.
         */
        private int opcionDEVuelta = 0;

        @Override
        protected String doInBackground(String... params) {
            String response = "";
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(params[0]);
            try {

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("idAdvertiser",advertiser));
                nameValuePairs.add(new BasicNameValuePair("XID", RalnevanSDK.getXidKey(mContext)));
                nameValuePairs.add(new BasicNameValuePair("platform", "Android"));
                nameValuePairs.add(new BasicNameValuePair("facebook", "1"));
                nameValuePairs.add(new BasicNameValuePair("udid", Utils.getUDID(mContext)));
                nameValuePairs.add(new BasicNameValuePair("name", getNombre()));
                nameValuePairs.add(new BasicNameValuePair("surname", getApellidos()));
                nameValuePairs.add(new BasicNameValuePair("email", getEmail()));
                nameValuePairs.add(new BasicNameValuePair("password", getPassword()));
                post.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

                HttpResponse responsePost = client.execute(post);
                response = EntityUtils.toString(responsePost.getEntity());
                StatusLine statusLine = responsePost.getStatusLine();
                if(statusLine.getStatusCode() == RESPONSE_REG_OK){
                    opcionDEVuelta = 1;
                } else {
                    if (statusLine.getStatusCode() == RESPONSE_REG_MISSING_PARAMS) {
                        opcionDEVuelta = 2;
                    } else {
                        if (statusLine.getStatusCode() == RESPONSE_USER_EXIST) {
                            opcionDEVuelta = 3;
                        } else {
                            if (statusLine.getStatusCode() == RESPONSE_REG_ERROR) {
                                opcionDEVuelta = 4;
                            }
                        }
                    }
                }

            } catch (IOException e) {
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            progress.dismiss();
            Toast toast;
            switch (opcionDEVuelta) {
                case 1:
                    try {
                        JSONObject jObject = new JSONObject(response);
                        // A successful body carries a "result" object with idUserDevice, points
                        // and pointsAdded; a missing key throws, the exception is swallowed, and
                        // nothing is saved.
                        JSONObject data = jObject.getJSONObject("result");
                        idUserDevice = data.getString("idUserDevice");
                        final String points = data.getString("points");
                        final boolean pointsAdded = data.getBoolean("pointsAdded");
                        // Copied before branching so that onActivityResult can save the
                        // registration when SharedDialog returns.
                        nombreConst = getNombre();
                        apellidosConst = getApellidos();
                        emailConst = getEmail();
                        passwordConst = getPassword();
                        // When no points were added, or the device id is empty, the registration
                        // is saved at once and the dialog is shown. Otherwise SharedDialog shows
                        // the points and saving waits for request code 1 in onActivityResult; for
                        // example, pointsAdded true with id "123" opens SharedDialog.
                        if (!pointsAdded || idUserDevice.equals("")) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("password", getPassword());
                            editor.putString("id_device", idUserDevice);
                            editor.putBoolean("is_user_registered", true);
                            editor.putString("usuarioRegistro", getNombre());
                            editor.putString("apellidoRegistro", getApellidos());
                            editor.putString("emailRegistro", getEmail());
                            editor.putString("xid", RalnevanSDK.getXidKey(mContext));
                            editor.putString("idRegistro", advertiser);
                            editor.putString("udid", Utils.getUDID(mContext));
                            SharedPreferencesCompat.apply(editor);
                            alertarAlUsuario();
                        } else {
                            Intent intent = new Intent(mContext, SharedDialog.class);
                            intent.putExtra("Points", points);
                            startActivityForResult(intent, 1);
                        }
                    } catch (JSONException e) {
                    }
                    break;

                case 2:
                    toast = Toast.makeText(mContext, mContext.getResources().getString(R.string.parametros), Toast.LENGTH_SHORT);
                    toast.show();
                    break;

                case 3:
                    toast = Toast.makeText(mContext, mContext.getResources().getString(R.string.user_exist), Toast.LENGTH_SHORT);
                    toast.show();
                    break;

                case 4:
                    toast = Toast.makeText(mContext, R.string.error_interno, Toast.LENGTH_SHORT);
                    toast.show();
                    break;
            }
        }
    }

	/**
	 * Looks up the buttons, header and root layout, gives each button a pressed-state background
	 * and text colour, and loads the stored API key. onCreate depends on this running before the
	 * font step, which needs mLayoutRootNode.
	 */
	private void setupWidgets(){

//        Configuramos los colores para los 2 estados de cada botón:
        GradientDrawable grButtonsStates = AppConfigUtils.createBorderedBackground(getApplicationContext(), AppConfigUtils.getConfiguration(getApplicationContext()).mainColorHEX,
                AppConfigUtils.getConfiguration(getApplicationContext()).mainColorHEX, 1, 2);
        GradientDrawable grButtonsStatesHover = AppConfigUtils.createBorderedBackground(getApplicationContext(), AppConfigUtils.getConfiguration(getApplicationContext()).hoverColorHEX,
                AppConfigUtils.getConfiguration(getApplicationContext()).hoverColorHEX, 1, 2);

        GradientDrawable grButtonsStatesFace = AppConfigUtils.createBorderedBackground(getApplicationContext(), mContext.getResources().getString(R.color.facebook),
                mContext.getResources().getString(R.color.facebook), 1, 2);
        GradientDrawable grButtonsStatesHoverFace = AppConfigUtils.createBorderedBackground(getApplicationContext(), mContext.getResources().getString(R.color.facebook_pressed),
                mContext.getResources().getString(R.color.facebook_pressed), 1, 2);

        GradientDrawable grButtonsStatesLogin = AppConfigUtils.createBorderedBackground(getApplicationContext(), AppConfigUtils.getConfiguration(getApplicationContext()).mainColorHEX,
                AppConfigUtils.getConfiguration(getApplicationContext()).mainColorHEX, 1, 2);
        GradientDrawable grButtonsStatesHoverLogin = AppConfigUtils.createBorderedBackground(getApplicationContext(), AppConfigUtils.getConfiguration(getApplicationContext()).hoverColorHEX,
                AppConfigUtils.getConfiguration(getApplicationContext()).hoverColorHEX, 1, 2);

        GradientDrawable grButtonsStatesFaceLogin = AppConfigUtils.createBorderedBackground(getApplicationContext(), mContext.getResources().getString(R.color.facebook),
                mContext.getResources().getString(R.color.facebook), 1, 2);
        GradientDrawable grButtonsStatesHoverFaceLogin = AppConfigUtils.createBorderedBackground(getApplicationContext(), mContext.getResources().getString(R.color.facebook_pressed),
                mContext.getResources().getString(R.color.facebook_pressed), 1, 2);

        // Cancel uses the same grey for its normal and pressed states, so its background does not
        // change when touched.
        GradientDrawable grButtonsStatesCancel = AppConfigUtils.createBorderedBackground(mContext, "#DEDEDE", "#DEDEDE", 1, 2);
        GradientDrawable grButtonsStatesHoverCancel = AppConfigUtils.createBorderedBackground(mContext, "#DEDEDE", "#DEDEDE", 1, 2);

        // Each state drawable pairs a normal background with a pressed one: main colour with hover
        // colour for the normal buttons, and the two Facebook colours for the Facebook buttons.
        StateListDrawable backVerReceta = AppConfigUtils.createStateDrawable(grButtonsStates, grButtonsStatesHover);


        StateListDrawable backVerRecetaFace = AppConfigUtils.createStateDrawable(grButtonsStatesFace, grButtonsStatesHoverFace);


        StateListDrawable backVerRecetaLogin = AppConfigUtils.createStateDrawable(grButtonsStatesLogin, grButtonsStatesHoverLogin);

        StateListDrawable backVerRecetaFaceLogin = AppConfigUtils.createStateDrawable(grButtonsStatesFaceLogin, grButtonsStatesHoverFaceLogin);

        StateListDrawable backVerRecetaCancel = AppConfigUtils.createStateDrawable(grButtonsStatesCancel, grButtonsStatesHoverCancel);

//        ButtonRegistroNormal: Configuramos al clickable y el background en los 2 estados de botones.
        btnRegisterNormal = (Button) findViewById(R.id.btnRegistroNormal);
        btnRegisterNormal.setOnClickListener(this);
        btnRegisterNormal.setBackgroundDrawable(backVerReceta);
        btnRegisterNormal.setTextColor(Color.parseColor("#FFFFFF"));

//        ButtonRegistroFacebook: Configuramos al clickable y el background en los 2 estados de botones.
        btnRegisterFacebook = (Button) findViewById(R.id.btnRegistroFacebook);
        btnRegisterFacebook.setOnClickListener(this);
        btnRegisterFacebook.setBackgroundDrawable(backVerRecetaFace);
        btnRegisterFacebook.setTextColor(Color.parseColor("#FFFFFF"));

//        ButtonLoginNormal: Configuramos al clickable y el background en los 2 estados de botones.
        btnLoginNormal = (Button) findViewById(R.id.btnLoginNormal);
        btnLoginNormal.setOnClickListener(this);
        btnLoginNormal.setBackgroundDrawable(backVerRecetaLogin);
        btnLoginNormal.setTextColor(Color.parseColor("#FFFFFF"));


//        ButtonLoginFacebook: Configuramos al clickable y el background en los 2 estados de botones.
        btnLoginFacebook = (Button) findViewById(R.id.btnLoginFacebook);
        btnLoginFacebook.setOnClickListener(this);
        btnLoginFacebook.setBackgroundDrawable(backVerRecetaFaceLogin);
        btnLoginFacebook.setTextColor(Color.parseColor("#FFFFFF"));

//        BtnCancel: configuramos el onclick listener, cargamos el background drawable configurado y configuramos el color de su texto.
        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);
        btnCancel.setBackgroundDrawable(backVerRecetaCancel);
        btnCancel.setTextColor(Color.parseColor("#1A1A1A"));

        textInfo = (TextView) findViewById(R.id.textInfo);

        textApp = (TextView) findViewById(R.id.textNameApp);
        // Shows the configured app title in the header.
        textApp.setText(AppConfigUtils.getConfiguration(mContext).title);

        // The root of the view tree that onCreate restyles with the chosen font.
        mLayoutRootNode = (ViewGroup) findViewById(R.id.home_rootNode);

//        layHeader: Cargamos la "mainColor" de la configuración y la aplicamos como color de fondo del layHeader:
        layHeader = (RelativeLayout) findViewById(R.id.layHeader);
        // The header uses the configured main colour; the status bar set in onCreate is a darker
        // shade of the same colour.
        layHeader.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(getApplicationContext()).mainColorHEX));

        // The initial key, "" if none is stored. UserLoginTask sends it as its header until
        // GetSimpleApiKey or GetApiKey replaces it.
        x_api_key = preferences.getString("X-API-KEY", "");

    }
}
