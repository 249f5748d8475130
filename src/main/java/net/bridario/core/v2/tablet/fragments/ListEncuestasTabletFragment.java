/*
 * Shows the surveys available to this device for the category given in the fragment arguments, in
 * a tablet layout. onCreateView looks up the category title and binds the views. Each onResume
 * reloads the stored device identifiers and API key, builds the survey list URL and starts
 * HayEncuestas. HayEncuestas asks whether surveys exist; only a response body of exactly "true"
 * starts GetEncuestas, which downloads and parses the surveys and fills the ListView through
 * EncuestasTabletAdapter. Both tasks share the fragment's progress dialog and the opcionDevuelta
 * result code, and onResume also applies fonts and sets up the portrait drawer toggle.
 */
package net.bridario.core.v2.tablet.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.model.Encuesta;
import net.bridario.core.v2.model.Pregunta;
import net.bridario.core.v2.tablet.MainActivityTablet;
import net.bridario.core.v2.tablet.adapters.EncuestasTabletAdapter;
import net.bridario.core.v2.tablet.util.ConstsTablet;
import net.bridario.core.v2.tablet.util.UtilTablet;
import net.bridario.core.v2.ui.shop.DrawerArrowDrawable;
import net.bridario.core.v2.util.FontUtils;
import net.bridario.demoja5291id4767.R;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfigUtils;

/**
 * @description Fragemento que muestra encuestas disponibles para un usuario
 * @racionalidad Fragmento para poder ser integrado en un contenedor de fragmentos
 */
public class ListEncuestasTabletFragment extends Fragment implements View.OnClickListener {

    private Context mContext = getActivity();
    /**
     * Category id read from the fragment arguments, with 0 when the key is absent; it is used to
     * look up the title and is passed on to the adapter.
     */
    private int catId;
    private TextView mTitleView;
    private ViewGroup mLayoutParent;
    /**
     * Surveys parsed by GetEncuestas. The list is cleared at the start of each successful parse,
     * and HayEncuestas checks its size to decide whether the empty-state text replaces the list.
     */
    private ArrayList<Encuesta> mEncuestas = new ArrayList<Encuesta>();
    /**
     * Questions of the survey being parsed. It is replaced with a new list for each survey, so
     * every Encuesta keeps its own list instead of sharing one.
     */
    private ArrayList<Pregunta> mPreguntas = new ArrayList<Pregunta>();
    private EncuestasTabletAdapter adapter;
    private ListView mListViewEncuestas;
    private TextView mNoEncuestas;
    private View mHeadBarView;
    private RelativeLayout mHeadBar;

    /**
     * Key sent in the X-API-KEY header of both requests. It is reloaded from default
     * SharedPreferences on each onResume.
     */
    private String x_api_key = "";
    private String udid = "";
    private String idUserDevice = "";
    /**
     * Raw response body of the last availability check. It is compared with "true" exactly, so
     * surrounding whitespace or quotes would not match.
     */
    private String hayEncuestas = "";
    /**
     * Id of the most recently parsed survey. After a full parse it holds the last survey read.
     */
    private String idEncuesta = "";
    private String titulo = "";

    /**
     * One dialog shared by both tasks. Each onPreExecute creates a new dialog and stores it here,
     * replacing the previous one.
     */
    ProgressDialog progress;
    /**
     * Survey list URL built in onResume and read by GetEncuestas. It must be set before that task
     * runs.
     */
    private String urlWs = "";
    /**
     * Outcome code shared by both tasks. doInBackground writes 1 for HTTP 200 and 2 for the
     * failure statuses it handles; onPostExecute reads it only when the result is not null.
     */
    private int opcionDevuelta = 0;

    private ImageView imageView;
    /**
     * Animated arrow in the head bar. setHeadBar creates it in portrait only, and the drawer
     * listener updates it as the drawer slides.
     */
    private DrawerArrowDrawable drawerArrowDrawable;
    private SharedPreferences preferences;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout resource comes from the app configuration, so this fragment can run with
        // different survey list layouts.
        View mainView = inflater.inflate(AppConfigUtils.getListSurveyLayout(getActivity()), container, false);

        //==============================================================================================================================
        // ACTUALIZAR EL NOMBRE DE LA CATEGORÍA CON LA CATEGORÍA SELECCIONADA OBTENIÉNDOLA A TRAVÉS DEL ID SUMINISTRADO POR ARGUMENTO
        //==============================================================================================================================
        catId = getArguments().getInt("com.bridario.puublix2.extra.category_id", 0);
        // Throws if the configuration has no category for catId, for example the default 0,
        // because get returns null and .title is then read.
        titulo = AppConfigUtils.getConfiguration(getActivity()).categoryMapById.get(catId).title;

        // titulo must be set before this call, because setupWidgets writes it into the title view.
        setupWidgets(mainView);

        return mainView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismisses a dialog that is still showing so it does not outlive the view when a task has
        // not yet reached onPostExecute.
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        // Removes this fragment from the manager by its own tag; any exception during removal is
        // swallowed.
        try {
            if (getFragmentManager().findFragmentByTag(getTag()) != null) {
                Fragment f = getFragmentManager().findFragmentByTag(getTag());
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.remove(f);
                ft.commit();
            }
        } catch (Exception e) {
            //Se ignora cualquier error al eliminar el fragmento
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Identifiers are reread on every resume, so values saved in preferences while the
        // fragment was paused are used by the next requests.
        if (isAdded()) {
            preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            udid = preferences.getString("udid", "");
            idUserDevice = preferences.getString("id_device", "");
            // An empty stored udid is replaced by one computed from the device; the computed value
            // is not written back to preferences.
            if (udid.equals("")) {
                udid = Utils.getUDID(getActivity());
            }
            x_api_key = preferences.getString("X-API-KEY", "");
            catId = getArguments().getInt("com.bridario.puublix2.extra.category_id", 0);
            titulo = AppConfigUtils.getConfiguration(getActivity()).categoryMapById.get(catId).title;
            if (idUserDevice.equals("")) {
                // Without a stored device id the URL omits that segment. For example, idAdvertiser
                // 12 and udid abc give .../getsurveys/idAdvertiser/12/udid/abc/format/json.
                urlWs = "https://www.encuestas-api.example/api/surveys/getsurveys/idAdvertiser/" + AppConfigUtils.getConfiguration(getActivity()).idAdvertiser + "/udid/" + udid + "/format/json";
            } else {
                // With a device id such as 7 the same URL becomes
                // .../udid/abc/idUserDevice/7/format/json.
                urlWs = "https://www.encuestas-api.example/api/surveys/getsurveys/idAdvertiser/" + AppConfigUtils.getConfiguration(getActivity()).idAdvertiser + "/udid/" + udid + "/idUserDevice/" + idUserDevice + "/format/json";
            }

        }


        if(isAdded()){
            //==============================================================================================================================
            // PRIMERO VEMOS SI HAY CONEXIÓN, PARA SABER QUE PODEMOS LLAMAR A LA EJECUCIÓN DE LA TAREA ASÍNCRONA
            //==============================================================================================================================

            if (Utils.networkAvailable(getActivity())) {
                //Si existe conexion a internet traemos los contenidos para esta seccion
                try {
                    // Only the availability check is started here. GetEncuestas is started later
                    // from HayEncuestas.onPostExecute, and only if the body is "true". Exceptions
                    // from starting the task are swallowed.
                    HayEncuestas accion = new HayEncuestas();
                    accion.setShowProgressDialog(true);
                    accion.execute();
                } catch (Exception e) {

                }

            } else {
                // Without a network, no request is sent and the list keeps whatever state it
                // already had.
                Toast.makeText(getActivity(), R.string.no_dispone_de_una_conexion_activa_de_internet,
                        Toast.LENGTH_SHORT).show();
            }
        }


        // Picks the font by interface type: 3 uses Roboto Light, 1, 2, 4, 7 and 9 use Roboto
        // Regular, 8 and any other value leave fonts unchanged. It relies on mLayoutParent already
        // being bound in onCreateView.
        switch (AppConfigUtils.getConfiguration(getActivity()).tipoInterfaz) {
            case 3:
                FontUtils.applyTypeface(getActivity(), mLayoutParent, FontUtils.FontFace.ROBOTO_LIGHT,true,false);
                break;

            case 8:
                break;
            case 9:
            case 7:
                FontUtils.applyTypeface(getActivity(), mLayoutParent, FontUtils.FontFace.ROBOTO_REGULAR,true,false);
                break;
            case 1:
            case 2:
            case 4:
                FontUtils.applyTypeface(getActivity(), mLayoutParent, FontUtils.FontFace.ROBOTO_REGULAR,true,false);
        }


        // Refreshes the head bar and records this fragment's id in the shared static
        // ID_LAST_FRAGMENT, then pushes the category title to the host activity, which must be a
        // MainActivityTablet or the cast throws.
        if (isAdded()) {
            setHeadBar();
            ConstsTablet.ID_LAST_FRAGMENT = getArguments().getString("id_fragment");
            //guardamos el valor adecuado para saber que categoria se ha pulsado en tabletActivity
            ((MainActivityTablet) getActivity()).setTitleScreen(titulo);
        }

    }

    /**
     * Binds views from the inflated layout and applies the title, colors and orientation rules. It
     * runs once per view creation, before onResume.
     */
    private void setupWidgets(View mainView) {

        mLayoutParent = (ViewGroup) mainView.findViewById(R.id.rootNode);

        mTitleView = (TextView) mainView.findViewById(R.id.titleScreen);
        mTitleView.setText(titulo);
        mTitleView.setTextColor(getResources().getColor(R.color.white));
        mTitleView.setTypeface(AppConfigUtils.getRobotoBoldFont(getActivity()));
        // In landscape the in-fragment title is hidden, and the title is instead passed to the
        // activity in onResume.
        if (UtilTablet.getOrientacionPantalla(getActivity()) == Configuration.ORIENTATION_LANDSCAPE) {
            mTitleView.setVisibility(View.GONE);
        }

        mNoEncuestas = (TextView) mainView.findViewById(R.id.txtEncuestas);


        mHeadBarView = mainView.findViewById(R.id.logoEmpresa);
        mHeadBar = (RelativeLayout) mainView.findViewById(R.id.headBar);
        // Color.parseColor throws IllegalArgumentException if the configured main color is not a
        // format it recognizes, such as #RRGGBB.
        mHeadBar.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));


        mListViewEncuestas = (ListView) mainView.findViewById(R.id.encuestasList);


        imageView = (ImageView) mainView.findViewById(R.id.drawer_indicator);
    }


    @Override
    public void onClick(View v) {

    }

    private void setHeadBar() {
        // The cast binds before the comparison, so this only checks that an activity is attached;
        // a host of another type would throw ClassCastException.
        if (isAdded() && (MainActivityTablet) getActivity() != null) {
            int orientacion = UtilTablet.getOrientacionPantalla(getActivity());
            // The drawer toggle is shown only in portrait. In landscape the indicator image is
            // hidden.
            if (orientacion == Configuration.ORIENTATION_PORTRAIT) {

                drawerArrowDrawable = new DrawerArrowDrawable(getActivity().getResources());
                drawerArrowDrawable.setStrokeColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));
                imageView.setImageDrawable(drawerArrowDrawable);

                try {
                    ((MainActivityTablet) getActivity()).getDrawer().setDrawerListener(new DrawerLayout.SimpleDrawerListener() {

                        // Last slide offset and flip state, kept between onDrawerSlide calls.
                        private float offset;
                        private boolean flipped;

                        @Override
                        public void onDrawerSlide(View drawerView, float slideOffset) {

                            // The flip state switches only near the ends: 0.995 or more flips,
                            // 0.005 or less unflips, and values in between keep the previous
                            // state. For example, 0.5 only moves the arrow halfway.
                            offset = slideOffset;

                            // Sometimes slideOffset ends up so close to but not quite 1 or 0.
                            if (slideOffset >= .995) {
                                flipped = true;
                                drawerArrowDrawable.setFlip(flipped);
                            } else if (slideOffset <= .005) {
                                flipped = false;
                                drawerArrowDrawable.setFlip(flipped);
                            }

                            // Sets the arrow animation progress to the raw offset on every slide
                            // event, including the near-end values that also set the flip.
                            drawerArrowDrawable.setParameter(offset);
                        }
                    });

                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Toggles the start-edge drawer: closes it if any part is visible,
                            // otherwise opens it.
                            if (((MainActivityTablet) getActivity()).getDrawer().isDrawerVisible(Gravity.START)) {
                                ((MainActivityTablet) getActivity()).getDrawer().closeDrawer(Gravity.START);

                            } else {
                                ((MainActivityTablet) getActivity()).getDrawer().openDrawer(Gravity.START);
                            }
                        }
                    });

                } catch (NullPointerException e) {

                }

            } else {
                // In landscape the indicator is hidden and no drawer listener is installed here.
                imageView.setVisibility(View.GONE);
            }
        }

    }


    /**
     * Second request: downloads the surveys from urlWs and rebuilds the list on the UI thread. It
     * is only started after HayEncuestas receives a body of "true".
     */
    public class GetEncuestas extends AsyncTask<String, String, String> {

        private boolean showProgressDialog = false;

        @Override
        protected String doInBackground(String... arg0) {

            //===========================================================
            // LA INSTANCIA DE NUESTRO CLIENTE
            //===========================================================
            HttpClient httpClient = new DefaultHttpClient();

            //============================================================
            // LA LLAMADA GET POR QUE VAMOS A PEDIR RECURSO
            //============================================================
            HttpGet httpGet = new HttpGet(urlWs);
            // The GET uses urlWs as built in the latest onResume, including the optional device
            // segment, and sends the stored API key.
            httpGet.setHeader("X-API-KEY", x_api_key);

            try {
                //==========================================================================
                // AQUÍ APARECE LA RESPONSE QUE NECESITAREMOS PARA EXTRAER EL CONTENIDO SET
                //==========================================================================
                HttpResponse httpResponse = httpClient.execute(httpGet);

                //==========================================================================
                // COMPROBAMOS QUE ESTE TODO OK
                //==========================================================================
                StatusLine statusLine = httpResponse.getStatusLine();

                //===========================================================================
                // COMPROBANDO QUE ESTE TODO OK CON EL DEVELOPER
                //===========================================================================
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {

                    // The code is set before the body is read, so an IOException while reading
                    // still leaves 1 here while the task returns null.
                    opcionDevuelta = 1;

                    //=======================================================================
                    // SI TODO HA IDO BIEN ESTA CONDICIÓN SE CUMPLE
                    //=======================================================================

                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                    //========================================================================
                    // COGES EL ENTITY DE LA RESPIONSE Y LO METES POR EL STREAM
                    //========================================================================
                    httpResponse.getEntity().writeTo(byteArrayOutputStream);

                    // The full body is buffered in memory and turned into a String with the
                    // platform default charset.
                    byteArrayOutputStream.close();

                    //========================================================================
                    // RETORNAMOS LO QUE VIENE POR EL STREAM
                    //========================================================================
                    return byteArrayOutputStream.toString();

                } else if (statusLine.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                    // On 404 the content stream is closed, and the thrown IOException is caught
                    // below, so this path returns null.
                    opcionDevuelta = 2;
                    //===========================================================
                    // AQUI SABRIAMOS QUE EL JSON NO HA FUNCIONADO
                    //===========================================================
                    httpResponse.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }


            } catch (IOException e) {
                //===========================================================
                // AQUÍ CAPTURARIAMOS CUALQUIER ERROR
                //===========================================================
                return null;
            }


            // Reached for statuses other than 200 and 404, with opcionDevuelta unchanged.
            return null;
        }

        /**
         * Runs on the UI thread. A null result leaves the list and the empty-state text unchanged.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Dismisses the dialog from onPreExecute, but only while the fragment is still
            // attached.
            if (progress != null && isAdded()) {
                progress.dismiss();
            }

            if (result != null) {
                switch (opcionDevuelta) {
                    case 1:
                        if(isAdded()){
                            //============================================================================
                            // SIEMPRE DESHCAMOS EL CONTENIDO DEL ARRAY DE ENCUESTAS
                            //============================================================================
                            mEncuestas.clear();
                            // The response is expected to be a JSON object whose every value is a
                            // survey object; the keys themselves are ignored. For example,
                            // {"0":{"id":"5","title":"T","description":"D","start":"s","end":"e","questions":[]}}
                            // gives one Encuesta with no questions.
                            JSONObject jEncuestas;
                            try {

                                //=========================================================================
                                // RECOGEMOS EL OBJETO QUE TRAE EL STRING JSON
                                //=========================================================================
                                jEncuestas = new JSONObject(result);
                                Iterator<String> keys = jEncuestas.keys();


                                //===========================================================
                                // INICIAMOS EN BUCLE PARA RECORRER EL JSON
                                //===========================================================
                                while (keys.hasNext()) {
                                    // A value that is not an object, or a survey missing any of
                                    // the five string fields or the questions array, throws
                                    // JSONException and ends the whole loop. Surveys already added
                                    // stay in the list.
                                    JSONObject encuesta = jEncuestas.getJSONObject(keys.next());


                                    //=================================================================
                                    // DECLARAMOS LOS DATOS A RECOJER POR CADA ENCUESTA
                                    //=================================================================

                                    String idSurvey = encuesta.getString("id");
                                    idEncuesta = idSurvey;
                                    String title = encuesta.getString("title");
                                    String description = encuesta.getString("description");
                                    String start = encuesta.getString("start");
                                    String end = encuesta.getString("end");

                                    JSONArray preguntas = encuesta.getJSONArray("questions");
                                    // A new list is created here rather than cleared, because the
                                    // previous Encuesta already holds the old list.
                                    mPreguntas = new ArrayList<Pregunta>();


                                    // Each question is parsed in its own try, so one bad entry
                                    // skips only that question.
                                    for (int j = 0; j < preguntas.length(); j++) {
                                        try {
                                            //=====================================================================
                                            // CON ESTE OBJETO SOLO CAPTURAMOS LAS PREGUNTAS, COMO ES EL ARRAY APARTE
                                            //=====================================================================
                                            JSONObject pregunta = preguntas.getJSONObject(j);


                                            String idQuestion = pregunta.getString("id");
                                            String question = pregunta.getString("question");
                                            String hasNsnc = pregunta.getString("hasnsnc");
                                            String idPollType = pregunta.getString("idPollType");

                                            //=======================================================================
                                            // CREAMOS UN OBJETO PREGUNTA Y LA GUARDAMOS EN EL LISTADO DE PREGUNTAS
                                            //=======================================================================
                                            Pregunta questionObj = new Pregunta();
                                            // Only poll type "1" carries options and maxselect.
                                            // For example, options ["A","B"] with maxselect "1"
                                            // gives a two-option question with a limit of "1".
                                            // Other types set only the four common fields.
                                            switch (idPollType) {
                                                case "1":
                                                    JSONArray respuestas = pregunta.getJSONArray("options");
                                                    ArrayList<String> respuestasList = new ArrayList<String>();
                                                    for (int k = 0; k < respuestas.length(); k++) {
                                                        respuestasList.add(respuestas.getString(k));
                                                    }
                                                    questionObj.setmOptions(respuestasList);


                                                    String rango = pregunta.getString("maxselect");
                                                    questionObj.setmMaxSelect(rango);
                                                    break;
                                            }
                                            // The common fields are set after the type-specific
                                            // ones. A question of type "1" without options or
                                            // maxselect throws before this point and is not added.
                                            questionObj.setmIdQuestion(idQuestion);
                                            questionObj.setmIdPollType(idPollType);
                                            questionObj.setmQuestion(question);
                                            questionObj.setmNSNC(hasNsnc);

                                            // The question is added only when every read above has
                                            // succeeded.
                                            mPreguntas.add(questionObj);
                                        } catch (JSONException e) {
                                            // Una pregunta mal formada se omite y se sigue con la siguiente
                                        }

                                    }


                                    //=======================================================================
                                    // CREAMOS UN OBJETO ENCUESTA Y LA GUARDAMOS EN EL LISTADO DE ENCUESTAS
                                    //=======================================================================
                                    Encuesta myEncuesta = new Encuesta();
                                    // The survey is built from the fields read at the top of the
                                    // loop, together with its own question list.
                                    myEncuesta.setmIdSurvey(idSurvey);
                                    myEncuesta.setmTitle(title);
                                    myEncuesta.setmDescription(description);
                                    myEncuesta.setmStart(start);
                                    myEncuesta.setmEnd(end);
                                    myEncuesta.setmQuestions(mPreguntas);
                                    mEncuestas.add(myEncuesta);

                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                            // The adapter is rebuilt on every 200 response, even when parsing
                            // stopped early. If nothing parsed, the list is empty. This path shows
                            // the list and hides mNoEncuestas.
                            if (isAdded()) {
                                //==========================================================
                                // RELLENAMOS NUESTRO ADAPTADOR CON LOS DATOS RECIBIDOS
                                //==========================================================

                                adapter = new EncuestasTabletAdapter(getActivity(), mEncuestas, catId,udid,idUserDevice);
                                // The adapter also receives catId, udid and idUserDevice in
                                // addition to the surveys.
                                mListViewEncuestas.setAdapter(adapter);
                                mListViewEncuestas.setVisibility(View.VISIBLE);
                                mNoEncuestas.setVisibility(View.GONE);


                            }
                        }
                        break;
                    // Since the 404 path returns null, this branch runs only when a non-null
                    // result is seen with the code still at 2.
                    case 2:
                        if (isAdded()) {
                            mNoEncuestas.setVisibility(View.VISIBLE);
                            mListViewEncuestas.setVisibility(View.GONE);
                        }
                        break;
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog is shown only when the caller asked for it and the fragment is attached.
            // Because execute runs this step before returning, the new dialog is stored in
            // progress right away.
            if (isAdded() && showProgressDialog) {
                progress = new ProgressDialog(getActivity());
                progress.setTitle(getActivity().getResources().getString(R.string.check_surveys));
                progress.setMessage(getActivity().getResources().getString(R.string.procesando));
                progress.show();
            }
        }


        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        /**
         * Must be called before execute, because onPreExecute reads the flag.
         */
        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }
    }




    /**
     * First request: asks the API whether surveys exist for this advertiser and udid. Unlike
     * urlWs, its URL never includes the device id.
     */
    public class HayEncuestas extends AsyncTask<String, String, String> {

        private boolean showProgressDialog = false;

        @Override
        protected String doInBackground(String... arg0) {

            //===========================================================
            // LA INSTANCIA DE NUESTRO CLIENTE
            //===========================================================
            HttpClient httpClient = new DefaultHttpClient();

            //============================================================
            // LA LLAMADA GET POR QUE VAMOS A PEDIR RECURSO
            //============================================================
            HttpGet httpGet = new HttpGet("https://www.encuestas-api.example/api/surveys/isavailable/idAdvertiser/" + AppConfigUtils.getConfiguration(getActivity()).idAdvertiser + "/udid/" + udid + "/format/json");
            // The same stored API key header is sent as in the survey list request.
            httpGet.setHeader("X-API-KEY", x_api_key);

            try {
                //==========================================================================
                // AQUÍ APARECE LA RESPONSE QUE NECESITAREMOS PARA EXTRAER EL CONTENIDO SET
                //==========================================================================
                HttpResponse httpResponse = httpClient.execute(httpGet);

                //==========================================================================
                // COMPROBAMOS QUE ESTE TODO OK
                //==========================================================================
                StatusLine statusLine = httpResponse.getStatusLine();

                //===========================================================================
                // COMPROBANDO QUE ESTE TODO OK CON EL DEVELOPER
                //===========================================================================
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {

                    // As in GetEncuestas, the code is set before the body is read. Every other
                    // status goes to the else branch.
                    opcionDevuelta = 1;

                    //=======================================================================
                    // SI TODO HA IDO BIEN ESTA CONDICIÓN SE CUMPLE
                    //=======================================================================

                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                    //========================================================================
                    // COGES EL ENTITY DE LA RESPIONSE Y LO METES POR EL STREAM
                    //========================================================================
                    httpResponse.getEntity().writeTo(byteArrayOutputStream);

                    // The whole body is buffered and returned as text, and onPostExecute compares
                    // that text with "true".
                    byteArrayOutputStream.close();

                    //========================================================================
                    // RETORNAMOS LO QUE VIENE POR EL STREAM
                    //========================================================================
                    return byteArrayOutputStream.toString();

                } else {
                    //===========================================================
                    // AQUI SABRIAMOS QUE EL JSON NO HA FUNCIONADO
                    //===========================================================
                    opcionDevuelta = 2;
                    // Every non-200 status closes the content and throws, and the catch returns
                    // null, so onPostExecute ignores these failures.
                    httpResponse.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }


            } catch (IOException e) {
                //===========================================================
                // AQUÍ CAPTURARIAMOS CUALQUIER ERROR
                //===========================================================
                return null;
            }

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The dialog is dismissed before GetEncuestas is started. Because execute runs
            // onPreExecute at once and stores a new dialog in progress, reversing the order would
            // dismiss the new dialog.
            if (progress != null && isAdded()) {
                progress.dismiss();
            }

            // A null result, from a non-200 status or an I/O failure, leaves the views as they
            // are.
            if (result != null) {
                switch (opcionDevuelta) {
                    case 1:
                        hayEncuestas = result;
                        // Only an exact "true" body triggers the download, again with a progress
                        // dialog.
                        if (hayEncuestas.equals("true")) {


                            GetEncuestas accion = new GetEncuestas();
                            accion.setShowProgressDialog(true);
                            accion.execute();


                        } else {

                            // When no surveys are available, the empty-state text replaces the
                            // list only if nothing was loaded before. A list filled by an earlier
                            // load stays visible, and only the text is hidden.
                            if (mEncuestas.size() == 0) {
                                mNoEncuestas.setVisibility(View.VISIBLE);
                                mListViewEncuestas.setVisibility(View.GONE);
                            } else {
                                mNoEncuestas.setVisibility(View.GONE);
                            }


                        }
                        break;
                    // Uses the same empty-list rule as the not-available branch above.
                    case 2:
                        if (mEncuestas.size() == 0) {
                            mNoEncuestas.setVisibility(View.VISIBLE);
                            mListViewEncuestas.setVisibility(View.GONE);
                        } else {
                            mNoEncuestas.setVisibility(View.GONE);
                        }
                        break;
                }


            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Uses the same dialog rule as GetEncuestas.onPreExecute; the dialog is stored in the
            // shared progress field.
            if (isAdded() && showProgressDialog) {
                progress = new ProgressDialog(getActivity());
                progress.setTitle(getActivity().getResources().getString(R.string.check_surveys));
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
    }


}
