/*
 * Shows a quality questionnaire for one category and mails its answers. onCreateView reads the
 * category's question list from the app configuration and builds one title-and-RatingBar row per
 * question, each backed by a CuestionCalidad that the touch listener updates. Pressing the send
 * button builds an HTML body from the ratings, a footer and the escaped remarks, then runs
 * SendEmail. Sends are allowed at most once per 24 hours, checked against a timestamp kept in the
 * default SharedPreferences. SendEmail posts the body as a form on a background thread and, on
 * HTTP 200, saves a new timestamp and re-enables the button.
 */
package net.bridario.core.v2.tablet.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.bridario.core.v1.commons.util.SharedPreferencesCompat;
import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.model.CuestionCalidad;
import net.bridario.core.v2.tablet.MainActivityTablet;
import net.bridario.core.v2.tablet.util.ConstsTablet;
import net.bridario.core.v2.tablet.util.UtilTablet;
import net.bridario.core.v2.ui.shop.DrawerArrowDrawable;
import net.bridario.demoja5291id4767.R;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import unnamed.Logger2;
import unnamed.AppConfigUtils;

/**
 * Acts as the click listener for both the logo view and the send button, but onClick only reacts
 * to the send button.
 */
public class CuestionarioCalidadTabletFragment extends Fragment implements View.OnClickListener {
    private Context mContext = getActivity();
    /**
     * Replaced in onCreateView by the category's "questions" list, whose order fixes both the
     * order of the rows and the order of the lines in the mail body.
     */
    private List<String> mStringsCuestiones = new ArrayList<String>();

    private Button btnEnviar;
    /**
     * In portrait, puts a DrawerArrowDrawable tinted with the configured foreground colour into
     * imageView, animates it from drawer slides and makes it toggle the drawer. In landscape it
     * hides the indicator. imageView must already be bound, which setupWidgets does just before
     * calling this.
     */
    private void setHeadBar() {
        if (!isAdded()) {
            return;
        }
        MainActivityTablet mActivty = (MainActivityTablet) getActivity();
        if (mActivty == null) {
            return;
        }
        int orientacion = UtilTablet.getOrientacionPantalla(getActivity());
        if (orientacion == Configuration.ORIENTATION_PORTRAIT) {
            drawerArrowDrawable = new DrawerArrowDrawable(getActivity()
                    .getResources());
            int color = Color
                    .parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX);
            drawerArrowDrawable.setStrokeColor(color);
            imageView.setImageDrawable(drawerArrowDrawable);
            // Any NullPointerException while wiring the drawer is swallowed, which leaves the
            // arrow shown but without listeners.
            try {
                ((MainActivityTablet) getActivity()).getDrawer()
                        .setDrawerListener(
                                new DrawerLayout.SimpleDrawerListener() {
                                    private float offset;
                                    private boolean flipped;

                                    @Override
                                    public void onDrawerSlide(View drawerView,
                                            float slideOffset) {
                                        offset = slideOffset;
                                        // The flip changes only near the ends: at 0.995 or more it
                                        // turns on, at 0.005 or less it turns off. Between those
                                        // values it keeps its last state, so a slide at 0.5 while
                                        // opening stays unflipped. The arrow parameter follows
                                        // every offset.
                                        if (slideOffset >= .995) {
                                            flipped = true;
                                            drawerArrowDrawable
                                                    .setFlip(flipped);
                                        } else if (slideOffset <= .005) {
                                            flipped = false;
                                            drawerArrowDrawable
                                                    .setFlip(flipped);
                                        }
                                        drawerArrowDrawable
                                                .setParameter(offset);
                                    }
                                });
                imageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View paramView) {
                        // Chooses open or close from the drawer's current visibility on the start
                        // edge.
                        if (((MainActivityTablet) getActivity()).getDrawer()
                                .isDrawerVisible(Gravity.START)) {
                            ((MainActivityTablet) getActivity()).getDrawer()
                                    .closeDrawer(Gravity.START);
                        } else {
                            ((MainActivityTablet) getActivity()).getDrawer()
                                    .openDrawer(Gravity.START);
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
     * Wraps the first three bitmaps in a LayerDrawable and tags the layers, in order, as
     * background, secondaryProgress and progress, which are the layer ids a RatingBar looks up.
     * The array needs at least three bitmaps; onCreateView's bmps supplies two empty stars and
     * then a filled one in that order.
     */
    private Drawable buildRatingBarDrawables(Bitmap bitmap[]) {
        int drawableIds[] = new int[]{android.R.id.background,
                android.R.id.secondaryProgress, android.R.id.progress};

        float stars[] = new float[]{5.f, 5.f, 5.f, 5.f, 5.f, 5.f, 5.f, 5.f};

        Drawable ratingDrawables[] = new Drawable[3];
        for (int i = 0; i < ratingDrawables.length; i++) {
            ratingDrawables[i] = new BitmapDrawable(getResources(), bitmap[i]);

        }

        LayerDrawable layerDrawable = new LayerDrawable(ratingDrawables);
        for (int i = 0; i < ratingDrawables.length; i++) {

            layerDrawable.setId(i, drawableIds[i]);
        }

        return layerDrawable;
    }

    private TextView mTitleTextView;
    private TextView mInfoText;
    private View mHeadBarView;
    private ViewGroup mLayoutParent;
    private RelativeLayout mHeadBar;
    /**
     * Holds one entry per question, in the same order as mStringsCuestiones. Each entry is also
     * the tag of its RatingBar, so the touch listener writes ratings straight into it.
     */
    private ArrayList<CuestionCalidad> mCuestiones;
    /**
     * Key into categoryMapById, read from the arguments with 0 as the default.
     */
    private int catId;
    private EditText mObservacionesView;
    private LinearLayout layoutCuestiones;
    private String nombreEmpresa;

    private SharedPreferences preferences;

    /**
     * Milliseconds of the last successful send. It is 0 when nothing has been sent yet, so the
     * first press always passes the 24-hour check.
     */
    private long dateLastSentEmail;

    private DrawerArrowDrawable drawerArrowDrawable;

    private ImageView imageView;

    /**
     * Created and shown in SendEmail.onPreExecute and dismissed in onPostExecute.
     */
    ProgressDialog progress;

    /**
     * Binds the views and colours them from the configuration. It must run after titulo is set,
     * because it copies titulo into the title view; onCreateView assigns titulo first.
     */
    private void setupWidgets(View rootNode) {
        mLayoutParent = (ViewGroup) rootNode.findViewById(R.id.rootNode);
        mTitleTextView = (TextView) rootNode.findViewById(R.id.titleScreen);
        mTitleTextView.setText(titulo);
        mTitleTextView
                .setTextColor(Color
                        .parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));

        // In landscape the title view is hidden.
        if (UtilTablet.getOrientacionPantalla(getActivity()) == Configuration.ORIENTATION_LANDSCAPE) {
            mTitleTextView.setVisibility(View.GONE);
        }
        mInfoText = (TextView) rootNode.findViewById(R.id.textInfo);
        mHeadBarView = rootNode.findViewById(R.id.logoEmpresa);
        mHeadBarView.setOnClickListener(this);
        mHeadBar = (RelativeLayout) rootNode.findViewById(R.id.headBar);
        mHeadBar.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));
        mObservacionesView = (EditText) rootNode.findViewById(R.id.editTextMessage);
        btnEnviar = (Button) rootNode.findViewById(R.id.btnEnviar);
        btnEnviar.setOnClickListener(this);

        btnEnviar.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity())
                .foregroundHEX));

        // The button background switches between a main-colour and a hover-colour fill, each
        // bordered with the foreground colour.
        Drawable selectable = AppConfigUtils.createBorderedBackground(getActivity(), AppConfigUtils.getConfiguration(
                getActivity()).mainColorHEX, AppConfigUtils.getConfiguration(getActivity()).foregroundHEX);
        Drawable selectedHovered = AppConfigUtils.createBorderedBackground(getActivity(), AppConfigUtils.getConfiguration(
                getActivity()).hoverColorHEX, AppConfigUtils.getConfiguration(getActivity()).foregroundHEX);
        StateListDrawable drawable = AppConfigUtils.createStateDrawable(
                selectable, selectedHovered);
        btnEnviar.setBackgroundDrawable(drawable);

        layoutCuestiones = (LinearLayout) rootNode.findViewById(R.id.layoutCuestiones);

        // imageView is bound here, before setHeadBar uses it.
        imageView = (ImageView) rootNode.findViewById(R.id.drawer_indicator);

        if (isAdded()) {
            setHeadBar();
        }

    }

    private String titulo = "";

    @Override
    public void onClick(View view) {
        // The elapsed time must exceed 86,400,000 ms. For example, after a send at 10:00, a press
        // at 09:59 the next day only shows the wait_quality toast.
        if (view == btnEnviar) {

            // Only one rating per day
            if (System.currentTimeMillis() - dateLastSentEmail > 1000 * 60 * 60 * 24) {
                StringBuilder body = new StringBuilder();

                body.append(getActivity().getResources().getString(
                        R.string.header_body_cuestionario)
                        + "<br><br>");

                // Each question adds one line: its title, its star string ("0" if never touched),
                // the stars label and a line break.
                for (int i = 0; i < mCuestiones.size(); i++) {
                    body.append(mCuestiones.get(i).getTitle() + ": " + mCuestiones.get(i).getStars() + " " + getActivity()
                            .getResources().getString(R.string.rate_stars)
                            + " <br>");
                }

                // The company name and the configured email, web page and address are inserted as
                // they are into the HTML footer.
                body.append("© 2015 " + nombreEmpresa + " Todos los derechos reservados. <br /> Telefono: 900 00 00 00 <br /> "
                        + "Mail: " + " <a href='mailto:" +
                        AppConfigUtils.getConfiguration(getActivity()).email + "'> "
                        + AppConfigUtils.getConfiguration(getActivity()).email + "</a>" + " <br /> " + " Web: "
                        + " <a href='" + AppConfigUtils.getConfiguration(getActivity()).webpage
                        + "'>" + AppConfigUtils.getConfiguration(getActivity())
                        .webpage + "</a>" + " <br />" + AppConfigUtils.getConfiguration(getActivity()).address);

                // Remarks are appended only when non-empty. They are passed through escapeHtml4,
                // so typed characters such as < and & appear as text in the HTML body.
                if (!TextUtils.isEmpty(mObservacionesView.getText().toString())) {
                    body.append(getActivity().getResources().getString(
                            R.string._sugerencias_));
                    body.append(StringEscapeUtils.escapeHtml4(mObservacionesView.getText().toString()));
                }
                if (Utils.networkAvailable(getActivity())) {

                    // The button is disabled before the task starts, so repeated taps cannot
                    // launch a second send. It is re-enabled only in onPostExecute, for results 1
                    // or 2, and only while the fragment is still added.
                    btnEnviar.setEnabled(false);
                    try {
                        SendEmail mSendEmail = new SendEmail();
                        mSendEmail.setBody(body.toString());
                        mSendEmail.execute();
                    } catch (Exception e) {
                    }
                } else {
                    // When offline, only the toast is shown: the button stays enabled and the
                    // timestamp is unchanged.
                    Toast.makeText(getActivity(),
                            R.string.no_dispone_de_una_conexion_activa_de_internet,
                            Toast.LENGTH_SHORT).show();
                }

            } else {
                Toast.makeText(
                        getActivity(),
                        getActivity().getResources().getString(
                                R.string.wait_quality), Toast.LENGTH_SHORT)
                        .show();
            }

        }
    }

    /**
     * Read from the "X-API-KEY" preference in onCreateView and sent by SendEmail as a request
     * header; it stays empty if the preference is missing.
     */
    private String x_api_key = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The layout resource is chosen by AppConfigUtils rather than fixed here.
        View view = inflater.inflate(
                AppConfigUtils.getQualityLayout(getActivity()), container, false);
        mCuestiones = new ArrayList<CuestionCalidad>();
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        x_api_key = preferences.getString("X-API-KEY", "");
        nombreEmpresa = preferences.getString("nameB", "");
        dateLastSentEmail = preferences.getLong("date_last_sent", 0L);

        // The arguments are used without a null check. They must carry the category id and, for
        // onResume, "id_fragment".
        Bundle bundle = getArguments();

        catId = bundle.getInt("com.bridario.puublix2.extra.category_id", 0);
        // categoryMapById must contain catId, because the lookup result is dereferenced directly.
        titulo = AppConfigUtils.getConfiguration(getActivity()).categoryMapById.get(catId).title;

        setupWidgets(view);
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The "questions" entry is cast to List<String> without a check, so a wrong element type
        // would only fail when get(i) is used as a String below.
        mStringsCuestiones = (List<String>) AppConfigUtils.getConfiguration(getActivity()).categoryMapById
                .get(catId).extraData.get("questions");

        for (int i = 0; i < mStringsCuestiones.size(); i++) {
            CuestionCalidad mCuestion = new CuestionCalidad();
            mCuestion.setTitle(mStringsCuestiones.get(i));
            // Every question starts at "0", so an unrated question is reported with 0 stars.
            mCuestion.setStars("0");
            mCuestiones.add(mCuestion);
        }

        Bitmap[] bmps = new Bitmap[]{
                BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.star_ko),
                BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.star_ko),
                BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.star_ok)};

        for (int i = 0; i < mCuestiones.size(); i++) {
            // Each row is inflated without a parent and then appended to layoutCuestiones, so rows
            // follow question order.
            View mLayoutItem = getActivity().getLayoutInflater().inflate(R.layout.list_item_quality_puntuation_tablet, null);

            TextView textview = (TextView) mLayoutItem.findViewById(android.support.v4.R.id.title);
            textview.setText(mCuestiones.get(i).getTitle());
            textview.setTypeface(AppConfigUtils.getRobotoBoldFont(getActivity()));
            textview.setTextSize(17);
            RatingBar ratingBar = (RatingBar) mLayoutItem.findViewById(R.id.ratingBar);
            // The tag ties this bar to its CuestionCalidad for the touch listener.
            ratingBar.setTag(mCuestiones.get(i));

            // The listener returns true, so it handles touches in place of the bar's own touch
            // handling.
            ratingBar.setOnTouchListener(onTouchClickListener);

            layoutCuestiones.addView(mLayoutItem);
        }

        mTitleTextView.setTypeface(AppConfigUtils.getRobotoBoldFont(getActivity()));
        return view;
    }

    /**
     * After the base teardown, looks this fragment up by its tag and commits its removal. Any
     * exception here, such as a missing activity or a null lookup result, is swallowed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        try {
            Fragment fragment = (getFragmentManager().findFragmentByTag(getTag()));
            FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
            trans.remove(fragment);
            trans.commit();

        } catch (Exception e) {
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Records this screen's "id_fragment" argument as the last fragment and sets the activity
        // title. The host activity must be a MainActivityTablet.
        ConstsTablet.ID_LAST_FRAGMENT = getArguments().getString("id_fragment");
        ((MainActivityTablet) getActivity()).setTitleScreen(titulo);
    }

    /**
     * Maps the touch x position to a whole star count of at least one. For example, with a width
     * of 500 and x = 230, the value 2.3 truncates to 2, plus 1 gives 3 stars. It runs for every
     * event (down, move, up), so dragging keeps updating. The stored value is read back from
     * getRating, so it is whatever the bar accepted; x equal to the width computes 6 before
     * setRating.
     */
    View.OnTouchListener onTouchClickListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent motionEvent) {
            CuestionCalidad cuestionActual = (CuestionCalidad) v.getTag();
            float touchPositionX = motionEvent.getX();
            float width = v.getWidth();
            float starsF = (touchPositionX / width) * 5.0f;
            int stars = (int) starsF + 1;
            RatingBar view = (RatingBar) v;
            view.setRating(stars);
            cuestionActual.setStars(String.valueOf((int) view.getRating()));

            return true;
        }
    };

    /**
     * An AsyncTask whose steps run in order. onPreExecute, on the UI thread, reads the recipient
     * and subject and shows the progress dialog. doInBackground posts the form and sets
     * opcionDevuelta. onPostExecute, back on the UI thread, acts on that outcome.
     */
    public class SendEmail extends AsyncTask<String, String, String> {

        private String body = "";

        private String destinatary;

        private String subject;

        /**
         * Outcome of the post: 0 means no outcome was recorded, 1 means HTTP 200, and 2 means any
         * other status or an IOException.
         */
        int opcionDevuelta = 0;

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (progress != null && isAdded()) {
                progress.dismiss();
            }

            // doInBackground returns at least an empty string, so a failed post still reaches case
            // 2.
            if (result != null) {
                switch (opcionDevuelta) {
                    case 0:
                        break;
                    case 1:
                        if (isAdded()) {
                            // Quotes are stripped from the response only for logging; the user
                            // sees a fixed success message.
                            result = result.replace("\"", "");
                            Logger2.log(result);
                            Toast.makeText(
                                    getActivity(),
                                    CuestionarioCalidadTabletFragment.this
                                            .getActivity()
                                            .getResources()
                                            .getString(R.string.rate_send),
                                    Toast.LENGTH_SHORT).show();
                            // The timestamp is saved only on success. It updates both the field
                            // and the preferences, so later presses and later instances of this
                            // screen see it.
                            long l = System.currentTimeMillis();
                            dateLastSentEmail = l;
                            SharedPreferences.Editor edit = preferences.edit();
                            edit.putLong("date_last_sent", l);
                            SharedPreferencesCompat.apply(edit);
                            btnEnviar.setEnabled(true);
                        }
                        break;
                    case 2:
                        // On failure, an error toast is shown and the button is re-enabled for
                        // another try, with no change to the timestamp.
                        if (isAdded()) {
                            result = StringEscapeUtils.unescapeJava(result);
                            Toast.makeText(
                                    getActivity(),
                                    CuestionarioCalidadTabletFragment.this
                                            .getActivity()
                                            .getResources()
                                            .getString(R.string.error_sending),
                                    Toast.LENGTH_SHORT).show();
                            btnEnviar.setEnabled(true);
                        }
                        break;
                    default:
                        break;
                }

            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // If the fragment is no longer added, destinatary and subject stay null and no dialog
            // is shown.
            if (isAdded()) {
                destinatary = AppConfigUtils.getConfiguration(getActivity()).email;
                subject = getActivity().getResources().getString(
                        R.string.valoracion_anonimo);
                progress = new ProgressDialog(getActivity());
                progress.setTitle(getActivity().getResources().getString(
                        R.string.valoracion_anonimo));
                progress.setMessage(getActivity().getResources().getString(R.string.procesando));
                progress.show();
            }

        }

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        public void setBody(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }

        private boolean showProgressDialog = false;

        @Override
        protected String doInBackground(String... arg0) {

            String result = "";

            // A new client is created for each task, and its connection manager is shut down in
            // the finally block.
            DefaultHttpClient mHttpClient = new DefaultHttpClient();
            // Builds the endpoint URL by appending the mailing/sendmail/format/json path segments
            // to the base URI.
            Uri parts = Uri
                    .parse("https://www.mailer.example/api/")
                    .buildUpon()
                    .appendPath("mailing")
                    .appendPath("sendmail")
                    .appendPath("format")
                    .appendPath("json")
                    .build();
            HttpPost mPut = new HttpPost(parts.toString());
            mPut.setHeader("X-API-KEY", x_api_key);

            try {

                // Sends three form fields, destinatary, content and subject, URL-encoded as UTF-8.
                // The list's initial capacity of 2 is only a hint, and the list grows to hold the
                // third field.
                List<NameValuePair> postParameters = new ArrayList<NameValuePair>(
                        2);
                postParameters.add(new BasicNameValuePair("destinatary",
                        destinatary));
                postParameters
                        .add(new BasicNameValuePair("content", getBody()));
                postParameters
                        .add(new BasicNameValuePair("subject", subject));

                mPut.setEntity(new UrlEncodedFormEntity(postParameters, "UTF-8"));

                HttpResponse res = mHttpClient.execute(mPut);
                // The response body is read before the status is checked, so result holds the
                // server's text for both success and failure.
                result = EntityUtils.toString(res.getEntity());
                int statusCode = res.getStatusLine().getStatusCode();
                if (statusCode == 200) {
                    opcionDevuelta = 1;
                } else {
                    opcionDevuelta = 2;
                }

            } catch (IOException mE) {
                // Network and I/O failures map to outcome 2; other exceptions are not caught here.
                opcionDevuelta = 2;
            } finally {
                // Runs whether the post succeeded or threw, releasing the client's connections.
                mHttpClient.getConnectionManager().shutdown();
            }

            return result;
        }

    }


}
