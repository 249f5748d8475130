/*
 * Shows the cart stored by the products content provider, lets the user change quantities or drop
 * rows, checks the buyer and address form, and carries the order through to payment and
 * submission. onResume rebuilds the rows and starts a stock and price check against the backend;
 * the pay button starts the same check with paying set. On success the order is posted at once, or
 * PayPal's PaymentActivity opens; in PS_CONFIG, taxes and carriers requests come first. Its result
 * triggers the final order post. Prices, totals and form values live in fragment fields that the
 * nested tasks read and write.
 */
package net.bridario.core.v2.ui.shop;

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
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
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
import android.view.View.OnClickListener;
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
import net.bridario.core.v2.ui.PreRegisterActivity;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfigUtils;

/**
 * Implements OnClickListener itself, so one onClick serves the pay button, the cart menu item and
 * the update-user row. The per-row minus, plus and delete buttons use the three listener fields
 * below instead.
 */
public class CarritoFragment extends Fragment implements OnClickListener
{
    /**
     * Client id handed to PayPalConfiguration. It is static and is set from the SHIP_PAYPAL
     * preference in onCreateView, so the last value set is shared by every instance of this
     * fragment.
     */
    private static String CONFIG_CLIENT_ID = "";

    /**
     * Payments are set up for PayPal's sandbox environment through this constant. The
     * PayPalService started in onCreateView receives it inside the configuration.
     */
    private static final String CONFIG_ENVIRONMENT = PayPalConfiguration.ENVIRONMENT_SANDBOX;

    /**
     * Log tag used by onActivityResult to record payment outcomes.
     */
    private static final String TAG = "payment";

    /**
     * Request code passed with PaymentActivity to startActivityForResult; onActivityResult acts
     * only when the returned code equals this value.
     */
    private static final int REQUEST_CODE_PAYMENT = 5;
    private static final int REQUEST_CODE_FUTURE_PAYMENT = 2;

    /**
     * Built in onCreateView only when a PayPal client id is stored. It stays null otherwise, and
     * CheckProducts tests it for null before opening PaymentActivity.
     */
    private PayPalConfiguration config;

    /**
     * Views bound in onCreateView. mMenuCountChart and mMenuChart are looked up in the host
     * activity's view tree, not in this fragment's inflated layout.
     */
    private TextView user;
    private TextView update;
    private TextView imageCarrito;
    /**
     * Cart count badge in the activity's toolbar; its text is refreshed from the activity's
     * product count and it animates on each change.
     */
    private TextView mMenuCountChart;
    private TextView mMenuChart;
    private Button btnPagar;
    private TextView mTextTotalCarrito;
    private LinearLayout layoutUpdate;
    private LinearLayout layoutDetallesCompra;
    private LinearLayout layoutNoCarrito;
    private LinearLayout layoutCarrito;
    private LinearLayout layoutEnvio;
    /**
     * Buyer and address inputs. Their texts are copied into the string fields below only after
     * checkDataSend or checkDataRegister passes.
     */
    private EditText mEditNombre;
    private EditText mEditApellidos;
    private EditText mEditTelefono;
    private EditText mEditEmail;
    private EditText mEditDireccion;
    private EditText mEditCiudad;
    private EditText mEditZIP;
    /**
     * Free-text country, used outside PS_CONFIG; in PS_CONFIG it is hidden and textCountry opens a
     * picker instead.
     */
    private EditText mEditCountry;
    /**
     * Typed state, made visible only when the picked country has an empty states list; otherwise
     * textState offers a picker.
     */
    private EditText mEditState;
    private EditText mEditDNI;
    /**
     * Label that opens the country picker in PS_CONFIG; it turns red in checkDataSend when no
     * country is picked.
     */
    private TextView textCountry;
    /**
     * Label that opens the state picker; dialogCountries stores the chosen Country as its tag for
     * dialogStates to read.
     */
    private TextView textState;
    private TextView mTextImpuestosTotal;
    private TextView mTextImpuestosInfo;
    private TextView mTextImpuestosGastosEnvioInfo;
    private TextView numTotalProductsCarrito;
    private TextView mTextSubTotal;
    private TextView mTextSubTotalInfo;
    private TextView mTextGastosEnvioTotal;
    private TextView mTextGastosInfo;
    /**
     * Must be checked before either payment path in onClick goes on.
     */
    private CheckBox checkTerms;
    private TextView mTextTotalInfo;

    /**
     * Buyer data as last validated. onCreateView seeds these from preferences, the checks
     * overwrite them, and the order posts read them.
     */
    private String nombre;
    private String apellidos;
    private String telefono;
    private String email;
    private String direccion;
    private String ciudad;
    private String cp;
    private String pais;
    private String dni;
    private String password;
    /**
     * Read from preferences in onCreateView and replaced by RalnevanSDK.getXidKey in
     * checkDataRegister.
     */
    private String xid;
    private String devId;

    /**
     * Result of the latest validation. Each check resets it to true first, so any single failing
     * field leaves it false.
     */
    private boolean allOk = false;
    private SharedPreferences mPreferences;

    /**
     * Cart rows loaded by ObtenerCarrito. It is cleared and refilled on every onResume, and the
     * stock tasks change or remove its entries in place.
     */
    private List<ProductoComprado> mListaProductos = new ArrayList<ProductoComprado>();
    /**
     * Money is kept in float. In onResume, totalCarrito is a running sum that is set back to 0
     * once the totals are shown.
     */
    private float subTotal = (float) 0.0;
    private float totalCarrito = (float) 0.0;
    /**
     * Flat shipping taken from SHIP_PRICE; forced to 0 for the free and ret methods.
     */
    private float gastosEnvio = (float) 0.0;
    private float gastosEnvioMg = (float) 0.0;
    /**
     * Shipping returned by the carriers request in GetCarriersPS, used as the PayPal shipping in
     * PS_CONFIG.
     */
    private float gastosEnvioPs = (float) 0.0;
    private float gastosEnvioWoo = (float) 0.0;
    /**
     * Tax sent to PayPal in MG_CONFIG.
     */
    private float tasas = (float) 0.0;
    /**
     * Tax total parsed in GetTaxesPS. It is added to the PS_CONFIG summary total and sent to
     * PayPal as the tax.
     */
    private float tasasPs = (float) 0.0;
    /**
     * Cart total as text. onResume sets it to the unformatted float sum; the quantity listeners
     * set it to the total string as read before the change.
     */
    private String subTotalParaEnvio = "";

    /**
     * Result code for the nested tasks that declare none of their own: GetCountries, GetTaxesPS,
     * GetActualStockProducto and GetActualStockProductoMagentoPrestashop. A value of 1 stands for
     * HTTP 200.
     */
    private int opcionDevuelta = 0;
    /**
     * animationIn plays on the cart badge after an increase; animationOut after a decrease or
     * removal.
     */
    private Animation animationOut;
    private Animation animationIn;
    /**
     * Shared ImageLoader instance; setupImageWorker initialises it and builds the options used for
     * row thumbnails.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options;

    /**
     * From the registration_fields_set preference; when false, the update row is hidden and the
     * pay button shows the must-register text.
     */
    private boolean registrationFieldsAvailable;
    /**
     * PayPal payment id read from the confirmation. It is sent as the paypal field only for the
     * free and flat methods.
     */
    private String paypalTrans = "";

    /**
     * Every task compares its status code with RESPONSE_OK alone. Any other code counts as
     * failure, 201 included.
     */
    private int RESPONSE_OK = 200;

    private int RESPONSE_OK_HASH = 201;

    private int RESPONSE_ERROR = 500;

    private int RESPONSE_MISSING_PARAMS = 400;

    /**
     * RESPONSE_USER_EXIST and RESPONSE_MISSING_PARAMS_UPDATE hold the same value, 401, so a status
     * alone cannot tell them apart.
     */
    private int RESPONSE_USER_EXIST= 401;

    private int RESPONSE_MISSING_PARAMS_UPDATE = 401;

    /**
     * Sent as the X-API-KEY header on each backend request; read from preferences in onCreateView.
     */
    private String x_api_key = "";
    /**
     * Product count from the host activity's ObtenerProductosCarrito, written to the badge.
     */
    private int numProductosCarrito = 0;
    /**
     * Raw SHIP_PRICE preference; "undefined" or empty means no shipping charge.
     */
    private String gastosEnvioConsts = "";
    /**
     * Shipping method from SHIP_METHOD. The values tested are undefined, free, ret, cod and flat.
     * It decides which address fields are checked, whether PayPal is used, and which fields an
     * order post carries.
     */
    private String methodConts = "";
    /**
     * PayPal client id from SHIP_PAYPAL; empty or "undefined" leaves config null.
     */
    private String paypalId = "";
    /**
     * NEED_REGISTER preference: "undefined", "false", or any other value, which makes registration
     * required before buying.
     */
    private String need_register = "";
    /**
     * Empty when the device user is not registered. It is sent as idUserDevice only when set, and
     * it decides whether the register row shows.
     */
    private String idUserDevice = "";
    private ViewGroup mLayoutRootNode;

    /**
     * Filled by GetCountries in PS_CONFIG. countries and countryNames share indexes, which
     * dialogCountries relies on to map a tapped row back to its Country.
     */
    private List<Country> countries = new ArrayList<Country>();
    private List<String> countryNames = new ArrayList<String>();

    /**
     * Country by display name. With two countries of the same name, only the last one put is kept.
     */
    private HashMap<String, Country> mHasCountries = new HashMap<String, Country>();

    private List<State> states = new ArrayList<State>();
    private List<String> statesNames = new ArrayList<String>();

    /**
     * Id of the state picked in dialogStates. It is cleared whenever a new country is picked, so a
     * state from the previous country is not carried over.
     */
    private String selectedStateId = "";
    private String selectedState = "";

    /**
     * Id of the picked country, sent as country in the PS_CONFIG requests. checkDataSend tests
     * selectedCountry, the name, to decide whether one was picked.
     */
    private String selectedCountryId = "";
    private String selectedCountry = "";

    /**
     * Shown before each stock check and dismissed in that task's onPostExecute.
     */
    private ProgressDialog pDialogSending;
    /**
     * Created anew for each taxes request, just before GetTaxesPS starts; dismissed in its
     * onPostExecute.
     */
    private ProgressDialog pDialogTaxes;
    /**
     * Shown by GetTaxesPS before the carriers request and dismissed by GetCarriersPS.
     */
    private ProgressDialog pDialogShipping;

    /**
     * Default-locale number format set to exactly two decimals in onCreateView. The PS_CONFIG
     * summary dialog uses it; several methods build a local formatter with the same settings.
     */
    NumberFormat formatter = NumberFormat.getNumberInstance();
    /**
     * Default-locale separators, used to turn displayed totals back into text that
     * Float.parseFloat accepts.
     */
    DecimalFormatSymbols simbolos = DecimalFormatSymbols.getInstance();

    /**
     * Set to "compra" just before PaymentActivity opens. While it holds that value, the
     * stock-change dialogs are not shown.
     */
    private String vengo = "";
    private String flat_code_selected = "";
    /**
     * Set false before PaymentActivity opens and true again when the order post finishes.
     */
    private boolean flagResumeAfterPay = true;
    /**
     * Shared by onClick and the country and state pickers, so an accepted tap on any of them
     * blocks all three for one second.
     */
    private long mLastClickTime = 0;

    /**
     * True from a pay tap until the flow ends or fails. The stock tasks go on to payment only
     * while it is true; their failure paths set it back to false.
     */
    boolean paying = false;

    /**
     * Lowers one row's quantity by one, or removes the row when it would drop below 1. The row
     * view is two parents above the button and the cart child three above, matching
     * list_row_carrito's nesting.
     */
    OnClickListener lessClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            View rowView = (View) v.getParent().getParent();
            View childCarrito = (View) v.getParent().getParent().getParent();

            // The tag holds the same ProductoComprado instance that onResume placed in
            // mListaProductos, so changes here reach the list too.
            ProductoComprado p = (ProductoComprado) v.getTag();
            p.setContext(getActivity());

            float precio = p.getmPrecio();
            float precioOferta = p.getmPrecioOferta();

            // A non-zero offer price replaces the regular one; 0 means no offer. onResume and
            // getStuffToBuy apply the same rule.
            if (precioOferta != 0)
            {
                precio = precioOferta;
            }

            TextView textPrecio = (TextView) rowView.findViewById(R.id.textPrecioProducto);
            String precioS = textPrecio.getText().toString();
            // Parses the row's shown price: the text after the first SHIP_COIN, with '.' dropped
            // and ',' turned into '.'. For example, coin $ and $1.234,50 give 1234.50. The +1
            // skips exactly one character, so it assumes a one-character symbol.
            Float precioF = Float.parseFloat(precioS.substring(precioS.indexOf(mPreferences.getString("SHIP_COIN", "")) + 1, precioS.length()).replace(".", "").replace(",", "."));

            TextView textNumeroCantidad = (TextView) rowView.findViewById(R.id.textNumeroCantidad);
            String cantidadS = textNumeroCantidad.getText().toString();
            // The quantity comes from the shown text rather than from p, so it includes taps made
            // since the last rebuild.
            Integer cantidadF = Integer.parseInt(cantidadS) - 1;

            boolean eliminado = false;

            // A quantity under 1 removes the product instead of storing 0.
            if (cantidadF < 1)
            {
                eliminado = true;

                // Database writes go through the application-wide context rather than the
                // activity.
                p.setContext(AppGlobals.mContext);

                // PS_CONFIG and WOO_CONFIG rows are keyed by mId together with mIdPrestashop, so
                // they use the two-key delete.
                if (Consts.PS_CONFIG || Consts.WOO_CONFIG)
                {
                    p.deletePS(p.getmId(), p.getmIdPrestashop());
                }
                else
                {
                    p.delete();
                }

                layoutCarrito.removeView(childCarrito);

                // When the last row goes, the summary is hidden and the empty-cart view is shown
                // straight away.
                if (layoutCarrito.getChildCount() == 0)
                {
                    layoutDetallesCompra.setVisibility(View.GONE);
                    layoutNoCarrito.setVisibility(View.VISIBLE);
                }

                // onResume clears and rebuilds every row from the provider and starts the stock
                // check again.
                onResume();
            }

            if (!eliminado)
            {
                textNumeroCantidad.setText(String.valueOf(cantidadF));

                // The row price is the unit price times the new quantity; for example, 3 at 4.50
                // gives 13.50.
                float precioTexto = cantidadF * precio;

                NumberFormat formatter = NumberFormat.getNumberInstance();
                formatter.setMinimumFractionDigits(2);
                formatter.setMaximumFractionDigits(2);

                textPrecio.setText(mPreferences.getString("SHIP_COIN", "") + formatter.format(precioTexto));
                // The quantity is saved before onResume reloads, so the rebuild reads the new
                // value.
                p.setQuantity(cantidadF);
                p.setContext(AppGlobals.mContext);

                if (Consts.PS_CONFIG || Consts.WOO_CONFIG)
                {
                    p.updatePs(p.getmId(), p.getmIdPrestashop());
                }
                else
                {
                    p.update();
                }

                // Actualizo precio total
                String total = mTextTotalCarrito.getText().toString().replace(String.valueOf(simbolos.getGroupingSeparator()), "").replace(simbolos.getDecimalSeparator(), '.');
                // The total text is first normalised with the locale symbols. Where ',' groups and
                // '.' marks decimals, $1,234.50 becomes $1234.50, and the text after the symbol
                // parses to 1234.50.
                float precioTotal = Float.parseFloat(total.substring(total.indexOf(mPreferences.getString("SHIP_COIN", "")) + 1, total.length()));

                // The new total is the old one minus one unit price, for example 1234.50 - 4.50 =
                // 1230.00; onResume then recomputes it from the rows.
                mTextTotalCarrito.setText(mPreferences.getString("SHIP_COIN", "") + formatter.format(precioTotal - precio));
                // Stores the total as it read before the change, still carrying the symbol.
                subTotalParaEnvio = total;

                mMenuCountChart.startAnimation(animationOut);

                // Comprobamos el stock en el servidor de lo que quedará en el carrito
                onResume();
            }
        }
    };

    /**
     * Raises one row's quantity by one, capped at the product's stored stock, then saves it and
     * rebuilds through onResume.
     */
    OnClickListener moreClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            View rowView = (View) v.getParent().getParent();
            ProductoComprado p = (ProductoComprado) v.getTag();
            p.setContext(getActivity());

            float precio = p.getmPrecio();
            float precioOferta = p.getmPrecioOferta();

            // This is the stock kept with the product, refreshed by the stock tasks; no request is
            // made here.
            int stock = p.getmStock();

            if (precioOferta != 0)
            {
                precio = precioOferta;
            }

            TextView textPrecio = (TextView) rowView.findViewById(R.id.textPrecioProducto);
            String precioS = textPrecio.getText().toString();
            Float precioF = Float.parseFloat(precioS.substring(precioS.indexOf(mPreferences.getString("SHIP_COIN", "")) + 1, precioS.length()).replace(".", "").replace(",", "."));

            TextView textNumeroCantidad = (TextView) rowView.findViewById(R.id.textNumeroCantidad);
            String cantidadS = textNumeroCantidad.getText().toString();
            // With stock 3 and a shown quantity of 3, the new value 4 exceeds the stock, so a
            // toast shows and the count stays at 3.
            Integer cantidadF = Integer.parseInt(cantidadS) + 1;

            // Comprobamos que la cantidad seleccionada es menor al stock
            if (cantidadF > stock)
            {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_more_stock), Toast.LENGTH_SHORT).show();

                // Undoes the increment so the shown and saved quantity stays at the stock limit.
                cantidadF = cantidadF - 1;

                textNumeroCantidad.setText(String.valueOf(cantidadF));
            }
            else
            {
                textNumeroCantidad.setText(String.valueOf(cantidadF));

                // Row price for the raised quantity, for example 4 at 2.50 gives 10.00.
                float precioTexto = cantidadF * precio;

                NumberFormat formatter = NumberFormat.getNumberInstance();
                formatter.setMinimumFractionDigits(2);
                formatter.setMaximumFractionDigits(2);

                textPrecio.setText(mPreferences.getString("SHIP_COIN", "") + formatter.format(precioTexto));

                // Actualizo precio total
                String total = mTextTotalCarrito.getText().toString().replace(String.valueOf(simbolos.getGroupingSeparator()), "").replace(simbolos.getDecimalSeparator(), '.');
                float precioTotal = Float.parseFloat(total.substring(total.indexOf(mPreferences.getString("SHIP_COIN", "")) + 1, total.length()));

                // The total grows by one unit price, for example 1230.00 + 4.50 = 1234.50.
                mTextTotalCarrito.setText(mPreferences.getString("SHIP_COIN", "") + formatter.format(precioTotal + precio));
                subTotalParaEnvio = total;

                mMenuCountChart.startAnimation(animationIn);
            }

            // The quantity is written on both branches, so on the capped branch the unchanged
            // value is saved again.
            p.setContext(getActivity().getApplicationContext());
            p.setQuantity(cantidadF);
            p.setContext(AppGlobals.mContext);

            // PS_CONFIG and WOO_CONFIG rows are updated by both keys.
            if (Consts.PS_CONFIG || Consts.WOO_CONFIG)
            {
                p.updatePs(p.getmId(), p.getmIdPrestashop());
            }
            else
            {
                p.update();
            }

            // Comprobamos el stock en el servidor de lo que quedará en el carrito
            onResume();
        }
    };

    /**
     * Removes a whole row at once, whatever its quantity, then refreshes the badge and rebuilds.
     */
    OnClickListener deleteClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // childCarrito is the view that onResume added to layoutCarrito, three parents above
            // the delete button.
            View childCarrito = (View) v.getParent().getParent().getParent();

            ProductoComprado p = (ProductoComprado) v.getTag();
            p.setContext(getActivity());

            if (Consts.PS_CONFIG || Consts.WOO_CONFIG)
            {
                p.deletePS(p.getmId(), p.getmIdPrestashop());
            }
            else
            {
                p.delete();
            }

            layoutCarrito.removeView(childCarrito);

            mMenuCountChart.startAnimation(animationOut);
            // The count is read after the delete has been issued and is written to the badge.
            numProductosCarrito = ((PrincipalActivityShop) getActivity()).ObtenerProductosCarrito();
            mMenuCountChart.setText(String.valueOf(numProductosCarrito));

            onResume();
        }
    };

    /**
     * Builds the PayPalPayment from mListaProductos: one PayPalItem per row, shipping chosen by
     * shop mode, and tax only in MG_CONFIG and PS_CONFIG. The amount is the items' total plus
     * shipping plus tax. It returns null if building any item throws.
     */
    private PayPalPayment getStuffToBuy(String paymentIntent)
    {
        PayPalItem[] itemsP = new PayPalItem[mListaProductos.size()];

        // SHIP_ISO is the shop's currency code, checked below against the three currencies sent
        // unchanged.
        String moneda = mPreferences.getString("SHIP_ISO", "");

        Double envio = 0.0;

        // Shipping follows the shop mode: gastosEnvioMg, gastosEnvioPs or gastosEnvioWoo, falling
        // back to the flat gastosEnvio.
        if (Consts.MG_CONFIG)
        {
            envio = new Double(gastosEnvioMg);
        }
        else if (Consts.PS_CONFIG)
        {
            envio = new Double(gastosEnvioPs);
        }
        else if (Consts.WOO_CONFIG)
        {
            envio = new Double(gastosEnvioWoo);
        }
        else
        {
            envio = new Double(gastosEnvio);
        }

        // Moneda en la que se envía el pago a PayPal
        String monedaPago = moneda;

        // Items share indexes with mListaProductos, so itemsP has no gaps unless the loop returns
        // early.
        for (int i = 0; i < mListaProductos.size(); i++) {
            String skum = mListaProductos.get(i).getmSku();
            // An empty SKU falls back to the product name, so each item carries an SKU text.
            if (skum.equals("")) {
                skum = mListaProductos.get(i).getmNombre();
            }

            try {
                // A non-zero offer price wins over the regular price, as on the cart rows.
                Double precio = (double) mListaProductos.get(i).getmPrecio();

                if (mListaProductos.get(i).getmPrecioOferta() != 0) {
                    precio = (double) mListaProductos.get(i).getmPrecioOferta();
                }

                // Monedas no soportadas se convierten a USD
                if (!moneda.equals("USD") && !moneda.equals("EUR") && !moneda.equals("GBP")) {
                    // Any currency other than USD, EUR or GBP is sent as USD, with the price
                    // divided by SHIP_RATIO; at a ratio of 20, 100.00 becomes 5.00 USD.
                    monedaPago = "USD";
                    precio = convertirPrecio(precio);
                    monedaPago = "USD";
                }

                // A float price widened to double carries binary error: 19.99f is 19.98999977...,
                // and CEILING at two places brings it back to 19.99. A price with more decimals is
                // rounded up, so 2.001 becomes 2.01.
                itemsP[i] = new PayPalItem(mListaProductos.get(i).getmNombre(), mListaProductos.get(i).getQuantity(), new BigDecimal(precio).setScale(2, RoundingMode.CEILING), monedaPago, skum);
            }
            catch (Exception e)
            {
                // Any failure in building an item stops the whole payment with null; for example,
                // BigDecimal rejects a non-finite converted price.
                Debug.LogError(e);
                return null;
            }
        }

        // Item total as computed by the SDK from the items' prices and quantities.
        BigDecimal subtotal = PayPalItem.getItemTotal(itemsP);

        // Shipping is converted with the same rule as the item prices, so every amount is in
        // monedaPago.
        if (!moneda.equals("USD") && !moneda.equals("EUR") && !moneda.equals("GBP")) {
            envio = convertirPrecio(envio);
        }

        // Shipping rounds HALF_UP to two places; for example, 4.95f, stored as 4.9499998..., gives
        // 4.95.
        BigDecimal shipping = new BigDecimal(envio).setScale(2, RoundingMode.HALF_UP);
        BigDecimal tax = new BigDecimal("0.00");

        if (Consts.MG_CONFIG)
        {
            // Tax goes through String.valueOf, so the BigDecimal gets the float's short decimal
            // form, 2.1 rather than 2.0999999046....
            tax = new BigDecimal(String.valueOf(tasas));
        }
        else if (Consts.PS_CONFIG)
        {
            tax = new BigDecimal(String.valueOf(tasasPs));
        }

        // The free method zeroes the shipping sent to PayPal, whatever the mode's shipping field
        // holds.
        if (methodConts.equals("free")) {
            shipping = new BigDecimal((double) 0);
        }

        PayPalPaymentDetails paymentDetails = new PayPalPaymentDetails(shipping, subtotal, tax);
        // amount = subtotal + shipping + tax; for example, items 25.00, shipping 4.95 and tax 0.00
        // give 29.95, matching the payment details.
        BigDecimal amount = subtotal.add(shipping).add(tax);

        String app_name = AppConfigUtils.getConfiguration(getActivity()).title;

        // The description is "Pedido " followed by the app title; the payment intent comes from
        // the caller.
        PayPalPayment payment = new PayPalPayment(amount, monedaPago, "Pedido " + app_name, paymentIntent).items(itemsP).paymentDetails(paymentDetails);

        return payment;
    }

    /**
     * Initialises the shared ImageLoader with its default configuration and builds the options for
     * row thumbnails. default_img shows while loading, for an empty URI and on failure. Images are
     * cached in memory and on disk and decoded as RGB_565, which needs half the memory per pixel
     * of ARGB_8888.
     */
    private void setupImageWorker()
    {
        // Prepara la IL y crea las opciones por defecto
        imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));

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
     * Matches the whole string against the platform's EMAIL_ADDRESS pattern. An empty string
     * fails, so an empty email field is flagged both as empty and as malformed.
     */
    private boolean validEmail(String email)
    {
        Pattern pattern = Patterns.EMAIL_ADDRESS;
        return pattern.matcher(email).matches();
    }

    /**
     * Reloads mListaProductos from the products content provider, then writes the activity's
     * product count to the badge and the count label. It must run after onCreateView, because it
     * writes to mMenuCountChart and numTotalProductsCarrito.
     */
    public void ObtenerCarrito()
    {
        // The list is cleared first, so a failed query leaves an empty cart rather than a stale
        // one.
        mListaProductos.clear();

        // Column names read from each row below; getColumnIndex looks each one up by name.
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
                "options",
        };

        try {
            // No selection or sort order is given, so every stored row is read, in provider order.
            Cursor c = getActivity().getContentResolver().query(ProductosCompradosContract.Productos.CONTENT_URI, projection, null, null, null);

            while (c.moveToNext())
            {
                ProductoComprado pc = new ProductoComprado();
                // _id becomes mId and id_producto becomes mIdPrestashop; the PS_CONFIG requests
                // join this pair with a dash.
                pc.setmId(c.getString(c.getColumnIndex("_id")));
                pc.setmIdPrestashop(c.getString(c.getColumnIndex("id_producto")));
                pc.setQuantity(c.getInt(c.getColumnIndex("quantity")));
                pc.setmNombre(c.getString(c.getColumnIndex("title")));
                pc.setmSku(c.getString(c.getColumnIndex("sku")));
                pc.setmDescripcion(c.getString(c.getColumnIndex("description")));
                // A saleprice of 0 means no offer, throughout this class.
                pc.setmPrecio(c.getFloat(c.getColumnIndex("price")));
                pc.setmPrecioOferta(c.getFloat(c.getColumnIndex("saleprice")));
                pc.setmStock(c.getInt(c.getColumnIndex("stock")));
                pc.setLink_img(c.getString(c.getColumnIndex("link")));
                pc.setThumbnail(c.getString(c.getColumnIndex("thumbnail")));
                pc.setOptions(c.getString(c.getColumnIndex("options")));
                mListaProductos.add(pc);
            }
        }
        catch (Exception e)
        {
            // A query failure is only logged; the list keeps any rows read before the error.
            Debug.LogError(e);
        }

        // The count comes from the host activity, which must be a PrincipalActivityShop, or the
        // cast throws ClassCastException.
        numProductosCarrito = ((PrincipalActivityShop) getActivity()).ObtenerProductosCarrito();
        mMenuCountChart.setText(String.valueOf(numProductosCarrito));

        // The label reads the count followed by the lower-cased productos string.
        numTotalProductsCarrito.setText(String.valueOf(numProductosCarrito) + " "
                + getActivity().getResources().getString(R.string.productos).toLowerCase());
    }

    /**
     * Checks every form field for registration: all must be non-empty and the email must match the
     * address pattern. Failing fields get a red hint. On success the texts are copied into the
     * string fields, together with the xid key and the device UDID.
     */
    public boolean checkDataRegister()
    {
        // Starts true, so a single failed field below is enough to make the result false.
        allOk = true;

        if (TextUtils.isEmpty(mEditNombre.getText().toString()))
        {
            mEditNombre.setHintTextColor(getResources().getColor(R.color.redHint));
            allOk = false;
        }

        if (TextUtils.isEmpty(mEditApellidos.getText().toString()))
        {
            mEditApellidos.setHintTextColor(getResources().getColor(R.color.redHint));
            allOk = false;
        }

        if (TextUtils.isEmpty(mEditTelefono.getText().toString()))
        {
            mEditTelefono.setHintTextColor(getResources().getColor(R.color.redHint));
            allOk = false;
        }

        if (TextUtils.isEmpty(mEditEmail.getText().toString()))
        {
            mEditEmail.setHintTextColor(getResources().getColor(R.color.redHint));
            allOk = false;
        }

        // Runs even when the field is empty, so an empty email gets both the red hint and the
        // wrong-email toast.
        if (!validEmail(mEditEmail.getText().toString()))
        {
            mEditEmail.setHintTextColor(getResources().getColor(R.color.redHint));
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.intro_set_correct_email), Toast.LENGTH_SHORT).show();
            allOk = false;
        }

        if (TextUtils.isEmpty(mEditDireccion.getText().toString()))
        {
            mEditDireccion.setHintTextColor(getResources().getColor(R.color.redHint));
            allOk = false;
        }

        if (TextUtils.isEmpty(mEditCiudad.getText().toString()))
        {
            mEditCiudad.setHintTextColor(getResources().getColor(R.color.redHint));
            allOk = false;
        }

        if (TextUtils.isEmpty(mEditZIP.getText().toString()))
        {
            mEditZIP.setHintTextColor(getResources().getColor(R.color.redHint));
            allOk = false;
        }

        if (TextUtils.isEmpty(mEditCountry.getText().toString()))
        {
            mEditCountry.setHintTextColor(getResources().getColor(R.color.redHint));
            allOk = false;
        }

        if (TextUtils.isEmpty(mEditDNI.getText().toString()))
        {
            mEditDNI.setHintTextColor(getResources().getColor(R.color.redHint));
            allOk = false;
        }

        // Fields are copied only when every check passed, so a failed attempt leaves the previous
        // values in place.
        if (allOk) {
            nombre = mEditNombre.getText().toString();
            apellidos = mEditApellidos.getText().toString();
            telefono = mEditTelefono.getText().toString();
            email = mEditEmail.getText().toString();
            direccion = mEditDireccion.getText().toString();
            ciudad = mEditCiudad.getText().toString();
            cp = mEditZIP.getText().toString();
            pais = mEditCountry.getText().toString();
            dni = mEditDNI.getText().toString();
            // The xid key and device id are fetched fresh here rather than taken from preferences.
            xid = RalnevanSDK.getXidKey(getActivity());
            devId = Utils.getUDID(getActivity());
        } else {
            // One generic toast covers any number of failed fields.
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.parametros), Toast.LENGTH_SHORT).show();
        }

        return allOk;
    }

    /**
     * Checks the fields an order needs. Name, surname, phone, email and DNI are always required.
     * Address, city and ZIP are required only for cod, flat and free, and in PS_CONFIG the picked
     * country and state too. On success it copies the checked texts into the fields the order
     * posts read.
     */
    public boolean checkDataSend()
    {
        allOk = true;

        if (TextUtils.isEmpty(mEditNombre.getText().toString()))
        {
            mEditNombre.setHintTextColor(getResources().getColor(R.color.redHint));
            allOk = false;
        }

        if (TextUtils.isEmpty(mEditApellidos.getText().toString())) {
            mEditApellidos.setHintTextColor(getResources().getColor(R.color.redHint));
            allOk = false;
        }

        // Unlike checkDataRegister, the phone must also pass PhoneNumberUtils.isGlobalPhoneNumber.
        if (TextUtils.isEmpty(mEditTelefono.getText().toString()) || !PhoneNumberUtils.isGlobalPhoneNumber(mEditTelefono.getText().toString())) {
            mEditTelefono.setHintTextColor(getResources().getColor(R.color.redHint));
            allOk = false;
        }

        if (TextUtils.isEmpty(mEditEmail.getText().toString())) {
            mEditEmail.setHintTextColor(getResources().getColor(R.color.redHint));
            allOk = false;
        }

        if (!validEmail(mEditEmail.getText().toString())) {
            mEditEmail.setHintTextColor(getResources().getColor(R.color.redHint));
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.intro_set_correct_email), Toast.LENGTH_SHORT).show();
            allOk = false;
        }

        if (TextUtils.isEmpty(mEditDNI.getText().toString())) {
            mEditDNI.setHintTextColor(getResources().getColor(R.color.redHint));
            allOk = false;
        }

        // For ret, and any other method not listed, no address is required.
        if (methodConts.equals("cod") || methodConts.equals("flat") || methodConts.equals("free"))
        {
            if (TextUtils.isEmpty(mEditDireccion.getText().toString())) {
                mEditDireccion.setHintTextColor(getResources().getColor(R.color.redHint));
                allOk = false;
            }

            if (TextUtils.isEmpty(mEditCiudad.getText().toString())) {
                mEditCiudad.setHintTextColor(getResources().getColor(R.color.redHint));
                allOk = false;
            }

            if (TextUtils.isEmpty(mEditZIP.getText().toString())) {
                mEditZIP.setHintTextColor(getResources().getColor(R.color.redHint));
                allOk = false;
            }

            if (Consts.PS_CONFIG) { // the other kinds of shop take the country as it is typed
                // The country counts as set once dialogCountries has stored selectedCountry; the
                // label goes back to black when it is filled.
                if (selectedCountry.equals("")) {
                    textCountry.setTextColor(getResources().getColor(R.color.redHint));
                    allOk = false;
                } else {
                    textCountry.setTextColor(getResources().getColor(R.color.black));
                }

                // mEditState is visible only when the picked country has no states, so either the
                // typed state or a picked state id must be present.
                if (mEditState.getVisibility() == View.VISIBLE) {
                    if (TextUtils.isEmpty(mEditState.getText().toString())) {
                        mEditState.setTextColor(getResources().getColor(R.color.redHint));
                        allOk = false;
                    }
                } else {
                    if (selectedStateId.equals("")) {
                        textState.setTextColor(getResources().getColor(R.color.redHint));
                        allOk = false;
                    } else {
                        textState.setTextColor(getResources().getColor(R.color.black));
                    }
                }
            }
            else
            {
                // Outside PS_CONFIG the typed country text is required instead.
                if (TextUtils.isEmpty(mEditCountry.getText().toString())) {
                    mEditCountry.setHintTextColor(getResources().getColor(R.color.redHint));
                    allOk = false;
                }
            }
        }

        // The copy happens only after every check, so a partial form never reaches the order
        // fields.
        if (allOk)
        {
            nombre = mEditNombre.getText().toString();
            apellidos = mEditApellidos.getText().toString();
            telefono = mEditTelefono.getText().toString();
            email = mEditEmail.getText().toString();
            dni = mEditDNI.getText().toString();

            // Address fields are copied only for methods that check them; for ret, the earlier
            // values, possibly from preferences, stay.
            if (methodConts.equals("cod") || methodConts.equals("flat") || methodConts.equals("free"))
            {
                direccion = mEditDireccion.getText().toString();
                ciudad = mEditCiudad.getText().toString();
                cp = mEditZIP.getText().toString();
                pais = mEditCountry.getText().toString();
            }
        }
        else
        {
            // One generic toast covers every failed field; the red hints mark which ones.
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.parametros) , Toast.LENGTH_SHORT).show();
        }

        return allOk;
    }

    /**
     * Converts a price in the shop currency into the PayPal currency by dividing it by the
     * SHIP_RATIO preference; for example, 150 at a ratio of 1.5 gives 100.
     */
    public Double convertirPrecio(Double precio) {
        Double final_precio = 0.0;

        // A missing ratio reads as 0; double division by zero gives Infinity instead of throwing.
        Float ratio = mPreferences.getFloat("SHIP_RATIO", new Float(0));

        final_precio = precio / ratio;

        return final_precio;
    }

    /**
     * Builds a list dialog of countryNames. On a tap it fills the given label, records the country
     * name and id, and switches the state input between the picker, for a country with states, and
     * the typed field, for one without.
     */
    public Dialog dialogCountries(final TextView editText) {
        // Copied into an array because AlertDialog.Builder.setItems takes a CharSequence array.
        final String[] countriesItems = new String[countryNames.size()];
        for (int i = 0; i < countryNames.size(); i++) {
            countriesItems[i] = countryNames.get(i);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.country))
                .setItems(countriesItems, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        editText.setText(countriesItems[which]);
                        dialog.dismiss();

                        // The tapped index is applied to countries, which works because
                        // GetCountries adds to countries and countryNames in the same order.
                        selectedCountryId = "";
                        selectedCountry = countries.get(which).getName();

                        //Hacemos referencia al objeto en la lista segun el país seleccionado
                        Country country = mHasCountries.get(selectedCountry);

                        // The Country is looked up by name through mHasCountries, so with
                        // duplicate names it may differ from the one at the tapped index.
                        selectedCountryId = country.getId();

                        // Clearing the state id forces a new state choice for the new country.
                        selectedStateId = "";
                        //Comprobamos si hay regiones/estados en ese país
                        if (country.getmListStates().size() != 0) {
                            // The country has states: the typed field is hidden and emptied, and
                            // the picker label is shown; the Country is then stored as the label's
                            // tag for dialogStates.
                            mEditState.setVisibility(View.GONE);
                            mEditState.setText("");
                            textState.setText("");
                            textState.setVisibility(View.VISIBLE);

                            //Asociamos al campo de estados el objeto país seleccionado para poder
                            //cargar sus estados cuando se abra el diálogo de estados
                            textState.setTag(country);
                        } else {
                            // No states: the typed field is shown empty and the picker hidden, so
                            // checkDataSend tests the typed text instead.
                            mEditState.setVisibility(View.VISIBLE);
                            mEditState.setText("");
                            textState.setText("");
                            textState.setVisibility(View.GONE);
                        }
                    }
                });
        return builder.create();
    }

    /**
     * Lists the states of the Country that dialogCountries stored as the label's tag. A tap
     * records the state's id and name and shows the name. The tag must be set before this is
     * called, or getmListStates is called on null.
     */
    public Dialog dialogStates(final TextView editText) {
        Country country = (Country) editText.getTag();
        // Name-to-id map; states sharing a name resolve to the last id put.
        final HashMap<String, String> mHashState = new HashMap<String, String>();

        final String[] statesItems = new String[country.getmListStates().size()];
        for (int i = 0; i < country.getmListStates().size(); i++) {
            statesItems[i] = country.getmListStates().get(i).getName();
            mHashState.put(country.getmListStates().get(i).getName(), country.getmListStates().get(i).getId());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.zone))
                .setItems(statesItems, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The id is found through the tapped name, so the label text and
                        // selectedStateId stay consistent.
                        selectedStateId = mHashState.get(statesItems[which]);
                        selectedState = statesItems[which];
                        editText.setText(statesItems[which]);
                        dialog.dismiss();
                    }
                });

        return builder.create();
    }

	/*
	 * Eventos del ciclo de vida
	 */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Handles the PaymentActivity result. On RESULT_OK with a confirmation it reads the payment id
     * and posts the order; cancel and invalid-configuration results are only logged.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // paying is cleared for every result, including those carrying other request codes.
        paying = false;

        // If the result is from paying
        if (requestCode == REQUEST_CODE_PAYMENT)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // The confirmation travels as a Parcelable extra under the SDK's result key.
                PaymentConfirmation confirm = intent.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);

                if (confirm != null)
                {
                    try
                    {
                        // The confirmation is turned into a string and parsed again as a
                        // JSONObject; the payment id is read from its response object.
                        JSONObject jsonObj = new JSONObject(confirm.toJSONObject().toString(4));

                        String id = jsonObj.getJSONObject("response").getString("id");

                        // Stored in the field so UserSendInfoAfterBuyTask can send it with the
                        // order.
                        paypalTrans = id;

                        UserSendInfoAfterBuyTask mUserSendInfoTask = new UserSendInfoAfterBuyTask();
                        mUserSendInfoTask.setShowProgressDialog(true);

                        // The order endpoint depends on the mode: PS_CONFIG posts to its own send
                        // endpoint.
                        String url = "https://www.backend.example/api/shop/saveOrder/format/json/";

                        if (Consts.PS_CONFIG)
                        {
                            url = "https://www.backend.example/api/shopps/send";
                        }

                        mUserSendInfoTask.execute(url);
                    }
                    catch (JSONException e)
                    {
                        // A missing key or bad JSON is only logged, so the payment has gone
                        // through but no order is posted.
                        Log.e(TAG, "an extremely unlikely failure occurred: ", e);
                    }
                }
            }
            else if (resultCode == Activity.RESULT_CANCELED)
            {
                Log.i(TAG, "The user canceled.");
            }
            else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID)
            {
                Log.i(TAG, "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
            }
        }
    }

    /**
     * Posts the order form to the URL given to execute. On HTTP 200 it saves contact fields to
     * preferences and opens OrderOkDialog with the response. Its own opcionDevuelta is 1 for 200,
     * 2 for other codes and 3 for an I/O error.
     */
    public class UserSendInfoAfterBuyTask extends AsyncTask<String, String, String>
    {
        private boolean showProgressDialog = false;
        /**
         * Shadows the fragment's field of the same name, so this task's result never mixes with
         * the other tasks' results.
         */
        private int opcionDevuelta = 0;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // progress is the fragment's field and is created only when showProgressDialog is
            // true. onPostExecute always dismisses it, so every caller sets the flag before
            // execute.
            if (showProgressDialog)
            {
                progress = new ProgressDialog(getActivity());
                progress.setTitle(R.string.procesando_pedido);
                progress.setMessage("Enviando información");
                progress.setCancelable(false);
                progress.show();
            }
        }

        @Override
        protected String doInBackground(String... urls)
        {
            // Create a new HttpClient and Post Header
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(urls[0]);
            // The API key is read when the request is built, from the value loaded in
            // onCreateView.
            httppost.addHeader("X-API-KEY", x_api_key);

            String respStr = "";

            try
            {
                // Add your data
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

                // Every order carries the advertiser id from the app configuration.
                nameValuePairs.add(new BasicNameValuePair("idAdvertiser", String.valueOf(AppConfigUtils.getConfiguration(getActivity()).idAdvertiser)));

                // idUserDevice is sent only for a registered device user.
                if (!idUserDevice.equals("")) {
                    nameValuePairs.add(new BasicNameValuePair("idUserDevice", idUserDevice));
                }

                // For ret, no address, ZIP or country is sent.
                if (!methodConts.equals("ret"))
                {
                    nameValuePairs.add(new BasicNameValuePair("zip", cp));

                    if (Consts.PS_CONFIG)
                    {
                        // In PS_CONFIG the address joins street and city with " - ", the country
                        // is the picked id, and the state, typed or picked by name, goes under
                        // city.
                        nameValuePairs.add(new BasicNameValuePair("address", direccion + " - " + ciudad));
                        nameValuePairs.add(new BasicNameValuePair("country", selectedCountryId));

                        if (mEditState.getVisibility() == View.VISIBLE)
                        {
                            nameValuePairs.add(new BasicNameValuePair("city", mEditState.getText().toString().trim()));
                        }
                        else
                        {
                            nameValuePairs.add(new BasicNameValuePair("city", textState.getText().toString().trim()));
                        }
                    }
                    else
                    {
                        // Other modes send the typed city, address and country as they are.
                        nameValuePairs.add(new BasicNameValuePair("city", ciudad));
                        nameValuePairs.add(new BasicNameValuePair("address", direccion));
                        nameValuePairs.add(new BasicNameValuePair("country", pais));
                    }
                }

                // Only free and flat send the PayPal transaction id.
                if (methodConts.equals("free") || methodConts.equals("flat"))
                {
                    nameValuePairs.add(new BasicNameValuePair("paypal", paypalTrans));
                }

                nameValuePairs.add(new BasicNameValuePair("firstname", nombre));
                nameValuePairs.add(new BasicNameValuePair("lastname", apellidos));
                nameValuePairs.add(new BasicNameValuePair("email", email));
                nameValuePairs.add(new BasicNameValuePair("phone", telefono));
                nameValuePairs.add(new BasicNameValuePair("dni", dni));

                // order_size is followed by id_pN and quantity_pN pairs counted from 1; two rows
                // give id_p1, quantity_p1, id_p2 and quantity_p2.
                nameValuePairs.add(new BasicNameValuePair("order_size", String.valueOf(mListaProductos.size())));

                for (int i = 0; i < mListaProductos.size(); i++)
                {
                    if (Consts.PS_CONFIG)
                    {
                        if (!mListaProductos.get(i).getmIdPrestashop().equals(""))
                        {
                            // PS_CONFIG ids join both keys with a dash, so 12 and 34 give 12-34;
                            // rows without a second key send mId alone.
                            nameValuePairs.add(new BasicNameValuePair("id_p" + (i + 1), String.valueOf(mListaProductos.get(i).getmId() + "-" + mListaProductos.get(i).getmIdPrestashop())));
                        }
                        else
                        {
                            nameValuePairs.add(new BasicNameValuePair("id_p" + (i + 1), String.valueOf(mListaProductos.get(i).getmId())));
                        }
                    }
                    else
                    {
                        nameValuePairs.add(new BasicNameValuePair("id_p" + (i + 1), String.valueOf(mListaProductos.get(i).getmId())));
                    }

                    nameValuePairs.add(new BasicNameValuePair("quantity_p" + (i + 1), String.valueOf(mListaProductos.get(i).getQuantity())));
                }

                // Envíamos la referral
                nameValuePairs.add(new BasicNameValuePair("referral", "Android"));

                // Form-encoded as UTF-8, so accented names and addresses survive the post.
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                // Execute HTTP Post Request
                HttpResponse response = httpclient.execute(httppost);
                // The body is read before the status check, so the server's text also reaches the
                // failure toast.
                respStr = EntityUtils.toString(response.getEntity());

                // 200 alone counts as success; any other status, 201 included, goes to the failure
                // branch.
                if (response.getStatusLine().getStatusCode() == RESPONSE_OK)
                {
                    opcionDevuelta = 1;
                }
                else
                {
                    opcionDevuelta = 2;
                }
            }
            catch (IOException e)
            {
                // Network failure; respStr stays empty and onPostExecute shows the internal-error
                // toast.
                opcionDevuelta = 3;
            }
            return respStr;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            // Marks the payment round trip as finished.
            flagResumeAfterPay = true;

            paying = false;

            // Safe only because every caller sets showProgressDialog to true; with the flag false,
            // progress could still be null here.
            progress.dismiss();
            switch (opcionDevuelta)
            {
                case 1:

                    // In WOO_CONFIG the response is a JSON object and only its order value is
                    // passed on; a parse failure passes an empty string.
                    if (Consts.WOO_CONFIG)
                    {
                        try
                        {
                            JSONObject jsonObject = new JSONObject(result);
                            result = jsonObject.getString("order");
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                            result = "";
                        }
                    }

                    // Saves contact and address fields so onCreateView can prefill the form next
                    // time; the address key is spelled direcion both here and where it is read.
                    SharedPreferences.Editor editor = mPreferences.edit();
                    editor.putString("telefono", telefono);
                    editor.putString("dni", dni);
                    editor.putString("ciudad", ciudad);
                    editor.putString("direcion", direccion);
                    editor.putString("cp", cp);
                    editor.putString("pais", pais);
                    // SharedPreferencesCompat.apply is used to commit the editor.
                    SharedPreferencesCompat.apply(editor);

                    // OrderOkDialog receives the whole body, or the extracted order value in
                    // WOO_CONFIG, under the extra Pedido.
                    Intent i = new Intent(getActivity(), OrderOkDialog.class);
                    i.putExtra("Pedido", result);

                    startActivity(i);
                    break;
                case 2:
                    // The raw response body is shown first, then the generic failure message.
                    Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
                    Toast.makeText(getActivity(), R.string.ha_sido_imposible_enviar_los_datos, Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(getActivity(), R.string.error_interno, Toast.LENGTH_SHORT).show();
                    break;
            }
        }

        public boolean isShowProgressDialog()
        {
            return showProgressDialog;
        }

        public void setShowProgressDialog(boolean showProgressDialog)
        {
            this.showProgressDialog = showProgressDialog;
        }
    }

    /**
     * Progress dialog of UserSendInfoAfterBuyTask. There is one field, so a newer task replaces
     * the reference held by an earlier one.
     */
    ProgressDialog progress;

    /**
     * Reads shop settings from the default preferences, prepares PayPalService when a client id
     * exists, binds the views, and prefills the form from saved values. It then picks button texts
     * and visible sections from the registration settings. Some branches return early, and each
     * return path binds numTotalProductsCarrito first, because ObtenerCarrito writes to it.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        // Two decimals both ways, so 5 shows as 5.00 and 5.678 as 5.68.
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);

        // Both dialogs use the dark device theme; pDialogTaxes is created later, once per request.
        pDialogSending = new ProgressDialog(getActivity(), ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
        pDialogShipping = new ProgressDialog(getActivity(), ProgressDialog.THEME_DEVICE_DEFAULT_DARK);

        // Inflated with a null parent, so the root's layout_ attributes are not applied to any
        // container.
        View v = inflater.inflate(R.layout.carrito_fragment, null);

        mLayoutRootNode = (ViewGroup) v.findViewById(R.id.shop_home_menu_rootNode);

        // Se buscan las animaciones y se preparan
        animationIn = AnimationUtils.loadAnimation(getActivity(), R.anim.top_to_mid);
        // top_to_mid and mid_to_top animate the cart badge on quantity changes.
        animationOut = AnimationUtils.loadAnimation(getActivity(), R.anim.mid_to_top);

        // All shop settings, the API key and the saved buyer fields come from the default shared
        // preferences.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        registrationFieldsAvailable = mPreferences.getBoolean("registration_fields_set", false);

        /**** Cargamos drawable **/

        // Pagar
        Drawable backgroundDrawable = AppConfigUtils.createBorderedBackground(getActivity(), AppConfigUtils.getConfiguration(getActivity()).mainColorHEX, "#CCCCCC");
        Drawable backgroundDrawableTouch = AppConfigUtils.createBorderedBackground(getActivity(), AppConfigUtils.getConfiguration(getActivity()).hoverColorHEX, "#CCCCCC");
        // The pay button and the update row get the same pair of bordered backgrounds: the main
        // colour normally and the hover colour while pressed.
        StateListDrawable d = AppConfigUtils.createStateDrawable(backgroundDrawable, backgroundDrawableTouch);


        // Layout de actualizar usuario
        Drawable backgroundDrawable2 = AppConfigUtils.createBorderedBackground(getActivity(), AppConfigUtils.getConfiguration(getActivity()).mainColorHEX, "#CCCCCC");
        Drawable backgroundDrawableTouch2 = AppConfigUtils.createBorderedBackground(getActivity(), AppConfigUtils.getConfiguration(getActivity()).hoverColorHEX, "#CCCCCC");
        StateListDrawable d2 = AppConfigUtils.createStateDrawable(backgroundDrawable2, backgroundDrawableTouch2);


        btnPagar = (Button) v.findViewById(R.id.btnPay);
        btnPagar.setOnClickListener(this);
        // setBackgroundDrawable applies the state list, so the colour changes with the press
        // state.
        btnPagar.setBackgroundDrawable(d);


        // Read once here; a key saved later is seen only when the view is created again.
        x_api_key = mPreferences.getString("X-API-KEY", "");
        idUserDevice = mPreferences.getString("id_device", "");

        gastosEnvioConsts = mPreferences.getString("SHIP_PRICE", "");
        // Read before the shipping block below, which depends on it.
        methodConts = mPreferences.getString("SHIP_METHOD", "");
        paypalId = mPreferences.getString("SHIP_PAYPAL", "");
        need_register = mPreferences.getString("NEED_REGISTER", "");


        //Si no está definido
        if (methodConts.equals("undefined"))
        {
            // With no shipping method, the pay button shows the shop-unavailable text; onClick
            // starts a payment only when the text equals realizar_pago.
            btnPagar.setText(R.string.tienda_en_obras_disculpen_las_molestias);
        }
        else
        {
            // free and ret never charge shipping, whatever SHIP_PRICE holds.
            if (methodConts.equals("free") || methodConts.equals("ret"))
            {
                if (gastosEnvioConsts.equals("undefined") || gastosEnvioConsts.equals(""))
                {
                    gastosEnvio = 0.0f;
                }
                else
                {
                    gastosEnvio = 0.0f;
                }
            }
            else
            {
                if (gastosEnvioConsts.equals("undefined") || gastosEnvioConsts.equals(""))
                {
                    gastosEnvio = 0.0f;
                }
                else
                {
                    // Other methods parse SHIP_PRICE as a float, for example 4.95; a non-numeric
                    // value throws NumberFormatException here.
                    gastosEnvio = Float.parseFloat(gastosEnvioConsts);
                }
            }
        }
        // Magento and WooCommerce orders pay the shop's shipping, as the cart's total shows it
        gastosEnvioMg = gastosEnvioWoo = gastosEnvio;

        // With an empty or undefined PayPal id, no configuration is built, config stays null and
        // the button shows the unavailable text.
        if (paypalId.equals("undefined") || paypalId.equals(""))
        {
            btnPagar.setText(R.string.tienda_en_obras_disculpen_las_molestias);
        }
        else
        {
            // Stored in the static field, so it is shared with any other instance of this
            // fragment.
            CONFIG_CLIENT_ID = paypalId;

            // Card payments are accepted inside PayPal's flow; the merchant name is the app title.
            config = new PayPalConfiguration().environment(CONFIG_ENVIRONMENT)
                    .clientId(CONFIG_CLIENT_ID)
                    .acceptCreditCards(true)
                    .merchantName(AppConfigUtils.getConfiguration(getActivity()).title)
                    .merchantPrivacyPolicyUri(Uri.parse("https://www.paypal.com/webapps/mpp/ua/privacy-full"))
                    .merchantUserAgreementUri(Uri.parse("https://www.paypal.com/webapps/mpp/ua/useragreement-full"));


            Intent intent = new Intent(getActivity(), PayPalService.class);

            intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);

            // PayPalService is started with the configuration before any PaymentActivity can open;
            // onDestroy stops it.
            getActivity().startService(intent);
        }


        // Must run before onResume, which shows thumbnails through imageLoader with these options.
        setupImageWorker();

        // The badge is looked up in the activity's view tree, so the activity layout must contain
        // it.
        mMenuCountChart = (TextView) (getActivity().findViewById(R.id.shop_home_bar_chart_count));

        imageCarrito = (TextView) v.findViewById(R.id.imageCarrito);
        imageCarrito.setTypeface(AppConfigUtils.getCategoriesFont(getActivity()));
        imageCarrito.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));

        layoutCarrito = (LinearLayout) v.findViewById(R.id.layoutCarrito);
        layoutDetallesCompra = (LinearLayout) v.findViewById(R.id.resumenCompra);
        layoutNoCarrito = (LinearLayout) v.findViewById(R.id.noCarrito);
        layoutEnvio = (LinearLayout) v.findViewById(R.id.layoutEnvio);

        // mTextTotalCarrito holds the amount, from textTotalInfo, and mTextTotalInfo the label,
        // from textTotal.
        mTextTotalCarrito = (TextView) v.findViewById(R.id.textTotalInfo);
        mTextTotalInfo = (TextView) v.findViewById(R.id.textTotal);
        mTextTotalCarrito.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));

        mTextImpuestosTotal = (TextView) v.findViewById(R.id.textImpuestosTotal);
        mTextImpuestosInfo = (TextView) v.findViewById(R.id.textImpuestos);
        mTextImpuestosGastosEnvioInfo = (TextView) v.findViewById(R.id.impuestos_info);

        mTextSubTotal = (TextView) v.findViewById(R.id.textSubTotalTotal);
        mTextSubTotalInfo = (TextView) v.findViewById(R.id.textSubTotal);

        mTextGastosEnvioTotal = (TextView) v.findViewById(R.id.textGastosEnvioTotal);
        mTextGastosInfo = (TextView) v.findViewById(R.id.textGastosEnvio);

        // The shipping label is replaced for cod and ret; other methods keep the layout's text.
        if (methodConts.equals("cod"))
        {
            mTextGastosInfo.setText(R.string.contrareembolso);
        }
        else if (methodConts.equals("ret"))
        {
            mTextGastosInfo.setText(R.string.recogida_en_tienda);
        }

        checkTerms = (CheckBox) v.findViewById(R.id.checkTerms);
        // The terms text is HTML; LinkMovementMethod makes its links tappable inside the checkbox.
        checkTerms.setText(Html.fromHtml(getActivity().getResources().getString(R.string.terminosCompra)));
        checkTerms.setMovementMethod(LinkMovementMethod.getInstance());
        checkTerms.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));

        mMenuChart = (TextView) (getActivity().findViewById(R.id.shop_home_bar_chart));
        mMenuChart.setTypeface(AppConfigUtils.getCategoriesFont(getActivity()));
        // The cart menu item is routed to this fragment's onClick, which only debounces it, since
        // neither branch matches it.
        mMenuChart.setOnClickListener(this);

        user = (TextView) v.findViewById(R.id.user);
        user.setTypeface(AppConfigUtils.getCategoriesFont(getActivity()));

        update = (TextView) v.findViewById(R.id.update);
        layoutUpdate = (LinearLayout) v.findViewById(R.id.layoutUpdate);
        layoutUpdate.setBackgroundDrawable(d2);

        // A tap opens PreRegisterActivity through onClick.
        layoutUpdate.setOnClickListener(this);

        // Form prefill: name, surname and email come from registration; the rest from the values
        // saved after the last order.
        nombre = mPreferences.getString("usuarioRegistro", "");
        apellidos = mPreferences.getString("apellidoRegistro", "");
        email = mPreferences.getString("emailRegistro", "");
        telefono =  mPreferences.getString("telefono", "");
        direccion =  mPreferences.getString("direcion", "");
        ciudad =  mPreferences.getString("ciudad", "");
        cp = mPreferences.getString("cp", "");
        pais = mPreferences.getString("pais", "");
        dni = mPreferences.getString("dni", "");

        // password and xid are loaded with the other saved fields.
        password = mPreferences.getString("password", "");
        xid = mPreferences.getString("xid", "");

        mEditNombre = (EditText) v.findViewById(R.id.editTextNombre);
        mEditNombre.setText(nombre);

        mEditApellidos = (EditText) v.findViewById(R.id.editTextApellidos);
        mEditApellidos.setText(apellidos);

        mEditTelefono = (EditText) v.findViewById(R.id.editTextTelefono);
        mEditTelefono.setText(telefono);

        mEditEmail = (EditText) v.findViewById(R.id.editTextMail);
        mEditEmail.setText(email);

        mEditDireccion = (EditText) v.findViewById(R.id.editTextAddress);
        mEditDireccion.setText(direccion);

        mEditCiudad = (EditText) v.findViewById(R.id.editTextCity);
        mEditCiudad.setText(ciudad);

        mEditZIP = (EditText) v.findViewById(R.id.editTextZIP);
        mEditZIP.setText(cp);

        mEditCountry = (EditText) v.findViewById(R.id.editTextCountry);
        mEditCountry.setText(pais);

        mEditDNI = (EditText) v.findViewById(R.id.editTextDNI);
        mEditDNI.setText(dni);

        textCountry = (TextView) v.findViewById(R.id.textCountry);
        textCountry.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Taps within 1000 ms of the last accepted tap on any debounced control are
                // ignored, so a double tap opens one dialog.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }

                mLastClickTime = SystemClock.elapsedRealtime();

                // The list holds whatever countries GetCountries has loaded so far, empty until
                // its reply arrives.
                dialogCountries(textCountry).show();
            }
        });

        textState = (TextView) v.findViewById(R.id.textState);
        textState.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }

                mLastClickTime = SystemClock.elapsedRealtime();

                // Opens only after a country with states was picked; dialogCountries sets the tag
                // this dialog reads.
                dialogStates(textState).show();
            }
        });

        mEditState = (EditText) v.findViewById(R.id.editTextState);

        // Only PS_CONFIG loads the country list and uses the picker; other modes keep the
        // free-text field.
        if (Consts.PS_CONFIG) {
            new GetCountries().execute("https://www.backend.example/api/shopps/countries");

            mEditCountry.setVisibility(View.GONE);
            textCountry.setVisibility(View.VISIBLE);
        } else {
            mEditCountry.setVisibility(View.VISIBLE);
            textCountry.setVisibility(View.GONE);
        }

        // The state picker stays hidden until a country with states is picked.
        textState.setVisibility(View.GONE);

        // registration_fields_set turns the registration handling on; registerWizard then decides
        // the layout from need_register.
        if (registrationFieldsAvailable) {
            if (AppConfigUtils.getConfiguration(getActivity()).registerWizard) {
                // An unregistered device user sees the update row as a register option.
                if (idUserDevice.equals(""))
                {
                    update.setText(R.string.menu_register);
                }

                // undefined: no registration row and the unavailable text. For any method but ret
                // the view returns here, skipping the address hiding further down.
                if (need_register.equals("undefined")) {
                    layoutUpdate.setVisibility(View.GONE);
                    btnPagar.setText(R.string.tienda_en_obras_disculpen_las_molestias);

                    if (!methodConts.equals("ret")) {
                        numTotalProductsCarrito = (TextView) v.findViewById(R.id.numTotalProductosCarrito);
                        numTotalProductsCarrito.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));

                        return v;
                    }
                } else if (need_register.equals("false")) {
                    // false: buying without registration is allowed and the button offers payment.
                    layoutUpdate.setVisibility(View.GONE);
                    btnPagar.setText(R.string.realizar_pago);

                    // As above, only ret goes on to hide the address fields.
                    if (!methodConts.equals("ret")) {
                        numTotalProductsCarrito = (TextView) v.findViewById(R.id.numTotalProductosCarrito);
                        numTotalProductsCarrito.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));

                        return v;
                    }
                } else {
                    //Necesita registrarse si o si antes de comprar
                    if (idUserDevice.equals("")) {
                        // Registration is required and no device user is known, so the
                        // must-register text blocks payment in onClick.
                        update.setText(R.string.menu_register);
                        btnPagar.setText(R.string.es_necesario_estar_registrado_para_poder_comprar);
                    } else {
                        //Fija el email
                        mEditEmail.setEnabled(false);

                        //El usuario está registrado en el servidor, muestra el pagar como opción
                        btnPagar.setText(R.string.realizar_pago);

                        // A registered user picking up in the shop does not need the address
                        // fields.
                        if (methodConts.equals("ret")) {
                            mEditDireccion.setVisibility(View.GONE);
                            mEditCiudad.setVisibility(View.GONE);
                            mEditCountry.setVisibility(View.GONE);
                            mEditZIP.setVisibility(View.GONE);
                        }
                    }

                    // With registration required, the update row always shows, for registering or
                    // for updating data.
                    layoutUpdate.setVisibility(View.VISIBLE);

                    numTotalProductsCarrito = (TextView) v.findViewById(R.id.numTotalProductosCarrito);
                    numTotalProductsCarrito.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));

                    return v;
                }

                // Recogida en tienda: no se necesita dirección
                mEditDireccion.setVisibility(View.GONE);
                // Reached only when need_register is undefined or false and the method is ret, so
                // the address fields are hidden.
                mEditCiudad.setVisibility(View.GONE);
                mEditCountry.setVisibility(View.GONE);
                mEditZIP.setVisibility(View.GONE);
            }
            else {
                // Without the wizard the update row is hidden, and the button keeps the text set
                // above.
                layoutUpdate.setVisibility(View.GONE);
            }
        } else {
            // Oculta registro y actualización de usuario
            layoutUpdate.setVisibility(View.GONE);
            // Registration fields not set: the button text blocks payment.
            btnPagar.setText(R.string.es_necesario_estar_registrado_para_poder_comprar);
        }

        numTotalProductsCarrito = (TextView) v.findViewById(R.id.numTotalProductosCarrito);
        numTotalProductsCarrito.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));

        return v;
    }

    /**
     * Handles the pay button and the update row after a one-second debounce. Payment starts only
     * when the button reads realizar_pago. Methods other than cod and ret go through a stock check
     * with paying set, and that task continues to payment; cod and ret post the order at once.
     */
    @Override
    public void onClick(View v) {
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
            return;
        }

        // The time is recorded only for accepted taps, so a burst of taps keeps measuring from the
        // first.
        mLastClickTime = SystemClock.elapsedRealtime();

        if (v == btnPagar)
        {
            // The button text serves as state: only the realizar_pago text goes on.
            if ( btnPagar.getText().toString().equals(getActivity().getResources().getString(R.string.realizar_pago)) )
            {
                // These methods pay through PayPal, so stock and prices are checked first.
                if (!methodConts.equals("cod") && !methodConts.equals("ret"))
                {
                    if (checkTerms.isChecked())
                    {
                        if (checkDataSend())
                        {
                            // PS_CONFIG checks stock with the dash-joined ids and idAdvertiser;
                            // CheckProductsPS then goes on to taxes, carriers and PayPal.
                            if (Consts.PS_CONFIG)
                            {
                                // Set before the task starts, so its onPostExecute knows a payment
                                // is under way.
                                paying = true;

                                HashMap<String, String> hash = new HashMap<>();

                                hash.put("idAdvertiser", String.valueOf(AppConfigUtils.getConfiguration(getActivity()).idAdvertiser));

                                for (int i = 0; i < mListaProductos.size(); i++)
                                {
                                    if (!mListaProductos.get(i).getmIdPrestashop().equals(""))
                                    {
                                        hash.put("id_p" + (i + 1), String.valueOf(mListaProductos.get(i).getmId() + "-" + mListaProductos.get(i).getmIdPrestashop()));
                                    }
                                    else
                                    {
                                        hash.put("id_p" + (i + 1), String.valueOf(mListaProductos.get(i).getmId()));
                                    }
                                }

                                try
                                {
                                    //Comprobamos stock
                                    pDialogSending.setMessage(getString(R.string.checking_stock));
                                    pDialogSending.setCancelable(false);
                                    pDialogSending.show();
                                    CheckProductsPS mCheckProductsPS = new CheckProductsPS();
                                    mCheckProductsPS.setmValues(hash);
                                    mCheckProductsPS.execute("https://www.backend.example/api/shopps/product_stock");
                                }
                                catch (Exception ex)
                                {
                                }

                                // The return keeps the check for other modes below from also
                                // running.
                                return;
                            }

                            paying = true;

                            HashMap<String, String> hash = new HashMap<>();
                            // order_size followed by id_pN for each row, counted from 1.
                            hash.put("order_size", String.valueOf(mListaProductos.size()));

                            for (int i = 0; i < mListaProductos.size(); i++) {
                                ProductoComprado p = mListaProductos.get(i);

                                hash.put("id_p" + (i + 1), String.valueOf(p.getmId()));
                            }

                            // The activity is checked before the dialog and the task are started.
                            if (getActivity() != null) {
                                //Comprobamos stock
                                pDialogSending.setMessage(getString(R.string.checking_stock));
                                pDialogSending.setCancelable(false);
                                pDialogSending.show();
                                CheckProducts mCheckProducts = new CheckProducts();
                                mCheckProducts.setmValues(hash);
                                // CheckProducts compares stock and prices, and when nothing
                                // changed and paying is true, it opens PayPal.
                                mCheckProducts.execute("https://www.backend.example/api/shop/check_products");
                            }
                        }
                    }
                    else
                    {
                        // Terms not accepted: only a toast, and paying stays as it was.
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.please_check), Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    // cod and ret skip the stock check and PayPal; the order is posted directly
                    // when the network is up.
                    if (checkTerms.isChecked())
                    {
                        if (checkDataSend())
                        {
                            if (Utils.networkAvailable(getActivity()))
                            {
                                try
                                {
                                    UserSendInfoAfterBuyTask mUserSendInfoTask = new UserSendInfoAfterBuyTask();
                                    mUserSendInfoTask.setShowProgressDialog(true);

                                    // Same mode-dependent endpoint as in onActivityResult.
                                    String url = "https://www.backend.example/api/shop/saveOrder/format/json/";

                                    if (Consts.PS_CONFIG)
                                    {
                                        url = "https://www.backend.example/api/shopps/send";
                                    }

                                    mUserSendInfoTask.execute(url);
                                }
                                catch (Exception ex)
                                {
                                }
                            }
                            else
                            {
                                // Without network, the host activity swaps in NoInternetFragment.
                                Fragment newFragment = new NoInternetFragment();
                                ((PrincipalActivityShop) getActivity()).closeMenu();
                                ((PrincipalActivityShop) getActivity()).switchContent(newFragment);
                            }
                        }
                    }
                    else
                    {
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.please_check), Toast.LENGTH_SHORT).show();
                    }
                }
            }
            else if ( btnPagar.getText().toString().equals(R.string.es_necesario_estar_registrado_para_poder_comprar) )
            {
            }
            else if ( btnPagar.getText().toString().equals(R.string.tienda_en_obras_disculpen_las_molestias))
            {
            }
        }
        else
        {
            if (v == layoutUpdate)
            {
                // Opens PreRegisterActivity with the extra Vengo set to Tienda, through the app's
                // transition helper.
                Intent i = new Intent(getActivity(), PreRegisterActivity.class);
                i.putExtra("Vengo", "Tienda");

                AppConfigUtils.startActivityWithTransition(getActivity(), i);
            }
        }
    }

    /**
     * Stops the PayPalService started in onCreateView before the superclass tears the fragment
     * down; the stop is sent even when config was never built.
     */
    @Override
    public void onDestroy()
    {
        getActivity().stopService(new Intent(getActivity(), PayPalService.class));
        super.onDestroy();
    }

    /**
     * Rebuilds the cart screen on each resume and after every cart change. It refreshes the
     * registration row, reloads rows from the provider, starts the mode's stock check, inflates
     * one row per product and writes subtotal, shipping and total. Listeners and tasks also call
     * it directly as a refresh.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // Keeps the soft keyboard hidden when the screen comes back.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Rows are removed first, so repeated calls never duplicate them.
        layoutCarrito.removeAllViews();

        if (registrationFieldsAvailable)
        {
            // With the wizard, the row shows only while the device user is unregistered.
            if (AppConfigUtils.getConfiguration(getActivity()).registerWizard)
            {
                if (idUserDevice.equals(""))
                {
                    layoutUpdate.setVisibility(View.VISIBLE);
                }
                else
                {
                    layoutUpdate.setVisibility(View.GONE);
                }
            }
            else
            {
                layoutUpdate.setVisibility(View.GONE);
            }
        }
        else
        {
            // Oculta registro y actualización de usuario
            layoutUpdate.setVisibility(View.GONE);
            // Registration fields not set: payment stays blocked by the button text.
            btnPagar.setText(R.string.es_necesario_estar_registrado_para_poder_comprar);
        }

        // Must run before the counts below, which read the refreshed list.
        ObtenerCarrito();

        // An empty list means an empty cart, whatever the badge shows.
        boolean carritoVacio = mListaProductos.size() != 0 ? false : true;

        if (!carritoVacio)
        {
            layoutDetallesCompra.setVisibility(View.VISIBLE);
            layoutEnvio.setVisibility(View.VISIBLE);
            layoutNoCarrito.setVisibility(View.GONE);
        }
        else
        {
            // An empty cart hides the summary, the shipping section and the pay button, and shows
            // the empty-cart view.
            layoutDetallesCompra.setVisibility(View.GONE);
            layoutEnvio.setVisibility(View.GONE);
            btnPagar.setVisibility(View.GONE);

            layoutNoCarrito.setVisibility(View.VISIBLE);
        }

        // A local formatter, separate from the field, with the same two-decimal setting.
        NumberFormat formatter = NumberFormat.getNumberInstance();
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);

        // The check depends on the mode: with none of MG, PS or WOO set, CheckProducts runs; in
        // PS_CONFIG, CheckProductsPS. MG_CONFIG and WOO_CONFIG start no check here.
        if (!Consts.MG_CONFIG && !Consts.PS_CONFIG && !Consts.WOO_CONFIG)
        {
            // Offline, the host activity swaps in NoInternetFragment before any request.
            if (!Utils.networkAvailable(getActivity()))
            {
                Fragment newFragment = new NoInternetFragment();
                ((PrincipalActivityShop) getActivity()).closeMenu();
                ((PrincipalActivityShop) getActivity()).switchContent(newFragment);
            }
            else
            {
                // Same request form as the pay path in onClick: order_size and id_pN, counted from
                // 1.
                HashMap<String, String> hash = new HashMap<>();
                hash.put("order_size", String.valueOf(mListaProductos.size()));

                ProductoComprado p;

                for (int i = 0; i < mListaProductos.size(); i++)
                {
                    p = mListaProductos.get(i);

                    hash.put("id_p" + (i + 1), String.valueOf(p.getmId()));
                }

                try
                {
                    // Comprobamos stock
                    pDialogSending.setMessage(getString(R.string.checking_stock));
                    pDialogSending.setCancelable(false);
                    // pDialogSending shows on each resume that starts a check; the task's
                    // onPostExecute dismisses it.
                    pDialogSending.show();

                    // paying is not set here, so a successful check only refreshes products and
                    // goes no further.
                    CheckProducts mCheckProducts = new CheckProducts();
                    mCheckProducts.setmValues(hash);
                    mCheckProducts.execute("https://www.backend.example/api/shop/check_products");
                }
                catch (Exception ex)
                {
                }
            }
        }
        else if (Consts.PS_CONFIG)
        {
            if (!Utils.networkAvailable(getActivity()))
            {
                Fragment newFragment = new NoInternetFragment();
                ((PrincipalActivityShop) getActivity()).closeMenu();
                ((PrincipalActivityShop) getActivity()).switchContent(newFragment);
            }
            else
            {
                HashMap<String, String> hash = new HashMap<>();
                // The PS_CONFIG stock request carries the advertiser id and the dash-joined ids,
                // with no order_size.
                hash.put("idAdvertiser", String.valueOf(AppConfigUtils.getConfiguration(getActivity()).idAdvertiser));

                for (int i = 0; i < mListaProductos.size(); i++)
                {
                    if (!mListaProductos.get(i).getmIdPrestashop().equals(""))
                    {
                        hash.put("id_p" + (i + 1), String.valueOf(mListaProductos.get(i).getmId() + "-" + mListaProductos.get(i).getmIdPrestashop()));
                    }
                    else
                    {
                        hash.put("id_p" + (i + 1), String.valueOf(mListaProductos.get(i).getmId()));
                    }
                }

                try
                {
                    // Comprobamos stock
                    pDialogSending.setMessage(getString(R.string.checking_stock));
                    pDialogSending.setCancelable(false);
                    pDialogSending.show();

                    CheckProductsPS mCheckProductsPS = new CheckProductsPS();
                    mCheckProductsPS.setmValues(hash);
                    mCheckProductsPS.execute("https://www.backend.example/api/shopps/product_stock");
                }
                catch (Exception ex)
                {
                }
            }
        }

        LayoutInflater inflater;

        for (int i = 0; i < mListaProductos.size(); i++)
        {
            // The rows are built from the same list the stock task reads, which the task may
            // change before its reply arrives.
            inflater = getActivity().getLayoutInflater();

            // Each row is inflated without a parent and added to layoutCarrito at the end of the
            // loop.
            RelativeLayout listView = (RelativeLayout) inflater.inflate(R.layout.list_row_carrito, null);

            // Final so the image click listener below can read it.
            final ProductoComprado productoComprado = mListaProductos.get(i);

            final ImageView viewImageProducto = (ImageView) listView.findViewById(R.id.imgCoverProductoCarrito);
            // The image link is kept as the view's tag.
            viewImageProducto.setTag(productoComprado.getLink_img());
            viewImageProducto.setScaleType(ImageView.ScaleType.CENTER_CROP);
            viewImageProducto.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    // The full image opens only for a non-empty link; PS_CONFIG links are
                    // absolute, while other modes store paths under the backend host.
                    if (!productoComprado.getLink_img().equals(""))
                    {
                        Intent i = new Intent(getActivity(), ImageCarritoDialog.class);

                        if (Consts.PS_CONFIG)
                        {
                            i.putExtra("UrlImagen", productoComprado.getLink_img());
                            startActivity(i);
                        }
                        else
                        {
                            i.putExtra("UrlImagen", "https://www.backend.example/" + productoComprado.getLink_img());
                            startActivity(i);
                        }
                    }
                }
            });

            TextView textNombre = (TextView) listView.findViewById(R.id.title);

            TextView textOptions = (TextView) listView.findViewById(R.id.options);

            TextView textPrecio = (TextView) listView.findViewById(R.id.textPrecioProducto);

            TextView textNumeroCantidad = (TextView) listView.findViewById(R.id.textNumeroCantidad);
            // The quantity text is what the minus and plus listeners read back.
            textNumeroCantidad.setText(String.valueOf(productoComprado.getQuantity()));

            float precioTexto = productoComprado.getmPrecio();
            float precioTextoOferta = productoComprado.getmPrecioOferta();

            // Row price uses the offer when it is non-zero.
            if (precioTextoOferta != 0)
            {
                precioTexto = precioTextoOferta;
            }

            // Row price is the unit price times the quantity; an offer of 8.00 with quantity 3
            // gives 24.00.
            precioTexto = precioTexto * productoComprado.getQuantity();

            // SHIP_COIN comes before the amount, which is the layout the listeners parse back.
            textPrecio.setText(mPreferences.getString("SHIP_COIN", "") + formatter.format(precioTexto));

            TextView textMenos = (TextView) listView.findViewById(R.id.btnCantidadMenos);
            // Each button carries the product as its tag; the shared listeners read it from there.
            textMenos.setTag(productoComprado);
            textMenos.setOnClickListener(lessClickListener);
            textMenos.setTypeface(AppConfigUtils.getToolsFont(getActivity()));

            TextView textMas = (TextView) listView.findViewById(R.id.btnCantidadMas);
            textMas.setTag(productoComprado);
            textMas.setOnClickListener(moreClickListener);
            textMas.setTypeface(AppConfigUtils.getToolsFont(getActivity()));

            TextView textDelete = (TextView) listView.findViewById(R.id.textDelete);
            textDelete.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));
            textDelete.setTypeface(AppConfigUtils.getToolsFont(getActivity()));
            textDelete.setTag(productoComprado);
            textDelete.setOnClickListener(deleteClickListener);

            viewImageProducto.setAdjustViewBounds(true);

            // An empty link shows default_img without asking the loader.
            if (productoComprado.getLink_img().equals(""))
            {
                viewImageProducto.setImageResource(R.drawable.default_img);
            }
            else
            {
                String img;

                if (Consts.PS_CONFIG)
                {
                    img = productoComprado.getLink_img();
                }
                else
                {
                    // Outside PS_CONFIG, the stored path is joined to the backend host.
                    img = "https://www.backend.example/" + productoComprado.getLink_img();
                }

                // The callbacks are empty; the options already show default_img on failure.
                imageLoader.displayImage(img, viewImageProducto, options, new SimpleImageLoadingListener()
                {
                    @Override
                    public void onLoadingStarted(String imageUri, View view)
                    {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                    {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                    {
                    }
                }, new ImageLoadingProgressListener()
                {
                    @Override
                    public void onProgressUpdate(String s, View view, int i, int i2)
                    {
                    }
                });
            }

            textNombre.setText(productoComprado.getmNombre());

            // Product options show only in the three shop modes, and only when non-empty.
            if (Consts.MG_CONFIG || Consts.PS_CONFIG || Consts.WOO_CONFIG)
            {
                if (productoComprado.getOptions() != null && !productoComprado.getOptions().equals(""))
                {
                    textOptions.setVisibility(View.VISIBLE);
                    textOptions.setText(productoComprado.getOptions());
                }
            }

            // totalCarrito sums the row prices; 24.00 and 1.00 give 25.00 after two rows.
            totalCarrito = totalCarrito + precioTexto;
            // An interim unformatted text, such as $25.0, which the formatted total below
            // replaces.
            mTextTotalCarrito.setText(mPreferences.getString("SHIP_COIN", "") + totalCarrito);

            layoutCarrito.addView(listView);
        }

        // Stores the subtotal unformatted, such as 25.0.
        subTotalParaEnvio = String.valueOf(totalCarrito);

        // Subtotal
        mTextSubTotal.setText(mPreferences.getString("SHIP_COIN", "") + formatter.format(totalCarrito));

        // Gastos envío
        mTextGastosEnvioTotal.setText(mPreferences.getString("SHIP_COIN", "") + formatter.format(gastosEnvio));

        // Total = subtotal + gastosEnvio, for example 25.00 + 4.95 = 29.95. The shipping shown is
        // gastosEnvio in every mode, while PS_CONFIG pays gastosEnvioPs through PayPal.
        totalCarrito = totalCarrito + gastosEnvio;
        mTextTotalCarrito.setText(mPreferences.getString("SHIP_COIN", "") + formatter.format(totalCarrito));
        // Reset so the next call starts its sum from 0.
        totalCarrito = 0.0f;

        // In the shop modes the subtotal and shipping rows hide and the total label gets an
        // asterisk; otherwise the taxes and shipping note hides.
        if (Consts.MG_CONFIG || Consts.PS_CONFIG || Consts.WOO_CONFIG)
        {
            mTextSubTotal.setVisibility(View.GONE);
            mTextSubTotalInfo.setVisibility(View.GONE);
            mTextGastosEnvioTotal.setVisibility(View.GONE);
            mTextGastosInfo.setVisibility(View.GONE);

            mTextTotalInfo.setText(getResources().getString(R.string.total_compra) + "*");
        }
        else
        {
            mTextImpuestosGastosEnvioInfo.setVisibility(View.GONE);
        }
    }

    /**
     * Posts cart ids to the stock endpoint and reconciles the reply with the cart. Rows missing
     * from the reply are deleted, out-of-stock rows are dropped, prices and stock are refreshed,
     * and quantities are capped. If anything changed, it shows ChangeStockProductsDialog and
     * rebuilds; if nothing changed and paying is set, it posts the order for cod or ret, or opens
     * PayPal.
     */
    class CheckProducts extends AsyncTask<String, String, String>
    {
        /**
         * Request fields, set through setmValues before execute.
         */
        HashMap<String, String> mValues = new HashMap<String, String>();
        /**
         * Its own result code: 1 on HTTP 200 and 3 otherwise. It stays 0 after an I/O error, which
         * onPostExecute also treats as failure.
         */
        private int opcionDevuelta = 0;
        /**
         * Stored by its setter and returned by its getter.
         */
        private boolean showProgressDialog = false;
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... urls)
        {
            String respStr = "";

            // Create a new HttpClient and Post Header
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(urls[0]);

            httppost.setHeader("X-API-KEY", x_api_key);

            try
            {
                // Add your data
                List<NameValuePair> mValuesTemp = new ArrayList<NameValuePair>(2);

                // Map entries become form fields; their order follows HashMap iteration, not
                // insertion.
                for (Map.Entry<String, String> entry : this.getmValues().entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();

                    mValuesTemp.add(new BasicNameValuePair(key, value));
                }

                httppost.setEntity(new UrlEncodedFormEntity(mValuesTemp, "UTF-8"));

                // Execute HTTP Post Request
                HttpResponse response = httpclient.execute(httppost);
                // The body is read before the status is tested, so the reply text is available
                // either way.
                respStr = EntityUtils.toString(response.getEntity());

                if (response.getStatusLine().getStatusCode() == RESPONSE_OK)
                {
                    opcionDevuelta = 1;
                }
                else
                {
                    opcionDevuelta = 3;
                }
            }
            catch (IOException e)
            {}
            return respStr;
        }

        public HashMap<String, String> getmValues() {
            return mValues;
        }

        public boolean isShowProgressDialog()
        {
            return showProgressDialog;
        }

        @Override protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            // Dismisses the dialog that the caller showed before execute.
            pDialogSending.dismiss();

            // Any failure ends a payment in progress without touching the cart.
            if (opcionDevuelta != 1)
            {
                paying = false;
                return;
            }

            // Both messages start with a heading string and gain one "- name" line for each
            // affected product.
            String titulo = getString(R.string.the_following_products_modified);
            String messageNoStock = getString(R.string.the_following_products_no_stock);

            // These counters and flags decide below whether the change dialog opens and which
            // messages it carries.
            int cambiosPrecio = 0;
            int cambiosStock = 0;
            boolean todosProductosStock = true;
            boolean preciosCorrectos = true;

            try
            {
                // The reply is an array of objects with id, stock, price and salePrice values.
                JSONArray rootArray = new JSONArray(result);

                // An empty array is handled in the else branch as no stock for the whole cart.
                if (rootArray.length() != 0)
                {
                    // A length mismatch means some rows are missing from the reply. Each cart row
                    // whose mId matches no reply id is deleted and listed as out of stock; three
                    // rows with two reply entries lose the unmatched one.
                    if (rootArray.length() != mListaProductos.size())
                    {
                        boolean encontrado = false;

                        for (int i3 = 0; i3 < mListaProductos.size(); i3++)
                        {
                            ProductoComprado p = mListaProductos.get(i3);
                            encontrado = false;

                            for (int i2 = 0; i2 < rootArray.length(); i2++)
                            {
                                JSONObject rootObjectTemp = rootArray.getJSONObject(i2);
                                String id = rootObjectTemp.getString("id");

                                //El producto de la tienda no está entre los que tienen
                                if (id.equals(p.getmId()))
                                {
                                    encontrado = true;

                                    break;
                                }
                            }

                            if (!encontrado)
                            {
                                //Actualizo el dato de si todos hay stock disponible
                                cambiosStock++;
                                p.setContext(getActivity());
                                // The row is deleted from storage but stays in mListaProductos
                                // until the next reload.
                                p.delete();
                                messageNoStock = messageNoStock + "\n- " + p.getmNombre();
                                todosProductosStock = false;
                            }
                        }
                    }

                    // Each reply entry updates the first cart row with the same mId.
                    for (int i = 0; i < rootArray.length(); i++)
                    {
                        JSONObject rootObject = rootArray.getJSONObject(i);

                        String id = rootObject.getString("id");

                        for (int i2 = 0; i2 < mListaProductos.size(); i2++)
                        {
                            ProductoComprado p = mListaProductos.get(i2);

                            if (!p.getmId().equals(id))
                            {
                                continue;
                            }

                            p.setContext(getActivity());

                            int stock;

                            // Stock arrives as a string and is parsed to an int.
                            stock = Integer.valueOf(rootObject.getString("stock"));

                            // For stock below 1 the quantity is set to that stock, so a stock of 0
                            // ends in the delete after the update.
                            if (stock < 1)
                            {
                                cambiosStock++;
                                messageNoStock = messageNoStock + "\n- " + p.getmNombre();
                                p.setContext(AppGlobals.context());
                                p.setQuantity(Integer.valueOf(rootObject.getString("stock")));
                                todosProductosStock = false;
                            }
                            else
                            {
                                // cambiosPrecio counts every row that passed the stock test, not
                                // only changed prices; it decides whether the price message is
                                // attached.
                                cambiosPrecio++;
                                //Verificamos la consistencia del precio guardado con el actual
                                float precioGuardado = p.getmPrecio();
                                float precioOfertaGuardado = p.getmPrecioOferta();
                                float precioOnline = Float.parseFloat(rootObject.getString("price"));
                                float precioOfertaOnline = Float.parseFloat(rootObject.getString("salePrice"));

                                // Stored and server prices are compared as exact floats, regular
                                // and offer alike.
                                if ((precioGuardado != precioOnline) || (precioOfertaGuardado != precioOfertaOnline))
                                {
                                    titulo = titulo + "\n- " + p.getmNombre() + " " + getString(R.string.change_price);
                                    preciosCorrectos = false;
                                }

                                // The server's prices replace the stored ones whether or not they
                                // differed.
                                p.setmPrecio(Float.parseFloat(rootObject.getString("price")));
                                p.setmPrecioOferta(Float.parseFloat(rootObject.getString("salePrice")));

                                int stockGuardado = p.getmStock();
                                int stockOnline = Integer.valueOf(rootObject.getString("stock"));

                                p.setmStock(Integer.valueOf(rootObject.getString("stock")));

                                // A quantity above stock is capped: with 5 wanted and 3 left it
                                // becomes 3. The note is appended as and_stock if the product is
                                // already listed for a price change, otherwise as a new line.
                                if (p.getQuantity() > stockOnline)
                                {
                                    p.setQuantity(Integer.valueOf(rootObject.getString("stock")));

                                    if (p.getQuantity() != 0)
                                    {
                                        if (titulo.contains(p.getmNombre()))
                                        {
                                            titulo = titulo + getString(R.string.and_stock);
                                        }
                                        else
                                        {
                                            titulo = titulo + "\n- " + p.getmNombre()+ " " + getString(R.string.and_stock_available);
                                        }
                                    }

                                    todosProductosStock = false;
                                }
                            }

                            // Saved before the zero test, so a row capped to 0 is written once and
                            // then deleted.
                            p.update();

                            if (p.getQuantity() == 0)
                            {
                                p.delete();
                            }

                            // Only the first matching cart row is updated for each reply entry.
                            break;
                        }
                    }
                }
                else
                {
                    // Empty reply: every cart row counts as out of stock and is deleted.
                    paying = false;

                    for (int i3 = 0; i3 < mListaProductos.size(); i3++)
                    {
                        cambiosStock++;
                        ProductoComprado p = mListaProductos.get(i3);
                        p.setContext(getActivity());
                        p.delete();
                        messageNoStock = messageNoStock + "\n- " + p.getmNombre();
                    }

                    // Rebuilt at once, so the cart shows empty before the dialog opens.
                    onResume();

                    if (!vengo.equals("compra"))
                    {
                        Intent i = new Intent(getActivity(), ChangeStockProductsDialog.class);

                        if (cambiosStock != 0)
                        {
                            i.putExtra("messageNoStock", messageNoStock);
                        }

                        startActivity(i);
                    }

                    // The flags are reset, so the block below does not show the dialog a second
                    // time.
                    cambiosPrecio = 0;
                    todosProductosStock = true;
                    preciosCorrectos = true;
                }

                // Any stock or price change stops the payment and asks the user to review the
                // cart.
                if (!todosProductosStock || !preciosCorrectos)
                {
                    // After PaymentActivity has been opened, vengo is compra and the dialog is
                    // skipped.
                    if (!vengo.equals("compra"))
                    {
                        Intent i = new Intent(getActivity(), ChangeStockProductsDialog.class);

                        // The dialog gets the price message only when cambiosPrecio is non-zero,
                        // and the stock message only when cambiosStock is non-zero.
                        if (cambiosPrecio != 0)
                        {
                            i.putExtra("message", titulo);
                        }

                        if (cambiosStock != 0)
                        {
                            i.putExtra("messageNoStock", messageNoStock);
                        }

                        startActivity(i);
                    }

                    paying = false;

                    // Rebuilt so the rows show the corrected prices and quantities.
                    onResume();
                }
                else
                {
                    // Nothing changed: only a pay tap goes on; a plain resume stops here.
                    if (paying)
                    {
                        // cod and ret post the order directly, without PayPal.
                        if (methodConts.equals("cod") || methodConts.equals("ret"))
                        {
                            UserSendInfoAfterBuyTask mUserSendInfoTask = new UserSendInfoAfterBuyTask();
                            mUserSendInfoTask.setShowProgressDialog(true);
                            mUserSendInfoTask.execute("https://www.backend.example/api/shop/saveOrder/format/json/");
                        }
                        else
                        {
                            // config is null when no PayPal client id was stored.
                            if (config != null)
                            {
                                flagResumeAfterPay = false;
                                // getStuffToBuy reads mListaProductos, already refreshed above
                                // with server prices.
                                PayPalPayment thingToBuy = getStuffToBuy(PayPalPayment.PAYMENT_INTENT_SALE);
                                Intent intent = new Intent(getActivity(), PaymentActivity.class);
                                intent.putExtra(PaymentActivity.EXTRA_PAYMENT, thingToBuy);

                                // vengo is set before PaymentActivity opens, so checks run on the
                                // way back show no stock dialogs.
                                vengo = "compra";
                                startActivityForResult(intent, REQUEST_CODE_PAYMENT);
                            }
                            else
                            {
                                // With no PayPal configuration, the unavailable message shows and
                                // no payment starts.
                                Toast.makeText(AppGlobals.mContext, getResources().getString(R.string.tienda_en_obras_disculpen_las_molestias), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        public void setShowProgressDialog(boolean showProgressDialog)
        {
            this.showProgressDialog = showProgressDialog;
        }

        public void setmValues(HashMap<String, String> mValues) {
            this.mValues = mValues;
        }
    }

    /**
     * PS_CONFIG stock check. The reply is an object whose stocks array holds id, quantity and
     * price, with ids as the dash-joined pair. Rows without stock are deleted and removed from the
     * list; the others get price and stock refreshed and their quantity capped. With no changes
     * and paying set, it starts GetTaxesPS.
     */
    class CheckProductsPS extends AsyncTask<String, String, String>
    {
        /**
         * Request fields, set through setmValues before execute.
         */
        HashMap<String, String> mValues = new HashMap<String, String>();
        /**
         * Its own result code: 1 on HTTP 200 and 3 otherwise.
         */
        private int opcionDevuelta = 0;
        private boolean showProgressDialog = false;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls)
        {
            String respStr = "";

            // Create a new HttpClient and Post Header
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(urls[0]);

            httppost.setHeader("X-API-KEY", x_api_key);

            try
            {
                // Add your data
                List<NameValuePair> mValuesTemp = new ArrayList<NameValuePair>(2);

                // Form fields follow HashMap iteration order.
                for (Map.Entry<String, String> entry : this.getmValues().entrySet())
                {
                    String key = entry.getKey();
                    String value = entry.getValue();

                    mValuesTemp.add(new BasicNameValuePair(key, value));
                }

                httppost.setEntity(new UrlEncodedFormEntity(mValuesTemp, "UTF-8"));

                // Execute HTTP Post Request
                HttpResponse response = httpclient.execute(httppost);
                respStr = EntityUtils.toString(response.getEntity());

                //Leeemos la respuesta para ver si tiene error.
                if (response.getStatusLine().getStatusCode() == RESPONSE_OK)
                {
                    opcionDevuelta = 1;
                }
                else
                {
                    // 3 = HTTP_RESPONSE_ERROR
                    opcionDevuelta = 3;
                }
            }
            catch (IOException e)
            {
            }
            return respStr;
        }

        public HashMap<String, String> getmValues() {
            return mValues;
        }

        public boolean isShowProgressDialog()
        {
            return showProgressDialog;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            // Closes the checking dialog that the caller opened.
            pDialogSending.dismiss();

            // Failure or an I/O error ends a payment in progress.
            if (opcionDevuelta != 1)
            {
                paying = false;
                return;
            }

            String titulo = getString(R.string.the_following_products_modified);
            String messageNoStock = getString(R.string.the_following_products_no_stock);

            int cambiosPrecio = 0;
            int cambiosStock = 0;
            boolean todosProductosStock = true;
            boolean preciosCorrectos = true;

            try
            {
                JSONObject rootObject = new JSONObject(result);
                // The stocks array is read from the root object.
                JSONArray productosTemp = rootObject.optJSONArray("stocks");

                // An empty stocks array changes nothing, and with paying set the flow goes
                // straight on to taxes.
                if (productosTemp.length() != 0)
                {
                    for (int i = 0; i < productosTemp.length(); i++)
                    {
                        JSONObject productoObject = productosTemp.getJSONObject(i);

                        String id = productoObject.getString("id");

                        for (int i2 = 0; i2 < mListaProductos.size(); i2++)
                        {
                            ProductoComprado p = mListaProductos.get(i2);

                            // Rows with a second key match on mId-mIdPrestashop, such as 12-34;
                            // the others match on mId alone.
                            if (!p.getmIdPrestashop().equals(""))
                            {
                                if ((p.getmId() + "-" + p.getmIdPrestashop()).equals(productoObject.getString("id")))
                                {
                                    p.setContext(getActivity());

                                    // Quantity is the available stock, parsed from its string.
                                    int stock = Integer.valueOf(productoObject.getString("quantity"));

                                    if (stock < 1)
                                    {
                                        cambiosStock++;
                                        messageNoStock = messageNoStock + "\n- " + p.getmNombre();
                                        p.setContext(AppGlobals.context());
                                        p.setQuantity(Integer.valueOf(productoObject.getString("quantity")));
                                        // The out-of-stock row is deleted by both keys.
                                        p.deletePS(p.getmId(), p.getmIdPrestashop());
                                        // Removing during the loop is followed by break, so the
                                        // index loop never continues over the shifted list.
                                        mListaProductos.remove(p);
                                        todosProductosStock = false;

                                        break;
                                    }
                                    else
                                    {
                                        // Counts rows that passed the stock test, which decides
                                        // whether the price message is attached.
                                        cambiosPrecio++;
                                        //Verificamos la consistencia del precio guardado con el actual
                                        float precioGuardado = p.getmPrecio();
                                        float precioOfertaGuardado = p.getmPrecioOferta();
                                        float precioOnline = Float.parseFloat(productoObject.getString("price"));

                                        // Only the regular price is compared; both price and offer
                                        // price are then set to the server price, so in this mode
                                        // the offer always equals the price.
                                        if (precioGuardado != precioOnline)
                                        {
                                            titulo = titulo + "\n- " + p.getmNombre() + " " + getString(R.string.change_price);
                                            preciosCorrectos = false;
                                        }

                                        p.setmPrecio(Float.parseFloat(productoObject.getString("price")));
                                        p.setmPrecioOferta(Float.parseFloat(productoObject.getString("price")));

                                        int stockGuardado = p.getmStock();
                                        int stockOnline = Integer.valueOf(productoObject.getString("quantity"));

                                        p.setmStock(Integer.valueOf(productoObject.getString("quantity")));

                                        // A quantity above stock is capped to the stock, and the
                                        // product is noted in titulo.
                                        if (p.getQuantity() > stockOnline)
                                        {
                                            p.setQuantity(Integer.valueOf(productoObject.getString("quantity")));

                                            if (p.getQuantity() != 0)
                                            {
                                                if (titulo.contains(p.getmNombre()))
                                                {
                                                    titulo = titulo + getString(R.string.and_stock);
                                                }
                                                else
                                                {
                                                    titulo = titulo + "\n- " + p.getmNombre() + " " + getString(R.string.and_stock_available);
                                                }
                                            }

                                            todosProductosStock = false;
                                        }
                                    }

                                    // The refreshed values are saved by both keys.
                                    p.updatePs(p.getmId(), p.getmIdPrestashop());

                                    break;
                                }
                            }
                            else
                            {
                                // Rows without a second key match on mId alone; the handling is
                                // the same as above.
                                if (p.getmId().equals(productoObject.getString("id")))
                                {
                                    p.setContext(getActivity());

                                    int stock = Integer.valueOf(productoObject.getString("quantity"));

                                    if (stock < 1)
                                    {
                                        cambiosStock++;
                                        messageNoStock = messageNoStock + "\n- " + p.getmNombre();
                                        p.setContext(AppGlobals.context());
                                        p.setQuantity(Integer.valueOf(productoObject.getString("quantity")));
                                        p.deletePS(p.getmId(), p.getmIdPrestashop());
                                        mListaProductos.remove(p);
                                        todosProductosStock = false;

                                        break;
                                    }
                                    else
                                    {
                                        cambiosPrecio++;
                                        //Verificamos la consistencia del precio guardado con el actual
                                        float precioGuardado = p.getmPrecio();
                                        float precioOfertaGuardado = p.getmPrecioOferta();
                                        float precioOnline = Float.parseFloat(productoObject.getString("price"));

                                        if (precioGuardado != precioOnline)
                                        {
                                            titulo = titulo + "\n- " + p.getmNombre() + " " + getString(R.string.change_price);
                                            preciosCorrectos = false;
                                        }

                                        p.setmPrecio(Float.parseFloat(productoObject.getString("price")));
                                        p.setmPrecioOferta(Float.parseFloat(productoObject.getString("price")));

                                        int stockGuardado = p.getmStock();
                                        int stockOnline = Integer.valueOf(productoObject.getString("quantity"));

                                        p.setmStock(Integer.valueOf(productoObject.getString("quantity")));

                                        if (p.getQuantity() > stockOnline)
                                        {
                                            p.setQuantity(Integer.valueOf(productoObject.getString("quantity")));

                                            if (p.getQuantity() != 0)
                                            {
                                                if (titulo.contains(p.getmNombre()))
                                                {
                                                    titulo = titulo + getString(R.string.and_stock);
                                                }
                                                else
                                                {
                                                    titulo = titulo + "\n- " + p.getmNombre() + " " + getString(R.string.and_stock_available);
                                                }
                                            }

                                            todosProductosStock = false;
                                        }
                                    }

                                    p.updatePs(p.getmId(), p.getmIdPrestashop());

                                    break;
                                }
                            }
                        }
                    }
                }

                // Any stock or price change shows the dialog, stops the payment and rebuilds.
                if (!todosProductosStock || !preciosCorrectos)
                {
                    if (!vengo.equals("compra"))
                    {
                        Intent i = new Intent(getActivity(), ChangeStockProductsDialog.class);

                        if (cambiosPrecio != 0)
                        {
                            i.putExtra("message", titulo);
                        }

                        if (cambiosStock != 0)
                        {
                            i.putExtra("messageNoStock", messageNoStock);
                        }

                        startActivity(i);
                    }

                    paying = false;

                    onResume();
                }
                else
                {
                    // No changes while paying: the next step is the taxes request.
                    if (paying)
                    {
                        HashMap<String, String> hash = new HashMap<>();
                        // The taxes request carries the picked country id and the ZIP text.
                        hash.put("country", selectedCountryId);
                        hash.put("zip", mEditZIP.getText().toString());

                        for (int i = 0; i < mListaProductos.size(); i++)
                        {
                            ProductoComprado p = mListaProductos.get(i);

                            if (!p.getmIdPrestashop().equals(""))
                            {
                                hash.put("id_p" + (i + 1), String.valueOf(p.getmId() + "-" + p.getmIdPrestashop()));
                            }
                            else
                            {
                                hash.put("id_p" + (i + 1), String.valueOf(p.getmId()));
                            }

                            hash.put("quantity_p" + (i + 1), String.valueOf(p.getQuantity()));
                            // price_pN is the stored regular price, just refreshed from the reply.
                            hash.put("price_p" + (i + 1), String.valueOf(p.getmPrecio()));
                        }

                        if (getActivity() != null)
                        {
                            // A new taxes dialog each time; GetTaxesPS dismisses it.
                            pDialogTaxes = new ProgressDialog(getActivity(), ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
                            pDialogTaxes.setMessage(getString(R.string.applying_taxes));
                            pDialogTaxes.setCancelable(false);
                            pDialogTaxes.show();
                            GetTaxesPS mGetTaxesPS = new GetTaxesPS();
                            mGetTaxesPS.setmValues(hash);
                            // GetTaxesPS goes on to carriers, which leads to the summary dialog
                            // and PayPal.
                            mGetTaxesPS.execute("https://www.backend.example/api/shopps/taxes");
                        }
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        public void setShowProgressDialog(boolean showProgressDialog)
        {
            this.showProgressDialog = showProgressDialog;
        }

        public void setmValues(HashMap<String, String> mValues) {
            this.mValues = mValues;
        }
    }

    /**
     * Posts the order and address fields, plus idAdvertiser, to the carriers endpoint; the reply
     * body is the shipping cost as a number. On success it stores the cost in gastosEnvioPs and
     * shows a summary of taxes, shipping, subtotal and total. Accept opens PayPal; cancel clears
     * paying.
     */
    class GetCarriersPS extends AsyncTask<String, String, String>
    {
        /**
         * Request fields from GetTaxesPS, set before execute.
         */
        HashMap<String, String> mValues = new HashMap<String, String>();
        /**
         * Its own result code: 1 on HTTP 200 and 3 otherwise; only 1 is acted on.
         */
        private int opcionDevuelta = 0;

        private boolean showProgressDialog = false;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls)
        {
            String respStr = "";

            // Create a new HttpClient and Post Header
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(urls[0]);

            httppost.setHeader("X-API-KEY", x_api_key);

            try
            {
                // Añadimos los datos
                List<NameValuePair> mValuesTemp = new ArrayList<NameValuePair>(2);

                // idAdvertiser is added ahead of the caller's fields.
                mValuesTemp.add(new BasicNameValuePair("idAdvertiser", String.valueOf(AppConfigUtils.getConfiguration(getActivity()).idAdvertiser)));

                for (Map.Entry<String, String> entry : this.getmValues().entrySet())
                {
                    String key = entry.getKey();
                    String value = entry.getValue();

                    mValuesTemp.add(new BasicNameValuePair(key, value));
                }

                httppost.setEntity(new UrlEncodedFormEntity(mValuesTemp, "UTF-8"));

                // Execute HTTP Post Request
                HttpResponse response = httpclient.execute(httppost);
                respStr = EntityUtils.toString(response.getEntity());

                //Leeemos la respuesta para ver si tiene error.
                if (response.getStatusLine().getStatusCode() == RESPONSE_OK)
                {
                    opcionDevuelta = 1;
                }
                else
                {
                    // 3 = HTTP_RESPONSE_ERROR
                    opcionDevuelta = 3;
                }
            }
            catch (IOException e)
            {
            }

            return respStr;
        }

        public HashMap<String, String> getmValues() {
            return mValues;
        }

        public boolean isShowProgressDialog()
        {
            return showProgressDialog;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            // Closes the shipping dialog that GetTaxesPS opened.
            pDialogShipping.dismiss();

            switch (opcionDevuelta)
            {
                case 1:
                    if (result != null)
                    {
                        // Float.valueOf parses the whole body, such as 5.90.
                        gastosEnvioPs = Float.valueOf(result);

                        // Construimos el alert
                        NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance();
                        // The subtotal is read back from the displayed total, normalised as in the
                        // quantity listeners, with SHIP_COIN then removed.
                        String total = mTextTotalCarrito.getText().toString().replace(String.valueOf(simbolos.getGroupingSeparator()), "").replace(simbolos.getDecimalSeparator(), '.');
                        total = total.replace(mPreferences.getString("SHIP_COIN", ""), "");
                        // totalFinal is the subtotal in the default currency format with that
                        // currency's symbol removed, such as 100.00 with locale separators.
                        String totalFinal = currencyFormatter.format(Float.valueOf(total)).replace(currencyFormatter.getCurrency().getSymbol(), "");
                        // total_c = subtotal + shipping + taxes, for example 100.00 + 5.90 + 21.00
                        // = 126.90.
                        float total_c = Float.valueOf(total) + gastosEnvioPs + tasasPs;

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);

                        builder.setTitle(getString(R.string.resumee));

                        // Each amount sits in a font tag in the main colour. SHIP_COIN follows
                        // each amount here, unlike the cart screen where it comes first.
                        builder.setMessage(Html.fromHtml(
                                getString(R.string.tasas_impuestos_resumee) + "<font color=\"" + AppConfigUtils.getConfiguration(getActivity()).mainColorHEX + "\">" + formatter.format(tasasPs)
                                        + mPreferences.getString("SHIP_COIN", "") + "</font>"  + "<br>" + getString(R.string.gastos_envio_resumee) + "<font color=\""
                                        + AppConfigUtils.getConfiguration(getActivity()).mainColorHEX + "\">" + formatter.format(gastosEnvioPs)
                                        + mPreferences.getString("SHIP_COIN", "") + "</font>" + "<br>" + getString(R.string.subtotal_resumee) + "<font color=\""
                                        + AppConfigUtils.getConfiguration(getActivity()).mainColorHEX + "\">" + totalFinal + mPreferences.getString("SHIP_COIN", "") + "</font>"
                                        + "<br><br>" + getString(R.string.total_resumee) + "<font color=\"" + AppConfigUtils.getConfiguration(getActivity()).mainColorHEX + "\">"
                                        + formatter.format(total_c) + mPreferences.getString("SHIP_COIN", "") + "</font>" + "<br>" + getString(R.string.wish_complete_payment)));

                        builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                            public void onClick (DialogInterface dialog, int id) {
                                // Accept: PaymentActivity opens with gastosEnvioPs and tasasPs
                                // already set for getStuffToBuy.
                                flagResumeAfterPay = false;
                                PayPalPayment thingToBuy = getStuffToBuy(PayPalPayment.PAYMENT_INTENT_SALE);
                                Intent intent = new Intent(getActivity(), PaymentActivity.class);
                                intent.putExtra(PaymentActivity.EXTRA_PAYMENT, thingToBuy);

                                // vengo is set before PaymentActivity opens, which silences later
                                // stock dialogs.
                                vengo = "compra";
                                startActivityForResult(intent, REQUEST_CODE_PAYMENT);
                            }
                        });

                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // Cancel ends the payment attempt; the cart stays as it is.
                                paying = false;
                            }
                        });

                        builder.show();
                    }

                    break;
            }
        }

        public void setShowProgressDialog(boolean showProgressDialog)
        {
            this.showProgressDialog = showProgressDialog;
        }

        public void setmValues(HashMap<String, String> mValues) {
            this.mValues = mValues;
        }
    }

    //Calculamos impuestos de Prestashop
    class GetTaxesPS extends AsyncTask<String, String, String>
    {
        /**
         * Request fields from the caller. The reply holds taxes and valid, and when not valid, a
         * products array of id and price. The result code goes in the fragment's opcionDevuelta.
         */
        HashMap<String, String> mValues = new HashMap<String, String>();

        private boolean showProgressDialog = false;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls)
        {
            String respStr = "";

            // Create a new HttpClient and Post Header
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(urls[0]);

            httppost.setHeader("X-API-KEY", x_api_key);

            try
            {
                // Añadimos los datos
                List<NameValuePair> mValuesTemp = new ArrayList<NameValuePair>(2);

                // idAdvertiser is added ahead of the caller's fields.
                mValuesTemp.add(new BasicNameValuePair("idAdvertiser", String.valueOf(AppConfigUtils.getConfiguration(getActivity()).idAdvertiser)));

                for (Map.Entry<String, String> entry : this.getmValues().entrySet())
                {
                    String key = entry.getKey();
                    String value = entry.getValue();

                    mValuesTemp.add(new BasicNameValuePair(key, value));
                }

                httppost.setEntity(new UrlEncodedFormEntity(mValuesTemp, "UTF-8"));

                // Execute HTTP Post Request
                HttpResponse response = httpclient.execute(httppost);
                respStr = EntityUtils.toString(response.getEntity());

                //Leeemos la respuesta para ver si tiene error.
                if (response.getStatusLine().getStatusCode() == RESPONSE_OK)
                {
                    // Writes the fragment's opcionDevuelta, as this task has no such field of its
                    // own.
                    opcionDevuelta = 1;
                }
                else
                {
                    // 3 = HTTP_RESPONSE_ERROR
                    opcionDevuelta = 3;
                }
            }
            catch (IOException e)
            {
            }

            return respStr;
        }

        public HashMap<String, String> getmValues() {
            return mValues;
        }

        public boolean isShowProgressDialog()
        {
            return showProgressDialog;
        }

        @Override protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            // Dismisses the dialog created just before this task started.
            pDialogTaxes.dismiss();

            switch (opcionDevuelta)
            {
                case 1:
                    try
                    {
                        JSONObject rootObject = new JSONObject(result);
                        // Taxes arrive as a string and are parsed to a float.
                        String taxes = rootObject.getString("taxes");

                        // tasasPs is stored even when the prices turn out not to be valid.
                        tasasPs = Float.valueOf(taxes);

                        // Comprobamos si los precios son correctos, si ha habido cambios entre el precio local y el de línea no seguimos
                        if (rootObject.getBoolean("valid"))
                        {
                            // Builds the carriers request from the validated form fields.
                            HashMap<String, String> hash = new HashMap<>();

                            pDialogShipping.setMessage(getString(R.string.applying_shipping));
                            pDialogShipping.setCancelable(false);
                            pDialogShipping.show();

                            // idUserDevice is added only for a registered device user.
                            if (!idUserDevice.equals(""))
                                hash.put("idUserDevice", idUserDevice);

                            // For ret, no address fields are sent.
                            if (!methodConts.equals("ret"))
                            {
                                hash.put("address", direccion);
                                hash.put("city", ciudad);
                                hash.put("zip", cp);

                                // The country is the picked id, and the state is the typed text or
                                // the picked state id.
                                if (Consts.PS_CONFIG || Consts.WOO_CONFIG)
                                {
                                    hash.put("country", selectedCountryId);

                                    if (mEditState.getVisibility() == View.VISIBLE)
                                    {
                                        hash.put("state", mEditState.getText().toString().trim());
                                    }
                                    else
                                    {
                                        hash.put("state", selectedStateId);
                                    }
                                }
                            }

                            hash.put("firstname", nombre);
                            hash.put("lastname", apellidos);
                            hash.put("email", email);
                            hash.put("phone", telefono);
                            hash.put("dni", dni);

                            hash.put("order_size", String.valueOf(mListaProductos.size()));

                            for (int i = 0; i < mListaProductos.size(); i++)
                            {
                                // Ids here are mId alone, without the dash-joined second key used
                                // by the stock and taxes requests.
                                hash.put("id_p" + String.valueOf((i + 1)), String.valueOf(mListaProductos.get(i).getmId()));
                                hash.put("quantity_p" + String.valueOf((i + 1)), String.valueOf(mListaProductos.get(i).getQuantity()));
                            }
                            // The same referral marker as the order post.
                            hash.put("referral", "Android");

                            GetCarriersPS mGetCarriersPS = new GetCarriersPS();
                            mGetCarriersPS.setmValues(hash);
                            mGetCarriersPS.execute("https://www.backend.example/api/shopps/carriers");
                        }
                        else
                        {
                            // Cambios en algún precio: se actualizan los productos locales
                            JSONArray rootArray = rootObject.getJSONArray("products");
                            // Prices not valid: each listed product's new price is saved locally,
                            // and the user is asked to review the cart.
                            for (int i = 0; i < rootArray.length(); i++)
                            {
                                JSONObject producto = rootArray.getJSONObject(i);
                                String id = producto.getString("id");
                                String precio = producto.getString("price");

                                for (int i2 = 0; i2 < mListaProductos.size(); i2++)
                                {
                                    ProductoComprado p = mListaProductos.get(i2);

                                    if (!p.getmIdPrestashop().equals(""))
                                    {
                                        // The second key is the text after the first dash, so
                                        // 12-34 gives 34; an id without a dash yields the whole
                                        // id.
                                        String tallaId = id.substring(id.indexOf("-") + 1, id.length());

                                        // Rows with a second key match on that key alone.
                                        if (p.getmIdPrestashop().equals(tallaId))
                                        {
                                            // Price and offer price both take the server price, as
                                            // in CheckProductsPS.
                                            p.setmPrecio(Float.parseFloat(precio));
                                            p.setmPrecioOferta(Float.parseFloat(precio));
                                            p.setContext(AppGlobals.mContext);
                                            p.updatePs(p.getmId(), p.getmIdPrestashop());

                                            break;
                                        }
                                    }
                                    else
                                    {
                                        if (p.getmId().equals(id))
                                        {
                                            p.setmPrecio(Float.parseFloat(precio));
                                            p.setmPrecioOferta(Float.parseFloat(precio));
                                            p.setContext(AppGlobals.mContext);
                                            p.updatePs(p.getmId(), p.getmIdPrestashop());

                                            break;
                                        }
                                    }
                                }
                            }

                            Toast.makeText(getActivity(), R.string.el_precio_de_algunos_productos_ha_cambiado_por_favor_revise_su_carrito_, Toast.LENGTH_SHORT).show();
                            // Rebuilt so the new prices show; paying is left as it was.
                            onResume();
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    break;
                case 3:
                    // A failed taxes request only shows a toast.
                    Toast.makeText(getActivity(), R.string.cant_taxing, Toast.LENGTH_SHORT).show();
                    break;
            }
        }

        public void setShowProgressDialog(boolean showProgressDialog)
        {
            this.showProgressDialog = showProgressDialog;
        }

        public void setmValues(HashMap<String, String> mValues) {
            this.mValues = mValues;
        }
    }

    /**
     * Loads countries and their states for the picker. The reply is an array whose field names
     * depend on the mode: id, iso, name and states for PS and WOO; value, label and regions for
     * MG. countries and countryNames are rebuilt together so their indexes stay aligned.
     */
    class GetCountries extends AsyncTask<String, String, String>
    {
        private boolean showProgressDialog = false;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... urls)
        {
            String respStr = "";

            // Create a new HttpClient and Post Header
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(urls[0]);

            httppost.setHeader("X-API-KEY", x_api_key);

            try
            {
                // Añadimos los datos
                List<NameValuePair> mValues = new ArrayList<NameValuePair>(2);

                // The only field sent is the advertiser id.
                mValues.add(new BasicNameValuePair("idAdvertiser", String.valueOf(AppConfigUtils.getConfiguration(getActivity()).idAdvertiser)));

                httppost.setEntity(new UrlEncodedFormEntity(mValues, "UTF-8"));

                // Execute HTTP Post Request
                HttpResponse response = httpclient.execute(httppost);
                respStr = EntityUtils.toString(response.getEntity());

                //Leeemos la respuesta para ver si tiene error.
                if (response.getStatusLine().getStatusCode() == RESPONSE_OK)
                {
                    // Writes the fragment's opcionDevuelta, as this task has no such field of its
                    // own.
                    opcionDevuelta = 1;
                }
                else
                {
                    // 3 = HTTP_RESPONSE_ERROR
                    opcionDevuelta = 3;
                }
            }
            catch (IOException e)
            {
            }

            return respStr;
        }

        public boolean isShowProgressDialog()
        {
            return showProgressDialog;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            switch (opcionDevuelta)
            {
                case 1:
                    try
                    {
                        JSONArray rootArray = new JSONArray(result);

                        // The two lists are cleared before filling; mHasCountries is not cleared,
                        // so its entries are added or replaced by name.
                        countries.clear();
                        countryNames.clear();

                        for (int i = 0; i < rootArray.length(); i++)
                        {
                            JSONObject root = rootArray.getJSONObject(i);

                            Country country = new Country();
                            String name;

                            // Country fields are read by the names each mode uses.
                            if (Consts.PS_CONFIG)
                            {
                                country.setId(root.getString("id"));
                                country.setIso(root.getString("iso"));
                                name = root.getString("name");

                                country.setName(name);
                            }
                            else if (Consts.MG_CONFIG)
                            {
                                country.setId(root.getString("value"));
                                name = root.getString("label");

                                country.setName(name);
                            }
                            else if (Consts.WOO_CONFIG)
                            {
                                country.setId(root.getString("id"));
                                country.setIso(root.getString("iso"));
                                name = root.getString("name");

                                country.setName(name);
                            }

                            JSONArray statesItems = null;

                            // The states array is named states in PS and WOO, regions in MG.
                            if (Consts.PS_CONFIG)
                            {
                                statesItems = root.getJSONArray("states");
                            }
                            else if (Consts.WOO_CONFIG)
                            {
                                statesItems = root.getJSONArray("states");
                            }
                            else if (Consts.MG_CONFIG)
                            {
                                statesItems = root.getJSONArray("regions");
                            }

                            ArrayList<State> statesList = new ArrayList<State>();

                            String nameString;
                            State state;

                            // An empty states array leaves an empty list, which makes
                            // dialogCountries show the typed state field.
                            if (statesItems.length() != 0)
                            {
                                for (int j = 0; j < statesItems.length(); j++)
                                {
                                    JSONObject object = statesItems.getJSONObject(j);
                                    state = new State();

                                    if (Consts.PS_CONFIG)
                                    {
                                        state.setId(object.getString("id"));
                                        nameString = object.getString("name");
                                    }
                                    else if (Consts.WOO_CONFIG)
                                    {
                                        state.setId(object.getString("id"));
                                        nameString = object.getString("name");
                                    }
                                    else
                                    {
                                        // This branch covers MG_CONFIG, whose states use value and
                                        // label.
                                        state.setId(object.getString("value"));
                                        nameString = object.getString("label");
                                    }

                                    state.setName(nameString);

                                    statesList.add(state);
                                }
                            }

                            // The Country carries its states for dialogStates to list.
                            country.setmListStates(statesList);

                            countries.add(country);
                            countryNames.add(country.getName());

                            // Map by name, read by dialogCountries after a tap.
                            mHasCountries.put(country.getName(), country);
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    break;
            }
        }

        public void setShowProgressDialog(boolean showProgressDialog)
        {
            this.showProgressDialog = showProgressDialog;
        }
    }

    /**
     * GETs one product's current stock as a plain number and applies it to the product given to
     * setProducto and to the quantity text in the row given to setChildCarrito; both must be set
     * before execute. A quantity above stock is capped, with a dialog unless vengo is compra, and
     * a resulting 0 deletes the product.
     */
    class GetActualStockProducto extends AsyncTask<String, String, String>
    {
        private boolean showProgressDialog = false;

        /**
         * Row view whose textNumeroCantidad shows the corrected quantity.
         */
        private View childCarrito;
        private ProductoComprado producto;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params)
        {
            // Create a new HttpClient and Get Header
            HttpClient httpclient = new DefaultHttpClient();
            // A GET to the URL passed to execute, with the API key header below.
            HttpGet httpget = new HttpGet(params[0]);

            httpget.setHeader("X-API-KEY", x_api_key);

            try
            {
                HttpResponse response = httpclient.execute(httpget);
                StatusLine statusLine = response.getStatusLine();

                if (statusLine.getStatusCode() == RESPONSE_OK)
                {
                    // Writes the fragment's opcionDevuelta: 1 for 200, 2 for any other status.
                    opcionDevuelta = 1;

                    ByteArrayOutputStream out = new ByteArrayOutputStream();

                    // The body is copied into a byte stream and returned as text.
                    response.getEntity().writeTo(out);

                    out.close();

                    return out.toString();
                }
                else
                {
                    opcionDevuelta = 2;

                    //Cerramos la conexión
                    response.getEntity().getContent().close();

                    // The content stream is closed, then an IOException is thrown into the catch
                    // below, so the method returns null and the toast in onPostExecute shows.
                    throw new IOException(statusLine.getReasonPhrase());
                }
            }
            catch (IOException ex)
            {
                ;
            }

            return null;
        }

        public View getChildCarrito() {
            return childCarrito;
        }

        public ProductoComprado getProducto()
        {
            return producto;
        }

        public boolean isShowProgressDialog()
        {
            return showProgressDialog;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            switch (opcionDevuelta)
            {
                case 1:
                    // Actualizamos el stock del producto y la cantidad en el textview de nuestro carrito
                    TextView textNumeroCantidad = (TextView) getChildCarrito().findViewById(R.id.textNumeroCantidad);

                    // Integer.valueOf parses the whole body, such as 3.
                    int stockOnlineActual = Integer.valueOf(result);
                    int quantityGuardado = producto.getQuantity();
                    producto.setContext(getActivity());
                    producto.setmStock(stockOnlineActual);

                    // A saved quantity above the current stock is capped: with 5 saved and 3 in
                    // stock, 3 is saved and shown.
                    if (quantityGuardado > stockOnlineActual)
                    {
                        producto.setQuantity(stockOnlineActual);
                        textNumeroCantidad.setText(String.valueOf(stockOnlineActual));

                        if (!vengo.equals("compra"))
                        {
                            Intent i = new Intent(getActivity(), ChangeStockProductsDialog.class);
                            i.putExtra("Nombre", producto.getmNombre());
                            i.putExtra("Stock", String.valueOf(stockOnlineActual));
                            // The image extra joins the backend host with the stored image path.
                            i.putExtra("Imagen", "https://www.backend.example/" + producto.getLink_img());

                            startActivity(i);
                        }
                    }

                    // Saved before the zero test, so a quantity capped to 0 is written once and
                    // then deleted.
                    producto.update();

                    if (producto.getQuantity() == 0)
                    {
                        producto.delete();
                    }

                    mMenuCountChart.startAnimation(animationOut);

                    // Actualizamos cantidad interfaz
                    numProductosCarrito = ((PrincipalActivityShop) getActivity()).ObtenerProductosCarrito();
                    // The badge is refreshed from the activity's count.
                    mMenuCountChart.setText(String.valueOf(numProductosCarrito));

                    // The screen rebuilds only when the cart has become empty; otherwise only the
                    // quantity text changed.
                    if (numProductosCarrito == 0)
                    {
                        onResume();
                    }
                    break;
                case 2:
                    // A non-200 response shows only a toast; the product is left as it was.
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_refresh_stock), Toast.LENGTH_SHORT).show();
                    break;
            }
        }

        public void setChildCarrito(View childCarrito) {
            this.childCarrito = childCarrito;
        }

        public void setProducto(ProductoComprado producto)
        {
            this.producto = producto;
        }

        public void setShowProgressDialog(boolean showProgressDialog)
        {
            this.showProgressDialog = showProgressDialog;
        }
    }

    /**
     * In PS_CONFIG, posts the cart's ids and reads back an array of sold-out ids. It deletes those
     * rows and rebuilds, or, when the array is empty, goes on to GetTaxesPS just as
     * CheckProductsPS does. In other modes it posts an empty form and ignores the reply.
     */
    class GetActualStockProductoMagentoPrestashop extends AsyncTask<String, String, String>
    {
        private boolean showProgressDialog = false;

        /**
         * Kept through setProducto; onPostExecute works on mListaProductos instead.
         */
        private ProductoCompradoBase producto;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params)
        {
            // Create a new HttpClient and Post Header
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(params[0]);

            httppost.setHeader("X-API-KEY", x_api_key);

            String respStr = "";

            try
            {
                // Add your data
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

                if (Consts.PS_CONFIG)
                {
                    // The same form as the PS_CONFIG stock check: idAdvertiser and the dash-joined
                    // ids.
                    nameValuePairs.add(new BasicNameValuePair("idAdvertiser", String.valueOf(AppConfigUtils.getConfiguration(getActivity()).idAdvertiser)));

                    for (int i = 0; i < mListaProductos.size(); i++)
                    {
                        if (!mListaProductos.get(i).getmIdPrestashop().equals(""))
                        {
                            nameValuePairs.add(new BasicNameValuePair("id_p" + (i + 1), String.valueOf(mListaProductos.get(i).getmId() + "-" + mListaProductos.get(i).getmIdPrestashop())));
                        }
                        else
                        {
                            nameValuePairs.add(new BasicNameValuePair("id_p" + (i + 1), String.valueOf(mListaProductos.get(i).getmId())));
                        }
                    }
                }

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                HttpResponse response = httpclient.execute(httppost);
                respStr = EntityUtils.toString(response.getEntity());

                // Writes the fragment's opcionDevuelta: 1 for 200, 3 otherwise.
                if (response.getStatusLine().getStatusCode() == RESPONSE_OK)
                {
                    opcionDevuelta = 1;
                }
                else
                {
                    // 3 = HTTP_RESPONSE_ERROR
                    opcionDevuelta = 3;
                }
            }
            catch (IOException ex)
            {
            }

            return respStr;
        }

        public ProductoCompradoBase getProducto()
        {
            return producto;
        }

        public boolean isShowProgressDialog()
        {
            return showProgressDialog;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            switch (opcionDevuelta)
            {
                case 1:
                    if (Consts.PS_CONFIG)
                    {
                        try
                        {
                            JSONArray rootArray = new JSONArray(result);

                            // A non-empty array lists sold-out products; an empty one lets the
                            // flow go on to taxes.
                            if (rootArray.length() != 0)
                            {
                                // Se borran los productos agotados
                                for (int i = 0; i < rootArray.length(); i++)
                                {
                                    // Each entry is a plain id string, dash-joined for rows with a
                                    // second key.
                                    String id = rootArray.getString(i);

                                    for (int i2 = 0; i2 < mListaProductos.size(); i2++)
                                    {
                                        ProductoCompradoBase p = mListaProductos.get(i2);

                                        if (!p.getmIdPrestashop().equals(""))
                                        {
                                            // Every matching row is deleted by both keys; the scan
                                            // does not stop at the first match.
                                            if ((p.getmId() + "-" + p.getmIdPrestashop()).equals(id))
                                            {
                                                p.setContext(getActivity());
                                                p.deletePS(p.getmId(), p.getmIdPrestashop());
                                            }
                                        }
                                        else
                                        {
                                            if (p.getmId().equals(id))
                                            {
                                                p.setContext(getActivity());
                                                p.deletePS(p.getmId(), p.getmIdPrestashop());
                                            }
                                        }
                                    }
                                }

                                // One toast covers every deleted product.
                                Toast.makeText(getActivity(), R.string.uno_o_varios_de_sus_productos_est_n_agotados_disculpe_las_molestias, Toast.LENGTH_SHORT).show();

                                // Rebuilds from the provider, so the deleted rows disappear from
                                // the list and the screen.
                                onResume();
                            }
                            else
                            {
                                // Same taxes request as in CheckProductsPS: country, ZIP, and id,
                                // quantity and price for each row.
                                HashMap<String, String> hash = new HashMap<>();
                                hash.put("country", selectedCountryId);
                                hash.put("zip", mEditZIP.getText().toString());

                                for (int i = 0; i < mListaProductos.size(); i++)
                                {
                                    ProductoComprado p = mListaProductos.get(i);

                                    if (!p.getmIdPrestashop().equals(""))
                                    {
                                        hash.put("id_p" + (i + 1), String.valueOf(p.getmId() + "-" + p.getmIdPrestashop()));
                                    }
                                    else
                                    {
                                        hash.put("id_p" + (i + 1),  String.valueOf(p.getmId()));
                                    }

                                    hash.put("quantity_p" + (i + 1), String.valueOf(p.getQuantity()));
                                    hash.put("price_p" + (i + 1), String.valueOf(p.getmPrecio()));
                                }

                                if (getActivity() != null)
                                {
                                    // A new taxes dialog each time; GetTaxesPS dismisses it.
                                    pDialogTaxes = new ProgressDialog(getActivity(), ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
                                    pDialogTaxes.setMessage(getString(R.string.applying_taxes));
                                    pDialogTaxes.setCancelable(false);
                                    pDialogTaxes.show();
                                    GetTaxesPS mGetTaxesPS = new GetTaxesPS();
                                    mGetTaxesPS.setmValues(hash);
                                    mGetTaxesPS.execute("https://www.backend.example/api/shopps/taxes");
                                }
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }

        public void setProducto(ProductoCompradoBase producto)
        {
            this.producto = producto;
        }

        public void setShowProgressDialog(boolean showProgressDialog)
        {
            this.showProgressDialog = showProgressDialog;
        }
    }
}
