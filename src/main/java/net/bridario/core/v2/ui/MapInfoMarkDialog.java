/*
 * Shows a card that slides up from the bottom for one map marker. All of its content comes from
 * the launching intent's extras: a title, a description and an optional image, plus buttons for
 * directions, email, phone, website and cancel. onCreate must run setupWidgets and
 * setupImageWorker before cogerIntent, because cogerIntent writes into the found views, hides
 * buttons whose contact value is blank, styles them from the app configuration and passes the
 * image URL to the shared ImageLoader. The button handlers then read the fields cogerIntent
 * stored: location for directions, and telefono, email and web for the rest.
 */
package net.bridario.core.v2.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

import net.bridario.core.v1.commons.model.NotificationLocation;
import net.bridario.core.v1.commons.ui.PhoneOptionsDialog;
import net.bridario.core.v1.commons.util.Utils;
import net.bridario.demoja5291id4767.R;

import unnamed.AppConfigUtils;

public class MapInfoMarkDialog extends Activity implements OnItemClickListener {
	/**
	 * cogerIntent overwrites these with the matching intent extras, and the button handlers read
	 * them afterwards.
	 */
	private String						telefono	= "", web = "", email = "", color = "";
	private String						title, desc,url;
	private TextView					txtTitle, txtDesc;
	private Button btnEmail, btnComoLlegar, btnTelefono, btnCancelar,btnWeb;

	private ViewGroup 					mLayoutRootNode;

	private SharedPreferences			mPreferences;
	private Context						mContext		= MapInfoMarkDialog.this;
	private ArrayList<String>			items			= new ArrayList<String>();
	/**
	 * Created in onCreate before cogerIntent appends the single marker location to it.
	 */
	private ArrayList<NotificationLocation>		mLocationsAvailable;
	private NotificationLocation				location;
	DisplayImageOptions					options;
	private ImageView image;
	/**
	 * Process-wide Universal Image Loader singleton. setupImageWorker initialises it before
	 * cogerIntent calls displayImage.
	 */
	protected ImageLoader				imageLoader		= ImageLoader.getInstance();

	/**
	 * Shared exit for the cancel button and back press. It finishes with no enter animation and a
	 * slide-out-downward exit, the reverse of the slide-in set in onCreate.
	 */
	private void closeActivity() {
		finish();
		overridePendingTransition(0, R.anim.slideout_up_to_bottom);
	}

	/**
	 * Setup image worker.
	 */
	private void setupImageWorker() {
		// Initialisation has to happen before any displayImage call, which onCreate ensures by
		// running this before cogerIntent.
		imageLoader.init(ImageLoaderConfiguration.createDefault(this.mContext));

		// Options used for the marker image: default_img is shown for an empty URI or a failed
		// load, and results are cached in memory and on disk. EXIF orientation is respected, and
		// bitmaps are decoded as RGB_565, which uses two bytes per pixel instead of four for
		// ARGB_8888.
		this.options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.default_img).showImageOnFail(R.drawable.default_img).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).displayer(new SimpleBitmapDisplayer()).build();
	}
	
	private void setupWidgets() {

		this.mLayoutRootNode = (ViewGroup) findViewById(R.id.rootNode);
		this.btnComoLlegar = (Button) this.findViewById(R.id.btnComoLlegar);
		this.btnEmail = (Button) this.findViewById(R.id.btnEmail);
		this.btnTelefono = (Button) this.findViewById(R.id.btnLlamar);
		this.btnWeb = (Button) this.findViewById(R.id.btnWeb);
		this.btnCancelar = (Button) this.findViewById(R.id.btnCancelar);
		this.txtTitle = (TextView) this.findViewById(android.support.v4.R.id.title);
		// Title and description are tinted with the configured main colour, so that value must be
		// a string Color.parseColor accepts, or it throws IllegalArgumentException.
		this.txtTitle.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(this.getApplicationContext()).mainColorHEX));

		this.txtDesc = (TextView) this.findViewById(R.id.desc);
		this.txtDesc.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(this.getApplicationContext()).mainColorHEX));

		image	=(ImageView) this.findViewById(rebus.permissionutils.R.id.image);
		
		@SuppressWarnings("unused")
		ArrayAdapter<String> adaptador = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, this.items);

	}

	/**
	 * Cancel handler; it uses the same animated exit as back press.
	 */
	public void cancelar(View view) {
		closeActivity();
	}

	/**
	 * Reads every value from the launching intent's extras. It must run after setupWidgets,
	 * because it writes into txtTitle, txtDesc and the buttons.
	 */
	public void cogerIntent() {
		location = new NotificationLocation();

		String country = this.getIntent().getExtras().getString("country");
		String city = this.getIntent().getExtras().getString("city");
		String address = this.getIntent().getExtras().getString("address");
		String alias = this.getIntent().getExtras().getString("alias");
		String longitud = this.getIntent().getExtras().getString("longitud");
		String latitud = this.getIntent().getExtras().getString("latitud");
		color = this.getIntent().getExtras().getString("color");
		this.telefono = this.getIntent().getExtras().getString("telefono");
		this.web = this.getIntent().getExtras().getString("web");
		this.email = this.getIntent().getExtras().getString("email");
		// -- Título
		this.title = this.getIntent().getExtras().getString("title");
		// -- Descipcion
		this.desc = this.getIntent().getExtras().getString("desc");
		
		this.url = this.getIntent().getExtras().getString("image");

		// Only the location fields go into the NotificationLocation; llevame later reads the
		// coordinates from it.
		location.setCountry(country);
		location.setCity(city);
		location.setAddress(address);
		location.setAlias(alias);
		location.setLongitude(longitud);
		location.setLatitude(latitud);

		this.mLocationsAvailable.add(location);

		this.txtTitle.setText(this.title);
		this.txtDesc.setText(this.desc);

		// A contact button is hidden when its value is empty or the literal text null, so a
		// missing value sent as a string also hides the button.
		if ((this.telefono.equals("null")) || (this.telefono.equals(""))) {
			this.btnTelefono.setVisibility(View.GONE);
		}
		if ((this.email.equals("null")) || (this.email.equals(""))) {
			this.btnEmail.setVisibility(View.GONE);
		}
		if ((this.web.equals("null")) || (this.web.equals(""))) {
			this.btnWeb.setVisibility(View.GONE);
		}

		// Three named colours are mapped to hex strings; any other value is kept as received.
		if ("Azure".equals(this.color)) {
			this.color = "#336699";
		} else if ("Orange".equals(this.color)) {
			this.color = "#FFA500";
		} else if ("Violet".equals(this.color)) {
			this.color = "#9F00FF";
		}

		GradientDrawable state1;
		GradientDrawable state2;
		GradientDrawable state3;
		GradientDrawable state4;
		
		// state1 and state2 use the configured main colour with a foreground-coloured border and
		// serve as the two states of the four action buttons. state3 and state4 give the cancel
		// button a fixed grey look.
		state1 = AppConfigUtils.createBorderedBackground(mContext,
				AppConfigUtils.getConfiguration(mContext).mainColorHEX,
				AppConfigUtils.getConfiguration(mContext).foregroundHEX, 1.0f,2.0f);
		state2 = AppConfigUtils.createBorderedBackground(mContext,
				AppConfigUtils.getConfiguration(mContext).mainColorHEX,
				AppConfigUtils.getConfiguration(mContext).foregroundHEX, 1.0f,2.0f);
		state3 = AppConfigUtils.createBorderedBackground(mContext, "#EEEEEE",
				"#808080", 1.0f,2.0f);
		state4 = AppConfigUtils.createBorderedBackground(mContext, "#EEEEEE",
				"#808080", 1.0f,2.0f);

		StateListDrawable bg1 = AppConfigUtils.createStateDrawable(state1, state2);
		// Each button gets its own copy via getConstantState().newDrawable(). A Drawable instance
		// tracks one callback view, so sharing one across buttons would tie their state changes
		// together.
		StateListDrawable bg2 = AppConfigUtils.createStateDrawable((GradientDrawable) state1.getConstantState().newDrawable(), (GradientDrawable) state2.getConstantState().newDrawable());
		StateListDrawable bg3 = AppConfigUtils.createStateDrawable((GradientDrawable) state1.getConstantState().newDrawable(), (GradientDrawable) state2.getConstantState().newDrawable());
		StateListDrawable bg4 = AppConfigUtils.createStateDrawable((GradientDrawable) state1.getConstantState().newDrawable(), (GradientDrawable) state2.getConstantState().newDrawable());
		StateListDrawable bg5 = AppConfigUtils.createStateDrawable(state3, state4);
		

		this.btnComoLlegar.setBackgroundDrawable(bg1);
		this.btnComoLlegar.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(this.getApplicationContext()).foregroundHEX));
		this.btnEmail.setBackgroundDrawable(bg2);
		this.btnEmail.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(this.getApplicationContext()).foregroundHEX));
		this.btnTelefono.setBackgroundDrawable(bg3);
		this.btnTelefono.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(this.getApplicationContext()).foregroundHEX));
		this.btnWeb.setBackgroundDrawable(bg4);
		this.btnWeb.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(this.getApplicationContext()).foregroundHEX));
		this.btnCancelar.setBackgroundDrawable(bg5);
		
		// A URL containing chinchets hides the image view. Any other URL goes to the image loader,
		// which shows default_img when the URI is empty or the load fails.
		if(url.contains("chinchets")){
			image.setVisibility(View.GONE);
		}else{
			// The loading and progress listeners are empty, so the only feedback is the
			// placeholder set in options.
			imageLoader.displayImage(url, image, this.options, new SimpleImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				}
			}, new ImageLoadingProgressListener() {
				
				@Override
				public void onProgressUpdate(String imageUri, View view, int current, int total) {
			
				}
			});
		}
		

	}

	/**
	 * Hands the marker's email address, the im_interested string and the empty text of emailBody
	 * to Utils.requestSendMail.
	 */
	public void email(View view) {
		Resources resources = this.getResources();
		StringBuilder emailBody = new StringBuilder();
		Utils.requestSendMail(this.mContext, this.email, resources.getString(R.string.im_interested), emailBody.toString());
	}

	/**
	 * Leaves dialling to PhoneOptionsDialog, passing the number under the telefono key.
	 */
	public void llamar(View view) {
		Intent llamada = new Intent(this, PhoneOptionsDialog.class);
		llamada.putExtra("telefono", this.telefono);
		this.startActivity(llamada);
	}

	/**
	 * Asks for turn-by-turn navigation to the marker's coordinates.
	 */
	public void llevame(View view) {

		String coordenadas = this.location.getStringLatLon();

		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("google.navigation:q=" + coordenadas));

		try {
			startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(
					this,
					R.string.no_tienes_google_navigator_instalado_la_acci_n_se_realizar_de_forma_externa_a_la_aplicaci_n,
					Toast.LENGTH_LONG).show();
			intent = new Intent(
					android.content.Intent.ACTION_VIEW,
					Uri.parse("http://maps.google.com/maps?daddr="
							+ this.location.getLatitude().toString() + ","
							+ this.location.getLongitude().toString()));
			startActivity(intent);

		} finally {
			// finish runs in every case, so the card closes once navigation is handed off, and
			// also when the fallback start throws. It does not use closeActivity's slide-out
			// animation.
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		this.closeActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters here: the location list, the views and the image options must all exist
		// before cogerIntent fills them.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_mark_dialog);

		this.mPreferences = PreferenceManager.getDefaultSharedPreferences(this.mContext);

		// Slides in from the bottom, with no exit animation for the activity underneath.
		this.overridePendingTransition(R.anim.slidein_bottom_to_up, 0);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		this.mLocationsAvailable = new ArrayList<NotificationLocation>();

		this.setupWidgets();
		this.setupImageWorker();

		// Llamamos a intent
		this.cogerIntent();

	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View v, int pos, long id) {
		Intent intent = new Intent();
		// Returns the tapped position as a one-based number, so the first row gives 1, then closes
		// with RESULT_OK.
		intent.putExtra("restauranteElegido", pos + 1);
		setResult(RESULT_OK, intent);
		this.closeActivity();
	}

	public void website(View view) {
		String url = this.web;
		if (!this.web.contains("http")) {
			url = "http://" + this.web;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

}
