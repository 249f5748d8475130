/*
 * Runs the login screen: it checks that both fields are filled, posts the credentials with the
 * advertiser id, an XID value and a registration arn to the login endpoint, and sends the stored
 * API key as a header. On success it saves the user profile in the default shared preferences and
 * starts GetApiKey, which fetches a per-user key and then moves on to the shop or the main screen.
 * At creation it also fetches a simple API key for the configured email, and a forgotten-password
 * dialog starts its own POST. The tasks share the activity's fields (credentials, advertiser,
 * x_api_key, the single progress dialog and the outcome code), so preferences must be loaded
 * before any of them runs.
 */
package net.bridario.core.v2.ui;

import android.annotation.SuppressLint;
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
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnevan.sdk.api.RalnevanSDK;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.bridario.core.v1.commons.util.SharedPreferencesCompat;
import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.ui.shop.PrincipalActivityShop;
import net.bridario.core.v2.util.FontUtils;
import net.bridario.core.v2.util.FontUtils.FontFace;
import net.bridario.demoja5291id4767.R;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfigUtils;

/**
 * Implements OnClickListener so the login and cancel buttons share one onClick, which tells them
 * apart by view identity.
 */
public class LoginActivity extends Activity implements View.OnClickListener {
    /**
     * Loaded in onCreate from is_user_registered, which GetApiKey sets to true after a successful
     * key fetch.
     */
    private boolean isUserRegistered;

    /**
     * Default shared preferences, assigned in onCreate before setupWidgets; every task reads from
     * it or writes to it.
     */
    private SharedPreferences preferences;

    /**
     * Set when the activity is constructed, so it is always this activity; the forgot-password
     * listener casts it back to LoginActivity.
     */
    private Context mContext = this;
    static final int REGISTER_OK = 2;
    private EditText mNombreUsuarioView;
    private EditText mPassWordView;
    private Button btnLogin;
    private Button btnCancel;
    private ImageView barBackIcon;
    private TextView textApp;
    private TextView textOlvidada;
    private String nombreUsuario;
    private String password;
    private String advertiser;

    /**
     * Status codes UserLoginTask compares against: 200 maps to outcome 1, 400 to 2, 401 to 3 and
     * any other code to 4.
     */
    private int RESPONSE_OK = 200;         //Login Correcto
    private int RESPONSE_ERROR = 401;
    private int RESPONSE_MISSING_PARAMS = 400; // Faltan parametros (API Error)
    private int RESPONSE_OK_PUUBLIX = 201;
    private String idUserDevice;
    /**
     * Login endpoint passed to UserLoginTask as params[0].
     */
    private String url = "https://backend.example/login/logindevice/format/json";

    /**
     * Login outcome written by UserLoginTask in the background and read in its onPostExecute: 0
     * initial, 1 success, 2 missing params, 3 bad credentials, 4 other status, 5 no network or IO
     * failure.
     */
    private int opcionDevuelta = 0;
    /**
     * Reset to true on every login click, then cleared by any empty field.
     */
    private boolean allOk = true;
    private TextView mTitleView;
    private ViewGroup mLayoutRootNode;
    private RelativeLayout layoutBar;
    /**
     * Filled from the Vengo extra in onCreate and left as "" when the intent has no extras.
     */
    private String vengo_de = "";
    /**
     * When this holds a non-empty value, a successful login opens the shop instead of the main
     * screen.
     */
    private String vengo_de2 = ""; // Para poder volver a comprar en el shop.
    private ImageView mImagenLogo;
    /**
     * Starts as the saved X-API-KEY preference and is overwritten by GetSimpleApiKey or GetApiKey;
     * UserLoginTask sends whatever value it holds when its request is built.
     */
    private String x_api_key;
    /**
     * One dialog shared by all tasks: UserLoginTask and ForgetPassword create it in onPreExecute,
     * and the onPostExecute methods dismiss it.
     */
    ProgressDialog progress;

    /**
     * Opens ForgetDialog, and when the user accepts a valid email while the device is online,
     * starts ForgetPassword with that email.
     */
    View.OnClickListener forgetWs = new View.OnClickListener() {
        @SuppressWarnings("deprecation")
        @Override
        public void onClick(View v) {
            final ForgetDialog.OnEmailAcceptedListener listener = new ForgetDialog.OnEmailAcceptedListener() {
                @Override
                public void onEmailAccepted(Boolean isCorrect, String email) {
                    // An email marked incorrect closes the flow with no request.
                    if (isCorrect) {
                        // With no network nothing is sent and the user gets no message.
                        if (Utils.networkAvailable(getApplicationContext())) {

                            try {
                                ForgetPassword task = new ForgetPassword();
                                task.setShowProgressDialog(true);
                                task.setEmail(email);
                                String[] urls = new String[]{"https://backend.example/login/changepassword"};
                                task.execute(urls);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            };
            Dialog d = ForgetDialog.createDialog((LoginActivity) mContext, listener);
            // A transparent window background lets the dialog's own layout shape show without the
            // default frame.
            d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            d.show();
        }
    };

    /**
     * Called only after GetApiKey succeeds: it vibrates, finishes this screen with a close
     * animation, then opens the next screen.
     */
    private void closeActivityWithLogin() {
        Utils.vibrate(mContext);
        finish();
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_open_exit);
        // TextUtils.isEmpty covers both "" and null, so a missing Vengo2 extra routes to the main
        // screen.
        if (!TextUtils.isEmpty(vengo_de2)) {
            Intent intentCM = new Intent(this, PrincipalActivityShop.class);
            intentCM.putExtra("Vengo", "Login");
            AppConfigUtils.startActivityWithTransition(this, intentCM);
        } else {
            //Main Activity no-shop
            Intent i = new Intent(this, MainActivity.class);
            // Asks the main screen to sync, and the clear-task flags make it the root of a fresh
            // task, so Back cannot return to login.
            i.putExtra("com.bridario.puublix2.extra.force_sync", true);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        }

    }

    /**
     * Leaves without logging in, by finishing and opening PreRegisterActivity.
     */
    private void closeActivityWithoutLogin() {
        finish();
        Intent i = new Intent(this, PreRegisterActivity.class);
        startActivity(i);
    }

    /**
     * Builds the button backgrounds from the app configuration, binds the views and listeners, and
     * loads the saved API key and logo; it reads preferences, so onCreate must assign that field
     * first.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private void setupWidgets() {
        // Background drawables for various buttons.
        GradientDrawable btnMainBg = AppConfigUtils.createBorderedBackground(getApplicationContext(),
                AppConfigUtils.getConfiguration(getApplicationContext()).mainColorHEX,
                AppConfigUtils.getConfiguration(getApplicationContext()).foregroundHEX);
        // Same as the main background but in the hover color, used as the button's second state.
        GradientDrawable btnDarkerMainBg = AppConfigUtils.createBorderedBackground(getApplicationContext(),
                AppConfigUtils.getConfiguration(getApplicationContext()).hoverColorHEX,
                AppConfigUtils.getConfiguration(getApplicationContext()).foregroundHEX);
        // The cancel button's normal and hover backgrounds are built with the same colors and
        // sizes, so its look does not change between states.
        GradientDrawable btnCancelBg = AppConfigUtils.createBorderedBackground(mContext, "#DEDEDE", "#808080", 1, 2);
        GradientDrawable btnCancelBgHover = AppConfigUtils.createBorderedBackground(mContext, "#DEDEDE", "#808080", 1, 2);

        // Combines each pair of backgrounds into one state-based drawable for the button.
        StateListDrawable btnCancelColorBg = AppConfigUtils.createStateDrawable(btnCancelBg, btnCancelBgHover);
        StateListDrawable btnMainColorBg = AppConfigUtils.createStateDrawable(btnMainBg, btnDarkerMainBg);


        mNombreUsuarioView = (EditText) findViewById(R.id.editTextNombreUsuario);
        mPassWordView = (EditText) findViewById(R.id.editTextPassword);

        btnLogin = (Button) findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(this);
        btnLogin.setBackgroundDrawable(btnMainColorBg);
        btnLogin.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getApplicationContext()).foregroundHEX));

        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);
        btnCancel.setBackgroundDrawable(btnCancelColorBg);

        textApp = (TextView) findViewById(R.id.textNameApp);
        textApp.setText(AppConfigUtils.getConfiguration(mContext).title);

        textOlvidada = (TextView) findViewById(R.id.textOlvidada);
        textOlvidada.setOnClickListener(forgetWs);

        // Configuración de la fuente
        mLayoutRootNode = (ViewGroup) findViewById(R.id.home_rootNode);

        // Defaults to "" when no key has been saved yet; GetSimpleApiKey may replace it once its
        // request finishes.
        x_api_key = preferences.getString("X-API-KEY", "");

        mImagenLogo = (ImageView) findViewById(R.id.imgLogo);

        // The logo is kept in preferences under ic_launcher as Base64-encoded image bytes and is
        // decoded into a Bitmap here.
        byte[] b = Base64.decode(preferences.getString("ic_launcher", ""), Base64.DEFAULT);
        Bitmap bmp = BitmapFactory.decodeByteArray(b, 0, b.length);
        mImagenLogo.setImageBitmap(bmp);

    }

    /**
     * Back does not return to the previous screen; it goes to PreRegisterActivity like Cancel.
     */
    @Override
    public void onBackPressed() {
        closeActivityWithoutLogin();
    }

    /**
     * Login validates the fields and picks a path to UserLoginTask; Cancel or the bar back icon
     * leaves without logging in.
     */
    @Override
    public void onClick(View v) {
        // Generic message shown when one or both fields are empty.
        String ok = "Rellene todos los parámetros";
        if (v == btnLogin) {
            allOk = true;
            // Both fields are checked before either result is used, so both hints turn red when
            // both fields are empty.
            if (TextUtils.isEmpty(mNombreUsuarioView.getText().toString())) {
                mNombreUsuarioView.setHintTextColor(getResources().getColor(R.color.redHint));
                allOk = false;
            }

            if (TextUtils.isEmpty(mPassWordView.getText().toString())) {
                mPassWordView.setHintTextColor(getResources().getColor(R.color.redHint));
                allOk = false;
            }

            if (allOk) {
                nombreUsuario = mNombreUsuarioView.getText().toString();
                password = mPassWordView.getText().toString();
                // If the ralnevan preference is empty, login starts at once. If it is set, a
                // non-empty xid preference is required: for example, ralnevan "a" with xid ""
                // shows error_no_xid and sends nothing.
                String ok2 = preferences.getString("ralnevan", "");
                if (preferences.getString("ralnevan", "").equals("")) {
                    UserLoginTask task = new UserLoginTask();
                    task.setShowProgressDialog(true);
                    String[] urls = new String[]{url};
                    task.execute(urls);
                } else if (preferences.getString("xid", "") != null && !preferences.getString("xid", "").equals("")) {

                    UserLoginTask task = new UserLoginTask();
                    task.setShowProgressDialog(true);
                    String[] urls = new String[]{url};
                    task.execute(urls);
                } else {
                    Toast.makeText(mContext, R.string.error_no_xid, Toast.LENGTH_LONG).show();

                }

            } else {
                Toast.makeText(mContext, ok, Toast.LENGTH_SHORT).show();
            }
        } else if (v == btnCancel || v == barBackIcon) {
            closeActivityWithoutLogin();
        }
    }

    /**
     * The order matters: set the layout, color the status bar, load preferences, bind the widgets,
     * read the extras, then request the simple API key.
     */
    @SuppressLint({"NewApi", "CutPasteId"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // On Lollipop and later the status bar takes the main color with its HSV value scaled by
        // 0.8; for example, a value of 1.0 becomes 0.8, a darker shade of the same hue.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            float[] hsv = new float[3];
            Color.colorToHSV(Color.parseColor(AppConfigUtils.getConfiguration(getApplicationContext()).mainColorHEX), hsv);
            hsv[2] *= 0.8f;
            int color = Color.HSVToColor(hsv);
            window.setStatusBarColor(color);
        }

        // Must come before setupWidgets, which reads the saved key and logo from preferences.
        preferences = PreferenceManager.getDefaultSharedPreferences(this.mContext);

        setupWidgets();
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        isUserRegistered = this.preferences.getBoolean("is_user_registered", false);
        // getExtras() returns null when the intent has no extras, and the resulting exception is
        // caught, so both fields keep "". An extra that is absent from a present bundle gives
        // null.
        try {
            vengo_de = getIntent().getExtras().getString("Vengo");
            vengo_de2 = getIntent().getExtras().getString("Vengo2");
        } catch (Exception ex) {
        }
        // Advertiser id sent with the login, key and forgot-password requests.
        advertiser = preferences.getString("id", "");
        // Offline, no key is requested and x_api_key stays at the saved value. The progress flag
        // is stored, but GetSimpleApiKey's onPreExecute shows no dialog.
        if (Utils.networkAvailable(getApplicationContext())) {//Insertar consultar Key
            try {
                GetSimpleApiKey task = new GetSimpleApiKey();
                task.setShowProgressDialog(true);
                String url = "https://backend.example/api/login/getapikey";
                String[] urls = new String[]{url};
                task.execute(urls);
            } catch (Exception ignored) {
            }
        }

        // Fuente según el tipo de interfaz
        switch (AppConfigUtils.getConfiguration(mContext).tipoInterfaz) {
            // Interface types 1, 2, 4, 7 and 9 get Roboto Regular and type 3 gets Roboto Light;
            // any other value leaves the layout's fonts as they are.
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

    /**
     * First step of login: posts the credentials and turns the HTTP status into opcionDevuelta,
     * which onPostExecute reads to pick a branch.
     */
    class UserLoginTask extends AsyncTask<String, String, String> {

        private boolean showProgressDialog = false;

        private UserLoginTask() {
        }

        @Override
        protected String doInBackground(String... params) {

            HttpClient httpclient = new DefaultHttpClient();

            HttpPost httppost = new HttpPost(params[0]);
            // The header carries x_api_key as it is when the task runs, possibly "" if no key has
            // been loaded yet.
            httppost.addHeader("X-API-KEY", x_api_key);
            httppost.removeHeaders("pragma");
            String response = "";
            try {
                // Checked again on the worker thread; the returned message with outcome 5 reaches
                // the default branch of onPostExecute and is shown as a toast.
                if (!Utils.networkAvailable(mContext)) {
                    opcionDevuelta = 5;
                    return "No dispone de conexión a internet";
                }

                // XID is taken from the SDK only when the ralnevan preference is non-empty;
                // otherwise the empty string is sent.
                String ralnevan = preferences.getString("ralnevan", "");

                if (!ralnevan.equals("")) {
                    ralnevan = RalnevanSDK.getXidKey(mContext);
                }

                // The capacity of 2 is only an initial size; the list grows to hold all six
                // fields.
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("email", nombreUsuario));
                nameValuePairs.add(new BasicNameValuePair("password", password));
                nameValuePairs.add(new BasicNameValuePair("idAdvertiser", advertiser));
                nameValuePairs.add(new BasicNameValuePair("XID", ralnevan));
                nameValuePairs.add(new BasicNameValuePair("arn", preferences.getString(
                        "pref_registration_arn", "")));
                nameValuePairs.add(new BasicNameValuePair("platform",
                        "Android"));

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                HttpResponse response_aux = httpclient.execute(httppost);

                // The body is read for every status, so error bodies are also available to show to
                // the user.
                response = EntityUtils.toString(response_aux.getEntity());
                StatusLine statusLine = response_aux.getStatusLine();

                if (statusLine.getStatusCode() == RESPONSE_OK) {
                    opcionDevuelta = 1;
                } else if (statusLine.getStatusCode() == RESPONSE_MISSING_PARAMS) {
                    opcionDevuelta = 2;
                } else if (statusLine.getStatusCode() == RESPONSE_ERROR) {
                    opcionDevuelta = 3;
                } else {
                    opcionDevuelta = 4;
                }

            } catch (ClientProtocolException e1) {
                opcionDevuelta = 5;
                response = "No dispone de conexión a internet";
            } catch (IOException e1) {
                e1.printStackTrace();
                opcionDevuelta = 5;
                response = "No dispone de conexión a internet";
            }

            return response;
        }

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        /**
         * Runs on the UI thread, dismisses the dialog from onPreExecute, then acts on
         * opcionDevuelta.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            SharedPreferences.Editor editor = preferences.edit();
            progress.dismiss();
            if (result != null) {
                switch (opcionDevuelta) {
                    /*0 = Inicial, 1 = Login Correcto, 2 = Faltan Parametros, 3 = Error email y/o password*/
                    case 1:

                        try {

                            // Every field is read before anything is stored, so if any key is
                            // missing, the JSONException is caught and nothing is saved and
                            // nothing moves on; only the dismissed dialog shows the attempt ended.
                            JSONObject jsonObject = new JSONObject(result);

                            idUserDevice = jsonObject.getString("idUserDevice");
                            String name = jsonObject.getString("name");
                            String surname = jsonObject.getString("surname");
                            String email = jsonObject.getString("email");
                            String phone_number = jsonObject.getString("phone_number");
                            String cp = jsonObject.getString("cp");
                            String locality = jsonObject.getString("locality");
                            String idAdvertiser = jsonObject.getString("idAdvertiser");

                            String address = jsonObject.getString("address");
                            String city = jsonObject.getString("city");
                            String country = jsonObject.getString("country");
                            String dni = jsonObject.getString("dni");

                            // Saves the profile and marks the user as logged in, not through the
                            // social login path.
                            editor.putString("emailRegistro", email);
                            editor.putString("password", password);
                            editor.putString("usuarioRegistro", name);
                            editor.putString("apellidoRegistro", surname);
                            editor.putString("idRegistro", idAdvertiser);
                            editor.putBoolean("is_user_logged", true);
                            editor.putBoolean("user_logged_fb", false);
                            editor.putString("id_device", idUserDevice);
                            SharedPreferencesCompat.apply(editor);

                            String xid = RalnevanSDK.getXidKey(mContext);
                            String udid = Utils.getUDID(getApplicationContext());

                            // Second step: GetApiKey sends the same credentials for a user key and
                            // gets the first name for its greeting.
                            GetApiKey taskApiKey = new GetApiKey();
                            taskApiKey.setNombre(name);
                            taskApiKey.setShowProgressDialog(true);
                            String url = "https://backend.example/login/getapikey";
                            String[] urls = new String[]{url};
                            taskApiKey.execute(urls);

                        } catch (Exception ignored) {

                        }

                        break;
                    // Unexpected status: clears the stored login and shows the body with quotes
                    // stripped and Java escapes decoded; for example, "\"Bad\\tvalue\"" is shown
                    // as Bad, a tab, then value.
                    case 4:
                        editor = preferences.edit();
                        editor.putString("emailRegistro", "");
                        editor.putString("password", "");
                        editor.putBoolean("is_user_logged", false);
                        SharedPreferencesCompat.apply(editor);
                        result = result.replace("\"", "").trim();
                        Toast.makeText(mContext, StringEscapeUtils.unescapeJava(result), Toast.LENGTH_SHORT).show();
                        break;
                    // Covers outcomes 2, 3 and 5. HTML entities are decoded twice to undo double
                    // escaping; for example, &amp;lt; becomes &lt; and then <.
                    default:
                        editor = preferences.edit();
                        editor.putString("emailRegistro", "");
                        editor.putString("password", "");
                        editor.putBoolean("is_user_logged", false);
                        SharedPreferencesCompat.apply(editor);
                        result = Html.fromHtml(Html.fromHtml(result.replace("\"", "").trim()).toString()).toString();
                        Toast.makeText(mContext, StringEscapeUtils.unescapeJava(result   ), Toast.LENGTH_SHORT).show();

                        break;
                }
            }
        }

        /**
         * The dialog is created only when the flag is set; every caller here sets it to true.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (showProgressDialog) {
                progress = new ProgressDialog(mContext);
                progress.setTitle(mContext.getResources().getString(R.string.check_login));
                progress.setMessage(mContext.getResources().getString(R.string.checking));

                progress.show();
            }
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }
    }

    /**
     * Fetches a key tied to the app's configured email, not to the user, so requests made before
     * login carry a key.
     */
    public class GetSimpleApiKey extends AsyncTask<String, String, String> {
        int opcionDEVuelta = 0;
        private boolean showProgressDialog = false;


        @Override
        protected String doInBackground(String... params) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(params[0]);
            String response = "";
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                // String.valueOf turns a null configured email into the text "null" rather than
                // failing.
                nameValuePairs.add(new BasicNameValuePair("email", String.valueOf(AppConfigUtils.getConfiguration(mContext).email)));

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                HttpResponse response_aux = httpclient.execute(httppost);
                response = EntityUtils.toString(response_aux.getEntity());
                StatusLine statusLine = response_aux.getStatusLine();
                // Status 200 gives outcome 1 and any other status gives 2. An IOException leaves 0
                // and an empty body, so onPostExecute changes nothing.
                if (statusLine.getStatusCode() == 200) {//Todo Correcto
                    opcionDEVuelta = 1;
                } else {
                    opcionDEVuelta = 2;
                }


            } catch (IOException e1) {

            }

            return response;
        }


        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        /**
         * On outcome 1 it parses "key". If parsing fails, x_api_key keeps its earlier value and
         * that value is still written back to preferences.
         */
        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            if (result != null) {
                switch (opcionDEVuelta) {
                    case 1:
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            x_api_key = jsonObject.getString("key");
                        } catch (JSONException ignored) {
                        }
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("X-API-KEY", x_api_key);
                        SharedPreferencesCompat.apply(editor);
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }
    }

    /**
     * Fetches the per-user key after a successful login and carries the first name for the welcome
     * message.
     */
    public class GetApiKey extends AsyncTask<String, String, String> {
        String nombre;
        int opcionDEVuelta = 0;
        private boolean showProgressDialog = false;

        public String getNombre() {
            return nombre;
        }

        public void setNombre(String nombre) {
            this.nombre = nombre;
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(params[0]);
            String response = "";


            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                // Sends the same email, password and advertiser fields as the login request,
                // without the XID or arn.
                nameValuePairs.add(new BasicNameValuePair("email", nombreUsuario));
                nameValuePairs.add(new BasicNameValuePair("password", password));
                nameValuePairs.add(new BasicNameValuePair("idAdvertiser", advertiser));

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                HttpResponse response_aux = httpclient.execute(httppost);
                response = EntityUtils.toString(response_aux.getEntity());
                StatusLine statusLine = response_aux.getStatusLine();
                if (statusLine.getStatusCode() == 200) {//Todo Correcto
                    opcionDEVuelta = 1;
                } else {
                    opcionDEVuelta = 2;
                }


            } catch (IOException e1) {

            }

            return response;
        }

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        /**
         * Dismisses the shared dialog, then on status 200 saves the key, marks the user as
         * registered, greets them and leaves through closeActivityWithLogin.
         */
        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            progress.dismiss();
            if (result != null) {
                switch (opcionDEVuelta) {
                    case 1:
                        try {

                            JSONObject jsonObject = new JSONObject(result);
                            x_api_key = jsonObject.getString("key");

                        } catch (JSONException ignored) {

                        }
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("X-API-KEY", x_api_key);
                        editor.putBoolean("is_user_registered", true);
                        SharedPreferencesCompat.apply(editor);
                        Toast.makeText(mContext, "Bienvenido " + getNombre(), Toast.LENGTH_SHORT).show();
                        closeActivityWithLogin();

                        break;
                    // Any non-200 status shows an error and keeps the user on this screen; an IO
                    // failure leaves outcome 0 and shows nothing.
                    case 2:
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.error_getting_api_key), Toast.LENGTH_SHORT).show();

                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }
    }

    /**
     * Asks the backend to change the password of the given email for this advertiser and reports
     * the outcome in a toast.
     */
    public class ForgetPassword extends AsyncTask<String, String, String> {
        String email;
        private boolean showProgressDialog = false;
        /**
         * Shadows the activity's opcionDevuelta, so a password request does not disturb the login
         * outcome.
         */
        int opcionDevuelta = 0;

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }


        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        @Override
        protected String doInBackground(String... params) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(params[0]);
            String response = "";


            try {

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("email", getEmail()));
                nameValuePairs.add(new BasicNameValuePair("idAdvertiser", advertiser));

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                HttpResponse response_aux = httpclient.execute(httppost);
                response = EntityUtils.toString(response_aux.getEntity());
                StatusLine statusLine = response_aux.getStatusLine();
                // Both 200 and 201 count as success; any other status counts as failure.
                if (statusLine.getStatusCode() == 200 || statusLine.getStatusCode() == 201) {//Todo Correcto
                    opcionDevuelta = 1;
                } else {

                    opcionDevuelta = 2;
                }


            } catch (IOException e1) {
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progress.dismiss();
            if (result != null) {
                switch (opcionDevuelta) {
                    case 1: {

                        Toast.makeText(mContext, mContext.getResources().getString(R.string.success_retrieving), Toast.LENGTH_LONG).show();
                        break;
                    }
                    case 2: {
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.error_retrieving), Toast.LENGTH_LONG).show();
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        /**
         * The dialog cannot be cancelled, so it stays until onPostExecute dismisses it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (showProgressDialog) {
                progress = new ProgressDialog(mContext);
                progress.setTitle(mContext.getResources().getString(R.string.retrieving));
                progress.setMessage(mContext.getResources().getString(R.string.procesando));
                progress.setCancelable(false);
                progress.show();
            }
        }
    }
}
