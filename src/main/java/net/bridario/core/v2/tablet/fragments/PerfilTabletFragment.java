/*
 * Shows the signed-in user's profile in the tablet layout, lets a user who did not sign in with
 * Facebook change the password, and lets the user unregister. onCreateView builds and colors the
 * widgets from the app configuration and, for non-Facebook users, adds the new-password fields.
 * onActivityCreated then starts UserLoginTask, which posts the stored credentials and fills the
 * name, email and extra-info rows from the JSON reply. The confirm button runs UserUpdateTask in
 * two steps: a reply with status 201 puts a hash into the shared hash field and starts a second
 * request that carries the new password. The opt-out button runs SendOptOut, which on success
 * clears the stored login data.
 */
package net.bridario.core.v2.tablet.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.Iterator;
import java.util.List;

import net.bridario.core.v1.commons.util.SharedPreferencesCompat;
import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.model.RegistrationField;
import net.bridario.core.v2.tablet.MainActivityTablet;
import net.bridario.core.v2.tablet.util.ConstsTablet;
import net.bridario.core.v2.tablet.util.UtilTablet;
import net.bridario.core.v2.ui.shop.DrawerArrowDrawable;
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

/**
 * Serves as the single click listener for the head-bar logo, the confirm button and the opt-out
 * button; onClick tells them apart by comparing view references.
 */
public class PerfilTabletFragment extends Fragment implements View.OnClickListener{

    private Context mContext;
    private EditText mPasswordView;
    private EditText mPasswordNew;
    private EditText mPasswordRepeat;
    private RelativeLayout mHeadBar;
    private View mHeadBarLogoView;
    private Button mButtonConfirmar;
    private Button mButtonOptOut;
    private ImageView mImageBackIcon;
    private LinearLayout mLayoutParent;
    private LinearLayout mLayoutInfo1;
    private LinearLayout mLayoutInfoAdicional;
    private LinearLayout mLayoutPassword;
    private TextView mTextName;
    private TextView mTextEmail;
    private TextView mTextInfoAdicional;
    private TextView mTextChangePassword;
    private TextView mTitleTextView;
    private ImageView mImagenLogo;
    private TextView txtRegisterIcon;
    private SharedPreferences preferences;
    /**
     * Read from preferences in onCreateView and sent as the X-API-KEY header by the login and
     * opt-out tasks; empty until then.
     */
    private String x_api_key = "";
    /**
     * Shared between UserUpdateTask runs: while empty, the next request sends email and current
     * password; once set from a 201 reply, it sends hash and new password instead; it is reset to
     * empty after a 200 reply.
     */
    private String hash = "";
    private LinearLayout mLayoutInfo3;
    /**
     * Taken from "user_logged_fb"; when true, the password section is hidden and
     * populatePasswordFields never runs, so mPasswordNew and mPasswordRepeat stay null.
     */
    private boolean is_facebook_user = false;
    private DrawerArrowDrawable drawerArrowDrawable;
    private ImageView imageView;

    private ArrayList<RegistrationField> mFieldsList = new ArrayList<RegistrationField>();
    private ArrayList<RegistrationField> mFieldsListToSend = new ArrayList<RegistrationField>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mContext = getActivity();
        View view = inflater.inflate(R.layout.perfil_tablet_m1, container, false);
        // Read here because onActivityCreated, which starts the login task that sends this key,
        // runs after onCreateView.
        x_api_key = preferences.getString("X-API-KEY","");
        is_facebook_user = preferences.getBoolean("user_logged_fb",false);

        mLayoutParent = (LinearLayout) view.findViewById(R.id.rootNode);
        // Must run before the branch below because it assigns mLayoutInfo3 and mLayoutPassword.
        setupWidgets(view);

        if(is_facebook_user){
            mLayoutInfo3.setVisibility(View.GONE);
        }else{
            // Creates mPasswordNew and mPasswordRepeat, which the confirm click and validPassword
            // read.
            populatePasswordFields();
            mLayoutInfo3.setVisibility(View.VISIBLE);
        }
        return view;
    }

    /**
     * Adds a row for every field of the login reply that the header does not already show. It
     * walks each key, skips the fixed set of keys, and for a non-empty value adds an optional
     * label plus a grey value TextView to mLayoutInfoAdicional. Example: key "city" with value
     * "Madrid" and a registrationField entry whose post is "city" and whose name is "City" adds
     * "City" then "Madrid"; without a matching entry, only "Madrid" is added.
     */
    public void populateLayoutInfo2(JSONObject responseJSON){

        Iterator response = responseJSON.keys();

        while (response.hasNext()) {
            String key = (String) response.next();
            // These keys are skipped because they are shown in the name/email header or are
            // identifiers and counters not meant for display.
            if(!key.equals("name") && !key.equals("surname") && !key.equals("idAdvertiser") && !key.equals("cp") && !key.equals("currentPoints") && !key.equals("email") && !key.equals("created_at") && !key.equals("idUserDevice")){
                try {
                    String value = responseJSON.getString(key);
                    // An empty value adds nothing, not even its label.
                    if(!value.isEmpty()){
                        LinearLayout.LayoutParams Params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // An empty result means the configuration has no label for this key, so
                        // only the value row is added.
                        String tempName = checkNamePostValue(key);

                        if(!tempName.isEmpty()){
                            TextView textName = new TextView(getActivity());
                            textName.setLayoutParams(Params);
                            textName.setPadding(AppConfigUtils.pxToDp(8, getActivity()), AppConfigUtils.pxToDp(8, getActivity()), AppConfigUtils.pxToDp(8, getActivity()), AppConfigUtils.pxToDp(8, getActivity()));
                            textName.setText(tempName);
                            textName.setTextColor(Color.parseColor("#000000"));
                            textName.setTextSize(19);
                            Typeface robotoFont = AppConfigUtils.getRobotoMediumFont(getActivity());
                            textName.setTypeface(robotoFont);
                            mLayoutInfoAdicional.addView(textName);
                        }

                        TextView textInfo = new TextView(getActivity());
                        textInfo.setLayoutParams(Params);

                        textInfo.setPadding(AppConfigUtils.pxToDp(8, getActivity()), AppConfigUtils.pxToDp(8, getActivity()), AppConfigUtils.pxToDp(8, getActivity()), AppConfigUtils.pxToDp(8, getActivity()));
                        textInfo.setText(value);
                        textInfo.setTextColor(Color.parseColor("#808080"));
                        textInfo.setTextSize(17);
                        Typeface robotoFont = AppConfigUtils.getRobotoMediumFont(getActivity());
                        textInfo.setTypeface(robotoFont);
                        mLayoutInfoAdicional.addView(textInfo);
                    }
                } catch (JSONException e) {
                    // A failure on one key is only printed; the loop continues with the remaining
                    // keys.
                    e.printStackTrace();
                }
            }
        }

    }
    /**
     * Maps a reply key to its display label by parsing the stored "fullNewJsonConfig" JSON on each
     * call. When the config contains "categoriesNew", it scans the "registrationField" array and
     * returns the "name" of the first entry whose "post" equals the key. It returns "" when there
     * is no match, or when parsing or lookup throws, because the catch swallows every exception;
     * an empty stored config fails to parse and so also gives "".
     */
    private String checkNamePostValue(String post){

        String fullNewJsonConfig = preferences.getString("fullNewJsonConfig","");
        try {
            JSONObject newJsonConfig = new JSONObject(fullNewJsonConfig);
            if(newJsonConfig.has("categoriesNew")){
                JSONArray arrayFields = newJsonConfig.getJSONArray("registrationField");
                for(int i=0; i < arrayFields.length(); i++){
                    JSONObject tempObj = arrayFields.getJSONObject(i);
                    String tempPost = tempObj.getString("post");
                    if(post.equals(tempPost)){
                        return tempObj.getString("name");
                    }
                }
            }
        } catch (Exception e) {

        }
        return "";
    }

    /**
     * In portrait, turns imageView into an animated drawer toggle tied to the activity's drawer;
     * in landscape, hides it. imageView must already be assigned, which setupWidgets does before
     * calling this.
     */
    private void setHeadBar(){

        if(isAdded() && (MainActivityTablet)getActivity() != null){

            if(UtilTablet.getOrientacionPantalla(getActivity()) == Configuration.ORIENTATION_PORTRAIT){

                drawerArrowDrawable = new DrawerArrowDrawable(getActivity().getResources());

                // The arrow's stroke uses the configured foreground color so it contrasts with the
                // head bar, which uses the main color.
                drawerArrowDrawable.setStrokeColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));
                imageView.setImageDrawable(drawerArrowDrawable);
                // Setting this listener replaces any drawer listener installed earlier on the
                // activity's drawer.
                try {
                    ((MainActivityTablet) getActivity()).getDrawer().setDrawerListener(new DrawerLayout.SimpleDrawerListener() {

                        private float offset;
                        private boolean flipped;

                        @Override
                        public void onDrawerSlide(View drawerView, float slideOffset) {
                            // The arrow follows the slide fraction continuously, but the flip
                            // state changes only near the ends: at 0.995 or more (fully open) and
                            // at 0.005 or less (fully closed); values in between keep the last
                            // flip state.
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
                        public void onClick(View v) {

                            // isDrawerVisible is also true while the drawer is partly open, so a
                            // tap during a slide closes it.
                            if(((MainActivityTablet)getActivity()).getDrawer().isDrawerVisible(GravityCompat.START)){
                                ((MainActivityTablet) getActivity()).getDrawer().closeDrawer(GravityCompat.START);
                            }else{
                                ((MainActivityTablet)getActivity()).getDrawer().openDrawer(GravityCompat.START);
                            }
                        }
                    });
                } catch (NullPointerException e) {

                }
            }else{
                // In landscape the drawer toggle is hidden, so no drawer listener is installed.
                imageView.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Looks up the layout's views and styles them from AppConfigUtils.getConfiguration. The order
     * matters: mLayoutInfo1 must be assigned before tintLayoutHeader, and imageView before
     * setHeadBar.
     */
    private void setupWidgets(View view) {
        mHeadBar = (RelativeLayout) view.findViewById(R.id.headBar);
        mHeadBar.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));

        mHeadBarLogoView = view.findViewById(R.id.logoEmpresa);
        mHeadBarLogoView.setOnClickListener(this);

        mTitleTextView = (TextView) view.findViewById(R.id.titleScreen);
        mTitleTextView.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));
        mTitleTextView.setText(getActivity().getResources().getString(R.string.my_info));
        Typeface titleHeadBarFont= AppConfigUtils.getRobotoBoldFont(getActivity());
        mTitleTextView.setTypeface(titleHeadBarFont);

        StateListDrawable stateGeneros = AppConfigUtils.createStateDrawable(AppConfigUtils.createBorderedBackground(getActivity(), AppConfigUtils.getConfiguration(getActivity()).mainColorHEX, "#DEDEDE"), AppConfigUtils.createBorderedBackground(getActivity(), AppConfigUtils.getConfiguration(getActivity()).hoverColorHEX, "#DEDEDE"));

        mLayoutInfo1 = (LinearLayout) view.findViewById(R.id.layoutInfo1);
        mLayoutInfoAdicional = (LinearLayout) view.findViewById(R.id.layoutInfoAdicional);
        mLayoutInfo3 = (LinearLayout) view.findViewById(R.id.layoutInfo3);
        mLayoutPassword = (LinearLayout) view.findViewById(R.id.layoutPassword);

        mPasswordView = (EditText) view.findViewById(R.id.editActualPassword);
        // The current-password field is always masked; it has no show/hide checkbox, unlike the
        // new-password pair.
        mPasswordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        mTextName = (TextView) view.findViewById(R.id.textName);
        Typeface robotoFont = AppConfigUtils.getRobotoMediumFont(getActivity());
        mTextName.setTypeface(robotoFont);
        mTextName.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));

        mTextEmail = (TextView) view.findViewById(R.id.textEmail);
        robotoFont = AppConfigUtils.getRobotoMediumFont(getActivity());
        mTextEmail.setTypeface(robotoFont);
        // Prefixing the hex digits with B3 turns "#RRGGBB" into the ARGB form "#B3RRGGBB", so the
        // email is drawn at alpha 0xB3 (179 of 255, about 70%); for example "#FFFFFF" becomes
        // "#B3FFFFFF".
        mTextEmail.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX.replace("#","#B3")));

        mTextInfoAdicional = (TextView) view.findViewById(R.id.textInfoAdicional);
        robotoFont = AppConfigUtils.getRobotoMediumFont(getActivity());
        mTextInfoAdicional.setTypeface(robotoFont);

        mTextChangePassword = (TextView) view.findViewById(R.id.textChangePassword);
        robotoFont = AppConfigUtils.getRobotoMediumFont(getActivity());
        mTextChangePassword.setTypeface(robotoFont);

        // ---------------------------------------------------------
        // Boton confirmar
        // ---------------------------------------------------------

        StateListDrawable stateSignUpButton = AppConfigUtils.createStateDrawable(AppConfigUtils.createBorderedBackground(getActivity(), AppConfigUtils.getConfiguration(getActivity()).mainColorHEX, "#DEDEDE"), AppConfigUtils.createBorderedBackground(getActivity(), AppConfigUtils.getConfiguration(getActivity()).hoverColorHEX, "#DEDEDE"));

        mButtonConfirmar = (Button) view.findViewById(R.id.btnConfirmar);
        Typeface robotoMedium = AppConfigUtils.getRobotoMediumFont(getActivity());
        mButtonConfirmar.setTextSize(17);
        mButtonConfirmar.setTypeface(robotoMedium);
        mButtonConfirmar.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));
        mButtonConfirmar.setBackgroundDrawable(stateSignUpButton);
        mButtonConfirmar.setOnClickListener(this);

        // Same normal/hover state drawable as the confirm button, but with the fully transparent
        // color "#00000000" where the confirm button uses "#DEDEDE".
        StateListDrawable stateOptButton = AppConfigUtils.createStateDrawable(AppConfigUtils.createBorderedBackground(getActivity(), AppConfigUtils.getConfiguration(getActivity()).mainColorHEX, "#00000000"), AppConfigUtils.createBorderedBackground(getActivity(), AppConfigUtils.getConfiguration(getActivity()).hoverColorHEX, "#00000000"));

        mButtonOptOut = (Button) view.findViewById(R.id.btnOptOut);
        Typeface robotoOptOut = AppConfigUtils.getRobotoMediumFont(getActivity());
        mButtonOptOut.setTextSize(17);
        mButtonOptOut.setTypeface(robotoOptOut);
        mButtonOptOut.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));
        mButtonOptOut.setBackgroundDrawable(stateOptButton);
        mButtonOptOut.setOnClickListener(this);

        mImageBackIcon = (ImageView)view.findViewById(R.id.imageBackIcon);
        // mContext is already set in onCreateView before this method runs, so it can stand in for
        // getActivity here.
        mImageBackIcon.setColorFilter(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));

        txtRegisterIcon = (TextView)view.findViewById(R.id.txtIconPerfil);
        Typeface categoriesFont = AppConfigUtils.getCategoriesFont(mContext);
        txtRegisterIcon.setTypeface(categoriesFont);

        // Needs mLayoutInfo1, which is assigned above.
        tintLayoutHeader();

        imageView = (ImageView) view.findViewById(R.id.drawer_indicator);

        // Looks up the same title view again; in portrait its text is replaced with
        // R.string.mi_perfil, and in landscape the title is hidden entirely.
        mTitleTextView = (TextView) view.findViewById(R.id.titleScreen);

        if(UtilTablet.getOrientacionPantalla(getActivity()) == Configuration.ORIENTATION_PORTRAIT) {
            mTitleTextView.setText(getActivity().getResources().getString(R.string.mi_perfil));
        }else{
            mTitleTextView.setVisibility(View.GONE);
        }

        // The fragment is attached while onCreateView runs, so this normally passes and the head
        // bar is set up during view creation.
        if(isAdded()){
            setHeadBar();
        }

    }

    /**
     * Builds the new-password block in code. A vertical column holds the new-password field, a
     * 20-pixel white spacer and the confirmation field, and a second column holds a show/hide
     * checkbox; both columns go into mLayoutPassword. Both fields start masked.
     */
    private void populatePasswordFields(){

        LinearLayout newView = new LinearLayout(getActivity());
        ViewGroup.LayoutParams newViewParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        newView.setLayoutParams(newViewParams);
        newView.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout newLinear = new LinearLayout(getActivity());
        // Weight 1 lets the field column take the width left over after the checkbox column.
        LinearLayout.LayoutParams newLinearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        newLinear.setOrientation(LinearLayout.VERTICAL);
        newLinear.setLayoutParams(newLinearParams);

        LinearLayout newImageLinear = new LinearLayout(getActivity());
        ViewGroup.LayoutParams newImageLinearParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        newImageLinear.setLayoutParams(newImageLinearParams);

        LinearLayout.LayoutParams checkBoxParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        checkBoxParams.gravity = Gravity.CENTER_VERTICAL;

        final CheckBox checkPassword = new CheckBox(getActivity());
        checkPassword.setButtonDrawable(getActivity().getResources().getDrawable(R.drawable.show_pass));
        checkPassword.setPadding(10, 10, 10, 10);
        checkPassword.setLayoutParams(checkBoxParams);
        // Starts checked to match the masked input types set below: checked means masked,
        // unchecked means plain text.
        checkPassword.setChecked(true);
        checkPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isChecked already reflects the state after the click, so this branch applies the
                // new state to both fields together.
                if (checkPassword.isChecked()) {
                    mPasswordNew.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mPasswordRepeat.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                } else {
                    mPasswordNew.setInputType(InputType.TYPE_CLASS_TEXT);
                    mPasswordRepeat.setInputType(InputType.TYPE_CLASS_TEXT);
                }
            }
        });

        newImageLinear.addView(checkPassword);

        mPasswordNew = new EditText(getActivity());
        // Height is 50 dp converted to pixels, so the fields have the same physical height on
        // every screen density.
        ViewGroup.LayoutParams mEdittextParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) AppConfigUtils.dpToPx(getActivity(), 50));
        mPasswordNew.setLayoutParams(mEdittextParams);
        mPasswordNew.setTextSize(17);
        mPasswordNew.setTextColor(getResources().getColor(R.color.almost_black));
        mPasswordNew.setHintTextColor(Color.parseColor("#d2d2d2"));
        mPasswordNew.setPadding(25, 0 ,0 ,0);
        mPasswordNew.setBackgroundResource(R.drawable.bg_app_gray_register_corners);
        mPasswordNew.setHint(getActivity().getResources().getString(R.string.new_password));
        mPasswordNew.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        View viewSeparator = new View(getActivity());
        ViewGroup.LayoutParams separatorParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                20);
        viewSeparator.setLayoutParams(separatorParams);
        viewSeparator.setBackgroundColor(Color.parseColor("#FFFFFF"));

        mPasswordRepeat = new EditText(getActivity());
        ViewGroup.LayoutParams mEdittextPasswordParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) AppConfigUtils.dpToPx(getActivity(), 50));
        mPasswordRepeat.setLayoutParams(mEdittextPasswordParams);
        mPasswordRepeat.setTextSize(17);
        mPasswordRepeat.setTextColor(getResources().getColor(R.color.almost_black));
        mPasswordRepeat.setHintTextColor(Color.parseColor("#d2d2d2"));
        mPasswordRepeat.setPadding(25, 0 ,0 ,0);
        mPasswordRepeat.setBackgroundResource(R.drawable.bg_app_gray_register_corners);
        mPasswordRepeat.setTag("ConfirmarPass");
        mPasswordRepeat.setHint(getActivity().getResources().getString(R.string.confirm_password));
        // Same flags as mPasswordNew in the other order; OR makes the order irrelevant.
        mPasswordRepeat.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

        newLinear.addView(mPasswordNew);
        newLinear.addView(viewSeparator);
        newLinear.addView(mPasswordRepeat);

        mLayoutPassword.addView(newLinear);
        mLayoutPassword.addView(newImageLinear);
    }

    /**
     * Fills the info header with a darker shade of the main color by scaling the HSV value
     * (brightness) by 0.8 and keeping hue and saturation. Example: "#3366CC" has value 0.80 and
     * becomes 0.64, giving about "#2952A3".
     */
    private void tintLayoutHeader(){
        float[] hsv = new float[3];
        int color = Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX);
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f; // value component
        color = Color.HSVToColor(hsv);
        mLayoutInfo1.setBackgroundColor(color);
    }

    private void forceBackIfNotLogged(){
    }

    /**
     * Starts the profile load without a progress dialog; this runs after onCreateView, so the text
     * views the task fills in onPostExecute already exist. The soft keyboard is kept hidden on
     * entry.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        UserLoginTask task = new UserLoginTask();
        task.setShowProgressDialog(false);
        task.execute("https://www.appbackend.example/login/logindevice/format/json");
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onResume() {
        super.onResume();

        Bundle b = this.getArguments();
        // The fragment must be created with an arguments Bundle that holds "id_fragment"; that
        // value is stored in the static ConstsTablet.ID_LAST_FRAGMENT, which the rest of the app
        // shares.
        ConstsTablet.ID_LAST_FRAGMENT = b.getString("id_fragment");

        ((MainActivityTablet)getActivity()).setTitleScreen(getActivity().getResources().getString(R.string.my_info));
    }

    private void closeActivity(){
    }

    /**
     * Reads the trimmed text of mPasswordNew and mPasswordRepeat directly, and returns true only
     * when both are non-empty and equal. Example: "abc " and "abc" give true; "" and "" give
     * false.
     */
    private boolean validPassword(String password, String passwordConfirm){
        if(mPasswordNew.getText().toString().trim().equals(mPasswordRepeat.getText().toString().trim()) && !mPasswordNew.getText().toString().trim().equals("") && !mPasswordRepeat.getText().toString().trim().equals("")){
            return true;
        }
        return false;
    }

    /**
     * Asks the user to confirm unregistering. Accept checks connectivity and then runs SendOptOut
     * with a progress dialog, or shows the no-connection toast when offline; Cancel only closes
     * the dialog.
     */
    public void darDeBaja(){

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(R.string.menu_unregister);
        alertDialogBuilder.setMessage(R.string.menu_unregister_message);
        alertDialogBuilder.setPositiveButton(com.google.android.gms.gcm.R.string.accept, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dialog.cancel();

                if(Utils.networkAvailable(getActivity())){

                    try {
                        SendOptOut sendOpt = new SendOptOut();
                        sendOpt.setShowProgressDialog(true);
                        // Any exception from creating or starting the task is swallowed, so a
                        // failure here shows nothing.
                        sendOpt.execute("https://www.appbackend.example/api/users/deleteUser");
                    } catch (Exception e) { }

                }else{
                    Toast.makeText(getActivity(), R.string.no_dispone_de_una_conexion_activa_de_internet, Toast.LENGTH_SHORT).show();
                }

            }
        });
        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int id) {
                dialog.cancel();
            }
        });
        alertDialogBuilder.show();

    }

    @Override
    public void onClick(View v) {
        if (v == mHeadBarLogoView) {
            closeActivity();
        }else if (v == mButtonConfirmar) {

            // Confirm needs a non-empty current password and a matching, non-empty new pair;
            // otherwise one toast covers all of these cases and no request is sent.
            if (mPasswordView.getText().toString().trim().isEmpty() || !validPassword(mPasswordNew.getText().toString().trim(), mPasswordRepeat.getText().toString().trim())){
                Toast.makeText(getActivity(), R.string.please_fill_password, Toast.LENGTH_SHORT).show();
                return;
            }
            // A new task is made on each click because an AsyncTask instance can run only once.
            UserUpdateTask mUserUpdateTask = new UserUpdateTask();
            mUserUpdateTask.setShowProgressDialog(true);
            mUserUpdateTask.execute("https://www.appbackend.example/login/editUser");

        } else if (v == mButtonOptOut) {
            darDeBaja();
        }
    }

    /**
     * Loads the profile by logging in again with the stored email and password. doInBackground
     * maps the status code to opcionDevuelta: 200 gives 1, 400 gives 2, 401 gives 3, any other
     * status gives 4, and offline or I/O failure gives 5. onPostExecute acts only on 1, by filling
     * the header and extra info, and on 5, by showing a no-connection toast; other codes show
     * nothing.
     */
    class UserLoginTask extends AsyncTask<String, String, String> {

        private boolean showProgressDialog = false;
        private int opcionDevuelta = 0;
        private int RESPONSE_OK = 200;
        private int RESPONSE_ERROR = 401;
        private int RESPONSE_MISSING_PARAMS = 400;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(urls[0]);
            httpPost.addHeader("X-API-KEY", x_api_key);
            String str = "";

            // If the fragment is detached, this returns "" with opcionDevuelta still 0, so
            // onPostExecute matches no case.
            if(!isAdded())
                return str;

            try {
                // The returned message is not displayed; onPostExecute shows the string resource
                // for code 5 instead.
                if (!Utils.networkAvailable(getActivity())) {
                    opcionDevuelta = 5;
                    return "No dispone de conexi\u00f3n a internet";
                }

                // The capacity of 2 is only an initial size; the list grows to the five fields
                // added below.
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

                nameValuePairs.add(new BasicNameValuePair("email", preferences.getString("emailRegistro", "")));
                nameValuePairs.add(new BasicNameValuePair("password", preferences.getString("password", "")));
                nameValuePairs.add(new BasicNameValuePair("idAdvertiser", String.valueOf(AppConfigUtils.getConfiguration(getActivity()).idAdvertiser)));

                //Guardamos el xid
                String xidRegistro = RalnevanSDK.getXidKey(getActivity());
                // The XID from the SDK and a fixed platform value "Android" go with the
                // credentials.
                nameValuePairs.add(new BasicNameValuePair("XID", xidRegistro));
                nameValuePairs.add(new BasicNameValuePair("platform", "Android"));

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

                HttpResponse response;

                response = httpclient.execute(httpPost);

                // The body is read before the status is checked, so the result carries the server
                // text for every status code.
                str = EntityUtils.toString(response.getEntity());

                StatusLine statusLine = response.getStatusLine();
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
                opcionDevuelta = 5;
            } catch (IOException e) {
                opcionDevuelta = 5;
            }

            return str;
        }

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (result != null) {

                switch (opcionDevuelta) {
                    case 1:
                        try {
                            // If "name", "surname" or "email" is missing, getString throws and the
                            // catch skips the rest, including populateLayoutInfo2; the name is set
                            // before the email, so a missing email still leaves the name shown.
                            JSONObject tempResponseJson = new JSONObject(result);
                            String nombreUsuario = tempResponseJson.getString("name");
                            String apellidoUsuario = tempResponseJson.getString("surname");
                            mTextName.setText(nombreUsuario + " " + apellidoUsuario);
                            String emailUsuario = tempResponseJson.getString("email");
                            mTextEmail.setText(emailUsuario);
                            populateLayoutInfo2(tempResponseJson);
                        } catch (Exception e) {

                        }
                        break;
                    case 5:
                        if(isAdded())
                            Toast.makeText(getActivity(), R.string.no_dispone_de_una_conexion_activa_de_internet, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    }

    /**
     * Unregisters the device by posting the stored "id_device" as "id" with the API key header.
     * The status maps to opciondeVuelta: 200 gives 1, 400 or 503 gives 2, and I/O failure gives 3;
     * any other status leaves 0 and falls to the default case, which does nothing.
     */
    public class SendOptOut extends AsyncTask<String, String, String> {

        private boolean showProgressDialog = false;

        int opciondeVuelta = 0;
        ProgressDialog progress;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is created only when requested and attached; otherwise progress stays
            // null, and onPostExecute checks for that before dismissing.
            if (showProgressDialog && isAdded()) {
                progress = new ProgressDialog(getActivity());
                progress.setTitle(getActivity().getResources().getString(R.string.procesando));
                progress.setMessage(getActivity().getResources().getString(R.string.enviando_));
                progress.show();
            }
        }

        @Override
        protected String doInBackground(String... urls) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(urls[0]);

            httppost.setHeader("X-API-KEY", x_api_key);
            String str = "";
            try {
                // Add your data

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("id", preferences.getString("id_device", "")));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

                HttpResponse response;

                response = httpclient.execute(httppost);

                str = EntityUtils.toString(response.getEntity());

                StatusLine statusLine = response.getStatusLine();
                // The body is read before the status check so that case 2 can show the server's
                // message text.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    opciondeVuelta = 1;
                } else if ((statusLine.getStatusCode() == HttpStatus.SC_BAD_REQUEST) || (statusLine.getStatusCode() == HttpStatus.SC_SERVICE_UNAVAILABLE)) {
                    opciondeVuelta = 2;
                }

            } catch (ClientProtocolException e) {
                opciondeVuelta = 3;
            } catch (IOException e) {
                opciondeVuelta = 3;
            }

            return str;
        }

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progress != null)
                if(isAdded())
                    progress.dismiss();
            if (result != null) {
                switch (opciondeVuelta) {

                    // Success logs the user out locally: it clears the login and registration
                    // flags, the stored password, API key and device and registration ids, and the
                    // Facebook flag. It then asks the activity to re-check the login and return to
                    // the main fragment.
                    case 1: if(isAdded()){
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.gracias_optout), Toast.LENGTH_SHORT).show();
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("is_user_logged", false);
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
                        SharedPreferencesCompat.apply(editor);

                        ((MainActivityTablet)getActivity()).checkLogin();
                        ((MainActivityTablet)getActivity()).setAndGoToMainFragment();
                    }
                        break;

                    case 2:
                        if(isAdded()){
                            // Treats the error body as the message: it strips double quotes and
                            // trims, decodes HTML entities twice, then unescapes Java escapes.
                            // Example: the body "Error &amp;amp; retry" in quotes becomes "Error
                            // &amp; retry" after the first decode and "Error & retry" after the
                            // second.
                            Toast.makeText(getActivity(), StringEscapeUtils.unescapeJava(Html.fromHtml(Html.fromHtml(result.replace("\"","").trim()).toString()).toString()), Toast.LENGTH_SHORT).show();
                        }

                        break;
                    case 3:
                        if(isAdded())
                            Toast.makeText(getActivity(), R.string.error_interno, Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Changes the password in two requests that share the fragment's hash field. The first request
     * sends email and current password; a 201 reply body becomes the hash, and a second task sends
     * hash and new password. The status maps to opcionDevuelta: 200 gives 1, 201 gives 2, 401
     * gives 3, and any other status or an I/O failure gives 4.
     */
    public class UserUpdateTask extends AsyncTask<String, String, String> {

        private boolean showProgressDialog = false;
        ProgressDialog progress;

        private int RESPONSE_OK = 200;
        private int RESPONSE_OK_HASH = 201;
        private int RESPONSE_ERROR = 500;
        private int RESPONSE_MISSING_PARAMS = 400;
        private int RESPONSE_USER_EXIST = 401;
        private int RESPONSE_MISSING_PARAMS_UPDATE = 401;

        private int opcionDevuelta = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // When detached, no dialog is created and progress stays null.
            if(!isAdded())
                return;

            if (showProgressDialog) {
                progress = new ProgressDialog(getActivity());
                progress.setTitle(getActivity().getResources().getString(R.string.procesando));
                progress.setMessage(getActivity().getResources().getString(R.string.enviando_));
                progress.show();
            }
        }

        @Override
        protected String doInBackground(String... urls) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(urls[0]);

            String str = "";
            try {
                // Add your data
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

                // The hash decides which step this request is: without it, the user is identified
                // by email and current password; with it, the hash is sent along with the new
                // password.
                if (hash.equals("")) {
                    nameValuePairs.add(new BasicNameValuePair("email", mTextEmail.getText().toString()));
                    nameValuePairs.add(new BasicNameValuePair("password", mPasswordView.getText().toString().trim()));
                } else {
                    nameValuePairs.add(new BasicNameValuePair("hash", hash));
                    nameValuePairs.add(new BasicNameValuePair("newpassword", mPasswordNew.getText().toString().trim()));
                }

                // idAdvertiser is sent in both steps.
                nameValuePairs.add(new BasicNameValuePair("idAdvertiser", String.valueOf(AppConfigUtils.getConfiguration(getActivity()).idAdvertiser)));

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

                HttpResponse response;

                response = httpclient.execute(httppost);

                str = EntityUtils.toString(response.getEntity());

                StatusLine statusLine = response.getStatusLine();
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
                opcionDevuelta = 4;
            } catch (IOException e) {
                opcionDevuelta = 4;
            }

            return str;
        }

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progress != null)
                if(isAdded())
                    progress.dismiss();
            if (result != null) {
                switch (opcionDevuelta) {
                    // The trimmed new password is stored under "password" so later login tasks use
                    // it. The three fields are cleared and hash is reset, so the next confirm
                    // starts again from the first step.
                    case 1:
                        //Guardamos las preferencias con nuestra nueva contraseña
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("password", mPasswordNew.getText().toString().trim());
                        SharedPreferencesCompat.apply(editor);

                        mPasswordView.setText("");
                        mPasswordNew.setText("");
                        mPasswordRepeat.setText("");
                        mPasswordView.requestFocus();

                        if(isAdded()){
                            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.update_ok), Toast.LENGTH_SHORT).show();
                        }
                        hash = "";
                        break;
                    case 2:

                        if(isAdded()){
                            // The reply body is the hash wrapped in quotes; removing them turns a
                            // body of "abc123" in quotes into abc123.
                            hash = result.replace("\"","").trim();// Eliminamos las comillas
                            try {
                                // A fresh task is needed because an AsyncTask instance cannot run
                                // twice; its own onPostExecute handles the reply, so a second 201
                                // would start yet another request.
                                UserUpdateTask mUserUpdateTask = new UserUpdateTask();
                                mUserUpdateTask.setShowProgressDialog(true);
                                mUserUpdateTask.execute("https://www.appbackend.example/login/editUser");
                            } catch (Exception e) {

                            }
                        }

                        break;
                    case 3:
                        if(isAdded())
                            Toast.makeText(getActivity(), "Faltan datos necesarios para poder actualizar", Toast.LENGTH_SHORT).show();
                        break;
                    case 4:
                        if(isAdded())
                            Toast.makeText(getActivity(), R.string.error_interno, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    }

}
