/*
 * Builds a tablet registration form from field definitions stored as JSON in the default shared
 * preferences, validates what the user enters and posts it to a registration web service.
 * onCreateView reads the field list and any arguments for a pre-filled isFacebook registration,
 * setupWidgets binds the static layout, and populateRegistrationFields creates one input per field
 * in either layDataAccess or layPersonalInformation. Tapping btnRegistrar runs
 * checkValuesEditText, checkValuesButton and the password check, which fill mPostValues; if all
 * pass, UserRegisterFidelizacionTask sends mPostValues together with device identifiers. On
 * success the user data is written to preferences and a confirmation dialog is shown, either at
 * once or after SharedTabletDialogActivity returns through onActivityResult.
 */
package net.bridario.core.v2.tablet.shop;

import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.text.InputType;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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
import net.bridario.core.v2.tablet.SharedTabletDialogActivity;
import net.bridario.core.v2.tablet.util.UtilTablet;
import net.bridario.core.v2.ui.shop.DrawerArrowDrawable;
import net.bridario.demoja5291id4767.R;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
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
 * Acts as its own click listener for the register button, the date button and the policy text;
 * onClick tells them apart by comparing the clicked view with the stored fields.
 */
public class RegisterNormalShopTabletFragment extends Fragment implements View.OnClickListener {

    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
    private static String uniqueID = null;

    /**
     * Request codes passed to startActivityForResult, so onActivityResult can tell the points
     * screen from the date picker.
     */
    static final int SET_SHARE_ACTIVITY = 1;
    static final int SET_DATE_ACTIVITY = 5;

    private Button btnRegistrar;
    private ImageView imageView;

    private String idUserDevice;

    /**
     * HTTP status codes that doInBackground maps to opcionDevuelta: 200 to 1, 400 to 2, 401 to 3
     * and 500 to 4. A 201 reply matches none of the codes compared there, so it leaves
     * opcionDevuelta as it was.
     */
    private int RESPONSE_OK = 200,
            RESPONSE_OK_PUUBLIX = 201,
            RESPONSE_ERROR = 500,
            RESPONSE_MISSING_PARAMS = 400,
            RESPONSE_USER_EXIST = 401;

    /**
     * Outcome of the last request. doInBackground writes it on the background thread and
     * onPostExecute reads it: 0 means none set yet, 1 success, 2 missing parameters, 3 user
     * exists, 4 server or network error. It lives on the fragment, so its value carries over from
     * one request to the next.
     */
    private int opcionDevuelta = 0;

    /**
     * Pre-fill values from the fragment arguments. After checkFieldsRegisterForFacebook none of
     * them is null, which matters because populateRegistrationFields and doInBackground call
     * equals on genre.
     */
    private String
            nombre = "",
            apellido = "",
            email = "",
            platform = "Android",
            password = "",
            genre = "";

    /**
     * Results of the three checks that onClick runs; all must be true before the request is sent.
     */
    private boolean
            passWordOk = true,
            editTextOk = true,
            dateOk = true;

    /**
     * advertiser is the "id" preference, sent as idAdvertiser and saved as idRegistro after a
     * successful registration.
     */
    String
            title = "",
            advertiser = "";

    /**
     * layDataAccess receives the email and password inputs and layPersonalInformation every other
     * input; mHeadBar is coloured but then hidden.
     */
    private LinearLayout
            layDataAccess,
            layPersonalInformation,
            mHeadBar;

    private TextView txtPolitica, txtInfo, txtRegistroIcono;

    /**
     * mFieldsList holds the field definitions parsed in onCreateView, in JSON order, and drives
     * populateRegistrationFields. mFieldsListToSend collects each field whose value the checks
     * accept, and entries are appended on every check.
     */
    private ArrayList<RegistrationField>

            mFieldsList = new ArrayList<>(),
            mFieldsListToSend = new ArrayList<>();

    private TextView mTitle,
            mTitleTextView;

    /**
     * Value of the "Vengo" argument, or empty when the fragment has no arguments.
     */
    private String vengo_de = "";

    /**
     * Form data keyed by each field's post name. Every entry becomes a request parameter in
     * doInBackground, and the name, surname, email and password entries are also saved to
     * preferences after success. A later put under the same key replaces the earlier one, so
     * repeated checks do not duplicate parameters.
     */
    private HashMap<String, String> mPostValues = new HashMap<>();

    /**
     * XID key and device id. onClick reads them just before the task starts, because
     * doInBackground sends them and both success paths save them.
     */
    private String
            xid,
            devId;

    private ViewGroup mLayoutParent;

    /**
     * populateRegistrationFields adds one divider per field here, so the child count equals the
     * number of fields; checkValuesEditText uses that count as its loop bound.
     */
    private LinearLayout mLayoutFields;

    private DrawerArrowDrawable drawerArrowDrawable;

    private SharedPreferences preferences;

    /**
     * Created only when a password field exists and null otherwise, which onClick checks before
     * validating. For an isFacebook registration the views are created but not added to the
     * layout.
     */
    private EditText mPasswordView;

    private EditText mPasswordConfirm;


    /**
     * Only the most recently built date button is kept, so onClick and onActivityResult reach just
     * that one.
     */
    private Button btnFecha;

    /**
     * Created in the task's onPreExecute and dismissed in onPostExecute.
     */
    ProgressDialog progress;

    private String telefono;
    /**
     * Setup the UI widgets
     */
    private void setupWidgets(View parentView) {

        mHeadBar = (LinearLayout) parentView.findViewById(R.id.head_bar);
        // mainColorHEX must be a string that Color.parseColor accepts, or it throws
        // IllegalArgumentException; the same holds for foregroundHEX and hoverColorHEX below.
        mHeadBar.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));
        mHeadBar.setVisibility(View.GONE);

        // Normal and pressed backgrounds in the configured main and hover colours. Once combined
        // into a StateListDrawable, the register button switches between them when pressed.
        GradientDrawable drawableNormalTest = AppConfigUtils.createBorderedBackground(getActivity(), AppConfigUtils.getConfiguration(getActivity()).mainColorHEX, AppConfigUtils.getConfiguration(getActivity()).foregroundHEX);
        GradientDrawable drawablePressedTest = AppConfigUtils.createBorderedBackground(getActivity(), AppConfigUtils.getConfiguration(getActivity()).hoverColorHEX, AppConfigUtils.getConfiguration(getActivity()).foregroundHEX);

        GradientDrawable drawableNormalBox = AppConfigUtils.createBorderedBackground(getActivity(), "#EEEEEE", "#808080", 1, 2);
        GradientDrawable drawablePressedBox = AppConfigUtils.createBorderedBackground(getActivity(), "#EEEEEE", "#808080", 1, 2);

        StateListDrawable stateListDrawableBox = AppConfigUtils.createStateDrawable(drawableNormalBox, drawablePressedBox);
        StateListDrawable stateListTest = AppConfigUtils.createStateDrawable(drawableNormalTest, drawablePressedTest);
        StateListDrawable stateListTestChech = AppConfigUtils.createStateDrawable(drawableNormalTest, drawablePressedTest);
        StateListDrawable stateListTestButtonSend = AppConfigUtils.createStateDrawable(drawableNormalTest, drawablePressedTest);

        mLayoutParent = (ViewGroup) parentView.findViewById(R.id.rootNode);

        mLayoutFields = (LinearLayout) parentView.findViewById(R.id.layoutFields);

        btnRegistrar = (Button) parentView.findViewById(R.id.btnEnviar);
        // Clicks land in this fragment's onClick, which compares the view with btnRegistrar.
        btnRegistrar.setOnClickListener(this);
        btnRegistrar.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));
        btnRegistrar.setBackgroundDrawable(stateListTest);

        txtPolitica = (TextView) parentView.findViewById(R.id.txtAviso);
        txtPolitica.setOnClickListener(this);
        txtPolitica.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));

        // mTitle and txtInfo both look up R.id.textInfo, so they are the same view; onCreateView
        // later overwrites this text depending on registerWizard.
        mTitle = (TextView) parentView.findViewById(R.id.textInfo);
        mTitle.setText(R.string.infoRegistro);

        txtInfo = (TextView) parentView.findViewById(R.id.textInfo);
        txtRegistroIcono = (TextView) parentView.findViewById(R.id.txtRegistroIcono);
        txtRegistroIcono.setTypeface(AppConfigUtils.getCategoriesFont(getActivity()));
        txtRegistroIcono.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));

        layDataAccess = (LinearLayout) parentView.findViewById(R.id.layDataAccess);
        layPersonalInformation = (LinearLayout) parentView.findViewById(R.id.layPersonalInformation);

        imageView = (ImageView) parentView.findViewById(R.id.drawer_indicator);

        mTitleTextView = (TextView) parentView.findViewById(R.id.titleScreen);

        // Only in portrait does the title get the register text; in landscape it keeps the
        // layout's text.
        if (UtilTablet.getOrientacionPantalla(getActivity()) == Configuration.ORIENTATION_PORTRAIT){
            mTitleTextView.setText(getActivity().getString(R.string.REGISTER_LOGIN_NORMAL));
        }

    }

    /**
     * Replaces any null pre-fill value with an empty string. The parameters shadow the fields:
     * each test reads the parameter but assigns the field, so the call has its effect when it is
     * passed the fields' own values, as onCreateView does.
     */
    private void checkFieldsRegisterForFacebook(String nombre, String apellido, String email, String password, String genre) {

        if (nombre == null) {

            this.nombre = "";

        }

        if (apellido == null) {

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
     * Builds views for each entry of mFieldsList, choosing the widget and the target layout by the
     * field's type: text, sex, phone, date and number go to layPersonalInformation, while email
     * and password go to layDataAccess. Each input carries its RegistrationField as its tag so the
     * check methods can read it back. It must run after setupWidgets, which looks up the layouts
     * it adds to.
     */
    private void populateRegistrationFields(String nombre, String apellido, String email, boolean isFacebook, String genre) {

        int sizeList = mFieldsList.size();

        for (int i = 0; i < sizeList; i++) {

            final RegistrationField field = mFieldsList.get(i);

            // Created for every field, but only the text, phone, email and number cases add it to
            // a layout.
            final EditText editTextValues = new EditText(getActivity());

            LinearLayout.LayoutParams parametersEdt = new LinearLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, (int) AppConfigUtils.dpToPx(
                    getActivity(), 50)
            );

            // These margins are raw pixels, unlike the height, which is converted from 50 dp.
            parametersEdt.setMargins(0, 15, 0, 0);

            editTextValues.setLayoutParams(parametersEdt);
            editTextValues.setTextSize(14);
            editTextValues.setTextColor(getActivity().getResources().getColor(R.color.almost_black));
            editTextValues.setHintTextColor(Color.parseColor("#d2d2d2"));
            editTextValues.setPadding(25, 0, 0, 0);
            editTextValues.setBackgroundResource(R.drawable.bg_app_gray_register_corners);
            // checkValuesEditText reads the field definition back through this tag.
            editTextValues.setTag(field);
            editTextValues.setHint(field.getName());

            switch (field.getType()) {

                case "text":

                    editTextValues.setInputType(InputType.TYPE_CLASS_TEXT);

                    // Only fields whose post key is "name" or "surname" are pre-filled; any other
                    // text field starts empty.
                    if (field.getPost().equals("name")) {

                        editTextValues.setText(nombre);

                    } else if (field.getPost().equals("surname")) {

                        editTextValues.setText(apellido);

                    }

                    // For an isFacebook registration the pre-filled name and surname are locked,
                    // so they keep the values from the arguments.
                    if (isFacebook) {

                        if (field.getPost().equals("name") || field.getPost().equals("surname")) {

                            editTextValues.setEnabled(false);

                        }

                    }

                    layPersonalInformation.addView(editTextValues);

                    break;

                case "sex":

                    // The checkboxes sit inside this container and not directly in
                    // layPersonalInformation, so checkValuesButton never sees them. The sex value
                    // reaches mPostValues only through the preselection and the click listener
                    // below.
                    final LinearLayout layoutContainerSex = new LinearLayout(
                            getActivity());

                    LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                    parameters.gravity = Gravity.LEFT;

                    layoutContainerSex.setOrientation(LinearLayout.HORIZONTAL);
                    layoutContainerSex.setPadding(10, 10, 10, 10);
                    layoutContainerSex.setLayoutParams(parameters);

                    layPersonalInformation.addView(layoutContainerSex);

                    TextView txtLabelForCheckSex = new TextView(getActivity());
                    txtLabelForCheckSex.setTextSize(14);
                    txtLabelForCheckSex.setText(field.getName() + ": ");
                    txtLabelForCheckSex.setTextColor(Color.parseColor("#1a1a1a"));
                    txtLabelForCheckSex.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    txtLabelForCheckSex.setGravity(Gravity.LEFT);

                    layoutContainerSex.addView(txtLabelForCheckSex);

                    View divisore_check = new View(getActivity());
                    divisore_check.setLayoutParams(new ViewGroup.LayoutParams(20, 20));
                    divisore_check.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    layoutContainerSex.addView(divisore_check);

                    // Two options: index 0 is male and gets id 1, index 1 is female and gets id 2.
                    // The click listener relies on these ids to find the other box.
                    for (int j = 0; j < 2; j++) {

                        final CheckBox checkBox = new CheckBox(getActivity());

                        checkBox.setButtonDrawable(getActivity().getResources().getDrawable(R.drawable.selector_option));
                        checkBox.setPadding(25, 0, 0, 0);

                        if (j == 0) {

                            checkBox.setText(getActivity().getResources().getString(R.string.hombre));

                            // An empty genre counts as male, so with no pre-filled genre the male
                            // box starts checked and "Hombre" is already in mPostValues. For
                            // example, genre "female" checks box 2 and stores "Mujer" instead.
                            if (genre.equals("male") || genre.equals("")) {

                                checkBox.setChecked(true);
                                // The preselection stores fixed Spanish words, while a click
                                // stores the checkbox's localized text, so the posted value
                                // depends on how the box was set.
                                mPostValues.put(field.getPost(), "Hombre");

                            }

                        } else {

                            checkBox.setText(getActivity().getResources().getString(R.string.mujer));

                            if (genre.equals("female")) {

                                checkBox.setChecked(true);
                                mPostValues.put(field.getPost(), "Mujer");

                            }

                        }

                        // A genre of "male" or "female" from the arguments locks both boxes, so
                        // the user cannot change it.
                        if (genre.equals("female") || genre.equals("male")) {

                            checkBox.setEnabled(false);

                        }

                        checkBox.setTag(field);
                        checkBox.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));

                        checkBox.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Makes the pair behave like radio buttons: the tapped box is
                                // forced back to checked, even when the tap had just unchecked it,
                                // and the other box is cleared. findViewById searches only inside
                                // this container, so views with ids 1 and 2 elsewhere do not
                                // interfere.
                                CheckBox boxSelected = (CheckBox) v;
                                CheckBox boxNoSelected = null;

                                if (boxSelected.getId() == 1) {

                                    boxNoSelected = (CheckBox) layoutContainerSex.findViewById(2);

                                } else {

                                    boxNoSelected = (CheckBox) layoutContainerSex.findViewById(1);

                                }

                                boolean checkSelect = boxSelected.isChecked();

                                boxSelected.setChecked(true);

                                mPostValues.put(field.getPost(),
                                        boxSelected.getText().toString());

                                boxNoSelected.setChecked(false);

                            }
                        });

                        checkBox.setTextSize(14);
                        // The id is set after the listener is attached, but it is in place before
                        // any click can happen.
                        checkBox.setId(j + 1);

                        layoutContainerSex.addView(checkBox);

                        View divisore = new View(getActivity());
                        divisore.setLayoutParams(new ViewGroup.LayoutParams(20, 20));
                        divisore.setBackgroundColor(Color.parseColor("#FFFFFF"));
                        layoutContainerSex.addView(divisore);

                    }

                    break;

                case "phone":

                    editTextValues.setInputType(InputType.TYPE_CLASS_PHONE);

                    layPersonalInformation.addView(editTextValues);

                    break;

                case "date":

                    StateListDrawable stateListBorderDate = AppConfigUtils.createStateDrawable(
                            AppConfigUtils.createBorderedBackground(getActivity(), AppConfigUtils.getConfiguration(getActivity()).mainColorHEX, AppConfigUtils.getConfiguration(getActivity()).foregroundHEX),
                            AppConfigUtils.createBorderedBackground(getActivity(), AppConfigUtils.getConfiguration(getActivity()).hoverColorHEX, AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));

                    // The button starts with the field name in upper case. checkValuesButton
                    // treats that exact text as "no date picked", and onActivityResult replaces it
                    // with the chosen date.
                    btnFecha = new Button(getActivity());
                    btnFecha.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    btnFecha.setText(field.getName().toUpperCase());
                    btnFecha.setTextSize(15);
                    btnFecha.setShadowLayer(1, 0, 1, Color.BLACK);
                    btnFecha.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));
                    btnFecha.setTag(field);
                    btnFecha.setPadding(20, 25, 20, 25);
                    btnFecha.setBackgroundDrawable(stateListBorderDate);
                    btnFecha.setGravity(Gravity.CENTER);

                    // onClick opens DateDialogTabletActivity when this button is tapped.
                    btnFecha.setOnClickListener(this);

                    layPersonalInformation.addView(btnFecha);

                    break;

                case "password":

                    LinearLayout layoutContainerPassword = new LinearLayout(getActivity());

                    LinearLayout.LayoutParams parametersPass = new LinearLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    parametersPass.setMargins(0, 15, 0, 0);


                    layoutContainerPassword.setLayoutParams(parametersPass);
                    layoutContainerPassword.setOrientation(LinearLayout.HORIZONTAL);

                    LinearLayout layoutPasswordFields = new LinearLayout(getActivity());

                    LinearLayout.LayoutParams parametersPasswordLay = new LinearLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT, 1);

                    layoutPasswordFields.setOrientation(LinearLayout.VERTICAL);

                    layoutPasswordFields.setLayoutParams(parametersPasswordLay);

                    LinearLayout layoutCheckPass = new LinearLayout(getActivity());
                    layoutCheckPass.setLayoutParams(new ViewGroup.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT));

                    LinearLayout.LayoutParams parametersCheckPasswordBox = new LinearLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                    parametersCheckPasswordBox.gravity = Gravity.CENTER_VERTICAL;

                    // Starts checked, which matches the masked input type set on both password
                    // views below. Each tap switches both views between masked and plain text.
                    final CheckBox checkPassword = new CheckBox(getActivity());
                    checkPassword.setButtonDrawable(getActivity().getResources().getDrawable(R.drawable.show_pass));
                    checkPassword.setPadding(10, 10, 10, 10);
                    checkPassword.setLayoutParams(parametersCheckPasswordBox);
                    checkPassword.setChecked(true);
                    checkPassword.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (checkPassword.isChecked()) {

                                mPasswordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                mPasswordConfirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                            } else {

                                mPasswordView.setInputType(InputType.TYPE_CLASS_TEXT);
                                mPasswordConfirm.setInputType(InputType.TYPE_CLASS_TEXT);

                            }

                        }
                    });
                    layoutCheckPass.addView(checkPassword);

                    mPasswordView = new EditText(getActivity());
                    mPasswordView.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, (int) AppConfigUtils.dpToPx(
                            getActivity(), 50)));
                    mPasswordView.setTextSize(14);
                    mPasswordView.setTextColor(getActivity().getResources().getColor(R.color.almost_black));
                    mPasswordView.setHintTextColor(Color.parseColor("#d2d2d2"));
                    mPasswordView.setPadding(25, 0, 0, 0);
                    mPasswordView.setBackgroundResource(R.drawable.bg_app_gray_register_corners);
                    mPasswordView.setTag(field);
                    mPasswordView.setHint(field.getName());
                    mPasswordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                    layoutPasswordFields.addView(mPasswordView);

                    View divider_three = new View(getActivity());

                    LayoutParams paramsDivide3 = new LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, 20);
                    divider_three.setLayoutParams(paramsDivide3);
                    divider_three.setBackgroundColor(Color.parseColor("#FFFFFF"));

                    layoutPasswordFields.addView(divider_three);

                    mPasswordConfirm = new EditText(getActivity());
                    mPasswordConfirm.setLayoutParams(new LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, (int) AppConfigUtils.dpToPx(
                            getActivity(), 50)));
                    mPasswordConfirm.setTextSize(14);
                    mPasswordConfirm.setTextColor(getActivity().getResources().getColor(R.color.almost_black));
                    mPasswordConfirm.setHintTextColor(Color.parseColor("#d2d2d2"));
                    mPasswordConfirm.setPadding(25, 0, 0, 0);
                    mPasswordConfirm.setBackgroundResource(R.drawable.bg_app_gray_register_corners);
                    // Tagged with a String, not a RegistrationField. Both password EditTexts sit
                    // inside layoutContainerPassword, which the check methods skip, and onClick
                    // reads them directly through mPasswordView and mPasswordConfirm.
                    mPasswordConfirm.setTag("ConfirmarPass");
                    mPasswordConfirm.setHint(getActivity().getResources().getString(R.string.confirm_password));
                    mPasswordConfirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                    layoutPasswordFields.addView(mPasswordConfirm);

                    layoutContainerPassword.addView(layoutPasswordFields);

                    layoutContainerPassword.addView(layoutCheckPass);

                    // For an isFacebook registration the password block is built but not shown,
                    // and validPassword accepts without comparing.
                    if (!isFacebook) {

                        layDataAccess.addView(layoutContainerPassword);

                    }

                    break;

                case "email":

                    editTextValues.setInputType(
                            InputType.TYPE_CLASS_TEXT |
                                    InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

                    // Every email field is pre-filled with the email argument, which is empty when
                    // the arguments do not carry one.
                    editTextValues.setText(email);

                    if (isFacebook) {

                        // Only the field posted as "email" is locked; other email-typed fields
                        // stay editable.
                        if (field.getPost().equals("email")) {

                            editTextValues.setEnabled(false);


                        }

                    }

                    layDataAccess.addView(editTextValues);

                    break;

                // Number fields use the phone keyboard as well.
                case "number":

                    editTextValues.setInputType(InputType.TYPE_CLASS_PHONE);

                    layPersonalInformation.addView(editTextValues);

                    break;

            }

            // Added for every field whatever its type, including types that no case handles. This
            // keeps the child count of mLayoutFields equal to the size of mFieldsList.
            View divider_two = new View(getActivity());
            LayoutParams paramsDivide2 = new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 20);
            divider_two.setLayoutParams(paramsDivide2);
            divider_two.setBackgroundColor(Color.parseColor("#FFFFFF"));

            mLayoutFields.addView(divider_two);

        }

    }

    /**
     * Check if an email address is valid
     *
     * @param email
     * @return boolean true valid email
     */
    private boolean validEmail(String email) {

        // Matches the whole string against the platform's EMAIL_ADDRESS pattern; an empty string
        // does not match.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();

    }

    /**
     * Always true for an isFacebook registration. Otherwise both texts must be equal and
     * non-empty: "abc" and "abc" pass, "abc" and "abd" fail, and two empty strings fail.
     */
    private boolean validPassword(String password, String passwordConfirm) {

        if (isFacebook) {

            return true;

        } else {

            if (password.equals(passwordConfirm)
                    && !password.equals("") && !passwordConfirm.equals("")) {

                return true;

            } else {

                return false;

            }

        }

    }

    /**
     * Shows the confirmation layout in a dialog that the back key cannot dismiss; only its OK
     * button closes it.
     */
    public void alertarAlUsuario() {

        final Dialog dialog = new Dialog(getActivity());

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setContentView(R.layout.registered_dialog);
        dialog.setCancelable(false);
        dialog.setOwnerActivity(getActivity());
        dialog.show();

        // The window attributes are copied from the shown dialog and only the width and height are
        // changed, which stretches the dialog to the full width of the screen.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        StateListDrawable drawableOK = AppConfigUtils.createStateDrawable(
                AppConfigUtils.createBorderedBackground(getActivity(), AppConfigUtils.getConfiguration(getActivity()).mainColorHEX, AppConfigUtils.getConfiguration(getActivity()).foregroundHEX),
                AppConfigUtils.createBorderedBackground(getActivity(), AppConfigUtils.getConfiguration(getActivity()).hoverColorHEX, AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));

        Button btnOK = (Button) dialog.findViewById(R.id.btnOK);

        btnOK.setBackgroundDrawable(drawableOK);
        btnOK.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

               dialog.cancel();

            }
        });

    }

    /**
     * Walks the direct children of layPersonalInformation to handle the date buttons. Each child
     * is first cast to CheckBox and, when that throws, to Button. EditTexts and the sex container
     * fail both casts and are skipped silently, so only date buttons are processed. Returns false
     * when a required date has not been picked.
     */
    public boolean checkValuesButton() {

        boolean resultado = true;

        int sizeView = layPersonalInformation.getChildCount();

        for (int i = 0; i < sizeView; i++) {

            try {

                // A Button that is not a CheckBox, such as btnFecha, throws ClassCastException
                // here and moves on to the catch.
                CheckBox view = (CheckBox) layPersonalInformation.getChildAt(i);
                RegistrationField field = (RegistrationField) view.getTag();

                if (view.isChecked()) {

                    field.setValue(view.getText().toString());
                    mFieldsListToSend.add(field);

                    mPostValues.put(field.getPost(), view.getText().toString());

                }

            } catch (Exception e) {

                try {

                    //                Si venimos aquí es que el objeto seleccionado no es un CheckBox, debe ser un botón

                    Button viewButton = (Button) layPersonalInformation.getChildAt(i);

                    RegistrationField field = (RegistrationField) viewButton.getTag();

                    if (field.isRequired()) {

                        // Text still equal to the upper-cased field name means onActivityResult
                        // never set a date. For example, a field named "Birthday" shows "BIRTHDAY"
                        // until a date is chosen, so a required one fails here.
                        if (!viewButton.getText().equals(field.getName().toUpperCase())) {

                            field.setValue(viewButton.getText().toString());
                            mFieldsListToSend.add(field);

                            mPostValues.put(field.getPost(), viewButton.getText().toString());

                        } else {

                            try {

                                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.intro_set_correct_date),
                                        Toast.LENGTH_SHORT).show();

                            } catch (Exception errorValues) {

                            }

                            resultado = false;

                        }

                    } else {

                        // An optional date left unpicked is sent as an empty string instead of the
                        // placeholder label.
                        if (viewButton.getText().equals(field.getName().toUpperCase())) {

                            field.setValue("");
                            mFieldsListToSend.add(field);

                            mPostValues.put(field.getPost(), "");


                        } else {

                            field.setValue(viewButton.getText().toString());
                            mFieldsListToSend.add(field);

                            mPostValues.put(field.getPost(), viewButton.getText().toString());

                        }

                    }

                } catch (Exception ex) {

                }

            }

        }

        return resultado;

    }

    /**
     * Validates every EditText in layDataAccess and then in layPersonalInformation, copying each
     * accepted value into its field, mFieldsListToSend and mPostValues. A required field must be
     * non-empty after trimming, and any email field must pass validEmail, so an optional email
     * left empty also fails. A failure marks the input red and clears resultado, but the loops
     * continue so every failing input is marked in one pass. Accepted values are stored untrimmed.
     */
    public boolean checkValuesEditText() {

        boolean resultado = true;

        //El límite es el número de hijos de mLayoutFields, pero los campos se leen de layDataAccess
        for (int i = 0; i < mLayoutFields.getChildCount(); i++) {

            try {

                // An index past the last child of layDataAccess returns null, and the
                // NullPointerException on the next line lands in the catch. The password container
                // fails the cast and is skipped the same way.
                EditText view = (EditText) layDataAccess.getChildAt(i);

                RegistrationField field = (RegistrationField) view.getTag();
                String value = view.getText().toString().trim();

                if (field.isRequired()) {

                    // The trimmed value is used only for this test, so a value of "  " counts as
                    // empty.
                    if (!value.equals("")) {

                        if (field.getType().equals("email")) {

                            if (validEmail(value)) {

                                field.setValue(view.getText().toString());
                                mFieldsListToSend.add(field);

                                mPostValues.put(field.getPost(), view.getText().toString());

                            } else {

                                try {

                                    // Only the text turns red here; in the empty case below the
                                    // hint turns red instead, since an empty field shows only its
                                    // hint.
                                    view.setTextColor(getResources().getColor(R.color.redHint));
                                    Toast.makeText(getActivity(),
                                            getActivity().getResources().getString(R.string.intro_set_correct_email),
                                            Toast.LENGTH_SHORT).show();


                                } catch (Exception errorVlues) {

                                }

                                resultado = false;

                            }

                        } else {

                            // Required fields that are not emails need only be non-empty.
                            field.setValue(view.getText().toString());
                            mFieldsListToSend.add(field);

                            mPostValues.put(field.getPost(), view.getText().toString());

                        }

                    } else {

                        try {

                            view.setHintTextColor(getResources().getColor(R.color.redHint));

                        } catch (Exception errorVlues) {

                        }

                        resultado = false;

                    }

                } else {

                    if (field.getType().equals("email")) {

                        if (validEmail(value)) {

                            field.setValue(view.getText().toString());
                            mFieldsListToSend.add(field);

                            mPostValues.put(field.getPost(), view.getText().toString());

                        } else {

                            try {

                                view.setTextColor(getResources().getColor(R.color.redHint));
                                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.intro_set_correct_email),
                                        Toast.LENGTH_SHORT).show();

                            } catch (Exception errorValues) {

                            }

                            resultado = false;

                        }

                    } else {

                        // Optional fields that are not emails are stored even when empty.
                        field.setValue(view.getText().toString());
                        mFieldsListToSend.add(field);

                        mPostValues.put(field.getPost(), view.getText().toString());

                    }

                }

            } catch (Exception e) {

                //El objeto no es un EditText con su campo (p. ej. el bloque del password), se salta

            }

        }

        // Applies the same rules to the personal information inputs, bounded this time by the
        // layout's own child count. Date buttons and the sex container fail the EditText cast and
        // are left to checkValuesButton.
        for (int i = 0; i < layPersonalInformation.getChildCount(); i++) {

            try {

                EditText view = (EditText) layPersonalInformation.getChildAt(i);

                RegistrationField field = (RegistrationField) view.getTag();
                String value = view.getText().toString().trim();

                if (field.isRequired()) {

                    if (!value.equals("")) {

                        if (field.getType().equals("email")) {

                            if (validEmail(value)) {

                                field.setValue(view.getText().toString());
                                mFieldsListToSend.add(field);

                                mPostValues.put(field.getPost(), view.getText().toString());

                            } else {

                                try {

                                    view.setTextColor(getResources().getColor(R.color.redHint));
                                    Toast.makeText(getActivity(),
                                            getActivity().getResources().getString(R.string.intro_set_correct_email),
                                            Toast.LENGTH_SHORT).show();


                                } catch (Exception errorVlues) {

                                }

                                resultado = false;

                            }

                        } else {

                            field.setValue(view.getText().toString());
                            mFieldsListToSend.add(field);

                            mPostValues.put(field.getPost(), view.getText().toString());

                        }

                    } else {

                        try {

                            view.setHintTextColor(getResources().getColor(R.color.redHint));

                        } catch (Exception errorVlues) {

                        }

                        resultado = false;

                    }

                } else {

                    if (field.getType().equals("email")) {

                        if (validEmail(value)) {

                            field.setValue(view.getText().toString());
                            mFieldsListToSend.add(field);

                            mPostValues.put(field.getPost(), view.getText().toString());

                        } else {

                            try {

                                view.setTextColor(getResources().getColor(R.color.redHint));
                                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.intro_set_correct_email),
                                        Toast.LENGTH_SHORT).show();

                            } catch (Exception errorValues) {

                            }

                            resultado = false;

                        }

                    } else {

                        field.setValue(view.getText().toString());
                        mFieldsListToSend.add(field);

                        mPostValues.put(field.getPost(), view.getText().toString());

                    }

                }

            } catch (Exception e) {

                //Puede que el objeto se un password, aunque es imposible que ocurra, porque los password estarán en layDataAccess

            }

        }

        return resultado;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the two request codes that this fragment starts.
        switch (requestCode) {

            case SET_DATE_ACTIVITY:

                // getActivity().RESULT_OK reads the static Activity constant through an instance.
                if (resultCode == getActivity().RESULT_OK) {

                    // The date picker returns a Calendar as a serializable extra.
                    // Utils.formatTimeString3 formats its millis into the button text, which also
                    // removes the placeholder that checkValuesButton looks for.
                    Calendar calendar = (Calendar) data.getSerializableExtra("com.bridario.puublix.extra2.calendar_date");
                    btnFecha.setText(Utils.formatTimeString3(calendar.getTimeInMillis()));

                }

                break;

            case SET_SHARE_ACTIVITY:

                // Only result code 1 from SharedTabletDialogActivity completes the registration;
                // any other code saves nothing and shows no dialog.
                if (resultCode == 1) {

                    //guardar preferencias
                    SharedPreferences.Editor editor = preferences.edit();
                    // Same preference writes as the no-points branch of onPostExecute;
                    // idUserDevice was set there before this activity was started.
                    editor.putString("password", mPostValues.get("password"));
                    editor.putString("id_device", idUserDevice);
                    editor.putBoolean("is_user_registered", true);
                    //Meter todos los datos del User
                    editor.putString("usuarioRegistro", mPostValues.get("name"));
                    editor.putString("apellidoRegistro", mPostValues.get("surname"));
                    editor.putString("emailRegistro", mPostValues.get("email"));

                    // A later put under the same key replaces the earlier one in the same editor,
                    // so on the isFacebook path the argument values win over mPostValues.
                    if (isFacebook) {

                        editor.putBoolean("is_user_logged", true);
                        editor.putString("password", password);
                        editor.putString("usuarioRegistro", nombre);
                        editor.putString("apellidoRegistro", apellido);
                        editor.putString("emailRegistro", email);

                    }

                    editor.putString("xid", xid);
                    editor.putString("idRegistro", advertiser);
                    editor.putString("udid", devId);

                    // SharedPreferencesCompat.apply stores the changes first, and the dialog is
                    // shown after that.
                    SharedPreferencesCompat.apply(editor);

                    alertarAlUsuario();

                }

                break;

        }

    }

    /**
     * WebService Task to register an user
     */
    public class UserRegisterFidelizacionTask extends AsyncTask<String, String, String> {

        /**
         * onClick sets this to true before execute. onPostExecute dismisses progress, so it needs
         * the dialog that onPreExecute creates only when this flag is set.
         */
        private boolean showProgressDialog = false;

        @Override
        protected String doInBackground(String... uri) {

            // Runs on a background thread. It reads fragment fields but touches no views, and it
            // records the outcome in opcionDevuelta for onPostExecute.
            HttpClient httpClient = new DefaultHttpClient();

            HttpPost httpPost = new HttpPost(uri[0]);

            HttpResponse response;

            String responseString = "";

            try {

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

                //Set the Parameters of the request
                nameValuePairs.add(new BasicNameValuePair("idAdvertiser", advertiser));
                nameValuePairs.add(new BasicNameValuePair("XID", xid));
                nameValuePairs.add(new BasicNameValuePair("platform", platform));
                nameValuePairs.add(new BasicNameValuePair("udid", devId));

                // Every mPostValues entry is appended after the fixed parameters, in the HashMap's
                // iteration order, which is not the order of the fields.
                for (Map.Entry<String, String> entry : mPostValues.entrySet()) {

                    String key = entry.getKey();
                    String value = entry.getValue();

                    nameValuePairs.add(new BasicNameValuePair(key, value));

                }

                // On the isFacebook path the argument values are appended after the map's entries,
                // so a key such as name or email can appear twice in the body. Any genre other
                // than "male" is sent as "Mujer".
                if (isFacebook) {

                    nameValuePairs.add(new BasicNameValuePair("password", password));
                    nameValuePairs.add(new BasicNameValuePair("name", nombre));
                    nameValuePairs.add(new BasicNameValuePair("surname", apellido));
                    nameValuePairs.add(new BasicNameValuePair("email", email));
                    nameValuePairs.add(new BasicNameValuePair("facebook", "1"));

                    if (genre.equals("male")) {

                        nameValuePairs.add(new BasicNameValuePair("genre", "Hombre"));

                    } else {

                        nameValuePairs.add(new BasicNameValuePair("genre", "Mujer"));

                    }

                } else {

                    nameValuePairs.add(new BasicNameValuePair("facebook", "0"));

                }

                // The pairs are form-encoded as UTF-8, so accented names keep their characters.
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                //Execute the Post Method
                response = httpClient.execute(httpPost);

                // The body is read before the status is checked, so error replies also reach
                // onPostExecute as result.
                responseString = EntityUtils.toString(response.getEntity());

                // Status 200 means success, while 400, 401 and 500 map to 2, 3 and 4. Any other
                // code leaves opcionDevuelta as it was, so onPostExecute acts on the previous
                // request's outcome, or on 0, which shows nothing.
                StatusLine statusLine = response.getStatusLine();

                //Check that the response is OK
                if (statusLine.getStatusCode() == RESPONSE_OK) {

                    opcionDevuelta = 1;

                } else {

                    if (statusLine.getStatusCode() == RESPONSE_MISSING_PARAMS) {

                        opcionDevuelta = 2;

                    } else if (statusLine.getStatusCode() == RESPONSE_USER_EXIST) {

                        opcionDevuelta = 3;

                    } else if (statusLine.getStatusCode() == RESPONSE_ERROR) {

                        opcionDevuelta = 4;

                    }

                }

            } catch (IOException e) {

                // Network and protocol failures, including a failed read of the body, are reported
                // the same way as a server error.
                opcionDevuelta = 4;

            }

            // Empty when the request failed before any body was read.
            return responseString;

        }

        public boolean isShowProgressDialog() {

            return showProgressDialog;

        }

        /**
         * Runs on the main thread after doInBackground and branches on opcionDevuelta.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            progress.dismiss();

            Toast toast;

            switch (opcionDevuelta) {

                case 1:

                    try {

                        // Expects a JSON body whose result object holds idUserDevice, points and
                        // pointsAdded. A missing key or a body that cannot be parsed throws
                        // JSONException, which is caught with no message to the user.
                        JSONObject jsonObject = new JSONObject(result);
                        JSONObject jsonObjectRes = jsonObject.getJSONObject("result");
                        idUserDevice = jsonObjectRes.getString("idUserDevice");
                        String points = jsonObjectRes.getString("points");
                        boolean pointsAdd = jsonObjectRes.getBoolean("pointsAdded");

                        // When points were added, saving is deferred: SharedTabletDialogActivity
                        // shows the points, and onActivityResult stores the data only if it
                        // returns 1. Otherwise the data is saved and the dialog is shown here. For
                        // example, pointsAdded true with an idUserDevice of "" takes the
                        // direct-save path.
                        if (pointsAdd && !idUserDevice.equals("")) {

                            Intent i = new Intent(getActivity(), SharedTabletDialogActivity.class);
                            i.putExtra("Points", points);
                            startActivityForResult(i, SET_SHARE_ACTIVITY);

                        } else {

                            //guardar preferencias
                            SharedPreferences.Editor editor = preferences.edit();
                            // mPostValues holds a password only when onClick validated a password
                            // field.
                            editor.putString("password", mPostValues.get("password"));
                            editor.putString("id_device", idUserDevice);
                            editor.putBoolean("is_user_registered", true);
                            //Meter todos los datos del User
                            editor.putString("usuarioRegistro", mPostValues.get("name"));
                            editor.putString("apellidoRegistro", mPostValues.get("surname"));
                            editor.putString("emailRegistro", mPostValues.get("email"));

                            if (isFacebook) {

                                editor.putBoolean("is_user_logged", true);
                                editor.putString("password", password);
                                editor.putString("usuarioRegistro", nombre);
                                editor.putString("apellidoRegistro", apellido);
                                editor.putString("emailRegistro", email);

                            }

                            editor.putString("xid", xid);
                            editor.putString("idRegistro", advertiser);
                            editor.putString("udid", devId);

                            SharedPreferencesCompat.apply(editor);

                            alertarAlUsuario();

                        }

                    } catch (JSONException e) {

                    }

                    break;

                case 2:

                    // Shown for status 400 from the server.
                    toast = Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.parametros),
                            Toast.LENGTH_SHORT);
                    toast.show();

                    break;

                case 3:

                    // Shown for status 401 from the server.
                    toast = Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.user_exist),
                            Toast.LENGTH_SHORT);
                    toast.show();

                    break;

                case 4:

                    // Also reached after an IOException in doInBackground.
                    toast = Toast.makeText(getActivity(), R.string.error_interno,
                            Toast.LENGTH_SHORT);
                    toast.show();

                    break;

            }

        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so the progress dialog stays visible
            // for the whole request.
            super.onPreExecute();

            if (showProgressDialog) {

                progress = new ProgressDialog(getActivity());
                progress.setTitle(getActivity().getResources().getString(R.string.procesando));
                progress.setMessage(getActivity().getResources().getString(R.string.enviando_));
                progress.setCancelable(false);
                progress.show();

            }


        }

        public void setShowProgressDialog(boolean showProgressDialog) {

            this.showProgressDialog = showProgressDialog;

        }

    }

    /*
    * BOTONES DEL FRAGMENT
    * */

    @Override
    public void onClick(View view) {

        if (view == btnRegistrar) {

            // All three checks run even when an earlier one fails, so every invalid input is
            // marked at once. Each call also writes the accepted values into mPostValues again.
            editTextOk = checkValuesEditText();

            dateOk = checkValuesButton();

            // A configuration without a password field has no password to check, as in RegisterNormalTabletFragment
            if (mPasswordView == null) {
                passWordOk = true;
            } else if (validPassword(mPasswordView.getText().toString(), mPasswordConfirm.getText().toString())) {

                passWordOk = true;
                mPasswordView.setTextColor(Color.BLACK);
                mPasswordConfirm.setTextColor(Color.BLACK);
                // The password is put into mPostValues only here, after both entries have matched.
                mPostValues.put("password", mPasswordView.getText().toString());

            } else {

                passWordOk = false;
                mPasswordView.setTextColor(getResources().getColor(R.color.redHint));
                mPasswordConfirm.setTextColor(getResources().getColor(R.color.redHint));
                mPasswordView.setHintTextColor(getResources().getColor(R.color.redHint));
                mPasswordConfirm.setHintTextColor(getResources().getColor(R.color.redHint));
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_password_match),
                        Toast.LENGTH_SHORT).show();

            }

            // Only when all three checks pass is the request sent; otherwise a generic toast is
            // added to any specific messages already shown.
            if (editTextOk && passWordOk && dateOk) {

                // Read just before the task starts, since doInBackground sends these fields.
                xid = RalnevanSDK.getXidKey(getActivity());
                devId = Utils.getUDID(getActivity());

                UserRegisterFidelizacionTask userRegisterWSTask = new UserRegisterFidelizacionTask();
                // Must be true, because onPostExecute dismisses progress without checking.
                userRegisterWSTask.setShowProgressDialog(true);
                userRegisterWSTask.execute("https://www.registro.example/login/regdevice");

            } else {


                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.parametros2),
                        Toast.LENGTH_SHORT).show();

            }

        } else if (view == btnFecha) {

            // The result comes back in onActivityResult under SET_DATE_ACTIVITY.
            Intent DateActivity = new Intent(
                    getActivity(),
                    DateDialogTabletActivity.class);
            startActivityForResult(DateActivity, SET_DATE_ACTIVITY);

        }else if (view == txtPolitica){
            Intent intent = new Intent();
            intent.setClass(getActivity(), WebActivity.class);
            intent.putExtra("com.bridario.puublix2.extra.web_activity_titulo", getString(R.string.avisoLegal));
            intent.putExtra("com.bridario.puublix2.extra.web_activity_url", "http://www.vendor.example/policy/privacy".replace("www.vendor",AppConfigUtils.getConfiguration(getActivity()).bundleName + ".portal"));

            startActivity(intent);
        }

    }



    /**
     * Set in onCreateView from the "Facebook" argument and read by validPassword, doInBackground
     * and both preference-saving paths.
     */
    private boolean isFacebook = false;



    /**
     * Reads the field definitions and the pre-fill arguments, then calls setupWidgets before
     * populateRegistrationFields, because that method adds views to the layouts looked up in
     * setupWidgets.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        /*
         * Creates the main layout
         */
        View view = inflater.inflate(R.layout.register_tablet_m1, parent, false);

        //Get the preferences shared to save the user registered
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        /*
        * Checkeo de donde vengo
        * */

        try {

            // getArguments() returns null when no arguments were set, and the resulting exception
            // falls back to an empty value.
            vengo_de = getArguments().getString("Vengo");

        } catch (Exception e) {

            vengo_de = "";

        }

        //Variable to get the title of the fragment
        title = AppConfigUtils.getConfiguration(getActivity()).title;

        //Variable to get the advertiser of the app
        advertiser = preferences.getString("id", "");

        /*
         * Here the json config is checked to get the registration fields
         * to show on the form
         */

        String jsonConfigStr = preferences.getString("fullNewJsonConfig", "");

        try {

            // An empty or missing config string fails to parse, which leaves mFieldsList empty and
            // the form with no inputs.
            JSONObject jsonObject = new JSONObject(jsonConfigStr);

            // Fields are read only when the config has a categoriesNew key, even though the array
            // itself is under registrationField.
            if (jsonObject.has("categoriesNew")) {

                JSONArray registrationFieldsArray = jsonObject.getJSONArray("registrationField");

                int sizeFields = registrationFieldsArray.length();

                for (int i = 0; i < sizeFields; i++) {

                    // Each entry needs name, type, post and required. A missing key throws, and
                    // the catch keeps only the fields parsed before it: if the third entry lacks
                    // post, only the first two are shown.
                    JSONObject fieldObject = registrationFieldsArray.getJSONObject(i);

                    RegistrationField field = new RegistrationField();

                    String name = fieldObject.getString("name");
                    String type = fieldObject.getString("type");
                    String post = fieldObject.getString("post");
                    boolean required = fieldObject.getBoolean("required");

                    field.setName(name);
                    field.setType(type);
                    field.setPost(post);
                    field.setRequired(required);

                    mFieldsList.add(field);

                }

            }

        } catch (Exception e) {

        }



        /*
        * Grafismos del fragment
        * */

        //Setup all the widgets
        setupWidgets(view);

        /*
        * Configuración de facebook
        * */

        try {

            // getString returns null for a missing key, which checkFieldsRegisterForFacebook then
            // turns into an empty string.
            nombre = getArguments().getString("usuarioRegistro");
            apellido = getArguments().getString("apellidoRegistro");
            email = getArguments().getString("emailRegistro");
            password = getArguments().getString("password");
            genre = getArguments().getString("Sexo");
            isFacebook = getArguments().getBoolean("Facebook", false);

        } catch (Exception e) {

            // Reached when the fragment has no arguments, so getArguments() is null.
            nombre = "";
            apellido = "";
            email = "";
            password = "";
            genre = "";
            isFacebook = false;

        }

        // Must run before populateRegistrationFields, which calls equals on genre.
        checkFieldsRegisterForFacebook(nombre, apellido, email, password, genre);

        // Keeps the soft keyboard hidden when the screen opens.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        );


        populateRegistrationFields(nombre, apellido, email, isFacebook, genre);

        // Overwrites the text set in setupWidgets, since txtInfo and mTitle are the same view.
        if (AppConfigUtils.getConfiguration(getActivity()).registerWizard) {

            txtInfo.setText(getActivity().getResources().getString(R.string.infoRegistro));

        } else {

            txtInfo.setText(getActivity().getResources().getString(R.string.infoRegistroNoLogin));

        }


        return view;

    }

}
