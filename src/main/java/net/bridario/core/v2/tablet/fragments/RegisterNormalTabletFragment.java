/*
 * Builds and submits a tablet registration form whose fields come from a JSON config cached in the
 * default SharedPreferences. The form can be prefilled by an earlier Facebook sign-in.
 * onCreateView parses the field list, calls setupWidgets to bind the static layout, then calls
 * populateRegistrationFields to add one widget per field. Pressing the register button runs the
 * validators, which write each accepted value into mPostValues under the field's post key. The
 * inner AsyncTask posts those values and sorts the reply by HTTP status. A successful reply either
 * opens a points dialog or stores the new account in preferences and returns to the main screen.
 */
package net.bridario.core.v2.tablet.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.InputType;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnevan.sdk.api.RalnevanSDK;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.bridario.core.v1.commons.ui.WebActivity;
import net.bridario.core.v1.commons.util.SharedPreferencesCompat;
import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.model.RegistrationField;
import net.bridario.core.v2.tablet.DateDialogTabletActivity;
import net.bridario.core.v2.tablet.MainActivityTablet;
import net.bridario.core.v2.tablet.SharedTabletDialogActivity;
import net.bridario.core.v2.tablet.util.UtilTablet;
import net.bridario.core.v2.ui.shop.DrawerArrowDrawable;
import net.bridario.demoja5291id4767.R;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfigUtils;

/**
 * Fragment that also acts as the click listener for the register button, the date button and the
 * policy link. The onClick method compares the clicked view with each of these fields to tell them
 * apart.
 */
public class RegisterNormalTabletFragment extends Fragment implements View.OnClickListener {

    private Context mContext = getActivity();

    /**
     * Created by the task's onPreExecute and kept on the fragment, so that onPostExecute and
     * onDestroyView can dismiss it.
     */
    ProgressDialog progress;

    /**
     * Request code for the points dialog. onActivityResult acts on it only when that activity
     * returns result code 1.
     */
    static final int SET_SHARE_ACTIVITY = 1;
    /**
     * Request code for the date picker. Its result is a Calendar that becomes the date button's
     * label.
     */
    static final int SET_DATE_ACTIVITY = 5;

    //VARIABLES PARA LAS RESPUESTAS DE LA PETICION AL SERVIDOR
    private int RESPONSE_OK = 200, RESPONSE_OK_PUUBLIX = 201, RESPONSE_ERROR = 500,
            RESPONSE_MISSING_PARAMS = 400,
            RESPONSE_USER_EXIST = 401;
    /**
     * Outcome code written by doInBackground and read by onPostExecute. The values are 1 for 200,
     * 2 for 400, 3 for 401 and 4 for 500 or an IOException. Any other status leaves the previous
     * value, which starts at 0 and matches no case.
     */
    private int opcionDevuelta = 0;

    /**
     * These values are filled from the fragment arguments after a Facebook sign-in.
     * checkFieldsRegisterForFacebook turns any missing value into "". The request adds them
     * directly when isFacebook is set.
     */
    private String nombre = "",
            apellido = "",
            email = "", platform = "Android",
            password = "",
            genre = "",
            x_api_key, idUserDevice;

    /**
     * Results of the last register press. All three must be true before the request is sent.
     */
    private boolean passWordOk = true, editTextOk = true, dateOk = true;

    private LinearLayout mLayoutFields, layDataAccess, layPersonalInformation;
    private ViewGroup mLayoutParent;
    private EditText mPasswordView, mPasswordConfirm;
    private TextView txtPolitica, mTitle, textNuevaCuenta, textInfo, txtRegistroIcono, mTitleTextView, txtInfo;
    private Button btnRegistrar, btnFecha;
    private RelativeLayout mHeadBar;
    private SharedPreferences preferences;
    private ImageView imageView;
    private String xid, devId, telefono, cp;
    private DrawerArrowDrawable drawerArrowDrawable;

    private static String uniqueID;
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";

    /**
     * When true, the name, surname, email and known gender are locked, the password block is left
     * out and password validation always passes.
     */
    private boolean isFacebook = false;
    /**
     * Filled once in onCreateView from the cached config, in server order. This order decides the
     * order of the widgets.
     */
    private ArrayList<RegistrationField> mFieldsList = new ArrayList();
    /**
     * Each accepted field is appended here with its value set, on every validation pass.
     */
    private ArrayList<RegistrationField> mFieldsListToSend = new ArrayList();


    /**
     * Read from the preference "id" and sent as idAdvertiser. It is also saved as "idRegistro"
     * after registration.
     */
    String title = "", advertiser = "";
    private String vengo_de = "";
    /**
     * Form values keyed by each field's post name. The validators, the gender checkboxes and the
     * password check all write here. A later write for the same key replaces the earlier one. The
     * task sends every entry, and the saved profile reads the "password", "name", "surname" and
     * "email" keys from here.
     */
    private HashMap<String, String> mPostValues = new HashMap();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SET_SHARE_ACTIVITY:
                // The points dialog must return 1 to count as confirmed. Any other result saves
                // nothing and leaves the form on screen.
                if (resultCode == 1) {
                    SharedPreferences.Editor editor = preferences.edit();
                    // Habilitamos la posibilidad de loggearse con estas credenciales a través del
                    // password.
                    editor.putString("password", mPostValues.get("password"));

                    // idUserDevice was set by onPostExecute before the points dialog was opened,
                    // so it holds the id from the server reply.
                    editor.putString("id_device", idUserDevice);
                    editor.putBoolean("is_user_registered", true);
                    editor.putString("usuarioRegistro", mPostValues.get("name"));
                    editor.putString("apellidoRegistro", mPostValues.get("surname"));
                    editor.putString("emailRegistro", mPostValues.get("email"));
                    // For a Facebook sign-up, the values from the arguments replace the
                    // form-derived ones just written, and the user is also marked as logged in.
                    if (isFacebook) {
                        editor.putBoolean("is_user_logged", true);
                        editor.putBoolean("user_logged_fb", true);
                        editor.putString("password", password);
                        editor.putString("usuarioRegistro", nombre);
                        editor.putString("apellidoRegistro", apellido);
                        editor.putString("emailRegistro", email);
                    }

                    editor.putString("xid", xid);
                    editor.putString("idRegistro", advertiser);
                    editor.putString("udid", devId);
                    // The three keys below are saved for both paths. All edits are committed
                    // together by this single apply.
                    SharedPreferencesCompat.apply(editor);
                    // A Facebook user goes straight to the main fragment. Others first see the
                    // non-cancelable "registered" dialog, whose button performs the same
                    // navigation.
                    if (isFacebook) {
                        ((MainActivityTablet) getActivity()).setAndGoToMainFragment();
                    } else {
                        alertarAlUsuario();
                    }

                }
                break;
            case SET_DATE_ACTIVITY:
                if (resultCode == Activity.RESULT_OK) {
                    // Setting the button text here is what makes checkValuesButton treat the date
                    // as chosen. Before this, the label equals the uppercased field name, which
                    // counts as no date.
                    Calendar calenda = (Calendar) data
                            .getSerializableExtra("com.bridario.puublix.extra2.calendar_date");

                    btnFecha.setText(Utils.formatTimeString3(calenda.getTimeInMillis()));
                }
                break;
        }
    }

    /**
     * Builds the form in a fixed order. Config fields are parsed, then setupWidgets binds the
     * static views that populateRegistrationFields later fills. Prefill arguments are read and
     * null-checked before any widget uses them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.register_tablet_m1, container, false);
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        try {
            // Missing arguments throw here, and the catch sets the value to "". The value is
            // stored but not read anywhere else in this class.
            vengo_de = getArguments().getString("Vengo");
        } catch (Exception ex) {
            vengo_de = "";
        }

        title = AppConfigUtils.getConfiguration(getActivity()).title;

        // An empty string is used when the device has no stored "id".
        advertiser = preferences.getString("id", "");

        // An empty or missing config makes the JSONObject constructor throw. The empty catch then
        // leaves mFieldsList empty, so no dynamic fields are shown.
        String jsonConfig = preferences.getString("fullNewJsonConfig", "");
        JSONArray registrationField;
        try {
            JSONObject jsonObject = new JSONObject(jsonConfig);
            // The field array is read only when the config also contains a "categoriesNew" key.
            // Otherwise the form stays without dynamic fields.
            if (jsonObject.has("categoriesNew")) {
                registrationField = jsonObject.getJSONArray("registrationField");

                // Each entry needs name, type, post and required. A missing key or bad value
                // throws and ends the loop, but the fields already added stay in the list.
                for (int i = 0; i < registrationField.length(); i++) {
                    jsonObject = registrationField.getJSONObject(i);
                    RegistrationField register = new RegistrationField();

                    String name = jsonObject.getString("name");
                    String type = jsonObject.getString("type");
                    String post = jsonObject.getString("post");
                    boolean required = jsonObject.getBoolean("required");

                    register.setName(name);
                    register.setType(type);
                    register.setPost(post);
                    register.setRequired(required);
                    mFieldsList.add(register);
                }
            }
        } catch (Exception ex) {
        }
        // Must run before populateRegistrationFields, because it assigns layDataAccess,
        // layPersonalInformation and mLayoutFields, which the field widgets are added to.
        setupWidgets(view);

        // Bundle.getString returns null for absent keys, so a normal sign-up ends with null
        // strings here. A missing bundle throws and resets everything to empty and isFacebook to
        // false.
        try {
            nombre = getArguments().getString("usuarioRegistro");
            apellido = getArguments().getString("apellidoRegistro");
            email = getArguments().getString("emailRegistro");
            password = getArguments().getString("password");
            genre = getArguments().getString("Sexo");
            isFacebook = getArguments().getBoolean("Facebook", false);

        } catch (Exception ex) {
            nombre = "";
            apellido = "";
            email = "";
            password = "";
            genre = "";
            isFacebook = false;
        }
        // Must precede populateRegistrationFields, which calls genre.equals and would fail on a
        // null genre.
        checkFieldsRegisterForFacebook(nombre, apellido, email, password, genre);
        // Keeps the keyboard from opening on its own when the form appears.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        populateRegistrationFields(nombre, apellido, email, isFacebook, genre);

        // txtInfo is bound to the same view that setupWidgets already filled, so this text
        // replaces that earlier one.
        if (AppConfigUtils.getConfiguration(getActivity()).registerWizard) {
            txtInfo.setText(getActivity().getResources().getString(R.string.infoRegistro));
        } else {
            txtInfo.setText(getActivity().getResources().getString(R.string.infoRegistroNoLogin));

        }
        return view;
    }

    /**
     * Only the fields of this fragment are reset. Each is set to "" when its matching argument is
     * null. The arguments are the same values, so a Facebook-provided string is never overwritten.
     */
    private void checkFieldsRegisterForFacebook(String name, String surname, String email, String password, String genre) {
        if (name == null) {
            this.nombre = "";
        }
        if (surname == null) {
            this.apellido = "";
        }
        if (email == null) {
            this.email = "";
        }
        if (password == null) {
            this.password = "";
        }
        if (genre == null) {
            this.genre = "";
        }
    }

    /**
     * Creates one widget per configured field. Text, phone, number and email fields use a shared
     * EditText. Gender gets a pair of checkboxes, date gets a button, and password gets a two-box
     * block with a visibility toggle. Each widget is added to either the access section or the
     * personal section. The RegistrationField is stored as the widget's tag, so the validators can
     * find its post key and required flag.
     */
    private void populateRegistrationFields(String name, String surname, String email, boolean isFacebook, String genre) {
        for (int i = 0; i < mFieldsList.size(); i++) {
            final RegistrationField field = mFieldsList.get(i);
            // El array mFieldsList contiene todos los campos
            // de registro que proporcione el servidor.
            final EditText mTexto = new EditText(getActivity());

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) AppConfigUtils.dpToPx(getActivity(), 50));
            // These margins are raw pixels. The height of 50 above is converted from dp.
            params.setMargins(0, 15, 0, 0);

            final View mLayoutWrapperParent = mTexto;

            mTexto.setLayoutParams(params);
            mTexto.setTextSize(14);
            mTexto.setTextColor(getActivity().getResources().getColor(R.color.almost_black));
            mTexto.setHintTextColor(Color.parseColor("#d2d2d2"));
            mTexto.setPadding(25, 0, 0, 0);
            mTexto.setBackgroundResource(R.drawable.bg_app_gray_register_corners);
            // The tag is how checkValuesEditText and checkValuesButton map a widget back to its
            // field.
            mTexto.setTag(field);
            mTexto.setHint(field.getName());

            // The string type is first mapped to a case number. An unknown type keeps -1, and no
            // widget is added for it. Only the separator at the end of the loop is added.
            int type = -1;
            switch (field.getType()) {
                case "email":
                    type = 5;
                    break;

                case "password":
                    type = 4;
                    break;

                case "text":
                    type = 0;
                    break;

                case "phone":
                    type = 2;
                    break;

                case "date":
                    type = 3;
                    break;

                case "sex":
                    type = 1;
                    break;

                case "number":
                    type = 6;
                    break;
            }

            switch (type) {
                case 0:
                    mTexto.setInputType(InputType.TYPE_CLASS_TEXT);
                    // Only the fields posted as "name" and "surname" are prefilled. Other text
                    // fields start empty.
                    if (field.getPost().equals("name")) {
                        mTexto.setText(name);
                    } else if (field.getPost().equals("surname")) {
                        mTexto.setText(surname);
                    }
                    // Facebook-provided names are shown but locked.
                    if (isFacebook) {
                        if (field.getPost().equals("name") || field.getPost().equals("surname")) {
                            mTexto.setEnabled(false);
                        }
                    }

                    layPersonalInformation.addView(mLayoutWrapperParent);
                    break;

                case 1:

                    // Gender is shown as a label plus two checkboxes in one horizontal row. The
                    // row, not the checkboxes, is the direct child of layPersonalInformation.
                    final LinearLayout layoutContainerSex = new LinearLayout(getActivity());
                    LinearLayout.LayoutParams params_linear_sex = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    params_linear_sex.gravity = Gravity.LEFT;

                    layoutContainerSex.setOrientation(LinearLayout.HORIZONTAL);
                    layoutContainerSex.setPadding(10, 10, 10, 10);
                    layoutContainerSex.setLayoutParams(params_linear_sex);
                    layPersonalInformation.addView(layoutContainerSex);


                    TextView labelSex = new TextView(getActivity());
                    labelSex.setTextSize(14f);
                    labelSex.setText(field.getName() + ": ");
                    labelSex.setTextColor(Color.parseColor("#1a1a1a"));
                    labelSex.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    labelSex.setGravity(Gravity.LEFT);

                    layoutContainerSex.addView(labelSex);

                    View viewSeparator2 = new View(getActivity());
                    viewSeparator2.setLayoutParams(new ViewGroup.LayoutParams(
                            20, 20));
                    viewSeparator2.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    layoutContainerSex.addView(viewSeparator2);


                    // j = 0 builds the male option and j = 1 the female one. Their view ids are 1
                    // and 2, set below, which the click handler uses to find the other option.
                    for (int j = 0; j < 2; j++) {

                        CheckBox sexOption = new CheckBox(getActivity());
                        sexOption.setButtonDrawable(getActivity().getResources().getDrawable(R.drawable.selector_option));
                        sexOption.setPadding(25, 0, 0, 0);

                        if (j == 0) {
                            sexOption.setText(getActivity().getResources().getString(R.string.hombre));
                            // An empty genre also pre-selects male. A normal sign-up therefore
                            // starts with the post key set to "Hombre" before any click.
                            if (genre.equals("male") || genre.equals("")) {
                                sexOption.setChecked(true);

                                mPostValues.put(field.getPost(), "Hombre");
                            }
                        } else {
                            sexOption.setText(getActivity().getResources().getString(R.string.mujer));
                            if (genre.equals("female")) {
                                sexOption.setChecked(true);

                                mPostValues.put(field.getPost(), "Mujer");
                            }
                        }
                        // A gender from Facebook ("male" or "female") locks both options.
                        if (genre.equals("female") || genre.equals("male")) {
                            sexOption.setEnabled(false);
                            //Este el ejemplo para que no se pueda cambiar de sexo al llegar de Facebook.
                        }
                        sexOption.setTag(field);


                        sexOption.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));

                        // Makes the pair behave like radio buttons. The clicked box is always left
                        // checked, its visible text is stored under the field's post key, and the
                        // other box is unchecked. Clicking the selected option again keeps it
                        // selected.
                        sexOption.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                CheckBox mCheckOption = (CheckBox) view;
                                CheckBox mOther;
                                // The id is 1 for the male option and 2 for the female one, as
                                // assigned by setId(j + 1).
                                if (mCheckOption.getId() == 1) {
                                    mOther = (CheckBox) layoutContainerSex.findViewById(2);
                                } else {
                                    mOther = (CheckBox) layoutContainerSex.findViewById(1);
                                }
                                if (!mCheckOption.isChecked()) {
                                    mCheckOption.setChecked(true);

                                    mPostValues.put(field.getPost(),
                                            mCheckOption.getText().toString());
                                } else {
                                    mCheckOption.setChecked(true);

                                    mPostValues.put(field.getPost(),
                                            mCheckOption.getText().toString());

                                }
                                mOther.setChecked(false);
                            }
                        });
                        sexOption.setTextSize(14f);
                        sexOption.setId(j + 1);
                        layoutContainerSex.addView(sexOption);

                        View viewSeparator = new View(getActivity());
                        viewSeparator.setLayoutParams(new ViewGroup.LayoutParams(
                                20, 20));
                        viewSeparator.setBackgroundColor(Color.parseColor("#FFFFFF"));
                        layoutContainerSex.addView(viewSeparator);


                    }
                    break;
                case 2:
                    mTexto.setInputType(InputType.TYPE_CLASS_PHONE);
                    layPersonalInformation.addView(mLayoutWrapperParent);
                    break;
                case 3:
                    // Normal and pressed backgrounds come from the configured main and hover
                    // colours.
                    StateListDrawable stateListDrawable = AppConfigUtils.createStateDrawable(AppConfigUtils.createBorderedBackground(getActivity(), AppConfigUtils.getConfiguration(getActivity()).mainColorHEX, AppConfigUtils.getConfiguration(getActivity()).foregroundHEX),
                            AppConfigUtils.createBorderedBackground(getActivity(), AppConfigUtils.getConfiguration(getActivity()).hoverColorHEX, AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));
                    btnFecha = new Button(getActivity());
                    btnFecha.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    // This uppercased name is the "no date chosen" marker. checkValuesButton
                    // compares the label against it.
                    btnFecha.setText(field.getName().toUpperCase());
                    btnFecha.setTextSize(15);
                    btnFecha.setShadowLayer(1.0f, 0.0f, 1.0f, Color.BLACK);


                    btnFecha.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));
                    btnFecha.setTag(field);
                    btnFecha.setPadding(20, 25, 20, 25);
                    btnFecha.setBackgroundDrawable(stateListDrawable);

                    btnFecha.setGravity(Gravity.CENTER);
                    // The fragment's onClick recognises this button by reference and opens the
                    // date picker.
                    btnFecha.setOnClickListener(this);
                    layPersonalInformation.addView(btnFecha);

                    break;
                case 4:
                    // Holds both password boxes in a weighted column with the visibility toggle
                    // beside it. mPasswordView and mPasswordConfirm are kept as fields for
                    // onClick's match check.
                    LinearLayout mLinearPassword = new LinearLayout(getActivity());

                    final View mLayoutWrapperParent2 = mLinearPassword;
                    LinearLayout.LayoutParams params_linear_password = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    params_linear_password.setMargins(0, 15, 0, 0);
                    mLinearPassword.setLayoutParams(params_linear_password);

                    mLinearPassword.setOrientation(LinearLayout.HORIZONTAL);

                    LinearLayout mLinearPasswordAndPassword2 = new LinearLayout(getActivity());
                    LinearLayout.LayoutParams params_linear_password2 = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            1.0f);
                    mLinearPasswordAndPassword2.setOrientation(LinearLayout.VERTICAL);
                    mLinearPasswordAndPassword2.setLayoutParams(params_linear_password2);

                    LinearLayout mLinearCheckBox = new LinearLayout(getActivity());
                    mLinearCheckBox.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));

                    final LinearLayout.LayoutParams params_checkBox = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);

                    params_checkBox.gravity = Gravity.CENTER_VERTICAL;

                    final CheckBox checkPassword = new CheckBox(getActivity());
                    checkPassword.setButtonDrawable(getActivity().getResources().getDrawable(R.drawable.show_pass));
                    checkPassword.setPadding(10, 10, 10, 10);
                    checkPassword.setLayoutParams(params_checkBox);
                    // Starts checked to match the masked input type set below. Checked means
                    // hidden and unchecked means plain text.
                    checkPassword.setChecked(true);
                    // CheckBox toggles its state before calling the click listener, so isChecked
                    // already reflects the new state here.
                    checkPassword.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (checkPassword.isChecked()) {
                                mPasswordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                mPasswordConfirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            } else {
                                mPasswordView.setInputType(InputType.TYPE_CLASS_TEXT);
                                mPasswordConfirm.setInputType(InputType.TYPE_CLASS_TEXT);
                            }
                        }
                    });

                    mLinearCheckBox.addView(checkPassword);

                    mPasswordView = new EditText(getActivity());
                    mPasswordView.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            (int) AppConfigUtils.dpToPx(getActivity(), 50)));

                    mPasswordView.setTextSize(14);
                    mPasswordView.setTextColor(getActivity().getResources().getColor(R.color.almost_black));
                    mPasswordView.setHintTextColor(Color.parseColor("#d2d2d2"));
                    mPasswordView.setPadding(25, 0, 0, 0);
                    mPasswordView.setBackgroundResource(R.drawable.bg_app_gray_register_corners);

                    mPasswordView.setTag(field);
                    mPasswordView.setHint(field.getName());
                    mPasswordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mLinearPasswordAndPassword2.addView(mPasswordView);

                    View viewSeparator = new View(getActivity());
                    viewSeparator.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, 20));
                    viewSeparator.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    mLinearPasswordAndPassword2.addView(viewSeparator);

                    mPasswordConfirm = new EditText(getActivity());
                    mPasswordConfirm.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            (int) AppConfigUtils.dpToPx(getActivity(), 50)));
                    mPasswordConfirm.setTextSize(14);
                    mPasswordConfirm.setTextColor(getActivity().getResources().getColor(R.color.almost_black));
                    mPasswordConfirm.setHintTextColor(Color.parseColor("#d2d2d2"));
                    mPasswordConfirm.setPadding(25, 0, 0, 0);
                    mPasswordConfirm.setBackgroundResource(R.drawable.bg_app_gray_register_corners);
                    // This box is tagged with a plain string instead of a RegistrationField,
                    // because it is only compared with mPasswordView and never posted on its own.
                    mPasswordConfirm.setTag("ConfirmarPass");
                    mPasswordConfirm.setHint(getActivity().getResources().getString(R.string.confirm_password));
                    mPasswordConfirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mLinearPasswordAndPassword2.addView(mPasswordConfirm);
                    mLinearPassword.addView(mLinearPasswordAndPassword2);

                    mLinearPassword.addView(mLinearCheckBox);
                    // The block is still built for Facebook users, but it is not shown.
                    // validPassword passes them without reading its text.
                    if (!isFacebook) {
                        layDataAccess.addView(mLayoutWrapperParent2);
                    }
                    break;
                case 5:
                    mTexto.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    // Every email-type field is prefilled with the same email, which is empty
                    // unless given as an argument.
                    mTexto.setText(email);
                    if (isFacebook) {
                        if (field.getPost().equals("email")) {
                            mTexto.setEnabled(false);
                        }
                    }
                    layDataAccess.addView(mLayoutWrapperParent);


                    break;
                case 6:
                    mTexto.setInputType(InputType.TYPE_CLASS_PHONE);
                    layPersonalInformation.addView(mLayoutWrapperParent);
                    break;
            }
            // One spacer is added to mLayoutFields for every config field, whatever its type,
            // including unknown ones.
            View viewSeparator = new View(getActivity());
            viewSeparator.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 20));
            viewSeparator.setBackgroundColor(Color.parseColor("#FFFFFF"));
            mLayoutFields.addView(viewSeparator);

        }

    }

    // ---------------- Métodos útiles --------------------------
    private void setHeadBar() {
        // Builds the top-left drawer control. In portrait it shows an animated arrow tied to the
        // activity's drawer. In landscape it is hidden.
        if (!isAdded())
            return;
        if ((MainActivityTablet) getActivity() != null) {
            if (UtilTablet.getOrientacionPantalla(getActivity()) == Configuration.ORIENTATION_PORTRAIT) {
                drawerArrowDrawable = new DrawerArrowDrawable(getActivity().getResources());
                drawerArrowDrawable.setStrokeColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));
                imageView.setImageDrawable(drawerArrowDrawable);
                try {
                    ((MainActivityTablet) getActivity()).getDrawer().setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                        private float offset;
                        private boolean flipped;

                        @Override
                        public void onDrawerSlide(View drawerView, float slideOffset) {
                            offset = slideOffset;

                            // Sometimes slideOffset ends up so close to but not quite 1 or 0.
                            if (slideOffset >= .995) {
                                flipped = true;
                                // Snapping near both ends keeps the arrow's direction from
                                // flickering when the offset stops just short of 0 or 1.
                                drawerArrowDrawable.setFlip(flipped);
                            } else if (slideOffset <= .005) {
                                flipped = false;
                                drawerArrowDrawable.setFlip(flipped);
                            }

                            // The offset drives the drawable's animation between its two shapes.
                            drawerArrowDrawable.setParameter(offset);
                        }
                    });
                    // Toggles the start drawer, closing it when visible and opening it otherwise.
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (((MainActivityTablet) getActivity()).getDrawer().isDrawerVisible(Gravity.START)) {
                                ((MainActivityTablet) getActivity()).getDrawer().closeDrawer(Gravity.START);
                            } else {
                                ((MainActivityTablet) getActivity()).getDrawer().openDrawer(Gravity.START);
                            }
                        }
                    });
                } catch (NullPointerException ex) {
                }
            } else {
                // In landscape the drawer control is not needed, so the icon is removed from the
                // layout.
                imageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds the static views from the inflated layout and colours them from the app configuration.
     * The three section containers assigned here must exist before any field widgets are added.
     */
    private void setupWidgets(View view) {
        mHeadBar = (RelativeLayout) view.findViewById(R.id.headBar);
        mHeadBar.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));
        textNuevaCuenta = (TextView) view.findViewById(R.id.textNuevaCuenta);
        textNuevaCuenta.setTypeface(AppConfigUtils.getRobotoMediumFont(getActivity()));

        textInfo = (TextView) view.findViewById(R.id.textInfo);
        textInfo.setTypeface(AppConfigUtils.getRobotoRegularFont(getActivity()));

        GradientDrawable normalDrawable = AppConfigUtils.createBorderedBackground(getActivity(), AppConfigUtils.getConfiguration(getActivity()).mainColorHEX, AppConfigUtils.getConfiguration(getActivity()).foregroundHEX);
        GradientDrawable pressedDrawable = AppConfigUtils.createBorderedBackground(getActivity(), AppConfigUtils.getConfiguration(getActivity()).hoverColorHEX, AppConfigUtils.getConfiguration(getActivity()).foregroundHEX);
        StateListDrawable stateListDrawableFocus = AppConfigUtils.createStateDrawable(AppConfigUtils.createBorderedBackground(getActivity(), "#EEEEEE", "#808080", 1, 2), AppConfigUtils.createBorderedBackground(getActivity(), "#EEEEEE", "#808080", 1, 2));

        StateListDrawable stateListDrawableLayout = AppConfigUtils.createStateDrawable(normalDrawable, pressedDrawable);

        // Boton
        StateListDrawable stateListDrawable = AppConfigUtils.createStateDrawable(normalDrawable, pressedDrawable);

        StateListDrawable stateListDrawableLayoutFrases = AppConfigUtils.createStateDrawable(normalDrawable, pressedDrawable);

        mLayoutParent = (ViewGroup) view.findViewById(R.id.rootNode);

        mLayoutFields = (LinearLayout) view.findViewById(R.id.layoutFields);


        btnRegistrar = (Button) view.findViewById(R.id.btnEnviar);
        btnRegistrar.setOnClickListener(this);
        btnRegistrar.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));
        btnRegistrar.setBackgroundDrawable(stateListDrawable);


        txtPolitica = (TextView) view.findViewById(R.id.txtAviso);
        txtPolitica.setOnClickListener(this);
        txtPolitica.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));

        // mTitle, textInfo and txtInfo all refer to the same view with id textInfo. The text set
        // here is replaced later in onCreateView.
        mTitle = (TextView) view.findViewById(R.id.textInfo);
        mTitle.setText(R.string.infoRegistro);

        txtInfo = (TextView) view.findViewById(R.id.textInfo);


        txtRegistroIcono = (TextView) view.findViewById(R.id.txtRegistroIcono);
        txtRegistroIcono.setTypeface(AppConfigUtils.getToolsFont(getActivity()));
        txtRegistroIcono.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));

        layDataAccess = (LinearLayout) view.findViewById(R.id.layDataAccess);
        layPersonalInformation = (LinearLayout) view.findViewById(R.id.layPersonalInformation);

        imageView = (ImageView) view.findViewById(R.id.drawer_indicator);
        mTitleTextView = (TextView) view.findViewById(R.id.titleScreen);
        mTitleTextView.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));
        mTitleTextView.setTypeface(AppConfigUtils.getRobotoMediumFont(getActivity()));

        // In landscape the title keeps the text from the layout.
        if (UtilTablet.getOrientacionPantalla(getActivity()) == Configuration.ORIENTATION_PORTRAIT)
            mTitleTextView.setText(getActivity().getString(R.string.REGISTER_LOGIN_NORMAL));

        if (isAdded()) {
            setHeadBar();
        }
    }

    private boolean validEmail(CharSequence target) {
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Non-Facebook passwords must be equal and non-empty. For example, ("abc", "abc") is true,
     * while ("abc", "abd") and ("", "") are false.
     */
    private boolean validPassword(String pass, String pass2) {
        if (isFacebook) {  //Si el usuario viene de fb, no comprobaremos que lo pass no esten vacios.
            return true;
        } else if (pass.equals(pass2) && !pass.equals("") && !pass2.equals("")) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Shows the post-registration dialog. It is non-cancelable, so the only way out is its button,
     * which leads to the main fragment.
     */
    public void alertarAlUsuario() {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        dialog.setContentView(R.layout.registered_dialog);
        dialog.setCancelable(false);
        dialog.setOwnerActivity(getActivity());
        dialog.show();

        // The window size is changed after show(), copying the current attributes first, so the
        // dialog spans the full width.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);


        StateListDrawable stateListDrawable = AppConfigUtils.createStateDrawable(AppConfigUtils.createBorderedBackground(getActivity(), AppConfigUtils.getConfiguration(getActivity()).mainColorHEX, AppConfigUtils.getConfiguration(getActivity()).foregroundHEX),
                AppConfigUtils.createBorderedBackground(getActivity(), AppConfigUtils.getConfiguration(getActivity()).hoverColorHEX, AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));

        Button btnCerrar = (Button) dialog.findViewById(R.id.btnOK);
        btnCerrar.setBackgroundDrawable(stateListDrawable);
        btnCerrar.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));
        btnCerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                ((MainActivityTablet) getActivity()).setAndGoToMainFragment();

            }
        });

    }

    // ---------------------------VALIDACIONES DE FORMULARIO------------------
    public boolean checkValuesButton() {
        // Checks the non-text widgets among the direct children of the personal section. The date
        // button is handled, and the gender row is skipped. Returns false only when a required
        // date is still unset.
        boolean validForm = true;

        for (int i = 0; i < layPersonalInformation.getChildCount(); i++) {
            try {
                // The try/catch chain tells widget types apart by cast. A date Button fails the
                // CheckBox cast and is handled in the catch. An EditText or a LinearLayout fails
                // both casts and is skipped.
                CheckBox mButton = (CheckBox) layPersonalInformation.getChildAt(i);
                RegistrationField registrationField = (RegistrationField) mButton.getTag();
                if (mButton.isChecked()) {
                    registrationField.setValue(mButton.getText().toString());
                    mFieldsListToSend.add(registrationField);
                    mPostValues.put(registrationField.getPost(), mButton.getText()
                            .toString());
                }
            } catch (Exception cce) {
                try {
                    Button mDate = (Button) layPersonalInformation.getChildAt(i);
                    RegistrationField registrationField = (RegistrationField) mDate.getTag();
                    // An optional date with no choice is still added, with an empty value. Its
                    // post key is then sent as "".
                    if (!registrationField.isRequired()) {
                        // A date counts as chosen when the label no longer equals the uppercased
                        // field name. onActivityResult changes the label after a pick.
                        if (!mDate.getText().equals(registrationField
                                .getName().toUpperCase())) {
                            registrationField.setValue(mDate.getText().toString());
                            mFieldsListToSend.add(registrationField);
                            mPostValues.put(registrationField.getPost(), mDate.getText()
                                    .toString());
                        } else {
                            registrationField.setValue("");
                            mFieldsListToSend.add(registrationField);
                            mPostValues.put(registrationField.getPost(), "");
                        }

                    } else {
                        if (!mDate.getText().equals(registrationField
                                .getName().toUpperCase())) {
                            registrationField.setValue(mDate.getText().toString());
                            mFieldsListToSend.add(registrationField);
                            mPostValues.put(registrationField.getPost(), mDate.getText()
                                    .toString());
                        } else {
                            try {
                                Toast.makeText(
                                        getActivity(),
                                        getActivity()
                                                .getResources()
                                                .getString(
                                                        R.string.intro_set_correct_date),
                                        Toast.LENGTH_SHORT).show();
                            }catch (Exception ex)
                            {}
                            validForm = false;
                        }
                    }
                } catch (Exception cce2) {
                    //Todo lo que no sea un botón se ignora.

                }
            }
        }

        return validForm;
    }

    /**
     * Checks the text inputs, first in the access section and then in the personal section. Each
     * accepted value is written into mPostValues and mFieldsListToSend. Failures are marked in
     * red, and every field is checked even after one fails.
     */
    public boolean checkValuesEditText() {
        boolean validForm = true;

        for (int i = 0; i < mLayoutFields.getChildCount(); i++) {
            try {
                // Non-EditText children fail this cast or the tag cast, and the catch skips them.
                // This covers the password block, which is a LinearLayout.
                EditText mTextField = (EditText) layDataAccess.getChildAt(i);
                RegistrationField registrationField = (RegistrationField) mTextField.getTag();
                // The trimmed text decides emptiness and email validity. The untrimmed text is
                // what gets stored.
                String mText = mTextField.getText().toString().trim();
                // A required field that is empty turns its hint red. A required email that is
                // filled but malformed turns its text red and shows a toast.
                if (registrationField.isRequired()) {
                    if (!mText.equals("")) {
                        if (registrationField.getType().equals("email")) {
                            if (validEmail(mText)) {
                                registrationField.setValue(mTextField.getText().toString());
                                mFieldsListToSend.add(registrationField);
                                mPostValues.put(registrationField.getPost(),
                                        mTextField.getText()
                                                .toString());
                            } else {
                                validForm = false;
                                try {
                                    mTextField.setTextColor(getResources().getColor(R.color.redHint));
                                    Toast.makeText(
                                            getActivity(),
                                            getActivity()
                                                    .getResources()
                                                    .getString(
                                                            R.string.intro_set_correct_email),
                                            Toast.LENGTH_SHORT).show();
                                }catch (Exception ex)
                                {}
                            }
                        } else {
                            registrationField.setValue(mTextField.getText().toString());
                            mFieldsListToSend.add(registrationField);
                            mPostValues.put(registrationField.getPost(),
                                    mTextField.getText()
                                            .toString());
                        }
                    } else {
                        validForm = false;
                        try {
                            mTextField.setHintTextColor(getResources().getColor(R.color.redHint));
                        }catch (Exception ex)
                        {}
                    }

                } else {
                    // An optional email field is still matched against the email pattern. A blank
                    // one fails, because "" does not match.
                    if (registrationField.getType()
                            .equals("email")) {
                        if (validEmail(mTextField.getText().toString().trim())) {
                            registrationField.setValue(mTextField.getText().toString());
                            mFieldsListToSend.add(registrationField);
                            mPostValues.put(registrationField.getPost(),
                                    mTextField.getText()
                                            .toString());
                        } else {
                            validForm = false;
                            try {
                                mTextField.setTextColor(getResources().getColor(R.color.redHint));
                                Toast.makeText(
                                        getActivity(),
                                        getActivity()
                                                .getResources()
                                                .getString(
                                                        R.string.intro_set_correct_email),
                                        Toast.LENGTH_SHORT).show();
                            }catch (Exception ex)
                            {}
                        }
                    } else {
                        registrationField.setValue(mTextField.getText().toString());
                        mFieldsListToSend.add(registrationField);
                        mPostValues.put(registrationField.getPost(),
                                mTextField.getText()
                                        .toString());
                    }

                }

            } catch (Exception cce) {
                // no es un EditText, sino otro tipo de View
            }

        }
        // Same rules as the loop above, applied to the personal section. Phone, number and text
        // fields are all accepted as typed.
        for (int i = 0; i < layPersonalInformation.getChildCount(); i++) {
            try {
                EditText mTextField = (EditText) layPersonalInformation.getChildAt(i);
                RegistrationField registrationField = (RegistrationField) mTextField.getTag();
                String mText = mTextField.getText().toString().trim();
                if (registrationField.isRequired()) {
                    if (!mText.equals("")) {
                        if (registrationField.getType().equals("email")) {
                            if (validEmail(mText)) {
                                registrationField.setValue(mTextField.getText().toString());
                                mFieldsListToSend.add(registrationField);
                                mPostValues.put(registrationField.getPost(),
                                        mTextField.getText()
                                                .toString());
                            } else {
                                validForm = false;
                                try {
                                    mTextField.setTextColor(getResources().getColor(R.color.redHint));
                                    Toast.makeText(
                                            getActivity(),
                                            getActivity()
                                                    .getResources()
                                                    .getString(
                                                            R.string.intro_set_correct_email),
                                            Toast.LENGTH_SHORT).show();
                                }catch (Exception ex)
                                {}
                            }
                        } else {
                            registrationField.setValue(mTextField.getText().toString());
                            mFieldsListToSend.add(registrationField);
                            mPostValues.put(registrationField.getPost(),
                                    mTextField.getText()
                                            .toString());
                        }
                    } else {
                        validForm = false;
                        try {
                            mTextField.setHintTextColor(getResources().getColor(R.color.redHint));
                        }catch (Exception ex)
                        {}
                    }

                } else {
                    if (registrationField.getType()
                            .equals("email")) {
                        if (validEmail(mTextField.getText().toString().trim())) {
                            registrationField.setValue(mTextField.getText().toString());
                            mFieldsListToSend.add(registrationField);
                            mPostValues.put(registrationField.getPost(),
                                    mTextField.getText()
                                            .toString());
                        } else {
                            validForm = false;
                            try {
                                mTextField.setTextColor(getResources().getColor(R.color.redHint));
                                Toast.makeText(
                                        getActivity(),
                                        getActivity()
                                                .getResources()
                                                .getString(
                                                        R.string.intro_set_correct_email),
                                        Toast.LENGTH_SHORT).show();
                            }catch (Exception ex)
                            {}
                        }
                    } else {
                        registrationField.setValue(mTextField.getText().toString());
                        mFieldsListToSend.add(registrationField);
                        mPostValues.put(registrationField.getPost(),
                                mTextField.getText()
                                        .toString());
                    }

                }

            } catch (Exception cce) {
                // no es un EditText, sino otro tipo de View
            }

        }

        return validForm;
    }

    /**
     * Routes clicks from the three views registered with this fragment, told apart by reference.
     */
    @Override
    public void onClick(View view) {
        // Both validators run on every press, with no short-circuit, so all invalid fields are
        // marked at once.
        if (view == btnRegistrar) {

            //Comprobaremos toodos los EditText rellenos
            editTextOk = checkValuesEditText();

            //Comprobaremos todos los CheckBox y el date
            dateOk = checkValuesButton();

            // Validación de los Password.
            if (mPasswordView == null) {
                // No password field exists when the config lists no password type, so the password
                // check is skipped.
                passWordOk = true;
            } else if (validPassword(mPasswordView.getText().toString(),
                    mPasswordConfirm.getText().toString())) {
                passWordOk = true;
                mPasswordView.setTextColor(Color.BLACK);
                mPasswordConfirm.setTextColor(Color.BLACK);
                mPostValues.put("password",
                        mPasswordView.getText()
                                .toString());

            } else {
                passWordOk = false;
                mPasswordView.setTextColor(getResources().getColor(R.color.redHint));
                mPasswordConfirm.setTextColor(getResources().getColor(R.color.redHint));

                mPasswordView.setHintTextColor(getResources().getColor(R.color.redHint));
                mPasswordConfirm.setHintTextColor(getResources().getColor(R.color.redHint));

                Toast.makeText(
                        getActivity(),
                        getActivity().getResources().getString(
                                R.string.no_password_match),
                        Toast.LENGTH_SHORT).show();
            }

            // The request is sent only when the text fields, the dates and the passwords all
            // passed.
            if (editTextOk && passWordOk && dateOk) {
                // XID and device id are read now and stored in fields, because doInBackground
                // posts them and the success path saves them to preferences.
                xid = RalnevanSDK.getXidKey(getActivity());
                devId = Utils.getUDID(getActivity());

                // With no "ralnevan" preference, the request is sent at once. Otherwise a stored
                // "xid" preference must be non-empty first.
                if (preferences.getString("ralnevan", "").equals("")) {

                    UserRegisterFidelizacionTask mUserRegisterFidelizacionTas = new UserRegisterFidelizacionTask();
                    mUserRegisterFidelizacionTas.setShowProgressDialog(true);
                    mUserRegisterFidelizacionTas.execute("https://www.registration.example/login/regdevice");
                } else {
                    if (preferences.getString("xid", "").equals("") || preferences.getString("xid", "") == null) {
                        Toast.makeText(getActivity(),
                                R.string.error_no_xid,
                                Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        UserRegisterFidelizacionTask mUserRegisterFidelizacionTas = new UserRegisterFidelizacionTask();
                        mUserRegisterFidelizacionTas.setShowProgressDialog(true);
                        mUserRegisterFidelizacionTas.execute("https://www.registration.example/login/regdevice");
                    }
                }

            } else {
                Toast.makeText(getActivity(),
                        getActivity().getResources().getString(R.string.parametros2),
                        Toast.LENGTH_SHORT).show();
            }

        } else if (view == btnFecha) {
            // The chosen date comes back through onActivityResult under SET_DATE_ACTIVITY.
            Intent fechaNacimientoIntent = new Intent(getActivity(), DateDialogTabletActivity.class);
            startActivityForResult(fechaNacimientoIntent, SET_DATE_ACTIVITY);
        } else if (view == txtPolitica) {
            Intent webViewIntent = new Intent();
            webViewIntent.setClass(getActivity(), WebActivity.class);
            webViewIntent.putExtra("com.bridario.puublix2.extra.web_activity_titulo",
                    getString(R.string.avisoLegal));
            // The privacy page host is built by replacing its leading label with the configured
            // bundle name followed by ".apps".
            webViewIntent.putExtra("com.bridario.puublix2.extra.web_activity_url", "http://www.vendor.example/policy/privacy".replace("www.vendor", AppConfigUtils.getConfiguration(getActivity()).bundleName+".apps"));
            startActivity(webViewIntent);
        }
    }

    /**
     * Dismisses a visible progress dialog so it does not outlive the view. The fragment then
     * removes itself from the manager under its own tag. Any failure during removal is swallowed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        try {
            android.support.v4.app.Fragment fragment = getFragmentManager().findFragmentByTag(getTag());
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.remove(fragment);
            ft.commit();
        } catch (Exception ex) {
        }
    }

    //--------------ASYNC TASKS DEL REGISTRO-----------------
    public class UserRegisterFidelizacionTask extends
            AsyncTask<String, String, String> {

        /**
         * When false, onPreExecute creates no dialog. onClick always sets it to true before
         * execute.
         */
        private boolean showProgressDialog = false;

        @Override
        protected String doInBackground(String... address) {
            // Stays "" when the request throws, so onPostExecute still runs its switch, which then
            // shows the internal-error toast.
            String mResult = "";
            HttpClient client = new DefaultHttpClient();

            HttpPost post = new HttpPost(address[0]);
            HttpResponse response;
            try {
                // The 2 is only the starting capacity. The list grows to hold the fixed fields,
                // every mPostValues entry and the Facebook extras.
                List<BasicNameValuePair> postValues = new ArrayList<BasicNameValuePair>(
                        2);

                postValues.add(new BasicNameValuePair("idAdvertiser", advertiser));
                postValues.add(new BasicNameValuePair("XID", xid));
                postValues.add(new BasicNameValuePair("platform", platform));
                postValues.add(new BasicNameValuePair("udid", devId));
                // Every validated form value is posted under its field's post key, including the
                // password when one was entered.
                for (Map.Entry<String, String> valorActual : mPostValues.entrySet()) {
                    String key = valorActual.getKey();
                    String value = valorActual.getValue();
                    postValues.add(new BasicNameValuePair(key, value));
                }

                // For Facebook sign-ups, the argument values are appended after the form values.
                // The same name, such as "email", can therefore appear twice in the body.
                if (isFacebook) {
                    postValues.add(new BasicNameValuePair("password", password));
                    postValues.add(new BasicNameValuePair("name", nombre));
                    postValues.add(new BasicNameValuePair("surname", apellido));
                    postValues.add(new BasicNameValuePair("email", email));
                    postValues.add(new BasicNameValuePair("facebook", "1"));
                    // Any genre other than "male", including an empty one, is sent as "Mujer".
                    if (genre.equals("male")) {
                        postValues.add(new BasicNameValuePair("genre", "Hombre"));
                    } else {
                        postValues.add(new BasicNameValuePair("genre", "Mujer"));
                    }


                } else {
                    postValues.add(new BasicNameValuePair("facebook", "0"));
                }

                // The body is form-urlencoded in UTF-8 so that non-ASCII names survive.
                post.setEntity(new UrlEncodedFormEntity(postValues, "UTF-8"));

                // The body is read before the status, so an error reply's body still reaches
                // onPostExecute.
                response = client.execute(post);
                mResult = EntityUtils.toString(response.getEntity());

                StatusLine status = response.getStatusLine();

                if (status.getStatusCode() == RESPONSE_OK)
                    opcionDevuelta = 1;
                else if (status.getStatusCode() == RESPONSE_MISSING_PARAMS)
                    opcionDevuelta = 2;
                else if (status.getStatusCode() == RESPONSE_USER_EXIST)
                    opcionDevuelta = 3;
                else if (status.getStatusCode() == RESPONSE_ERROR)
                    opcionDevuelta = 4;
            } catch (IOException ex) {
                // A network failure is reported like a server error (500), with the internal-error
                // toast.
                opcionDevuelta = 4;
            }
            return mResult;
        }

        /**
         * Runs on the UI thread. It first closes the progress dialog, then returns if the fragment
         * has been detached. Otherwise it acts on opcionDevuelta.
         */
        @Override
        protected void onPostExecute(String jsonString) {
            super.onPostExecute(jsonString);
            if (progress != null && isAdded()) {
                progress.dismiss();
            }
            // A detached fragment has no activity for toasts or navigation, so the result is
            // dropped.
            if (!isAdded() || getActivity() == null) {
                return;
            }

            if (jsonString != null) {
                switch (opcionDevuelta) {
                    case 1:
                        try {
                            // A success reply must contain a "result" object with idUserDevice,
                            // points and pointsAdded. Any missing key throws a JSONException, and
                            // the empty catch then saves nothing.
                            JSONObject jsonObject = new JSONObject(jsonString).getJSONObject("result");
                            idUserDevice = jsonObject.getString("idUserDevice");
                            String points = jsonObject.getString("points");
                            boolean pointsAdded = jsonObject.getBoolean("pointsAdded");
                            // When points were awarded, saving is left to onActivityResult after
                            // the points dialog returns 1. Otherwise the account is saved here
                            // directly.
                            if (pointsAdded && !idUserDevice.equals("")) {
                                Intent sharedDialog = new Intent(getActivity(), SharedTabletDialogActivity.class);
                                sharedDialog.putExtra("Points", points);
                                startActivityForResult(sharedDialog, SET_SHARE_ACTIVITY);
                            } else {
                                // Uses the same preference keys as onActivityResult, so both paths
                                // leave the same stored profile.
                                SharedPreferences.Editor editor = preferences.edit();
                                // Habilitamos la posibilidad de loggearse con estas credenciales a través del
                                // password.
                                editor.putString("password", mPostValues.get("password"));

                                editor.putString("id_device", idUserDevice);
                                editor.putBoolean("is_user_registered", true);
                                editor.putString("usuarioRegistro", mPostValues.get("name"));
                                editor.putString("apellidoRegistro", mPostValues.get("surname"));
                                editor.putString("emailRegistro", mPostValues.get("email"));
                                if (isFacebook) {
                                    editor.putBoolean("is_user_logged", true);
                                    editor.putBoolean("user_logged_fb", true);
                                    editor.putString("password", password);
                                    editor.putString("usuarioRegistro", nombre);
                                    editor.putString("apellidoRegistro", apellido);
                                    editor.putString("emailRegistro", email);
                                }

                                editor.putString("xid", xid);
                                editor.putString("idRegistro", advertiser);
                                editor.putString("udid", devId);
                                SharedPreferencesCompat.apply(editor);
                                if (isFacebook) {
                                    ((MainActivityTablet) getActivity()).setAndGoToMainFragment();
                                } else {
                                    alertarAlUsuario();
                                }

                                // This is called after the dialog or navigation above has been
                                // started. Any exception from it is ignored.
                                try {
                                    ((MainActivityTablet) getActivity()).checkLogin();

                                } catch (Exception ex) {
                                }
                            }
                        } catch (JSONException e) {
                        }
                        break;
                    // The server answered 400, so a missing-parameters toast is shown and the form
                    // stays editable.
                    case 2:
                        Toast.makeText(getActivity(),
                                getActivity().getResources().getString(R.string.parametros),
                                Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        Toast.makeText(getActivity(),
                                getActivity().getResources().getString(
                                        R.string.user_exist),
                                Toast.LENGTH_SHORT).show();
                        break;
                    case 4:
                        Toast.makeText(getActivity(),
                                R.string.error_interno,
                                Toast.LENGTH_SHORT).show();
                        break;
                }

            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (showProgressDialog) {
                // The dialog is stored in the fragment field, not in the task, so onDestroyView
                // can dismiss it.
                progress = new ProgressDialog(getActivity());
                progress.setTitle(getActivity().getResources().getString(
                        R.string.procesando));
                progress.setMessage(getActivity().getResources().getString(
                        R.string.enviando_));
                progress.show();
            }
        }

        /**
         * Must be called before execute(), because onPreExecute reads the flag at that point.
         */
        public void setShowProgressDialog(boolean show) {
            showProgressDialog = show;
        }

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }
    }
}
