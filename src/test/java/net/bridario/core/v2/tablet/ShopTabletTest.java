package net.bridario.core.v2.tablet;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import net.bridario.core.v2.shop.Categoria;
import net.bridario.core.v2.tablet.shop.ProductosTabletFragment;
import net.bridario.core.v2.ui.MapSurveyTestSupport;
import net.bridario.demoja5291id4767.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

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

    private static View categoryRow(ViewGroup categories, String id) {
        for (int i = 0; i < categories.getChildCount(); i++) {
            View row = categories.getChildAt(i);
            if (row.getTag() instanceof Categoria && id.equals(((Categoria) row.getTag()).getmId())) {
                return row;
            }
        }
        return null;
    }

    /** The tablet shop: the stand-in's categories fill its menu, and a subcategory lists its products. */
    @Test
    public void categoriesAndTheirProductsComeFromTheShop() throws Exception {
        MapSurveyTestSupport.configure(RuntimeEnvironment.getApplication());
        AppConfigUtils.applyShopType(RuntimeEnvironment.getApplication());
        final ShopTabletActivity activity = Robolectric.buildActivity(ShopTabletActivity.class).setup().get();
        final LinearLayout categories = (LinearLayout) activity.findViewById(R.id.layoutCategorias);
        MapSurveyTestSupport.waitFor(() -> {
            ShadowLooper.idleMainLooper();
            return categoryRow(categories, "11") != null;
        });
        categoryRow(categories, "11").performClick();
        ShadowLooper.idleMainLooper();
        final ProductosTabletFragment products = (ProductosTabletFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        MapSurveyTestSupport.waitFor(() -> {
            ShadowLooper.idleMainLooper();
            RecyclerView list = (RecyclerView) products.getView().findViewById(R.id.rv_products_tablet);
            return list.getAdapter() != null && list.getAdapter().getItemCount() == 2;
        });
    }
}
