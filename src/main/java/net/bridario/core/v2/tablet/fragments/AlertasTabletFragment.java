/*
 * Shows the advertiser's geolocated alerts in a list on a tablet screen, with a coloured head bar
 * and, in portrait only, a drawer indicator that animates with the activity's side drawer.
 * onCreateView reads the API key from default shared preferences, builds the widgets and then
 * either starts GetGeoAlerts (network available) or shows stored alerts straight away.
 * GetGeoAlerts downloads the alerts JSON, parses it into the shared mAlerts list, and
 * checkAlertsDeleted deletes stored alerts whose id is absent from that list. The list then shows
 * the content provider's rows with is_new equal to 0, newest first. The list views exist only
 * after setupWidgets, so every path that shows alerts runs after it.
 */
package net.bridario.core.v2.tablet.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.bridario.core.v1.commons.components.provider.AlertContract;
import net.bridario.core.v1.commons.util.Debug;
import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.geomarketing.Alert;
import net.bridario.core.v2.geomarketing.AlertLocation;
import net.bridario.core.v2.tablet.MainActivityTablet;
import net.bridario.core.v2.tablet.adapters.AlertasTabletAdapter;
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
import unnamed.Logger2;

public class AlertasTabletFragment extends Fragment {
	private TextView mTitleView; // Activity title
	private RelativeLayout mHeadBar; // Top bar
	private View mHeadBarView;   // Logo view
	private TextView mNoAlerts;
	private ListView mListViewAlertas;
	private DrawerArrowDrawable drawerArrowDrawable;

	private Context mContext = getActivity();
	private ImageView imageView;
	private SharedPreferences preferences;
	/**
	 * Read in onCreateView from the "X-API-KEY" preference, defaulting to an empty string, and
	 * sent as a request header by GetGeoAlerts.
	 */
	private String x_api_key;
	private ViewGroup mLayoutParent;

	private AlertasTabletAdapter adapter;
	/**
	 * Shared by parsing and display: GetGeoAlerts appends parsed alerts here, and
	 * ObtenerAlertasLeidas clears and refills this same list object.
	 */
	private ArrayList<Alert> mAlerts = new ArrayList<Alert>();
	/**
	 * Base request URL; onCreateView appends the advertiser id and "/versioncode/0", e.g. id 42
	 * gives ".../idadvertiser/42/versioncode/0".
	 */
	private String url = "https://www.geoalerts.example/api/positions/getallalerts/format/json/idadvertiser/";
	
	/**
	 * Comprobar alertas borradas
	 * */
	private void checkAlertsDeleted (ArrayList<Alert> newAlertas) {

		// When true, the stored alert held in mAlertDB had no match in newAlertas; its deletion is
		// deferred to the start of the next outer pass, or to the check after the loop for the
		// last one. Trace: stored [A,B], new [A]: A matches so flag is false; B fails against A so
		// flag is true and B is deleted after the loop. With an empty newAlertas the inner loop
		// never runs, flag stays true from the assignment below, and every stored alert is
		// deleted; with nothing stored, nothing happens.
		boolean flag = false;
		// Alertas almacenadas
		ArrayList<Alert> mAlertsStored = ObtenerTodasAlertas();

		Alert mInnerAlert = null;
		Alert mAlertDB = null;
		for (int idx=0;idx<mAlertsStored.size();idx++) {
			if (flag) {
				mAlertDB.setContext(getActivity());
				// Borrar esta alerta
				mAlertDB.delete();
				flag = false;
			}
			mAlertDB = mAlertsStored.get(idx);
			flag = true;
			for (int idx2=0;idx2<newAlertas.size();idx2++) {
				mInnerAlert = newAlertas.get(idx2);
				// Matching is by id alone; a changed title or version on the same id keeps the
				// stored row.
				if (mAlertDB.get_id().equals(mInnerAlert.get_id())) {
					flag = false;
					break;
				} else 
					flag = true;
			}
		}
		// La última alerta almacenada también puede haber sido borrada
		if (flag) {
			mAlertDB.setContext(getActivity());
			mAlertDB.delete();
		}
	}

    /**
     * Configura la barra superior y el indicador del menú lateral
     * */
    private void setHeadBar() {
        // Only in portrait does the indicator get the arrow drawable and drawer listeners; in
        // landscape it is hidden.
        if (isAdded() && (MainActivityTablet)getActivity()!=null) {
            if (UtilTablet.getOrientacionPantalla(getActivity()) == Configuration.ORIENTATION_PORTRAIT) {
                drawerArrowDrawable = new DrawerArrowDrawable(getActivity().getResources());
                // The arrow is stroked with the configured foreground colour, the same one the
                // title uses.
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
                                drawerArrowDrawable.setFlip(flipped);
                            } else if (slideOffset <= .005) {
                                flipped = false;
                                drawerArrowDrawable.setFlip(flipped);
                            }

                            // Applied on every slide event, so the arrow animates continuously
                            // between the snapped end states.
                            drawerArrowDrawable.setParameter(offset);
                        }
                    });
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Toggles the start-side drawer: closes it when visible, otherwise
                            // opens it.
                            if (((MainActivityTablet) getActivity()).getDrawer().isDrawerVisible(Gravity.START))
                                ((MainActivityTablet) getActivity()).getDrawer().closeDrawer(Gravity.START);
                            else
                                ((MainActivityTablet) getActivity()).getDrawer().openDrawer(Gravity.START);
                        }
                    });
                } catch (NullPointerException e) {
                }
            } else
                imageView.setVisibility(View.GONE);
        }
    }

	/**
	 * Inicializa componentes 
	 * */
	private void setupWidgets(View mCurrentView) {
		// Must run before setHeadBar, which uses the imageView found here, and before any code
		// that shows alerts, which sets the visibility of mNoAlerts and mListViewAlertas.
		mLayoutParent = (ViewGroup)mCurrentView.findViewById(R.id.rootNode);
		mTitleView = (TextView)mCurrentView.findViewById(R.id.titleScreen);
		mTitleView.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));
		mTitleView.setText(getActivity().getResources().getString(R.string.menu_geopromo));
		// In landscape the title is hidden.
		if (UtilTablet.getOrientacionPantalla(getActivity())==Configuration.ORIENTATION_LANDSCAPE)
			mTitleView.setVisibility(View.GONE);
		mTitleView.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));
		mNoAlerts = (TextView)mCurrentView.findViewById(R.id.txtAlerts);
		mHeadBarView = mCurrentView.findViewById(R.id.logoEmpresa);
		mHeadBar = (RelativeLayout)mCurrentView.findViewById(R.id.headBar);
		// The head bar takes the configured main colour, while the title and drawer arrow take the
		// foreground colour.
		mHeadBar.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));
		mListViewAlertas = (ListView)mCurrentView.findViewById(R.id.alertasList);
		imageView = (ImageView)mCurrentView.findViewById(R.id.drawer_indicator);
        // Titulo
        if (UtilTablet.getOrientacionPantalla(getActivity())==Configuration.ORIENTATION_PORTRAIT)
            mTitleView.setText(getActivity().getResources().getString(R.string.menu_geopromo));
        if (isAdded())
            setHeadBar();
    }
	
	/**
	 * Obtiene una alerta de la BD (por id)
	 * */
	public Alert ObtenerAlerta(String idAlert) {
		// A blank Alert is returned when no row has this id or the query fails; if several rows
		// matched, the last one's values would win.
		Alert mAlert = new Alert();
		String[] PROJECTION = new String[] { "_id", "version", 
				"title", "description", 
				"range", "insert_date_db", "is_new" };

		Cursor c1 = null;
		try {
			c1 = getActivity().getContentResolver().query(
					AlertContract.Alerts.CONTENT_URI,
					PROJECTION,
					"_id = ?",
					new String[] { idAlert }, null);

			while (c1.moveToNext()) {
				mAlert.set_id(c1.getString(c1.getColumnIndex("_id")));
				mAlert.setTitle(c1.getString(c1.getColumnIndex("title")));
				mAlert.setDescription(c1.getString(c1.getColumnIndex("description")));
				mAlert.setRange(c1.getString((c1.getColumnIndex("range"))));
				mAlert.setDate_insert_bd(c1.getString((c1.getColumnIndex("insert_date_db"))));
				mAlert.setVersionCode(c1.getInt((c1.getColumnIndex("version"))));
				mAlert.isNew((c1.getInt((c1.getColumnIndex("is_new")))>0));
			}
		} catch (Exception e) {
			Debug.LogError(e);
		} finally {
			// Cerramos el cursor
			if (c1 != null)
				c1.close();
		}
		return mAlert;
	}
	
	/**
	 * Obtener lista de Alertas
	 * */
	public ArrayList<Alert> ObtenerAlertasLeidas() {
		// Clears and refills the shared mAlerts field and returns that same object, so "mAlerts =
		// ObtenerAlertasLeidas()" keeps one list and drops any parsed alerts it held.
		mAlerts.clear();
		String[] PROJECTION = new String[] { "_id", "version", 
				"title", "description", 
				"range", "insert_date_db", "is_new" };

		Cursor c1 = null;
		try {
			// Ordenación
			c1 = getActivity().getContentResolver().query(
					AlertContract.Alerts.CONTENT_URI,
					PROJECTION,
					"is_new = ?",
					new String[] { "0" }, "insert_date_db desc");

			Alert a;
			while (c1.moveToNext()) {
				a = new Alert();
				a.set_id(c1.getString(c1.getColumnIndex("_id")));
				a.setTitle(c1.getString(c1.getColumnIndex("title")));
				a.setDescription(c1.getString(c1.getColumnIndex("description")));
				a.setRange(c1.getString((c1.getColumnIndex("range"))));
				a.setDate_insert_bd(c1.getString((c1.getColumnIndex("insert_date_db"))));
				a.setVersionCode(c1.getInt((c1.getColumnIndex("version"))));
				// is_new is stored as an integer; any value above zero reads as new.
				a.isNew((c1.getInt((c1.getColumnIndex("is_new")))>0));
				mAlerts.add(a);
			}
		} catch (Exception e) {
			Debug.LogError(e);
		} finally {
			// Cerramos el cursor
			if (c1 != null)
				c1.close();
		}
		return mAlerts;
	}
	
	/**
	 * Obtener lista de Alertas
	 * */
	public ArrayList<Alert> ObtenerTodasAlertas() {
		// Returns every stored row in provider order, in a new list, and is the baseline for
		// checkAlertsDeleted.
		ArrayList<Alert> mQueryAlerts = new ArrayList<Alert>();
		String[] PROJECTION = new String[] { "_id", "version", 
				"title", "description", 
				"range", "insert_date_db", "is_new" };
		
		Cursor c1 = null;
		try {
			c1 = getActivity().getContentResolver().query(
					AlertContract.Alerts.CONTENT_URI,
					PROJECTION,
					null,
					null, null);
			
			Alert a;
			while (c1.moveToNext()) {
				a = new Alert();
				a.set_id(c1.getString(c1.getColumnIndex("_id")));
				a.setTitle(c1.getString(c1.getColumnIndex("title")));
				a.setDescription(c1.getString(c1.getColumnIndex("description")));
				a.setRange(c1.getString((c1.getColumnIndex("range"))));
				a.setDate_insert_bd(c1.getString((c1.getColumnIndex("insert_date_db"))));
				a.setVersionCode(c1.getInt((c1.getColumnIndex("version"))));
				a.isNew((c1.getInt((c1.getColumnIndex("is_new")))>0));
				mQueryAlerts.add(a);
			}
		} catch (Exception e) {
			Debug.LogError(e);
		} finally {
			// Cerramos el cursor
			if (c1 != null)
				c1.close();
		}
		return mQueryAlerts;
	}
    /**
     * Peticiones Alertas
     * */
    public class GetGeoAlerts extends AsyncTask<String, String, String> {

        /* Cuadro de dialogo de progreso */
        ProgressDialog progress;
        private boolean showProgressDialog = false;
        /**
         * Result code shared between threads: 0 before the request, 1 when an HTTP 200 body was
         * read, 2 on any non-200 status or IOException.
         */
        int opcionDevuelta = 0;

        @Override
        protected void onPreExecute () {
            super.onPreExecute();
            // The dialog is created only while the fragment is attached, so progress can stay null
            // and onPostExecute checks for that.
            if (isAdded()) {
                progress = new ProgressDialog(getActivity());
                progress.setTitle(getActivity().getResources().getString(R.string.get_geoalerts));
                progress.setMessage(getActivity().getResources().getString(R.string.procesando));
                progress.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {

            // Url to query
            String url_select = params[0];
            // Runs on the background thread; params[0] is the full URL built in onCreateView.
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet get = new HttpGet(url_select);
            get.setHeader("X-API-KEY", x_api_key);
            String ret = null;
            HttpResponse response;
            try {
                response = httpclient.execute(get);
                StatusLine statusLine = response.getStatusLine();
                // Only status 200 yields a body; any other status closes the response stream and
                // throws an IOException, which the catch below turns into code 2 with a null
                // result.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    opcionDevuelta = 1;
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                    // The body is decoded with the platform default charset.
                    ret = out.toString();
                }  else{
                    opcionDevuelta = 2;
                    response.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }
            } catch (IOException ce) {
                opcionDevuelta = 2;
                ret = null;
            }
            return ret;
        }

        public boolean isShowProgressDialog() {
            return showProgressDialog;
        }

        public void setShowProgressDialog(boolean showProgressDialog) {
            this.showProgressDialog = showProgressDialog;
        }

        @Override
        protected void onPostExecute (String s) {
            super.onPostExecute (s);
            if (progress != null && isAdded())
                progress.dismiss();
            // s is non-null only with code 1 and code 2 always carries null, so both cases pass
            // this test; a task that never finished its request, code 0, shows nothing.
            if (s!=null || opcionDevuelta==2){
                switch (opcionDevuelta){
                    case 1:
                        JSONObject result = null;
                        JSONArray jsonAlerts = null;
                        try {
                            result = new JSONObject (s);
                            jsonAlerts = result.getJSONArray("alerts");
                            // Each element of "alerts" needs id, title, range, description,
                            // versioncode (a number held as a string), lat, lon and images; a
                            // JSONException on any of these skips that element and the loop goes
                            // on.
                            for (int i = 0 ; i!=jsonAlerts.length() ; i++) {
                                Alert alert = new Alert();
                                ArrayList<String> images = new ArrayList<String>();
                                List<AlertLocation> locations = new ArrayList<AlertLocation>();
                                try {
                                    JSONObject rec = jsonAlerts.getJSONObject(i);
                                    alert.set_id(rec.getString("id"));
                                    alert.setTitle(rec.getString("title"));
                                    alert.setRange(rec.getString("range"));
                                    alert.setDescription(rec.getString("description"));
                                    alert.setVersionCode(Integer.parseInt(rec.getString("versioncode")));
                                    AlertLocation al = new AlertLocation();
                                    al.setLatitude(rec.getString("lat"));
                                    al.setLongitude(rec.getString("lon"));
                                    // Each alert gets exactly one location, built from the
                                    // element's lat and lon.
                                    locations.add(al);
                                    alert.setLocations(locations);
                                    JSONArray imagenes = rec.getJSONArray("images");
                                    String thumb_img;
                                    for(int j=0;j<imagenes.length();j++){
                                        try{
                                            JSONObject image = imagenes.getJSONObject(j);
                                            // The id's value is unused, but a missing "id" throws
                                            // and the image is skipped by the catch below.
                                            image.getString("id");
                                            String img = Logger2.normalizeImageUrl(image.getString("url"));
                                            // Turns an image URL into its thumbnail URL by
                                            // inserting "_thumb" before the last dot, e.g.
                                            // "img/photo.jpg" becomes "img/photo_thumb.jpg", then
                                            // prefixes the site host. A URL with no dot makes
                                            // substring throw, and that image is skipped.
                                            String img_thumb = img.substring(img.lastIndexOf("."),img.length());
                                            img = img.substring(0,img.lastIndexOf("."));
                                            thumb_img = img + "_thumb";
                                            img = thumb_img + img_thumb;
                                            String url_imagen = "https://www.geoalerts.example/" + img;
                                            images.add(url_imagen);
                                        }catch(Exception e){}
                                    }
                                    alert.setImages(images);
                                    alert.setContext(getActivity());
                                    // Appended to the shared list, which afterwards holds every
                                    // alert parsed from this response.
                                    mAlerts.add(alert);
                                } catch (JSONException je) {

                                }
                            }
                        } catch (JSONException e1) {
                            // A failure here leaves only the alerts parsed so far in mAlerts; if
                            // none were, checkAlertsDeleted then deletes every stored alert.
                            e1.printStackTrace();
                        }
                        // Comprobar alertas borradas
                        checkAlertsDeleted(mAlerts);
                        // Obtener alertas
                        mAlerts = ObtenerAlertasLeidas();
                        // Mostrar SIN texto de ultima alerta
                        if (mAlerts.size()==0) {
                            // The visibility switch runs even when detached, but the adapter below
                            // is only built while attached, because getActivity and
                            // getChildFragmentManager need an attached fragment.
                            mNoAlerts.setVisibility(View.VISIBLE);
                            mListViewAlertas.setVisibility(View.GONE);
                        } else {
                            mNoAlerts.setVisibility(View.GONE);
                            mListViewAlertas.setVisibility(View.VISIBLE);
                        }
                        // Adaptador personalizado para nuestra lista
                        if (isAdded()) {
                            adapter = new AlertasTabletAdapter(getActivity(), mAlerts, getChildFragmentManager());
                            mListViewAlertas.setAdapter(adapter);
                        }
                        break;
                    // Failed request: shows the stored read alerts as they are, deleting nothing.
                    case 2:
                        // Cargar alertas almacenadas
                        mAlerts = ObtenerAlertasLeidas();
                        // Mostrar sin no hay alertas
                        if (mAlerts.size()==0) {
                            mNoAlerts.setVisibility(View.VISIBLE);
                            mListViewAlertas.setVisibility(View.GONE);
                        } else {
                            mNoAlerts.setVisibility(View.GONE);
                            mListViewAlertas.setVisibility(View.VISIBLE);
                        }
                        if (isAdded()) {
                            adapter = new AlertasTabletAdapter(getActivity(), mAlerts, getChildFragmentManager());
                            mListViewAlertas.setAdapter(adapter);
                        }
                        break;
                }
            }
        }
    }
    @Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(AppConfigUtils.getAlertsLayout(getActivity()), container, false);
		// Default shared preferences; the key must be saved there before the request for the
		// header to carry a value.
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		x_api_key = preferences.getString("X-API-KEY", "");
		// Setup widgets
		setupWidgets(rootView);
		// Comprobar disponibilidad de red
		if (Utils.networkAvailable(getActivity())) {
            try{
                // Exceptions from starting the task are swallowed, leaving the list views as the
                // layout defined them.
                new GetGeoAlerts ().execute(url+AppConfigUtils.getConfiguration(getActivity()).idAdvertiser+"/versioncode/"+0);
            }catch (Exception e){}

		} else {
			// Default o almacenados
			// Cargar alertas almacenadas
			mAlerts = ObtenerAlertasLeidas();
			// Mostrar sin no hay alertas
			if (mAlerts.size()==0) {
				// Offline path, the same display logic as code 2 in GetGeoAlerts but without the
				// isAdded check, since this runs while the view is being created.
				mNoAlerts.setVisibility(View.VISIBLE);
				mListViewAlertas.setVisibility(View.GONE);
			} else {
				mNoAlerts.setVisibility(View.GONE);
				mListViewAlertas.setVisibility(View.VISIBLE);
			}
			// Adaptador personalizado para nuestra lista
			adapter = new AlertasTabletAdapter(getActivity(), mAlerts, getChildFragmentManager());
			mListViewAlertas.setAdapter(adapter);
		}

        // Interface type 1 gets Roboto regular across the whole layout tree; the title is set to
        // bold afterwards so it keeps the bold face either way.
        if (AppConfigUtils.getConfiguration(getActivity()).tipoInterfaz == 1)
            FontUtils.applyTypeface(getActivity(), mLayoutParent, FontUtils.FontFace.ROBOTO_REGULAR, true, false);
        mTitleView.setTypeface(AppConfigUtils.getRobotoBoldFont(getActivity()));

		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		try {
			// Removes this fragment, found by its own tag, through the activity's support fragment
			// manager; any exception, such as a detached activity or a missing tag, is ignored.
			Fragment f = getFragmentManager().findFragmentByTag(getTag());
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			ft.remove(f);
			ft.commit();
		} catch (Exception e) {}
	}
	
	@Override
	public void onResume() {
		// Requires arguments holding "id_fragment" and a MainActivityTablet host; the id is stored
		// in the static ConstsTablet.ID_LAST_FRAGMENT and the activity title is set to the alerts
		// menu label.
		super.onResume();
		// Obtenemos argumentos
		ConstsTablet.ID_LAST_FRAGMENT = getArguments().getString("id_fragment");
		((MainActivityTablet)getActivity()).setTitleScreen(getActivity().getResources().getString(R.string.menu_geopromo));
	}

}
