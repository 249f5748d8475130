/*
 * Shows a tablet login form, checks that both fields are filled, and posts the credentials to a
 * login endpoint on a background task. On creation it also fetches a general API key, and it
 * stores that key in default shared preferences under "X-API-KEY". A successful login stores the
 * user's profile fields in preferences and then starts a second task that fetches a user-specific
 * API key and device id. Only when that second task succeeds does the fragment hand control back
 * to the tablet activity. A separate dialog path posts an email to a password-change endpoint. The
 * network tasks share the fragment's progress dialog, credential fields and preferences.
 */
package net.bridario.core.v2.tablet.fragments;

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
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import net.bridario.core.v2.tablet.MainActivityTablet;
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
 * This fragment provides a simple form for the user to enter his email and
 * password that will be used to perform user authentication.
 */
public class LoginTabletFragment extends Fragment implements
        View.OnClickListener {

    private Context mContext = getActivity();
    /**
     * Advertiser id read from the "id" preference in onCreateView. The login, user API-key and
     * forgot-password requests send it as "idAdvertiser". It is an empty string when the
     * preference is unset.
     */
    private String advertiser;
    /**
     * Set by GetApiKey from the "idUserDevice" response field, then stored as "id_device".
     */
    private String idUserDevice;
    /**
     * Shared by the tasks: whichever onPreExecute ran last owns it. The login, forgot-password and
     * user API-key tasks dismiss it in onPostExecute, but only while the fragment is still added.
     */
    ProgressDialog progress;
    private SharedPreferences preferences;
    /**
     * Snapshot of the "is_user_registered" preference, taken in onCreateView.
     */
    private boolean isUserRegistered;
    private ViewGroup mLayoutRootNode;
    private TextView mTitleView, textOlvidada;
    private TextView mTitleTextView;
    /**
     * Copied from the fields when a valid login click happens, then read off the UI thread by
     * UserLoginTask and GetApiKey. Because both tasks read them, the second request carries the
     * same credentials as the first.
     */
    private String nombreUsuario, password;
    private EditText mNombreUsuarioView, mPassWordView;
    private RelativeLayout layoutBar;
    private TextView txtLoginIcon;
    private Button btnLogin, btnCancel;
    /**
     * Loaded from preferences in setupWidgets and sent as a header by UserLoginTask.
     * GetSimpleApiKey and GetApiKey overwrite it when they parse a key.
     */
    private String x_api_key;
    /**
     * 200 means success for every task. 201 also counts as success, but only in ForgetPassword.
     * 400 and 401 let UserLoginTask tell login failures apart.
     */
    private int RESPONSE_OK = 200, RESPONSE_ERROR = 401, RESPONSE_MISSING_PARAMS = 400, RESPONSE_OK_PUUBLIX = 201;
    private String url = "https://www.backend.example/login/logindevice/format/json";
    /**
     * Outcome code for UserLoginTask. It is written on the background thread and read in
     * onPostExecute: 1 = 200, 2 = 400, 3 = 401, 4 = other status or IOException, 5 = no network.
     * ForgetPassword declares its own field with this name, which hides this one.
     */
    private int opcionDevuelta = 0;
    /**
     * Reset to true on every login click, so an earlier failed check does not block a later one.
     */
    private boolean allOk = true;
    /**
     * Stays "" only if getArguments() throws. A bundle that lacks the key gives null instead.
     */
    private String vengo_de = "";
    private String vengo_de2 = "";
    private DrawerArrowDrawable drawerArrowDrawable;
    private RelativeLayout mHeadBar;
    private ImageView barBackIcon, imageView;
    static final int REGISTER_OK = 2;

    /**
     * Reached only after GetApiKey has stored the user key. It switches the host to its main
     * fragment and then asks it to re-check the login state. The casts assume the host activity is
     * MainActivityTablet.
     */
    private void closeActivityWithLogin() {
        ((MainActivityTablet) getActivity()).setAndGoToMainFragment();
        ((MainActivityTablet) getActivity()).checkLogin();
    }

    private void closeActivityWithoutLogin() {
    }


    /**
     * In portrait, turns drawer_indicator into a drawer arrow tinted with the foreground colour,
     * keeps it in step with the drawer's slide, and toggles the drawer on tap. In landscape it
     * hides the indicator. It must run after setupWidgets has assigned imageView.
     */
    private void setHeadBar() {
        if (isAdded() && ((MainActivityTablet) getActivity()) != null) {
            if (UtilTablet.getOrientacionPantalla(getActivity()) == Configuration.ORIENTATION_PORTRAIT) {
                drawerArrowDrawable = new DrawerArrowDrawable(getActivity().getResources());
                drawerArrowDrawable.setStrokeColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));
                imageView.setImageDrawable(drawerArrowDrawable);
                try {
                    ((MainActivityTablet) getActivity()).getDrawer().setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                        private float offset;
                        private boolean flipped;

                        @Override
                        public void onDrawerSlide(final View drawerView, final float slideOffset) {
                            offset = slideOffset;

                            // Sometimes slideOffset ends up so close to but not quite 1 or 0.
                            if (slideOffset >= .995) {
                                flipped = true;
                                drawerArrowDrawable.setFlip(flipped);
                            } else if (slideOffset <= .005) {
                                flipped = false;
                                drawerArrowDrawable.setFlip(flipped);
                            }
                            drawerArrowDrawable.setParameter(offset);
                        }
                    });
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Closes the start-edge drawer if any part of it is visible, and opens
                            // it otherwise.
                            if (((MainActivityTablet) getActivity()).getDrawer().isDrawerVisible(GravityCompat.START)) {
                                ((MainActivityTablet) getActivity()).getDrawer().closeDrawer(GravityCompat.START);
                            } else {
                                ((MainActivityTablet) getActivity()).getDrawer().openDrawer(GravityCompat.START);
                            }
                        }
                    });
                } catch (NullPointerException e) {

                }
            } else {
                imageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds the views and styles them with the configured colours. It needs preferences to be
     * assigned first, because it reads the stored API key, which is why onCreateView sets
     * preferences before calling it.
     */
    private void setupWidgets(View v) {

        mHeadBar = (RelativeLayout) v.findViewById(R.id.headBar);
        mHeadBar.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));
        GradientDrawable normalDrawable = AppConfigUtils.createBorderedBackground(getActivity(), AppConfigUtils.getConfiguration(getActivity()).mainColorHEX, AppConfigUtils.getConfiguration(getActivity()).foregroundHEX);
        GradientDrawable pressedDrawable = AppConfigUtils.createBorderedBackground(getActivity(), AppConfigUtils.getConfiguration(getActivity()).hoverColorHEX, AppConfigUtils.getConfiguration(getActivity()).foregroundHEX);
        AppConfigUtils.createStateDrawable(AppConfigUtils.createBorderedBackground(getActivity(), "#DEDEDE", "#808080", 1.0f, 2.0f), AppConfigUtils.createBorderedBackground(getActivity(), "#DEDEDE", "#808080", 1.0f, 2.0f));

        // The button shows a background bordered in the foreground colour: the main colour when
        // idle and the hover colour when pressed.
        StateListDrawable stateDrawable = AppConfigUtils.createStateDrawable(normalDrawable, pressedDrawable);


        mNombreUsuarioView = (EditText) v.findViewById(R.id.editTextNombreUsuario);
        mPassWordView = (EditText) v.findViewById(R.id.editTextPassword);

        btnLogin = (Button) v.findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(this);

        btnLogin.setBackgroundDrawable(stateDrawable);
        btnLogin.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));
        // texto Olvidada
        textOlvidada = (TextView) v.findViewById(R.id.textOlvidada);
        textOlvidada.setOnClickListener(forgetWs);
        mLayoutRootNode = (ViewGroup) v.findViewById(R.id.home_rootNode);
        txtLoginIcon = (TextView) v.findViewById(R.id.txtInicioSesionIcon);
        txtLoginIcon.setTypeface(AppConfigUtils.getCategoriesFont(getActivity()));
        txtLoginIcon.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));
        // Empty when no key has been stored. The GetSimpleApiKey started later in onCreateView may
        // replace it before the user logs in.
        x_api_key = preferences.getString("X-API-KEY", "");
        imageView = (ImageView) v.findViewById(R.id.drawer_indicator);
        mTitleTextView = (TextView) v.findViewById(R.id.titleScreen);
        mTitleTextView.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));
        mTitleTextView.setTypeface(AppConfigUtils.getRobotoBoldFont(getActivity()));
        // The title text is set only in portrait; landscape keeps the layout's own text.
        if (UtilTablet.getOrientacionPantalla(getActivity()) == Configuration.ORIENTATION_PORTRAIT) {
            mTitleTextView.setText(getActivity().getString(R.string.REGISTER_LOGIN_NORMAL));
        }
        // Runs after imageView is bound, because setHeadBar dereferences it.
        if (isAdded()) {
            setHeadBar();
        }
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {

        // Both fields are checked separately, so when both are empty both hints turn red in a
        // single click.
        if (v == btnLogin) {

            allOk = true;
            if (TextUtils.isEmpty(mNombreUsuarioView.getText().toString())) {
                mNombreUsuarioView.setHintTextColor(getResources().getColor(R.color.redHint));
                allOk = false;
            }
            if (TextUtils.isEmpty(mPassWordView.getText().toString())) {
                mPassWordView.setHintTextColor(getResources().getColor(R.color.redHint));
                allOk = false;
            }
            // Se comprueban campos vacíos
            if (allOk) {
                nombreUsuario = mNombreUsuarioView.getText().toString();
                password = mPassWordView.getText().toString();
                // Creamos el usuario con los datos rellenados y ejecutamos tarea asincrona
                // Comprobamos parametros Ralnevan
                if (!preferences.getString("ralnevan", "").equals("")) {
                    if ((!preferences.getString("xid", "").equals("")) && (preferences.getString("xid", "") != null)) {
                        UserLoginTask task = new UserLoginTask();
                        task.setShowProgressDialog(true);
                        // The login endpoint reaches doInBackground as uri[0].
                        String[] params = {url};
                        task.execute(params);
                    } else {
                        Toast.makeText(getActivity(), R.string.error_no_xid, Toast.LENGTH_LONG).show();
                    }
                } else {
                    UserLoginTask task = new UserLoginTask();
                    task.setShowProgressDialog(true);
                    String[] params = {url};
                    task.execute(params);
                }
            } else {
                Toast.makeText(getActivity(), "Rellene todos los parámetros", Toast.LENGTH_SHORT).show();
            }
        }
        if ((v == barBackIcon) || (v == btnCancel)) {
            closeActivityWithoutLogin();
        }
    }

    // Oyentes de botón
    View.OnClickListener forgetWs = new View.OnClickListener() {

        @Override
        public void onClick(View p) {
            // When the dialog reports an accepted email and a network is available, starts
            // ForgetPassword with that email. Without a network, nothing is sent and nothing is
            // shown.
            ForgetDialog.OnEmailAcceptedListener oee = new ForgetDialog.OnEmailAcceptedListener() {

                @Override
                public void onEmailAccepted(Boolean value, String email) {
                    if (value) {
                        if (Utils.networkAvailable(getActivity())) {
                            try {
                                ForgetPassword forget = new ForgetPassword();
                                forget.setShowProgressDialog(true);
                                forget.setEmail(email);
                                String[] params = {"https://www.backend.example/login/changepassword"};
                                forget.execute(params);
                            } catch (Exception exc) {
                            }
                        }
                    }
                }

            };
            // Lanzamos dialog activity
            Dialog d = ForgetDialog.createDialog((MainActivityTablet) getActivity(), oee);
            // A transparent window background means only the dialog's own layout is drawn.
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            d.show();
        }

    };


    /**
     * Posts the email and the advertiser id. Status 200 or 201 shows a success toast; any other
     * status, or an IOException, shows an error toast.
     */
    public class ForgetPassword extends AsyncTask<String, String, String> {

        String email;
        private boolean showProgressDialog = false;
        int opcionDevuelta = 0;

        @Override
        protected String doInBackground(String... uri) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(uri[0]);
            HttpResponse response;
            String responseString = "";
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("email", this.getEmail()));
                nameValuePairs.add(new BasicNameValuePair("idAdvertiser", advertiser));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
                response = httpclient.execute(httppost);
                responseString = EntityUtils.toString(response.getEntity());
                StatusLine statusLine = response.getStatusLine();
                if ((statusLine.getStatusCode() == RESPONSE_OK) || (statusLine.getStatusCode() == RESPONSE_OK_PUUBLIX)) {
                    opcionDevuelta = 1;
                    return responseString;
                } else {
                    opcionDevuelta = 2;
                    return responseString;
                }
            } catch (IOException e) {
                // On an IOException the result is still "", which is not null, so onPostExecute
                // still shows the error toast.
                opcionDevuelta = 2;
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if ((progress != null) && isAdded()) {
                progress.dismiss();
            }
            // The isAdded check keeps getActivity() from being null when the toast is built after
            // the fragment has been removed.
            if (result != null && isAdded()) {
                switch (opcionDevuelta) {
                    case 1:
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.success_retrieving), Toast.LENGTH_LONG).show();
                        break;
                    case 2:
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.error_retrieving), Toast.LENGTH_LONG).show();
                        break;
                    default:
                        break;
                }
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (showProgressDialog) {
                progress = new ProgressDialog(getActivity());
                progress.setIcon(getActivity().getResources().getDrawable(R.drawable.ic_launcher_app));
                progress.setTitle(getActivity().getResources().getString(R.string.retrieving));
                progress.setMessage(getActivity().getResources().getString(R.string.procesando));
                progress.show();
            }
        }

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
    }

    /**
     * Posts the credentials, advertiser id, SDK XID, stored "arn" and platform. It then maps the
     * HTTP status to opcionDevuelta for onPostExecute.
     */
    class UserLoginTask extends AsyncTask<String, String, String> {

        private boolean showProgressDialog = false;

        private UserLoginTask() {
        }

        @Override
        protected String doInBackground(String... uri) {

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(uri[0]);
            // Sends the key value held at the time the task runs, which may be empty if no key has
            // been fetched yet.
            httppost.addHeader("X-API-KEY", x_api_key);
            HttpResponse response;
            String responseString = "";
            try {
                // Network availability is checked on the background thread. When offline, code 5
                // and a fixed message reach the default branch of onPostExecute.
                if (Utils.networkAvailable(getActivity())) {
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                    nameValuePairs.add(new BasicNameValuePair("email", nombreUsuario));
                    nameValuePairs.add(new BasicNameValuePair("password", password));
                    nameValuePairs.add(new BasicNameValuePair("idAdvertiser", advertiser));
                    String ralnevan_id = RalnevanSDK.getXidKey(getActivity());
                    nameValuePairs.add(new BasicNameValuePair("XID", ralnevan_id));
                    // Sent as an empty string when "pref_registration_arn" has never been stored.
                    nameValuePairs.add(new BasicNameValuePair("arn", preferences.getString("pref_registration_arn", "")));
                    nameValuePairs.add(new BasicNameValuePair("platform", "Android"));
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
                    response = httpclient.execute(httppost);
                    responseString = EntityUtils.toString(response.getEntity());
                    StatusLine statusLine = response.getStatusLine();
                    // For example, a 401 sets 3 and a 500 sets 4. Every status path returns the
                    // body so onPostExecute can show it.
                    if (statusLine.getStatusCode() == RESPONSE_OK) {
                        opcionDevuelta = 1;
                    } else if (statusLine.getStatusCode() == RESPONSE_MISSING_PARAMS) {
                        opcionDevuelta = 2;
                        return responseString;
                    } else if (statusLine.getStatusCode() == RESPONSE_ERROR) {
                        opcionDevuelta = 3;
                    } else {
                        opcionDevuelta = 4;
                    }
                    return responseString;
                } else {
                    opcionDevuelta = 5;
                    return "No dispone de conexión a internet";
                }
            } catch (IOException e) {
                opcionDevuelta = 4;
                responseString = "Error de conexión";
            } finally {
                // Runs on every path, including the early returns, so the client's connections are
                // released.
                httpclient.getConnectionManager().shutdown();
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            SharedPreferences.Editor editor = preferences.edit();

            if ((progress != null) && isAdded()) {
                progress.dismiss();
            }
            if (result != null) {
                switch (opcionDevuelta) {
                    case 1:
                        try {
                            // getString throws when a key is missing, so every listed field must
                            // be present even though some values are discarded. The puts come
                            // after all the reads, so a failed parse stores nothing and only shows
                            // the generic toast.
                            JSONObject jArray = new JSONObject(result);
                            String nombre = jArray.getString("name");
                            String apellido = jArray.getString("surname");
                            String email = jArray.getString("email");
                            jArray.getString("phone_number");
                            jArray.getString("cp");
                            jArray.getString("locality");
                            String idRegistro = jArray.getString("idAdvertiser");
                            jArray.getString("address");
                            jArray.getString("city");
                            jArray.getString("country");
                            jArray.getString("dni");
                            // Guardamos en preferencias
                            editor.putString("emailRegistro", email);
                            editor.putString("password", password);
                            editor.putString("usuarioRegistro", nombre);
                            editor.putString("apellidoRegistro", apellido);
                            editor.putString("idRegistro", idRegistro);
                            editor.putBoolean("is_user_logged", true);
                            editor.putBoolean("user_logged_fb", false);
                            // The login is not complete yet: the key fetch below stores the user
                            // key and only then closes the screen.
                            SharedPreferencesCompat.apply(editor);
                            RalnevanSDK.getXidKey(getActivity());
                            Utils.getUDID(getActivity());
                            // Recuperamos api_key
                            GetApiKey getapikey = new GetApiKey();
                            getapikey.setNombre(nombre);
                            getapikey.setShowProgressDialog(true);
                            String[] paramsApiKey = {"https://www.backend.example/login/getapikey"};
                            getapikey.execute(paramsApiKey);
                        } catch (Exception e) {
                            Toast.makeText(getActivity(), "Error al iniciar sesión", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    // Clears the stored email and password and the logged-in flag. It then strips
                    // quotes and unescapes Java escapes from the body, so a body of "\"Bad
                    // login\"" is shown as Bad login.
                    case 4:
                        editor.putString("emailRegistro", "");
                        editor.putString("password", "");
                        editor.putBoolean("is_user_logged", false);
                        SharedPreferencesCompat.apply(editor);
                        result = result.replace("\"", "").trim();
                        result = StringEscapeUtils.unescapeJava(result);
                        Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
                        break;
                    // Covers codes 2, 3 and 5, plus 0. It clears the same preferences, then
                    // decodes HTML twice, so &amp;lt; becomes &lt; and then <, before unescaping
                    // Java escapes and showing the text.
                    default:
                        editor.putString("emailRegistro", "");
                        editor.putString("password", "");
                        editor.putBoolean("is_user_logged", false);
                        SharedPreferencesCompat.apply(editor);
                        result = result.replace("\"", "").trim();
                        result = Html.fromHtml(result).toString();
                        result = Html.fromHtml(result).toString();
                        result = StringEscapeUtils.unescapeJava(result);
                        Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (showProgressDialog) {
                progress = new ProgressDialog(getActivity());
                progress.setTitle(getActivity().getResources().getString(R.string.check_login));
                progress.setMessage(getActivity().getResources().getString(R.string.checking));
                progress.show();
            }
        }

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }
    }

    /**
     * Posts the same credentials and advertiser id to fetch a user-specific key. On 200 it stores
     * the key, the device id and the registered flag, greets the user and returns to the main
     * screen. Any other status shows an error toast.
     */
    public class GetApiKey extends AsyncTask<String, String, String> {

        private boolean showProgressDialog = false;
        String nombre;
        int opcionDEVuelta = 0;

        @Override
        protected String doInBackground(String... uri) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(uri[0]);
            String responseString = "";
            HttpResponse response;
            try {
                preferences.getString("id", "");
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("email", nombreUsuario));
                nameValuePairs.add(new BasicNameValuePair("password", password));
                nameValuePairs.add(new BasicNameValuePair("idAdvertiser", advertiser));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
                response = httpclient.execute(httppost);
                responseString = EntityUtils.toString(response.getEntity());
                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == RESPONSE_OK) {
                    opcionDEVuelta = 1;
                    return responseString;
                } else {
                    opcionDEVuelta = 2;
                    return responseString;
                }
            } catch (IOException e) {

            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if ((progress != null) && isAdded()) {
                progress.dismiss();
            }
            if (result != null) {
                switch (opcionDEVuelta) {
                    case 1:
                        try {
                            JSONObject jArray = new JSONObject(result);
                            // If "key" parses but "idUserDevice" is missing, the in-memory key has
                            // already changed while nothing reaches preferences; the catch toasts
                            // and breaks.
                            x_api_key = jArray.getString("key");
                            idUserDevice = jArray.getString("idUserDevice");
                        } catch (JSONException e) {
                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.error_getting_api_key), Toast.LENGTH_SHORT).show();
                            break;
                        }
                        // Guardar key
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("X-API-KEY", x_api_key);
                        editor.putString("id_device", idUserDevice);
                        editor.putBoolean("is_user_registered", true);
                        SharedPreferencesCompat.apply(editor);
                        Toast.makeText(getActivity(), "Bienvenido " + this.getNombre(), Toast.LENGTH_SHORT).show();
                        // This is the only path in the fragment that leaves the login screen with
                        // a logged-in user.
                        closeActivityWithLogin();
                        break;
                    case 2:
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.error_getting_api_key), Toast.LENGTH_SHORT).show();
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

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }

        public String getNombre() {
            return nombre;
        }

        public void setNombre(String nombre) {
            this.nombre = nombre;
        }

    }

    /**
     * Fetches a general key before any login, using a fixed header and the configured advertiser
     * id. On 200 it stores the key in preferences.
     */
    public class GetSimpleApiKey extends AsyncTask<String, String, String> {

        private boolean showProgressDialog = false;
        int opcionDEVuelta = 0;

        @Override
        protected String doInBackground(String... uri) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(uri[0]);
            httppost.addHeader("X-API-KEY", "YOUR_API_KEY");
            String responseString = "";
            HttpResponse response;
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                // Takes the advertiser id from the app configuration, unlike the other tasks,
                // which use the "id" preference.
                nameValuePairs.add(new BasicNameValuePair("idAdvertiser", String.valueOf(AppConfigUtils.getConfiguration(getActivity()).idAdvertiser)));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
                response = httpclient.execute(httppost);
                responseString = EntityUtils.toString(response.getEntity());
                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == RESPONSE_OK) {
                    opcionDEVuelta = 1;
                } else {
                    opcionDEVuelta = 2;
                }
                return responseString;
            } catch (IOException e) {

            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Shows no progress dialog and gives no feedback; a failure leaves the stored key as
            // it was.
            if (result != null) {
                switch (opcionDEVuelta) {
                    case 1:
                        try {
                            JSONObject jArray = new JSONObject(result);
                            // If parsing fails, the empty catch leaves x_api_key at its previous
                            // value, and that value is what gets written back.
                            x_api_key = jArray.getString("key");
                        } catch (JSONException e) {

                        }
                        // Guardar key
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

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }

    }

    /**
     * Loads preferences before setupWidgets because setupWidgets reads the stored key. It reads
     * the navigation arguments and advertiser id, then fetches the general key only when a network
     * is available.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View root = inflater.inflate(R.layout.login_tablet_fragment, container, false);
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        setupWidgets(root);
        // Keeps the soft keyboard hidden when the form first appears.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        isUserRegistered = preferences.getBoolean("is_user_registered", false);
        try {
            vengo_de = getArguments().getString("Vengo");
            vengo_de2 = getArguments().getString("Vengo2");
        } catch (Exception exc) {
        }
        // Read here, before any click can start a task that sends it.
        advertiser = preferences.getString("id", "");
        // CONEXION A INTERNET
        if (Utils.networkAvailable(getActivity())) {
            // Obtenemos key del servicio
            try {
                GetSimpleApiKey getSimpleKey = new GetSimpleApiKey();
                getSimpleKey.setShowProgressDialog(true);
                String[] params = {"https://www.backend.example/api/login/getapikey"};
                getSimpleKey.execute(params);
            } catch (Exception exc) {
            }
        }
        return root;
    }
}
