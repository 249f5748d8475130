/*
 * Runs a star-rating quality questionnaire for one configured category and mails the answers.
 * onCreate loads settings from default preferences, builds one CuestionCalidad per configured
 * question, and inflates a RatingBar row for each, tagging the bar with its CuestionCalidad so
 * touches write the star count straight into the shared mCuestiones list. Pressing send builds an
 * HTML body from that list, the company footer and any suggestions, then runs SendEmail, which
 * posts it to a mailing endpoint off the UI thread. A stored timestamp limits sending to once per
 * 24 hours, and success records that timestamp and closes the screen.
 */
package net.bridario.core.v2.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
import net.bridario.core.v2.util.FontUtils;
import net.bridario.demoja5291id4767.R;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import unnamed.AppConfigUtils;
import unnamed.Logger2;

public class CalidadActivity extends Activity implements View.OnClickListener {

    private RelativeLayout mHeadBar;
    private View mHeadBarView;
    private TextView mTitleTextView;
    private TextView mInfoText;
    private EditText mObservacionesView;
    private Button btnEnviar;
    private LinearLayout layoutCuestiones;
    private SharedPreferences preferences;
    /**
     * Millisecond timestamp of the last successful send, read once in onCreate; the default of 0
     * lets the first send always pass the 24-hour check.
     */
    private long dateLastSentEmail;
    private String nombreEmpresa;

    private Context mContext = this;
    private List<String> mStringsCuestiones = new ArrayList<>();
    /**
     * The same CuestionCalidad objects are set as RatingBar tags, so ratings changed by the touch
     * listener are read back here when the body is built.
     */
    private ArrayList<CuestionCalidad> mCuestiones = new ArrayList<>();
    private ViewGroup mLayoutParent;
    private ImageView mImagenLogo;
    private int catId;

    private String titulo = "";


    /**
     * Created in SendEmail.onPreExecute and dismissed in onPostExecute, so it only exists while a
     * send is in flight.
     */
    ProgressDialog progress;
    /**
     * Loaded from preferences in onCreate and sent as the X-API-KEY header of every mail request.
     */
    private String x_api_key = "";

    /**
     * Wraps stars[0..2] as bitmap layers and gives layer k the id ids[k], which are the
     * background, secondaryProgress and progress ids a RatingBar looks up in its progress
     * drawable; stars must hold at least three bitmaps.
     */
    private Drawable buildRatingBarDrawables(Bitmap[] stars) {
        int[] ids = {android.R.id.background, android.R.id.secondaryProgress,
                android.R.id.progress};
        float[] roundedRadii = {5, 5, 5, 5, 5, 5, 5, 5};
        Drawable[] progressDrawables = new Drawable[3];
        for (int k = 0; k < 3; ++k) {
            progressDrawables[k] = new BitmapDrawable(getResources(), stars[k]);
        }
        LayerDrawable layerDrawable = new LayerDrawable(progressDrawables);
        for (int k = 0; k < 3; ++k) {
            layerDrawable.setId(k, ids[k]);
        }
        return layerDrawable;
    }


    /**
     * Shared exit path for back, the header tap and a successful send: vibrates, finishes, then
     * applies the custom close animation.
     */
    private void closeActivity() {
        Utils.vibrate(mContext);
        finish();
        overridePendingTransition(R.anim.activity_close_enter,
                R.anim.activity_open_exit);
    }

    /**
     * Needs preferences and titulo already set, so onCreate calls it only after loading both.
     */
    private void setupWidgets() {
        mLayoutParent = (ViewGroup) findViewById(R.id.rootNode);
        mImagenLogo = (ImageView) findViewById(R.id.logoHeader);

        // The header logo is stored as a Base64 string in preferences and decoded into a bitmap
        // here.
        byte[] decodedString = Base64.decode(preferences.getString("ic_header", ""), Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        mImagenLogo.setImageBitmap(bitmap);

        mTitleTextView = (TextView) findViewById(R.id.titleScreen);
        mTitleTextView.setText(titulo);
        mTitleTextView.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(this).foregroundHEX));
        mInfoText = (TextView) findViewById(R.id.textInfo);
        mHeadBarView = findViewById(R.id.logoEmpresa);
        mHeadBarView.setOnClickListener(this);
        mHeadBar = (RelativeLayout) findViewById(R.id.headBar);
        mHeadBar.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));

        mObservacionesView = (EditText) findViewById(R.id.editTextMessage);
        btnEnviar = (Button) findViewById(R.id.btnEnviar);
        btnEnviar.setOnClickListener(this);
        btnEnviar.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(this).foregroundHEX));

        // The send button uses the main color normally and the hover color in its pressed state,
        // both bordered with the foreground color.
        StateListDrawable states = AppConfigUtils.createStateDrawable(AppConfigUtils.createBorderedBackground(mContext, AppConfigUtils.getConfiguration(mContext).mainColorHEX, AppConfigUtils.getConfiguration(mContext).foregroundHEX),
                AppConfigUtils.createBorderedBackground(mContext, AppConfigUtils.getConfiguration(mContext).hoverColorHEX, AppConfigUtils.getConfiguration(mContext).foregroundHEX));
        btnEnviar.setBackgroundDrawable(states);

        layoutCuestiones = (LinearLayout) findViewById(R.id.layoutCuestiones);
    }


    @Override
    public void onBackPressed() {
        closeActivity();
    }

    @Override
    public void onClick(View v) {
        if (v == mHeadBarView) {
            closeActivity();
        } else if (v == btnEnviar) {
            // Elapsed milliseconds since the last successful send, despite the variable name.
            long secondsPast = System.currentTimeMillis() - dateLastSentEmail;
            // 1000*60*60*24 = 86,400,000 ms, one day; e.g. a send 23 hours after the last one
            // falls into the else branch and only shows the wait message.
            if (secondsPast > 1000 * 60 * 60 * 24) {
                final StringBuilder sb = new StringBuilder();
                sb.append(mContext.getResources().getString(R.string.header_body_cuestionario) + "<br><br>");
                // Each question adds one line such as "title: 3 <rate_stars>"; questions never
                // touched still report 0.
                for (int i = 0; i < mCuestiones.size(); i++) {
                    sb.append(mCuestiones.get(i).getTitle() + ": " + mCuestiones.get(i).getStars() + " " + mContext.getResources().getString(R.string.rate_stars) + " <br>");
                }

                sb.append("© 2015 " + nombreEmpresa
                        + " Todos los derechos reservados. <br />" + " Telefono: 900 00 00 00 <br />" + " Mail: " + " <a href='mailto:" + AppConfigUtils.getConfiguration(mContext).email + "'> " + AppConfigUtils.getConfiguration(mContext).email + "</a> <br /> " + " Web: " +
                        " <a href='" + AppConfigUtils.getConfiguration(mContext).webpage + "'>" + AppConfigUtils.getConfiguration(mContext).webpage + "</a> <br />" + AppConfigUtils.getConfiguration(mContext).address);

                // Suggestions are appended only when non-empty and are HTML-encoded, so markup
                // typed by the user cannot alter the HTML body.
                if (!TextUtils.isEmpty(mObservacionesView.getText().toString())) {
                    sb.append(mContext.getResources().getString(R.string._sugerencias_));
                    sb.append(TextUtils.htmlEncode(mObservacionesView.getText().toString()));

                }

                if (Utils.networkAvailable(mContext)) {
                    try {
                        SendEmail mSendEmail = new SendEmail();
                        mSendEmail.setBody(sb.toString());
                        mSendEmail.execute();
                        // Disabling the button blocks a second send while this one runs;
                        // onPostExecute enables it again on either outcome.
                        btnEnviar.setEnabled(false);
                    } catch (Exception e) {
                    }
                } else {
                    Toast.makeText(mContext, R.string.no_dispone_de_una_conexion_activa_de_internet, Toast.LENGTH_SHORT).show();
                }

            } else {

                Toast.makeText(mContext, mContext.getResources().getString(R.string.wait_quality), Toast.LENGTH_SHORT).show();

            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppConfigUtils.getQualityLayout(this));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            float[] hsv = new float[3];
            Color.colorToHSV(Color.parseColor(AppConfigUtils.getConfiguration(getApplicationContext()).mainColorHEX), hsv);
            // Darkens the main color by scaling HSV value by 0.8 for the status bar, e.g. value
            // 1.0 becomes 0.8.
            hsv[2] *= 0.8f; // value component
            int color = Color.HSVToColor(hsv);
            getWindow().setStatusBarColor(color);
        }
        // Preferences must be loaded before setupWidgets, which reads the logo from them.
        preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        x_api_key = preferences.getString("X-API-KEY", "");
        nombreEmpresa = preferences.getString("nameB", "");
        dateLastSentEmail = preferences.getLong("date_last_sent", 0);
        // The category id picks both the title and the question list from the configuration's
        // categoryMapById, so the extra has to name a configured category.
        catId = getIntent().getIntExtra("com.bridario.puublix2.extra.category_id", 0);
        titulo = AppConfigUtils.getConfiguration(this).categoryMapById.get(catId).title;

        setupWidgets();
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        mStringsCuestiones = (List) AppConfigUtils.getConfiguration(this).categoryMapById.get(catId).extraData.get("questions");


        // Every question starts at "0" stars so the mail body has a value for it even if it is
        // never rated.
        for (int i = 0; i < mStringsCuestiones.size(); i++) {
            CuestionCalidad cuestionCalidad = new CuestionCalidad();
            cuestionCalidad.setTitle(mStringsCuestiones.get(i));
            cuestionCalidad.setStars("0");
            mCuestiones.add(cuestionCalidad);
        }


        // Order matches the layer ids used by buildRatingBarDrawables: empty star for background
        // and secondary progress, filled star for progress.
        Bitmap[] stars = {
                BitmapFactory.decodeResource(mContext.getResources(), R.drawable.star_ko),
                BitmapFactory.decodeResource(mContext.getResources(), R.drawable.star_ko),
                BitmapFactory.decodeResource(mContext.getResources(), R.drawable.star_ok) };
        for (int i = 0; i < mCuestiones.size(); i++) {
            View view = getLayoutInflater().inflate(R.layout.list_item_quality_puntuation, null);
            TextView textView = (TextView) view.findViewById(R.id.title);
            textView.setText(mCuestiones.get(i).getTitle());
            RatingBar ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
            // The tag links the bar back to its CuestionCalidad for onTouchClickListener.
            ratingBar.setTag(mCuestiones.get(i));
            ratingBar.setOnTouchListener(onTouchClickListener);
            layoutCuestiones.addView(view);
        }
        // Types 3 get Roboto Light; 1, 2, 4, 7 and 9 get Roboto Regular; any other interface type
        // keeps the layout's own fonts.
        switch (AppConfigUtils.getConfiguration(mContext).tipoInterfaz){
            case 3:{
                FontUtils.applyTypeface(mContext, mLayoutParent, FontUtils.FontFace.ROBOTO_LIGHT, true, false);
                break;
            }
            case 9:
            case 7:
            {
                FontUtils.applyTypeface(mContext, mLayoutParent, FontUtils.FontFace.ROBOTO_REGULAR, true, false);
                break;
            }
            case 1:
            case 2:
            case 4:{
                FontUtils.applyTypeface(mContext, mLayoutParent, FontUtils.FontFace.ROBOTO_REGULAR, true, false);
                break;
            }
        }


    }


    View.OnTouchListener onTouchClickListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            CuestionCalidad cuestionCalidad = (CuestionCalidad) v.getTag();
            float xValue = event.getX();
            // Maps the touch position to a whole star count; e.g. width 500 and x 230 give
            // 230/500*5 = 2.3, truncated to 2, plus 1 = 3 stars, and x slightly left of the edge
            // still gives 1.
            int stars = (int) (xValue / v.getWidth() * 5) + 1;
            RatingBar ratingBar = (RatingBar) v;
            ratingBar.setRating(stars);
            // Stores the rating as the bar reports it after setRating, so the saved value is what
            // the bar actually shows.
            cuestionCalidad.setStars(String.valueOf((int) ratingBar.getRating()));

            // Consuming every event, moves included, keeps the default RatingBar handling from
            // running and lets dragging update the rating continuously.
            return true;

        }
    };

    /**
     * Sends the built body as an anonymous rating mail; setBody must be called before execute,
     * since doInBackground reads it through getBody.
     */
    public class SendEmail extends AsyncTask<String, String, String> {

        private boolean showProgressDialog = false;
        private String body = "";
        /**
         * Outcome code read by onPostExecute: 1 for HTTP 200, 2 for any other status or an
         * IOException.
         */
        int opcionDevuelta = 0;

        @Override
        protected String doInBackground(String... params) {
            String response = "";
            HttpClient httpclient = new DefaultHttpClient();

            HttpPost httppost = new HttpPost("https://www.mailing-api.example/api/mailing/sendmail/format/json");
            // The key comes from preferences, loaded in onCreate before any send can start.
            httppost.setHeader("X-API-KEY", x_api_key);

            try {
                List<NameValuePair> nameValuePairs = new ArrayList<>(2);
                nameValuePairs.add(new BasicNameValuePair("destinatary", AppConfigUtils.getConfiguration(mContext).email));
                nameValuePairs.add(new BasicNameValuePair("content", getBody()));
                nameValuePairs.add(new BasicNameValuePair("subject", mContext.getResources().getString(R.string.valoracion_anonimo)));
                // Fields are sent as a UTF-8 form body: recipient is the configured email, content
                // is the HTML body, subject is the anonymous rating string.
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                HttpResponse execute = httpclient.execute(httppost);
                response = EntityUtils.toString(execute.getEntity());
                // The response body is read before the status check, so a non-200 reply still
                // carries its text to onPostExecute.
                if (execute.getStatusLine().getStatusCode() == 200) {
                    opcionDevuelta = 1;
                } else {
                    opcionDevuelta = 2;
                }
            } catch (IOException e) {
                opcionDevuelta = 2;
            } finally {
                // Runs whether or not the request failed, releasing the client's connections after
                // each send.
                httpclient.getConnectionManager().shutdown();
            }

            return response;
        }


        public String getBody() {
            return body;
        }

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the UI thread, so dismissing the dialog from onPreExecute is allowed here.
            CalidadActivity.this.progress.dismiss();
            if (result != null) {
                switch (opcionDevuelta) {
                    case 1:
                        Logger2.log(result.replace("\"", ""));
                        Toast.makeText(CalidadActivity.this.mContext, CalidadActivity.this.mContext.getResources().getString(R.string.rate_send), Toast.LENGTH_SHORT).show();
                        // Recording the send time starts the next 24-hour wait, checked against
                        // this stored value the next time the activity is created.
                        long time = System.currentTimeMillis();
                        SharedPreferences.Editor edit = preferences.edit();
                        edit.putLong("date_last_sent", time);
                        SharedPreferencesCompat.apply(edit);
                        btnEnviar.setEnabled(true);
                        closeActivity();
                        break;
                    case 2:
                        StringEscapeUtils.unescapeJava(result);
                        Toast.makeText(CalidadActivity.this.mContext, CalidadActivity.this.mContext.getResources().getString(R.string.error_sending), Toast.LENGTH_SHORT).show();
                        // After a failure the button is re-enabled so the user can retry without
                        // reopening the screen.
                        btnEnviar.setEnabled(true);
                }

            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CalidadActivity.this.progress = new ProgressDialog(mContext);
            CalidadActivity.this.progress.setTitle(CalidadActivity.this.mContext.getResources().getString(R.string.valoracion_anonimo));
            CalidadActivity.this.progress.setMessage(CalidadActivity.this.mContext.getResources().getString(R.string.procesando));
            CalidadActivity.this.progress.setCancelable(false);
            CalidadActivity.this.progress.show();
        }

        public void setBody(String body) {
            this.body = body;
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }
    }
}
