/*
 * Shows a screen with five choices: normal registration, Facebook registration, normal login,
 * Facebook login and cancel. onCreate styles the buttons from the app configuration and loads a
 * Base64 logo from the default shared preferences. When the network is available, it also starts
 * GetSimpleApiKey, which stores a key under "X-API-KEY". Each Facebook button opens a new session
 * asking for the email permission. The result comes back through onActivityResult, which fetches
 * the user's profile and, based on isLogginFacebook, runs UserLoginTask,
 * UserRegisterFidelizacionTask or the RegisterSinglePush form. The tasks share this activity's
 * fields and preferences, store their outcome, and end either in MainActivity with task-clearing
 * flags or, after a login, in GetApiKey and closeActivityWithLogin.
 */
package net.bridario.core.v2.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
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
import net.bridario.core.v2.util.FontUtils;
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

public class PreRegisterActivity extends Activity implements View.OnClickListener
{
	static final int REGISTER_OK = 2;
	/**
	 * Hold the registration data copied by UserRegisterFidelizacionTask before it starts
	 * SharedDialog. onActivityResult reads them for request code 1 to persist the user once that
	 * dialog returns.
	 */
	private String nombreConst;
	private String apellidosConst;
	private String emailConst;
	private String passwordConst;
	/**
	 * Set from the registration result or from GetApiKey, and persisted under "id_device".
	 */
	private String idUserDevice;	
	/**
	 * Receives this activity's lifecycle and result calls so the Facebook session can finish
	 * opening and keep its state.
	 */
	private UiLifecycleHelper uiHelper;
	private Button btnRegisterNormal;
	private Button btnRegisterFacebook;
	private Button btnLoginNormal;
	private Button btnLoginFacebook;
	private Button btnCancel;
	
	private TextView textInfo;
	private TextView textApp;
	private ViewGroup mLayoutRootNode;
	private ImageView mImagenLogo;
	
	/**
	 * UserLoginTask maps these codes to opcionDEVuelta: 200 gives 1, 400 gives 2, 401 gives 3 and
	 * any other code gives 4.
	 */
	private int RESPONSE_OK = 200;
    private int RESPONSE_ERROR = 401;
    private int RESPONSE_MISSING_PARAMS = 400;
    
    /**
     * UserRegisterFidelizacionTask maps 200 to 1, 400 to 2, 401 to 3 and 500 to 4. Any other
     * status leaves 0, and onPostExecute then shows nothing.
     */
    private int RESPONSE_REG_OK = 200;
    private int RESPONSE_OK_PUUBLIX = 201;
    private int RESPONSE_REG_ERROR = 500;
    private int RESPONSE_REG_MISSING_PARAMS= 400;
    private int RESPONSE_USER_EXIST = 401;
    
    /**
     * The activity itself, assigned at construction, so it serves as a window-capable context for
     * the dialogs and toasts built in the tasks.
     */
    private Context mContext = this;
    /**
     * Holds the profile from the most recent Graph "me" request. onActivityResult sets it and
     * reads it in the same callback.
     */
    GraphUser userFacebookRegister;
    /**
     * Starts as the stored "X-API-KEY" value in setupWidgets, is replaced by GetSimpleApiKey or
     * GetApiKey, and is sent as a header only by UserLoginTask.
     */
    private String x_api_key;
    /**
     * Created by UserRegisterFidelizacionTask.onPreExecute and dismissed in its onPostExecute. The
     * field lives on the activity so both callbacks reach the same instance.
     */
    ProgressDialog progress;
    
    
    /**
     * Endpoint that UserLoginTask posts to when the Facebook login path runs.
     */
    private String url = "https://www.service.example/login/logindevice/format/json";
    /**
     * Read from the "id" preference in onCreate and sent as idAdvertiser by the login,
     * registration and GetApiKey tasks.
     */
    private String advertiser;
    /**
     * Chooses the branch in the Graph callback: true means log in with the Facebook account, false
     * means register it. The login branch resets it to false after reading it.
     */
    private boolean isLogginFacebook = false;
    /**
     * Filled from the "Vengo" extra. When it equals "Tienda", both close methods only finish this
     * screen instead of restarting MainActivity.
     */
    private String vengo_de ="";
    
    
    /**
     * Assigned in onCreate before setupWidgets runs, because setupWidgets reads the API key and
     * logo from it.
     */
    private SharedPreferences preferences;
    
    /**
	 * Indica si el registro se realiza de forma estándar: true cuando la configuración
	 * tiene como mucho 4 campos de registro (o no se puede leer), false cuando tiene más
	 * y el registro se realiza con el formulario de registro
	 */
	private boolean checkStandardRegister()
	{
	    // With the empty default, the JSONObject constructor throws, so the catch returns true and
	    // the screen uses the standard register path.
	    String jsonConfigFull = preferences.getString("fullNewJsonConfig", "");
	    try 
	    {       
	        JSONObject jsonFull = new JSONObject(jsonConfigFull);
	        // The result depends only on the length of "registrationField", and only when
	        // "categoriesNew" is present. For example, 4 fields give true and 5 give false. If
	        // "categoriesNew" is absent, the method falls through to true. If "registrationField"
	        // is absent, getJSONArray throws and the catch also returns true.
	        if (jsonFull.has("categoriesNew"))
	        {          
	            JSONArray jsonRegistrationFields = jsonFull.getJSONArray("registrationField");                       
	            if(jsonRegistrationFields.length()<=4)
	            {
	                return true;
	            }
	            else
	            {
	                return false;
	            }
	        }
	    } 
	    catch (Exception e) 
	    {
	        return true;
	    }                           
	    return true;
	}
	
	/**
	 * Passes every Facebook session state change from uiHelper to onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() 
	{
	    @Override
	    public void call(Session session, SessionState state, Exception exception) 
	    {
	        onSessionStateChange(session, state, exception);
	    }
	};
	
	@Override
	public void onBackPressed() 
	{
		// The back key follows the same path as the cancel button.
		closeActivityWithoutLogin();
	}
	
	/**
	 * Vibrates, finishes and applies the close animation. Unless the caller was "Tienda", it
	 * starts MainActivity with force_sync set. NEW_TASK together with CLEAR_TASK replaces the
	 * whole back stack instead of stacking MainActivity on top of an old copy.
	 */
	private void closeActivityWithoutLogin()
	{
    	Utils.vibrate(mContext);
    	this.finish();
    	// overridePendingTransition must follow finish so the given animations replace the default
    	// exit transition.
    	this.overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_open_exit);
    	if(vengo_de.equals("Tienda"))
    	{
    		
    	}else
    	{
    		Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("com.bridario.puublix2.extra.force_sync", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
    	}
    	
	}
	
	/**
	 * Has the same body as closeActivityWithoutLogin. GetApiKey calls it once a Facebook login has
	 * stored its key and device id.
	 */
	private void closeActivityWithLogin()
    {    	
		Utils.vibrate(mContext);
    	this.finish();
    	this.overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_open_exit);
    	
    	if(vengo_de.equals("Tienda"))
    	{
    		
    	}else
    	{
    		Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("com.bridario.puublix2.extra.force_sync", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
    	}    	    	
    }
	
	
	/**
	 * Finds the views and gives each button a StateListDrawable built from a normal and a pressed
	 * background. Configured main and hover colours serve the two normal buttons, the facebook and
	 * facebook_pressed colour resources serve the two Facebook buttons, and a single grey serves
	 * cancel. Each button gets its own drawable instance. The method then fills the title from the
	 * configuration, reads the stored API key, and decodes the logo.
	 */
	private void setupWidgets() 
	{
		GradientDrawable normalBackground = AppConfigUtils.createBorderedBackground(getApplicationContext(), AppConfigUtils.getConfiguration(getApplicationContext()).mainColorHEX, AppConfigUtils.getConfiguration(getApplicationContext()).mainColorHEX, 1, 2);
        GradientDrawable pressedBackground = AppConfigUtils.createBorderedBackground(getApplicationContext(), AppConfigUtils.getConfiguration(getApplicationContext()).hoverColorHEX, AppConfigUtils.getConfiguration(getApplicationContext()).hoverColorHEX, 1, 2);
        
        GradientDrawable normalBackgroundFacebook = AppConfigUtils.createBorderedBackground(getApplicationContext(), mContext.getResources().getString(R.color.facebook), mContext.getResources().getString(R.color.facebook), 1, 2);
        GradientDrawable pressedBackgroundFacebook = AppConfigUtils.createBorderedBackground(getApplicationContext(), mContext.getResources().getString(R.color.facebook_pressed), mContext.getResources().getString(R.color.facebook_pressed), 1, 2);
        
        GradientDrawable normalBackground2 = AppConfigUtils.createBorderedBackground(getApplicationContext(), AppConfigUtils.getConfiguration(getApplicationContext()).mainColorHEX, AppConfigUtils.getConfiguration(getApplicationContext()).mainColorHEX, 1, 2);
        GradientDrawable pressedBackground2 = AppConfigUtils.createBorderedBackground(getApplicationContext(), AppConfigUtils.getConfiguration(getApplicationContext()).hoverColorHEX, AppConfigUtils.getConfiguration(getApplicationContext()).hoverColorHEX, 1, 2);
        
        GradientDrawable normalBackgroundFacebook2 = AppConfigUtils.createBorderedBackground(getApplicationContext(), mContext.getResources().getString(R.color.facebook), mContext.getResources().getString(R.color.facebook), 1, 2);
        GradientDrawable pressedBackgroundFacebook2 = AppConfigUtils.createBorderedBackground(getApplicationContext(), mContext.getResources().getString(R.color.facebook_pressed), mContext.getResources().getString(R.color.facebook_pressed), 1, 2);
        
        GradientDrawable normalBackgroundCancel = AppConfigUtils.createBorderedBackground(mContext, "#DEDEDE", "#DEDEDE", 1, 2);
        // Both grey backgrounds use the same colour, so the cancel button shows no visual change
        // when pressed.
        GradientDrawable pressedBackgroundCancel = AppConfigUtils.createBorderedBackground(mContext, "#DEDEDE", "#DEDEDE", 1, 2);
        
        StateListDrawable trueStateDrawableRegNormal = AppConfigUtils.createStateDrawable(normalBackgroundCancel, pressedBackgroundCancel);
        StateListDrawable trueStateDrawable = AppConfigUtils.createStateDrawable(normalBackground, pressedBackground);
        StateListDrawable trueStateDrawableRegFacebook = AppConfigUtils.createStateDrawable(normalBackgroundFacebook,pressedBackgroundFacebook);
        
        StateListDrawable trueStateDrawable2 = AppConfigUtils.createStateDrawable(normalBackground2, pressedBackground2);
        StateListDrawable trueStateDrawableRegFacebook2 = AppConfigUtils.createStateDrawable(normalBackgroundFacebook2,pressedBackgroundFacebook2);
		
		btnRegisterNormal = (Button)findViewById(R.id.btnRegistroNormal);
		btnRegisterNormal.setOnClickListener(this);
		btnRegisterNormal.setBackgroundDrawable(trueStateDrawable);
		btnRegisterNormal.setTextColor(Color.parseColor("#FFFFFF"));
			
		btnRegisterFacebook = (Button)findViewById(R.id.btnRegistroFacebook);
		btnRegisterFacebook.setOnClickListener(this);
		btnRegisterFacebook.setBackgroundDrawable(trueStateDrawableRegFacebook);		
		btnRegisterFacebook.setTextColor(Color.parseColor("#FFFFFF"));	
				
		btnLoginNormal = (Button)findViewById(R.id.btnLoginNormal);
		btnLoginNormal.setOnClickListener(this);
		btnLoginNormal.setBackgroundDrawable(trueStateDrawable2);
		btnLoginNormal.setTextColor(Color.parseColor("#FFFFFF"));        
		
		btnLoginFacebook = (Button)findViewById(R.id.btnLoginFacebook);
		btnLoginFacebook.setOnClickListener(this);
		btnLoginFacebook.setBackgroundDrawable(trueStateDrawableRegFacebook2);
		btnLoginFacebook.setTextColor(Color.parseColor("#FFFFFF"));

		btnCancel = (Button)findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
		btnCancel.setBackgroundDrawable(trueStateDrawableRegNormal);
		btnCancel.setTextColor(Color.parseColor("#1A1A1A"));        
		
		textInfo = (TextView)findViewById(R.id.textInfo);
		textApp = (TextView)findViewById(R.id.textNameApp);
		
		 
		 textApp.setText(AppConfigUtils.getConfiguration(mContext).title);
		 mLayoutRootNode =  (ViewGroup) findViewById(R.id.home_rootNode);
		 // The stored key is loaded first, so a login that starts before GetSimpleApiKey returns
		 // still sends the last known value.
		 x_api_key = preferences.getString("X-API-KEY", "");
		 

		 mImagenLogo = (ImageView) findViewById(R.id.imgLogo);                          
         // Base64 string to Bitmap
         String logo = preferences.getString("ic_launcher", "");
         byte[] decodedString = Base64.decode(logo, Base64.DEFAULT);
         // If the stored text does not decode to an image, decodeByteArray returns null, and
         // setImageBitmap(null) leaves the logo view empty.
         Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0,decodedString.length);
      
         mImagenLogo.setImageBitmap(decodedByte);
              

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// The layout has to be set before setupWidgets can find its views.
		setContentView(R.layout.activity_pre_register);
		// Status bar colouring needs API 21. The main colour is converted to HSV, and its value
		// component is scaled by 0.8. For example, a colour with V=1.0 ends at V=0.8, giving a
		// status bar 20% darker than the toolbar colour.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            float[] hsv = new float[3];
            int color = Color.parseColor(AppConfigUtils.getConfiguration(getApplicationContext()).mainColorHEX);
            Color.colorToHSV(color, hsv);
            hsv[2] = hsv[2] * 0.8f; // value component
            color = Color.HSVToColor(hsv);
            getWindow().setStatusBarColor(color);
        }
        
        // Must run before setupWidgets, which reads preferences.
        preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		setupWidgets();
		
		// Created in onCreate so the later lifecycle forwards and onActivityResult have a helper
		// to call.
		uiHelper = new UiLifecycleHelper(this, callback);
	    uiHelper.onCreate(savedInstanceState);

	    try 
	    {
	    	// With no extras bundle, getExtras() returns null. The resulting exception is caught
	    	// and vengo_de keeps its empty default.
	    	vengo_de = getIntent().getExtras().getString("Vengo");
	    	
		} catch (Exception e) 
		{
			
		}
	    
	    advertiser = preferences.getString("id", "");
	    // The API key request runs only with a connection. Without one, x_api_key keeps the stored
	    // value read in setupWidgets.
	    if(Utils.networkAvailable(getApplicationContext()))
		{
	    	try 
		    {	    		
				GetSimpleApiKey get = new GetSimpleApiKey();
		 		get.setShowProgressDialog(true);
		 		get.execute(new String[] {"https://www.service.example/api/login/getapikey"});
			} 
		    catch (Exception e) 
		    {
				
			}	    	
		}
	   
	    
	    // Interface types 1, 2, 4, 7 and 9 apply Roboto Regular to the whole layout tree, and type
	    // 3 applies Roboto Light. Any other value keeps the layout's own fonts.
	    int tipoInterfaz = AppConfigUtils.getConfiguration(mContext).tipoInterfaz;
	     switch (tipoInterfaz) 
	     {	                             
           case 1:            	    		   
           case 2:                   
           case 4:           
        	   FontUtils.applyTypeface(mContext, mLayoutRootNode, FontUtils.FontFace.ROBOTO_REGULAR, true ,false);
       		   break;
           case 3:
        	   FontUtils.applyTypeface(mContext, mLayoutRootNode, FontUtils.FontFace.ROBOTO_LIGHT, true ,false);               	   
        	   break;
           case 7:
        	   FontUtils.applyTypeface(mContext, mLayoutRootNode, FontUtils.FontFace.ROBOTO_REGULAR, true ,false);
           		break;
           case 9:
        	   FontUtils.applyTypeface(mContext, mLayoutRootNode, FontUtils.FontFace.ROBOTO_REGULAR, true ,false);
        		   break;
	    }   
	}
	
	/**
	 * Shows a non-cancelable, untitled dialog with a transparent window background and the
	 * registered_dialog layout. Its OK button, styled with the configured main, hover and
	 * foreground colours, closes it and restarts MainActivity on a fresh task.
	 */
	public void alertarAlUsuario()
	{
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);	        
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setContentView(R.layout.registered_dialog);
		dialog.setCancelable(false);
		dialog.setOwnerActivity(this);
		dialog.show();                
		// Width and height are applied after show(), by copying the live window attributes and
		// changing only the size, so the dialog spans the screen width and wraps its content
		// vertically.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Window window = dialog.getWindow(); 
		lp.copyFrom(window.getAttributes());        
		
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;  
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);
		
		StateListDrawable trueStateDrawable = 
  		AppConfigUtils.createStateDrawable(AppConfigUtils.createBorderedBackground(getApplicationContext(), AppConfigUtils.getConfiguration(getApplicationContext()).mainColorHEX, AppConfigUtils.getConfiguration(getApplicationContext()).foregroundHEX), 
  		AppConfigUtils.createBorderedBackground(getApplicationContext(), AppConfigUtils.getConfiguration(getApplicationContext()).hoverColorHEX, AppConfigUtils.getConfiguration(getApplicationContext()).foregroundHEX));

		Button btnOK = (Button) dialog.findViewById(R.id.btnOK); 	        
		btnOK.setBackgroundDrawable(trueStateDrawable);
		btnOK.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).foregroundHEX));
		btnOK.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// cancel() is used because the dialog was made non-cancelable, which blocks only
				// back-key and outside-touch dismissal.
				dialog.cancel();
				
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.putExtra("com.bridario.puublix2.extra.force_sync", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
			}
		});
	}
	
	
	private void onSessionStateChange(Session session, SessionState state, Exception exception) 
	{
	    if (state.isOpened()) 
	    {
			
	    } else if (state.isClosed()) 
	    {
	    	
	    }
	}		

	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    // Passing the result to uiHelper lets a pending Facebook session open complete before the
	    // profile request below reads Session.getActiveSession().
	    super.onActivityResult(requestCode, resultCode, data);
	    uiHelper.onActivityResult(requestCode, resultCode, data);
	    // Request code 1 is the SharedDialog started by UserRegisterFidelizacionTask when points
	    // were awarded. Whatever its resultCode, the registration data saved in the *Const fields
	    // is persisted, the user is marked registered, logged in and Facebook-logged, and
	    // MainActivity restarts on a clean task.
	    if(requestCode == 1)
	    {
	    	SharedPreferences.Editor editor = preferences.edit();
			editor.putString("password", passwordConst);
			editor.putString("id_device", idUserDevice);
			editor.putBoolean("is_user_registered", true);
			editor.putBoolean("is_user_logged", true);
			editor.putBoolean("user_logged_fb", true);
			editor.putString("usuarioRegistro", nombreConst);
			editor.putString("apellidoRegistro", apellidosConst);
			editor.putString("emailRegistro", emailConst);
			editor.putString("xid", RalnevanSDK.getXidKey(mContext));
			editor.putString("idRegistro", advertiser);
			editor.putString("udid", Utils.getUDID(mContext));
			SharedPreferencesCompat.apply(editor);
			
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
	        intent.putExtra("com.bridario.puublix2.extra.force_sync", true);
	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	        startActivity(intent);
        }
	    else
	    {
	  
	    	Session.getActiveSession();
	    	// Every other result, including the return from the Facebook login screen, triggers a
	    	// "me" request on the active session. The callback runs on the main thread, where it
	    	// can start tasks, activities and toasts directly.
	    	Request request = Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() 
			{
				
				@Override
				public void onCompleted(GraphUser user, Response response) 
				{
					// A null user, for example after a failed or cancelled login, leaves the
					// screen unchanged.
					if(user != null)
					{
						try 
						{
							
							userFacebookRegister = user;
							if(isLogginFacebook)
							{
								isLogginFacebook = false;
								String verified;
								// "verified" is compared as the text "true". An unverified account
								// only gets the facebook_verified toast, on all three paths.
								verified = userFacebookRegister.getProperty("verified").toString();
								if(verified.equals("true"))
								{
									// The Facebook email serves as the user name and the Facebook
									// id as the password, which matches what the registration
									// branch sends for the same account.
									UserLoginTask login = new UserLoginTask();
									login.setUser(userFacebookRegister.getProperty("email").toString());
									login.setPassword(userFacebookRegister.getId());
						    		login.execute(url);
								}
								else
								{
									Toast.makeText(mContext, mContext.getResources().getString(R.string.facebook_verified), Toast.LENGTH_SHORT).show();
								}
								
							}
							else
							{
							
								// Configurations with at most 4 registration fields register
								// directly through the server. Larger ones open
								// RegisterSinglePush, prefilled with the profile and flagged as
								// Facebook.
								if(checkStandardRegister())
					    		{
									String verified;
									verified = userFacebookRegister.getProperty("verified").toString();
									if(verified.equals("true"))
									{
										UserRegisterFidelizacionTask fidela = new UserRegisterFidelizacionTask();
										fidela.setShowProgressDialog(true);
										fidela.setNombre(userFacebookRegister.getFirstName());
								        fidela.setApellidos(userFacebookRegister.getLastName());
								        fidela.setEmail(userFacebookRegister.getProperty("email").toString());
								        fidela.setPassword(userFacebookRegister.getId());
								        fidela.execute(new String[] {"https://www.service.example/login/regdevice"});  									
									}
									else
									{
										Toast.makeText(mContext, mContext.getResources().getString(R.string.facebook_verified), Toast.LENGTH_SHORT).show();
									}									               	                                                
					    		}
					    		else
					    		{
					    			String verified;
									verified = userFacebookRegister.getProperty("verified").toString();
									if(verified.equals("true"))
									{
										Intent intent = new Intent(mContext,RegisterSinglePush.class);
					                	intent.putExtra("usuarioRegistro", userFacebookRegister.getFirstName());
					                	intent.putExtra("apellidoRegistro", userFacebookRegister.getLastName());
					                	intent.putExtra("password", userFacebookRegister.getId());
					                	intent.putExtra("Facebook", true);
					                	intent.putExtra("Sexo", userFacebookRegister.getProperty("gender").toString());
					                	intent.putExtra("emailRegistro",userFacebookRegister.getProperty("email").toString());
					                	startActivity(intent);
									}
									else
									{
										Toast.makeText(mContext, mContext.getResources().getString(R.string.facebook_verified), Toast.LENGTH_SHORT).show();
									}									                                       
					    			
					    		}
							}
	                  
	                 }
	                 catch(Exception e) 
	                 {
			            
	                 }
					}
				}
			});
			
			// Only these profile fields are requested. The callback reads verified, email, gender,
			// the names and the id from them.
			Bundle params = new Bundle();
		    params.putString("fields", "id,first_name,last_name,email,gender,verified");
		    request.setParameters(params);
		    request.executeAsync();

	    }
	    
	    
	}

	@Override
	public void onResume() 
	{
	    super.onResume();
	    
	    // Replays the current state of an already opened or closed session, since its callback may
	    // not fire again after a resume.
	    Session session = Session.getActiveSession();
	    if (session != null && (session.isOpened() || session.isClosed())) 
	    {
	        onSessionStateChange(session, session.getState(), null);
	    }
	   
	    // The remaining lifecycle overrides each call super first and then the matching uiHelper
	    // method, as the Facebook helper requires.
	    uiHelper.onResume();
	}

	@Override
	public void onPause() 
	{
	    super.onPause();
	    uiHelper.onPause();
	}


	@Override
	public void onDestroy() 
	{
	    super.onDestroy();
	    uiHelper.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
	    super.onSaveInstanceState(outState);
	    uiHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(View view) 
	{
		if (view == btnRegisterNormal)
		{			
			// Opens the registration form with the same force_sync extra that MainActivity
			// receives elsewhere.
			Intent i = new Intent(this,RegisterSinglePush.class);
			i.putExtra("com.bridario.puublix2.extra.force_sync", true);
		    startActivity(i);
		     
		} 
		else if(view == btnRegisterFacebook)
		{
			// Marks this session open as a registration, so the Graph callback in onActivityResult
			// takes the register branch.
			isLogginFacebook = false;
						
			Session session = Session.getActiveSession();
	        if (session.isOpened()) 
	        {
	            // Closing an open session and clearing its token makes the next open ask the user
	            // to sign in again, instead of reusing the previous account.
	            session.closeAndClearTokenInformation();
	        }
	        session = new Session.Builder(getApplicationContext()).build();
	        Session.setActiveSession(session);
	        // The open request has no callback of its own. The login result reaches
	        // onActivityResult, where uiHelper finishes the session and the else branch fetches
	        // the profile.
	        Session.OpenRequest openRequest = new Session.OpenRequest(this);
	        openRequest.setPermissions(Arrays.asList("email"));
	        openRequest.setCallback(null);
	        session.openForRead(openRequest);
			
		}
		else if (view == btnLoginNormal)
		{		    
			Intent loginActivity = new Intent(this,LoginActivity.class);
			startActivity(loginActivity);
		} 
		else if(view == btnLoginFacebook)
		{	
				// Same session reset as the register button, but the flag sends the Graph callback
				// to UserLoginTask.
				isLogginFacebook = true;
				
				Session session = Session.getActiveSession();
		        if (session.isOpened()) 
		        {
		            session.closeAndClearTokenInformation();
		        }
		        session = new Session.Builder(getApplicationContext()).build();
		        Session.setActiveSession(session);
		        Session.OpenRequest openRequest = new Session.OpenRequest(this);
		        openRequest.setPermissions(Arrays.asList("email"));
		        openRequest.setCallback(null);
		        session.openForRead(openRequest);
			
		}
		else if(view == btnCancel)
		{
			closeActivityWithoutLogin();
		}
	}

	/**
	 * Realiza el login en el sistema mediante los parámetros introducidos en el login
	 *
	 */
	class UserLoginTask extends AsyncTask<String, String, String> 
	{
		
		private String user;
		private String password;
		/**
		 * Written in doInBackground and read in onPostExecute. AsyncTask makes the background
		 * write visible to the main-thread callback.
		 */
		private int opcionDEVuelta = 0;  
		
		private UserLoginTask() 
		{
		}
		
		@Override
		protected String doInBackground(String... url) 
		{
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(url[0]);
			// Sends the key held at execution time, which is either the stored one or the one
			// GetSimpleApiKey already fetched.
			post.addHeader("X-API-KEY", x_api_key);
			String json = "";
			
			try 
			{
				if(Utils.networkAvailable(mContext))
		    	{
					// The argument 2 is only the initial capacity. Six form fields are added, and
					// they are URL-encoded as UTF-8.
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					nameValuePairs.add(new BasicNameValuePair("email", getUser()));
					nameValuePairs.add(new BasicNameValuePair("password", getPassword()));
					nameValuePairs.add(new BasicNameValuePair("idAdvertiser",advertiser));
					nameValuePairs.add(new BasicNameValuePair("XID", RalnevanSDK.getXidKey(mContext)));
					// Sends the stored "pref_registration_arn" value, or an empty string when none
					// is stored.
					nameValuePairs.add(new BasicNameValuePair("arn", preferences.getString("pref_registration_arn","")));												
					nameValuePairs.add(new BasicNameValuePair("platform","Android"));
					post.setEntity(new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8));
			
					HttpResponse restLogin = client.execute(post);
					json = EntityUtils.toString(restLogin.getEntity());
	                StatusLine responseLogin = restLogin.getStatusLine();                  
	                if (responseLogin.getStatusCode() == RESPONSE_OK) 
	                {
	                    opcionDEVuelta = 1;
	                } 
	                else if(responseLogin.getStatusCode() == RESPONSE_MISSING_PARAMS)
	                {
	                    opcionDEVuelta = 2;
	                }
	                else if(responseLogin.getStatusCode() == RESPONSE_ERROR)
	                {
	                    opcionDEVuelta = 3;
	                }
	                else
	                {
	                    opcionDEVuelta = 4;
	                }
		    	}
		    	else
		    	{
		    		opcionDEVuelta = 5;
		    		// With no network, the message itself becomes the result, and the default
		    		// branch of onPostExecute shows it as a toast.
		    		json = "No dispone de conexión a internet";
		    	}               			
			} 
			catch (IOException e) 
			{

			}			

			return json;

		}

		@Override
		protected void onPreExecute() 
		{		
			super.onPreExecute();
		}
		
		
		@Override
		protected void onPostExecute(String str) 
		{
			super.onPostExecute(str);
			SharedPreferences.Editor editor = preferences.edit();			
			
			switch (opcionDEVuelta) 
			{
			    // The response must contain every key read below. getString throws on a missing
			    // one, which skips both storing and GetApiKey, so the user sees nothing. Only
			    // name, surname, email and idAdvertiser are kept.
			    case 1:
			    	try
			        {
			            JSONObject json = new JSONObject(str);
			            String name = json.getString("name");
			            String surname = json.getString("surname");
			            String email = json.getString("email");
			            json.getString("phone_number");
			            json.getString("cp");
			            json.getString("locality");
			            String idAdvertiser = json.getString("idAdvertiser");
			            json.getString("address");
			            json.getString("city");
			            json.getString("country");
			            json.getString("dni");
			           
			            editor = preferences.edit();
			            editor.putString("emailRegistro", email);
			            editor.putString("password", password);
			            editor.putString("usuarioRegistro", name);
			            editor.putString("apellidoRegistro", surname);
			            editor.putString("idRegistro", idAdvertiser);            
			            editor.putBoolean("is_user_logged", true);
			            editor.putBoolean("user_logged_fb", true);                                                           
			            // The login is recorded before the key is fetched. GetApiKey then adds the
			            // key and device id and closes the screen.
			            SharedPreferencesCompat.apply(editor);
			                   
			            // The same credentials that just logged in are used to fetch the per-user
			            // API key.
			            GetApiKey get = new GetApiKey();
			            get.setNombre(name);
			            get.setUser(getUser());
			            get.setPassword(getPassword());
			            get.execute(new String[] {"https://www.service.example/login/getapikey"}); 			            
			        } 
			        catch (Exception e) 
			        {
					
			        }
			        break;
			    // 0 means the request threw an I/O error before a status was read.
			    case 0:
			    	Toast.makeText(mContext, R.string.error_interno, Toast.LENGTH_SHORT).show();
			    	break;
			    // Clears the stored email and password and marks the user logged out. It then
			    // shows the body with its double quotes removed and Java escapes undone, so a body
			    // of "\"Invalid\"" displays as Invalid.
			    case 4:
			    	editor = preferences.edit();
		            editor.putString("emailRegistro", "");
		            editor.putString("password","");
		            editor.putBoolean("is_user_logged", false);
		            SharedPreferencesCompat.apply(editor);
		            Toast.makeText(mContext, StringEscapeUtils.unescapeJava(str.replace("\"","").trim()), Toast.LENGTH_SHORT).show();
			    	break;
			    // Covers 2, 3 and 5. It clears credentials like case 4, but decodes the text as
			    // HTML twice before undoing Java escapes. For example, "&amp;amp;" becomes "&amp;"
			    // after the first pass and "&" after the second.
			    default:
			    	editor = preferences.edit();
		            editor.putString("emailRegistro", "");
		            editor.putString("password","");
		            editor.putBoolean("is_user_logged", false);
		            SharedPreferencesCompat.apply(editor);
			    	Toast.makeText(mContext, StringEscapeUtils.unescapeJava(Html.fromHtml(Html.fromHtml(str.replace("\"","").trim()).toString()).toString()), Toast.LENGTH_SHORT).show();
			    	break;
           }

		}

		public String getUser() 
		{
			return user;
		}

		public void setUser(String user) 
		{
			this.user = user;
		}

		public String getPassword() 
		{
			return password;
		}

		public void setPassword(String password) 
		{
			this.password = password;
		}

	}
	
	/**
	 * Registers a Facebook account directly with the server. It posts the profile plus device
	 * identifiers, then either shows SharedDialog when points were granted or stores the user and
	 * restarts MainActivity.
	 */
	public class UserRegisterFidelizacionTask extends AsyncTask<String, String, String> 
	{
		
		private String nombre;
		private String apellidos;
		private String email;
		private String password;
		/**
		 * 0 is the default, left by an I/O error or by a status other than 200, 400, 401 or 500.
		 * onPostExecute has no case for it, so nothing is shown.
		 */
		private int opcionDEVuelta = 0;
		private boolean showProgressDialog = false;

		@Override
		protected String doInBackground(String... url) 
		{
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(url[0]);
			String json = "";			
			
			try 
			{				
					// XID is sent only when a "ralnevan" preference is stored. Otherwise an empty
					// string goes in its place.
					String ralnevanKey = "";
					if(!preferences.getString("ralnevan","").equals(""))
					{
						ralnevanKey = RalnevanSDK.getXidKey(mContext);
					}					
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);					
					nameValuePairs.add(new BasicNameValuePair("idAdvertiser",advertiser));
					nameValuePairs.add(new BasicNameValuePair("XID", ralnevanKey));
					nameValuePairs.add(new BasicNameValuePair("platform","Android"));
					// "facebook" set to 1 and the Facebook id as password mark this as a social
					// registration. Unlike UserLoginTask, this request carries no X-API-KEY
					// header.
					nameValuePairs.add(new BasicNameValuePair("facebook","1"));
					nameValuePairs.add(new BasicNameValuePair("udid",Utils.getUDID(mContext)));					
					nameValuePairs.add(new BasicNameValuePair("name", getNombre()));
					nameValuePairs.add(new BasicNameValuePair("surname", getApellidos()));
					nameValuePairs.add(new BasicNameValuePair("email", getEmail()));				
					nameValuePairs.add(new BasicNameValuePair("password", getPassword()));
					nameValuePairs.add(new BasicNameValuePair("arn", preferences.getString("pref_registration_arn","")));				
					post.setEntity(new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8));
			
					HttpResponse restLogin = client.execute(post);
					json = EntityUtils.toString(restLogin.getEntity());
	                StatusLine responseLogin = restLogin.getStatusLine();                  
	                if (responseLogin.getStatusCode() == RESPONSE_REG_OK) 
	                {
	                    opcionDEVuelta = 1;
	                    
	                } 
	                else if(responseLogin.getStatusCode() == RESPONSE_REG_MISSING_PARAMS)
	                {
	                    opcionDEVuelta = 2;		                    
	                }
	                else if (responseLogin.getStatusCode() == RESPONSE_USER_EXIST) 
	                {
	                    opcionDEVuelta = 3;	                    
	                } 	                
	                else if (responseLogin.getStatusCode() == RESPONSE_REG_ERROR) 
	                {
	                    opcionDEVuelta = 4;	                   
	                }
			} 
			catch (IOException e) 
			{
				
			}

			return json;

		}

		@Override
		protected void onPreExecute() 
		{		
			super.onPreExecute();
			// The dialog appears only when the caller enabled it. onActivityResult's register
			// branch enables it before execute.
			if(showProgressDialog)
			{
				progress = new ProgressDialog(mContext);
		        progress.setTitle(mContext.getResources().getString(R.string.procesando));
		        progress.setMessage(mContext.getResources().getString(R.string.enviando_));
		        progress.setCancelable(false);
		        progress.show();
			}
		}
		
		
		@Override
		protected void onPostExecute(String str) 
		{
			super.onPostExecute(str);
			
			// The progress dialog is dismissed before any outcome is handled, so the toasts and
			// the activities started below are not covered by it.
			progress.dismiss();
			
			switch (opcionDEVuelta) 
			{
			case 1:
				try 
				{
					// The user data sits under "result". A missing "result", idUserDevice, points
					// or pointsAdded throws JSONException, which skips every action in this case.
					JSONObject jObject = new JSONObject(str);
					JSONObject json = jObject.getJSONObject("result");
					idUserDevice = json.getString("idUserDevice");
					String points = json.getString("points");
					boolean pointsAdded = json.getBoolean("pointsAdded");
					
					// Copied into the activity fields because the SharedDialog path persists them
					// later in onActivityResult, after this task has finished.
					nombreConst = getNombre();
					apellidosConst =getApellidos();						
					emailConst = getEmail();						
					passwordConst  = getPassword();
					
					// Request code 1 links this dialog to the branch in onActivityResult that
					// completes the registration once it returns.
					if(pointsAdded && !idUserDevice.equals(""))
					{
						Intent dialog = new Intent(mContext,SharedDialog.class);
						dialog.putExtra("Points", points);
						startActivityForResult(dialog, 1);
					}
					else
					{
						// Stores the same data as the request-1 path in onActivityResult, but does
						// not set is_user_logged or user_logged_fb.
						SharedPreferences.Editor editor = preferences.edit();
	            		editor.putString("password", getPassword());
	            		editor.putString("id_device", idUserDevice);	
	            		editor.putBoolean("is_user_registered", true);
	            		editor.putString("usuarioRegistro", getNombre());
	                    editor.putString("apellidoRegistro", getApellidos());
	                    editor.putString("emailRegistro", getEmail());
	                    editor.putString("xid", RalnevanSDK.getXidKey(mContext));
	                    editor.putString("idRegistro", advertiser);
	                    editor.putString("udid",  Utils.getUDID(mContext));	                    
	                    SharedPreferencesCompat.apply(editor);
	                    
	                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
	                    intent.putExtra("com.bridario.puublix2.extra.force_sync", true);
	                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	                    startActivity(intent);
					}		                                                
			            
					
				} catch (JSONException e) 
				{
					
				}								
				break;
			case 2:	
				Toast.makeText(mContext, mContext.getResources().getString(R.string.parametros), Toast.LENGTH_SHORT).show();
				break;
			case 3:				
				Toast.makeText(mContext, mContext.getResources().getString(R.string.user_exist), Toast.LENGTH_SHORT).show();
				break;
			case 4:	
				Toast.makeText(mContext, R.string.error_interno, Toast.LENGTH_SHORT).show();			   
				break;
			
			}

		}
		public String getNombre() 
		{
			return nombre;
		}

		public void setNombre(String nombre) 
		{
			this.nombre = nombre;
		}

		public String getApellidos() 
		{
			return apellidos;
		}

		public void setApellidos(String apellidos) 
		{
			this.apellidos = apellidos;
		}

		public String getEmail() 
		{
			return email;
		}

		public void setEmail(String email) 
		{
			this.email = email;
		}

		public String getPassword() 
		{
			return password;
		}

		public void setPassword(String password) 
		{
			this.password = password;
		}
		
		public boolean isShowProgressDialog() {
			return showProgressDialog;
		}

		public void setShowProgressDialog(boolean showProgressDialog) {
			this.showProgressDialog = showProgressDialog;
		}

	}

	/**
	 * Fetches an app-level API key for the configured advertiser with a fixed header value.
	 * onPostExecute stores the key in both x_api_key and the "X-API-KEY" preference.
	 */
	public class GetSimpleApiKey extends AsyncTask<String, String, String> 
	{
		
		/**
		 * 1 for status 200 and 2 for any other status. An I/O error leaves 0, and onPostExecute
		 * then does nothing.
		 */
		int opcionDEVuelta = 0;  
		private boolean showProgressDialog = false;		
		
		@Override
		protected String doInBackground(String... url) 
		{			
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(url[0]);
			String json = "";
			post.addHeader("X-API-KEY", "YOUR_API_KEY");
			try 
			{
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				// The advertiser id comes from the app configuration, not from the "id" preference
				// used by the other tasks.
				nameValuePairs.add(new BasicNameValuePair("idAdvertiser", String.valueOf(AppConfigUtils.getConfiguration(mContext).idAdvertiser)));			
				post.setEntity(new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8));
				HttpResponse resLogin = client.execute(post);
				json = EntityUtils.toString(resLogin.getEntity());		
                StatusLine responseLogin = resLogin.getStatusLine();
                if (responseLogin.getStatusCode() == 200) {
                    opcionDEVuelta = 1;
                    
                } else {
                    opcionDEVuelta = 2;

                }				
			} 
			catch (IOException e) 
			{
			
			}			
			
			return json;

		}

		@Override
		protected void onPreExecute() 
		{
			
			super.onPreExecute();
						
		}
		
		
		@Override
		protected void onPostExecute(String str) 
		{
			super.onPostExecute(str);
			
			// doInBackground initialises its result to an empty string, so str reaches the switch
			// even after a failure. Only case 1 has an effect.
			if(str != null)
			{				
				switch (opcionDEVuelta) 
				{
		            case 1:	    
		            	try 
	                    {	                    	
	                    	JSONObject json = new JSONObject(str);
	                        x_api_key = json.getString("key");
	                                                       
	                    } 
	                    catch (JSONException e) 
	                    {
	                        
	                    }
		            	// The write runs even when parsing failed. x_api_key then still holds its
		            	// previous value, and that value is stored again.
		            	SharedPreferences.Editor editor = preferences.edit();
			            editor.putString("X-API-KEY", x_api_key);                   			                        
	                    SharedPreferencesCompat.apply(editor);       
				}
			}

		}

		public boolean isShowProgressDialog() 
		{
			return showProgressDialog;
		}

		public void setShowProgressDialog(boolean showProgressDialog) 
		{
			this.showProgressDialog = showProgressDialog;
		}

	}
	
	/**
	 * Fetches the per-user API key after a successful Facebook login, using the same email and
	 * password. It stores the key, the device id and the registered flag, then welcomes the user
	 * and closes the screen.
	 */
	public class GetApiKey extends AsyncTask<String, String, String> 
    {
        /**
         * Set by UserLoginTask before execute. nombre is used only in the welcome toast, while
         * user and password form the request.
         */
        String nombre, user, password;
        /**
         * 1 for status 200 and 2 for any other status. An I/O error leaves 0, so neither a toast
         * nor closing happens.
         */
        int opcionDEVuelta = 0;

        @Override
        protected String doInBackground(String... url) 
        {
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(url[0]);
            String json = "";
            try 
            {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                
                nameValuePairs.add(new BasicNameValuePair("email", getUser()));
                nameValuePairs.add(new BasicNameValuePair("password", getPassword()));
                // No X-API-KEY header is sent here. The credentials and advertiser id alone
                // identify the request.
                nameValuePairs.add(new BasicNameValuePair("idAdvertiser", advertiser));

                post.setEntity(new UrlEncodedFormEntity(nameValuePairs,	HTTP.UTF_8));
                HttpResponse resLogin = client.execute(post);
                json = EntityUtils.toString(resLogin.getEntity());
                StatusLine responseLogin = resLogin.getStatusLine();
                if (responseLogin.getStatusCode() == 200) 
                {
                    opcionDEVuelta = 1;
                 
                } 
                else 
                {
                    opcionDEVuelta = 2;
                }                    

            } 
            catch (IOException e) 
            {
                
            }

            return json;

        }

        @Override
        protected void onPreExecute() 
        {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String str) 
        {
            super.onPostExecute(str);            
            switch (opcionDEVuelta) 
            {
            case 1:
                try 
                {
                    // A missing "key" or "idUserDevice" throws before the later assignments run.
                    // The stored values then keep whatever the fields already held.
                    JSONObject json = new JSONObject(str);
                    x_api_key = json.getString("key");
                    idUserDevice = json.getString("idUserDevice");
                        
                } 
                catch (JSONException e) 
                {
                        
                }
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("X-API-KEY", x_api_key);
                editor.putString("id_device", idUserDevice);
                editor.putBoolean("is_user_registered", true);
                SharedPreferencesCompat.apply(editor);
            
                Toast.makeText(mContext, "Bienvenido " + getNombre(), Toast.LENGTH_SHORT).show();                                           
                // Finishes this screen and, unless it was opened from "Tienda", restarts
                // MainActivity on a clean task.
                closeActivityWithLogin();
                break;
            case 2:
                // Shown when the key request returns any status other than 200. The login data
                // already stored by UserLoginTask is left in place.
                Toast.makeText(mContext, mContext.getResources().getString(R.string.error_getting_api_key), Toast.LENGTH_SHORT).show();
                  break;
            }

        }

        public String getNombre() 
        {
            return nombre;
        }

        public void setNombre(String nombre)
        {
            this.nombre = nombre;
        }

        public String getUser() 
        {
            return user;
        }

        public void setUser(String user) 
        {
            this.user = user;
        }

        public String getPassword() 
        {
            return password;
        }

        public void setPassword(String password) 
        {
            this.password = password;
        }

    }
	
	
}
