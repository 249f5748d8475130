/*
 * Builds a registration form from the stored JSON configuration and posts the values to the
 * registration endpoint. On success it stores the user in default shared preferences and opens the
 * main screen. onCreate parses the fields, and createInput records each field's view in mInputs.
 * The send button runs checkFields, which fills mPostValues by post name, and then
 * UserRegisterTask. A 200 reply passes through SharedDialog first when points were added,
 * otherwise it goes straight to saveUserAndOpenMain. Facebook users get prefilled, locked fields
 * and the intent's password instead of the password inputs.
 */
package net.bridario.core.v1.commons.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnevan.sdk.api.RalnevanSDK;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.bridario.core.v1.commons.util.SharedPreferencesCompat;
import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.model.RegistrationField;
import net.bridario.core.v2.tablet.MainActivityTablet;
import net.bridario.core.v2.ui.MainActivity;
import net.bridario.core.v2.ui.SharedDialog;
import net.bridario.demoja5291id4767.R;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppConfigUtils;

/**
 * The phone's registration form: one input per field of the configuration's "registrationField"
 * (fullNewJsonConfig), checked here before it is sent to /login/regdevice. Opened by
 * PreRegisterActivity, empty or with the Facebook user's data (extras usuarioRegistro,
 * apellidoRegistro, emailRegistro, password, Sexo, Facebook).
 */
public class RegisterSinglePush extends Activity implements View.OnClickListener {

    /**
     * Request code for the points dialog. Its result, whatever the result code, completes the
     * registration.
     */
    static final int SET_SHARE_ACTIVITY = 1;
    /**
     * Request code for the birth date picker.
     */
    static final int SET_DATE_ACTIVITY = 5;

    private Context mContext = this;
    private SharedPreferences preferences;
    private String advertiser;
    private boolean isFacebook;
    /**
     * Password from the caller; for Facebook users it is sent instead of a typed one.
     */
    private String password = "";
    private ArrayList<RegistrationField> mFieldsList = new ArrayList<RegistrationField>();
    /**
     * Linked maps keep the configuration's field order, so checks run in form order and the post
     * parameters follow it.
     */
    private Map<RegistrationField, View> mInputs = new LinkedHashMap<RegistrationField, View>();
    /**
     * Keyed by post name; two fields with the same post name leave only the later value.
     */
    private Map<String, String> mPostValues = new LinkedHashMap<String, String>();
    private EditText mPasswordView, mPasswordConfirm;
    private Button btnEnviar, btnFecha;
    private ProgressDialog progress;
    /**
     * Taken from a 200 reply and stored as id_device.
     */
    private String idUserDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_single_push);
        preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        advertiser = preferences.getString("id", "");
        Intent intent = getIntent();
        isFacebook = intent.getBooleanExtra("Facebook", false);
        if (intent.getStringExtra("password") != null) {
            password = intent.getStringExtra("password");
        }
        try {
            // Parsing stops at a missing or malformed configuration, or at a field lacking name,
            // type, post or required. Fields parsed before that point stay, so the form can show
            // fewer fields.
            JSONArray fields = new JSONObject(preferences.getString("fullNewJsonConfig", "")).getJSONArray("registrationField");
            for (int i = 0; i < fields.length(); i++) {
                JSONObject json = fields.getJSONObject(i);
                RegistrationField field = new RegistrationField();
                field.setName(json.getString("name"));
                field.setType(json.getString("type"));
                field.setPost(json.getString("post"));
                field.setRequired(json.getBoolean("required"));
                mFieldsList.add(field);
            }
        } catch (Exception e) {
        }

        String mainColor = AppConfigUtils.getConfiguration(mContext).mainColorHEX;
        String foreground = AppConfigUtils.getConfiguration(mContext).foregroundHEX;
        findViewById(R.id.headBar).setBackgroundColor(Color.parseColor(mainColor));
        TextView title = (TextView) findViewById(R.id.titleScreen);
        title.setTextColor(Color.parseColor(foreground));
        ((TextView) findViewById(R.id.textInfo)).setText(AppConfigUtils.getConfiguration(mContext).registerWizard
                ? R.string.infoRegistro : R.string.infoRegistroNoLogin);
        btnEnviar = (Button) findViewById(R.id.btnEnviar);
        // The same pressed/normal background from buttonBackground is used by every themed button.
        btnEnviar.setBackgroundDrawable(buttonBackground());
        btnEnviar.setTextColor(Color.parseColor(foreground));
        btnEnviar.setOnClickListener(this);

        LinearLayout layout = (LinearLayout) findViewById(R.id.layoutFields);
        for (RegistrationField field : mFieldsList) {
            // The intent is passed in so createInput can prefill Facebook data.
            layout.addView(createInput(field, intent));
        }
    }

    private StateListDrawable buttonBackground() {
        // A state list of two bordered backgrounds: the main colour and the hover colour, each
        // with a foreground-colour border.
        return AppConfigUtils.createStateDrawable(
                AppConfigUtils.createBorderedBackground(mContext, AppConfigUtils.getConfiguration(mContext).mainColorHEX, AppConfigUtils.getConfiguration(mContext).foregroundHEX),
                AppConfigUtils.createBorderedBackground(mContext, AppConfigUtils.getConfiguration(mContext).hoverColorHEX, AppConfigUtils.getConfiguration(mContext).foregroundHEX));
    }

    /** The input of one field; name, surname, e-mail and sex come filled (and fixed) from Facebook. */
    private View createInput(RegistrationField field, Intent intent) {
        String type = field.getType();
        if ("sex".equals(type)) {
            RadioGroup group = new RadioGroup(mContext);
            group.setOrientation(LinearLayout.HORIZONTAL);
            String sexo = intent.getStringExtra("Sexo");
            // Two options with ids 1 (male) and 2 (female); check and getCheckedRadioButtonId work
            // with these ids.
            for (int j = 0; j < 2; j++) {
                RadioButton option = new RadioButton(mContext);
                option.setId(j + 1);
                option.setText(j == 0 ? R.string.hombre : R.string.mujer);
                // A sex given by the intent locks both options.
                option.setEnabled(sexo == null);
                group.addView(option);
            }
            // Only "female" selects option 2, and any other value or none selects 1. One option is
            // therefore always checked, which checkFields relies on.
            group.check("female".equals(sexo) ? 2 : 1);
            mInputs.put(field, group);
            return group;
        }
        if ("date".equals(type)) {
            // btnFecha is the date input; onClick and checkFields tell it apart from other inputs
            // by comparing with this field.
            btnFecha = new Button(mContext);
            btnFecha.setText(R.string.fecha_de_nacimiento);
            btnFecha.setBackgroundDrawable(buttonBackground());
            btnFecha.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).foregroundHEX));
            btnFecha.setOnClickListener(this);
            mInputs.put(field, btnFecha);
            return btnFecha;
        }
        EditText text = new EditText(mContext);
        text.setHint(field.getName());
        text.setBackgroundResource(R.drawable.bg_app_gray_register_corners);
        text.setTextColor(getResources().getColor(R.color.almost_black));
        // Stored before the password branch, so mInputs maps the password field to this EditText
        // and not to its wrapper.
        mInputs.put(field, text);
        if ("password".equals(type)) {
            text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            mPasswordView = text;
            // The confirmation box is kept out of mInputs; checkFields compares it directly with
            // the password.
            mPasswordConfirm = new EditText(mContext);
            mPasswordConfirm.setHint(R.string.confirm_password);
            mPasswordConfirm.setBackgroundResource(R.drawable.bg_app_gray_register_corners);
            mPasswordConfirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            LinearLayout both = new LinearLayout(mContext);
            both.setOrientation(LinearLayout.VERTICAL);
            both.addView(text);
            both.addView(mPasswordConfirm);
            // The password pair is hidden for Facebook users, and checkFields sends the intent's
            // password for them.
            both.setVisibility(isFacebook ? View.GONE : View.VISIBLE);
            return both;
        }
        if ("email".equals(type)) {
            text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else if ("phone".equals(type) || "number".equals(type)) {
            // Phone and number fields both get the phone keypad.
            text.setInputType(InputType.TYPE_CLASS_PHONE);
        } else {
            text.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        String given = null;
        // Prefill is chosen by the field's post name, not its type.
        if ("name".equals(field.getPost())) {
            given = intent.getStringExtra("usuarioRegistro");
        } else if ("surname".equals(field.getPost())) {
            given = intent.getStringExtra("apellidoRegistro");
        } else if ("email".equals(field.getPost())) {
            given = intent.getStringExtra("emailRegistro");
        }
        if (given != null) {
            text.setText(given);
            // Prefilled values are locked only for Facebook; for other callers they stay editable.
            text.setEnabled(!isFacebook);
        }
        return text;
    }

    /**
     * Reads every input into mPostValues. False, with a message, when a required field is empty,
     * an e-mail is not one, or the two passwords differ or are empty (not asked of Facebook users).
     */
    boolean checkFields() {
        // Cleared first so values from an earlier, failed check don't remain.
        mPostValues.clear();
        for (Map.Entry<RegistrationField, View> entry : mInputs.entrySet()) {
            RegistrationField field = entry.getKey();
            View input = entry.getValue();
            String value;
            if (input instanceof RadioGroup) {
                RadioGroup group = (RadioGroup) input;
                // Sends the checked option's visible label, the localized male or female string,
                // not its id.
                value = ((RadioButton) group.findViewById(group.getCheckedRadioButtonId())).getText().toString();
            } else if (input == btnFecha) {
                value = btnFecha.getText().toString();
                // An untouched date button still shows its prompt, and that counts as empty.
                if (value.equals(getString(R.string.fecha_de_nacimiento))) {
                    value = "";
                }
            } else {
                value = ((EditText) input).getText().toString().trim();
            }
            // Password fields skip the required and e-mail checks below. A typed password must be
            // non-empty and equal the trimmed confirmation, so "abc " and "abc" match.
            if ("password".equals(field.getType())) {
                if (isFacebook) {
                    value = password;
                } else if (value.equals("") || !value.equals(mPasswordConfirm.getText().toString().trim())) {
                    mPasswordView.setHintTextColor(getResources().getColor(R.color.redHint));
                    Toast.makeText(mContext, R.string.no_password_match, Toast.LENGTH_SHORT).show();
                    return false;
                }
            } else if (field.isRequired() && value.equals("")) {
                // A missing date gets its own message; any other empty required field gets the
                // general one.
                if (input == btnFecha) {
                    Toast.makeText(mContext, R.string.intro_set_correct_date, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, R.string.parametros2, Toast.LENGTH_SHORT).show();
                }
                return false;
            } else if ("email".equals(field.getType()) && !value.equals("")
                    && !Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
                Toast.makeText(mContext, R.string.intro_set_correct_email, Toast.LENGTH_SHORT).show();
                return false;
            }
            // The loop stops at the first failing field, so after a failure mPostValues holds only
            // the fields before it.
            field.setValue(value);
            mPostValues.put(field.getPost(), value);
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view == btnEnviar) {
            if (checkFields()) {
                // Nothing is sent unless every field passed.
                new UserRegisterTask().execute("https://www.registration.example/login/regdevice");
            }
        } else if (view == btnFecha) {
            startActivityForResult(new Intent(mContext, SetBirthSettingsDialog.class), SET_DATE_ACTIVITY);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SET_DATE_ACTIVITY && resultCode == RESULT_OK) {
            // The picker returns a Calendar under this extra. The formatted date becomes the
            // button text that checkFields reads.
            Calendar calendar = (Calendar) data.getSerializableExtra("com.bridario.puublix.extra2.calendar_date");
            btnFecha.setText(Utils.formatTimeString3(calendar.getTimeInMillis()));
        } else if (requestCode == SET_SHARE_ACTIVITY) {
            saveUserAndOpenMain();
        }
    }

    /** Keeps the registered user as the other registration screens do, then shows the device's main screen. */
    private void saveUserAndOpenMain() {
        SharedPreferences.Editor editor = preferences.edit();
        // Any of password, name, surname or email with no matching post name in the configuration
        // is stored as null.
        editor.putString("password", mPostValues.get("password"));
        editor.putString("id_device", idUserDevice);
        editor.putBoolean("is_user_registered", true);
        editor.putString("usuarioRegistro", mPostValues.get("name"));
        editor.putString("apellidoRegistro", mPostValues.get("surname"));
        editor.putString("emailRegistro", mPostValues.get("email"));
        if (isFacebook) {
            editor.putBoolean("is_user_logged", true);
            editor.putBoolean("user_logged_fb", true);
        }
        editor.putString("xid", RalnevanSDK.getXidKey(mContext));
        editor.putString("idRegistro", advertiser);
        editor.putString("udid", Utils.getUDID(mContext));
        SharedPreferencesCompat.apply(editor);
        // Facebook users go straight to the main screen without the confirmation dialog.
        if (isFacebook) {
            openMain();
            return;
        }
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.registered_dialog);
        // Not cancelable, so only OK closes it, and OK always opens the main screen.
        dialog.setCancelable(false);
        dialog.show();
        Button btnOK = (Button) dialog.findViewById(R.id.btnOK);
        btnOK.setBackgroundDrawable(buttonBackground());
        btnOK.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).foregroundHEX));
        btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
                openMain();
            }
        });
    }

    private void openMain() {
        // Opens the tablet or the phone main screen, depending on the device.
        Intent intent = new Intent(getApplicationContext(), AppConfigUtils.isTablet(mContext) ? MainActivityTablet.class : MainActivity.class);
        intent.putExtra("com.bridario.puublix2.extra.force_sync", true);
        // NEW_TASK with CLEAR_TASK empties the back stack, so back from the main screen doesn't
        // return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /** POST /login/regdevice: 200 registered, 400 missing parameters, 401 user exists, 500 error. */
    class UserRegisterTask extends AsyncTask<String, String, String> {
        /**
         * Stays 0 when the request throws, and onPostExecute then shows the internal error
         * message.
         */
        private int status;

        @Override
        protected void onPreExecute() {
            progress = new ProgressDialog(mContext);
            progress.setTitle(getString(R.string.procesando));
            progress.setMessage(getString(R.string.enviando_));
            progress.setCancelable(false);
            progress.show();
        }

        @Override
        protected String doInBackground(String... url) {
            HttpClient client = new DefaultHttpClient();
            HttpPost post = new HttpPost(url[0]);
            String json = "";
            try {
                List<BasicNameValuePair> values = new ArrayList<BasicNameValuePair>();
                // Fixed parameters go first, then the form values in field order. A post name
                // equal to a fixed key is sent twice.
                values.add(new BasicNameValuePair("idAdvertiser", advertiser));
                values.add(new BasicNameValuePair("XID", RalnevanSDK.getXidKey(mContext)));
                values.add(new BasicNameValuePair("platform", "Android"));
                values.add(new BasicNameValuePair("udid", Utils.getUDID(mContext)));
                values.add(new BasicNameValuePair("arn", preferences.getString("pref_registration_arn", "")));
                values.add(new BasicNameValuePair("facebook", isFacebook ? "1" : "0"));
                for (Map.Entry<String, String> value : mPostValues.entrySet()) {
                    values.add(new BasicNameValuePair(value.getKey(), value.getValue()));
                }
                // Sent as a UTF-8, url-encoded form body.
                post.setEntity(new UrlEncodedFormEntity(values, "UTF-8"));
                HttpResponse response = client.execute(post);
                json = EntityUtils.toString(response.getEntity());
                status = response.getStatusLine().getStatusCode();
            } catch (IOException e) {
            } finally {
                // Runs on success and on failure alike.
                client.getConnectionManager().shutdown();
            }
            return json;
        }

        @Override
        protected void onPostExecute(String str) {
            progress.dismiss();
            if (status == 200) {
                try {
                    JSONObject result = new JSONObject(str).getJSONObject("result");
                    idUserDevice = result.getString("idUserDevice");
                    // The points dialog opens only when points were added and the id is non-empty.
                    // Its return comes back through onActivityResult as SET_SHARE_ACTIVITY.
                    if (result.getBoolean("pointsAdded") && !idUserDevice.equals("")) {
                        Intent dialog = new Intent(mContext, SharedDialog.class);
                        dialog.putExtra("Points", result.getString("points"));
                        startActivityForResult(dialog, SET_SHARE_ACTIVITY);
                    } else {
                        saveUserAndOpenMain();
                    }
                } catch (Exception e) {
                    // A 200 reply that isn't the expected JSON shows the internal error message,
                    // and nothing is stored.
                    Toast.makeText(mContext, R.string.error_interno, Toast.LENGTH_SHORT).show();
                }
            } else if (status == 400) {
                Toast.makeText(mContext, R.string.parametros, Toast.LENGTH_SHORT).show();
            } else if (status == 401) {
                Toast.makeText(mContext, R.string.user_exist, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mContext, R.string.error_interno, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
