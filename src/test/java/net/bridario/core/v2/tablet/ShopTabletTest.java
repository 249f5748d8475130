package net.bridario.core.v2.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static net.bridario.core.v2.ui.shop.ShopKindsPhoneTest.addWithItsOption;
import static net.bridario.core.v2.ui.shop.ShopKindsPhoneTest.inCart;
import static net.bridario.core.v2.ui.shop.ShopPhoneTest.addFromList;
import static net.bridario.core.v2.ui.shop.ShopPhoneTest.cartRows;
import static net.bridario.core.v2.ui.shop.ShopPhoneTest.endsItsCheck;
import static net.bridario.core.v2.ui.shop.ShopPhoneTest.fillOrderForm;
import static net.bridario.core.v2.ui.shop.ShopPhoneTest.loweredStockCutsOnlyALargerQuantity;
import static net.bridario.core.v2.ui.shop.ShopPhoneTest.openCart;
import static net.bridario.core.v2.ui.shop.ShopPhoneTest.openCategory;
import static net.bridario.core.v2.ui.shop.ShopPhoneTest.openPayPal;
import static net.bridario.core.v2.ui.shop.ShopPhoneTest.openStarted;
import static net.bridario.core.v2.ui.shop.ShopPhoneTest.quantityOf;
import static net.bridario.core.v2.ui.shop.ShopPhoneTest.registeredUser;
import static net.bridario.core.v2.ui.shop.ShopPhoneTest.tapInRow;
import static net.bridario.core.v2.ui.shop.ShopKindsPhoneTest.pick;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import net.bridario.core.Start;
import net.bridario.core.v1.commons.components.NotificationsTestSupport;
import net.bridario.core.v2.tablet.shop.DetailProductoTabletFragment;
import net.bridario.core.v1.commons.ui.RegisterSinglePushTest;
import net.bridario.core.v1.commons.util.Consts;
import net.bridario.core.v2.tablet.shop.NoInternetTabletFragment;
import net.bridario.core.v2.tablet.shop.ProductosPrestashopTabletFragment;
import net.bridario.core.v2.tablet.shop.OrderOkTabletDialog;
import net.bridario.core.v2.tablet.shop.ProductosTabletFragment;
import net.bridario.core.v2.ui.MapSurveyTestSupport;
import net.bridario.core.v2.ui.shop.DeletedProductsDialog;
import net.bridario.demoja5291id4767.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.Scanner;

import unnamed.AppConfigUtils;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large")
public class ShopTabletTest {

    @BeforeClass
    public static void startBackend() {
        backend.BackendServer.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.BackendServer.stop();
    }

    /** Opens the tablet shop on the subcategory "Beans" and waits for its two products. */
    private static ShopTabletActivity openBeans() throws Exception {
        MapSurveyTestSupport.configure(RuntimeEnvironment.getApplication());
        AppConfigUtils.applyShopType(RuntimeEnvironment.getApplication());
        final ShopTabletActivity activity = Robolectric.buildActivity(ShopTabletActivity.class).setup().get();
        openCategory(activity, "11", R.id.rv_products_tablet, 2);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof ProductosTabletFragment);
        return activity;
    }

    /**
     * The tablet shop: the stand-in's categories fill its menu, a subcategory lists its products,
     * and a product's picture opens its detail.
     */
    @Test
    public void categoriesProductsAndAProductsDetail() throws Exception {
        // The image loader is set up by the app's start (SplashActivity).
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(RuntimeEnvironment.getApplication()));
        }
        ShopTabletActivity activity = openBeans();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_products_tablet);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgCoverProducto).performClick();
        ShadowLooper.idleMainLooper();
        DetailProductoTabletFragment detail = (DetailProductoTabletFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        assertEquals("House blend beans", ((TextView) detail.getView().findViewById(R.id.txtTitle)).getText().toString());
    }

    /** A row of the tablet's list that showed a product out of stock and without offer, reused for one on offer, shows its normal price and its add area. */
    @Test
    public void aReusedRowShowsTheNextProductsPricesAndAddArea() throws Exception {
        backend.State.reset();
        backend.ShopRoutes.product("101").addProperty("stock", "0");
        RecyclerView list = (RecyclerView) openBeans().findViewById(R.id.rv_products_tablet);
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(row, 0);
        list.getAdapter().bindViewHolder(row, 1);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.textPrecio).getVisibility());
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.layoutAddCart).getVisibility());
        backend.State.reset();
    }

    /** Saves the app's configuration with the PrestaShop kind of shop, as the start does, and opens the tablet shop. */
    private static ShopTabletActivity openPrestaShop() throws Exception {
        return openShopWith("\"shopType\": \"meethodo\"", "\"shopType\": \"prestashop\"");
    }

    /** Saves the app's configuration with this text replaced, as the start does, and opens the tablet shop. */
    private static ShopTabletActivity openShopWith(String text, String replacement) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MapSurveyTestSupport.configure(app);
        try (InputStream in = app.getAssets().open("json.json"); Scanner sc = new Scanner(in, "UTF-8")) {
            AppConfigUtils.saveConfig(app, sc.useDelimiter("\\A").next().replace(text, replacement));
        }
        AppConfigUtils.reloadConfiguration(app);
        AppConfigUtils.applyShopType(app);
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        }
        return Robolectric.buildActivity(ShopTabletActivity.class).setup().get();
    }

    /** Opens the PrestaShop category's product at this position in its detail; the detail's view. */
    private static View openDetail(ShopTabletActivity activity, String category, int products, int position) throws Exception {
        RecyclerView list = openCategory(activity, category, R.id.rv_products_tablet, products);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof ProductosPrestashopTabletFragment);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.imgCoverProducto).performClick();
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView();
    }

    /** Opens the PrestaShop cart and waits for its stock check; its order form filled with the country and state of the shop's list. */
    private static View openPrestaShopCart(ShopTabletActivity activity) throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        activity.findViewById(R.id.shop_home_bar_chart).performClick();
        ShadowLooper.idleMainLooper();
        View form = activity.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView();
        fillOrderForm(form);
        MapSurveyTestSupport.waitFor(() -> {
            ShadowLooper.idleMainLooper();
            String requests = backend.State.get().requests.toString();
            return requests.contains("/api/shopps/countries") && requests.contains("https://api.shop.example/api/shopps/product_stock");
        });
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        pick(form.findViewById(R.id.textCountry), 0);
        pick(form.findViewById(R.id.textState), 0);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        return form;
    }

    /**
     * The PrestaShop kind on a tablet: its categories and products come from its own paths, a
     * T-shirt's size is chosen on the detail, that combination goes to the cart and is ordered.
     */
    @Test
    public void prestashopCombinationIsOrdered() throws Exception {
        backend.State.reset();
        registeredUser();
        try {
            final ShopTabletActivity activity = openPrestaShop();
            addWithItsOption(openDetail(activity, "4", 1, 0), 0);
            int before11 = backend.ShopPsRoutes.stockOf("1-11");
            openPrestaShopCart(activity).findViewById(R.id.btnPay).performClick();
            openStarted(activity, OrderOkTabletDialog.class);
            assertEquals(1, backend.ShopPsRoutes.ORDERS.size());
            assertEquals(before11 - 1, backend.ShopPsRoutes.stockOf("1-11"));
        } finally {
            Consts.PS_CONFIG = false;
        }
    }

    /** A PrestaShop product without a sale price leaves the tablet's list with the products before it, and the user is told. */
    @Test
    public void aPrestashopProductWithoutASalePriceIsLeftOut() throws Exception {
        backend.State.reset();
        registeredUser();
        backend.ShopPsRoutes.product("3").addProperty("salePrice", "");
        try {
            openCategory(openPrestaShop(), "5", R.id.rv_products_tablet, 1);
            assertTrue(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.ha_sido_imposible_obtener_los_productos)));
        } finally {
            Consts.PS_CONFIG = false;
            backend.State.reset();
        }
    }

    /** Taps the detail's add area and waits for the stock check's answer to be shown. */
    private static void addOnTheDetail(View detail) throws Exception {
        ShadowToast.reset();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        detail.findViewById(R.id.layoutAddCart).performClick();
        MapSurveyTestSupport.waitFor(() -> {
            ShadowLooper.idleMainLooper();
            return ShadowToast.shownToastCount() > 0;
        });
    }

    /**
     * PrestaShop products without options added from the tablet's detail: a bag, and a tote bag
     * at its sale price, twice; the cart counts the sale price, and the order holds both lines.
     */
    @Test
    public void prestashopProductsFromTheDetailAreOrdered() throws Exception {
        backend.State.reset();
        registeredUser();
        try {
            final ShopTabletActivity activity = openPrestaShop();
            addOnTheDetail(openDetail(activity, "5", 2, 0));
            View tote = openDetail(activity, "5", 2, 1);
            addOnTheDetail(tote);
            addOnTheDetail(tote);
            assertEquals(2, quantityOf("3"));
            View form = openPrestaShopCart(activity);
            // The cart's stock check found no change of price.
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertEquals("€14.60", ((TextView) form.findViewById(R.id.textSubTotalTotal)).getText().toString());
            form.findViewById(R.id.btnPay).performClick();
            openStarted(activity, OrderOkTabletDialog.class);
            assertEquals("[{\"id\":\"2\",\"quantity\":1},{\"id\":\"3\",\"quantity\":2}]", backend.ShopPsRoutes.ORDERS.get(0).get("lines").toString());
        } finally {
            Consts.PS_CONFIG = false;
        }
    }

    /** Puts the list's first products in the cart, opens the cart, fills its order form and pays; the form. */
    private static View payForProducts(ShopTabletActivity activity, int products) throws Exception {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_products_tablet);
        for (int i = 0; i < products; i++) {
            addFromList(list, i, i + 1);
        }
        View form = openCart(activity);
        fillOrderForm(form);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        form.findViewById(R.id.btnPay).performClick();
        return form;
    }

    /** Logging in from the tablet shop: the login choice, then the shop's login form, with a registered user. */
    @Test
    public void aUserLogsInFromTheShop() throws Exception {
        MapSurveyTestSupport.configure(RuntimeEnvironment.getApplication());
        AppConfigUtils.applyShopType(RuntimeEnvironment.getApplication());
        final ShopTabletActivity activity = Robolectric.buildActivity(ShopTabletActivity.class).setup().get();
        View form = openByEmail(activity, R.id.textLogin);
        ((EditText) form.findViewById(R.id.editTextNombreUsuario)).setText("demo@platform.example");
        ((EditText) form.findViewById(R.id.editTextPassword)).setText("demo1234");
        form.findViewById(R.id.btnLogin).performClick();
        MapSurveyTestSupport.waitFor(() -> {
            ShadowLooper.idleMainLooper();
            return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("is_user_logged", false);
        });
    }

    /** Registering from the tablet shop: the registration choice, the shop's form with a birth date, the user stored with that date and the registration kept. */
    @Test
    @Config(shadows = Start.DeviceNumberPicker.class)
    public void aUserRegistersFromTheShop() throws Exception {
        backend.State.reset();
        MapSurveyTestSupport.configure(RuntimeEnvironment.getApplication());
        AppConfigUtils.applyShopType(RuntimeEnvironment.getApplication());
        final ShopTabletActivity activity = Robolectric.buildActivity(ShopTabletActivity.class).setup().get();
        View form = openRegistration(activity);
        // A birth date, chosen in the tablet's date dialog, shows on the form.
        java.util.ArrayList<View> date = new java.util.ArrayList<View>();
        form.findViewsWithText(date, "Fecha de nacimiento", View.FIND_VIEWS_WITH_TEXT);
        date.get(0).performClick();
        RegisterSinglePushTest.saveBirthDate(activity, DateDialogTabletActivity.class);
        assertEquals("1987/11/23", ((TextView) date.get(0)).getText().toString());
        activity.findViewById(R.id.btnEnviar).performClick();
        final Intent[] shared = new Intent[1];
        MapSurveyTestSupport.waitFor(() -> {
            ShadowLooper.idleMainLooper();
            shared[0] = shadowOf(activity).getNextStartedActivity();
            return shared[0] != null;
        });
        // The registration points are shown first; closing that dialog keeps the registration.
        assertEquals(SharedTabletDialogActivity.class.getName(), shared[0].getComponent().getClassName());
        assertEquals("1987/11/23", backend.State.get().user("eva@mail.example").get("birthdate").getAsString());
        shadowOf(activity).receiveResult(shared[0], 1, new Intent());
        ShadowLooper.idleMainLooper();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("is_user_registered", false));
    }

    /** A birth date that the configuration requires, left unchosen, is asked for and nothing is sent. */
    @Test
    public void aRequiredBirthDateLeftUnchosenIsAskedFor() throws Exception {
        backend.State.reset();
        ShopTabletActivity activity = openShopWith("\"post\": \"birthdate\",\n      \"required\": false",
                "\"post\": \"birthdate\",\n      \"required\": true");
        openRegistration(activity);
        activity.findViewById(R.id.btnEnviar).performClick();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.intro_set_correct_date)));
        ShadowLooper.idleMainLooper();
        assertNull(backend.State.get().user("eva@mail.example"));
    }

    /** A registration configuration without a password field still registers the user. */
    @Test
    public void aRegistrationWithoutAPasswordFieldIsSent() throws Exception {
        backend.State.reset();
        ShopTabletActivity activity = openShopWith("\"type\": \"password\"", "\"type\": \"text\"");
        openRegistration(activity);
        activity.findViewById(R.id.btnEnviar).performClick();
        MapSurveyTestSupport.waitFor(() -> {
            ShadowLooper.idleMainLooper();
            return backend.State.get().user("eva@mail.example") != null;
        });
    }

    /** Opens the shop's registration form by the registration choice's "with your e-mail" and fills its fields; the form. */
    private static View openRegistration(ShopTabletActivity activity) throws Exception {
        View form = openByEmail(activity, R.id.textRegistro);
        fill(form);
        return form;
    }

    /** Waits for the shop to open its first category, then taps the menu's login or registration row and takes the choice's "with your e-mail"; the form it opens. */
    private static View openByEmail(final ShopTabletActivity activity, int row) throws Exception {
        MapSurveyTestSupport.waitFor(() -> {
            ShadowLooper.idleMainLooper();
            return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof ProductosTabletFragment;
        });
        activity.findViewById(row).performClick();
        Intent choice = shadowOf(activity).getNextStartedActivity();
        assertEquals(RegisterTabletDialogActivity.class.getName(), choice.getComponent().getClassName());
        shadowOf(activity).receiveResult(choice, Activity.RESULT_OK, new Intent().putExtra("result", "normal"));
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView();
    }

    /** Fills each field of a registration form by its input type. */
    private static void fill(View view) {
        if (view instanceof EditText) {
            int type = ((EditText) view).getInputType();
            String value = (type & android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) == android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                    ? "eva@mail.example" : type == android.text.InputType.TYPE_CLASS_PHONE ? "611222333" : "secreto1";
            ((EditText) view).setText(value);
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                fill(((android.view.ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Paid through PayPal, the order waits for the payment: the PayPal SDK's screen opens, and a cancelled payment stores no order. */
    @Test
    public void aPayPalPaymentThatIsCancelledOrdersNothing() throws Exception {
        backend.State.reset();
        registeredUser();
        backend.ShopRoutes.shop().getAsJsonObject("config").addProperty("shippingMethod", "flat");
        backend.ShopRoutes.shop().getAsJsonObject("config").addProperty("paypalID", "sandbox-client");
        try {
            final ShopTabletActivity activity = openBeans();
            payForProducts(activity, 1);
            Activity payPal = openPayPal(activity);
            ShadowLooper.idleMainLooper();
            assertFalse(payPal.isFinishing());
            shadowOf(activity).receiveResult(payPal.getIntent(), Activity.RESULT_CANCELED, new Intent());
            ShadowLooper.idleMainLooper();
            assertEquals(0, backend.ShopRoutes.ORDERS.size());
            assertEquals(1, cartRows());
        } finally {
            backend.State.reset();
        }
    }

    /** Without a connection the tablet shop shows its no-connection screen instead of the catalogue. */
    @Test
    public void withoutAConnectionTheShopSaysSo() throws Exception {
        MapSurveyTestSupport.configure(RuntimeEnvironment.getApplication());
        AppConfigUtils.applyShopType(RuntimeEnvironment.getApplication());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        ShopTabletActivity activity = Robolectric.buildActivity(ShopTabletActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof NoInternetTabletFragment);
    }

    /**
     * Two products added to the tablet's cart and ordered cash on delivery: stored, stock lowered,
     * confirmed; the confirmation, closed, empties the cart, whose check of nothing then ends.
     */
    @Test
    public void twoProductsInTheCartAreOrdered() throws Exception {
        backend.State.reset();
        registeredUser();
        final ShopTabletActivity activity = openBeans();
        View form = payForProducts(activity, 2);
        assertEquals("€23.50", ((TextView) form.findViewById(R.id.textTotalInfo)).getText().toString());
        Activity ok = openStarted(activity, OrderOkTabletDialog.class);
        assertEquals(1, backend.ShopRoutes.ORDERS.size());
        assertEquals("4", backend.ShopRoutes.product("101").get("stock").getAsString());
        assertEquals("1", backend.ShopRoutes.product("102").get("stock").getAsString());
        ok.findViewById(R.id.btnEnviar).performClick();
        assertEquals(0, cartRows());
        endsItsCheck(activity, activity.getSupportFragmentManager().findFragmentById(R.id.frame_container));
    }

    /** A product that the shop has taken off its catalogue leaves the tablet's cart when the shop opens, and the user is told. */
    @Test
    public void aDeletedProductLeavesTheCart() throws Exception {
        backend.State.reset();
        inCart("999", "", 1, 5, 3f, 0f);
        inCart("101", "", 1, 5, 12f, 0f);
        MapSurveyTestSupport.configure(RuntimeEnvironment.getApplication());
        AppConfigUtils.applyShopType(RuntimeEnvironment.getApplication());
        ShopTabletActivity activity = Robolectric.buildActivity(ShopTabletActivity.class).setup().get();
        openStarted(activity, DeletedProductsDialog.class);
        assertEquals(1, cartRows());
    }

    /** The tablet cart's stock check: a lowered stock cuts a larger quantity down, leaves a smaller one, and says so. */
    @Test
    public void aLoweredStockCutsOnlyALargerQuantity() throws Exception {
        loweredStockCutsOnlyALargerQuantity(ShopTabletTest::openBeans);
    }

    /** A tablet cart line's - and + change that line's quantity, within its stock. */
    @Test
    public void minusAndPlusChangeTheirOwnLine() throws Exception {
        backend.State.reset();
        inCart("101", "", 3, 5, 12f, 0f);
        inCart("102", "", 1, 2, 9.5f, 8f);
        ViewGroup rows = (ViewGroup) openCart(openBeans()).findViewById(R.id.layoutCarrito);
        tapInRow(rows, 1, R.id.btnCantidadMas);
        assertEquals(2, quantityOf("102"));
        tapInRow(rows, 1, R.id.btnCantidadMenos);
        assertEquals(1, quantityOf("102"));
        assertEquals(3, quantityOf("101"));
    }

    /** No web service call of these jobs goes over plain HTTP, where its API key, credentials and data could be read. */
    @After
    public void noServiceCallGoesOverPlainHttp() {
        assertEquals(Collections.emptyList(), NotificationsTestSupport.plainServiceCalls());
    }
}
