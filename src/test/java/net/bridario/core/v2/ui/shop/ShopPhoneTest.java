package net.bridario.core.v2.ui.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PayPalService;

import net.bridario.core.v1.commons.components.NotificationsTestSupport;
import net.bridario.core.v1.commons.components.provider.ProductosCompradosContract;
import net.bridario.core.v2.shop.Categoria;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Collections;

import unnamed.AppConfigUtils;

@RunWith(RobolectricTestRunner.class)
public class ShopPhoneTest {

    @BeforeClass
    public static void startBackend() {
        backend.BackendServer.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.BackendServer.stop();
    }

    /** The menu row of the shop category with this id, or null. */
    public static View categoryRow(ViewGroup categories, String id) {
        for (int i = 0; i < categories.getChildCount(); i++) {
            View row = categories.getChildAt(i);
            if (row.getTag() instanceof Categoria && id.equals(((Categoria) row.getTag()).getmId())) {
                return row;
            }
        }
        return null;
    }

    /**
     * Opens the shop category with this id from the shop's menu, waits for this many products in
     * the list shown (the view listId) and lays the list out, so that its rows can be tapped.
     */
    public static RecyclerView openCategory(FragmentActivity activity, String id, int listId, int products) throws Exception {
        final LinearLayout categories = (LinearLayout) activity.findViewById(R.id.layoutCategorias);
        MapSurveyTestSupport.waitFor(() -> {
            ShadowLooper.idleMainLooper();
            return categoryRow(categories, id) != null;
        });
        categoryRow(categories, id).performClick();
        ShadowLooper.idleMainLooper();
        final RecyclerView list = (RecyclerView) activity.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView().findViewById(listId);
        MapSurveyTestSupport.waitFor(() -> {
            ShadowLooper.idleMainLooper();
            return list.getAdapter() != null && list.getAdapter().getItemCount() == products;
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 1200);
        return list;
    }

    /** Opens the shop on the subcategory "Beans" and waits for its two products. */
    private static PrincipalActivityShop openBeans() throws Exception {
        MapSurveyTestSupport.configure(RuntimeEnvironment.getApplication());
        AppConfigUtils.applyShopType(RuntimeEnvironment.getApplication());
        final PrincipalActivityShop activity = Robolectric.buildActivity(PrincipalActivityShop.class).setup().get();
        openCategory(activity, "11", R.id.rv_products, 2);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof ProductosFragment);
        assertNotNull(categoryRow((ViewGroup) activity.findViewById(R.id.layoutCategorias), "20"));
        return activity;
    }

    /** The own shop: the stand-in's categories fill the menu, and a subcategory lists its products. */
    @Test
    public void categoriesAndTheirProductsComeFromTheShop() throws Exception {
        openBeans();
    }

    /**
     * A registered user, as the start and the registration leave the preferences: the
     * configuration has registration fields and the stand-in knows the user.
     */
    public static void registeredUser() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("registration_fields_set", true)
                .putString("id_device", backend.State.get().user("demo@platform.example").get("idUserDevice").getAsString())
                .commit();
    }

    /** The rows in the app's cart (its content provider). */
    public static int cartRows() {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(ProductosCompradosContract.Productos.CONTENT_URI, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** The cart's order form filled, terms accepted. */
    public static void fillOrderForm(View form) {
        int[] fields = {R.id.editTextNombre, R.id.editTextApellidos, R.id.editTextTelefono, R.id.editTextMail,
                R.id.editTextAddress, R.id.editTextCity, R.id.editTextZIP, R.id.editTextCountry, R.id.editTextDNI};
        String[] values = {"Ana", "Ruiz", "600111222", "ana@mail.example", "Calle Mayor 1", "Madrid", "28001", "Spain", "12345678Z"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) form.findViewById(fields[i])).setText(values[i]);
        }
        ((CheckBox) form.findViewById(R.id.checkTerms)).setChecked(true);
    }

    /** Waits for the shop to start this activity, and opens it as Android would. */
    public static Activity openStarted(final Activity shop, final Class<? extends Activity> started) throws Exception {
        final Intent[] found = new Intent[1];
        MapSurveyTestSupport.waitFor(() -> {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(shop).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(started.getName())) {
                found[0] = next;
            }
            return found[0] != null;
        });
        return Robolectric.buildActivity(started, found[0]).setup().get();
    }

    /** The quantity of the product in the cart. */
    public static int quantityOf(String id) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ProductosCompradosContract.Productos.CONTENT_URI,
                null, "_id = ?", new String[] {id}, null);
        c.moveToFirst();
        int quantity = c.getInt(c.getColumnIndex(ProductosCompradosContract.Productos.QUANTITY));
        c.close();
        return quantity;
    }

    /** The requests for the own shop's stock check so far. */
    public static int stockChecks() {
        return backend.State.get().requests.toString().split("/api/shop/check_products", -1).length - 1;
    }

    /** Taps the list's add area of the product at this position and waits for the cart to hold this many rows. */
    public static void addFromList(RecyclerView list, int position, final int rows) throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.layoutAddCart).performClick();
        MapSurveyTestSupport.waitFor(() -> {
            ShadowLooper.idleMainLooper();
            return cartRows() == rows;
        });
    }

    /** Opens the cart and waits for its stock check's answer. */
    public static View openCart(FragmentActivity activity) throws Exception {
        final int checks = stockChecks();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        activity.findViewById(R.id.shop_home_bar_chart).performClick();
        MapSurveyTestSupport.waitFor(() -> {
            ShadowLooper.idleMainLooper();
            return stockChecks() > checks;
        });
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView();
    }

    /**
     * Two products added to the cart after their stock is checked, then ordered cash on delivery:
     * the stand-in stores the order and lowers the stock, the confirmation shows its number and,
     * closed, empties the cart, whose check of nothing then ends.
     */
    @Test
    public void twoProductsInTheCartAreOrdered() throws Exception {
        backend.State.reset();
        registeredUser();
        final PrincipalActivityShop activity = openBeans();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_products);
        addFromList(list, 0, 1);
        addFromList(list, 1, 2);

        View form = openCart(activity);
        assertEquals("€23.50", ((TextView) form.findViewById(R.id.textTotalInfo)).getText().toString());
        fillOrderForm(form);
        Button pay = (Button) form.findViewById(R.id.btnPay);
        assertEquals(activity.getString(R.string.realizar_pago), pay.getText().toString());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        pay.performClick();
        Activity ok = openStarted(activity, OrderOkDialog.class);
        assertEquals(1, backend.ShopRoutes.ORDERS.size());
        assertEquals(backend.ShopRoutes.ORDERS.get(0).get("order").getAsString(), ok.getIntent().getStringExtra("Pedido"));
        assertEquals("4", backend.ShopRoutes.product("101").get("stock").getAsString());
        assertEquals("1", backend.ShopRoutes.product("102").get("stock").getAsString());

        ok.findViewById(R.id.btnEnviar).performClick();
        assertEquals(0, cartRows());
        endsItsCheck(activity, activity.getSupportFragmentManager().findFragmentById(R.id.frame_container));
    }

    /** The cart, resumed empty, checks once and opens no change-of-stock dialog. */
    public static void endsItsCheck(Activity activity, android.support.v4.app.Fragment cart) throws Exception {
        final int checks = stockChecks();
        cart.onResume();
        MapSurveyTestSupport.waitFor(() -> stockChecks() > checks);
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        assertEquals(checks + 1, stockChecks());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** A cart line's - and + change that line's quantity, within its stock. */
    @Test
    public void minusAndPlusChangeTheirOwnLine() throws Exception {
        backend.State.reset();
        ShopKindsPhoneTest.inCart("101", "", 3, 5, 12f, 0f);
        ShopKindsPhoneTest.inCart("102", "", 1, 2, 9.5f, 8f);
        final ViewGroup rows = (ViewGroup) openCart(openBeans()).findViewById(R.id.layoutCarrito);
        tapInRow(rows, 1, R.id.btnCantidadMas);
        assertEquals(2, quantityOf("102"));
        tapInRow(rows, 1, R.id.btnCantidadMenos);
        assertEquals(1, quantityOf("102"));
        assertEquals(3, quantityOf("101"));
    }

    /** Taps the button in the cart's row at this position and waits for the stock check that follows. */
    public static void tapInRow(ViewGroup rows, int row, int button) throws Exception {
        final int checks = stockChecks();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        rows.getChildAt(row).findViewById(button).performClick();
        MapSurveyTestSupport.waitFor(() -> {
            ShadowLooper.idleMainLooper();
            return stockChecks() > checks;
        });
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
    }

    /**
     * The cart checks its lines' stock when it opens: a stock lowered below a line's quantity cuts
     * that quantity down, a line below the new stock stays as it is, and the change is shown.
     */
    @Test
    public void aLoweredStockCutsOnlyALargerQuantity() throws Exception {
        loweredStockCutsOnlyALargerQuantity(ShopPhoneTest::openBeans);
    }

    /** Two cart lines and their stock lowered below the first line's quantity; the shop that open gives checks them when its cart opens. */
    public static void loweredStockCutsOnlyALargerQuantity(java.util.concurrent.Callable<? extends Activity> open) throws Exception {
        backend.State.reset();
        ShopKindsPhoneTest.inCart("101", "", 3, 5, 12f, 0f);
        ShopKindsPhoneTest.inCart("201", "", 1, 10, 6f, 0f);
        backend.ShopRoutes.product("101").addProperty("stock", "2");
        backend.ShopRoutes.product("201").addProperty("stock", "4");
        Activity activity = open.call();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        activity.findViewById(R.id.shop_home_bar_chart).performClick();
        Activity changes = openStarted(activity, ChangeStockProductsDialog.class);
        assertTrue(((TextView) changes.findViewById(R.id.textInfo)).getText().toString().contains("Product 101"));
        assertEquals(2, quantityOf("101"));
        assertEquals(1, quantityOf("201"));
    }

    /**
     * Opens the PayPal SDK's screen for the payment that the cart started, as Android would: the
     * SDK's service started with the cart's configuration and bound.
     */
    public static Activity openPayPal(Activity shop) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent start;
        do {
            start = shadowOf(app).getNextStartedService();
        } while (!start.getComponent().getClassName().equals(PayPalService.class.getName()));
        Service service = Robolectric.buildService(PayPalService.class, start).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(start.getComponent(), service.onBind(start));
        return openStarted(shop, PaymentActivity.class);
    }

    /** Paid through PayPal, the order waits for the payment: the PayPal SDK's screen opens, and no order is stored. */
    @Test
    public void aPayPalPaymentOpensTheSdkAndOrdersNothing() throws Exception {
        backend.State.reset();
        registeredUser();
        backend.ShopRoutes.shop().getAsJsonObject("config").addProperty("shippingMethod", "flat");
        backend.ShopRoutes.shop().getAsJsonObject("config").addProperty("paypalID", "sandbox-client");
        try {
            ShopKindsPhoneTest.inCart("101", "", 1, 5, 12f, 0f);
            PrincipalActivityShop activity = openBeans();
            View form = openCart(activity);
            fillOrderForm(form);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
            form.findViewById(R.id.btnPay).performClick();
            Activity payPal = openPayPal(activity);
            ShadowLooper.idleMainLooper();
            assertFalse(payPal.isFinishing());
            assertEquals(0, backend.ShopRoutes.ORDERS.size());
        } finally {
            backend.State.reset();
        }
    }

    /** No web service call of these jobs goes over plain HTTP, where its API key, credentials and data could be read. */
    @After
    public void noServiceCallGoesOverPlainHttp() {
        assertEquals(Collections.emptyList(), NotificationsTestSupport.plainServiceCalls());
    }
}
