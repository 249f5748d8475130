package net.bridario.core.v1.commons.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.bridario.demoja5291id4767.R;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public class Utils {
	public static final int IO_BUFFER_SIZE = 8 * 1024;
	private static Typeface typeFace;

	private static SimpleDateFormat mDateFormat;

	private static Point mScreenSize;

	/**
	 * Aplicar la fuente seleccionada a los textos dentro de los ViewGroup recursivamente.
	 * 
	 * @param context El contexto de los elementos manipulados.
	 * @param v El ViewGroup padre a partir del cual se buscara recursivamente.
	 */
	public static void changeTypeFace(Context context, ViewGroup v) {
		for (int i = 0; i < v.getChildCount(); i++) {
			View child = v.getChildAt(i);
			if (child instanceof ViewGroup) {
				changeTypeFace(context, (ViewGroup) child);
			} else if (child instanceof TextView) {
				((TextView) child).setTypeface(getAnomolyFont(context));
			} else if (child instanceof Button) {
				((Button) child).setTypeface(getAnomolyFont(context));
			}
		}
	}
	
	/**
	 * Convierte la cantidad de dp ({@code dip}) a píxeles ({@code px})
	 * @param dip La cantidad de dp a convertir a píxeles.
	 * @return La cantidad en píxeles.
	 */
	public static int convertFromDipToPixels(Context context, int dip){
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
				dip, context.getResources().getDisplayMetrics());
		return px;
	}
	
	/**
	 * Convierte de píxeles a dp
	 * @param px la cantidad de píxeles a convertir a dp
	 * @param context el contexto en el que se hace
	 * @return la cantidad en DP
	 */
	public static float convertPixelsToDp(float px,
			Context context) {
		float dpi = context.getResources().getDisplayMetrics().densityDpi;
		float dp = px / (dpi / 160f);
		return dp;
	}

	/**
	 * Workaround for bug pre-Froyo.
	 */
	public static void disableConnectionReuseIfNecessary() {
		// HTTP connection reuse which was buggy pre-froyo
		if (hasHttpConnectionBug()) {
			System.setProperty("http.keepAlive", "false");
		}
	}

	/**
	 * Obtiene la fecha en formato "dd/MM/yyyy" desde la marca de tiempo de
	 * tipo Linux en segundos.
	 * @param date La marca de tiempo (time stamp) en formato Linux (segundos
	 * 		desde 1/1/1970).
	 * @return La fecha obtenida en formato "dd/MM/yyyy".
	 */
	public static String formatDateForReservation(long date){
		Date timeDate = new Date(date*1000);
		mDateFormat = null;
		if(mDateFormat == null)
			mDateFormat = new SimpleDateFormat("dd/MM/yyyy");
		return mDateFormat.format(timeDate);
	}

	/**
	 * Obtiene la hora desde la marca de tiempo de tipo Linux en segundos.
	 * @param date La marca de tiempo (time stamp) en formato Linux (segundos
	 * 		desde 1/1/1970).
	 * @return La hora obtenida en formato "HH:mm".
	 */
	public static String formatTimeForReservation(long date){
		Date timeDate = new Date(date*1000);
		mDateFormat = null;
		if(mDateFormat == null)
			mDateFormat = new SimpleDateFormat("HH:mm");
		return mDateFormat.format(timeDate);
	}

	/**
	 * Transforma una marca de tiempo en un String en el formato "MMMM d", o
	 * "d 'de' MMMM" si se trata de la versión en español.
	 * @param seconds La marca de tiempo en milisegundos que se quiere transformar en String.
	 * @return Una cadena de caracteres en formato {@code String} con la fecha generada.
	 */
	public static String formatTimeString(long seconds) {
		Date d = new Date(seconds);

		String dateFormat = Locale.getDefault().getLanguage().compareTo("es") == 0 ? "d 'de' MMMM" : "MMMM d";

		if(mDateFormat == null)
			mDateFormat = new SimpleDateFormat();
		mDateFormat.applyLocalizedPattern(dateFormat);

		return mDateFormat.format(d);
	}

	/**
	 * Transforma una marca de tiempo en un String en el formato "dd/MM/yyyy 
	 * HH:mm".
	 * @param seconds Los segundos que se quieren transformar en String.
	 * @return El mismo valor de los segundos pero en una cadena de caracteres
	 * 			en formato {@code String} con la fecha generada.
	 */
	public static String formatTimeString2(long seconds) {
		Date d = new Date(seconds*1000);
		String locale = Locale.getDefault().getLanguage();
		String dateFormat = "dd/MM/yyyy HH:mm";


		mDateFormat = null;
		if(mDateFormat == null)
			mDateFormat = new SimpleDateFormat(dateFormat);

		return mDateFormat.format(d);
	}

	/**
	 * Transforma una marca de tiempo en un String en el formato "yyyy/MM/dd".
	 * @param seconds La marca de tiempo en milisegundos que se quiere transformar en String.
	 * @return Una cadena de caracteres en formato {@code String} con la fecha generada.
	 */
	public static String formatTimeString3(long seconds) {
		Date d = new Date(seconds);
		String locale = Locale.getDefault().getLanguage();
		String dateFormat = "yyyy/MM/dd";


		mDateFormat = null;
		if(mDateFormat == null)
			mDateFormat = new SimpleDateFormat(dateFormat);

		return mDateFormat.format(d);
	}

	/**
	 * 
	 * Transforma una cadena de tipo "yyyy-MM-dd" a "dd/MM/yyyy".
	 * @param chain El String que se quiere transformar.
	 * @return El String con la fecha parseada en formato "dd/MM/yyyy".
	 */
	public static String formatTimeString4(String chain)  {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		try {
			Date date = formatter.parse(chain);
			formatter.applyPattern("dd/MM/yyyy");
			return formatter.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 
	 * Transforma una marca de tiempo en un String en el formato "yyyy MMMM d",
	 * o "d MMMM yyyy" si se trata de la versión en español.
	 * @param seconds La marca de tiempo en milisegundos a convertir.
	 * @return Una cadena de caracteres en formato {@code String} con la fecha generada.
	 */
	public static String formatTimeString5(long seconds) {
		Date d = new Date(seconds);

		String dateFormat = Locale.getDefault().getLanguage().compareTo("es") == 0 ? "d MMMM yyyy" : "yyyy MMMM d";

		if(mDateFormat == null)
			mDateFormat = new SimpleDateFormat();
		mDateFormat.applyLocalizedPattern(dateFormat);

		return mDateFormat.format(d);
	}

	/**
	 * Obtiene (o construye y obtiene) el Typeface para aplicar a los textos
	 * correspondientes. En este caso, se aplica la fuente "Anomoly" localizado
	 * en "fonts/Anomoly.ttf", en la carpeta assets.
	 * Se usa el hecho de que el objeto mantenga una referencia de sí mismo en
	 * un atributo para evitar el reutilizar demasiado recursos innecesariamente.
	 * @param context El contexto desde donde se solicita.
	 * @return El objeto {@code Typeface} creado.
	 */
	public static Typeface getAnomolyFont(Context context) {
		if (typeFace == null) {
			typeFace = Typeface.createFromAsset(context.getAssets(), "fonts/Anomoly.ttf");
		}
		return typeFace;
	}

	/**
	 * Obtiene el tamaño de memoria en Bytes contenidos en el Bitmap.
	 * @param bitmap El bitmap a comprobar.
	 * @return El tamaño en Bytes.
	 */
	public static int getBitmapSize(Bitmap bitmap) {
		return bitmap.getRowBytes() * bitmap.getHeight();
	}

	/**
	 * Get the external cache directory.
	 * 
	 * @param context
	 *            The context to use
	 * @return The cache dir
	 */
	public static File getExternalCacheDir(Context context) {
		if (hasExternalCacheDir()) {
			try {
				return (File) context.getClass().getMethod("getExternalCacheDir").invoke(context);
			} catch (Exception e) {

			}
		}
		// Before Froyo we need to construct the external cache dir ourselves
		final String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
		String path = Environment.getExternalStorageDirectory().getPath() + cacheDir;
		File cache = new File(path);
		return cache;
	}

	/**
	 * Obtiene la mayor dimensión de la pantalla.
	 * @param context El contexto del que se solicita.
	 * @return La mayor dimensión expresada en píxeles.
	 */
	public static int getLongestScreenDimension(Context context) {
		Point p = getScreenSize(context);
		if (p.y > p.x) {
			return p.y;
		} else {
			return p.x;
		}
	}

	
	/**
	 * Obtiene la altura de la pantalla.
	 * @param context El contexto del que se solicita.
	 * @return La altura expresada en píxeles.
	 */
	public static int getScreenHeight(Context context) {
		mScreenSize = getScreenSize(context);
		return mScreenSize.y;
	}

	/**
	 * Obtiene el tamaño de la pantalla.
	 * @param context El contexto del que se solicita.
	 * @return El tamaño de la pantalla expresado en un {@link Point}.
	 */
	private static Point getScreenSize(Context context) {
		Point p = new Point();
		final WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		final Display d = w.getDefaultDisplay();
		p.x = d.getWidth();
		p.y = d.getHeight();
		return p;
	}

	/**
	 * Obtiene la anchura de la pantalla.
	 * @param context El contexto del que se solicita.
	 * @return La anchura expresada en píxeles.
	 */
	public static int getScreenWidth(Context context) {
		mScreenSize = getScreenSize(context);
		return mScreenSize.x;
	}

	/**
	 * Obtiene el UDID (Unique Device ID) del dispositivo. Si no puede obtener
	 * el UDID del Device de forma pura lo intenta construir a partir de unos
	 * datos de hardware seleccionados.
	 * 
	 * @param context
	 *            El contexto desde el que se solicita.
	 * @return Un {@code String} con un ID "tecnicamente" único.
	 */
	public static String getUDID(Context context) {

		String m_szDevIDShort = null;

		try {
			m_szDevIDShort = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
		} catch (Exception e) {
			return m_szDevIDShort;
		}

		if (m_szDevIDShort == null) {
			try {
				m_szDevIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10)  + (Build.DEVICE.length() % 10) + (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) + (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) + (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10) + (Build.USER.length() % 10);
			} catch (Exception e) {
			}
		}

		return m_szDevIDShort;
	}

	/**
	 * Obtiene el URI de la imagen de la galería.
	 * @param uri
	 *            El URI de la imagen original.
	 * @return El URI de la imagen que se usará dentro de la app.
	 */
	public static String getUriForImageThumb(String uri) {
		if (uri == null) {
			return "https://images.example/img_thumb/advrec/45/default_cover.png";
		}
		return uri.replace("/img/", "/img/");
	}

	/**
	 * Obtiene el espacio disponible en el directorio dado.
	 * @param dir El directorio a comprobar
	 * @return El espacio disponible expresado en Bytes.
	 */
	public static long getUsableSpace(File dir) {
		final StatFs stats = new StatFs(dir.getPath());
		return (long) stats.getBlockSize() * (long) stats.getAvailableBlocks();
	}

	/**
	 * Verifica si la versión del SDK con el ID {@code SDK_INT} contiene el
	 * "external cache dir" o no.
	 * @return {@code boolean}.
	 */
	public static boolean hasExternalCacheDir() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	/**
	 * Verifica si la API de la versión del sistema es inferior a la 8
	 * @return {@code boolean}.
	 */
	public static boolean hasHttpConnectionBug() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO;
	}

	/**
	 * Oculta y anima una vista dada.
	 * @param context Contexto desde el que se carga la animación.
	 * @param view Vista a ocultar y animar.
	 */
	public static void hideAndAnimateView(Context context, final View view) {
		Animation mLoadAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
		mLoadAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		view.startAnimation(mLoadAnimation);
	}

	/**
	 * La aplicación ha caducado?
	 *
	 * @param context - el contexto donde se llama
	 * @return true si la aplicación ha caducado, false si no.
	 */
	public static boolean isAppExpired(Context context) {
		long EXPIRED_DATE_IN_MILLIS = Long.parseLong(PreferenceManager.getDefaultSharedPreferences(context).getString("exp_date", "0")) * 1000; // milisegundos
		long currentTimeInMillis = System.currentTimeMillis();

		if (EXPIRED_DATE_IN_MILLIS > currentTimeInMillis) {
			if (Utils.networkAvailable(context)) {
				// Configuramos el HTTPClient
				BasicHttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, 15000);

				HttpClient httpClient = new DefaultHttpClient(httpParams);

				HttpGet getDate = new HttpGet("https://api.example/api/date/format/json/");

				try {
					HttpResponse response = httpClient.execute(getDate);
					StatusLine status = response.getStatusLine();
					if (status.getStatusCode() == 200) {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						response.getEntity().writeTo(out);
						out.close();
						String answer = out.toString();
						JSONObject dateJson = new JSONObject(answer);

						if (dateJson.has("date")) {
							currentTimeInMillis = dateJson.getLong("date") * 1000L;
						}
					}
				} catch (Exception e) {
					Log.e("Util", "Exception al comprobar caducidad", e);
				}

			}
		}
		return (EXPIRED_DATE_IN_MILLIS < currentTimeInMillis);
	}

	public static boolean isExternalStorageAvailable(boolean checkForRemovable) {
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		// Read-only storage only counts when the flag is not set
		return !checkForRemovable && state.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
	}

	/**
	 * Check if external storage is built-in or removable.
	 * 
	 * @return True if external storage is removable (like an SD card), false otherwise.
	 */
	public static boolean isExternalStorageRemovable() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			try {
				Method method = Environment.class.getDeclaredMethod("isExternalStorageRemovable");
				return (Boolean) method.invoke(null);
			} catch (Exception e) {
			}
		}
		return true;
	}

	/**
	 * Comprueba si hay conexión disponible.
	 * @param context El contexto desde el que se solicita.
	 * @return True si hay conexión, false en caso contrario.
	 */
	public static boolean networkAvailable(Context context) {
		if (context != null) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			if (networkInfo != null) {
				boolean isAvail = networkInfo.isAvailable();
				boolean isConnected = networkInfo.isConnected();
				return isAvail & isConnected;
			} else {
				return false;
			}
		}
		return false;
	}

	public static void requestSendMail(Context context, String mailDestination, String subject, String body) {
		Intent i = new Intent(Intent.ACTION_SENDTO);
		i.setType("text/plain");
		if (mailDestination != null) {
			i.putExtra(Intent.EXTRA_EMAIL, new String[] { mailDestination });
		}
		i.setData(Uri.parse("mailto:" ));
		i.putExtra(Intent.EXTRA_SUBJECT, subject == null ? "" : subject);
		i.putExtra(Intent.EXTRA_TEXT, body == null ? "" : body);
		try {
			context.startActivity(Intent.createChooser(i, context.getResources().getString(R.string.contact)));
		} catch (ActivityNotFoundException ex) {
			Debug.LogError(ex);
			Toast.makeText(context, context.getResources().getString(R.string.error_no_email_clients), Toast.LENGTH_LONG).show();
		}

	}


	public static void share(Context context, String mailDestination, String subject, String body) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_SUBJECT, subject == null ? "" : subject);
		i.putExtra(Intent.EXTRA_TEXT, body == null ? "" : body);
		try {
			context.startActivity(Intent.createChooser(i, context.getResources().getString(R.string.share)));
		} catch (ActivityNotFoundException ex) {
			Debug.LogError(ex);
			Toast.makeText(context, context.getResources().getString(R.string.error_no_email_clients), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Vibra 30mSeg.
	 * @param context La actividad.
	 */
	public static void vibrate(Context context) {
		Vibrator v = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(30);
	}
}
