package net.bridario.core.v2.ui.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import net.bridario.core.v1.commons.components.NotificationsTestSupport;
import net.bridario.core.v1.commons.components.provider.ProductosCompradosContract;
import net.bridario.core.v1.commons.util.Consts;
import net.bridario.core.v2.shop.ProductoComprado;
import net.bridario.core.v2.ui.MapSurveyTestSupport;
import net.bridario.demoja5291id4767.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.Scanner;

import unnamed.AppConfigUtils;

/** The phone shop for the shop kinds served by another platform: PrestaShop, Magento, WooCommerce. */
@RunWith(RobolectricTestRunner.class)
public class ShopKindsPhoneTest {

    @BeforeClass
    public static void startBackend() {
        backend.BackendServer.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.BackendServer.stop();
    }

    @After
    public void ownShopAgain() {
        Consts.PS_CONFIG = false;
        Consts.MG_CONFIG = false;
        Consts.WOO_CONFIG = false;
    }

    /** Saves the app's configuration with this shop type, as the start does, and opens the shop. */
    static PrincipalActivityShop openShop(String shopType) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MapSurveyTestSupport.configure(app);
        try (InputStream in = app.getAssets().open("json.json"); Scanner s = new Scanner(in, "UTF-8")) {
            AppConfigUtils.saveConfig(app, s.useDelimiter("\\A").next().replace("\"shopType\": \"meethodo\"", "\"shopType\": \"" + shopType + "\""));
        }
        AppConfigUtils.reloadConfiguration(app);
        AppConfigUtils.applyShopType(app);
        // The detail screen shows its pictures with the image loader that the app's earlier screens set up.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        return Robolectric.buildActivity(PrincipalActivityShop.class).setup().get();
    }

    /** Waits for the products of the menu's first subcategory, which the shop opens by itself. */
    static void waitForFirstCategory(PrincipalActivityShop activity, final int products) throws Exception {
        final View frame = activity.findViewById(R.id.frame_container);
        MapSurveyTestSupport.waitFor(() -> {
            ShadowLooper.idleMainLooper();
            return countOf(frame, R.id.imgCoverProducto) == products;
        });
    }

    private static int countOf(View v, int id) {
        if (v instanceof RecyclerView) {
            v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            v.layout(0, 0, 480, 800);
        }
        int n = v.getId() == id ? 1 : 0;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                n += countOf(((ViewGroup) v).getChildAt(i), id);
            }
        }
        return n;
    }

    private static View pictureOf(View v, String productId) {
        if (v.getId() == R.id.imgCoverProducto && v.getTag() instanceof ProductoComprado
                && ((ProductoComprado) v.getTag()).getmId().equals(productId)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = pictureOf(((ViewGroup) v).getChildAt(i), productId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the product's picture in the list and opens the detail screen that the tap starts. */
    static DetailProductoActivity openProduct(PrincipalActivityShop activity, String productId) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        pictureOf(activity.findViewById(R.id.frame_container), productId).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailProductoActivity.class.getName(), detail.getComponent().getClassName());
        return Robolectric.buildActivity(DetailProductoActivity.class, detail).setup().get();
    }

    static int cartRows() {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(ProductosCompradosContract.Productos.CONTENT_URI, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    public static AlertDialog waitForDialog(final AlertDialog before) throws Exception {
        MapSurveyTestSupport.waitFor(() -> {
            ShadowLooper.idleMainLooper();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d != before && d.isShowing() && !(d instanceof ProgressDialog);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps the view and picks the item of the list dialog that the tap opens. */
    public static void pick(View field, int item) throws Exception {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        field.performClick();
        shadowOf(waitForDialog(before)).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    /** On a detail screen with one option: picks its item, taps add, confirms the price asked, and waits for the line in the empty cart. */
    public static void addWithItsOption(View detail, int item) throws Exception {
        LinearLayout options = (LinearLayout) detail.findViewById(R.id.layout_opciones);
        assertEquals(1, options.getChildCount());
        pick(options.getChildAt(0).findViewById(R.id.input_type_attr), item);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        detail.findViewById(R.id.layoutAddCart).performClick();
        waitForDialog(before).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MapSurveyTestSupport.waitFor(() -> {
            ShadowLooper.idleMainLooper();
            return cartRows() == 1;
        });
    }

    /**
     * PrestaShop: a T-shirt's size is chosen on the detail screen, that combination is put in the
     * cart after its stock is checked, and the order, sent cash on delivery to a country and state
     * of the shop's list, is stored and lowers that combination's stock.
     */
    @Test
    public void prestaShopCombinationIsOrdered() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("registration_fields_set", true).commit();
        PrincipalActivityShop shop = openShop("prestashop");
        waitForFirstCategory(shop, 1);
        addWithItsOption(openProduct(shop, "1").findViewById(android.R.id.content), 0);
        int before11 = backend.ShopPsRoutes.stockOf("1-11");

        View form = openCartForm(shop);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        form.findViewById(R.id.btnPay).performClick();
        final Intent[] ok = new Intent[1];
        MapSurveyTestSupport.waitFor(() -> {
            ShadowLooper.idleMainLooper();
            ok[0] = shadowOf(shop).getNextStartedActivity();
            return ok[0] != null && ok[0].getComponent().getClassName().equals(OrderOkDialog.class.getName());
        });
        JsonObject order = backend.ShopPsRoutes.ORDERS.get(backend.ShopPsRoutes.ORDERS.size() - 1);
        assertEquals(order.get("order").getAsString(), ok[0].getStringExtra("Pedido"));
        assertEquals("6", order.get("country").getAsString());
        assertEquals("Madrid", order.get("city").getAsString());
        assertEquals(before11 - 1, backend.ShopPsRoutes.stockOf("1-11"));
    }

    /** Taps the detail screen's add-to-cart area and waits for the stock check's answer to be shown. */
    private static void addToCart(DetailProductoActivity detail) throws Exception {
        final int rows = cartRows();
        ShadowToast.reset();
        detail.findViewById(R.id.layoutAddCart).performClick();
        MapSurveyTestSupport.waitFor(() -> {
            ShadowLooper.idleMainLooper();
            return cartRows() > rows || ShadowToast.shownToastCount() > 0;
        });
    }

    private static String cartPrice() {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(ProductosCompradosContract.Productos.CONTENT_URI, null, null, null, null);
        c.moveToFirst();
        String price = c.getString(c.getColumnIndex(ProductosCompradosContract.Productos.PRICE));
        c.close();
        return price;
    }

    /** Magento: the category's products come from the Magento shop; one is put in the cart at its price after its stock is checked. */
    @Test
    public void magentoProductGoesToTheCart() throws Exception {
        PrincipalActivityShop shop = openShop("magento");
        waitForFirstCategory(shop, 3);
        addToCart(openProduct(shop, "501"));
        assertEquals(1, cartRows());
        assertEquals(21.0, Double.parseDouble(cartPrice()), 0.001);
        assertTrue(backend.State.get().requests.toString().contains("/api/shop/productstockbyid/format/json/id/501"));
    }

    /** WooCommerce: a sold-out product is refused with a message; one in stock goes to the cart. */
    @Test
    public void wooCommerceSoldOutProductStaysOutOfTheCart() throws Exception {
        PrincipalActivityShop shop = openShop("wc");
        waitForFirstCategory(shop, 3);
        addToCart(openProduct(shop, "602"));
        assertEquals(0, cartRows());
        assertEquals(shop.getString(R.string.no_more_stock), ShadowToast.getTextOfLatestToast());
        addToCart(openProduct(shop, "601"));
        assertEquals(1, cartRows());
    }

    /** WooCommerce: a product's options, as the list reads them, are offered on its detail screen, and the product with the option chosen goes to the cart. */
    @Test
    public void wooCommerceProductOffersItsOptions() throws Exception {
        backend.ShopMagWooRoutes.product("603").add("options", com.google.gson.JsonParser.parseString(
                "{\"Size\":[{\"id\":\"31\",\"value\":\"S\"},{\"id\":\"32\",\"value\":\"M\"}]}"));
        try {
            PrincipalActivityShop shop = openShop("wc");
            waitForFirstCategory(shop, 3);
            addWithItsOption(openProduct(shop, "603").findViewById(android.R.id.content), 1);
        } finally {
            backend.State.reset();
        }
    }

    /** Opens the cart and fills its form, the country and state picked from the shop's list. */
    private static View openCartForm(PrincipalActivityShop shop) throws Exception {
        final int countryLists = countriesAsked();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        shop.findViewById(R.id.shop_home_bar_chart).performClick();
        ShadowLooper.idleMainLooper();
        final CarritoFragment cart = (CarritoFragment) shop.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        View form = cart.getView();
        ((EditText) form.findViewById(R.id.editTextNombre)).setText("Ana");
        ((EditText) form.findViewById(R.id.editTextApellidos)).setText("Ruiz");
        ((EditText) form.findViewById(R.id.editTextTelefono)).setText("600111222");
        ((EditText) form.findViewById(R.id.editTextMail)).setText("ana@mail.example");
        ((EditText) form.findViewById(R.id.editTextAddress)).setText("Calle Mayor 1");
        ((EditText) form.findViewById(R.id.editTextCity)).setText("Madrid");
        ((EditText) form.findViewById(R.id.editTextZIP)).setText("28001");
        ((EditText) form.findViewById(R.id.editTextDNI)).setText("12345678Z");
        ((CheckBox) form.findViewById(R.id.checkTerms)).setChecked(true);
        MapSurveyTestSupport.waitFor(() -> {
            ShadowLooper.idleMainLooper();
            return countriesAsked() > countryLists;
        });
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        pick(form.findViewById(R.id.textCountry), 0);
        pick(form.findViewById(R.id.textState), 0);

        return form;
    }

    private static int countriesAsked() {
        return backend.State.get().requests.toString().split("/api/shopps/countries", -1).length - 1;
    }

    /** Puts a line in the cart as the detail screen leaves it: the product, its combination's option ids, quantity, stock and prices then. */
    public static void inCart(String id, String optionIds, int quantity, int stock, float price, float salePrice) {
        ProductoComprado p = new ProductoComprado();
        p.setmId(id);
        p.setmIdPrestashop(optionIds);
        p.setmNombre("Product " + id);
        p.setmSku("");
        p.setmDescripcion("");
        p.setmPrecio(price);
        p.setmPrecioOferta(salePrice);
        p.setQuantity(quantity);
        p.setmStock(stock);
        p.setLink_img("");
        p.setThumbnail("");
        p.setOptions("");
        p.setContext(RuntimeEnvironment.getApplication());
        p.save();
    }

    /** PrestaShop: a product without a sale price is left out of the list, and the user is told. */
    @Test
    public void prestaShopProductWithoutASalePriceIsLeftOut() throws Exception {
        backend.ShopPsRoutes.product("1").addProperty("salePrice", "");
        try {
            PrincipalActivityShop shop = openShop("prestashop");
            MapSurveyTestSupport.waitFor(() -> {
                ShadowLooper.idleMainLooper();
                return ShadowToast.showedToast(shop.getString(R.string.ha_sido_imposible_obtener_los_productos));
            });
        } finally {
            backend.ShopPsRoutes.product("1").addProperty("salePrice", "0");
        }
    }

    /** A product that the PrestaShop shop has taken off its catalogue leaves the cart when the shop opens, and the user is told. */
    @Test
    public void prestaShopDeletedProductLeavesTheCart() throws Exception {
        inCart("77", "", 1, 5, 3f, 3f);
        inCart("2", "", 1, 4, 9f, 9f);
        PrincipalActivityShop shop = openShop("prestashop");
        ShopPhoneTest.openStarted(shop, DeletedProductsDialog.class);
        assertEquals(1, cartRows());
    }

    /**
     * The cart checks its lines' stock when it opens: a line whose stock has run out leaves the
     * cart, a line asking for more than is left is cut down to what is left, and the changes are shown.
     */
    @Test
    public void prestaShopCartFollowsTheStockLeft() throws Exception {
        inCart("1", "11", 3, 3, 15f, 15f);
        inCart("2", "", 1, 4, 9f, 9f);
        backend.ShopPsRoutes.product("1").getAsJsonObject("combinations").addProperty("11", "2");
        backend.ShopPsRoutes.product("2").addProperty("stock", "0");
        PrincipalActivityShop shop = openShop("prestashop");
        waitForFirstCategory(shop, 1);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        shop.findViewById(R.id.shop_home_bar_chart).performClick();
        View changes = ShopPhoneTest.openStarted(shop, ChangeStockProductsDialog.class).findViewById(R.id.textInfo);
        assertTrue(((TextView) changes).getText().toString().contains("Product 2"));
        assertEquals(1, cartRows());
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(ProductosCompradosContract.Productos.CONTENT_URI, null, null, null, null);
        c.moveToFirst();
        assertEquals("11", c.getString(c.getColumnIndex("id_producto")));
        assertEquals(2, c.getInt(c.getColumnIndex(ProductosCompradosContract.Productos.QUANTITY)));
        c.close();
    }

    /**
     * Paid through PayPal, the order is first priced: the taxes of the chosen country's rate and
     * its carrier's shipping are shown with the total before the payment.
     */
    @Test
    public void prestaShopOrderIsPricedWithTaxesAndShipping() throws Exception {
        backend.ShopPsRoutes.shop().getAsJsonObject("config").addProperty("shippingMethod", "flat");
        backend.ShopPsRoutes.shop().getAsJsonObject("config").addProperty("paypalID", "sandbox-client");
        // A registered user, as the start and the registration leave the preferences.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("registration_fields_set", true)
                .putString("id_device", backend.State.get().user("demo@platform.example").get("idUserDevice").getAsString())
                .commit();
        try {
            inCart("1", "11", 2, backend.ShopPsRoutes.stockOf("1-11"), 15f, 15f);
            PrincipalActivityShop shop = openShop("prestashop");
            waitForFirstCategory(shop, 1);
            View form = openCartForm(shop);
            int orders = backend.ShopPsRoutes.ORDERS.size();
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
            form.findViewById(R.id.btnPay).performClick();
            String summary = shadowOf(waitForDialog(before)).getMessage().toString();
            // 2 x 15.00 at Spain's 21 %, and Spain's carrier, over the cart's total as it is shown.
            assertTrue(summary, summary.contains("6.30"));
            assertTrue(summary, summary.contains("4.50"));
            assertTrue(summary, summary.contains(((TextView) form.findViewById(R.id.textTotalInfo)).getText().toString().replace("€", "") + "€"));
            assertEquals(orders, backend.ShopPsRoutes.ORDERS.size());
        } finally {
            backend.ShopPsRoutes.shop().getAsJsonObject("config").addProperty("shippingMethod", "cod");
            backend.ShopPsRoutes.shop().getAsJsonObject("config").addProperty("paypalID", "");
        }
    }

    /** WooCommerce, paid through PayPal with the shop's flat shipping: the country typed, the payment asks for the total that the cart shows, shipping included. */
    @Test
    public void wooCommercePayPalPaymentIncludesTheShipping() throws Exception {
        backend.State.reset();
        ShopPhoneTest.registeredUser();
        backend.ShopRoutes.shop().getAsJsonObject("config").addProperty("shippingMethod", "flat");
        backend.ShopRoutes.shop().getAsJsonObject("config").addProperty("paypalID", "sandbox-client");
        try {
            inCart("601", "", 1, 2, 14f, 12f);
            PrincipalActivityShop shop = openShop("wc");
            waitForFirstCategory(shop, 3);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
            shop.findViewById(R.id.shop_home_bar_chart).performClick();
            ShadowLooper.idleMainLooper();
            View form = shop.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView();
            ShopPhoneTest.fillOrderForm(form);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
            form.findViewById(R.id.btnPay).performClick();
            com.paypal.android.sdk.payments.PayPalPayment payment = ShopPhoneTest.openPayPal(shop).getIntent()
                    .getParcelableExtra(com.paypal.android.sdk.payments.PaymentActivity.EXTRA_PAYMENT);
            // 12.00 at its sale price and the shop's 3.50 for shipping
            assertEquals(payment.toJSONObject().toString(), 15.5, payment.toJSONObject().getDouble("amount"), 0.001);
        } finally {
            backend.State.reset();
        }
    }

    /** Taps the add area of the product's row in the list and adds it on the detail screen that the tap opens. */
    private static void addFromTheList(PrincipalActivityShop shop, String productId) throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        ((View) pictureOf(shop.findViewById(R.id.frame_container), productId).getParent()).findViewById(R.id.layoutAddCart).performClick();
        Intent detail = shadowOf(shop).getNextStartedActivity();
        addToCart(Robolectric.buildActivity(DetailProductoActivity.class, detail).setup().get());
    }

    /**
     * Two products of the shop kind added from its list, the second raised to 2 with its line's +,
     * then ordered for pick-up: stored with both lines, its number shown.
     */
    private static void pickUpOrderOfTwo(String kind, String first, String second, String total) throws Exception {
        backend.State.reset();
        ShopPhoneTest.registeredUser();
        backend.ShopRoutes.shop().getAsJsonObject("config").addProperty("shippingMethod", "ret");
        try {
            PrincipalActivityShop shop = openShop(kind);
            waitForFirstCategory(shop, 3);
            addFromTheList(shop, first);
            addFromTheList(shop, second);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
            shop.findViewById(R.id.shop_home_bar_chart).performClick();
            ShadowLooper.idleMainLooper();
            View form = shop.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView();
            assertEquals(total, ((TextView) form.findViewById(R.id.textTotalInfo)).getText().toString());
            ((ViewGroup) form.findViewById(R.id.layoutCarrito)).getChildAt(1).findViewById(R.id.btnCantidadMas).performClick();
            assertEquals(2, ShopPhoneTest.quantityOf(second));
            ShopPhoneTest.fillOrderForm(form);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
            form.findViewById(R.id.btnPay).performClick();
            Activity ok = ShopPhoneTest.openStarted(shop, OrderOkDialog.class);
            JsonObject order = backend.ShopRoutes.ORDERS.get(0);
            assertTrue(((TextView) ok.findViewById(R.id.textInfoPedido)).getText().toString().endsWith("\n" + order.get("order").getAsString()));
            assertEquals("[{\"id\":\"" + first + "\",\"quantity\":1},{\"id\":\"" + second + "\",\"quantity\":2}]", order.get("lines").toString());
        } finally {
            backend.State.reset();
        }
    }

    /** Magento: two products added from the list and ordered for pick-up. */
    @Test
    public void magentoPickUpOrder() throws Exception {
        pickUpOrderOfTwo("magento", "501", "503", "€31.00");
    }

    /** WooCommerce: two products (one at its sale price) added from the list, + on a line, and ordered for pick-up; the order number read from its answer. */
    @Test
    public void wooCommercePickUpOrder() throws Exception {
        pickUpOrderOfTwo("wc", "601", "603", "€18.00");
    }

    /** No web service call of these jobs goes over plain HTTP, where its API key, credentials and data could be read. */
    @After
    public void noServiceCallGoesOverPlainHttp() {
        assertEquals(Collections.emptyList(), NotificationsTestSupport.plainServiceCalls());
    }
}
