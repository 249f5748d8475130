package net.bridario.core.v2.ui.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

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

import net.bridario.core.v1.commons.components.provider.ProductosCompradosContract;
import net.bridario.core.v2.shop.Categoria;
import net.bridario.core.v2.ui.MapSurveyTestSupport;
import net.bridario.demoja5291id4767.R;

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

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * A product added to the cart after its stock is checked, then ordered cash on delivery: the
     * stand-in stores the order and lowers the stock, and the confirmation shows its number.
     */
    @Test
    public void aProductInTheCartIsOrdered() throws Exception {
        backend.State.reset();
        registeredUser();
        final PrincipalActivityShop activity = openBeans();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_products);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layoutAddCart).performClick();
        MapSurveyTestSupport.waitFor(() -> {
            ShadowLooper.idleMainLooper();
            return cartRows() == 1;
        });

        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        activity.findViewById(R.id.shop_home_bar_chart).performClick();
        ShadowLooper.idleMainLooper();
        CarritoFragment cart = (CarritoFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        View form = cart.getView();
        type(form, R.id.editTextNombre, "Ana");
        type(form, R.id.editTextApellidos, "Ruiz");
        type(form, R.id.editTextTelefono, "600111222");
        type(form, R.id.editTextMail, "ana@mail.example");
        type(form, R.id.editTextAddress, "Calle Mayor 1");
        type(form, R.id.editTextCity, "Madrid");
        type(form, R.id.editTextZIP, "28001");
        type(form, R.id.editTextCountry, "Spain");
        type(form, R.id.editTextDNI, "12345678Z");
        ((CheckBox) form.findViewById(R.id.checkTerms)).setChecked(true);
        Button pay = (Button) form.findViewById(R.id.btnPay);
        assertEquals(activity.getString(R.string.realizar_pago), pay.getText().toString());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        pay.performClick();
        final Intent[] ok = new Intent[1];
        MapSurveyTestSupport.waitFor(() -> {
            ShadowLooper.idleMainLooper();
            ok[0] = shadowOf(activity).getNextStartedActivity();
            return ok[0] != null && ok[0].getComponent().getClassName().equals(OrderOkDialog.class.getName());
        });
        assertEquals(1, backend.ShopRoutes.ORDERS.size());
        assertEquals(backend.ShopRoutes.ORDERS.get(0).get("order").getAsString(), ok[0].getStringExtra("Pedido"));
        assertEquals("4", backend.ShopRoutes.product("101").get("stock").getAsString());
    }
}
