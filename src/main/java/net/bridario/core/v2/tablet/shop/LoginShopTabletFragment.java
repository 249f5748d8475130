/*
 * Shows a login screen that posts credentials to a remote service. On a successful login it stores
 * the user's details in default shared preferences and then asks the host activity to re-check the
 * login state. When the view is created, GetSimpleApiKey fetches a general API key into the shared
 * x_api_key field. A login click runs UserLoginTask, which sends that key as a header. If the
 * login succeeds, UserLoginTask starts GetApiKey, which replaces the key with a per-user one and
 * then calls checkLogin on the host. A separate dialog path runs ForgetPassword with an email the
 * user enters. All four tasks write back into this fragment's fields and share one ProgressDialog
 * field.
 */
package net.bridario.core.v2.tablet.shop;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.bridario.core.v1.commons.util.SharedPreferencesCompat;
import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.tablet.MainActivityTablet;
import net.bridario.core.v2.tablet.ShopTabletActivity;
import net.bridario.core.v2.tablet.util.UtilTablet;
import net.bridario.core.v2.ui.ForgetDialog;
import net.bridario.core.v2.ui.shop.DrawerArrowDrawable;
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
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfigUtils;

/**
 * The fragment handles its own button clicks; only btnLogin's click starts work, and the
 * forgotten-password link uses the separate forgetWs listener.
 */
public class LoginShopTabletFragment extends Fragment implements View.OnClickListener{

	private Button btnLogin;
	private Button btnCancel;

	private TextView textOlvidada;

	private TextView txtLoginIcon;

	//TITULOS
	private TextView mTitleView,mTitleTextView;
	private ImageView barBackIcon;
	private LinearLayout mHeadBar;
	private ViewGroup mLayoutRootNode;
	private EditText mNombreUsuarioView,mPassWordView;
	private ImageView imageView;
	private DrawerArrowDrawable drawerArrowDrawable;


	/**
	 * The code never assigns act or mContext; every call that needs a Context uses getActivity()
	 * directly.
	 */
	Activity act=null;
	private String nombreUsuario;
	private String password;
	ProgressDialog progress;
	private Context mContext = getActivity();
	/**
	 * These HTTP status codes select the outcome number in UserLoginTask; ForgetPassword also
	 * accepts RESPONSE_OK_PUUBLIX (201) as a success.
	 */
	private int RESPONSE_OK = 200;
	private int RESPONSE_ERROR = 401;
	private int RESPONSE_MISSING_PARAMS = 400;
	private int RESPONSE_OK_PUUBLIX = 201;
	private String url ="https://www.shopapi.example/login/logindevice/format/json";
	/**
	 * Holds UserLoginTask's outcome between the background thread and onPostExecute: 1 for 200, 2
	 * for 400, 3 for 401, 4 for any other status, and 5 for no network or an IOException.
	 */
	private int opcionDevuelta=0;

	private String advertiser;
	/**
	 * x_api_key starts as the stored preference, is replaced by GetSimpleApiKey and later by
	 * GetApiKey, and is sent as a header by UserLoginTask. A login click made before
	 * GetSimpleApiKey finishes sends the value that was read from preferences.
	 */
	private String x_api_key;
	private String idUserDevice;

	private SharedPreferences preferences;

	/**
	 * Reset to true on every login click, so a field that was empty on an earlier attempt does not
	 * block a later one.
	 */
	private boolean allOk=true;
	private boolean isUserRegistered;
	private RelativeLayout layoutBar;
	/**
	 * Both start as empty strings and stay that way when the fragment has no arguments, because
	 * the lookup in onCreateView throws and the exception is swallowed.
	 */
	private String vengo_de="", vengo_de2="";

	/**
	 * Opens the forgotten-password dialog; a password reset request is sent only after the user
	 * accepts the dialog and a network is available.
	 */
	View.OnClickListener forgetWs = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ForgetDialog.OnEmailAcceptedListener listener = new ForgetDialog.OnEmailAcceptedListener() {
				public void onEmailAccepted(Boolean accepted, String email) {
					if (accepted) {
						// When there is no network, nothing is sent and the user sees no message.
						if (Utils.networkAvailable(getActivity())){
							try {
								ForgetPassword task = new ForgetPassword();
								task.setShowProgressDialog(true);
								task.setEmail(email);

								task.execute(new String[]{"https://www.shopapi.example/login/changepassword"});
							} catch (Exception e) {
							}

						}

					}
				}
			};

			// The host activity must be a MainActivityTablet, or this cast throws when the link is
			// tapped.
			Dialog dialog = ForgetDialog.createDialog((MainActivityTablet) getActivity(), listener);
			// The dialog window's own background is made transparent, so only the dialog layout's
			// drawn background shows.
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.show();
		}
	};
	/**
	 * Looks up the views and colours them from the app configuration. preferences must already be
	 * set, because the stored API key is read here.
	 */
	private void setupWidgets(View v) {
		
		mHeadBar = (LinearLayout)v.findViewById(R.id.head_bar);
		mHeadBar.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));
		// The coloured head bar is hidden on this screen even though it is styled.
		mHeadBar.setVisibility(View.GONE);

		GradientDrawable back = AppConfigUtils.createBorderedBackground(getActivity(), AppConfigUtils.getConfiguration(getActivity()).mainColorHEX, AppConfigUtils.getConfiguration(getActivity()).foregroundHEX);
		GradientDrawable pressed = AppConfigUtils.createBorderedBackground(getActivity(), AppConfigUtils.getConfiguration(getActivity()).hoverColorHEX, AppConfigUtils.getConfiguration(getActivity()).foregroundHEX);
		AppConfigUtils.createStateDrawable(AppConfigUtils.createBorderedBackground(getActivity(), "#DEDEDE", "#808080", 1, 2), AppConfigUtils.createBorderedBackground(getActivity(), "#DEDEDE", "#808080", 1, 2));
		// The login button gets the main colour normally and the hover colour in the pressed
		// state, both drawn with the foreground colour as the border.
		StateListDrawable listDrawable = AppConfigUtils.createStateDrawable(back, pressed);

		mNombreUsuarioView = (EditText)v.findViewById(R.id.editTextNombreUsuario);
		mPassWordView = (EditText)v.findViewById(R.id.editTextPassword);
		btnLogin = (Button)v.findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(this);
		btnLogin.setBackgroundDrawable(listDrawable);
		btnLogin.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));			

		textOlvidada = (TextView) v.findViewById(R.id.textOlvidada);
		textOlvidada.setOnClickListener(forgetWs);

		mLayoutRootNode=(ViewGroup)v.findViewById (R.id.home_rootNode);
		
		txtLoginIcon = (TextView)v.findViewById(R.id.txtInicioSesionIcon);
		txtLoginIcon.setTypeface(AppConfigUtils.getCategoriesFont(getActivity()));	
		txtLoginIcon.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));
		x_api_key=preferences.getString("X-API-KEY", "");

		imageView = (ImageView) v.findViewById(R.id.drawer_indicator);

		mTitleTextView = (TextView) v.findViewById(R.id.titleScreen);
		
		// The title text is set only in portrait orientation; in landscape it keeps whatever the
		// layout provides.
		if(UtilTablet.getOrientacionPantalla(getActivity())==Configuration.ORIENTATION_PORTRAIT)
			mTitleTextView.setText(getActivity().getString(R.string.REGISTER_LOGIN_NORMAL));
	}

	/**
	 * Hands control back to the host, which must be a ShopTabletActivity for this cast to succeed.
	 */
	private void closeActivityWithLogin() {
		((ShopTabletActivity) getActivity()).checkLogin();
	}

	private void closeActivityWithoutLogin() {
	}
	
	

	/**
	 * Inflates the layout, loads preferences before setupWidgets needs them, reads the optional
	 * navigation arguments, and starts the general API key request when a network is available.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View v = inflater.inflate(R.layout.login_tablet_fragment, container, false);

		preferences= PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		getArguments();
		setupWidgets(v);
		
		// Keeps the soft keyboard hidden when the screen opens, so it does not cover the form.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		isUserRegistered=preferences.getBoolean("is_user_registered", false);
		
		// getArguments() returns null when the fragment was created without a Bundle; the
		// resulting exception is caught so the screen still opens.
		try {
			vengo_de=getArguments().getString("Vengo");
			vengo_de2=getArguments().getString("Vengo2");
		} catch (Exception e) {

		}

		advertiser=preferences.getString("id", "");
		
		// Without a network the key is not fetched, and x_api_key keeps the value read from
		// preferences in setupWidgets.
		if(Utils.networkAvailable(getActivity())){
			try {
				GetSimpleApiKey task= new GetSimpleApiKey();
				task.setShowProgressDialog(true);
				task.execute(new String[] {"https://www.shopapi.example/api/login/getapikey"});
			} catch (Exception e) {
			}
		}

		return v;
	}


	/**
	 * Validates both fields before sending. Both are checked, so if both are empty both hints turn
	 * red in one click, not just the first.
	 */
	@Override
	public void onClick(View v) {
		if(v==btnLogin){
			allOk=true;
			if (TextUtils.isEmpty(mNombreUsuarioView.getText().toString())){
				mNombreUsuarioView.setHintTextColor(getResources().getColor(R.color.redHint));
				allOk=false;
			}
			if (TextUtils.isEmpty(mPassWordView.getText().toString())){
				mPassWordView.setHintTextColor(getResources().getColor(R.color.redHint));
				allOk=false;
			}	
			// The credentials are copied into fields here because the background tasks read
			// nombreUsuario and password rather than the views.
			if(allOk==true){
				nombreUsuario=mNombreUsuarioView.getText().toString();
				password=mPassWordView.getText().toString();
				UserLoginTask task= new UserLoginTask();
				task.setShowProgressDialog(true);
				task.execute(new String[] {url});
			} else{
				String mensaje="Rellene todos los parámetros";
				Toast.makeText(getActivity(), mensaje, Toast.LENGTH_SHORT).show();
			}
		}
		else if(v==btnCancel || v==barBackIcon){			
			closeActivityWithoutLogin();
		}	
	}	

	/**
	 * Posts the login form and stores the outcome in the outer opcionDevuelta field. On success it
	 * chains into GetApiKey with the user's name.
	 */
	class UserLoginTask extends AsyncTask<String, String, String> {

		private boolean showProgressDialog = false;

		private UserLoginTask() {
		}

		public void setShowProgressDialog(boolean showProgressDialog) {
			this.showProgressDialog = showProgressDialog;
		}

		public boolean isShowProgressDialog() {
			return showProgressDialog;
		}

		/**
		 * The network check is repeated on the worker thread. If it fails, outcome 5 is set and a
		 * message is returned instead of a response body.
		 */
		@Override
		protected String doInBackground(String... url) {

			HttpClient httpClient = new DefaultHttpClient();
	        HttpPost httpPost = new HttpPost(url[0]);
	        // The header carries whatever x_api_key holds when the task starts, either the stored
	        // key or the one GetSimpleApiKey fetched.
	        httpPost.addHeader("X-API-KEY", x_api_key);
	        String resultado="";
	        try {
	        	if (!Utils.networkAvailable(getActivity())) {
					opcionDevuelta = 5;
					return "No dispone de conexión a internet";    			    				
				}
	        	else{
		        	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		        	nameValuePairs.add(new BasicNameValuePair("email", nombreUsuario));
		        	nameValuePairs.add(new BasicNameValuePair("password", password));
		        	nameValuePairs.add(new BasicNameValuePair("idAdvertiser", advertiser));
		        	nameValuePairs.add(new BasicNameValuePair("XID", com.ralnevan.sdk.api.RalnevanSDK.getXidKey(getActivity())));
		        	nameValuePairs.add(new BasicNameValuePair("platform", "Android"));

					//Encoding POST data
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
		        	
		        	HttpResponse response = httpClient.execute(httpPost);
		        	// The body is read before the status is checked, so the server's text is
		        	// available to show for error statuses as well.
		        	resultado=EntityUtils.toString(response.getEntity());
	
		        	StatusLine statusLine = response.getStatusLine();
		        	if (statusLine.getStatusCode() == RESPONSE_OK) {
		        		opcionDevuelta = 1;
		        		
		        	} else{
		        		if(statusLine.getStatusCode() == RESPONSE_MISSING_PARAMS){
		        			opcionDevuelta = 2;
		        			
		        		} else if(statusLine.getStatusCode() == RESPONSE_ERROR){
		        			opcionDevuelta = 3;
		        			
		        		} else{
		        			opcionDevuelta = 4;
		        			
		        		}
		        	}
	        	}
	        	
	        } catch (IOException  e) {
	        	// A connection failure joins the no-network case as outcome 5, so onPostExecute
	        	// shows this message through its default branch.
	        	opcionDevuelta = 5;
	        	resultado = "Error de conexión";
	        }
	        return resultado;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(showProgressDialog){
				progress = new ProgressDialog(getActivity());
				progress.setIcon(getActivity().getResources().getDrawable(R.drawable.ic_launcher_app));
				progress.setTitle(getActivity().getResources().getString(R.string.check_login));
				progress.setMessage(getActivity().getResources().getString(R.string.checking));
				progress.show();
			}
		}

		/**
		 * Runs on the UI thread and clears the stored login for every outcome except 1. The
		 * progress dialog is dismissed without a check, so the task is started with
		 * showProgressDialog set to true.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			SharedPreferences.Editor editor = preferences.edit();
			progress.dismiss();
			switch (opcionDevuelta) {
			case 1:
				JSONObject jsonObject;
				// getString throws when a key is missing, so all eleven keys must be present.
				// Otherwise nothing is saved, the catch shows an error toast, and GetApiKey is
				// never started.
				try {
					jsonObject = new JSONObject(result);
					String nombre=jsonObject.getString("name");
					String apellido=jsonObject.getString("surname");
					String email=jsonObject.getString("email");
					String phoneNumber=jsonObject.getString("phone_number");
					String cp=jsonObject.getString("cp");
					String locality=jsonObject.getString("locality");
					String idAdvertiser=jsonObject.getString("idAdvertiser");
					
					String address=jsonObject.getString("address");
					String city=jsonObject.getString("city");
					String country=jsonObject.getString("country");
					
					String dni=jsonObject.getString("dni");

					// Saves five of the parsed values plus the typed password, and marks the user
					// as logged in, not logged in through the other login flag, and registered.
					editor.putString("emailRegistro", email);
					editor.putString("password", password);
					editor.putString("usuarioRegistro", nombre);
					editor.putString("apellidoRegistro", apellido);
					editor.putString("idRegistro", idAdvertiser);
					
					editor.putBoolean("is_user_logged", true);
					editor.putBoolean("user_logged_fb", false);
					editor.putBoolean("is_user_registered", true);
					SharedPreferencesCompat.apply(editor);
					
					com.ralnevan.sdk.api.RalnevanSDK.getXidKey(getActivity());
					String idDevice=Utils.getUDID(getActivity());
					
					// GetApiKey receives the user's first name only for its welcome toast; it
					// reads the credentials from the outer fields.
					GetApiKey task= new GetApiKey();
					
					task.setNombre(nombre);
					task.setShowProgressDialog(true);
					task.execute(new String[] {"https://www.shopapi.example/login/getapikey"});

				} catch (Exception e2) {
					Toast.makeText(getActivity(), "Error al iniciar sesión", Toast.LENGTH_SHORT).show();
				}
				
				break;
			// For an unexpected status the body is shown after its double quotes are removed and
			// Java escapes are resolved. For example, a body of "Wrong data" in quotes becomes
			// Wrong data.
			case 4:
				editor.putString("emailRegistro", "");
				editor.putString("password", "");
				editor.putBoolean("is_user_logged", false);
				SharedPreferencesCompat.apply(editor);
				
				String resultado=result.replace("\"", "").trim();
				Toast.makeText(getActivity(), StringEscapeUtils.unescapeJava(resultado) , //return string to display in toast 
					      Toast.LENGTH_SHORT).show();
				break;
			// Covers outcomes 2, 3 and 5. The text is run through Html.fromHtml twice, which
			// resolves HTML entities that were themselves escaped, before Java escapes are
			// resolved.
			default:
				editor.putString("emailRegistro", "");
				editor.putString("password", "");
				editor.putBoolean("is_user_logged", false);
				SharedPreferencesCompat.apply(editor);
				String resultado2=result.replace("\"", "").trim();

				Toast.makeText(getActivity(), StringEscapeUtils.unescapeJava(Html.fromHtml(Html.fromHtml(resultado2).toString()).toString()) , //return string to display in toast 
						Toast.LENGTH_SHORT).show();

				break;
			}
		}

	}

	/**
	 * Posts the same credentials again, without an X-API-KEY header, to get a per-user key and
	 * device id. It shows no dialog of its own; it dismisses the shared progress dialog when it
	 * finishes.
	 */
	public class GetApiKey extends AsyncTask<String, String, String> {

		private boolean showProgressDialog = false;
		String nombre;

		public void setShowProgressDialog(boolean showProgressDialog) {
			this.showProgressDialog = showProgressDialog;
		}

		public void setNombre(String nombre) {
			this.nombre = nombre;
		}


		public String getNombre() {
			return nombre;
		}

		/**
		 * 1 means HTTP 200; 2 means any other status or an IOException. The value stays 0 only
		 * until doInBackground finishes.
		 */
		int opcionDEVuelta=0;

		public boolean isShowProgressDialog() {
			return showProgressDialog;
		}

		@Override
		protected String doInBackground(String... urls) {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(urls[0]);
			String resultado="";

			try {

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("email", nombreUsuario));
				nameValuePairs.add(new BasicNameValuePair("password", password));
				nameValuePairs.add(new BasicNameValuePair("idAdvertiser", advertiser));

				//Encoding POST data
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
				HttpResponse response = httpClient.execute(httpPost);
				resultado = EntityUtils.toString(response.getEntity());

				if (response.getStatusLine().getStatusCode() == 200){
					opcionDEVuelta=1;
				}
				else opcionDEVuelta=2;
			} catch (IOException e) {
				opcionDEVuelta=2;
			}

			return resultado;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		/**
		 * On success it saves the key and device id, marks the user as registered, greets the user
		 * and calls checkLogin on the host. A body that is not valid JSON shows the error toast
		 * and returns before anything is saved.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			progress.dismiss();

			switch (opcionDEVuelta) {
			case 1:

				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(result);
					// Both keys must parse before the values are written, because a JSONException
					// thrown partway through returns early.
					x_api_key=jsonObject.getString("key");
					idUserDevice=jsonObject.getString("idUserDevice");

				} catch (JSONException e) {
					Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.error_getting_api_key), Toast.LENGTH_SHORT).show();
					return;
				}

				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("X-API-KEY", x_api_key);
				editor.putString("id_device", idUserDevice);
				editor.putBoolean("is_user_registered", true);

				SharedPreferencesCompat.apply(editor);

				Toast.makeText(getActivity(), "Bienvenido "+getNombre(), Toast.LENGTH_SHORT).show();
				// This is the only path in the fragment that reaches checkLogin.
				closeActivityWithLogin();
				break;

			case 2:
				Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.error_getting_api_key), Toast.LENGTH_SHORT).show();
				break;
			}
		}

	}
	
	/**
	 * Fetches a general API key for the configured advertiser id when the screen opens. Only the
	 * "key" value is used, and it is written both to x_api_key and to preferences.
	 */
	public class GetSimpleApiKey extends AsyncTask<String, String, String> {

		private boolean showProgressDialog = false;
	
		public void setShowProgressDialog(boolean showProgressDialog) {
			this.showProgressDialog = showProgressDialog;
		}

		int opcionDEVuelta=0;

		public boolean isShowProgressDialog() {
			return showProgressDialog;
		}

		@Override
		protected String doInBackground(String... urls) {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(urls[0]);
			httpPost.addHeader("X-API-KEY", "YOUR_X_API_KEY");
			String resultado="";
			
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				// The advertiser id comes from the app configuration here, while the other tasks
				// send the id stored in preferences.
				nameValuePairs.add(new BasicNameValuePair("idAdvertiser", String.valueOf(AppConfigUtils.getConfiguration(getActivity()).idAdvertiser)));

				//Encoding POST data
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
				HttpResponse response = httpClient.execute(httpPost);
				resultado = EntityUtils.toString(response.getEntity());

				// An IOException leaves opcionDEVuelta at 0, so onPostExecute does nothing and no
				// error is shown.
				if (response.getStatusLine().getStatusCode() == 200){
					opcionDEVuelta=1;
				}
				else opcionDEVuelta=2;
			} catch (IOException e) {

			}

			return resultado;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		/**
		 * This task never touches the progress dialog, even though the caller sets
		 * showProgressDialog to true.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			switch (opcionDEVuelta) {
			case 1:

				JSONObject jsonObject;
				// If "key" is missing, the JSONException is swallowed and x_api_key keeps its
				// earlier value, which is then written back unchanged.
				try {
					jsonObject = new JSONObject(result);
					x_api_key=jsonObject.getString("key");

				} catch (JSONException e) {

				}

				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("X-API-KEY", x_api_key);

				SharedPreferencesCompat.apply(editor);
				break;
			}
		}

	}

	static final int REGISTER_OK=2;

	/**
	 * Sends a password reset request for the email taken from the dialog, together with the stored
	 * advertiser id, and reports success or failure in a long toast.
	 */
	public class ForgetPassword extends AsyncTask<String, String, String> {

		String email;
		/**
		 * This field shadows the fragment's opcionDevuelta, so a reset request never changes the
		 * login task's outcome.
		 */
		int opcionDevuelta = 0;

		public void setEmail(String email){
			this.email = email;
		}

		public String getEmail(){
			return email;
		}

		private boolean showProgressDialog = false;

		public void setShowProgressDialog(boolean showProgressDialog) {
			this.showProgressDialog = showProgressDialog;
		}

		public boolean isShowProgressDialog() {
			return showProgressDialog;
		}

		@Override
		protected String doInBackground(String... url) {

			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url[0]);
			String resultado="";

			try {

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("email", getEmail()));
				nameValuePairs.add(new BasicNameValuePair("idAdvertiser", advertiser));
				//Encoding POST data
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
				HttpResponse response = httpClient.execute(httpPost);
				resultado = EntityUtils.toString(response.getEntity());

				StatusLine statusLine = response.getStatusLine();
				// Both 200 and 201 count as success; every other status is outcome 2.
				if(statusLine.getStatusCode() == RESPONSE_OK || statusLine.getStatusCode() == RESPONSE_OK_PUUBLIX)
					opcionDevuelta = 1;
				else opcionDevuelta = 2;

			} catch (IOException e) {

			}

			return resultado;
		}

		/**
		 * The progress dialog is not cancelable, so it stays up until onPostExecute dismisses it.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if(showProgressDialog){
				progress = new ProgressDialog(getActivity());
				progress.setTitle(getActivity().getResources().getString(R.string.retrieving));
				progress.setMessage(getActivity().getResources().getString(R.string.procesando));
				progress.setCancelable(false);
				progress.show();
			}

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// progress is dismissed without a check, which relies on showProgressDialog being true
			// so that onPreExecute created the dialog.
			progress.dismiss();

			// After an IOException the outcome stays 0; the dialog closes and no toast is shown.
			switch (opcionDevuelta) {
			case 1:
				Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.success_retrieving), Toast.LENGTH_LONG).show();
				break;
			case 2:
				Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.error_retrieving), Toast.LENGTH_LONG).show();
			}

		}

	}
	
	
}
