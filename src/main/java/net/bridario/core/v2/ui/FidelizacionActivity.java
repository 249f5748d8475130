/*
 * Shows the gifts that can be exchanged for loyalty points, with a count of gifts and the user's
 * current point balance. onCreate styles the window from the app configuration, reads the category
 * title, and calls setupWidgets, which binds the views and loads the stored credentials. It then
 * starts GetProducts if the network is up. GetProducts fetches the items, turns them into Regalo
 * objects in mListRegalos and binds a RegalosAdapter. Only on that success does it chain
 * GetUserData, which posts the stored credentials and updates the points label. Both tasks share
 * the single progress field: each onPreExecute creates a dialog and each onPostExecute dismisses
 * it.
 */
package net.bridario.core.v2.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.adapters.RegalosAdapter;
import net.bridario.core.v2.model.Regalo;
import net.bridario.core.v2.model.Usuario;
import net.bridario.core.v2.util.FontUtils;
import net.bridario.demoja5291id4767.R;

import org.apache.http.HttpResponse;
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
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfigUtils;
import unnamed.Logger2;

public class FidelizacionActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Assigned at construction, so the context is the activity itself and can be used for dialogs
     * and toasts.
     */
    private Context mContext = this;
    private SharedPreferences mPreferences;
    /**
     * These stay empty until setupWidgets reads them from preferences; both tasks read them from
     * the background thread to build their requests.
     */
    private String emailUser = "";
    private String passwordUser = "";
    private String x_api_key = "";

    /**
     * Filled by GetProducts and emptied by refreshData; each new adapter wraps this same list
     * instance.
     */
    private ArrayList<Regalo> mListRegalos = new ArrayList<>();

    /**
     * Assigned only when GetUserData parses a successful response; until then it is null.
     */
    private Usuario mUser;
    /**
     * Shared by both tasks, so the second task's dialog replaces the reference to the first one's.
     */
    private ProgressDialog progress;

    private String titulo = "";
    private ImageView mImagenLogo;
    private TextView mTitleView;
    private View mHeadBarView;
    private TextView mTextPoints;
    private TextView mTotalRegalos;
    private RelativeLayout mHeadBar;
    private ListView mListViewRegalos;
    /**
     * Taken from the launching intent; it defaults to 0 when the extra is absent.
     */
    private int catId;

    private ViewGroup mLayoutParent;
    private RegalosAdapter adapter;

    /**
     * Used by both the back key and the header tap, so both exits play the same close animation.
     */
    private void closeActivity() {
       finish();
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_open_exit);
    }

    /**
     * Must run after mPreferences and titulo are set in onCreate, because it reads both. It also
     * loads the credentials that the network tasks depend on.
     */
    private void setupWidgets() {

        mLayoutParent = (ViewGroup) findViewById(R.id.rootNode);

        mImagenLogo = (ImageView) this.findViewById(R.id.logoHeader);
        // The header logo is stored in preferences as a Base64 string and decoded into a bitmap
        // here.
        byte[] decodedString = Base64.decode(mPreferences.getString("ic_header", ""), Base64.DEFAULT);
        Bitmap imagen = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        mImagenLogo.setImageBitmap(imagen);

        mTitleView = (TextView) this.findViewById(R.id.titleScreen);
        mTitleView.setText(titulo);
        mTitleView.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(FidelizacionActivity.this).foregroundHEX));

        mHeadBarView = this.findViewById(R.id.logoEmpresa);
        mHeadBarView.setOnClickListener(this);

        mHeadBar = (RelativeLayout) this.findViewById(R.id.headBar);
        mHeadBar.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));

        // Read here rather than inside the tasks, so a task started before this call would send
        // the empty defaults.
        emailUser = mPreferences.getString("emailRegistro", "");
        passwordUser = mPreferences.getString("password", "");
        x_api_key = mPreferences.getString("X-API-KEY", "");


        GradientDrawable backGroundDrawableRadiusLeft = AppConfigUtils.createBorderedBackground(mContext, AppConfigUtils.getConfiguration(mContext).mainColorHEX, AppConfigUtils.getConfiguration(mContext).foregroundHEX, 1, 14);

        mTextPoints = (TextView) this.findViewById(R.id.textPoints);
        // This placeholder stays until GetUserData replaces it with the fetched balance.
        mTextPoints.setText("0" + " " + mContext.getResources().getString(R.string.points));
        mTotalRegalos = (TextView) this.findViewById(R.id.textCountRegalos);
        mTotalRegalos.setBackgroundDrawable(backGroundDrawableRadiusLeft);

        mTotalRegalos.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getApplicationContext()).foregroundHEX));
        mListViewRegalos = (ListView) this.findViewById(R.id.fidelizacionList);
    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }

    @Override
    public void onClick(View v) {
        // Only the header view is registered with this listener, so any other view is ignored.
        if (v == mHeadBarView) {
            closeActivity();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout resource itself comes from configuration, so every findViewById below depends
        // on that layout containing these ids.
        setContentView(AppConfigUtils.getFidelizationLayout(FidelizacionActivity.this));

        // setStatusBarColor exists only from Lollipop. The status bar gets a darker shade of the
        // main color by scaling the HSV value by 0.8, so a value of 1.0 becomes 0.8 and 0.5
        // becomes 0.4, with hue and saturation kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            float[] hsv = new float[3];
            int color = android.graphics.Color.parseColor(AppConfigUtils.getConfiguration(this.getApplicationContext()).mainColorHEX);
            Color.colorToHSV(color, hsv);
            hsv[2] *= 0.8f; // value component
            color = Color.HSVToColor(hsv);
            getWindow().setStatusBarColor(color);
        }

        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        catId = getIntent().getIntExtra("com.bridario.puublix2.extra.category_id", 0);
        // The category id must exist in categoryMapById, because the title is read from the
        // looked-up entry.
        titulo = AppConfigUtils.getConfiguration(this).categoryMapById.get(catId).title;
        setupWidgets();

        // Without a connection, only a toast is shown and no request is made, so the list stays
        // empty.
        if (Utils.networkAvailable(mContext)) {
            try {
                GetProducts mGetProducts = new GetProducts();
                mGetProducts.setShowProgressDialog(true);
                mGetProducts.execute("https://www.loyalty-host.example/api/points/getitemstoexchange/idAdvertiser/" + AppConfigUtils.getConfiguration(mContext).idAdvertiser + "/format/json");
            } catch (Exception ex) {

            }

        } else {
            Toast.makeText(mContext, R.string.no_dispone_de_una_conexion_activa_de_internet_para_obtener_la_informacion, Toast.LENGTH_SHORT).show();
        }
        // Types 7, 9, 1, 2 and 4 get the regular face and type 3 gets the light face. Any other
        // type keeps the layout's own fonts.
        switch (AppConfigUtils.getConfiguration(mContext).tipoInterfaz) {
            case 7:
            case 9:
                FontUtils.applyTypeface(mContext, mLayoutParent, FontUtils.FontFace.ROBOTO_REGULAR, true, false);
                break;
            case 1:
            case 2:
            case 4:
                FontUtils.applyTypeface(mContext, mLayoutParent, FontUtils.FontFace.ROBOTO_REGULAR, true, false);
                break;
            case 3:
                FontUtils.applyTypeface(mContext, mLayoutParent, FontUtils.FontFace.ROBOTO_LIGHT, true, false);
                break;
            default:
                break;
        }
    }

    /**
     * The list is cleared first because GetProducts only appends to it; a reload without clearing
     * would duplicate every gift.
     */
    public void refreshData() {
        mListRegalos.clear();
        if (Utils.networkAvailable(mContext)) {
            try {
                GetProducts mGetProducts = new GetProducts();
                mGetProducts.setShowProgressDialog(true);
                mGetProducts.execute("https://www.loyalty-host.example/api/points/getitemstoexchange/idAdvertiser/" + AppConfigUtils.getConfiguration(mContext).idAdvertiser + "/format/json");
            } catch (Exception ex) {

            }

        } else {
            Toast.makeText(mContext, R.string.no_dispone_de_una_conexion_activa_de_internet_para_obtener_la_informacion, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the stored credentials and fills mUser and the points label from the JSON reply. It is
     * started only from GetProducts after a successful product load.
     */
    public class GetUserData extends AsyncTask<String, String, String> {

        private boolean showProgressDialog = false;
        /**
         * 0 means not finished, 1 means HTTP 200, and 2 means any other status or an I/O failure;
         * onPostExecute switches on it.
         */
        int opcionDevuelta = 0;

        @Override
        protected String doInBackground(String... arg0) {
            HttpResponse response;
            HttpClient myClient = new DefaultHttpClient();
            // The API key goes in a header, and email, password and advertiser id are sent as a
            // UTF-8 form body.
            HttpPost myConnection = new HttpPost(arg0[0]);
            myConnection.addHeader("X-API-KEY", x_api_key);
            String data = "";
            try {
                List<NameValuePair> parametros = new ArrayList<NameValuePair>(2);
                parametros.add(new BasicNameValuePair("email", emailUser));
                parametros.add(new BasicNameValuePair("password", passwordUser));
                parametros.add(new BasicNameValuePair("idAdvertiser", String.valueOf(AppConfigUtils.getConfiguration(mContext).idAdvertiser)));
                UrlEncodedFormEntity ent = new UrlEncodedFormEntity(parametros, HTTP.UTF_8);
                myConnection.setEntity(ent);
                response = myClient.execute(myConnection);
                // The body is read before the status is checked, so a non-200 reply still returns
                // its text. The status code alone, through opcionDevuelta, decides whether it is
                // parsed.
                data = EntityUtils.toString(response.getEntity());

                if (response.getStatusLine().getStatusCode() == 200) {
                    opcionDevuelta = 1;
                } else {
                    opcionDevuelta = 2;
                }
            } catch (IOException e) {
                // On an I/O failure data stays as initialised and the flag is 2, so onPostExecute
                // shows the error toast.
                opcionDevuelta = 2;
            }
            return data;
        }


        public boolean isShowProgressDialog() {

            return showProgressDialog;
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            //cerramos el progressdialog
            progress.dismiss();
            if (result != null) {
                switch (opcionDevuelta) {
                    case 1:

                        try {
                            // All six keys are required. If any is missing, getString throws, and
                            // the JSONException is caught so that mUser and the label keep their
                            // previous state.
                            JSONObject jsonData = new JSONObject(result);
                            String idUserDevice = jsonData.getString("idUserDevice");
                            String name = jsonData.getString("name");
                            String surname = jsonData.getString("surname");
                            String email = jsonData.getString("email");
                            String phone = jsonData.getString("phone_number");
                            String points = jsonData.getString("currentPoints");


                            mUser = new Usuario();
                            mUser.setmIdUser(idUserDevice);
                            mUser.setmName(name);
                            mUser.setmSurname(surname);
                            mUser.setmEmail(email);
                            mUser.setmPhone(phone);
                            mUser.setmPoints(points);

                            mTextPoints.setText(mUser.getmPoints() + " " + mContext.getResources().getString(R.string.points));

                        } catch (JSONException e) {

                        }
                        break;
                    case 2:
                        Toast.makeText(mContext, R.string.error_al_obtener_los_datos_del_usuario, Toast.LENGTH_SHORT).show();
                        break;
                }

            } else {
                return;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is created only when the flag was set before execute; both callers set it
            // to true.
            if (showProgressDialog) {
                progress = new ProgressDialog(mContext);
                progress.setTitle(mContext.getResources().getString(R.string.geting_user));
                progress.setMessage(mContext.getResources().getString(R.string.procesando));
                progress.setCancelable(false);
                progress.show();
            }

        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }
    }

    /**
     * Downloads the exchangeable items with a GET carrying the API key, builds the gift list, and
     * on success starts GetUserData.
     */
    public class GetProducts extends AsyncTask<String, String, String> {

        private boolean showProgressDialog = false;
        int opcionDevuelta = 0;

        @Override
        protected String doInBackground(String... arg0) {
            ByteArrayOutputStream out = null;
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet request = new HttpGet(arg0[0]);
            request.setHeader("X-API-KEY", x_api_key);
            try {
                HttpResponse response = httpclient.execute(request);
                StatusLine statusLine = response.getStatusLine();
                // Only a 200 reply buffers the body. A 404 sets the flag to 2 and throws into the
                // empty catch, and any other status leaves the flag at 0; in both cases out stays
                // null.
                if (statusLine.getStatusCode() == 200) {
                    opcionDevuelta = 1;
                    out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                } else if (statusLine.getStatusCode() == 404) {
                    opcionDevuelta = 2;
                    response.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());

                }
            } catch (IOException e) {
            }
            // A null result reaches onPostExecute's else branch, so every failed load ends in the
            // same error toast whatever the status was.
            return out != null ? out.toString() : null;
        }

        public boolean isShowProgressDialog() {

            return showProgressDialog;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            //cerramos el progressdialog
            progress.dismiss();

            if (result != null) {
                switch (opcionDevuelta) {
                    case 1:

                        try {
                            JSONObject obj = new JSONObject(result);

                            // Each top-level key holds one item object; the keys themselves are
                            // used only to look the items up.
                            Iterator i = obj.keys();
                            String key = "";
                            while (i.hasNext()) {

                                key = i.next().toString();
                                // Each item is parsed in its own try, so a malformed entry is
                                // skipped while the rest are still added.
                                try {
                                JSONObject jResultados = obj.getJSONObject(key);

                                String rid = jResultados.getString("id");
                                String rname = jResultados.getString("itemName");
                                String rstock = jResultados.getString("stock");
                                String rpoints = jResultados.getString("points");
                                String rdescription = jResultados.getString("itemDescription");
                                String ridadvertiser = jResultados.getString("idAdvertiser");
                                String rimagen = jResultados.getString("imageUri");
                                // An empty imageUri gets a fixed placeholder image. Otherwise the
                                // thumbnail name is made by inserting "_thumb" before the last
                                // dot, so "img/gift.png" becomes "img/gift_thumb.png". A path with
                                // no dot makes substring throw, and the inner catch drops that
                                // item.
                                if (rimagen.equals("")) {
                                    rimagen = "http://i.imgur.com/g2f7fBT.png";
                                } else {
                                    String extension = rimagen.substring(rimagen.lastIndexOf("."), rimagen.length());
                                    String imagenName = rimagen.substring(0, rimagen.lastIndexOf(".")) + "_thumb";
                                    rimagen = imagenName + extension;
                                }
                                rimagen = Logger2.normalizeImageUrl(rimagen);

                                Regalo currentRegalo = new Regalo();
                                currentRegalo.setmId(rid);
                                currentRegalo.setmName(rname);
                                currentRegalo.setmStock(rstock);
                                currentRegalo.setmPoints(rpoints);
                                currentRegalo.setmDescription(rdescription);
                                currentRegalo.setmIdAdvertiser(ridadvertiser);
                                // The placeholder is already absolute and is kept as is; every
                                // other path is prefixed with the loyalty service's base address.
                                if (rimagen.equals("http://i.imgur.com/g2f7fBT.png")) {
                                    currentRegalo.setmImage(rimagen);
                                } else {
                                    currentRegalo.setmImage("https://www.loyalty-host.example/" + rimagen);
                                }

                                mListRegalos.add(currentRegalo);
                                } catch (Exception e) {
                                }

                            }
                        } catch (Exception ex) {

                        }

                        // The count reflects only the items that parsed successfully, not the
                        // number of keys in the response.
                        mTotalRegalos.setText(mListRegalos.size() + " " + mContext.getResources().getString(R.string.gift_available));
                        // mUser is passed as it stands at this point. On the first load it is
                        // still null, because GetUserData assigns it only after this step.
                        adapter = new RegalosAdapter(FidelizacionActivity.this, mListRegalos, mUser, getSupportFragmentManager());
                        mListViewRegalos.setAdapter(adapter);
                        adapter.notifyDataSetChanged();

                        // Chained here so the user request starts after this task's dialog has
                        // been dismissed; it then takes over the shared progress field.
                        GetUserData mGetUserData = new GetUserData();
                        mGetUserData.setShowProgressDialog(true);
                        mGetUserData.execute("https://www.loyalty-host.example/login/logindevice/format/json");
                        break;
                    case 2:
                        Toast.makeText(mContext, R.string.error_al_obtener_los_productos, Toast.LENGTH_SHORT).show();
                        break;
                }

            } else {
                Toast.makeText(mContext, R.string.error_al_obtener_los_productos, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (showProgressDialog) {
                progress = new ProgressDialog(mContext);
                progress.setTitle(mContext.getResources().getString(R.string.geting_products));
                progress.setMessage(mContext.getResources().getString(R.string.procesando));
                progress.setCancelable(false);
                progress.show();
            }

        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }
    }

}
