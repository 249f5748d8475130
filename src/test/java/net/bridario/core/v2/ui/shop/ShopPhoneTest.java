package net.bridario.core.v2.ui.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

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

    private static View categoryRow(ViewGroup categories, String id) {
        for (int i = 0; i < categories.getChildCount(); i++) {
            View row = categories.getChildAt(i);
            if (row.getTag() instanceof Categoria && id.equals(((Categoria) row.getTag()).getmId())) {
                return row;
            }
        }
        return null;
    }

    /** The own shop: the stand-in's categories fill the menu, and a subcategory lists its products. */
    @Test
    public void categoriesAndTheirProductsComeFromTheShop() throws Exception {
        MapSurveyTestSupport.configure(RuntimeEnvironment.getApplication());
        AppConfigUtils.applyShopType(RuntimeEnvironment.getApplication());
        final PrincipalActivityShop activity = Robolectric.buildActivity(PrincipalActivityShop.class).setup().get();
        final LinearLayout categories = (LinearLayout) activity.findViewById(R.id.layoutCategorias);
        MapSurveyTestSupport.waitFor(() -> {
            ShadowLooper.idleMainLooper();
            return categoryRow(categories, "11") != null;
        });
        assertNotNull(categoryRow(categories, "20"));

        categoryRow(categories, "11").performClick();
        ShadowLooper.idleMainLooper();
        final ProductosFragment products = (ProductosFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        MapSurveyTestSupport.waitFor(() -> {
            ShadowLooper.idleMainLooper();
            RecyclerView list = (RecyclerView) products.getView().findViewById(R.id.rv_products);
            return list.getAdapter() != null && list.getAdapter().getItemCount() == 2;
        });
    }
}
