/*
 * Loads one survey from a web service, renders it as answerable rows on a tablet screen and posts
 * the answers back. onCreateView reads the arguments and preferences, builds the GET URL, styles
 * the widgets and starts GetEncuestas. Its onPostExecute parses the JSON into Pregunta objects and
 * inflates one row per question of type "1" (checkbox options), "2" (free text) or "3" (star
 * rating), adding one RespuestaEncuesta per row to mRespuestas. The row listeners write straight
 * into those answer objects, and hashFlagsChecks records whether each checkbox question has a
 * selection. The finish button checks those flags and starts SendSurvey, which turns mRespuestas
 * into a JSON string and posts it form-encoded; mRespuestas is filled only when GetEncuestas
 * finishes with a 200 body.
 */
package net.bridario.core.v2.tablet.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.model.Encuesta;
import net.bridario.core.v2.model.Pregunta;
import net.bridario.core.v2.model.RespuestaEncuesta;
import net.bridario.core.v2.tablet.MainActivityTablet;
import net.bridario.core.v2.tablet.util.ConstsTablet;
import net.bridario.core.v2.tablet.util.UtilTablet;
import net.bridario.core.v2.ui.SharedDialog;
import net.bridario.core.v2.ui.shop.DrawerArrowDrawable;
import net.bridario.demoja5291id4767.R;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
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
 * A fragment that listens for clicks on the header logo view and on the finish button; onClick
 * acts only on the finish button, so logo clicks match no branch.
 */
public class EncuestasTabletFragment extends Fragment implements View.OnClickListener {

    //Encuesta
    private LinearLayout layoutEncuestas, layoutTerminar;
    private Button btnTerminar;
    private TextView mTitleSurvey, mDescriptionSurvey, mDateSurvey;
    private LinearLayout layEncuestasHeader;
    private EditText mRespuestaText;

    //Util Connection
    private int opcionDevuelta = 0;

    //API
    private String x_api_key = "";
    /**
     * Device identifier from the arguments; it goes into the GET URL and into the POST form.
     */
    private String udid = "";
    /**
     * Built once in onCreateView, and GetEncuestas reads it when the task runs.
     */
    private String urlWs = "";
    /**
     * Category title that setupWidgets shows in the header and onResume passes to the activity.
     */
    private String titulo = "";

    //Info Encuesta
    private ArrayList<RespuestaEncuesta> mRespuestas = new ArrayList<>();
    /**
     * Filled by the GetEncuestas parse loop and then walked in the same order to build the rows.
     */
    private ArrayList<Pregunta> mPreguntas = new ArrayList<>();
    private String hayEncuestas = "";
    /**
     * Key into categoryMapById for the title; defaults to 0 when the argument is absent.
     */
    private int catId;
    /**
     * Survey id from the "idSurvey" argument; used in the GET URL and sent as "idPoll" when
     * posting.
     */
    private String idEncuesta = "";

    //Shared Preferences
    private SharedPreferences preferences;

    //Header
    private View mHeadBarView;
    private RelativeLayout mHeadBar;
    private TextView mTitleTextView;
    private ImageView imageView;

    //ProgressDialog
    ProgressDialog progress;

    //Context
    private Context mContext = getActivity();

    //Shared Dialog
    private String idUserDevice = "";

    //Drawer
    private DrawerArrowDrawable drawerArrowDrawable;

    //Layout Parent
    private ViewGroup mLayoutParent;

    /**
     * Set during the finish-button check when any flag is false, and reset after the message so
     * the next press checks again.
     */
    private boolean checkVacio = false;

    /**
     * In portrait, draws the drawer indicator as an arrow in the foreground color, moves it as the
     * drawer slides and toggles the drawer on tap. In landscape the indicator is hidden. imageView
     * must already be assigned, which is why setupWidgets calls this last. A NullPointerException
     * from the activity's drawer is caught, and the indicator then stays without listeners.
     */
    private void setHeadBar() {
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
                        // The arrow takes each slide offset, but its flipped state changes only at
                        // the ends. For example, an offset of 0.5 keeps whatever flip was set when
                        // the drawer last reached 0.995 or 0.005.
                        offset = slideOffset;
                        // The arrow flips only near the fully open or fully closed position.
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

                // Tapping the indicator closes the start drawer when any part of it is visible,
                // and otherwise opens it.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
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

    /**
     * Finds and styles every widget in the inflated survey layout using the colors and fonts from
     * AppConfigUtils. titulo must be set before this runs, and onCreateView sets it first.
     * imageView is looked up at the end, just before setHeadBar, which uses it.
     */
    private void setupWidgets(View view) {
        mLayoutParent = (ViewGroup) view.findViewById(R.id.rootNode);
        //Header
        mTitleTextView = (TextView) view.findViewById(R.id.titleScreen);
        mTitleTextView.setText(titulo);
        mTitleTextView.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));
        mTitleTextView.setTypeface(AppConfigUtils.getRobotoBoldFont(getActivity()));
        // In landscape the in-layout title is hidden; onResume still passes the same title to the
        // activity.
        if (UtilTablet.getOrientacionPantalla(getActivity()) == Configuration.ORIENTATION_LANDSCAPE) {
            mTitleTextView.setVisibility(View.GONE);
        }

        //HeadBarView
        mHeadBarView = view.findViewById(R.id.logoEmpresa);
        mHeadBarView.setOnClickListener(this);

        //HeadBar
        mHeadBar = (RelativeLayout) view.findViewById(R.id.headBar);
        mHeadBar.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));

        //Buttons
        btnTerminar = (Button) view.findViewById(R.id.btnTerminar);
        btnTerminar.setOnClickListener(this);
        btnTerminar.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));
        // The finish button's normal state uses the main color and its pressed or hover state uses
        // the hover color, both with a border in the foreground color.
        StateListDrawable drawable = AppConfigUtils.createStateDrawable(

                AppConfigUtils.createBorderedBackground(getActivity(),
                        AppConfigUtils.getConfiguration(getActivity()).mainColorHEX,
                        AppConfigUtils.getConfiguration(getActivity()).foregroundHEX),

                AppConfigUtils.createBorderedBackground(getActivity(),
                        AppConfigUtils.getConfiguration(getActivity()).hoverColorHEX,
                        AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));

        btnTerminar.setBackgroundDrawable(drawable);
        //Surveys
        layoutEncuestas = (LinearLayout) view.findViewById(R.id.layoutSurveys);
        layoutTerminar = (LinearLayout) view.findViewById(R.id.layoutTerminar);

        //Textviews Surveys
        mTitleSurvey = (TextView) view.findViewById(R.id.titleSurvey);
        mDescriptionSurvey = (TextView) view.findViewById(R.id.descriptionSurvey);
        mDateSurvey = (TextView) view.findViewById(R.id.dateSurvey);

        //LinearLayout Header
        layEncuestasHeader = (LinearLayout) view.findViewById(R.id.layEncuestasHeader);
        layEncuestasHeader.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));
        mTitleSurvey.setTypeface(AppConfigUtils.getRobotoMediumFont(getActivity()));
        mTitleSurvey.setTextSize(24);
        mDescriptionSurvey.setTypeface(AppConfigUtils.getRobotoLightFont(getActivity()));
        mDescriptionSurvey.setTextColor(getActivity().getResources().getColor(R.color.white));
        mDescriptionSurvey.setTextSize(16);

        //Drawer indicator
        imageView = (ImageView) view.findViewById(R.id.drawer_indicator);

        // setHeadBar casts the activity and reads its drawer, so it runs only while the fragment
        // is attached.
        if (isAdded()) {
            setHeadBar();
        }

    }

    @Override
    public void onClick(View v) {
        // When any checkbox question exists, every entry in hashFlagsChecks must be true before
        // sending. For example, flags {q1: true, q2: false} set checkVacio, show the message and
        // send nothing. Text and rating questions never enter the map, so they are never blocked.
        if (v == btnTerminar) {
            if (hay_pregunta_con_check) {
                for (Map.Entry<String, Boolean> entry : hashFlagsChecks.entrySet()) {
                    String key = entry.getKey();
                    if (!entry.getValue()) {
                        checkVacio = true;
                    }

                }
                // A single false flag is enough to block sending, because checkVacio stays true
                // for the rest of the loop.
                if (checkVacio) {
                    Toast.makeText(getActivity(), R.string.check_vacio, Toast.LENGTH_SHORT).show();
                    checkVacio = false;
                } else {

                    try {
                        // The send task reads the activity for the advertiser id and the dialog,
                        // so nothing starts once the fragment is detached. Any exception while
                        // starting the task is ignored.
                        if (!isAdded()) return;
                        if (Utils.networkAvailable(getActivity())) {
                            SendSurvey sendSurveyTask = new SendSurvey();
                            sendSurveyTask.setShowProgressDialog(true);
                            sendSurveyTask.execute();
                        } else {
                            Toast.makeText(getActivity(), R.string.no_dispone_de_una_conexion_activa_de_internet, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {

                    }
                }

            } else {
                // With no checkbox questions there is nothing to check, so the send goes ahead as
                // long as the network is available.
                try {
                    if (!isAdded()) return;
                    if (Utils.networkAvailable(getActivity())) {
                        SendSurvey sendSurveyTask = new SendSurvey();
                        sendSurveyTask.setShowProgressDialog(true);
                        sendSurveyTask.execute();
                    } else {
                        Toast.makeText(getActivity(), R.string.no_dispone_de_una_conexion_activa_de_internet, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Becomes true as soon as one type "1" row is built; it turns on the flag check in onClick.
     */
    private boolean hay_pregunta_con_check = false;
    /**
     * Maps a checkbox question id to whether it counts as answered. A row starts false and becomes
     * true on any option click, or when NSNC is ticked.
     */
    private HashMap<String, Boolean> hashFlagsChecks = new HashMap<>();

    /**
     * Steps run in this order: preferences and arguments, then the URL and title, then the
     * widgets, then the fetch. The arguments must include "id_device", because equals is called on
     * it directly. categoryMapById must hold an entry for catId, because its title is read without
     * a null check.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppConfigUtils.getSurveyLayout(getActivity()), container, false);

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mContext = getActivity();

        //Logica para decidir que tipo de URL hacer
        udid = getArguments().getString("udid");
        x_api_key = preferences.getString("X-API-KEY", "");
        catId = getArguments().getInt("com.bridario.puublix2.extra.category_id", 0);
        idEncuesta = getArguments().getString("idSurvey");
        idUserDevice = getArguments().getString("id_device");

        // An empty device id gives the URL form without idUserDevice; any other value adds that
        // segment before the survey id.
        if (idUserDevice.equals("")) {
            this.urlWs = "https://www.survey-service.example/api/surveys/getsurvey/idAdvertiser/" + AppConfigUtils.getConfiguration(getActivity()).idAdvertiser + "/udid/" + udid + "/idsurvey/" + idEncuesta + "/format/json";
        } else {
            this.urlWs = "https://www.survey-service.example/api/surveys/getsurvey/idAdvertiser/" + AppConfigUtils.getConfiguration(getActivity()).idAdvertiser + "/udid/" + udid + "/idUserDevice/" + idUserDevice + "/idsurvey/" + idEncuesta + "/format/json";
        }
        //obteniendo el titulo de la categoria
        titulo = AppConfigUtils.getConfiguration(getActivity()).categoryMapById.get(catId).title;

        //Inicializando los Widgets
        setupWidgets(view);

        // The fetch starts only while attached and with a network; otherwise a message is shown
        // and the layout stays empty.
        if (isAdded()) {
            if (Utils.networkAvailable(getActivity())) {
                try {
                    GetEncuestas getEncuestasTask = new GetEncuestas();
                    getEncuestasTask.setShowProgressDialog(true);
                    getEncuestasTask.execute(); // *** AsyncTask dispara al onPreExecute()**** //
                } catch (Exception e) {

                }
            } else {
                Toast.makeText(getActivity(), R.string.no_dispone_de_una_conexion_activa_de_internet, Toast.LENGTH_SHORT).show();
            }
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // After the view is destroyed, the fragment looks itself up by its own tag and commits a
        // remove transaction. Any exception from the lookup or the commit is ignored.
        super.onDestroyView();

        try {
            //apuntar a tu Fragment existente.
            Fragment fragment = getFragmentManager().findFragmentByTag(this.getTag());

            //Crear un nuevo FragmentTransaction.
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

            // Eliminar el fragmento.
            ft.remove(fragment);

            ft.commit();

        } catch (Exception e) {

        }
    }

    /**
     * Fetches the survey JSON with the API key header. It returns the body only for a 200
     * response, and returns null for everything else, recording the outcome in the fragment's
     * opcionDevuelta.
     */
    public class GetEncuestas extends AsyncTask<String, String, String> {
        private boolean showProgressDialog = false;

        @Override
        protected String doInBackground(String... params) {
            // Stays null for every path except a 200 response, and onPostExecute checks for that.
            String result = null;
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet get = new HttpGet(EncuestasTabletFragment.this.urlWs);
            get.setHeader("X-API-KEY", x_api_key);

            try {
                HttpResponse response = httpclient.execute(get);

                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    opcionDevuelta = 1;
                    // The whole entity is buffered in memory, and toString decodes it with the
                    // platform default charset.
                    ByteArrayOutputStream out = new ByteArrayOutputStream(); // informacion que se recibe del servicio
                    response.getEntity().writeTo(out);

                    out.close();

                    return out.toString();
                } else if (statusLine.getStatusCode() == 404) {
                    opcionDevuelta = 2;
                    response.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }
            } catch (IOException e) {



            } finally {
                // The client is created for each call and its connection manager is shut down on
                // every path, including the early return.
                httpclient.getConnectionManager().shutdown();
            }
            // Reached for any status other than 200, for a 404, and after any IOException.
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The progress dialog needs a live activity, so it is skipped when detached; the task
            // itself still runs.
            if (!isAdded()) return;
            if (isShowProgressDialog()) {
                progress = new ProgressDialog(getActivity());
                progress.setTitle(getActivity().getResources().getString(R.string.check_surveys));
                progress.setMessage(getActivity().getResources().getString(R.string.procesando));
                progress.show();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (progress != null && isAdded()) {
                progress.dismiss();
            }

            // A null result means no 200 body arrived, so no view is built. A 404 still shows the
            // already-answered state; any other failure shows a message.
            if (result == null && opcionDevuelta != 2) {
                if (isAdded()) {
                    Toast.makeText(getActivity(), R.string.no_dispone_de_una_conexion_activa_de_internet, Toast.LENGTH_SHORT).show();
                }
                return;
            }

            switch (opcionDevuelta) {
                case 1:
                    if (isAdded()) {

                        //Encuestas
                        Encuesta mEncuesta = new Encuesta();
                        String mId;
                        String mTitle;
                        String mDescription;
                        String mStart;
                        String mEnd;
                        // A failure to parse the top-level object or its fields is only printed.
                        // Execution continues after the catch, so the header is then filled from
                        // whatever mEncuesta holds.
                        try {
                            JSONObject jsonObject = new JSONObject(result);

                            mId = jsonObject.getString("id");
                            mTitle = jsonObject.getString("title");
                            mDescription = jsonObject.getString("description");
                            mStart = jsonObject.getString("start");
                            mEnd = jsonObject.getString("end");

                            // The "questions" array is required; without it the top-level catch is
                            // taken and no rows are built.
                            JSONArray mQuestions = jsonObject.getJSONArray("questions");

                            //Preguntas
                            Pregunta mPregunta;
                            String mIdQuestion, mQuestion, mNSNC, mIdPollType;
                            for (int i = 0; i < mQuestions.length(); i++) {
                                try {
                                    JSONObject question = mQuestions.getJSONObject(i);

                                    // All four fields are required for every question. A type "1"
                                    // question also needs "options" and "maxselect", so a question
                                    // missing any of these throws and is left out of mPreguntas
                                    // completely.
                                    mIdQuestion = question.getString("id");
                                    mQuestion = question.getString("question");
                                    mNSNC = question.getString("hasnsnc");
                                    mIdPollType = question.getString("idPollType");

                                    mPregunta = new Pregunta();

                                    // Types "2" and "3" carry no extra fields. An unknown type is
                                    // still stored, but the render loop gives it no row.
                                    switch (mIdPollType) {
                                        case "1":

                                            JSONArray mOptions = question.getJSONArray("options");
                                            ArrayList<String> mOptionsAux = new ArrayList<>();

                                            for (int j = 0; j < mOptions.length(); j++) {
                                                mOptionsAux.add(mOptions.getString(j));
                                            }

                                            mPregunta.setmOptions(mOptionsAux);

                                            String mMaxSelect = question.getString("maxselect");
                                            mPregunta.setmMaxSelect(mMaxSelect);
                                            break;
                                        case "2":

                                            break;
                                        case "3":

                                            break;
                                    }

                                    mPregunta.setmIdQuestion(mIdQuestion);
                                    mPregunta.setmIdPollType(mIdPollType);
                                    mPregunta.setmQuestion(mQuestion);
                                    mPregunta.setmNSNC(mNSNC);
                                    mPreguntas.add(mPregunta);
                                } catch (JSONException e) {
                                    //Una pregunta mal formada se omite
                                }
                            }

                            // The survey object is filled only while attached, so a task that
                            // finishes after detaching returns before touching any views.
                            if (isAdded()) {
                                mEncuesta.setmIdSurvey(mId);
                                mEncuesta.setmTitle(mTitle);
                                mEncuesta.setmDescription(mDescription);
                                mEncuesta.setmStart(mStart);
                                mEncuesta.setmEnd(mEnd);
                                mEncuesta.setmQuestions(mPreguntas);
                            } else {
                                return;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        //Cargamos la informacion
                        mTitleSurvey.setText(mEncuesta.getmTitle());
                        mTitleSurvey.setTypeface(AppConfigUtils.getRobotoBoldFont(mContext));
                        mDescriptionSurvey.setText(mEncuesta.getmDescription());
                        mDescriptionSurvey.setTypeface(AppConfigUtils.getRobotoLightFont(mContext));
                        // The date line joins the localized "valid" label, the formatted start,
                        // the "until" label and the formatted end, with no separators added here.
                        mDateSurvey.setText(getActivity().getResources().getString(R.string.valido) + Utils.formatTimeString4(mEncuesta.getmStart())
                                + getActivity().getResources().getString(R.string.hasta) + Utils.formatTimeString4(mEncuesta.getmEnd()));
                        mDateSurvey.setTypeface(AppConfigUtils.getRobotoBoldFont(mContext));

                        //Metemos las Preguntas, Respuestas y posibles Respuestas......
                        for (int j = 0; j < mPreguntas.size(); j++) {
                            Pregunta mPregunta = mPreguntas.get(j);

                            //Int activator....
                            int activatorIndex = -1;
                            switch (mPregunta.getmIdPollType()) {
                                case "1":
                                    activatorIndex = 0;
                                    break;

                                case "2":
                                    activatorIndex = 1;
                                    break;

                                case "3":
                                    activatorIndex = 2;
                                    break;
                            }

                            switch (activatorIndex) {
                                case 0:

                                    View view2 = null;

                                    // Each checkbox question starts unanswered, and its presence
                                    // turns on the check in onClick.
                                    hashFlagsChecks.put(mPregunta.getmIdQuestion(), false);
                                    hay_pregunta_con_check = true;

                                    // The answer object for this row has no answer until the user
                                    // interacts with the row. listIdCheckOptions holds the checked
                                    // boxes in the order they were checked, and
                                    // mListAnswersCheckOptions holds their ids as strings in the
                                    // same order.
                                    final RespuestaEncuesta respuestaEncuestaSelectable = new RespuestaEncuesta();
                                    final List<CheckBox> listIdCheckOptions = new ArrayList<>();
                                    final List<String> mListAnswersCheckOptions = new ArrayList<>();

                                    respuestaEncuestaSelectable.setmIdQuestion(mPregunta.getmIdQuestion());
                                    ArrayList<String> currentOptions = mPregunta.getmOptions();

                                    //lay converter
                                    view2 = getActivity().getLayoutInflater().inflate(R.layout.list_item_survey_questions_tablet, null);

                                    LinearLayout layoutQuestions = (LinearLayout) view2.findViewById(R.id.layoutQuestions);
                                    TextView titleSurvey = (TextView) view2.findViewById(R.id.titleSurvey);
                                    titleSurvey.setText(mPregunta.getmQuestion());
                                    titleSurvey.setTypeface(AppConfigUtils.getRobotoBoldFont(getActivity()));
                                    titleSurvey.setTextSize(15);
                                    TextView maxAnswersSurvey = (TextView) view2.findViewById(R.id.maxAnswersSurvey);
                                    maxAnswersSurvey.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));
                                    maxAnswersSurvey.setText(getActivity().getResources().getString(R.string.max) + mPreguntas.get(j).getmMaxSelect());

                                    //NSNC
                                    final CheckBox checkNSNC = (CheckBox) view2.findViewById(R.id.checkNSNC);
                                    // NSNC is offered only when "hasnsnc" is not "0".
                                    if (mPregunta.getmNSNC().equals("0")) {
                                        checkNSNC.setVisibility(View.GONE);
                                    } else {
                                        checkNSNC.setVisibility(View.VISIBLE);
                                    }

                                    // Ticking NSNC sets the answer to "nsnc", hides the options
                                    // and counts the question as answered. Unticking shows the
                                    // options again and rebuilds the answer from the checked
                                    // boxes: boxes 1 and 3 give "1,3," and then "1,3". If no box
                                    // is checked, the flag stays false and the answer keeps its
                                    // earlier value.
                                    checkNSNC.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view3) {
                                            if (checkNSNC.isChecked()) {
                                                respuestaEncuestaSelectable.setmAnswer("nsnc");
                                                layoutQuestions.setVisibility(View.GONE);
                                                hashFlagsChecks.put(mPregunta.getmIdQuestion(), true);
                                            } else {
                                                String respuesta = "";
                                                hashFlagsChecks.put(mPregunta.getmIdQuestion(), false);
                                                // The children include the spacer Views added after
                                                // each option; the CheckBox cast fails for those and
                                                // the catch skips them.
                                                for (int chk = 0; chk < layoutQuestions.getChildCount(); chk++) {
                                                    View v = layoutQuestions.getChildAt(chk);

                                                    try {
                                                        CheckBox ck = (CheckBox) v;
                                                        if (ck.isChecked()) {
                                                            respuesta += ck.getId() + ",";

                                                            try {
                                                                hashFlagsChecks.put(mPregunta.getmIdQuestion(), true);
                                                            } catch (Exception ee) {

                                                            }
                                                        }
                                                    } catch (Exception e) {

                                                    }

                                                }

                                                if (!respuesta.equals("")) {
                                                    // Drops the trailing comma left by the join above.
                                                    respuesta = respuesta.substring(0, respuesta.length() - 1);
                                                    respuestaEncuestaSelectable.setmAnswer(respuesta);
                                                }
                                                layoutQuestions.setVisibility(View.VISIBLE);

                                            }
                                        }
                                    });

                                    // setId(++cont) reads the option text at the current index and
                                    // then gives ids from 1 to n. For example, three options get
                                    // ids 1, 2 and 3, so answers hold 1-based option positions.
                                    int cont = 0;
                                    while (cont < currentOptions.size()) {
                                        final CheckBox checkOption = new CheckBox(getActivity());
                                        checkOption.setButtonDrawable(getActivity().getResources().getDrawable(R.drawable.selector_option_tablet));
                                        // Adds 2dp of left padding converted to pixels with
                                        // rounding: at density 2.0 that is 4.5, truncated to 4.
                                        float densidad = getActivity().getResources().getDisplayMetrics().density;
                                        checkOption.setPadding(checkOption.getPaddingLeft() + (int) ((2 * densidad) + 0.5f), checkOption.getPaddingTop(),
                                                checkOption.getPaddingRight(), checkOption.getPaddingBottom());
                                        checkOption.setText(currentOptions.get(cont));
                                        checkOption.setTextSize(13);
                                        checkOption.setTextColor(Color.parseColor("#808080"));
                                        checkOption.setId(++cont);
                                        checkOption.setTypeface(AppConfigUtils.getRobotoMediumFont(getActivity()));

                                        // By the time this listener runs, the CheckBox has already
                                        // toggled, so isChecked gives the state after the tap.
                                        checkOption.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {

                                                // Any option tap marks the question as answered,
                                                // even a tap that the code below reverses.
                                                hashFlagsChecks.put(mPregunta.getmIdQuestion(), true);

                                                //Buscando si el checkbox deseleccionado, esta en la lista...
                                                boolean flgSeEncuentraEnLaLista = false;
                                                CheckBox currentCheck = null;
                                                for (int i = 0; i < listIdCheckOptions.size(); i++) {
                                                    currentCheck = listIdCheckOptions.get(i);
                                                    if (currentCheck.getId() == checkOption.getId()) {
                                                        flgSeEncuentraEnLaLista = true;
                                                        break;
                                                    }
                                                }

                                                //Investigando el tipo de la pregunta....
                                                int cantidadOpcionesMaximasSelecionables = Integer.valueOf(mPregunta.getmMaxSelect());
                                                // Single select: box 2 is selected and the user taps
                                                // box 3. The list is [box 2], so currentCheck is box
                                                // 2; it is unchecked and removed, box 3 is added,
                                                // and the answer ends as "3".
                                                if (cantidadOpcionesMaximasSelecionables == 1) {
                                                    if (checkOption.isChecked()) {
                                                        //Querria decir que se esta seleccinado....
                                                        if (currentCheck != null) {
                                                            currentCheck.setChecked(false);
                                                            listIdCheckOptions.remove(currentCheck);
                                                            mListAnswersCheckOptions.remove(String.valueOf(currentCheck.getId()));
                                                            respuestaEncuestaSelectable.setmAnswer(mListAnswersCheckOptions.toString().replace("[", "").replace("]", ""));
                                                        }
                                                        checkOption.setChecked(true);
                                                        listIdCheckOptions.add(checkOption);
                                                        mListAnswersCheckOptions.add(String.valueOf(checkOption.getId()));

                                                    } else {
                                                        checkOption.setChecked(true);
                                                        return;
                                                    }

                                                } else {
                                                    if (checkOption.isChecked()) {

                                                        // With max 2 and two boxes already checked, a third
                                                        // tap is undone and the answer stays as it was.
                                                        if (listIdCheckOptions.size() >= Integer.valueOf(mPregunta.getmMaxSelect())) {
                                                            checkOption.setChecked(false);
                                                            return;
                                                        }
                                                        listIdCheckOptions.add(checkOption);
                                                        checkOption.setChecked(true);
                                                        mListAnswersCheckOptions.add(String.valueOf(checkOption.getId()));

                                                    } else {
                                                        // An uncheck of a box that is not in the list leaves
                                                        // every list and the answer unchanged.
                                                        if (!flgSeEncuentraEnLaLista) {
                                                            //No fue tocado por el usuario.
                                                            return;
                                                        }
                                                        // The last checked box cannot be cleared; it is
                                                        // checked again so the question keeps one selection.
                                                        if (listIdCheckOptions.size() == 1) {
                                                            //Debe quedar al menos una opcion marcada.
                                                            checkOption.setChecked(true);
                                                            return;
                                                        } else if (listIdCheckOptions.size() == Integer.valueOf(mPregunta.getmMaxSelect())) {

                                                        }

                                                        listIdCheckOptions.remove(checkOption);
                                                        checkOption.setChecked(false);
                                                        mListAnswersCheckOptions.remove(String.valueOf(checkOption.getId()));
                                                    }
                                                }

                                                // The answer is the list's toString with the
                                                // brackets removed, so ids "1" and "3" become "1,
                                                // 3", with a space. The NSNC rebuild above writes
                                                // "1,3" instead.
                                                respuestaEncuestaSelectable.setmAnswer(mListAnswersCheckOptions.toString().replace("[", "").replace("]", ""));

                                            }
                                        });
                                        layoutQuestions.addView(checkOption);

                                        //Agregando el viewBar
                                        View mViewBar = new View(getActivity());
                                        mViewBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 30));
                                        mViewBar.setBackgroundColor(Color.parseColor("#FFFFFF"));
                                        layoutQuestions.addView(mViewBar);

                                    }

                                    // Exactly one answer entry per checkbox question, added after
                                    // all its options are wired.
                                    mRespuestas.add(respuestaEncuestaSelectable);
                                    layoutEncuestas.addView(view2);


                                    //Agregando el viewBar
                                    View mViewBar = new View(getActivity());
                                    mViewBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                                    mViewBar.setBackgroundColor(Color.parseColor("#CCCCCC"));

                                    layoutEncuestas.addView(mViewBar);

                                    break;
                                case 1:

                                    //complemento estructura de respuesta.
                                    final RespuestaEncuesta respuestaText = new RespuestaEncuesta();
                                    respuestaText.setmIdQuestion(mPregunta.getmIdQuestion());
                                    respuestaText.setmAnswer("nsnc");

                                    //Layout texto
                                    View view3 = getActivity().getLayoutInflater().inflate(R.layout.list_item_survey_texfield_tablet, null);
                                    // This local variable hides the field of the same name. The
                                    // tag carries the answer object, but the watcher below writes
                                    // to it through the closure.
                                    final EditText mRespuestaText = (EditText) view3.findViewById(R.id.editTextRespuesta);
                                    mRespuestaText.setTag(respuestaText);
                                    mRespuestaText.setTypeface(AppConfigUtils.getRobotoMediumFont(getActivity()));
                                    mRespuestaText.setTextSize(13);

                                    mRespuestaText.addTextChangedListener(new TextWatcher() {
                                        @Override
                                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                        }

                                        @Override
                                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                                        }

                                        @Override
                                        public void afterTextChanged(Editable s) {
                                            // After every edit, any text becomes the answer and an
                                            // emptied field goes back to "nsnc".
                                            if (s.length() > 0) {
                                                respuestaText.setmAnswer(s.toString());

                                            } else if (s.length() == 0) {
                                                respuestaText.setmAnswer("nsnc");

                                            }
                                        }
                                    });

                                    LinearLayout layoutQuestions2 = (LinearLayout) view3.findViewById(R.id.layoutQuestions);

                                    TextView titleSurvey2 = (TextView) view3.findViewById(R.id.titleSurvey);
                                    titleSurvey2.setText(mPregunta.getmQuestion());
                                    titleSurvey2.setTypeface(AppConfigUtils.getRobotoBoldFont(getActivity()));
                                    titleSurvey2.setTextSize(15);
                                    final CheckBox checkNSNC2 = (CheckBox) view3.findViewById(R.id.checkNSNC);
                                    if (mPregunta.getmNSNC().equals("0")) {
                                        checkNSNC2.setVisibility(View.GONE);
                                    } else {
                                        checkNSNC2.setVisibility(View.VISIBLE);
                                    }

                                    // Ticking NSNC sends "nsnc" and hides the field. Unticking
                                    // shows the field and copies its current text, which can be an
                                    // empty string, because this path does not map empty to
                                    // "nsnc".
                                    checkNSNC2.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (checkNSNC2.isChecked()) {
                                                respuestaText.setmAnswer("nsnc");
                                                mRespuestaText.setVisibility(View.GONE);

                                            } else {
                                                mRespuestaText.setVisibility(View.VISIBLE);
                                                respuestaText.setmAnswer(mRespuestaText.getText().toString());
                                            }
                                        }
                                    });

                                    layoutEncuestas.addView(view3);
                                    mRespuestas.add(respuestaText);

                                    //Agregando el viewBar
                                    View mViewBar2 = new View(getActivity());
                                    mViewBar2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                                    mViewBar2.setBackgroundColor(Color.parseColor("#CCCCCC"));
                                    layoutEncuestas.addView(mViewBar2);

                                    break;
                                case 2:
                                    //lay
                                    View view = getActivity().getLayoutInflater().inflate(R.layout.list_item_survey_puntuation_tablet, null);

                                    //objetos de la respuesta (para enviar)
                                    final RespuestaEncuesta respuestaEncuesta = new RespuestaEncuesta();
                                    respuestaEncuesta.setmIdQuestion(mPregunta.getmIdQuestion());
                                    respuestaEncuesta.setmAnswer("1");

                                    //Widgets del codigo (.xml)
                                    TextView titleSurvey3 = (TextView) view.findViewById(R.id.titleSurvey);
                                    titleSurvey3.setText(mPregunta.getmQuestion());
                                    titleSurvey3.setTypeface(AppConfigUtils.getRobotoBoldFont(getActivity()));
                                    titleSurvey3.setTextSize(15);
                                    final RatingBar ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
                                    LinearLayout mContainter = new LinearLayout(getActivity());
                                    mContainter.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                    mContainter.setOrientation(LinearLayout.VERTICAL);
                                    mContainter.setGravity(Gravity.CENTER);
                                    ratingBar.setRating(0.5f);
                                    ratingBar.setMax(5);
                                    ratingBar.setTag(respuestaEncuesta);
                                    // The touch listener below sets the stars and writes the
                                    // answer for every touch event on the bar.
                                    ratingBar.setOnTouchListener(onTouchClickListener);

                                    final CheckBox checkNSNC3 = (CheckBox) view.findViewById(R.id.checkNSNC);
                                    if (mPregunta.getmNSNC().equals("0")) {
                                        checkNSNC3.setVisibility(View.GONE);
                                    } else {
                                        checkNSNC3.setVisibility(View.VISIBLE);
                                    }
                                    // Ticking NSNC sends "nsnc" and hides the bar. Unticking
                                    // copies the bar's float rating, so four stars become "4.0",
                                    // while the touch listener writes "4".
                                    checkNSNC3.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (checkNSNC3.isChecked()) {
                                                respuestaEncuesta.setmAnswer("nsnc");
                                                ratingBar.setVisibility(View.GONE);

                                            } else {
                                                ratingBar.setVisibility(View.VISIBLE);
                                                respuestaEncuesta.setmAnswer(String.valueOf(ratingBar.getRating()));

                                            }
                                        }
                                    });

                                    // The answer entry is added in the same position as the row,
                                    // which keeps mRespuestas in render order.
                                    mRespuestas.add(respuestaEncuesta);
                                    layoutEncuestas.addView(view);

                                    //Agregando el viewBar
                                    View mViewBar3 = new View(getActivity());
                                    mViewBar3.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                                    mViewBar3.setBackgroundColor(Color.parseColor("#CCCCCC"));
                                    layoutEncuestas.addView(mViewBar3);
                                    break;
                            }

                        }
                    }
                    break;
                // On a 404 the finish area and the description are hidden, and the title shows the
                // already-answered text.
                case 2:
                    if (!isAdded()) break;
                    layoutTerminar.setVisibility(View.GONE);
                    mDescriptionSurvey.setVisibility(View.GONE);
                    mTitleSurvey.setText(getActivity().getResources().getString(R.string.already_answer));
                    break;
            }
        }

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }
    }


    /*
    Obtener respuestas y enviarlas
     */
    public class SendSurvey extends AsyncTask<String, String, String> {
        private boolean showProgressDialog = false;
        /**
         * This field hides the fragment's opcionDevuelta, so the send result code stays separate
         * from the one GetEncuestas sets.
         */
        int opcionDevuelta = 0;

        @Override
        protected String doInBackground(String... params) {
            // Starts as an empty string, so an IOException still returns a non-null result with
            // code 0, which leads to the default message.
            String result = "";
            //El body de la peticion es un ArrayList con BasicNameValuePairs (NameValuePair)
            List<NameValuePair> parameters = new ArrayList<NameValuePair>(2);

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost("https://www.survey-service.example/api/surveys/saveresult/format/json");
            httpPost.setHeader("X-API-KEY", x_api_key);

            try {
                StringBuilder jsonAnswers = new StringBuilder();
                parameters.add(new BasicNameValuePair("idAdvertiser", String.valueOf(AppConfigUtils.getConfiguration(getActivity()).idAdvertiser)));
                parameters.add(new BasicNameValuePair("udid", udid));
                parameters.add(new BasicNameValuePair("idUserDevice", idUserDevice));
                parameters.add(new BasicNameValuePair("idPoll", idEncuesta));

                String answer;
                String mIdQuestion = "";
                // Builds one JSON member per answer, keyed by question id. For example, question 7
                // with "1, 3" and question 9 with "Good" give "7":{"idQuestion":"7","answer":"1,
                // 3"},"9":{"idQuestion":"9","answer":"Good"}.
                for (int i = 0; i < mRespuestas.size(); i++) {
                    mIdQuestion = String.valueOf(mRespuestas.get(i).getmIdQuestion());
                    answer = String.valueOf(mRespuestas.get(i).getmAnswer());

                    // Strips one trailing comma, so "1,3," becomes "1,3". An empty answer skips
                    // the substring and stays empty.
                    String ultimo = answer.isEmpty() ? "" : answer.substring(answer.length() - 1, answer.length());
                    if (ultimo.equals(",")) {
                        answer = answer.substring(0, answer.length() - 1);
                    }

                    // La respuesta se escapa para que el texto libre no rompa el JSON
                    jsonAnswers.append("\"").append(mIdQuestion).append("\":{\"idQuestion\":\"").append(mIdQuestion).append("\",\"answer\":").append(JSONObject.quote(answer.trim())).append("}");
                    // A comma goes between members but not after the last one. With no answers the
                    // loop adds nothing and the final value is "{}".
                    if (i != mRespuestas.size() - 1) {
                        jsonAnswers.append(",");
                    }

                }

                String jsonDatos = "{" + jsonAnswers.toString() + "}";
                parameters.add(new BasicNameValuePair("answers", jsonDatos));

                // The form body is encoded as UTF-8, so non-ASCII text in answers keeps its
                // characters.
                httpPost.setEntity(new UrlEncodedFormEntity(parameters, HTTP.UTF_8));

                HttpResponse response = httpclient.execute(httpPost);
                // The body is read before the status is checked, so both the 200 and the 401
                // branches return the server's text.
                result = EntityUtils.toString(response.getEntity());

                StatusLine statusLine = response.getStatusLine();
                // Only 200 and 401 set a result code. Any other status or a failed request leaves
                // it at 0, and onPostExecute then shows a message.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    opcionDevuelta = 1;
                    return result;
                } else if (statusLine.getStatusCode() == 401) {

                    opcionDevuelta = 2;
                    return result;
                }
            } catch (IOException e) {
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!isAdded()) return;
            if (isShowProgressDialog()) {
                progress = new ProgressDialog(getActivity());
                progress.setTitle(getActivity().getResources().getString(R.string.send_surveys));
                progress.setMessage(getActivity().getResources().getString(R.string.procesando));
                progress.show();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (progress != null && isAdded()) {
                progress.dismiss();
            }

            if (result == null) {
                return;
            }

            if (!isAdded()) return;

            // Uses this task's own code, not the fragment's, so a 404 from loading cannot change
            // how the send result is handled.
            switch (opcionDevuelta) {
                case 1:
                    // The reply is unescaped and parsed for "points" and "pointsAdded". The points
                    // dialog opens only when points were added and a device id is present. A parse
                    // failure is ignored, and the success message and back navigation still
                    // happen.
                    String str = StringEscapeUtils.unescapeJava(result);

                    try {
                        JSONObject jsonObject = new JSONObject(str);
                        String points = jsonObject.getString("points");

                        if (jsonObject.getBoolean("pointsAdded") && !idUserDevice.equals("")) {
                            Intent mIntent = new Intent(getActivity(), SharedDialog.class);
                            mIntent.putExtra("Points", points);
                            getActivity().startActivity(mIntent);
                        }

                    } catch (Exception e) {

                    }
                    // Going back through the activity leaves this screen once the send succeeds.
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.survey_ok), Toast.LENGTH_SHORT).show();
                    ((MainActivityTablet) getActivity()).onBackPressed();

                    break;

                case 2:
                    String str2 = StringEscapeUtils.unescapeJava(result);
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.already_answer), Toast.LENGTH_SHORT).show();
                    break;
                // Reached for any status other than 200 or 401, and after an IOException before a
                // response arrived.
                default:
                    Toast.makeText(getActivity(), R.string.no_dispone_de_una_conexion_activa_de_internet, Toast.LENGTH_SHORT).show();
                    break;
            }
        }

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every time the fragment resumes, it stores its "id_fragment" argument as the last shown
        // fragment and sets the activity title to the category title.
        ConstsTablet.ID_LAST_FRAGMENT = getArguments().getString("id_fragment");
        ((MainActivityTablet) getActivity()).setTitleScreen(titulo);
    }

    /*Imagenes Estrellas...*/

    View.OnTouchListener onTouchClickListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            //Respuesta asociada al RatingBar
            RespuestaEncuesta mCurrentRespuestaEncuesta = (RespuestaEncuesta) v.getTag();

            float x = event.getX();
            float width = v.getWidth();
            float percentage = x / width; // Simple ratio
            float numberOfStars = 5F;
            float score = percentage * numberOfStars;
            int rating = (int) score + 1;
            RatingBar ratingBar = (RatingBar) v;
            ratingBar.setRating(rating);

            // A rating that reads back as 0 is sent as "1", matching the answer the row starts
            // with.
            String r = (int) ratingBar.getRating() == 0 ? "1" : String.valueOf((int) ratingBar.getRating());
            mCurrentRespuestaEncuesta.setmAnswer(r); //Asignando la respuesta a la pregunta.
            return true;
        }

    };
}
