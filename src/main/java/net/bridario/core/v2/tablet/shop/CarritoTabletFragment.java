package net.bridario.core.v2.tablet.shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalItem;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalPaymentDetails;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.ralnevan.sdk.api.RalnevanSDK;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.bridario.core.v1.commons.components.AppGlobals;
import net.bridario.core.v1.commons.components.provider.ProductosCompradosContract;
import net.bridario.core.v1.commons.util.Consts;
import net.bridario.core.v1.commons.util.Debug;
import net.bridario.core.v1.commons.util.SharedPreferencesCompat;
import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.shop.Country;
import net.bridario.core.v2.shop.ProductoComprado;
import net.bridario.core.v2.shop.ProductoCompradoBase;
import net.bridario.core.v2.shop.State;
import net.bridario.core.v2.tablet.ShopTabletActivity;
import net.bridario.core.v2.ui.shop.ChangeStockProductsDialog;
import net.bridario.core.v2.ui.shop.NoInternetFragment;
import net.bridario.core.v2.ui.shop.PrincipalActivityShop;
import net.bridario.demoja5291id4767.R;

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
 * Implements View.OnClickListener so that one onClick method handles the pay, continue,
 * back-to-cart, register and menu-cart views. The per-row quantity and delete buttons use the
 * separate listener fields declared at the end of the class.
 */
public class CarritoTabletFragment extends Fragment implements View.OnClickListener {

	private TextView textDatosEnvio;
	private TextView textDatosFacturacion;
	private EditText mEditNombre;
	private EditText mEditApellidos;
	private EditText mEditTelefono;
	private EditText mEditEmail;
	private EditText mEditDireccion;
	private EditText mEditCiudad;
	private EditText mEditZIP;
	private EditText mEditCountry;
	private EditText mEditState;
	private EditText mEditDNI;
	/**
	 * pDialogSending covers the stock checks and pDialogShipping covers the carrier request. Both
	 * are built once in onCreateView and reused across checks, while pDialogTaxes is created anew
	 * each time a tax request starts, just before GetTaxesPS runs.
	 */
	private ProgressDialog pDialogSending;
	private ProgressDialog pDialogShipping;
	private ProgressDialog pDialogTaxes;
	/**
	 * Shows the cart's product count followed by the lowercased "productos" string; ObtenerCarrito
	 * refreshes it on every reload.
	 */
	private TextView numTotalProductsCarrito;
	
	/**
	 * Result of the last checkDataRegister or checkDataSend call. Each check sets it to true first
	 * and then clears it for every failing field, so one bad field is enough to make it false.
	 */
	private boolean allOk = false;
	
	private Button btnVolverAlCarrito;
    private TextView mMenuChart;
    private TextView mMenuCountChart;
    private ViewGroup mLayoutRootNode;

    // UPDATE FIELDS
    private TextView user;
    private TextView update;
    private LinearLayout layoutUpdate;
    
    private TextView textCountry;
    private TextView textState;

    private RelativeLayout layTotal;
	private LinearLayout layoutCarrito;
	private LinearLayout layoutEnvio;
	private LinearLayout layoutDetallesCompra;
	private LinearLayout layoutNoCarrito;
	private Animation animationIn;
	private Animation animationOut;
	private LinearLayout layFacturacion;
	private LinearLayout layContinuar;
	/**
	 * Read from the "registration_fields_set" preference. When false, the register panel is hidden
	 * and the pay button shows the must-register text, so no click on it can start a purchase.
	 */
	private boolean registrationFieldsAvailable;
	private TextView mTextTotalCarrito;
	private TextView mTextTotalInfo;
	private TextView mTextImpuestosInfo;
	private TextView mTextImpuestosGastosEnvioInfo;
	private CheckBox checkTerms;
	private TextView mTextImpuestosTotal;
	private TextView mTextSubTotal;
	private TextView mTextGastosEnvioTotal;
	private TextView mTextGastosInfo;
	private TextView mTextSubTotalInfo;
	/**
	 * Created and shown by UserSendInfoAfterBuyTask.onPreExecute only when that task's
	 * showProgressDialog flag is set, and dismissed in its onPostExecute.
	 */
	ProgressDialog progress;
	/**
	 * Buyer and address values. onCreateView seeds them from stored preferences, and checkDataSend
	 * or checkDataRegister overwrite them from the form once validation passes. The order, tax and
	 * carrier requests read these fields, not the EditTexts, so a request only sees form input
	 * after a successful check.
	 */
	private String nombre;
    private String apellidos;
    private String telefono;
    private String email;
    private String password;
    private String direccion;
    private String ciudad;
    private String cp;
    private String pais;
    private String dni;
    private String devId;
    private String xid;

    /**
     * Cart rows for the current screen. ObtenerCarrito clears and refills the list on each
     * onResume, and the stock tasks edit prices and quantities in place or remove entries. Indexes
     * into this list become the 1-based suffixes of the id_pN and quantity_pN request parameters.
     */
    private List<ProductoComprado> mListaProductos = new ArrayList<ProductoComprado>();
    private TextView imageCarrito;
    private float subTotal=0;
	/**
	 * Running sum of the row totals while onResume builds the rows. onResume resets it to 0 at the
	 * end so the next rebuild starts from nothing instead of adding to the previous total.
	 */
	private float totalCarrito=0;
    /**
     * Flat shipping charge parsed from the SHIP_PRICE preference in onCreateView. It is 0 for the
     * "free" and "ret" methods or when the stored price is "undefined" or empty, and it is the
     * shipping getStuffToBuy uses when no MG, PS or WOO config is set.
     */
    private float gastosEnvio=0;
    /**
     * Shipping used by getStuffToBuy under MG_CONFIG. onCreateView copies gastosEnvio into it.
     */
    private float gastosEnvioMg=0;
    /**
     * Shipping for PS_CONFIG orders. GetCarriersPS parses it from the carrier response body, and
     * the summary dialog and getStuffToBuy then read it.
     */
    private float gastosEnvioPs=0;
    private float gastosEnvioWoo=0;
    /**
     * Tax that getStuffToBuy adds to the PayPal amount under MG_CONFIG; under other configs the
     * tax is tasasPs or zero.
     */
    private float tasas=0;
    /**
     * Tax for PS_CONFIG orders, set by GetTaxesPS from the "taxes" field of the tax response
     * before the carrier request starts.
     */
    private float tasasPs=0;
    /**
     * Text form of the cart subtotal. onResume stores the unformatted float here (37.5 prints as
     * "37.5"), and the quantity listeners replace it with the parsed total label.
     */
    private String subTotalParaEnvio =  "";
    /**
     * Status code shared by the tasks that have no field of their own: GetTaxesPS,
     * GetActualStockProducto, GetActualStockProductoMagentoPrestashop and GetCountries. Each
     * writes 1 for an HTTP 200 answer and 2 or 3 for other outcomes. A failed request leaves
     * whatever value the last task wrote.
     */
    private int opcionDevuelta=0;

    /**
     * Display settings built in setupImageWorker: the default image while loading, for empty URIs
     * and on failure, with memory and disk caching.
     */
    DisplayImageOptions options;
    /**
     * Shared Universal Image Loader singleton. setupImageWorker initialises it with a default
     * configuration before any row image is displayed.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private Button btnPagar;

    // PAYPAL
    private static final String TAG = "payment";
    /**
     * Payments go to PayPal's production environment.
     */
    private static final String CONFIG_ENVIRONMENT = PayPalConfiguration.ENVIRONMENT_PRODUCTION;
    /**
     * Static, so every instance of the fragment shares it. onCreateView overwrites it with the
     * SHIP_PAYPAL preference before building the PayPalConfiguration.
     */
    private static String CONFIG_CLIENT_ID = "";
    /**
     * Request code passed to startActivityForResult when PaymentActivity is launched;
     * onActivityResult only handles results that carry this code.
     */
    private static final int REQUEST_CODE_PAYMENT = 5;
    private static final int REQUEST_CODE_FUTURE_PAYMENT = 2;
	private PayPalConfiguration config;
	/**
	 * PayPal payment id taken from the confirmation in onActivityResult. UserSendInfoAfterBuyTask
	 * sends it as "paypal" only for the "free" and "flat" methods.
	 */
	private String paypalTrans="";
    
    // CONNECTIONS
    private int RESPONSE_OK=200;
    private int RESPONSE_OK_HASH=201;
    private int RESPONSE_ERROR=500;
    private int RESPONSE_MISSING_PARAMS=400;
    private int RESPONSE_USER_EXIST=401;
    private int RESPONSE_MISSING_PARAMS_UPDATE=401;
	/**
	 * Read from the "X-API-KEY" preference in onCreateView and sent as the X-API-KEY header on
	 * every HTTP request these tasks make.
	 */
	private String x_api_key="";
	private SharedPreferences mPreferences;
	/**
	 * Item count reported by ShopTabletActivity.ObtenerProductosCarrito. It is shown on the menu
	 * cart badge and refreshed after loads, stock fixes and deletes.
	 */
	private int numProductosCarrito=0;
	/**
	 * Raw SHIP_PRICE preference. The values "undefined" and "" mean no shipping charge; any other
	 * value is parsed as a float into gastosEnvio.
	 */
	private String gastosEnvioConsts="";
	/**
	 * Shipping method from SHIP_METHOD. The code branches on "undefined", "free", "flat", "cod"
	 * and "ret": "cod" and "ret" skip PayPal, "ret" also skips the address fields, and "free"
	 * zeroes the PayPal shipping line.
	 */
	private String methodConts = "";
	/**
	 * SHIP_PAYPAL preference. When it is "undefined" or empty, no PayPalConfiguration is built,
	 * config stays null and the pay button gets the works-in-progress text.
	 */
	private String paypalId="";
	/**
	 * NEED_REGISTER preference, read only when the register wizard is on. "undefined" disables
	 * buying, "false" allows buying without registering, and any other value requires a stored
	 * device user id.
	 */
	private String need_register="";
    /**
     * Device user id from the "id_device" preference. Empty means the user is not registered;
     * otherwise it is sent as "idUserDevice" with carrier and order requests.
     */
    private String idUserDevice = "";
  	/**
  	 * Set to "compra" just before PaymentActivity starts. While it holds that value, the stock
  	 * tasks correct the cart silently instead of opening the stock-change dialog.
  	 */
  	private String vengo = "";
    
	/**
	 * Filled together by GetCountries, so the same index in countries and countryNames refers to
	 * the same country; dialogCountries relies on this when it maps a picked position.
	 * mHasCountries maps each name to its Country and is not cleared between loads.
	 */
	private List<Country> countries = new ArrayList<Country>();
    private List<String> countryNames = new ArrayList<String>();
    private HashMap<String, Country> mHasCountries = new HashMap<String, Country>();
    
    private List<State> states = new ArrayList<State>();
    private List<String> statesNames = new ArrayList<String>();

    /**
     * Id and name of the state picked in dialogStates. dialogCountries resets the id to "" on
     * every country pick, so under PS_CONFIG checkDataSend fails until a state is chosen again.
     */
    private String selectedStateId = "";
    private String selectedState = "";

    /**
     * Id and name of the country picked in dialogCountries. The id is sent as "country" to the
     * tax, carrier and PS order requests.
     */
    private String selectedCountryId = "";
    private String selectedCountry = "";
    /**
     * Time of the last accepted tap on the country or state picker. The two pickers share it, so a
     * tap on either within 1000 ms of an accepted tap on the other is ignored: a tap at 5300 ms
     * after one at 4500 ms does nothing.
     */
    private long mLastClickTime = 0;
    /**
     * Default-locale formatter. onCreateView fixes it to exactly two fraction digits, so 1234.5
     * prints as "1,234.50" in an English locale or "1.234,50" in a Spanish one.
     */
    NumberFormat formatter = NumberFormat.getNumberInstance();
    /**
     * Default-locale separators, used to turn displayed totals back into floats by removing the
     * grouping character and replacing the decimal one with '.'.
     */
    DecimalFormatSymbols simbolos = DecimalFormatSymbols.getInstance();
    private String flat_code_selected ="";
    
    /**
     * Cleared just before PaymentActivity is launched from either checkout path.
     */
    private boolean flagResumeAfterPay = true;
    /**
     * True only between a pay-button click (for methods other than "cod" and "ret") and the end of
     * that checkout. While it is set, a stock check that finds no changes goes on to taxes or
     * payment. Any stock change, request failure or payment result sets it back to false, so a
     * later onResume check does not start a payment.
     */
    boolean paying = false;
    
    /**
     * Método que crea el stuff a comprar
     * @return PayPalPayment con los datos del producto a comprar
     */
    private PayPalPayment getStuffToBuy(String paymentIntent) {

        // Builds one PayPalItem per cart product, priced at its offer price when that is non-zero
        // and otherwise at its normal price. It adds the shipping and tax chosen by the active
        // shop config and returns null if any item fails to build. Currencies other than USD, EUR
        // and GBP are converted to USD through convertirPrecio.
        String upc = "";
        BigDecimal subtotal;
        PayPalPayment payment = null;
        
        // Gastos de envío
        Double gastos;

		// One slot per product, filled by position in the loop below, so getItemTotal sees the
		// items in the same order as the list.
		PayPalItem[] items = new PayPalItem[mListaProductos.size()];
		// SHIP_ISO is the shop's ISO currency code. cambio starts as that code and switches to
		// "USD" as soon as a product price needs converting.
		String currency = mPreferences.getString("SHIP_ISO", "");
		// Moneda con la que se paga (USD si la de la tienda no la admite PayPal)
		String cambio = currency;
		Double subt = 0.00;
		// Picks the shipping amount for the active config. Only the PS value comes from the
		// server; the MG and WOO values are copies of the flat SHIP_PRICE charge.
		if(Consts.MG_CONFIG){
			gastos = new Double(gastosEnvioMg);
		}else if(Consts.PS_CONFIG){
				gastos = new Double(gastosEnvioPs);
		}else if(Consts.WOO_CONFIG){
				gastos = new Double(gastosEnvioWoo);
		}else{
			gastos = new Double(gastosEnvio);
		}
		
		for (int i = 0; i < mListaProductos.size(); i++) {
			// The SKU is the PayPal item code; products with an empty SKU use their name instead.
			upc=mListaProductos.get(i).getmSku();
			if(upc.equals("")){
				upc=mListaProductos.get(i).getmNombre();
			}
			try {
				subt = (double) mListaProductos.get(i).getmPrecio();
				if(mListaProductos.get(i).getmPrecioOferta()!=0){
					subt=(double) mListaProductos.get(i).getmPrecioOferta();
				}
				// Prices in currencies other than USD, EUR and GBP are divided by SHIP_RATIO. For
				// example, 10.00 with a ratio of 0.5 becomes 20.00 USD.
				if(!currency.equals("USD") && !currency.equals("EUR") && !currency.equals("GBP")){
					cambio="USD";
					subt=convertirPrecio(subt);
				}
		        
				// CEILING rounds every unit price up to cents, so 3.141 becomes 3.15. The item
				// total below is therefore never lower than the raw prices.
				items[i] =
		        new PayPalItem(mListaProductos.get(i).getmNombre(), mListaProductos.get(i).getQuantity(),
		                new BigDecimal(subt).setScale(2, RoundingMode.CEILING), cambio, upc);
			}catch (Exception e){
				// Any failure while building an item aborts the whole payment with null instead of
				// returning a payment with missing items.
				Debug.LogError(e);
				return null;
				
			}
			
			
		}
			
		// Sums each item's unit price times its quantity. Two items at 3.15 with quantity 2 give
		// 6.30.
		subtotal = PayPalItem.getItemTotal(items);
		
		// Shipping is converted with the same ratio as the items so every part of the payment is
		// in the same currency.
		if(!currency.equals("USD") && !currency.equals("EUR") && !currency.equals("GBP")){
			gastos=convertirPrecio(gastos);
    	}     
		
		// Tax comes from tasas for MG_CONFIG and from tasasPs for PS_CONFIG; every other config
		// sends 0.00. The float is turned into text first, so 2.5f becomes BigDecimal 2.5.
		String tax = "0.00";
		if(Consts.MG_CONFIG){
			tax = String.valueOf(tasas);
		}else if(Consts.PS_CONFIG){
				tax = String.valueOf(tasasPs);
		}else{
			tax = "0.00";
		}

        // HALF_UP rounds shipping to cents, so 4.995 becomes 5.00. Item prices, by contrast, are
        // always rounded up.
        BigDecimal shipping = new BigDecimal(gastos).setScale(2, RoundingMode.HALF_UP);
        // Con envío gratuito no se muestran gastos cuando se realiza el pago
		if(methodConts.equals("free")){
			// The zero replaces the already-rounded shipping, so the PayPal amount and the detail
			// line both show no shipping.
			shipping = new BigDecimal(0.00);
		}
		BigDecimal tax_ = new BigDecimal(tax);
		// PayPal checks that the payment details add up to the payment amount, so the amount below
		// is built from exactly these three parts.
		PayPalPaymentDetails paymentDetails = new PayPalPaymentDetails(shipping, subtotal, tax_);

		// Example: subtotal 6.30, shipping 5.00 and tax 1.20 give an amount of 12.50 in the chosen
		// currency.
		BigDecimal amount = subtotal.add(shipping).add(tax_);

		// The description is "Pedido " followed by the app title from the configuration.
		payment = new PayPalPayment(amount, cambio, "Pedido "+AppConfigUtils.getConfiguration(getActivity()).title,paymentIntent);
		payment.items(items).paymentDetails(paymentDetails);

		return payment;
    }
    
    /**
     * Must run before any row image is loaded, because it initialises the shared ImageLoader and
     * builds the options that onResume passes to displayImage.
     */
    private void setupImageWorker() {
        this.imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
        options = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.default_img)
        .showImageForEmptyUri(R.drawable.default_img)
        .showImageOnFail(R.drawable.default_img)
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .considerExifParams(true)
        .bitmapConfig(Bitmap.Config.RGB_565) 
        .displayer(new SimpleBitmapDisplayer())
        .build();
	}

    /**
     * Matches the whole string against Android's EMAIL_ADDRESS pattern, so an empty string fails
     * as well.
     */
    private boolean validEmail(String email) {
        Pattern pattern = Patterns.EMAIL_ADDRESS;
        return pattern.matcher(email).matches();
    }

  	//*********************************************************************************************
  	//*************************************** CARRITO SQLITE **************************************
  	//*********************************************************************************************
  	
  	public void ObtenerCarrito() {
  		
  		// A new ProductoComprado is made for every cursor row and the reference is cleared after
  		// it is added, so no two list entries share one object.
  		ProductoComprado producto = null;
        // Clearing first makes each call a full reload, so rows deleted by the stock tasks or
        // listeners disappear from the list.
        mListaProductos.clear();
        // Columns read by name below. The values are loaded as strings, ints and floats to match
        // the ProductoComprado setters.
        String[] projection = {
				"_id",
				"id_producto",
				"quantity",
				"title",
				"sku",
				"description",
				"price",
				"saleprice",
				"stock",
				"link",
				"thumbnail",
				"options"
		};
		Cursor cursor = null;
		try {
			// Queries every stored cart row with no selection or sort order, so the rows appear in
			// the provider's default order.
			cursor = getActivity().getContentResolver().query(ProductosCompradosContract.Productos.CONTENT_URI, projection, null, null, null);
			// If the query returns null or fails, the exception is logged and the list keeps the
			// rows read before the failure, which may be none.
			while (cursor.moveToNext()) {
				if (producto == null) {
					producto = new ProductoComprado();
				}

				producto.setmId(cursor.getString(cursor.getColumnIndex("_id")));
				producto.setmIdPrestashop(cursor.getString(cursor.getColumnIndex("id_producto")));
				producto.setQuantity(cursor.getInt(cursor.getColumnIndex("quantity")));
				producto.setmNombre(cursor.getString(cursor.getColumnIndex("title")));
				producto.setmSku(cursor.getString(cursor.getColumnIndex("sku")));
				producto.setmDescripcion(cursor.getString(cursor.getColumnIndex("description")));
				producto.setmPrecio(cursor.getFloat(cursor.getColumnIndex("price")));
				producto.setmPrecioOferta(cursor.getFloat(cursor.getColumnIndex("saleprice")));
				producto.setmStock(cursor.getInt(cursor.getColumnIndex("stock")));
				producto.setLink_img(cursor.getString(cursor.getColumnIndex("link")));
				producto.setThumbnail(cursor.getString(cursor.getColumnIndex("thumbnail")));
				producto.setOptions(cursor.getString(cursor.getColumnIndex("options")));

				mListaProductos.add(producto);
				producto = null;
			}
		} catch (Exception e) {
			Debug.LogError(e);
		} finally {
			// The cursor is closed whether reading succeeded or failed.
			if (cursor != null) cursor.close();
		}
  		
  		// The badge count comes from the activity rather than from mListaProductos.size(), so it
  		// follows the activity's own way of counting cart items.
  		numProductosCarrito = ((ShopTabletActivity) getActivity()).ObtenerProductosCarrito();
        mMenuCountChart.setText(String.valueOf(numProductosCarrito));
        numTotalProductsCarrito.setText(numProductosCarrito + " " + getActivity().getResources().getString(R.string.productos).toLowerCase());
  	}
  	
	/*********************************************************************************************************/
  	/*************************************** VALIDACION DE DATOS *********************************************/
  	/*********************************************************************************************************/


	public boolean checkDataRegister(){
		// Every field is checked, without stopping at the first failure, so every empty field gets
		// a red hint in a single pass. An empty email fails both the emptiness test and the
		// pattern test, and the pattern test also shows a toast.
		allOk = true;

		if (TextUtils.isEmpty(mEditNombre.getText().toString())) {
			mEditNombre.setHintTextColor(getResources().getColor(R.color.redHint));
			allOk = false;
		}

		if (TextUtils.isEmpty(mEditApellidos.getText().toString())) {
			mEditApellidos.setHintTextColor(getResources().getColor(R.color.redHint));
			allOk = false;
		}

		if (TextUtils.isEmpty(mEditTelefono.getText().toString())) {
			mEditTelefono.setHintTextColor(getResources().getColor(R.color.redHint));
			allOk = false;
		}

		if (TextUtils.isEmpty(mEditEmail.getText().toString())) {
			mEditEmail.setHintTextColor(getResources().getColor(R.color.redHint));
			allOk = false;
		}

		if (!validEmail(mEditEmail.getText().toString())){
			mEditEmail.setHintTextColor(getResources().getColor(R.color.redHint));
			Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.intro_set_correct_email), Toast.LENGTH_SHORT).show();
			allOk = false;
		}

		if (TextUtils.isEmpty(mEditDireccion.getText().toString())){
			mEditDireccion.setHintTextColor(getResources().getColor(R.color.redHint));
			allOk = false;
		}

		if (TextUtils.isEmpty(mEditCiudad.getText().toString())){
			mEditCiudad.setHintTextColor(getResources().getColor(R.color.redHint));
			allOk = false;
		}

		if (TextUtils.isEmpty(mEditZIP.getText().toString())){
			mEditZIP.setHintTextColor(getResources().getColor(R.color.redHint));
			allOk = false;
		}

		if (TextUtils.isEmpty(mEditCountry.getText().toString())){
			mEditCountry.setHintTextColor(getResources().getColor(R.color.redHint));
			allOk = false;
		}

		if (TextUtils.isEmpty(mEditDNI.getText().toString())){
			mEditDNI.setHintTextColor(getResources().getColor(R.color.redHint));
			allOk = false;
		}
        
        // Form values are copied into the shared fields only when every check passed, so a failed
        // check leaves the previous values in place.
        if(allOk){
        	nombre = mEditNombre.getText().toString();
        	apellidos = mEditApellidos.getText().toString();
        	telefono = mEditTelefono.getText().toString();
        	email = mEditEmail.getText().toString();
        	direccion = mEditDireccion.getText().toString();
        	ciudad = mEditCiudad.getText().toString();
        	cp = mEditZIP.getText().toString();
        	pais = mEditCountry.getText().toString();
        	dni = mEditDNI.getText().toString();
        	// Also stores the xid key and the device UDID alongside the buyer data.
        	xid = RalnevanSDK.getXidKey(getActivity());
    		devId = Utils.getUDID(getActivity());
        }else {
        	Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.parametros), Toast.LENGTH_SHORT).show();
        }
        return allOk;
	}
	
	public boolean checkDataSend(){
		// Validates the checkout form. Name, surname, phone, email and DNI are always required,
		// while address, city, ZIP and country are required only for the "cod", "flat" and "free"
		// methods. Like checkDataRegister, it marks every failing field and copies the values only
		// when all checks pass.
		allOk = true;

		if (TextUtils.isEmpty(mEditNombre.getText().toString())) {
			mEditNombre.setHintTextColor(getResources().getColor(R.color.redHint));
			allOk = false;
		}

		if (TextUtils.isEmpty(mEditApellidos.getText().toString())) {
			mEditApellidos.setHintTextColor(getResources().getColor(R.color.redHint));
			allOk = false;
		}

		// The phone must be non-empty and must also pass PhoneNumberUtils.isGlobalPhoneNumber,
		// which accepts digits with an optional leading "+" and rejects letters.
		if (TextUtils.isEmpty(mEditTelefono.getText().toString()) || !PhoneNumberUtils.isGlobalPhoneNumber(mEditTelefono.getText().toString())) {
			mEditTelefono.setHintTextColor(getResources().getColor(R.color.redHint));
			allOk = false;
		}

		if (TextUtils.isEmpty(mEditEmail.getText().toString())) {
			mEditEmail.setHintTextColor(getResources().getColor(R.color.redHint));
			allOk = false;
		}

		if (!validEmail(mEditEmail.getText().toString())){
			mEditEmail.setHintTextColor(getResources().getColor(R.color.redHint));
			Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.intro_set_correct_email), Toast.LENGTH_SHORT).show();
			allOk = false;
		}

		if (TextUtils.isEmpty(mEditDNI.getText().toString())){
			mEditDNI.setHintTextColor(getResources().getColor(R.color.redHint));
			allOk = false;
		}

		// "ret" and any other method skip the address checks, and the address fields keep their
		// previous values.
		if(methodConts.equals("cod") || methodConts.equals("flat") || methodConts.equals("free")){
			if (TextUtils.isEmpty(mEditDireccion.getText().toString())){
				mEditDireccion.setHintTextColor(getResources().getColor(R.color.redHint));
				allOk = false;
			}

			if (TextUtils.isEmpty(mEditCiudad.getText().toString())){
				mEditCiudad.setHintTextColor(getResources().getColor(R.color.redHint));
				allOk = false;
			}

			if (TextUtils.isEmpty(mEditZIP.getText().toString())){
				mEditZIP.setHintTextColor(getResources().getColor(R.color.redHint));
				allOk = false;
			}

			if(Consts.PS_CONFIG){ // the other kinds of shop take the country as it is typed
				if (selectedCountry.equals("")) {
					textCountry.setTextColor(getResources().getColor(R.color.redHint));
					allOk = false;
				}else{
					textCountry.setTextColor(getResources().getColor(R.color.black));
				}

				// When the picked country has no states, the free-text mEditState is visible and
				// must be filled in. Otherwise a state must have been chosen from dialogStates,
				// which sets selectedStateId.
				if(mEditState.getVisibility() == View.VISIBLE){
					if(TextUtils.isEmpty(mEditState.getText().toString())){
						mEditState.setTextColor(getResources().getColor(R.color.redHint));
						allOk = false;
					}
				}else{
					if( !selectedStateId.equals("")) {
						textState.setTextColor(getResources().getColor(R.color.black));
					}else{
						textState.setTextColor(getResources().getColor(R.color.redHint));
						allOk = false;
					}
				}

			}else{
				if (TextUtils.isEmpty(mEditCountry.getText().toString())){
					mEditCountry.setHintTextColor(getResources().getColor(R.color.redHint));
					allOk = false;
				}
			}
		}

		// On success only the always-required fields are copied for every method; the address
		// fields are copied only for "cod", "flat" and "free".
		if(allOk){
			nombre = mEditNombre.getText().toString();
			apellidos = mEditApellidos.getText().toString();
			telefono = mEditTelefono.getText().toString();
			email = mEditEmail.getText().toString();
			dni = mEditDNI.getText().toString();
			if(methodConts.equals("cod") || methodConts.equals("flat") || methodConts.equals("free")){
				direccion = mEditDireccion.getText().toString();
				ciudad = mEditCiudad.getText().toString();
				cp = mEditZIP.getText().toString();
				pais = mEditCountry.getText().toString();
			}
		}else {
			Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.parametros), Toast.LENGTH_SHORT).show();
		}
		return allOk;
	}
	
	/**
	 * Turns a shop-currency price into the payment currency by dividing by the SHIP_RATIO
	 * preference. 25.0 with a ratio of 1.25 gives 20.0. With no stored ratio the default 0 makes
	 * this a floating-point division by zero, which gives Infinity, or NaN for a zero price.
	 */
	public Double convertirPrecio(Double precio){
		
		Double precioFinal = 0.00;
		final Float cambio = mPreferences.getFloat("SHIP_RATIO", new Float(0.00));
		precioFinal = precio/cambio;
		
		return precioFinal;
	}

	//*************************************** PS SHOPPING CART ******************************

	/**
	 * Task que comprueba el stock de todos los productos para actualizar la información y evitar hacer la compra si no hay stock
	 */
	class CheckProductsPS extends AsyncTask<String, String, String> {

		/**
		 * Has its own opcionDevuelta, so its status does not touch the fragment-level field. It
		 * stays 0 when the request throws, which sends onPostExecute to the default branch.
		 */
		private boolean showProgressDialog = false;
		private int opcionDevuelta = 0;
		/**
		 * Form parameters posted to the stock endpoint. The caller sets idAdvertiser and id_pN
		 * before execute: for products with a getmIdPrestashop value each id is
		 * "mId-mIdPrestashop", otherwise plain mId.
		 */
		HashMap<String, String> mValues = new HashMap<String, String>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... arg0) {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(arg0[0]);
			String result = "";

			// Every request carries the API key as a header; the parameters are sent form-encoded
			// in UTF-8.
			httppost.setHeader("X-API-KEY",x_api_key);

			try {
				// Add your data
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				for (Map.Entry<String, String> entry : getmValues().entrySet())
				{
					String key = entry.getKey();
					String value = entry.getValue();
					nameValuePairs.add(new BasicNameValuePair(key, value));
				}

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

				// Execute HTTP Post Request
				HttpResponse response = httpClient.execute(httppost);
				result = EntityUtils.toString(response.getEntity());

				// Any status other than 200 is treated as failure. An IOException leaves the
				// status at 0, which also ends in the default branch.
				if (response.getStatusLine().getStatusCode() == 200) {
					opcionDevuelta = 1;
				} else {
					opcionDevuelta = 3;
				}

			} catch (IOException e) {
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// The dialog is dismissed before the result is parsed, so it closes whether the check
			// succeeded or failed.
			pDialogSending.dismiss();

			// all turns false when a product is out of stock or its quantity had to shrink; info
			// turns false when a price changed. Either one stops checkout and shows the change
			// dialog.
			boolean all = true;
			boolean info = true;
			int productosEnStock = 0;
			int productosSinStock = 0;
			String anadido="";
			String anadidoStock="";

			switch (opcionDevuelta) {
			case 1:
				anadido = getString(R.string.the_following_products_modified);
				anadidoStock = getString(R.string.the_following_products_no_stock);
				try {
					JSONObject jsonObject = new JSONObject(result);

					// Reads the "stocks" array of {id, quantity, price} entries.
					JSONArray array = jsonObject.optJSONArray("stocks");

					if(array.length() != 0){

						for(int i=0;i<array.length();i++){
							JSONObject json = array.getJSONObject(i);
							for (int j = 0; j < mListaProductos.size(); j++) {
								ProductoComprado producto = mListaProductos.get(j);
								// Products with a getmIdPrestashop value are matched on
								// "mId-mIdPrestashop", the same composite id that was sent; the
								// others are matched on mId alone.
								if(!producto.getmIdPrestashop().equals("")) {
									String id = String.valueOf(producto.getmId() + "-" + producto.getmIdPrestashop());

									if (id.equals(json.getString("id"))) {
										producto.setContext(getActivity());
										// A quantity below 1 means out of stock: the product is
										// listed in the no-stock text, deleted from storage and
										// removed from the list. The break then leaves the inner
										// loop right after the removal.
										if (Integer.valueOf(json.getString("quantity")) < 1) {
											productosSinStock++;
											anadidoStock = anadidoStock + "\n- " + producto.getmNombre();
											producto.setContext(AppGlobals.context());
											producto.setQuantity(Integer.valueOf(json.getString("quantity")));
											producto.deletePS(producto.getmId(), producto.getmIdPrestashop());
											mListaProductos.remove(producto);
											all = false;
											break;
										} else {
											productosEnStock++;

											// In stock: both the normal and the offer price are
											// set to the server price, so the offer price no
											// longer differs from the normal one.
											float precioProducto = producto.getmPrecio();
											float precioOfertaProducto = producto.getmPrecioOferta();

											// EL PRECIO HA CAMBIADO
											if (precioProducto != Float.parseFloat(json.getString("price"))) {
												anadido = anadido + "\n- " + producto.getmNombre() + " " + getString(R.string.change_price);
												info = false;
											}

											producto.setmPrecio(Float.parseFloat(json.getString("price")));
											producto.setmPrecioOferta(Float.parseFloat(json.getString("price")));

											// If the cart wants more than the server has, the
											// quantity is lowered to the available stock. Cart 5
											// with stock 3 becomes 3, and "and_stock_available" is
											// appended, or "and_stock" if the name was already
											// listed for a price change.
											int cantidadAntigua = producto.getQuantity();
											producto.setmStock(Integer.valueOf(json.getString("quantity")));

											if (cantidadAntigua > Integer.valueOf(json.getString("quantity"))) {
												producto.setQuantity(Integer.valueOf(json.getString("quantity")));
												if (producto.getQuantity() != 0) {
													if (anadido.contains(producto.getmNombre())) {
														anadido = anadido + getString(R.string.and_stock);
													} else {
														anadido = anadido + "\n- " + producto.getmNombre() + " " + getString(R.string.and_stock_available);
													}
												}

												all = false;
											}

											String id2 = producto.getmId();
											String link2 = producto.getmIdPrestashop();
											// Persists the corrected price, stock and quantity
											// under the product's two ids.
											producto.updatePs(id2, link2);
											break;
										}
									}
								}else {
									// Same handling as above for products without a
									// getmIdPrestashop value, matched on mId alone.
									if (producto.getmId().equals(json.getString("id"))) {
										producto.setContext(getActivity());
										if (Integer.valueOf(json.getString("quantity")) < 1) {
											productosSinStock++;
											anadidoStock = anadidoStock + "\n- " + producto.getmNombre();
											producto.setContext(AppGlobals.context());
											producto.setQuantity(Integer.valueOf(json.getString("quantity")));
											producto.deletePS(producto.getmId(), producto.getmIdPrestashop());
											mListaProductos.remove(producto);
											all = false;
											break;
										} else {
											productosEnStock++;

											float precioProducto = producto.getmPrecio();
											float precioOfertaProducto = producto.getmPrecioOferta();

											// EL PRECIO HA CAMBIADO
											if (precioProducto != Float.parseFloat(json.getString("price"))) {
												anadido = anadido + "\n- " + producto.getmNombre() + " " + getString(R.string.change_price);
												info = false;
											}

											producto.setmPrecio(Float.parseFloat(json.getString("price")));
											producto.setmPrecioOferta(Float.parseFloat(json.getString("price")));

											int cantidadAntigua = producto.getQuantity();
											producto.setmStock(Integer.valueOf(json.getString("quantity")));

											if (cantidadAntigua > Integer.valueOf(json.getString("quantity"))) {
												producto.setQuantity(Integer.valueOf(json.getString("quantity")));
												if (producto.getQuantity() != 0) {
													if (anadido.contains(producto.getmNombre())) {
														anadido = anadido + getString(R.string.and_stock);
													} else {
														anadido = anadido + "\n- " + producto.getmNombre() + " " + getString(R.string.and_stock_available);
													}
												}
												all = false;
											}

											String id2 = producto.getmId();
											String link2 = producto.getmIdPrestashop();
											producto.updatePs(id2, link2);
											break;
										}
									}
								}
							}
						}
					}

					// Mostramos aviso incluso si el producto se mantiene, entonces modificado y sin stock al mismo tiempo
					if (!all || !info) {
						// A change cancels any checkout in progress. onResume reloads the
						// corrected rows and runs this check again, this time with paying false.
						paying = false;
						if(!vengo.equals("compra")) {
							Intent i = new Intent(getActivity(), ChangeStockProductsDialogTablet.class);

							// Each message goes into the dialog intent only when its list is
							// non-empty, so the dialog shows just the sections that apply.
							if (productosEnStock != 0) {
								i.putExtra("message", anadido);
							}
							if (productosSinStock != 0) {
								i.putExtra("messageNoStock", anadidoStock);
							}
							startActivity(i);
						}
						onResume();
					} else {
						// Nothing changed and the user pressed pay: the next step is the tax
						// request.
						if(paying) {
							// Tax parameters are country id, ZIP and, for each product, id_pN,
							// quantity_pN and price_pN with N counted from 1. The ids use the same
							// composite form as the stock request.
							HashMap<String, String> mValuesCalcularImpuestos = new HashMap<String, String>();
							// Parámetros para el cálculo de impuestos
							mValuesCalcularImpuestos.put("country", selectedCountryId);
							mValuesCalcularImpuestos.put("zip", mEditZIP.getText().toString());
							for( int k=0; k < mListaProductos.size(); k++){
								ProductoComprado producto = mListaProductos.get(k);
								String keyimg = null;
								String valores = null;
								if(!producto.getmIdPrestashop().equals("")) {
									keyimg = "id_p" + (k + 1);
									valores = String.valueOf(producto.getmId() + "-" + producto.getmIdPrestashop());
								}else{
									keyimg = "id_p" + (k + 1);
									valores = String.valueOf(producto.getmId());
								}
								mValuesCalcularImpuestos.put(keyimg, valores);
								keyimg = "quantity_p" + (k + 1);
								valores = String.valueOf(producto.getQuantity());
								mValuesCalcularImpuestos.put(keyimg, valores);
								keyimg = "price_p" + (k + 1);
								valores = String.valueOf(producto.getmPrecio());
								mValuesCalcularImpuestos.put(keyimg, valores);
							}
							// Revisamos primero que el contexto exista
							if (getActivity() != null) {
								// A new tax dialog is created for each request; GetTaxesPS
								// dismisses it in onPostExecute.
								pDialogTaxes = new ProgressDialog(getActivity(), ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
								pDialogTaxes.setMessage(getString(R.string.applying_taxes));
								pDialogTaxes.setCancelable(false);
								pDialogTaxes.show();
								GetTaxesPS getTaxes = new GetTaxesPS();
								getTaxes.setmValues(mValuesCalcularImpuestos);
								getTaxes.execute("https://api.shop.example/api/shopps/taxes");
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default:
				// A failed stock request also cancels checkout, so the user has to press pay
				// again.
				paying = false;
			}
		}

		public boolean isShowProgressDialog() {
			return showProgressDialog;
		}

		public void setShowProgressDialog(boolean showProgressDialog) {
			this.showProgressDialog = showProgressDialog;
		}

		public HashMap<String, String> getmValues() {
			return mValues;
		}

		public void setmValues(HashMap<String, String> mValues) {
			this.mValues = mValues;
		}

	}

	//***************************************************************************************************************

	class GetTaxesPS extends AsyncTask<String, String, String> {

		/**
		 * This task uses the fragment-level opcionDevuelta, so its status is shared with the other
		 * tasks that read that field.
		 */
		private boolean showProgressDialog = false;
		/**
		 * Tax parameters come from the caller, and idAdvertiser is added in front of them in
		 * doInBackground.
		 */
		HashMap<String, String> mValues = new HashMap<String, String>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... arg0) {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(arg0[0]);
			String result = "";

			httppost.setHeader("X-API-KEY",x_api_key);

			try {
				// Add your data
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				//Añadido ID Advertiser
				nameValuePairs.add(new BasicNameValuePair("idAdvertiser", String.valueOf(AppConfigUtils.getConfiguration(getActivity()).idAdvertiser)));
				for (Map.Entry<String, String> entry : getmValues().entrySet())
				{
					String key = entry.getKey();
					String value = entry.getValue();
					nameValuePairs.add(new BasicNameValuePair(key, value));
				}

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

				// Execute HTTP Post Request
				HttpResponse response = httpClient.execute(httppost);
				result = EntityUtils.toString(response.getEntity());
				// A 200 status sets the status to 1 and any other status sets it to 3. An
				// IOException changes nothing, so the branch taken depends on the last value
				// written.
				if (response.getStatusLine().getStatusCode() == 200) {
					opcionDevuelta = 1;
				} else {
					opcionDevuelta = 3;
				}

			} catch (IOException e) {
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Dismisses the dialog shown by whichever stock task started this request.
			pDialogTaxes.dismiss();

			switch (opcionDevuelta) {
				case 1:
					try {
						JSONObject jObject = new JSONObject(result);
						// "taxes" and "valid" are required keys. If either is missing, the
						// JSONException is printed and the flow stops with no shipping step.
						String taxes = jObject.getString("taxes");
						tasasPs = Float.valueOf(taxes);
						boolean valid = jObject.getBoolean("valid");
						// valid true means the server accepted the cart prices, so the flow moves
						// on to the carrier (shipping) request.
						if(valid){
							HashMap<String, String> mValues = new HashMap<String, String>();

							// pDialogShipping was built in onCreateView; GetCarriersPS dismisses
							// it when its request returns.
							pDialogShipping.setMessage(getString(R.string.applying_shipping));
							pDialogShipping.setCancelable(false);
							pDialogShipping.show();

							if(!idUserDevice.equals("")){
								mValues.put("idUserDevice", idUserDevice);
							}

							// Parámetros para el cálculo de gastos de envío
							if(!methodConts.equals("ret")) {
								mValues.put("address", direccion);
								mValues.put("city", ciudad);
								mValues.put("zip", cp);
								if(Consts.PS_CONFIG || Consts.WOO_CONFIG){
									mValues.put("country", selectedCountryId);
									mValues.put("state", mEditState.getVisibility() == View.VISIBLE?mEditState.getText().toString().trim():selectedStateId);
								}
							}
							// Parámetros de usuario
							mValues.put("firstname", nombre);
							mValues.put("lastname", apellidos);
							mValues.put("email", email);
							mValues.put("phone", telefono);
							mValues.put("dni", dni);

							// Unlike the stock and tax requests, the carrier request sends plain
							// mId values for id_pN, with no composite id.
							mValues.put("order_size", String.valueOf(mListaProductos.size()));

							for (int i = 0; i < mListaProductos.size(); i++) {
								String keyimg = "id_p" + String.valueOf(i+1);
								String valores = "";
								valores = String.valueOf(mListaProductos.get(i).getmId());
								mValues.put(keyimg, valores);

								keyimg = "quantity_p" + String.valueOf(i+1);
								valores = "";
								valores = String.valueOf(mListaProductos.get(i).getQuantity());
								mValues.put(keyimg, valores);

							}

							// Compra desde Android
							mValues.put("referral", "Android");

							GetCarriersPS getShipCost =  new GetCarriersPS();
							getShipCost.setmValues(mValues);
							getShipCost.execute("https://api.shop.example/api/shopps/carriers");

						}else{
							// valid false: the server sends current prices in "products", and each
							// matching cart row is updated and stored before the cart is reloaded.
							JSONArray products = jObject.getJSONArray("products");
							for(int i=0;i < products.length();i++){
								JSONObject json = products.getJSONObject(i);
								String id = json.getString("id"); // Id del producto
								String cost = json.getString("price"); // Precio del producto
								for (int j = 0; j < mListaProductos.size(); j++) {
									ProductoComprado producto = mListaProductos.get(j);

									String id2 = null;
									String link2 = null;
									if(!producto.getmIdPrestashop().equals("")) {
										// For composite ids, the part after the first '-' is
										// compared with getmIdPrestashop. "12-34" matches a
										// product whose getmIdPrestashop is "34".
										String otroId = id.substring(id.indexOf("-") + 1, id.length());
										if (!producto.getmIdPrestashop().equals(otroId)) {
											continue;
										}
										producto.setmPrecio(Float.parseFloat(cost));
										producto.setmPrecioOferta(Float.parseFloat(cost));
										producto.setContext(AppGlobals.mContext);
										id2 = producto.getmId();
										link2 = producto.getmIdPrestashop();
										producto.updatePs(id2, link2);
										break;
									}else{
										if(!producto.getmId().equals(id)){
											continue;
										}
										producto.setmPrecio(Float.parseFloat(cost));
										producto.setmPrecioOferta(Float.parseFloat(cost));
										producto.setContext(AppGlobals.mContext);
										id2 = producto.getmId();
										link2 = producto.getmIdPrestashop();
										producto.updatePs(id2, link2);
										break;
									}
								}

							}
							// After the toast, onResume rebuilds the rows with the new prices and
							// starts a fresh stock check. paying was not cleared here, so that
							// check can continue into taxes again.
							Toast.makeText(getActivity(),R.string.el_precio_de_algunos_productos_ha_cambiado_por_favor_revise_su_carrito_,Toast.LENGTH_SHORT).show();
							onResume();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					break;
				// A non-200 tax answer only shows a toast; it leaves paying as it was.
				case 3:
					Toast.makeText(getActivity(),R.string.cant_taxing,Toast.LENGTH_SHORT).show();

					break;
			}
		}

		public boolean isShowProgressDialog() {
			return showProgressDialog;
		}

		public void setShowProgressDialog(boolean showProgressDialog) {
			this.showProgressDialog = showProgressDialog;
		}

		public HashMap<String, String> getmValues() {
			return mValues;
		}

		public void setmValues(HashMap<String, String> mValues) {
			this.mValues = mValues;
		}

	}

	//***************************************************************************************************************

	class GetCarriersPS extends AsyncTask<String, String, String> {

		private boolean showProgressDialog = false;
		/**
		 * Its own status field. It stays 0 on an IOException, and then no branch runs, so
		 * pDialogShipping closes without anything further happening.
		 */
		private int opcionDevuelta = 0;
		HashMap<String, String> mValues = new HashMap<String, String>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();		
		}

		@Override
		protected String doInBackground(String... arg0) {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(arg0[0]);
			String result = "";

			httppost.setHeader("X-API-KEY",x_api_key);

			try {
				// Add your data
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				//Añadido ID Advertiser
				nameValuePairs.add(new BasicNameValuePair("idAdvertiser", String.valueOf(AppConfigUtils.getConfiguration(getActivity()).idAdvertiser)));
				for (Map.Entry<String, String> entry : getmValues().entrySet())
				{
					String key = entry.getKey();
					String value = entry.getValue();
					nameValuePairs.add(new BasicNameValuePair(key, value));
				}


				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

				// Execute HTTP Post Request
				HttpResponse response = httpClient.execute(httppost);
				result = EntityUtils.toString(response.getEntity());

				if (response.getStatusLine().getStatusCode() == 200) {
					opcionDevuelta = 1;
				} else {
					opcionDevuelta = 3;
				}

			} catch (IOException e) {
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);		

			pDialogShipping.dismiss();

			// Only a 200 answer is handled; any other status closes the progress dialog without a
			// message.
			switch (opcionDevuelta) {
				case 1:				
					if(result!=null){
						// The response body is a bare number giving the shipping cost in the shop
						// currency.
						gastosEnvioPs = Float.valueOf(result);

						String phrase  = "";
						String order = "";
						Float totalf = 0.00f;
						// FINAL ORDER INFO
						String infoOrder =  mTextTotalCarrito.getText().toString().replace(mPreferences.getString("SHIP_COIN", ""), "");
						// The grouping separator is removed only when the text contains '.'.
						// "1.234,50" with '.' grouping and ',' decimals becomes "1234,50" and then
						// "1234.50", while "12,50" skips the removal and becomes "12.50".
						if(infoOrder.contains(".")){
							order = infoOrder.replace(String.valueOf(simbolos.getGroupingSeparator()), "");
						}else{
							order = infoOrder;
						}
						order = order.replace(simbolos.getDecimalSeparator(), '.');
						Float noShipTax = Float.parseFloat(order);

						// TOTAL INFO
						totalf = noShipTax + gastosEnvioPs + tasasPs;
						// HTML summary. Each amount is set in the app's main color and is
						// formatted to two decimals followed by the currency symbol.
						phrase = getString(R.string.tasas_impuestos_resumee) + "<font color=\"" + AppConfigUtils.getConfiguration(getActivity()).mainColorHEX + "\">" + formatter.format(tasasPs)+ mPreferences.getString("SHIP_COIN", "")+ "</font>" +
								"<br>" + getString(R.string.gastos_envio_resumee) + "<font color=\"" + AppConfigUtils.getConfiguration(getActivity()).mainColorHEX + "\">" + formatter.format(gastosEnvioPs)+ mPreferences.getString("SHIP_COIN", "")+ "</font>"
								+ "<br>" + getString(R.string.subtotal_resumee) + "<font color=\"" + AppConfigUtils.getConfiguration(getActivity()).mainColorHEX + "\">" + formatter.format(noShipTax) + mPreferences.getString("SHIP_COIN", "")+ "</font>"
								+ "<br><br>" + getString(R.string.total_resumee) + "<font color=\"" + AppConfigUtils.getConfiguration(getActivity()).mainColorHEX + "\">" + formatter.format(totalf) + mPreferences.getString("SHIP_COIN", "")+ "</font><br>" + getString(R.string.wish_complete_payment);

						AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
						dialog.setTitle(getString(R.string.resumee));
						dialog.setMessage(Html.fromHtml(phrase));
						dialog.setPositiveButton(com.google.android.gms.gcm.R.string.accept, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Accepting the summary builds the PayPal payment from the same
								// tasasPs and gastosEnvioPs values shown in it. The result arrives
								// in onActivityResult under REQUEST_CODE_PAYMENT.
								flagResumeAfterPay = false;
								PayPalPayment thingToBuy = getStuffToBuy(PayPalPayment.PAYMENT_INTENT_SALE);
								Intent intent = new Intent(getActivity(), PaymentActivity.class);
								intent.putExtra(PaymentActivity.EXTRA_PAYMENT, thingToBuy);
								// Marca que se viene de la compra para no mostrar de nuevo el aviso de stock
								vengo = "compra";
								startActivityForResult(intent, REQUEST_CODE_PAYMENT);
							}
						});
						// Cancelling only closes the dialog. paying stays true, so a later stock
						// check that finds no changes continues into taxes again.
						dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						dialog.show();
					}

					break;

			}
		}

		public boolean isShowProgressDialog() {
			return showProgressDialog;
		}

		public void setShowProgressDialog(boolean showProgressDialog) {
			this.showProgressDialog = showProgressDialog;
		}

		public HashMap<String, String> getmValues() {
			return mValues;
		}

		public void setmValues(HashMap<String, String> mValues) {
			this.mValues = mValues;
		}

	}

	/*********************************************************************************************************/
	/*********************************** ASYNCTASK CONEX: SENDING DATA ***************************************/
  	/*********************************************************************************************************/
    
	public class UserSendInfoAfterBuyTask extends AsyncTask<String, String, String> {

	    	/**
	    	 * Set by every caller before execute. onPreExecute shows the progress dialog only when
	    	 * the flag is set, and onPostExecute dismisses it.
	    	 */
	    	private boolean showProgressDialog = false;
	    	/**
	    	 * Own status field: 1 for HTTP 200, 2 for any other status, 3 when the request throws.
	    	 */
	    	private int opcionDevuelta = 0;
	    	
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The message text is a fixed Spanish literal, not a string resource.
				if (showProgressDialog) {
					progress = new ProgressDialog(getActivity());
					progress.setTitle(R.string.procesando_pedido);
					progress.setMessage("Enviando información");
					progress.setCancelable(false);
					progress.show();
				}
			}

			@Override
			protected String doInBackground(String... arg0) {
				HttpClient httpClient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(arg0[0]);
                String result = "";
                
                // Builds the whole order form here from the shared buyer fields set by
                // checkDataSend, not from a map passed in by the caller.
                httppost.addHeader("X-API-KEY",x_api_key);

                try {
                        //Add your data
                	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

					//Añadido ID Advertiser
					nameValuePairs.add(new BasicNameValuePair("idAdvertiser", String.valueOf(AppConfigUtils.getConfiguration(getActivity()).idAdvertiser)));
                	// The device user id goes with the order only when the user is registered.
                	if(!idUserDevice.equals("")){
                		nameValuePairs.add(new BasicNameValuePair("idUserDevice", idUserDevice));
                	}
					// "ret" orders carry no address. All other methods always send zip.
					if(!methodConts.equals("ret")) {
						nameValuePairs.add(new BasicNameValuePair("zip", cp));
						// Under PS_CONFIG, "address" joins street and city as "street - city",
						// "country" is the picked id, and "city" carries the state, either typed
						// or picked. Other configs send the city, address and country as typed.
						if(Consts.PS_CONFIG){
							nameValuePairs.add(new BasicNameValuePair("address", direccion+" - "+ ciudad));
							nameValuePairs.add(new BasicNameValuePair("country", selectedCountryId));
							// Uses the text shown on textState, which is the picked state's name
							// rather than its id.
							nameValuePairs.add(mEditState.getVisibility() == View.VISIBLE?new BasicNameValuePair("city", mEditState.getText().toString().trim()):new BasicNameValuePair("city", textState.getText().toString().trim()));
						}else{
							nameValuePairs.add(new BasicNameValuePair("city", ciudad));
							nameValuePairs.add(new BasicNameValuePair("address", direccion));
							nameValuePairs.add(new BasicNameValuePair("country", pais));
						}
					}
                	// Only PayPal-paid methods carry the transaction id; "cod" and "ret" orders
                	// are sent without one.
                	if(methodConts.equals("free") || methodConts.equals("flat")){
                		nameValuePairs.add(new BasicNameValuePair("paypal", paypalTrans));
                	}
					nameValuePairs.add(new BasicNameValuePair("firstname",nombre));
					nameValuePairs.add(new BasicNameValuePair("lastname",apellidos));
					nameValuePairs.add(new BasicNameValuePair("email",email));
					nameValuePairs.add(new BasicNameValuePair("phone", telefono));
					nameValuePairs.add(new BasicNameValuePair("dni", dni));
					
                	// order_size tells the server how many id_pN/quantity_pN pairs follow,
                	// numbered from 1 up to that size.
                	nameValuePairs.add(new BasicNameValuePair("order_size",String.valueOf(mListaProductos.size())));

					for (int i = 0; i < mListaProductos.size(); i++) {
						String keyimg = "id_p"+String.valueOf(i+1);
						String valores = "";
						// PS products with a getmIdPrestashop value are sent as
						// "mId-mIdPrestashop", matching the ids used by the stock check.
						if(Consts.PS_CONFIG) {
							if (!mListaProductos.get(i).getmIdPrestashop().equals("")) {
								valores = mListaProductos.get(i).getmId() + "-" + mListaProductos.get(i).getmIdPrestashop();
								nameValuePairs.add(new BasicNameValuePair(keyimg, valores));
							} else {
								valores = String.valueOf(mListaProductos.get(i).getmId());
								nameValuePairs.add(new BasicNameValuePair(keyimg, valores));
							}
						}else{
							valores = String.valueOf(mListaProductos.get(i).getmId());
							nameValuePairs.add(new BasicNameValuePair(keyimg, valores));
						}


                		keyimg = "quantity_p"+String.valueOf(i+1);
                		valores = "";
                		valores = String.valueOf(mListaProductos.get(i).getQuantity());
                		nameValuePairs.add(new BasicNameValuePair(keyimg, valores));
                	}
                	                	
                	// Compra desde Android     	
					nameValuePairs.add(new BasicNameValuePair("referral", "Android"));

                	//Encode the data
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
                    //Execute HTTP Post Request
                    HttpResponse response = httpClient.execute(httppost);
                    result = EntityUtils.toString(response.getEntity());
                    if(response.getStatusLine().getStatusCode()==RESPONSE_OK){
                    	opcionDevuelta = 1;
                    }else{
                    	opcionDevuelta = 2;
                    }

                } catch (IOException e) {
                	// A network or encoding failure shows the internal-error toast in
                	// onPostExecute.
                	opcionDevuelta = 3;
                }
                return result;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);	
				
				// Dismissed unconditionally, so the task relies on showProgressDialog having been
				// set to true before execute.
				progress.dismiss();
				Intent i;
				switch (opcionDevuelta) {
				case 1:	
					// WOO answers with JSON and only its "order" field is passed on; a parse
					// failure passes an empty order.
					if(Consts.WOO_CONFIG){
						try {
							JSONObject json = new JSONObject(result);
							result = json.getString("order");
						} catch (JSONException e) {
							e.printStackTrace();
							result = "";
						}
					}
					// Actualizo mis datos en local
					SharedPreferences.Editor ed = mPreferences.edit();
					ed.putString("telefono", telefono);
					ed.putString("dni", dni);
					ed.putString("ciudad", ciudad);
					ed.putString("direcion", direccion);
					ed.putString("cp", cp);
					ed.putString("pais", pais);
					// SharedPreferencesCompat.apply commits the edit without blocking the UI
					// thread.
					SharedPreferencesCompat.apply(ed);
					i = new Intent(getActivity(), OrderOkTabletDialog.class);
					// The confirmation dialog gets the raw response body, or the WOO order field,
					// under "Pedido".
					i.putExtra("Pedido", result);
					startActivity(i);
					
					
					break;
				// The server answered with a status other than 200, so no local data is saved.
				case 2:
					Toast.makeText(getActivity(), R.string.ha_sido_imposible_enviar_los_datos, Toast.LENGTH_SHORT).show();
					break;						
				case 3:
					Toast.makeText(getActivity(), R.string.error_interno, Toast.LENGTH_SHORT).show();

					break;
				}
			}

			public void setShowProgressDialog(boolean showProgressDialog) {
				this.showProgressDialog = showProgressDialog;
			}

			public boolean isShowProgressDialog() {
				return this.showProgressDialog;
			}
  }

	/*********************************************************************************************************/
  	/*********************************** ASYNCTASK CONEX: STOCK PRODUCTO *************************************/
  	/*********************************************************************************************************/
  	
  	class GetActualStockProducto extends AsyncTask<String, String, String> {

		/**
		 * Callers must call setProducto and setChildCarrito before execute; onPostExecute reads
		 * both without null checks.
		 */
		private boolean showProgressDialog = false;
		private ProductoComprado producto;
		private View childCarrito;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
		}

		@Override
		protected String doInBackground(String... arg0) {
			HttpClient httpClient = new DefaultHttpClient();
            // Plain GET; the URL alone names the product, and the response body is its stock as a
            // bare integer.
            HttpGet httpget = new HttpGet(arg0[0]);
            httpget.setHeader("X-API-KEY",x_api_key);

            try {
            	HttpResponse response = httpClient.execute(httpget);
                StatusLine statusLine = response.getStatusLine();
                // Writes the fragment-level opcionDevuelta, shared with the other tasks that read
                // that field.
                if(statusLine.getStatusCode() == HttpStatus.SC_OK) {
                	opcionDevuelta = 1;
                	ByteArrayOutputStream out = new ByteArrayOutputStream();
                    response.getEntity().writeTo(out);
                    out.close();
                    // The whole body is buffered in memory and returned as text.
                    return out.toString();
                } 
                else{
                	//Closes the connection.
                	opcionDevuelta = 2;
                    // On a non-200 answer the body stream is closed and the IOException thrown
                    // next is caught just below. doInBackground then returns null and
                    // onPostExecute shows the no-refresh toast.
                    response.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }
            } catch (IOException e) {
            }
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);	
			switch (opcionDevuelta) {
				case 1:				
					// The quantity label in the row view set with setChildCarrito.
					TextView cantidad = (TextView) getChildCarrito().findViewById(R.id.textNumeroCantidad);
					int stock = Integer.valueOf(result);
					int cantidadEntrada = producto.getQuantity();
					// Actualizamos stock del producto y si no lo puede sostener, sacamos cuanto tenemos
					producto.setContext(getActivity());
					producto.setmStock(stock);
					// If the stored quantity exceeds the stock, it is cut to the stock and the row
					// label follows. For example, 4 in the cart with 2 in stock shows 2.
					if (cantidadEntrada > stock) {
						producto.setQuantity(stock);
						cantidad.setText(String.valueOf(stock));
						// The single-product stock dialog gets name, stock and image URL, unless a
						// purchase is under way.
						if(!vengo.equals("compra")) {
							Intent i = new Intent(getActivity(), ChangeStockProductsDialogTablet.class);
							i.putExtra("Nombre", producto.getmNombre());
							i.putExtra("Stock", String.valueOf(stock));
							i.putExtra("Imagen", "https://api.shop.example/" + producto.getLink_img());
							startActivity(i);
						}
					}
					// The row is saved first and then deleted if its quantity has reached 0.
					producto.update();
					// Si se eliminó el producto hay que notificar cambios en el carrito
					if (producto.getQuantity() == 0) {
						producto.delete();
					}

					// The badge is refreshed from the activity's count, and an empty cart triggers
					// a reload so the empty-cart layout shows.
					numProductosCarrito = ((ShopTabletActivity) getActivity()).ObtenerProductosCarrito();
					mMenuCountChart.setText(String.valueOf(numProductosCarrito));

					if (numProductosCarrito == 0) {
						onResume();
					}
					
					break;
		
				case 2:
					Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_refresh_stock), Toast.LENGTH_SHORT).show();
				break;
			}
		}

		public boolean isShowProgressDialog() {
			return showProgressDialog;
		}

		public void setShowProgressDialog(boolean showProgressDialog) {
			this.showProgressDialog = showProgressDialog;
		}

		public ProductoComprado getProducto() {
			return producto;
		}

		public void setProducto(ProductoComprado producto) {
			this.producto = producto;
		}

		public View getChildCarrito() {
			return childCarrito;
		}

		public void setChildCarrito(View childCarrito) {
			this.childCarrito = childCarrito;
		}
		
	}
  	
  	/*********************************************************************************************************/
  	/*********************************** ASYNCTASK CONEX: STOCK PRODUCTO MG/PS *******************************/
  	/*********************************************************************************************************/
  	
  	class GetActualStockProductoMagentoPrestashop extends AsyncTask<String, String, String> {

		private boolean showProgressDialog = false;
		/**
		 * Own product field; the loop in onPostExecute declares a local with the same name, and
		 * that local is the one it uses.
		 */
		private ProductoCompradoBase producto;

		public ProductoCompradoBase getProducto() {
			return producto;
		}

		public void setProducto(ProductoCompradoBase producto) {
			this.producto = producto;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... arg0) {
			HttpClient httpClient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(arg0[0]);
            String result = "";
            
            httppost.setHeader("X-API-KEY",x_api_key);

			try {
			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			// Only PS_CONFIG adds parameters. Other configs post an empty form, and their response
			// is never parsed because onPostExecute only acts under PS_CONFIG.
			if(Consts.PS_CONFIG){
				//Añadido ID Advertiser
				nameValuePairs.add(new BasicNameValuePair("idAdvertiser", String.valueOf(AppConfigUtils.getConfiguration(getActivity()).idAdvertiser)));
				for( int i=0; i < mListaProductos.size(); i++){
					if(!mListaProductos.get(i).getmIdPrestashop().equals("")) {
						String keyimg = "id_p" + String.valueOf(i + 1);
						String valores = String.valueOf(mListaProductos.get(i).getmId()+"-"+mListaProductos.get(i).getmIdPrestashop());
						nameValuePairs.add(new BasicNameValuePair(keyimg, valores));
					}else{
						String keyimg = "id_p" + String.valueOf(i + 1);
						String valores = String.valueOf(mListaProductos.get(i).getmId());
						nameValuePairs.add(new BasicNameValuePair(keyimg, valores));
					}
				}
			}
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

                //Execute HTTP Post Request
                HttpResponse response = httpClient.execute(httppost);
                result = EntityUtils.toString(response.getEntity());
                if(response.getStatusLine().getStatusCode()==200){
                	opcionDevuelta = 1;
                }else{
                	opcionDevuelta = 3;
                }

            } catch (IOException e) {
            }

			return result;

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);	
			// Uses the fragment-level opcionDevuelta; only status 1 is handled.
			switch (opcionDevuelta) {
				case 1:
					if(Consts.PS_CONFIG){
						try {
							// The answer is a JSON array of the ids that are out of stock; an
							// empty array means every product is available.
							JSONArray array = new JSONArray(result);
							// Si hay productos de vuelta, es porque no están disponible en el stock obviamente
							if(array.length() != 0){
								// Each returned id is compared with every cart product's plain or
								// composite id, and every match is deleted from storage.
								for(int i=0;i<array.length();i++){
									String idenviar = array.getString(i);
									for (int j = 0; j < mListaProductos.size(); j++) {
										ProductoCompradoBase producto = mListaProductos.get(j);
										String id = "";
										String link = "";
										if(producto.getmIdPrestashop().equals("")){
											id = producto.getmId();
											if(!id.equals(idenviar)) {
												continue;
											}
											link = producto.getmIdPrestashop();
											producto.setContext(getActivity());
										}else{
											id = producto.getmId();
											link = producto.getmIdPrestashop();
											String idenviar2 = id+"-"+link;
											if(!idenviar2.equals(idenviar)) {
												continue;
											}
											producto.setContext(getActivity());
										}
										producto.deletePS(id, link);
									}
								}
								// After removing sold-out products, a toast and onResume reload
								// the cart and restart the stock check.
								Toast.makeText(getActivity(), R.string.uno_o_varios_de_sus_productos_est_n_agotados_disculpe_las_molestias, Toast.LENGTH_SHORT).show();
								onResume();
							}else {
								// Nothing is sold out, so taxes are requested. Unlike
								// CheckProductsPS, this request sends plain mId values and no
								// price_pN.
								HashMap<String, String> mValuesCalcularImpuestos = new HashMap<String, String>();
								// Parámetros para el cálculo de impuestos
								mValuesCalcularImpuestos.put("country", selectedCountryId);
								mValuesCalcularImpuestos.put("zip", mEditZIP.getText().toString());
								for( int k=0; k < mListaProductos.size(); k++){
									ProductoComprado producto = mListaProductos.get(k);
									String keyimg = "id_p"+String.valueOf(k+1);
									String valores = String.valueOf(producto.getmId());
									mValuesCalcularImpuestos.put(keyimg, valores);
									keyimg = "quantity_p"+String.valueOf(k+1);
									valores = String.valueOf(producto.getQuantity());
									mValuesCalcularImpuestos.put(keyimg, valores);
								}
								// Revisamos primero que el contexto exista
								if (getActivity() != null) {
									pDialogTaxes = new ProgressDialog(getActivity(), ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
									pDialogTaxes.setMessage(getString(R.string.applying_taxes));
									pDialogTaxes.setCancelable(false);
									pDialogTaxes.show();
									GetTaxesPS getTaxes = new GetTaxesPS();
									getTaxes.setmValues(mValuesCalcularImpuestos);
									getTaxes.execute("https://api.shop.example/api/shopps/taxes");
								}
							}
							
						} catch (JSONException e) {
							e.printStackTrace();
						}	
					}
					
					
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

	/*********************************************************************************************************/
  	/*********************************** ASYNCTASK CHECK PRODUCT *********************************************/
  	/*********************************************************************************************************/

	class CheckProducts extends AsyncTask<String, String, String> {
		
		/**
		 * Own status field, 0 on an IOException, which sends onPostExecute to the default branch
		 * and clears paying.
		 */
		private int opcionDevuelta = 0;
		private boolean showProgressDialog = false;
		/**
		 * Filled by the caller with order_size and id_pN (plain mId values); the response lists
		 * each product still sold with its id, stock, price and salePrice.
		 */
		HashMap<String, String> mValues = new HashMap<String, String>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... arg0) {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(arg0[0]);
			String result = "";

			httppost.setHeader("X-API-KEY",x_api_key);

			try {
				// Add your data
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				for (Map.Entry<String, String> entry : getmValues().entrySet())
				{
					String key = entry.getKey();
					String value = entry.getValue();
					nameValuePairs.add(new BasicNameValuePair(key, value));
				}

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

				// Execute HTTP Post Request
				HttpResponse response = httpClient.execute(httppost);
				result = EntityUtils.toString(response.getEntity());

				if (response.getStatusLine().getStatusCode() == 200) {
					opcionDevuelta = 1;
				} else {
					opcionDevuelta = 3;
				}

			} catch (IOException e) {
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Closes the stock-check dialog shown by onResume or by the pay click.
			pDialogSending.dismiss();

			boolean all = true;
			boolean info = true;
			int productosEnStock = 0;
			int productosSinStock = 0;
			String anadido="";
			String anadidoStock="";

			switch (opcionDevuelta) {
			case 1:
				anadido = getString(R.string.the_following_products_modified);
				anadidoStock = getString(R.string.the_following_products_no_stock);
				try {
					JSONArray array = new JSONArray(result);

					// An empty answer means none of the products is sold any more; that case is
					// handled in the final else.
					if(array.length() != 0){
						// When the answer has fewer entries than the cart, every product whose mId
						// is missing from it is deleted and listed as out of stock. For example, a
						// cart of 3 with 2 ids returned deletes the one unmatched row.
						if (array.length() != mListaProductos.size()) {
							for (int j = 0; j < mListaProductos.size(); j++) {
								ProductoComprado producto = mListaProductos.get(j);
								int contado = 0;
								for (int i = 0; i < array.length(); i++) {
									JSONObject json = array.getJSONObject(i);
									if (json.getString("id").equals(producto.getmId())) {
										contado = 1;
										break;
									}
								}
								if (contado == 0) {
									productosSinStock++;
									all = false;
									producto.setContext(getActivity());
									producto.delete();
									anadidoStock = anadidoStock + "\n- " + producto.getmNombre();
								}
							}
						}
						// Each returned entry is matched to the cart row with the same mId.
						for(int i=0;i<array.length();i++){
							JSONObject json = array.getJSONObject(i);
							for (int j = 0; j < mListaProductos.size(); j++) {
								ProductoComprado producto = mListaProductos.get(j);
								if (!producto.getmId().equals(json.getString("id"))) {
									continue;
								}
								producto.setContext(getActivity());
								// Stock below 1: the product is listed as out of stock and its
								// quantity is set to the stock value, so a stock of 0 leads to the
								// delete further down.
								if (Integer.valueOf(json.getString("stock")) < 1) {
									productosSinStock++;
									anadidoStock = anadidoStock + "\n- " + producto.getmNombre();
									producto.setContext(AppGlobals.context());
									producto.setQuantity(Integer.valueOf(json.getString("stock")));
									all = false;
								} else {
									productosEnStock++;

									float precioProducto = producto.getmPrecio();
									float precioOfertaProducto = producto.getmPrecioOferta();

									// EL PRECIO HA CAMBIADO
									if (precioProducto != Float.parseFloat(json.getString("price")) || precioOfertaProducto != Float.parseFloat(json.getString("salePrice"))) {
										// Here a change in either the normal price or the offer
										// price counts, and both are replaced with the server
										// values.
										anadido = anadido + "\n- " + producto.getmNombre() + " " + getString(R.string.change_price);
										info = false;
									}

									producto.setmPrecio(Float.parseFloat(json.getString("price")));
									producto.setmPrecioOferta(Float.parseFloat(json.getString("salePrice")));

									int cantidadAntigua = producto.getQuantity();
									producto.setmStock(Integer.valueOf(json.getString("stock")));

									// The quantity is cut to the available stock, the same way as
									// in CheckProductsPS: cart 5 with stock 3 becomes 3.
									if (cantidadAntigua > Integer.valueOf(json.getString("stock"))) {
										producto.setQuantity(Integer.valueOf(json.getString("stock")));
										if (producto.getQuantity() != 0) {
											if (anadido.contains(producto.getmNombre())) {
												anadido = anadido + getString(R.string.and_stock);
											} else {
												anadido = anadido + "\n- " + producto.getmNombre() + " " + getString(R.string.and_stock_available);
											}
										}

										all = false;
									}
								}
								// Every matched row is saved, and rows whose quantity reached 0
								// are then removed.
								producto.update();
								if (producto.getQuantity() == 0) {
									producto.delete();
								}
								break;
							}
						}
						// Any change stops checkout and shows ChangeStockProductsDialog, the
						// non-tablet dialog, before onResume reloads the corrected rows.
						if (!all || !info) {
							paying = false;
							if(!vengo.equals("compra")) {
								Intent i = new Intent(getActivity(), ChangeStockProductsDialog.class);
	
								if (productosEnStock != 0) {
									i.putExtra("message", anadido);
								}
								if (productosSinStock != 0) {
									i.putExtra("messageNoStock", anadidoStock);
								}
								startActivity(i);
							}
							onResume();

						} else {
							// With no changes and a pay click pending, the order goes on. "cod"
							// and "ret" post the order directly; other methods need a PayPal
							// config.
							if(paying) {
								if (methodConts.equals("cod") || methodConts.equals("ret")) {
									// Guardo la información y lo muestro en otro diálogo
									UserSendInfoAfterBuyTask infoOrderSend = new UserSendInfoAfterBuyTask();
									infoOrderSend.setShowProgressDialog(true);
									infoOrderSend.execute("https://api.shop.example/api/shop/saveOrder/format/json/");
								} else {
									// config is null when no SHIP_PAYPAL id was stored, and then
									// only the works-in-progress toast appears.
									if (config != null) {
										// vengo is set to "compra" before PaymentActivity starts,
										// so the stock checks that follow the return skip the
										// change dialog.
										flagResumeAfterPay = false;
										PayPalPayment thingToBuy = getStuffToBuy(PayPalPayment.PAYMENT_INTENT_SALE);
										Intent intent = new Intent(getActivity(), PaymentActivity.class);
										intent.putExtra(PaymentActivity.EXTRA_PAYMENT, thingToBuy);
										// Marca que se viene de la compra para no mostrar de nuevo el aviso de stock
										vengo = "compra";
										startActivityForResult(intent, REQUEST_CODE_PAYMENT);
									} else {
										Toast.makeText(AppGlobals.mContext, getResources().getString(R.string.tienda_en_obras_disculpen_las_molestias), Toast.LENGTH_SHORT).show();
									}
								}
							}
						}
					}
					else{
						// Empty answer: every cart product is deleted and listed as out of stock,
						// and then the cart reloads.
						paying = false;
						for (int j = 0; j < mListaProductos.size(); j++) {
							ProductoComprado producto = mListaProductos.get(j);
							productosSinStock++;
							producto.setContext(getActivity());
							producto.delete();
							anadidoStock = anadidoStock + "\n- " + producto.getmNombre();
						}
						onResume();
						if(!vengo.equals("compra")) {
							Intent i = new Intent(getActivity(), ChangeStockProductsDialog.class);

							if (productosSinStock != 0) {
								i.putExtra("messageNoStock", anadidoStock);
							}
							startActivity(i);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default:
				paying = false;
			}
		}

		public boolean isShowProgressDialog() {
			return showProgressDialog;
		}

		public void setShowProgressDialog(boolean showProgressDialog) {
			this.showProgressDialog = showProgressDialog;
		}

		public HashMap<String, String> getmValues() {
			return mValues;
		}

		public void setmValues(HashMap<String, String> mValues) {
			this.mValues = mValues;
		}

	}
	
	/*********************************************************************************************************/
	/*************************************** ASYNCTASK CONEX: COUNTRIES PS *******************************/
  /*********************************************************************************************************/

	class GetCountries extends AsyncTask<String, String, String> {

		/**
		 * Uses the fragment-level opcionDevuelta; only status 1 fills the lists.
		 */
		private boolean showProgressDialog = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... arg0) {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(arg0[0]);
			String result = "";

			httppost.setHeader("X-API-KEY",x_api_key);

			try {
				// Add your data
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				// The only parameter is the advertiser id; the answer is the full country list
				// with nested states.
				nameValuePairs.add(new BasicNameValuePair("idAdvertiser", String.valueOf(AppConfigUtils.getConfiguration(getActivity()).idAdvertiser)));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
				// Execute HTTP Post Request
				HttpResponse response = httpClient.execute(httppost);
				result = EntityUtils.toString(response.getEntity());
				if (response.getStatusLine().getStatusCode() == 200) {
					opcionDevuelta = 1;
				} else {
					opcionDevuelta = 3;
				}

			} catch (IOException e) {
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			switch (opcionDevuelta) {
				case 1:
					try {
						JSONArray array = new JSONArray(result);
						// countries and countryNames are cleared together and refilled in the same
						// order, which keeps their indexes aligned for dialogCountries.
						countries.clear();
						countryNames.clear();
						for(int i=0;i<array.length();i++) {
							JSONObject json = array.getJSONObject(i);
							Country country = new Country();
							String  nombre = null;
							// The JSON keys depend on the shop config: PS and WOO send id, iso,
							// name and "states"; MG sends value, label and "regions".
							if(Consts.PS_CONFIG) {
								country.setId(json.getString("id"));
								country.setIso(json.getString("iso"));
								nombre = json.getString("name");
								country.setName(nombre);
							}else if(Consts.MG_CONFIG){
								country.setId(json.getString("value"));
								nombre =  json.getString("label");
								country.setName(nombre);
							} else if(Consts.WOO_CONFIG){
								country.setId(json.getString("id"));
								country.setIso(json.getString("iso"));
								nombre = json.getString("name");
								country.setName(nombre);
							}
							JSONArray subarray = null;
							if(Consts.PS_CONFIG) {
								subarray = json.getJSONArray("states");
							}else if(Consts.WOO_CONFIG){
								subarray = json.getJSONArray("states");
							}else if(Consts.MG_CONFIG){
								subarray = json.getJSONArray("regions");
							}
							// A country with an empty states array gets an empty list.
							// dialogCountries then shows the free-text state field instead of the
							// picker.
							ArrayList<State> strings = new ArrayList<State>();
							if(subarray.length() != 0) {
								for (int j = 0; j < subarray.length(); j++) {
									JSONObject subjson = subarray.getJSONObject(j);
									State state = new State();
									String nombreState = null;
									if (Consts.PS_CONFIG) {
										state.setId(subjson.getString("id"));
										nombreState = subjson.getString("name");
									}else if(Consts.WOO_CONFIG){
										state.setId(subjson.getString("id"));
										nombreState = subjson.getString("name");
									} else {
										state.setId(subjson.getString("value"));
										nombreState = subjson.getString("label");
									}
									state.setName(nombreState);
									strings.add(state);
								}
							}
							country.setmListStates(strings);
							countries.add(country);
							countryNames.add(country.getName());
							// Keyed by display name, so two countries with the same name leave
							// only the later one here.
							mHasCountries.put(country.getName(), country);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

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


	/*********************************************************************************************************/
  	/******************************************* INTERFAZ GRAFICA ********************************************/
  	/*********************************************************************************************************/
  	
  	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {

        // Inflated without a parent; the fragment manager attaches the returned view.
        View rootView = inflater.inflate(R.layout.carrito_fragment_tablet, null);
        
        // Fixes the shared formatter at exactly two decimals for all later amounts, so 5 prints as
        // "5.00".
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);
        // Both dialogs are built once here and reused. GetCarriersPS and the stock tasks only set
        // their message, show them and dismiss them.
        pDialogSending = new ProgressDialog(getActivity(),ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
        pDialogShipping = new ProgressDialog(getActivity(),ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
        
        mLayoutRootNode = (ViewGroup) rootView.findViewById(R.id.shop_home_menu_rootNode);

        // ANIMACIONES CONTADOR
        animationIn = AnimationUtils.loadAnimation(getActivity(), R.anim.top_to_mid);
        animationOut = AnimationUtils.loadAnimation(getActivity(), R.anim.mid_to_top);

        // Every shop setting below comes from the default shared preferences, which later steps
        // read through mPreferences.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		registrationFieldsAvailable = mPreferences.getBoolean("registration_fields_set", false);

		// Builds state drawables from the main and hover colors.
		AppConfigUtils.createStateDrawable(AppConfigUtils.createBorderedBackground(getActivity(), AppConfigUtils.getConfiguration(getActivity()).mainColorHEX, "#CCCCCC"),
				AppConfigUtils.createBorderedBackground(getActivity(), AppConfigUtils.getConfiguration(getActivity()).hoverColorHEX, "#CCCCCC"));
		AppConfigUtils.createStateDrawable(AppConfigUtils.createBorderedBackground(getActivity(), AppConfigUtils.getConfiguration(getActivity()).mainColorHEX, "#CCCCCC"),
				AppConfigUtils.createBorderedBackground(getActivity(), AppConfigUtils.getConfiguration(getActivity()).hoverColorHEX, "#CCCCCC"));

		btnPagar = (Button) rootView.findViewById(R.id.btnPay);
        btnPagar.setOnClickListener(this);
        // The pay button, the back button and other panels take the app's main color from the
        // configuration.
        btnPagar.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));
        
        btnVolverAlCarrito = (Button) rootView.findViewById(R.id.btnVolverAlCarrito);
        btnVolverAlCarrito.setOnClickListener(this);
		btnVolverAlCarrito.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));
        
        // These preferences drive the rest of the screen: the API key for requests, the device
        // user id for registration, and the shipping price, method, PayPal id and registration
        // rule.
        x_api_key = mPreferences.getString("X-API-KEY", "");
        idUserDevice = mPreferences.getString("id_device", "");
		gastosEnvioConsts = mPreferences.getString("SHIP_PRICE","");
		methodConts = mPreferences.getString("SHIP_METHOD", "");
		paypalId = mPreferences.getString("SHIP_PAYPAL", "");
		need_register = mPreferences.getString("NEED_REGISTER","");

		// "undefined" disables buying through the button label. Since onClick only acts on the
		// realizar_pago label, a click does nothing until a later branch replaces this text.
		if(methodConts.equals("undefined")){
			btnPagar.setText(R.string.tienda_en_obras_disculpen_las_molestias);
		}else{
			// Free shipping, store pickup or a missing price all mean no shipping charge; any
			// other SHIP_PRICE is parsed as a float.
			if(methodConts.equals("free") || methodConts.equals("ret") || gastosEnvioConsts.equals("undefined") || gastosEnvioConsts.equals("")){
				gastosEnvio = 0;
			}else{
				gastosEnvio = Float.parseFloat(gastosEnvioConsts);
			}
		}
		// Magento and WooCommerce orders pay the shop's shipping, as the cart's total shows it
		gastosEnvioMg = gastosEnvioWoo = gastosEnvio;

		// A PayPal configuration is built only when a client id is present. Later branches can
		// still replace the button label set here, because the last setText wins.
		if(paypalId.equals("undefined") || paypalId.equals("")){
			// Si no me ha llegado el id de paypal, no lo cargo y pongo en obras
			btnPagar.setText(R.string.tienda_en_obras_disculpen_las_molestias);
		}else{
        CONFIG_CLIENT_ID = paypalId;
        // Credit cards are accepted, and the merchant name is the app title from the
        // configuration.
        config = new PayPalConfiguration()
	            .environment(CONFIG_ENVIRONMENT)
	            .clientId(CONFIG_CLIENT_ID)
	            .acceptCreditCards(true)
	            .merchantName(AppConfigUtils.getConfiguration(getActivity()).title)
	            .merchantPrivacyPolicyUri(Uri.parse("https://www.paypal.com/webapps/mpp/ua/privacy-full"))
	            .merchantUserAgreementUri(Uri.parse("https://www.paypal.com/webapps/mpp/ua/useragreement-full"));
	    // The PayPal service is started with this configuration here and stopped in onDestroy.
	    Intent intent = new Intent(getActivity(), PayPalService.class);
	    intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
	    getActivity().startService(intent);
        }
        setupImageWorker();
      
        // The badge and the menu cart view belong to the activity layout, not to this fragment's
        // view.
        mMenuCountChart = (TextView) getActivity().findViewById(R.id.shop_home_bar_chart_count);

		imageCarrito = (TextView) rootView.findViewById(R.id.imageCarrito);
        imageCarrito.setTypeface(AppConfigUtils.getCategoriesFont(getActivity()));
		imageCarrito.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));

		layTotal = (RelativeLayout) rootView.findViewById(R.id.layTotal);
		layTotal.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));
		
        layoutCarrito = (LinearLayout) rootView.findViewById(R.id.layoutCarrito);

		layoutDetallesCompra = (LinearLayout) rootView.findViewById(R.id.resumenCompra);
		layoutNoCarrito =  (LinearLayout) rootView.findViewById(R.id.noCarrito);
		layoutEnvio = (LinearLayout) rootView.findViewById(R.id.layoutEnvio);
		mTextTotalCarrito = (TextView) rootView.findViewById(R.id.textTotalInfo);
		mTextTotalInfo = (TextView) rootView.findViewById(R.id.textTotal);
		mTextTotalCarrito.setTextColor(getActivity().getResources().getColor(R.color.white));
		mTextTotalInfo.setTextColor(getActivity().getResources().getColor(R.color.white));
		// Cambiar colores desde app config
		mTextTotalCarrito.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));
		mTextTotalInfo.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));
		mTextImpuestosTotal = (TextView) rootView.findViewById(R.id.textImpuestosTotal);
		mTextImpuestosInfo = (TextView) rootView.findViewById(R.id.textImpuestos);
		mTextImpuestosGastosEnvioInfo = (TextView) rootView.findViewById(R.id.impuestos_info);
		mTextSubTotal = (TextView) rootView.findViewById(R.id.textSubTotalTotal);
		mTextGastosEnvioTotal = (TextView) rootView.findViewById(R.id.textGastosEnvioTotal);
		mTextGastosInfo = (TextView) rootView.findViewById(R.id.textGastosEnvio);
		// Only "cod" and "ret" relabel the shipping line; other methods keep the label from the
		// layout.
		if(methodConts.equals("cod")){
			mTextGastosInfo.setText(R.string.contrareembolso);
		}else if(methodConts.equals("ret")){
			mTextGastosInfo.setText(R.string.recogida_en_tienda);
		}
		checkTerms = (CheckBox) rootView.findViewById(R.id.checkTerms);
		// The terms text is HTML with links, and LinkMovementMethod makes those links clickable
		// inside the checkbox.
		checkTerms.setText(Html.fromHtml(getActivity().getResources().getString(R.string.terminosCompra)));
		checkTerms.setMovementMethod(LinkMovementMethod.getInstance());
		checkTerms.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));
        
        mMenuChart = (TextView) getActivity().findViewById(R.id.shop_home_bar_chart);
		mMenuChart.setTypeface(AppConfigUtils.getCategoriesFont(getActivity()));
		mMenuChart.setOnClickListener(this);
		
        user = (TextView) rootView.findViewById(R.id.user);
	    user.setTypeface(AppConfigUtils.getCategoriesFont(getActivity()));

	    update = (TextView) rootView.findViewById(R.id.update);

		layoutUpdate = (LinearLayout) rootView.findViewById(R.id.layoutUpdate);
		layoutUpdate.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));
		layoutUpdate.setOnClickListener(this);

	    layContinuar = (LinearLayout) rootView.findViewById(R.id.layoutContinuar);
	    layContinuar.setOnClickListener(this);
		layContinuar.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));
		
	    textDatosEnvio = (TextView) rootView.findViewById(R.id.textDatosEnvio);
	    textDatosFacturacion = (TextView) rootView.findViewById(R.id.textDatosFacturacion);
	    textDatosEnvio.setTypeface(AppConfigUtils.getRobotoBoldFont(getActivity()));
        textDatosFacturacion.setTypeface(AppConfigUtils.getRobotoBoldFont(getActivity()));
        
		layFacturacion = (LinearLayout) rootView.findViewById(R.id.layoutFacturacion);
 		
		// Cargamos información de nuestro registro
		nombre = mPreferences.getString("usuarioRegistro", "");
    	// Every form field is prefilled from what UserSendInfoAfterBuyTask or the registration
    	// flow stored earlier.
    	apellidos = mPreferences.getString("apellidoRegistro", "");
    	email = mPreferences.getString("emailRegistro", "");
    	telefono = mPreferences.getString("telefono", "");
    	direccion = mPreferences.getString("direcion", "");
    	ciudad = mPreferences.getString("ciudad", "");
    	cp = mPreferences.getString("cp", "");
    	pais = mPreferences.getString("pais", "");
    	dni = mPreferences.getString("dni", "");
    	password = mPreferences.getString("password", "");
    	xid = mPreferences.getString("xid", "");
    	
		// Cargo los campos para poder usarlos
		mEditNombre = (EditText) rootView.findViewById(R.id.editTextNombre);
		mEditNombre.setText(nombre);

		mEditApellidos = (EditText) rootView.findViewById(R.id.editTextApellidos);
		mEditApellidos.setText(apellidos);
		
		mEditTelefono = (EditText) rootView.findViewById(R.id.editTextTelefono);
		mEditTelefono.setText(telefono);
		
		mEditEmail = (EditText) rootView.findViewById(R.id.editTextMail);
		mEditEmail.setText(email);
		
		mEditDireccion = (EditText) rootView.findViewById(R.id.editTextAddress);
		mEditDireccion.setText(direccion);
		
		mEditCiudad = (EditText) rootView.findViewById(R.id.editTextCity);
		mEditCiudad.setText(ciudad);
		
		mEditZIP = (EditText) rootView.findViewById(R.id.editTextZIP);
		mEditZIP.setText(cp);
		
		mEditCountry = (EditText) rootView.findViewById(R.id.editTextCountry);
		mEditCountry.setText(pais);

		mEditDNI = (EditText) rootView.findViewById(R.id.editTextDNI);
		mEditDNI.setText(dni);

		// COUNTRY
		textCountry = (TextView) rootView.findViewById(R.id.textCountry);
		// Opens the country picker, ignoring taps less than one second after the previous accepted
		// picker tap.
		textCountry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Preventing multiple clicks, using threshold of 1 second
				if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
					return;
				}
				mLastClickTime = SystemClock.elapsedRealtime();
				dialogCountries(textCountry).show();
			}
		});

		// STATE
		textState = (TextView)  rootView.findViewById(R.id.textState);
		// The state picker uses the Country stored as textState's tag by dialogCountries. It is
		// reachable only after a country with states has been picked, because that pick is what
		// makes textState visible.
		textState.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Preventing multiple clicks, using threshold of 1 second
				if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
					return;
				}
				mLastClickTime = SystemClock.elapsedRealtime();
				dialogStates(textState).show();
			}
		});

		mEditState = (EditText) rootView.findViewById(R.id.editTextState);

		// PS_CONFIG loads countries from the server and uses the picker; other configs take the
		// country as typed in mEditCountry.
		if(Consts.PS_CONFIG){
			// Cargar países y estados
			GetCountries getCountries = new GetCountries();
			getCountries.execute("https://api.shop.example/api/shopps/countries");
			mEditCountry.setVisibility(View.GONE);
			textCountry.setVisibility(View.VISIBLE);
		}else{
			mEditCountry.setVisibility(View.VISIBLE);
			textCountry.setVisibility(View.GONE);
		}
		// The state picker stays hidden until dialogCountries finds states for the chosen country.
		textState.setVisibility(View.GONE);

		// NO TENGO CAMPOS DE REGISTRO DE USUARIO DISPONIBLES
		if(registrationFieldsAvailable == false){
			// With no registration fields, buying is blocked through the button label and the
			// register panel is hidden.
			layoutUpdate.setVisibility(View.GONE);
			btnPagar.setText(R.string.es_necesario_estar_registrado_para_poder_comprar);
		}else if(AppConfigUtils.getConfiguration(getActivity()).registerWizard){
			// With the register wizard on, an unregistered user sees the register prompt on the
			// update panel.
			if(idUserDevice.equals("")){
				// CAMBIAR BOTON REGISTRO A NO ESTAMOS REGISTRADOS
				update.setText(R.string.aceptarRegistro);
			}
			// need_register "undefined" blocks buying. For store pickup the address fields are
			// also hidden, since no address is needed.
			if(need_register.equals("undefined")){
				layoutUpdate.setVisibility(View.GONE);
				btnPagar.setText(R.string.tienda_en_obras_disculpen_las_molestias);
				if(methodConts.equals("ret")){
					mEditDireccion.setVisibility(View.GONE);
					mEditCiudad.setVisibility(View.GONE);
					mEditCountry.setVisibility(View.GONE);
					mEditZIP.setVisibility(View.GONE);
				}
			// No es necesario estar registrado para comprar
			}else if(need_register.equals("false")){
				// Buying without registration: the pay label is enabled and the register panel is
				// hidden.
				layoutUpdate.setVisibility(View.GONE);
				btnPagar.setText(R.string.realizar_pago);
				if(methodConts.equals("ret")){
					mEditDireccion.setVisibility(View.GONE);
					mEditCiudad.setVisibility(View.GONE);
					mEditCountry.setVisibility(View.GONE);
					mEditZIP.setVisibility(View.GONE);
				}
			}else{
				// Registration is required. Unregistered users get the must-register label;
				// registered users get the pay label and cannot edit the email.
				if(idUserDevice.equals("")){
					update.setText(R.string.aceptarRegistro);
					btnPagar.setText(R.string.es_necesario_estar_registrado_para_poder_comprar);
				}else{
					mEditEmail.setEnabled(false);
					btnPagar.setText(R.string.realizar_pago);
					if(methodConts.equals("ret")){
						mEditDireccion.setVisibility(View.GONE);
						mEditCiudad.setVisibility(View.GONE);
						mEditCountry.setVisibility(View.GONE);
						mEditZIP.setVisibility(View.GONE);
					}
				}
				layoutUpdate.setVisibility(View.VISIBLE);
			}

		}else{
			// Without the register wizard the update panel is hidden and the pay label stays as
			// set above.
			layoutUpdate.setVisibility(View.GONE);
		}
        numTotalProductsCarrito = (TextView) rootView.findViewById(R.id.numTotalProductosCarrito);
		numTotalProductsCarrito.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));

    	return rootView;
    }
  	
  	/*********************************************************************************************************/
  	/*********************************** METODOS HEREDADOS ***************************************************/
  	/*********************************************************************************************************/
	
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
    
    /**
     * Stops the PayPal service that onCreateView started, before the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        getActivity().stopService(new Intent(getActivity(), PayPalService.class));
        super.onDestroy();
    }
    
    /**
     * Rebuilds the whole cart view from storage every time. Because the quantity and delete
     * listeners and several tasks call it directly, it works as the screen's refresh routine as
     * well as a lifecycle callback, and each call also starts a new stock check.
     */
    @Override
    public void onResume() {
    	super.onResume();
    	// Keeps the keyboard from opening each time the cart is shown.
    	getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Old rows are removed before rebuilding, so repeated calls do not duplicate them.
		layoutCarrito.removeAllViews();
		// The register panel is shown only when the wizard is on and no device user id is stored.
		if(registrationFieldsAvailable) {
			if(AppConfigUtils.getConfiguration(getActivity()).registerWizard && idUserDevice.equals("")){
				layoutUpdate.setVisibility(View.VISIBLE);
			}else{
				layoutUpdate.setVisibility(View.GONE);
			}
		}else{
			// CAMBIAR BOTON REGISTRO A NO ESTAMOS REGISTRADOS
			layoutUpdate.setVisibility(View.GONE);
			btnPagar.setText(R.string.es_necesario_estar_registrado_para_poder_comprar);
		}
		ObtenerCarrito();

		// An empty cart shows the no-cart layout and hides the pay button.
		if(mListaProductos.size() != 0){
			layoutDetallesCompra.setVisibility(View.VISIBLE);
			layoutNoCarrito.setVisibility(View.GONE);
		}else{
			layoutDetallesCompra.setVisibility(View.GONE);
			btnPagar.setVisibility(View.GONE);
			layoutNoCarrito.setVisibility(View.VISIBLE);
		}

		// A local formatter with the same two-decimal settings; it shadows the field inside this
		// method.
		NumberFormat formatter = NumberFormat.getNumberInstance();
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);

		float restar = 0;
		NoInternetFragment noInternet;

		// COMPRAS EN PRESTASHOP
		if(Consts.MG_CONFIG || Consts.PS_CONFIG) {

			// Under PS_CONFIG, with a network connection, a stock check starts with the current
			// paying value. After a pay click this is what carries checkout forward.
			if (Consts.PS_CONFIG) {
				// HAY CONEXIÓN
				if (Utils.networkAvailable(getActivity())) {
					// Stock parameters: idAdvertiser, and id_pN for each product as plain mId or
					// "mId-mIdPrestashop".
					HashMap<String, String> mValues = new HashMap<String, String>();

					//Añadido ID Advertiser
					mValues.put("idAdvertiser", String.valueOf(AppConfigUtils.getConfiguration(getActivity()).idAdvertiser));

					for (int i = 0; i < mListaProductos.size(); i++) {
						String keyimg;

						if (!mListaProductos.get(i).getmIdPrestashop().equals("")) {
							keyimg = "id_p" + String.valueOf(i + 1);
							String valores = String.valueOf(mListaProductos.get(i).getmId() + "-" + mListaProductos.get(i).getmIdPrestashop());
							mValues.put(keyimg, valores);
						} else {
							keyimg = "id_p" + String.valueOf(i + 1);
							String valores = String.valueOf(mListaProductos.get(i).getmId());
							mValues.put(keyimg, valores);
						}
					}
					try {
						pDialogSending.setMessage(getString(R.string.checking_stock));
						pDialogSending.setCancelable(false);
						pDialogSending.show();
						CheckProductsPS checkProductsPS = new CheckProductsPS();
						checkProductsPS.setmValues(mValues);
						checkProductsPS.execute("https://api.shop.example/api/shopps/product_stock");
					} catch (Exception exception) {
					}

					// NO HAY CONEXIÓN
				} else {
					// Without a network the activity shows NoInternetFragment instead of the cart.
					noInternet = new NoInternetFragment();
					((PrincipalActivityShop) getActivity()).closeMenu();
					((PrincipalActivityShop) getActivity()).switchContent(noInternet);
				}

			}
		}

		// COMPRAS SIN MAGENTO, PRESTASHOP NI WOOCOMMERCE
		if(!Consts.MG_CONFIG && !Consts.PS_CONFIG && !Consts.WOO_CONFIG) {
			// HAY CONEXIÓN
			if (Utils.networkAvailable(getActivity())) {
					// Shops with no MG, PS or WOO config send order_size and plain id_pN values to
					// the check_products endpoint.
					HashMap<String, String> mValues = new HashMap<String, String>();
					mValues.put("order_size", String.valueOf(mListaProductos.size()));
					for (int i = 0; i < mListaProductos.size(); i++) {
						ProductoComprado producto = mListaProductos.get(i);
						String keyimg = null;
						keyimg = "id_p" + String.valueOf(i + 1);
						String valores = String.valueOf(producto.getmId());
						mValues.put(keyimg, valores);
					}
					try {
						pDialogSending.setMessage(getString(R.string.checking_stock));
						pDialogSending.setCancelable(false);
						pDialogSending.show();
						CheckProducts checkProducts = new CheckProducts();
						checkProducts.setmValues(mValues);
						checkProducts.execute("https://api.shop.example/api/shop/check_products");
					} catch (Exception exception) {
					}
			} else {
				noInternet = new NoInternetFragment();
				((PrincipalActivityShop) getActivity()).closeMenu();
				((PrincipalActivityShop) getActivity()).switchContent(noInternet);
			}

		}

		// One row per product. The buttons carry the product as their tag, so the shared listeners
		// know which row was tapped.
		for (int j = 0; j < mListaProductos.size(); j++) {

			// Recogemos la información del producto a comprar.
					RelativeLayout childCarrito = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.list_row_carrito_fragment_tablet, null);
					final ProductoComprado producto = mListaProductos.get(j);

					final ImageView imgProducto = (ImageView) childCarrito.findViewById(R.id.imgCoverProductoCarrito);
					// The image URL is stored as the view's tag.
					imgProducto.setTag(producto.getLink_img());
					imgProducto.setScaleType(ImageView.ScaleType.CENTER_CROP);
					imgProducto.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							// Tapping a product with an image opens it in
							// ImageCarritoDialogTablet. PS links are used as they are; other links
							// are joined to the API host.
							if(!producto.getLink_img().equals("")){
								Intent intent = new Intent(getActivity(),ImageCarritoDialogTablet.class);

								if(Consts.PS_CONFIG){
									intent.putExtra("UrlImagen",producto.getLink_img());
								}else {
									intent.putExtra("UrlImagen", "https://api.shop.example/" + producto.getLink_img());

								}
								startActivity(intent);
							}
						}
						
					});

					TextView textTitle = (TextView) childCarrito.findViewById(android.support.v4.R.id.title);
					TextView textInfo = (TextView) childCarrito.findViewById(R.id.options);
            	
					TextView textPrecio = (TextView) childCarrito.findViewById(R.id.textPrecioProducto);

					TextView textCantidad = (TextView) childCarrito.findViewById(R.id.textNumeroCantidad);

					textCantidad.setText(String.valueOf(producto.getQuantity()));

					float precioNormal = producto.getmPrecio();
					float precioOferta = producto.getmPrecioOferta();

					float precioUtilizado = precioNormal;

					// Line total = unit price × quantity, using the offer price when it is
					// non-zero. An offer of 12.50 with quantity 3 gives 37.50.
					restar = 0;

					if(precioOferta!=0){
						precioUtilizado = precioOferta;
					}

					restar = precioUtilizado * producto.getQuantity();

					textPrecio.setText(mPreferences.getString("SHIP_COIN", "")+ formatter.format(restar));

					TextView textMinus = (TextView) childCarrito.findViewById(R.id.btnCantidadMenos);
					// Each button carries its row's product as a tag, which the quantity and
					// delete listeners read back.
					textMinus.setTag(producto);
					textMinus.setOnClickListener(lessClickListener);
					textMinus.setTypeface(AppConfigUtils.getToolsFont(getActivity()));

					TextView textPlus = (TextView) childCarrito.findViewById(R.id.btnCantidadMas);
					textPlus.setTag(producto);
					textPlus.setOnClickListener(moreClickListener);
					textPlus.setTypeface(AppConfigUtils.getToolsFont(getActivity()));

					TextView textEliminar = (TextView) childCarrito.findViewById(R.id.textDelete);
					// Cambiar colores desde app config
					textEliminar.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));
					textEliminar.setTypeface(AppConfigUtils.getToolsFont(getActivity()));
					textEliminar.setTag(producto);
					textEliminar.setOnClickListener(deleteClickListener);

					// Configuramos la imagen
					imgProducto.setAdjustViewBounds(true);
					// Products with no image link show the default image without calling the
					// loader.
					if(producto.getLink_img().equals("")){
						imgProducto.setImageResource(R.drawable.default_img);
					}else {
						String url = null;
						if(Consts.PS_CONFIG){
							url = producto.getLink_img();
						}else{
							url = "https://api.shop.example/"+producto.getLink_img();
						}
						imageLoader.displayImage(url, imgProducto, options, new SimpleImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {}
						}, new ImageLoadingProgressListener() {
							@Override
							public void onProgressUpdate(String imageUri, View view, int current, int total) {}
						});
					}
					textTitle.setText(producto.getmNombre());
				
					// Adds the row's total to the cart total; the label set here is formatted
					// properly after the loop.
					totalCarrito += restar;
					mTextTotalCarrito.setText(mPreferences.getString("SHIP_COIN", "")+ totalCarrito);
				
				// Añadimos nuestra row
				layoutCarrito.addView(childCarrito);
		}
		// Guardo el subtotal como texto
		subTotalParaEnvio =  String.valueOf(totalCarrito);

        // SETEAR (AMBOS TOTAL) TRAS HABER TERMINADO CON LOS VALORES DE LOS RESTOS DEL CARRITO

		mTextSubTotal.setText(mPreferences.getString("SHIP_COIN", "")+ formatter.format(totalCarrito));
		// The shipping line shows the flat gastosEnvio, and the cart total includes it: a 37.50
		// subtotal with 5.00 shipping shows 42.50.
		mTextGastosEnvioTotal.setText(mPreferences.getString("SHIP_COIN", "")+ formatter.format(gastosEnvio));
		mTextTotalCarrito.setText(mPreferences.getString("SHIP_COIN", "")+ formatter.format(totalCarrito + gastosEnvio));

		// Total carrito lo pongo a 0 otra vez por si acaso por otro valor
		totalCarrito=0;

		// For MG, PS and WOO the shipping label and amount are hidden; otherwise only the
		// tax-and-shipping info line is hidden.
		TextView gastosEnvioInfo = mTextImpuestosGastosEnvioInfo;
		if(Consts.MG_CONFIG || Consts.PS_CONFIG || Consts.WOO_CONFIG){
			mTextGastosInfo.setVisibility(View.GONE);
			gastosEnvioInfo = mTextGastosEnvioTotal;
		}

		gastosEnvioInfo.setVisibility(View.GONE);
		
		((ShopTabletActivity)getActivity()).hideSearchBar();
    }

	/*********************************************************************************************************/
  	/*********************************************  LISTENERS  ****************************************/
  	/*********************************************************************************************************/

	/**
	 * Método que escucha si se ha pulsado sobre algún elemento
	 */
	@Override
	public void onClick(View v) {

		// The back and continue buttons switch between the purchase summary and the billing form.
		if (v == btnVolverAlCarrito) {
			layoutDetallesCompra.setVisibility(View.VISIBLE);
			layFacturacion.setVisibility(View.GONE);
		}else if(v == layContinuar){
			layoutDetallesCompra.setVisibility(View.GONE);
			layFacturacion.setVisibility(View.VISIBLE);
		}else if (v == btnPagar) {
			// The button label decides what a click does; only the realizar_pago text starts a
			// purchase.
			if(btnPagar.getText().toString().equals(getActivity().getResources().getString(R.string.realizar_pago))){
				// "cod" and "ret" skip PayPal. After the terms and the form pass, the order is
				// posted directly, to the PS send endpoint or to saveOrder.
				if(methodConts.equals("cod") || methodConts.equals("ret")){
					if(checkTerms.isChecked()){
						if(checkDataSend()){
							// HAY CONEXIÓN
							if(Utils.networkAvailable(getActivity())){
								try {
									UserSendInfoAfterBuyTask infoOrderSend = new UserSendInfoAfterBuyTask();
									infoOrderSend.setShowProgressDialog(true);
									// PS orders use a separate endpoint; all others use saveOrder.
									if(Consts.PS_CONFIG){
										infoOrderSend.execute("https://api.shop.example/api/shopps/send");
									}else{
										infoOrderSend.execute("https://api.shop.example/api/shop/saveOrder/format/json/");
									}
								}catch(Exception exception){
								}
								
							// NO HAY CONEXIÓN	
							}else{
								// With no network, NoInternetFragment replaces the cart and no
								// order is sent.
								NoInternetFragment noInternet = new NoInternetFragment();
								((ShopTabletActivity)getActivity()).closeMenu();
								((ShopTabletActivity)getActivity()).switchContent(noInternet);
							}
							
						}
					}else{
						Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.please_check), Toast.LENGTH_SHORT).show();
					}
				}else{
					// Other methods need the terms and a valid form too. Then paying is set and a
					// stock check starts, which continues to taxes and PayPal for PS or straight
					// to PayPal otherwise.
					if(checkTerms.isChecked()){
						if(checkDataSend()){

							if (Consts.PS_CONFIG) {
								paying = true;
								HashMap<String, String> mValues = new HashMap<String, String>();

								//Añadido ID Advertiser
								mValues.put("idAdvertiser", String.valueOf(AppConfigUtils.getConfiguration(getActivity()).idAdvertiser));

								// The same parameters as onResume's PS stock check, so the check
								// behaves the same way but now with paying true.
								for (int i = 0; i < mListaProductos.size(); i++) {
									String keyimg;

									if (!mListaProductos.get(i).getmIdPrestashop().equals("")) {
										keyimg = "id_p" + String.valueOf(i + 1);
										String valores = String.valueOf(mListaProductos.get(i).getmId() + "-" + mListaProductos.get(i).getmIdPrestashop());
										mValues.put(keyimg, valores);
									} else {
										keyimg = "id_p" + String.valueOf(i + 1);
										String valores = String.valueOf(mListaProductos.get(i).getmId());
										mValues.put(keyimg, valores);
									}
								}
								try {
									pDialogSending.setMessage(getString(R.string.checking_stock));
									pDialogSending.setCancelable(false);
									pDialogSending.show();
									CheckProductsPS checkProductsPS = new CheckProductsPS();
									checkProductsPS.setmValues(mValues);
									checkProductsPS.execute("https://api.shop.example/api/shopps/product_stock");
								} catch (Exception exception) {
								}
							}else {
								paying = true;
								HashMap<String, String> mValues = new HashMap<String, String>();
								// Non-PS shops: order_size plus plain id_pN values for
								// CheckProducts.
								mValues.put("order_size", String.valueOf(mListaProductos.size()));
								for (int i = 0; i < mListaProductos.size(); i++) {
									ProductoComprado producto = mListaProductos.get(i);
									String keyimg = null;
									keyimg = "id_p" + String.valueOf(i + 1);
									String valores = String.valueOf(producto.getmId());
									mValues.put(keyimg, valores);
								}
								// Revisamos primero que el contexto exista
								if (getActivity() != null) {
									pDialogSending.setMessage(getString(R.string.checking_stock));
									pDialogSending.setCancelable(false);
									pDialogSending.show();
									CheckProducts checkProducts = new CheckProducts();
									checkProducts.setmValues(mValues);
									checkProducts.execute("https://api.shop.example/api/shop/check_products");
								}
							}

						}
					}else{
						Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.please_check), Toast.LENGTH_SHORT).show();	
					}
				}
			}else if(btnPagar.getText().toString().equals(R.string.es_necesario_estar_registrado_para_poder_comprar)){

			}else if(btnPagar.getText().toString().equals(R.string.tienda_en_obras_disculpen_las_molestias)){
	
			}		
		}else if (v == layoutUpdate) {
			((ShopTabletActivity)getActivity()).setAndGoToRegisterFragment();
		}
	}

	/**
	 * Builds the country picker from countryNames. A pick stores the country's name and id and
	 * shows either the state picker or the free-text state field.
	 */
	public Dialog dialogCountries(TextView editText){
		String[] countriesC = new String[countryNames.size()];
		for(int i = 0; i < countryNames.size(); i++){
			countriesC[i] = countryNames.get(i);
		}
		// The local array shadows the countries field, which is why the click handler reaches the
		// list through CarritoTabletFragment.this.
		final String[] countries = countriesC;

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final TextView realEditText = editText;

		builder.setTitle(getResources().getString(R.string.country))
				.setItems(countries, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						realEditText.setText(countries[which]);
						dialog.dismiss();

						// CARGO LOS ESTADOS DE ESE PAÍS
						selectedCountryId = "";
						// The picked index selects the Country from the parallel countries list,
						// and the name is then looked up in mHasCountries to get its id.
						selectedCountry = CarritoTabletFragment.this.countries.get(which).getName();
						Country insideCountry = mHasCountries.get(selectedCountry);
						selectedCountryId = insideCountry.getId();

						// Any earlier state choice is cleared, so a state must be chosen again for
						// the new country.
						selectedStateId = "";
						// Countries with states use the picker, with the Country stored as
						// textState's tag for dialogStates; the others use the free-text field.
						// Both fields are cleared either way.
						if(insideCountry.getmListStates().size() != 0){
							mEditState.setVisibility(View.GONE);
							mEditState.setText("");
							textState.setText("");
							textState.setVisibility(View.VISIBLE);
							textState.setTag(insideCountry);
						}else{
							mEditState.setVisibility(View.VISIBLE);
							mEditState.setText("");
							textState.setText("");
							textState.setVisibility(View.GONE);
						}
					}
				});

		// 3. Get the AlertDialog from create()
		AlertDialog dialog = builder.create();
		return dialog;
	}
	/**
	 * Expects textState to carry a Country as its tag, set by dialogCountries.
	 */
	public Dialog dialogStates(TextView editText){
		Country newCountry = (Country) editText.getTag();

		// Maps each state name to its id so a pick by position yields the id; when two names
		// repeat, the later id wins.
		final HashMap<String, String> mHasstates = new HashMap<String, String>();

		String[] statesC = new String[newCountry.getmListStates().size()];
		for(int i = 0; i < newCountry.getmListStates().size(); i++){
			statesC[i] = newCountry.getmListStates().get(i).getName();
			// IMPORTANTE COGER LA CLAVE DEL HASH POR SI CAMBIA LA ID
			mHasstates.put(newCountry.getmListStates().get(i).getName(), newCountry.getmListStates().get(i).getId());
		}
		final String[] countries = statesC;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final TextView realEditText = editText;
		builder.setTitle(getResources().getString(R.string.zone))
				.setItems(countries, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Stores the id for the requests and the name for display, then shows the
						// name in the view.
						selectedStateId = mHasstates.get(countries[which]);
						selectedState = countries[which];
						realEditText.setText(countries[which]);
						dialog.dismiss();
					}
				});

		// 3. Get the AlertDialog from create()
		AlertDialog dialog = builder.create();
		return dialog;
	}

	/**
	 * Recibe el resultado del pago en PayPal
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result ends any checkout in progress, so later stock checks do not restart a
		// payment.
		super.onActivityResult(requestCode, resultCode, data);
		paying = false;
		if (requestCode == REQUEST_CODE_PAYMENT) {
			if (resultCode == Activity.RESULT_OK) {
				// Only a successful PaymentActivity result carries a confirmation; cancellations
				// and invalid configurations are only logged.
				PaymentConfirmation confirm = data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
				if (confirm != null) {
					try {
						// The confirmation JSON is pretty-printed and parsed again, and the
						// payment id is then read from response.id.
						JSONObject jsonObj = new JSONObject(confirm.toJSONObject().toString(4));
						// Cojo la info de la transacción para enviarla con el pedido
						String paymentId = jsonObj.getJSONObject("response").getString("id");

						// Stored so UserSendInfoAfterBuyTask can send it as "paypal" for the
						// "free" and "flat" methods.
						paypalTrans = paymentId;

						UserSendInfoAfterBuyTask infoOrderSend = new UserSendInfoAfterBuyTask();
						infoOrderSend.setShowProgressDialog(true);

						// The order goes to the same endpoints as the direct "cod" and "ret" path.
						if(Consts.PS_CONFIG){
							infoOrderSend.execute("https://api.shop.example/api/shopps/send");
						}else {
							infoOrderSend.execute("https://api.shop.example/api/shop/saveOrder/format/json/");
						}

					} catch (JSONException e) {
						Log.e(TAG, "an extremely unlikely failure occurred: ", e);
					}
				}
			}
			else if (resultCode == Activity.RESULT_CANCELED) {
				Log.i(TAG, "The user canceled.");
			}
			else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
				Log.i(TAG, "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
			}
		}
	}

	/**
	 * Raises a row's quantity by one, up to the product's stored stock, then saves it and calls
	 * onResume. That call rebuilds every row and total from storage.
	 */
	View.OnClickListener moreClickListener = new View.OnClickListener() {
		@SuppressWarnings("unused")
		@Override
		public void onClick(View v) {
			// The tapped button's grandparent is the row that holds the price and quantity labels.
			View pedazo = (View) v.getParent().getParent();
			ProductoComprado producto = (ProductoComprado) v.getTag();
			producto.setContext(getActivity());
			float precioNormal = producto.getmPrecio();
			float precioOferta = producto.getmPrecioOferta();
			// Unit price is the offer price when it is non-zero, otherwise the normal price.
			float precioUtilizado = precioNormal;
			if(precioOferta!=0){
				precioUtilizado = precioOferta;
			}
			int stock = producto.getmStock();
			
			TextView pago = (TextView) pedazo.findViewById(R.id.textPrecioProducto);
			String pagoTotalCarrito = pago.getText().toString();
	        
	        // indexOf(symbol)+1 skips one character from where the symbol starts, so with a
	        // one-character symbol at position 0 the number starts at index 1. When the symbol is
	        // absent, indexOf gives -1 and the whole text is parsed.
	        String pagoParaCalcular = pagoTotalCarrito.substring(pagoTotalCarrito.indexOf(mPreferences.getString("SHIP_COIN", ""))+1, pagoTotalCarrito.length());
	        
	        // This parse assumes '.' groups digits and ',' marks decimals: "1.234,50" becomes
	        // "1234.50".
	        pagoParaCalcular = pagoParaCalcular.replace(".", "");
	        pagoParaCalcular = pagoParaCalcular.replace(",", ".");
	        float pagoEntero = Float.parseFloat(pagoParaCalcular);

			// Quito a la cantidad la existente, más la nueva
			TextView aCantidad = (TextView) pedazo.findViewById(R.id.textNumeroCantidad);
			// The new quantity is read from the row label, not from the product object.
			Integer cantidadCarrito = Integer.valueOf(aCantidad.getText().toString());
			cantidadCarrito++;
			
			// Comprobamos si incrementando la cantidad no vamos más allá del stock
			if(cantidadCarrito>stock){
				// Past the stock the quantity goes back to its old value and only a toast appears:
				// stock 3 with 3 in the cart stays 3.
				Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_more_stock), Toast.LENGTH_SHORT).show();
				cantidadCarrito--;
				aCantidad.setText(String.valueOf(cantidadCarrito));
				
			}else{
				aCantidad.setText(String.valueOf(cantidadCarrito));
				// La cantidad nueva es la antigua+1;
				float precioNuevo = precioUtilizado*cantidadCarrito;
				
				NumberFormat formatter = NumberFormat.getNumberInstance();
		        formatter.setMinimumFractionDigits(2);
		        formatter.setMaximumFractionDigits(2);
				// Row price becomes unit × new quantity: 12.50 × 4 shows 50.00.
				pago.setText(mPreferences.getString("SHIP_COIN", "")+ formatter.format(precioNuevo));

				// En el total, sumo el precio de una unidad más
				TextView aTotal = mTextTotalCarrito;
				String aTotalCarrito = aTotal.getText().toString();
				// The total label is parsed with the locale separators. "€1.234,50" in a locale
				// with '.' grouping becomes "1234.50", and one 10.00 unit makes it 1244.50.
				String aTotalCarrito2 = aTotalCarrito.replace(String.valueOf(simbolos.getGroupingSeparator()), "");
		        String aTotalCarrito3 = aTotalCarrito2.replace(simbolos.getDecimalSeparator(), '.');
				float aTotalEntero = Float.parseFloat(aTotalCarrito3.substring(aTotalCarrito3.indexOf(mPreferences.getString("SHIP_COIN", ""))+1, aTotalCarrito3.length()));

				float aTotalNuevo = 0;
				
				aTotalNuevo = aTotalEntero+precioUtilizado;

				aTotal.setText(mPreferences.getString("SHIP_COIN", "")+ formatter.format(aTotalNuevo));
				
				// Actualizamos el subtotal que sin tener en cuenta está relacionado
				subTotalParaEnvio = aTotalCarrito3;
				
				// The badge animation runs only when the quantity actually rose.
				mMenuCountChart.startAnimation(animationIn);
			}
			producto.setContext(getActivity().getApplicationContext());
			String id = producto.getmId();
			String link = producto.getmIdPrestashop();
			// The quantity is saved even when it did not change. PS and WOO rows are written with
			// updatePs under both ids, and other rows with update.
			producto.setQuantity(cantidadCarrito);
			producto.setContext(AppGlobals.mContext);
			if(Consts.PS_CONFIG || Consts.WOO_CONFIG){
				producto.updatePs(id, link);
			}else{
				producto.update();
			}
			// The reload replaces the labels edited above with values rebuilt from storage.
			onResume();
		}
	};

	/**
	 * Lowers a row's quantity by one. At zero it deletes the product and removes the row;
	 * otherwise it saves the new quantity. Either way it ends with onResume.
	 */
	View.OnClickListener lessClickListener = new View.OnClickListener(){

		@SuppressWarnings("unused")
		@Override
		public void onClick(View v) {
			
			// pedazoTotal, the grandparent, holds the labels, while pedazo, one level higher, is
			// the view removed from layoutCarrito.
			View pedazoTotal = (View) v.getParent().getParent();
			View pedazo = (View) v.getParent().getParent().getParent();
			ProductoComprado producto = (ProductoComprado) v.getTag();
			producto.setContext(getActivity());
			float precioNormal = producto.getmPrecio();
			float precioOferta = producto.getmPrecioOferta();
			float precioUtilizado = precioNormal;
			if(precioOferta!=0){
				precioUtilizado = precioOferta;
			}
			
			TextView pago = (TextView) pedazoTotal.findViewById(R.id.textPrecioProducto);
			String pagoTotalCarrito = pago.getText().toString();
	        
	        String pagoParaCalcular = pagoTotalCarrito.substring(pagoTotalCarrito.indexOf(mPreferences.getString("SHIP_COIN", ""))+1, pagoTotalCarrito.length());
	        pagoParaCalcular = pagoParaCalcular.replace(".", "");
	        pagoParaCalcular = pagoParaCalcular.replace(",", ".");
	        float pagoEntero = Float.parseFloat(pagoParaCalcular);
			
			TextView aCantidad = (TextView) pedazoTotal.findViewById(R.id.textNumeroCantidad);
			Integer cantidadCarrito = Integer.valueOf(aCantidad.getText().toString());

			boolean eliminado = false;
			
			cantidadCarrito--;
			// Going below 1 deletes the product. PS and WOO delete by both ids; other configs use
			// delete.
			if(cantidadCarrito < 1){
				producto.setContext(AppGlobals.mContext); 
				if(Consts.PS_CONFIG || Consts.WOO_CONFIG){
					producto.deletePS(producto.getmId(), producto.getmIdPrestashop());
				}else {
					producto.delete();
				}
				layoutCarrito.removeView(pedazo);
				eliminado = true;
				// When the last row goes, the empty-cart layout is shown at once, before the
				// reload.
				if(layoutCarrito.getChildCount() == 0){
					layoutDetallesCompra.setVisibility(View.GONE);
					layoutNoCarrito.setVisibility(View.VISIBLE);
				}
				onResume();
			}else{
				if(cantidadCarrito == 1){
					cantidadCarrito = 1;
				}
			}
			
			if(!eliminado){
				aCantidad.setText(String.valueOf(cantidadCarrito));
				// Row price becomes unit × new quantity: 12.50 × 2 shows 25.00.
				float precioNuevo = precioUtilizado*cantidadCarrito;
				
				NumberFormat formatter = NumberFormat.getNumberInstance();
		        formatter.setMinimumFractionDigits(2);
		        formatter.setMaximumFractionDigits(2);
				pago.setText(mPreferences.getString("SHIP_COIN", "")+ formatter.format(precioNuevo));
				
				// En el total, resto el precio de una unidad
				TextView aTotal = mTextTotalCarrito;
				String aTotalCarrito = aTotal.getText().toString();
				String aTotalCarrito2 = aTotalCarrito.replace(String.valueOf(simbolos.getGroupingSeparator()), "");
		        String aTotalCarrito3 = aTotalCarrito2.replace(simbolos.getDecimalSeparator(), '.');
				float aTotalEntero = Float.parseFloat(aTotalCarrito3.substring(aTotalCarrito3.indexOf(mPreferences.getString("SHIP_COIN", ""))+1, aTotalCarrito3.length()));
				
				// The total drops by one unit price, the reverse of the increase in
				// moreClickListener.
				float aTotalNuevo = aTotalEntero-precioUtilizado; 

				aTotal.setText(mPreferences.getString("SHIP_COIN", "")+ formatter.format(aTotalNuevo));

				mMenuCountChart.startAnimation(animationOut);
				
				// Actualizamos el subtotal que sin tener en cuenta está relacionado
				subTotalParaEnvio = aTotalCarrito3;
				String id = producto.getmId();
				String link = producto.getmIdPrestashop();
				// The new quantity is saved before onResume rebuilds the rows from storage.
				producto.setQuantity(cantidadCarrito);
				producto.setContext(AppGlobals.mContext);
				if(Consts.PS_CONFIG || Consts.WOO_CONFIG){
					producto.updatePs(id, link);
				}else{
					producto.update();
				}
				onResume();
			}
			
		}
	
	};

	/**
	 * Removes a row's product from storage whatever its quantity, then updates the badge and
	 * reloads the cart.
	 */
	View.OnClickListener deleteClickListener = new View.OnClickListener() {
		
		@SuppressWarnings("unused")
		@Override
		public void onClick(View v) {
			// The great-grandparent of the delete button is the row view inside layoutCarrito.
			View pedazoCerrador = (View) v.getParent().getParent().getParent();
			ProductoComprado producto = (ProductoComprado) v.getTag();
			producto.setContext(getActivity());
			// PS and WOO rows are deleted by both ids; other configs use delete.
			if(Consts.PS_CONFIG || Consts.WOO_CONFIG){
				producto.deletePS(producto.getmId(), producto.getmIdPrestashop());
			}else {
				producto.delete();
			}
			layoutCarrito.removeView(pedazoCerrador);
			mMenuCountChart.startAnimation(animationOut);
			// The badge count is fetched again from the activity after the delete.
			numProductosCarrito = ((ShopTabletActivity) getActivity()).ObtenerProductosCarrito();
			mMenuCountChart.setText(String.valueOf(numProductosCarrito));
			onResume();
		}
		
	};
}
