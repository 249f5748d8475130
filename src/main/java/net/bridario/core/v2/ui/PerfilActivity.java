/*
 * Shows the signed-in user's profile screen. It themes the header from stored configuration, posts
 * the stored credentials to the login endpoint, and fills the name, email and any extra
 * registration fields from the JSON reply. Users not signed in through Facebook also get a panel
 * for changing their password. Confirming a change posts the email and current password; a 201
 * reply returns a hash, which a second post of the same task sends with the new password. Opt-out
 * posts the device id and, on success, clears the stored account preferences and closes the
 * screen. The three AsyncTasks share this activity's preferences, API key, hash and views, so
 * onCreate must load preferences before setupWidgets runs and before any task starts.
 */
package net.bridario.core.v2.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.widget.ProfilePictureView;
import com.ralnevan.sdk.api.RalnevanSDK;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.bridario.core.v1.commons.util.SharedPreferencesCompat;
import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.model.RegistrationField;
import net.bridario.core.v2.util.FontUtils;
import net.bridario.demoja5291id4767.R;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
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

public class PerfilActivity extends Activity implements OnClickListener {
    /**
     * Current password field from the layout. It must be non-empty before a change can be
     * confirmed, and its text is sent as the password on the first update post.
     */
    private EditText mPasswordView;
    /**
     * The activity itself, used as the context for created views, dialogs, toasts and
     * configuration lookups.
     */
    private Context mContext = this;
    /**
     * Default shared preferences, assigned in onCreate. Every method and task that reads it
     * assumes onCreate has already run.
     */
    private SharedPreferences preferences;
    /**
     * Read from preferences in onCreate and sent as the X-API-KEY header by the opt-out and login
     * posts. It stays empty when nothing is stored.
     */
    private String x_api_key = "";
    private Button mButtonConfirmar;
    private Button mButtonOptOut;
    private LinearLayout mLayoutParent;
    private TextView mTextInfoAdicional;
    private LinearLayout mLayoutInfo1;
    private LinearLayout mLayoutInfoAdicional;
    private LinearLayout mLayoutInfo3;
    private TextView mTextUserIcon;
    private ImageView mImagenLogo;
    private TextView mTextName;
    private TextView mTextEmail;
    private LinearLayout mLayoutPassword;
    /**
     * Built by populatePasswordFields only for users not signed in through Facebook. Until then it
     * is null, and validPassword, onClick and UserUpdateTask all dereference it.
     */
    private EditText mPasswordNew;
    private EditText mPasswordRepeat;
    private ProfilePictureView mImageFacebook;
    /**
     * Read from the user_logged_fb preference in onCreate. It decides whether the screen shows the
     * Facebook profile picture or the password panel.
     */
    private boolean is_facebook_user = false;
    private TextView mTitleTextView;
    private RelativeLayout mHeadBar;
    private View mHeadBarLogoView;
    private TextView mTextChangePassword;
    /**
     * Empty until a 201 update reply stores its unquoted body here. While it is non-empty, update
     * posts send hash and newpassword instead of email and password. A 200 reply resets it to
     * empty.
     */
    private String hash = "";
    private ArrayList<RegistrationField> mFieldsList = new ArrayList<>();
    private ArrayList<RegistrationField> mFieldsListToSend = new ArrayList<>();

    /**
     * Turns a response key into a display label. It looks in the stored fullNewJsonConfig JSON for
     * the first registrationField entry whose post equals the key and takes that entry's name. A
     * non-empty string resource named after the key overrides that name. Example: for key city, an
     * entry named Ciudad and no city resource gives Ciudad. It returns an empty string when no
     * entry matches or parsing fails.
     */
    private String checkNamePostValue(String post) {
        String name = "";
        String output = "";
        // With nothing stored, the empty default makes the JSONObject constructor throw. The outer
        // catch then returns an empty label.
        String categoriesJsonResponse = preferences.getString("fullNewJsonConfig", "");

        try {
            JSONObject jsonObj = new JSONObject(categoriesJsonResponse);
            // A config without the categoriesNew key yields no label for any key, whatever
            // registrationField contains.
            if (!jsonObj.has("categoriesNew")) {
                return "";
            }

            // getJSONArray throws when registrationField is absent or not an array. That exception
            // is caught below and the label becomes empty.
            JSONArray jArray = jsonObj.getJSONArray("registrationField");

            boolean found = false;
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject obj = jArray.getJSONObject(i);
                // An entry without a post field makes getString throw. This aborts the whole
                // lookup and returns an empty label, instead of skipping just that entry.
                String objPost = obj.getString("post");
                // The loop breaks on the first match, so later entries with the same post value
                // never supply the name.
                if (post.equals(objPost)) {
                    name = obj.getString("name");
                    output = name;
                    found = true;
                    break;
                }
            }

            if (!found) {
                return "";
            }

            try {
                // getIdentifier returns 0 when no string resource carries the key's name.
                // getString(0) then throws, and the inner catch swallows it, so the name from the
                // config is kept.
                String stringValue = getString(getResources().getIdentifier(post, "string", this.getPackageName()));
                // An empty resource string does not replace the name taken from the config.
                if (! TextUtils.isEmpty(stringValue)) {
                    output = stringValue;
                }
            } catch (Exception e) {
            }
        } catch (Exception e) {
            output = "";

        }
        return output;
    }


    /**
     * The back key, the header logo and a successful opt-out all leave through here, so every exit
     * uses the same close animation.
     */
    private void closeActivity() {
        this.finish();
        // Called right after finish so that the custom animations replace the default exit
        // transition.
        this.overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_open_exit);
    }

    /**
     * Builds the password-change panel in code: a vertical column holding the new and repeat
     * fields around a spacer, followed by a show/hide checkbox, all appended to mLayoutPassword.
     * It assigns mPasswordNew and mPasswordRepeat, so it must run before any confirm click.
     * onCreate calls it only for users not signed in through Facebook.
     */
    private void populatePasswordFields() {

        //Layout Horizontal de Cabecera (sin usar)
        LinearLayout layoutHeaderPassword = new LinearLayout(mContext);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutHeaderPassword.setLayoutParams(params);
        layoutHeaderPassword.setOrientation(LinearLayout.HORIZONTAL);

        //Layout Vertical de Contenido (Input 1 y Input 2)
        LinearLayout layoutContentPassword = new LinearLayout(mContext);
        // A weight of 1 lets the field column take the remaining width, leaving the checkbox only
        // its wrapped width.
        LinearLayout.LayoutParams paramsContent = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
        layoutContentPassword.setOrientation(LinearLayout.VERTICAL);
        layoutContentPassword.setLayoutParams(paramsContent);

        //Crear un especie de RelativeLayout para poder vincular el Visible Flag con una de las dos contrasenas
        LinearLayout layoutForContrasena = new LinearLayout(mContext);
        LayoutParams paramsCheckbox = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        layoutForContrasena.setLayoutParams(paramsCheckbox);


        //Checkbox
        LinearLayout.LayoutParams paramsBullet = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        paramsBullet.gravity = Gravity.CENTER_VERTICAL;
        final CheckBox checkPassword = new CheckBox(mContext);
        checkPassword.setButtonDrawable(mContext.getResources().getDrawable(R.drawable.show_pass));
        checkPassword.setPadding(10, 10, 10, 10);
        checkPassword.setLayoutParams(paramsBullet);
        // Starts checked to match the masked input type that both fields receive below.
        checkPassword.setChecked(true);
        checkPassword.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // By the time onClick runs, isChecked already holds the new state. Checked means
                // masked, and both fields always switch together.
                if (checkPassword.isChecked()) {
                    //Contrasena Nueva oculta
                    mPasswordNew.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    //Contrasena2
                    mPasswordRepeat.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    //Contrasena Nueva visible
                    mPasswordNew.setInputType(InputType.TYPE_CLASS_TEXT);
                    //Contrasena2
                    mPasswordRepeat.setInputType(InputType.TYPE_CLASS_TEXT);
                }
            }
        });

        layoutForContrasena.addView(checkPassword);

        mPasswordNew = new EditText(mContext);
        // 50 dp converted to pixels, so the field height stays the same across screen densities.
        // The 25 px left padding below is not scaled.
        mPasswordNew.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, (int) AppConfigUtils.dpToPx(mContext, 50.0F)));
        mPasswordNew.setTextSize(14);
        mPasswordNew.setHintTextColor(Color.parseColor("#666666"));
        mPasswordNew.setPadding(25, 0, 0, 0);
        mPasswordNew.setBackgroundResource(R.drawable.bg_app_button_with_rounded_white_corners);
        mPasswordNew.setHint(mContext.getResources().getString(R.string.new_password));
        mPasswordNew.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layoutContentPassword.addView(mPasswordNew);

        //separador vertical
        View viewVertical = new View(mContext);
        // A 20 px white spacer between the two fields.
        viewVertical.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 20));
        viewVertical.setBackgroundColor(Color.parseColor("#FFFFFF"));
        layoutContentPassword.addView(viewVertical);

        //Texto de confirmar contrasena
        mPasswordRepeat = new EditText(mContext);
        mPasswordRepeat.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, (int) AppConfigUtils.dpToPx(mContext, 50.0F)));
        mPasswordRepeat.setTextSize(14);
        mPasswordRepeat.setHintTextColor(Color.parseColor("#666666"));
        mPasswordRepeat.setPadding(25, 0, 0, 0);
        mPasswordRepeat.setBackgroundResource(R.drawable.bg_app_button_with_rounded_white_corners);
        mPasswordRepeat.setTag("ConfirmarPass");
        mPasswordRepeat.setHint(mContext.getResources().getString(R.string.confirm_password));
        mPasswordRepeat.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layoutContentPassword.addView(mPasswordRepeat);
        //Agregar los campos y el checkbox al panel de contrasena
        mLayoutPassword.addView(layoutContentPassword);
        mLayoutPassword.addView(layoutForContrasena);
    }

    /**
     * Binds the layout's views and applies colours and fonts from the AppConfigUtils
     * configuration. It needs preferences to be set because it reads the ic_header logo. It
     * registers this activity as the click listener for the header logo, the confirm button and
     * the opt-out button.
     */
    private void setupWidgets() {
        mHeadBar = (RelativeLayout) this.findViewById(R.id.headBar);
        mHeadBar.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(this).mainColorHEX));

        mImagenLogo = (ImageView) findViewById(R.id.logoHeader);
        // The header logo is stored in preferences as Base64 text. If the bytes cannot be decoded
        // as an image, decodeByteArray returns null and the logo view stays empty.
        byte[] decodedString = Base64.decode(preferences.getString("ic_header", ""), Base64.DEFAULT);
        Bitmap bmp = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        mImagenLogo.setImageBitmap(bmp);

        mHeadBarLogoView = this.findViewById(R.id.logoEmpresa);
        mHeadBarLogoView.setOnClickListener(this);

        //Fotografia de Facebook
        mImageFacebook = (ProfilePictureView) findViewById(R.id.profile_pic);

        //Titulo Pantalla
        mTitleTextView = (TextView) this.findViewById(R.id.titleScreen);
        mTitleTextView.setText(mContext.getResources().getString(R.string.my_info));
        mTitleTextView.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(this).foregroundHEX));


        // State drawable with the main colour in the normal state and the hover colour in the
        // pressed state, both with a grey border. The confirm button gets an identical pair below.
        StateListDrawable stateListDrawable = AppConfigUtils.createStateDrawable(AppConfigUtils.createBorderedBackground(mContext, AppConfigUtils.getConfiguration(mContext).mainColorHEX, "#DEDEDE"),
                AppConfigUtils.createBorderedBackground(mContext, AppConfigUtils.getConfiguration(mContext).hoverColorHEX, "#DEDEDE"));

        mLayoutInfo1 = (LinearLayout) findViewById(R.id.layoutInfo1);
        mLayoutInfo1.setBackgroundDrawable(stateListDrawable);


        mLayoutInfoAdicional = (LinearLayout) findViewById(R.id.layoutInfoAdicional);


        mLayoutInfo3 = (LinearLayout) findViewById(R.id.layoutInfo3);

        mLayoutPassword = (LinearLayout) findViewById(R.id.layoutPassword);

        mPasswordView = (EditText) findViewById(R.id.editActualPassword);

        mPasswordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        mTextUserIcon = (TextView) findViewById(R.id.textUserIcon);
        mTextUserIcon.setTypeface(AppConfigUtils.getCategoriesFont(mContext));
        mTextUserIcon.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).foregroundHEX));

        mTextName = (TextView) findViewById(R.id.textName);
        mTextName.setTypeface(AppConfigUtils.getRobotoMediumFont(mContext));
        mTextName.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).foregroundHEX));

        mTextEmail = (TextView) findViewById(R.id.textEmail);
        mTextEmail.setTypeface(AppConfigUtils.getRobotoMediumFont(mContext));
        // Replacing the hash sign with #B3 adds an alpha byte: #FFFFFF becomes #B3FFFFFF, which is
        // 179 of 255, about 70 percent opacity, so the email looks lighter than the name. This
        // only works when foregroundHEX has the six-digit #RRGGBB form; otherwise parseColor
        // throws.
        mTextEmail.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).foregroundHEX.replace("#", "#B3")));

        mTextInfoAdicional = (TextView) findViewById(R.id.textInfoAdicional);
        mTextInfoAdicional.setTypeface(AppConfigUtils.getRobotoMediumFont(mContext));

        mTextChangePassword = (TextView) findViewById(R.id.textChangePassword);
        mTextChangePassword.setTypeface(AppConfigUtils.getRobotoMediumFont(mContext));

        StateListDrawable styEnabledDisabledColorConfirmar = AppConfigUtils.createStateDrawable(AppConfigUtils.createBorderedBackground(mContext,
                AppConfigUtils.getConfiguration(mContext).mainColorHEX, "#DEDEDE"),
                AppConfigUtils.createBorderedBackground(mContext, AppConfigUtils.getConfiguration(mContext).hoverColorHEX, "#DEDEDE"));
        
        mButtonConfirmar = (Button) findViewById(R.id.btnConfirmar);
        mButtonConfirmar.setTypeface(AppConfigUtils.getRobotoMediumFont(mContext));
        mButtonConfirmar.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).foregroundHEX));
        mButtonConfirmar.setBackgroundDrawable(styEnabledDisabledColorConfirmar);
        mButtonConfirmar.setOnClickListener(this);


        // Same colours as the confirm button, but the fully transparent #00000000 border makes the
        // opt-out button appear borderless.
        StateListDrawable styEnabledDisabledColorOptOut = AppConfigUtils.createStateDrawable(AppConfigUtils.createBorderedBackground(mContext,
                AppConfigUtils.getConfiguration(mContext).mainColorHEX, "#00000000"),
                AppConfigUtils.createBorderedBackground(mContext, AppConfigUtils.getConfiguration(mContext).hoverColorHEX, "#00000000"));

        mButtonOptOut = (Button) findViewById(R.id.btnOptOut);
        mButtonOptOut.setTypeface(AppConfigUtils.getRobotoMediumFont(mContext));
        mButtonOptOut.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).foregroundHEX));
        mButtonOptOut.setBackgroundDrawable(styEnabledDisabledColorOptOut);
        mButtonOptOut.setOnClickListener(this);


    }

    /**
     * Returns true only when the trimmed texts of mPasswordNew and mPasswordRepeat are equal and
     * neither is empty. It reads the fields themselves, not its arguments. Example: "abc " and
     * "abc" pass; "" and "" fail because both are empty.
     */
    private boolean validPassword(String passwordNew, String passwordRepead) {

        if (!(mPasswordNew.getText().toString().trim().equals(mPasswordRepeat.getText().toString().trim())) || mPasswordNew.getText().toString().trim().equals("") || mPasswordRepeat.getText().toString().trim().equals("")) {
            return false;
        }else{
            return true;
        }



    }
    /**
     * Asks the user to confirm unregistering. Accept checks the network and starts SendOptOut, or
     * shows a no-connection toast when offline. Cancel only closes the dialog.
     */
    public void darDeBaja(){

        AlertDialog.Builder builder = new AlertDialog.Builder(PerfilActivity.this);
        builder.setTitle(R.string.menu_unregister);
        builder.setMessage(R.string.menu_unregister_message);
        // The accept label is a string resource from the GCM library.
        builder.setPositiveButton(com.google.android.gms.gcm.R.string.accept,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // positive button logic
                        dialog.cancel();
                        // Connectivity is checked on the UI thread before the task starts, so an
                        // offline user gets the toast at once without any request being made.
                        if (Utils.networkAvailable(getApplicationContext())){
                            try {
                                SendOptOut optOut = new SendOptOut();
                                optOut.setShowProgressDialog(true);
                                // Any exception from creating or starting the task is swallowed,
                                // so the user sees nothing in that case.
                                optOut.execute("https://www.backend.example/api/users/deleteUser");

                            }catch(Exception e){
                            }

                        }else{
                            Toast.makeText(getApplicationContext(), R.string.no_dispone_de_una_conexion_activa_de_internet, Toast.LENGTH_SHORT).show();
                        }

                    }
                });

        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // negative button logic
                        dialog.cancel();

                    }
                });

        // display dialog
        builder.show();


    }



    @Override
    public void onBackPressed(){
        closeActivity();
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity against the three views that setupWidgets registered.
        if (v == mHeadBarLogoView){
            closeActivity();
        }else if (v == mButtonConfirmar){
            // The current password must be non-empty and the new pair must pass validPassword.
            // Either failure shows the same toast.
            if (mPasswordView.getText().toString().trim().isEmpty() || !validPassword(mPasswordNew.getText().toString().trim(),mPasswordRepeat.getText().toString().trim())){
                Toast.makeText(mContext, R.string.please_fill_password, Toast.LENGTH_SHORT).show();
            }else{
                // A new task is built on every click because an AsyncTask instance can run only
                // once. The value of hash at run time decides which fields the post sends.
                UserUpdateTask task = new UserUpdateTask();
                task.setShowProgressDialog(true);
                task.execute(new String[]{"https://www.backend.example/login/editUser"});
            }
        }else if (v == mButtonOptOut){

            darDeBaja();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The configuration decides which profile layout is inflated. It must have the ids that
        // setupWidgets looks up.
        this.setContentView(AppConfigUtils.getProfileLayout(this));

        // Status bar colouring needs Lollipop or later. The main colour is darkened by scaling its
        // HSV value by 0.8, so a value of 1.0 becomes 0.8.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            //Obtener el color primario en hexadecima y convertir a int
            float[] hsv = new float[3];
            // convert to hsv
            Color.colorToHSV(Color.parseColor(AppConfigUtils.getConfiguration(getApplicationContext()).mainColorHEX), hsv);
            // darken color
            hsv[2] *= 0.8f;
            int color = Color.HSVToColor(hsv);
            getWindow().setStatusBarColor(color);
        }

        // Must come before setupWidgets and before starting the task below, since both read
        // preferences.
        preferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        x_api_key = preferences.getString("X-API-KEY", "");

        is_facebook_user = preferences.getBoolean("user_logged_fb", false);

        //Set Theme
        mLayoutParent = (LinearLayout) findViewById(R.id.rootNode);

        // Interface type 3 uses Roboto Light; types 1, 2, 4, 7 and 9 use Roboto Regular; any other
        // type keeps the layout's own fonts.
        switch (AppConfigUtils.getConfiguration(mContext).tipoInterfaz) {
            case 1:
            case 2:
            case 4:
                FontUtils.applyTypeface(mContext, mLayoutParent, FontUtils.FontFace.ROBOTO_REGULAR, true, false);
                break;
            case 3:
                FontUtils.applyTypeface(mContext, mLayoutParent, FontUtils.FontFace.ROBOTO_LIGHT, true, false);
                break;
            case 7:
            case 9:
                FontUtils.applyTypeface(mContext, mLayoutParent, FontUtils.FontFace.ROBOTO_REGULAR, true, false);
            default:
                break;
        }


        setupWidgets();


        // Facebook users get the profile picture and no password panel, so mPasswordNew and
        // mPasswordRepeat stay null for them.
        if (is_facebook_user) {
            mLayoutInfo3.setVisibility(View.GONE);
            mTextUserIcon.setVisibility(View.GONE);

            mImageFacebook.setVisibility(View.VISIBLE);

            // The profile id comes from the stored password preference.
            mImageFacebook.setProfileId(preferences.getString("password",""));

        } else {
            populatePasswordFields();

            mLayoutInfo3.setVisibility(View.VISIBLE);
            mTextUserIcon.setVisibility(View.VISIBLE);

            mImageFacebook.setVisibility(View.GONE);
        }

        // Loads the profile without a progress dialog. The name, email and extra fields fill in
        // whenever the reply arrives.
        UserLoginTask task = new UserLoginTask();
        task.setShowProgressDialog(false);
        task.execute(new String[]{"https://www.backend.example/login/logindevice/format/json"});


        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


    }


    /**
     * Posts the stored device id, with the API key header, to the delete-user endpoint. The reply
     * status sets opciondeVuelta: 200 gives 1, 400 or 503 gives 2, and any other status leaves it
     * at 0. onPostExecute turns that value into the visible outcome.
     */
    public class SendOptOut extends AsyncTask<String, String, String> {
        private boolean showProgressDialog = false;

        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask runs these two in order,
         * so the value read is the final one.
         */
        int opciondeVuelta = 0;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();


        }

        @Override
        protected String doInBackground(String... uri) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(uri[0]);

            HttpResponse response;

            httpPost.setHeader("X-API-KEY", x_api_key);

            String responseString = "";
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                 nameValuePairs.add(new BasicNameValuePair("id", preferences.getString("id_device","")));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
                response = httpclient.execute(httpPost);

                // The body is read before the status is checked, so for a 400 or 503 it holds the
                // server's message for case 2.
                responseString = EntityUtils.toString(response.getEntity());
                StatusLine statusLine = response.getStatusLine();

                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    opciondeVuelta = 1;
                } else if (statusLine.getStatusCode() == HttpStatus.SC_BAD_REQUEST ||
                        statusLine.getStatusCode() == HttpStatus.SC_SERVICE_UNAVAILABLE) {
                    opciondeVuelta = 2;
                }

            } catch (ClientProtocolException e) {

            } catch (IOException e) {

            } finally {
                // Runs on success and failure alike, releasing the client's connections.
                httpclient.getConnectionManager().shutdown();
            }
            // If the request threw an IOException, this is still the empty initial string and
            // opciondeVuelta is 0, which leads to the internal-error toast.
            return responseString;
        }

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);


            if (result != null){
                switch (opciondeVuelta){

                    // On success, every stored account and session key is blanked and the Facebook
                    // flag is cleared. Later screens therefore see a logged-out, unregistered
                    // user.
                    case 1:
                        Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.gracias_optout), Toast.LENGTH_SHORT).show();

                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("is_user_logged", false);
                        //apuntado de alguna manera que nunca se dará de alta (por OPT-OUT)
                        editor.putBoolean("is_user_registered", false);
                        editor.putString("password", "");
                        editor.putString("X-API-KEY", "");
                        editor.putString("id_device", "");
                        editor.putString("usuarioRegistro", "");
                        editor.putString("apellidoRegistro", "");
                        editor.putString("emailRegistro", "");
                        editor.putString("xid", "");
                        editor.putString("idRegistro", "");
                        editor.putString("udid", "");
                        editor.putBoolean("user_logged_fb", false);
                        // The compat helper applies the edits. The screen then closes without
                        // waiting for any other result.
                        SharedPreferencesCompat.apply(editor);

                        closeActivity();
                        break;
                    case 0:
                        Toast.makeText(getApplicationContext(), R.string.error_interno, Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        // Server messages are cleaned up before they are shown. Quotes are
                        // stripped, the HTML is decoded twice, and Java escapes are undone.
                        // Example: "Error &amp;amp; fallo" in quotes loses the quotes, becomes
                        // Error &amp; fallo after the first pass, and Error & fallo after the
                        // second.
                        String responseWithoutQuotes = result.replace("\"", "").trim();
                        Spanned response = Html.fromHtml(Html.fromHtml(responseWithoutQuotes).toString());
                        Toast.makeText(getApplicationContext(), StringEscapeUtils.unescapeJava(response.toString()), Toast.LENGTH_SHORT).show();
                        break;


                }

            }




        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }
    }

    /**
     * Changes the password in one or two posts to the edit endpoint. With hash empty, it sends the
     * email and the current password. A 201 reply supplies a hash, and a new instance then sends
     * that hash with the new password. A 200 stores the new password and clears the fields.
     */
    public class UserUpdateTask extends AsyncTask<String, String, String> {
        ProgressDialog progress;
        private boolean showProgressDialog = false;

        /**
         * Status constants. Only 200, 201 and 401 are compared below, and a 401 reply maps to the
         * missing-data message.
         */
        private int RESPONSE_OK = 200;
        private int RESPONSE_OK_HASH = 201;
        private int RESPONSE_ERROR = 500;
        private int RESPONSE_MISSING_PARAMS = 400;
        private int RESPONSE_USER_EXIST = 401;
        private int RESPONSE_MISSING_PARAMS_UPDATE = 401;
        /**
         * Stays 0 when the request throws, and onPostExecute treats that like any other error.
         */
        private int opcionDevuelta = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog exists only when the flag is set. onPostExecute dismisses it
            // unconditionally, so callers must set the flag to true, as every call in this class
            // does.
            if (showProgressDialog) {
                progress = new ProgressDialog(mContext);
                progress.setTitle(mContext.getResources().getString(R.string.procesando));
                progress.setMessage(mContext.getResources().getString(R.string.enviando_));
                progress.setCancelable(false);
                progress.show();
            }
        }
        @Override
        protected String doInBackground(String... uri) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(uri[0]);

            HttpResponse response;

            String responseString = "";
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                // The first step sends the email from the on-screen text, so it is empty until
                // UserLoginTask has filled mTextEmail.
                if (hash.equals("")) {

                    nameValuePairs.add(new BasicNameValuePair("email", mTextEmail.getText().toString()));
                    nameValuePairs.add(new BasicNameValuePair("password", mPasswordView.getText().toString().trim()));
                }else{
                    nameValuePairs.add(new BasicNameValuePair("hash", hash));
                    nameValuePairs.add(new BasicNameValuePair("newpassword", mPasswordNew.getText().toString().trim()));
                }
                // The advertiser id from the configuration is sent in both steps.
                nameValuePairs.add(new BasicNameValuePair("idAdvertiser", String.valueOf(AppConfigUtils.getConfiguration(mContext).idAdvertiser)));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
                response = httpclient.execute(httpPost);

                responseString = EntityUtils.toString(response.getEntity());
                StatusLine statusLine = response.getStatusLine();

                // 200 gives 1, 201 gives 2, 401 gives 3, and any other status gives 4.
                if (statusLine.getStatusCode() == RESPONSE_OK) {
                    opcionDevuelta = 1;
                } else if (statusLine.getStatusCode() == RESPONSE_OK_HASH) {
                    opcionDevuelta = 2;
                } else if (statusLine.getStatusCode() == RESPONSE_MISSING_PARAMS_UPDATE) {
                    opcionDevuelta = 3;
                } else {
                    opcionDevuelta = 4;
                }

            } catch (ClientProtocolException e) {

            } catch (IOException e) {

            } finally {
                httpclient.getConnectionManager().shutdown();
            }
            return responseString;
        }

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progress.dismiss();

            if (result != null){
                switch (opcionDevuelta){

                    case 1:
                        SharedPreferences.Editor editor = preferences.edit();
                        // Storing the new password means the next UserLoginTask post uses it.
                        editor.putString("password", mPasswordNew.getText().toString().trim());
                        SharedPreferencesCompat.apply(editor);
                        mPasswordView.setText("");
                        mPasswordNew.setText("");
                        mPasswordRepeat.setText("");
                        // All three fields are cleared and focus returns to the current password
                        // field, ready for another change.
                        mPasswordView.requestFocus();
                        getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.update_ok), Toast.LENGTH_SHORT).show();
                        hash = "";
                        break;
                    case 2:
                        // The quoted 201 body becomes the hash; for example, "abc" in quotes gives
                        // abc. A fresh task then runs the second step. hash stays set until a 200
                        // arrives, so a failed second step makes the next confirm resend the hash.
                        hash = result.replace("\"", "").trim();
                        try {
                            UserUpdateTask task = new UserUpdateTask();
                            task.setShowProgressDialog(true);
                            task.execute(new String[]{"https://www.backend.example/login/editUser"});
                        }catch(Exception e){
                        }
                        break;

                    case 3:
                        // A fixed message that is not taken from string resources.
                        Toast.makeText(mContext, "Faltan datos necesarios para poder actualizar", Toast.LENGTH_SHORT).show();
                        break;
                    case 0:
                    case 4:
                        Toast.makeText(mContext, R.string.error_interno, Toast.LENGTH_SHORT).show();
                        break;


                }

            }

        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }
    }


    /**
     * Fetches the profile by posting the stored email and password, the advertiser id, an XID from
     * the imported SDK, and the platform name. Only a 200 reply changes the screen: its JSON fills
     * the name, the email and the extra fields.
     */
    class UserLoginTask extends AsyncTask<String, String, String> {
        private boolean showProgressDialog = false;
        private int opcionDevuelta = 0;
        private int RESPONSE_OK = 200;
        private int RESPONSE_ERROR = 401;
        private int RESPONSE_MISSING_PARAMS = 400;

        /**
         * The constructor is private, but the enclosing activity can still create instances.
         */
        private UserLoginTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... uri) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(uri[0]);
            httpPost.addHeader("X-API-KEY", x_api_key);
            HttpResponse response;
            String responseString = "";
            try {

                // Connectivity is checked in the background. Result 5 and its message are never
                // shown, because onPostExecute acts only on result 1.
                if (!Utils.networkAvailable(mContext)) {
                    opcionDevuelta = 5;
                    return "No dispone de conexi\u00f3n a internet";
                }

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("email", preferences.getString("emailRegistro", "")));
                nameValuePairs.add(new BasicNameValuePair("password", preferences.getString("password", "")));
                nameValuePairs.add(new BasicNameValuePair("idAdvertiser", String.valueOf(AppConfigUtils.getConfiguration(mContext).idAdvertiser)));
                nameValuePairs.add(new BasicNameValuePair("XID", RalnevanSDK.getXidKey(mContext)));
                nameValuePairs.add(new BasicNameValuePair("platform","Android"));

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
                response = httpclient.execute(httpPost);

                responseString = EntityUtils.toString(response.getEntity());
                StatusLine statusLine = response.getStatusLine();

                // 200 gives 1, 400 gives 2, 401 gives 3, and any other status gives 4.
                if (statusLine.getStatusCode() == RESPONSE_OK) {
                    opcionDevuelta = 1;
                } else if (statusLine.getStatusCode() == RESPONSE_MISSING_PARAMS) {
                    opcionDevuelta = 2;
                } else if (statusLine.getStatusCode() == RESPONSE_ERROR) {
                    opcionDevuelta = 3;
                } else {
                    opcionDevuelta = 4;
                }

            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
            return responseString;
        }

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
                switch (opcionDevuelta) {

                    // The reply must contain name, surname and email. If one is missing, the
                    // exception is swallowed and the remaining steps are skipped; for example,
                    // without email the extra fields are never added.
                    case 1:
                        try {
                            JSONObject jsonResponse = new JSONObject(result);

                            String usuario = jsonResponse.getString("name");
                            String apellido = jsonResponse.getString("surname");

                            mTextName.setText(usuario + " " + apellido);

                            String email = jsonResponse.getString("email");
                            mTextEmail.setText(email);

                            populateLayoutInfo2(jsonResponse);
                        }catch (Exception e){}

                        break;


                }
            }
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }
    }

    /**
     * Adds each reply key outside the excluded set to mLayoutInfoAdicional. A key with a non-empty
     * value gets a bold label, when checkNamePostValue finds one, followed by a grey value line.
     * Views are only appended and never removed, so calling this twice would list every field
     * twice.
     */
    public void populateLayoutInfo2(JSONObject jsonObj){
        Iterator<String> iter = jsonObj.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            String value;
            // These keys are skipped because the name and email are already shown above and the
            // rest are never displayed.
            if (!key.equals("name") && !key.equals("surname") && !key.equals("idAdvertiser") && !key.equals("cp") && !key.equals("currentPoints") && !key.equals("email") && !key.equals("created_at")  && !key.equals("idUserDevice")){
                try {
                    value = jsonObj.getString(key);
                    // Empty values add nothing, so no label is shown without a value.
                    if (!value.isEmpty()){
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.WRAP_CONTENT);

                        String nombreRegistro = "";
                        // checkNamePostValue parses the stored config again for every key that
                        // reaches this point.
                        nombreRegistro = checkNamePostValue(key);
                        // The label is optional, but the value line below is added whether or not
                        // a label was found.
                        if (!nombreRegistro.isEmpty()) {
                            TextView label = new TextView(mContext);
                            label.setLayoutParams(params);
                            label.setPadding(AppConfigUtils.pxToDp(8, mContext), AppConfigUtils.pxToDp(8, mContext), AppConfigUtils.pxToDp(8, mContext), AppConfigUtils.pxToDp(8, mContext));
                            label.setText(nombreRegistro);
                            label.setTextColor(Color.parseColor("#000000"));
                            label.setTextSize(14);
                            label.setTypeface(AppConfigUtils.getRobotoMediumFont(mContext));
                            mLayoutInfoAdicional.addView(label);
                        }

                        TextView textView = new TextView(mContext);
                        textView.setLayoutParams(params);
                        textView.setPadding(AppConfigUtils.pxToDp(8, mContext), AppConfigUtils.pxToDp(8, mContext), AppConfigUtils.pxToDp(8, mContext), AppConfigUtils.pxToDp(8, mContext));
                        textView.setText(value);
                        textView.setTextColor(Color.parseColor("#808080"));
                        textView.setTextSize(12);
                        textView.setTypeface(AppConfigUtils.getRobotoMediumFont(mContext));
                        mLayoutInfoAdicional.addView(textView);
                    }
                } catch (JSONException e) {

                    // A key whose value cannot be read as a string is logged and skipped, and the
                    // loop continues with the next key.
                    e.printStackTrace();

                }
            }



        }
    }
}
