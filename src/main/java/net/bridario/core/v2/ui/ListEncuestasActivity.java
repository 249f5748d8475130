/*
 * Shows the surveys available for one category. onResume reads the stored device identifiers and
 * API key, builds the survey-list URL, wires up the header widgets and starts HayEncuestas.
 * HayEncuestas asks the server whether surveys exist. Only when the body is exactly "true" does it
 * chain GetEncuestas, which downloads the surveys, parses them into Encuesta and Pregunta objects
 * and hands them to the list adapter. Both tasks share the opcionDevuelta result code and the
 * progress dialog field: they write the code on a worker thread and read it back in onPostExecute
 * on the UI thread.
 */
package net.bridario.core.v2.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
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
import net.bridario.core.v2.adapters.EncuestasAdapter;
import net.bridario.core.v2.model.Encuesta;
import net.bridario.core.v2.model.Pregunta;
import net.bridario.core.v2.util.FontUtils;
import net.bridario.core.v2.util.FontUtils.FontFace;
import net.bridario.demoja5291id4767.R;

import org.apache.http.HttpEntity;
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

public class ListEncuestasActivity extends FragmentActivity implements
		OnClickListener {

	/**
	 * The activity itself, used as the context for dialogs, toasts and configuration lookups.
	 */
	private Context mContext = this;

	/**
	 * Kept across onResume calls: GetEncuestas clears and refills it, while HayEncuestas reads its
	 * size to decide whether to show the empty message.
	 */
	private ArrayList<Encuesta> mEncuestas = new ArrayList<Encuesta>();
	/**
	 * Replaced with a fresh list for every parsed survey, so each Encuesta keeps its own
	 * questions.
	 */
	private ArrayList<Pregunta> mPreguntas = new ArrayList<Pregunta>();
	private EncuestasAdapter adapter;

	private SharedPreferences preferences;

	private ViewGroup mLayoutParent;
	private ImageView mImagenLogo;
	private TextView mTitleView;
	private TextView mNoEncuestas;
	private ListView mListViewEncuestas;
	private RelativeLayout mHeadBar;
	private View mHeadBarView;
	/**
	 * Sent as the X-API-KEY header on both requests.
	 */
	private String x_api_key = "";
	private String udid = "";
	private String idUserDevice = "";
	/**
	 * Raw body of the availability response.
	 */
	private String hayEncuestas = "";

	/**
	 * Datos de las encuestas
	 */
	private String idEncuesta = "";

	/**
	 * Assigned in onResume before setupWidgets copies it into the title view.
	 */
	private String titulo = "";

	/**
	 * URL listado encuestas
	 */
	private String urlWs = "";

	/**
	 * Categoria del interes
	 */
	private int catId;

	/**
	 * Resultado de la ultima peticion (1: OK, 2: sin encuestas o error)
	 */
	private int opcionDevuelta = 0;

	/**
	 * Progress Dialog
	 */
	ProgressDialog progress;

	/**
	 * Cierra la actividad con su animacion de salida
	 */
	private void closeActivity() {
		// The transition override comes after finish so the closing animation replaces the default
		// one.
		finish();
		overridePendingTransition(R.anim.activity_close_enter,
				R.anim.activity_open_exit);
	}

	/**
	 * Sets up general UI widgets.
	 */
	private void setupWidgets() {

		// Get a reference to root view
		mLayoutParent = (ViewGroup) findViewById(R.id.rootNode);

		// preferences must already be assigned, which onResume does first. The logo is stored as
		// Base64 under "ic_header", and an empty or undecodable value yields a null bitmap.
		mImagenLogo = (ImageView) findViewById(R.id.logoHeader);
		byte[] decodedString = Base64.decode(
				preferences.getString("ic_header", ""), Base64.DEFAULT);
		Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0,
				decodedString.length);
		mImagenLogo.setImageBitmap(decodedByte);

		mTitleView = (TextView) findViewById(R.id.titleScreen);
		mTitleView.setText(this.titulo);
		// Color.parseColor throws IllegalArgumentException if the configured hex is not a valid
		// color.
		mTitleView.setTextColor(Color.parseColor(AppConfigUtils
				.getConfiguration(this).foregroundHEX));

		mNoEncuestas = (TextView) findViewById(R.id.txtEncuestas);

		mHeadBarView = findViewById(R.id.logoEmpresa);
		// Tapping the logo area closes the screen through onClick.
		mHeadBarView.setOnClickListener(this);

		mHeadBar = (RelativeLayout) findViewById(R.id.headBar);
		mHeadBar.setBackgroundColor(Color.parseColor(AppConfigUtils
				.getConfiguration(mContext).mainColorHEX));

		mListViewEncuestas = (ListView) findViewById(R.id.encuestasList);
	}

	@Override
	public void onBackPressed() {
		closeActivity();
	}

	@Override
	public void onClick(View v) {
		// A reference comparison is enough because this is the only view registered with this
		// listener.
		if ((v == mHeadBarView)) {
			closeActivity();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only the layout is chosen here; widget lookup waits for onResume because it needs the
		// preferences loaded there.
		setContentView(AppConfigUtils.getListSurveyLayout(ListEncuestasActivity.this));

	}

	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		super.onResume();

		// setStatusBarColor exists only from API 21, which is why the check and the NewApi
		// suppression are needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			Window window = ListEncuestasActivity.this.getWindow();
			// let the window draw the system bar backgrounds:
			window.addFlags(LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

			// status bar color: main color, a bit darker
			float[] hsv = new float[3];
			// Only the value component is scaled, so hue and saturation stay the same. For
			// example, a main color with V 1.0 gets a status bar at V 0.8.
			Color.colorToHSV(
					Color.parseColor(AppConfigUtils.getConfiguration(
							getApplicationContext()).mainColorHEX), hsv);

			// value component
			hsv[2] *= 0.8f;

			int color = Color.HSVToColor(hsv);
			window.setStatusBarColor(color);
		}

		// Obtenemos los preferences
		this.preferences = PreferenceManager
				.getDefaultSharedPreferences(this.mContext);

		// If no udid is stored, one is computed through Utils.getUDID; it is used for this screen
		// but not written back.
		this.udid = preferences.getString("udid", "");

		this.idUserDevice = preferences.getString("id_device", "");

		if (this.udid.equals("")) {
			this.udid = Utils.getUDID(getApplicationContext());
		}

		/**
		 * X-API-KEY
		 */
		this.x_api_key = this.preferences.getString("X-API-KEY", "");

		/**
		 * Recogemos los datos del extra
		 */
		this.catId = getIntent().getIntExtra(
				"com.bridario.puublix2.extra.category_id",
				0);

		// Componemos la url del listado de encuestas
		if (this.idUserDevice.equals("")) {
			// The idUserDevice path segment is added only when a device id is stored. Otherwise
			// the URL ends at ".../udid/<udid>/format/json".
			this.urlWs = "https://www.surveys-api.example/api/surveys/getsurveys/idAdvertiser/"
					+ AppConfigUtils.getConfiguration(this.mContext).idAdvertiser
					+ "/udid/" + this.udid
					+ "/format/json";
		}else{
			this.urlWs = "https://www.surveys-api.example/api/surveys/getsurveys/idAdvertiser/"
					+ AppConfigUtils.getConfiguration(this.mContext).idAdvertiser
					+ "/udid/" + this.udid + "/idUserDevice/" + this.idUserDevice
					+ "/format/json";
		}

		// Recogemos el titulo
		this.titulo = AppConfigUtils.getConfiguration(this).categoryMapById
				.get(this.catId).title;

		/**
		 * Inicializamos los widgets
		 */
		this.setupWidgets();

		/**
		 * Comprobamos si hay encuestas
		 */
		if (Utils.networkAvailable(mContext)) {
			// Runs on every onResume, so returning to this screen checks again. Any exception
			// thrown while starting the task is ignored.
			try {
				HayEncuestas c = new HayEncuestas();
				// This must stay true: both onPostExecute methods call progress.dismiss() without
				// checking whether a dialog was created.
				c.setShowProgressDialog(true);
				c.execute();
			} catch (Exception e) {

			}
		} else {
			// With no network neither task runs, and the list keeps whatever it last showed.
			Toast.makeText(mContext,
					R.string.no_dispone_de_una_conexion_activa_de_internet,
					Toast.LENGTH_SHORT).show();
		}

		/**
		 * Font Style
		 */
		switch (AppConfigUtils.getConfiguration(this.mContext).tipoInterfaz) {
			// tipoInterfaz 3 gets the light face; 1, 2, 4, 7 and 9 get regular; any other value
			// leaves the fonts as inflated. This runs after setupWidgets so mLayoutParent is set.
			case 3:
				FontUtils.applyTypeface(mContext, mLayoutParent,
						FontFace.ROBOTO_LIGHT, true, false);
				break;
			case 1:
			case 2:
			case 4:
				FontUtils.applyTypeface(mContext, mLayoutParent,
						FontFace.ROBOTO_REGULAR, true, false);
				break;
			case 7:
			case 9:
				FontUtils.applyTypeface(mContext, mLayoutParent,
						FontFace.ROBOTO_REGULAR, true, false);
				break;
		}

	}

	/**
	 * Listado de encuestas
	 *
	 */
	public class GetEncuestas extends AsyncTask<String, String, String> {

		private boolean showProgressDialog = false;

		public boolean isShowProgressDialog() {
			return showProgressDialog;
		}

		public void setShowProgressDialog(boolean showProgressDialog) {
			this.showProgressDialog = showProgressDialog;
		}

		@Override
		protected String doInBackground(String... strings) {

			// Stays null unless the status is 200.
			String res = null;
			HttpClient httpclient = new DefaultHttpClient();
			/**
			 * X-API-KEY
			 */
			HttpGet get = new HttpGet(urlWs);

			get.setHeader("X-API-KEY", x_api_key);

			try {
				HttpResponse response = httpclient.execute(get);
				StatusLine statusLine = response.getStatusLine();
				// A 200 marks success and reads the whole body into memory. A 404 marks no
				// surveys. Any other status leaves opcionDevuelta as it was, with res still null.
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {

					opcionDevuelta = 1;

					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					// Decodes the bytes with the platform default charset.
					res = out.toString();
				} else if (statusLine.getStatusCode() == HttpStatus.SC_NOT_FOUND) {

					opcionDevuelta = 2;

					// Closes the connection.
					HttpEntity entity = response.getEntity();
					entity.getContent().close();
					// Thrown only to reach the catch below, which records the same code 2.
					throw new IOException(statusLine.getReasonPhrase());
				}
			} catch (IOException e) {
				opcionDevuelta = 2;
			}
			return res;
		}

		@Override
		protected void onPostExecute(String res) {
			super.onPostExecute(res);

			// Dismisses whatever dialog the shared field holds, which is the one this task created
			// in onPreExecute.
			progress.dismiss();

			// A null body with code 1, such as after an unhandled status, matches neither case and
			// changes nothing on screen.
			if (res != null || opcionDevuelta == 2) {
				
				switch (opcionDevuelta) {
				case 1:
					mEncuestas.clear();

					try {
						JSONObject json = new JSONObject(res);

						// The top-level JSON is an object whose values are survey objects; the
						// keys themselves are not used.
						Iterator<String> keys = json.keys();

						while (keys.hasNext()) {

							JSONObject aux = json.getJSONObject(keys.next());

							// The field is overwritten for each survey and ends up holding the
							// last parsed id.
							idEncuesta = aux.getString("id");

							String mIdSurvey = idEncuesta;
							String mTitle = aux.getString("title");
							String mDescription = aux.getString("description");
							String start = aux.getString("start");
							String end = aux.getString("end");

							mPreguntas = new ArrayList<Pregunta>();
							JSONArray aux1 = aux.getJSONArray("questions");
							JSONObject aux2;

							// A malformed question is skipped by the inner catch. A survey missing
							// id, title, description, start, end or questions throws to the outer
							// catch, which stops parsing, but the surveys already added are still
							// shown.
							for (int i = 0; i < aux1.length(); i++) {

								// Una pregunta mal formada se descarta
								try {
									aux2 = aux1.getJSONObject(i);

									String mIdQuestion = aux2.getString("id");
									String mQuestion = aux2.getString("question");
									String mNSNC = aux2.getString("hasnsnc");
									String tipoEncuesta = aux2.getString("idPollType");
									Pregunta p = new Pregunta();
									// Type "1" also carries an options array and maxselect. Types
									// "2" and "3" carry nothing extra. Any other type is still
									// added with only the common fields.
									switch (tipoEncuesta) {
									case "1":
										JSONArray aux3 = aux2
												.getJSONArray("options");
										ArrayList<String> mOptions = new ArrayList<String>();
										for (int j = 0; j < aux3.length(); j++) {
											// Each option is read with getString, so non-string
											// entries are converted to their text form.
											mOptions.add(aux3.getString(j));
										}

										p.setmOptions(mOptions);
										String mMaxSelect = aux2
												.getString("maxselect");
										p.setmMaxSelect(mMaxSelect);

										break;
									case "3":
									case "2":

										break;

									}

									p.setmIdQuestion(mIdQuestion);
									p.setmIdPollType(tipoEncuesta);
									p.setmQuestion(mQuestion);
									p.setmNSNC(mNSNC);

									// Añadimos la pregunta
									mPreguntas.add(p);
								} catch (JSONException ignored) {
								}
							}

							Encuesta e = new Encuesta();
							e.setmIdSurvey(mIdSurvey);
							e.setmTitle(mTitle);
							e.setmDescription(mDescription);
							e.setmStart(start);
							e.setmEnd(end);
							e.setmQuestions(mPreguntas);

							// Encuestas
							mEncuestas.add(e);
						}
					} catch (JSONException e) {

						e.printStackTrace();
					}

					// Load the contents into the list view
					adapter = new EncuestasAdapter(ListEncuestasActivity.this,
							mEncuestas, catId, udid, idUserDevice);
					mListViewEncuestas.setAdapter(adapter);

					break;
				case 2:
					// Reached on a 404 or any IOException: the empty message replaces the list.
					mNoEncuestas.setVisibility(View.VISIBLE);
					mListViewEncuestas.setVisibility(View.GONE);

					break;
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// onPreExecute runs on the UI thread before doInBackground, so the dialog appears
			// before the request starts.
			if (this.showProgressDialog) {

				progress = new ProgressDialog(mContext);
				progress.setTitle(mContext.getResources().getString(
						R.string.check_surveys));
				progress.setMessage(mContext.getResources().getString(
						R.string.procesando));
				progress.setCancelable(false);
				progress.show();
			}
		}
	}

	/**
	 * ¿Hay encuestas disponibles?
	 *
	 */
	public class HayEncuestas extends AsyncTask<String, String, String> {

		private boolean showProgressDialog = false;

		public boolean isShowProgressDialog() {
			return showProgressDialog;
		}

		public void setShowProgressDialog(boolean showProgressDialog) {
			this.showProgressDialog = showProgressDialog;
		}

		@Override
		protected String doInBackground(String... strings) {

			String res = null;
			HttpClient httpclient = new DefaultHttpClient();
			/**
			 * X-API-KEY
			 */
			HttpGet get = new HttpGet(
					"https://www.surveys-api.example/api/surveys/isavailable/idAdvertiser/"
							+ AppConfigUtils.getConfiguration(mContext).idAdvertiser
							+ "/udid/" + udid + "/format/json");

			// Unlike urlWs, this availability URL never includes idUserDevice.
			get.setHeader("X-API-KEY", x_api_key);

			try {
				HttpResponse response = httpclient.execute(get);
				StatusLine statusLine = response.getStatusLine();
				// Here any non-200 status counts as failure, unlike GetEncuestas, which treats
				// only 404 that way.
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {

					opcionDevuelta = 1;

					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					res = out.toString();
				} else {

					opcionDevuelta = 2;

					// Closes the connection.
					HttpEntity entity = response.getEntity();
					entity.getContent().close();
					throw new IOException(statusLine.getReasonPhrase());
				}
			} catch (IOException e) {
				opcionDevuelta = 2;
			}
			return res;
		}

		@Override
		protected void onPostExecute(String res) {
			super.onPostExecute(res);

			// Closes the dialog before GetEncuestas may open its own.
			progress.dismiss();

			if (res != null || opcionDevuelta == 2) {
				
				switch (opcionDevuelta) {
				case 1:

					// The body must be exactly "true"; any other text, including surrounding
					// whitespace, counts as no surveys.
					hayEncuestas = res;

					if (hayEncuestas.equals("true")) {/*OK HAY ENCUESTAS*/

						// Obtener encuestas
						GetEncuestas g = new GetEncuestas();
						// Started from onPostExecute, so it always runs after this check has
						// finished. Its onPreExecute stores a new dialog in the shared progress
						// field.
						g.setShowProgressDialog(true);
						g.execute();
					} else {
						// A list loaded in an earlier onResume stays visible; the empty message
						// shows only when nothing was ever loaded.
						if (mEncuestas.size() == 0) {
							mNoEncuestas.setVisibility(View.VISIBLE);
							mListViewEncuestas.setVisibility(View.GONE);
						} else {
							mNoEncuestas.setVisibility(View.GONE);
						}
					}

					break;
				case 2:

					// On failure, the rule for a non-"true" answer applies: surveys already loaded
					// stay on screen.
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

			if (this.showProgressDialog) {

				progress = new ProgressDialog(mContext);
				progress.setTitle(mContext.getResources().getString(
						R.string.check_surveys));
				progress.setMessage(mContext.getResources().getString(
						R.string.procesando));
				progress.setCancelable(false);
				progress.show();
			}
		}
	}
}
