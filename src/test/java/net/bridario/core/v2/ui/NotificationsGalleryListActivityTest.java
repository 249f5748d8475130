/*
 * Syncs notifications from the backend server, opens NotificationsGalleryListActivity filtered to
 * category 12 and checks its cards. It then follows a card's picture click into
 * ImageGalleryActivity. The order matters: configure and sync run before the activity is built, so
 * the list's query has rows to find. Cards are added after setup returns, so the test waits before
 * counting them.
 */
package net.bridario.core.v2.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import java.util.ArrayList;

import backend.BackendServer;
import net.bridario.core.v1.commons.components.NotificationsTestSupport;
import net.bridario.core.v1.commons.model.NotificationFilter;
import net.bridario.core.v1.commons.ui.ImageGalleryActivity;
import net.bridario.core.v2.gallerypush.CardContainer;
import net.bridario.demoja5291id4767.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A "gallery" category: one card per gallery notification, a card opens its pictures in the gallery. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsGalleryListActivityTest {

    @BeforeClass
    public static void startBackend() {
        BackendServer.start();
    }

    @AfterClass
    public static void stopBackend() {
        BackendServer.stop();
    }

    @Test
    public void galleryShowsTheCategorysCardsAndACardOpensItsPictures() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationsTestSupport.configure(app, 1);
        NotificationsTestSupport.sync(app);
        NotificationFilter filter = new NotificationFilter();
        // A parameterised selection: "?" is bound to "12", so only rows whose id_category is 12
        // are listed.
        filter.setSelection("id_category = ?");
        filter.setSelectionArgs(new String[]{"12"});
        Intent intent = new Intent(app, NotificationsGalleryListActivity.class)
                .putExtra("com.bridario.puublix2.extra.notification_filter", filter)
                .putExtra("Categoria", "Galería");
        NotificationsGalleryListActivity gallery = Robolectric.buildActivity(NotificationsGalleryListActivity.class, intent).setup().get();

        // CardContainer is read as a view group with one child per card.
        final CardContainer cards = (CardContainer) gallery.findViewById(R.id.layoutview);
        NotificationsTestSupport.waitFor(() -> cards.getChildCount() > 0);
        assertEquals(1, cards.getChildCount());
        assertEquals("Fotos de la inauguración", ((TextView) cards.getChildAt(0).findViewById(R.id.title)).getText().toString());

        // The click goes to the card's imageView, not to the card's root view.
        cards.getChildAt(0).findViewById(R.id.imageView).performClick();
        Intent pictures = shadowOf(gallery).getNextStartedActivity();
        assertEquals(ImageGalleryActivity.class.getName(), pictures.getComponent().getClassName());
        ArrayList<String> paths = pictures.getStringArrayListExtra("com.bridario.puublix2.extra.images_paths");
        // Three picture paths travel to the viewer as a string array list extra.
        assertEquals(3, paths.size());

        // Building the viewer from the same intent checks that the pager gets one page per path,
        // three here.
        ImageGalleryActivity viewer = Robolectric.buildActivity(ImageGalleryActivity.class, pictures).setup().get();
        assertEquals(3, ((ViewPager) viewer.findViewById(R.id.pager)).getAdapter().getCount());
    }
}
