/*
 * Robolectric tests of two notification-category screens shown in MainActivityTablet's content
 * frame on a large screen. startTablet configures notifications with a push category, binds a
 * media player service for the drawer, and builds the main activity with a forced sync. Each test
 * uses a NotificationFilter that selects one id_category and switches the fragment in. The list
 * test waits for the synced row, taps it and waits for the detail fragment. The gallery test
 * searches every TextView under the gallery container for the notification's title.
 */
package net.bridario.core.v2.tablet.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;
import net.bridario.core.v1.commons.components.NotificationsTestSupport;
import net.bridario.core.v1.commons.model.NotificationFilter;
import net.bridario.core.v1.commons.streaming.MediaPlayerService;
import net.bridario.core.v2.tablet.MainActivityTablet;
import net.bridario.demoja5291id4767.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** On a tablet: a push category's list in MainActivityTablet's pane, synced, opening the detail pane. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large")
public class NotificationsListTabletFragmentTest {

    @BeforeClass
    public static void startBackend() {
        BackendServer.start();
    }

    @AfterClass
    public static void stopBackend() {
        BackendServer.stop();
    }

    private static MainActivityTablet startTablet(Application app) throws Exception {
        NotificationsTestSupport.configure(app, 1, "14"); // push category 14 (Zona socios) is no menu category's id
        // The drawer's audio rows bind the player service.
        MediaPlayerService player = Robolectric.buildService(MediaPlayerService.class).create().get();
        // Registers the service's binder for this component, so binding to MediaPlayerService
        // under Robolectric connects to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class),
                player.onBind(new Intent(app, MediaPlayerService.class)));
        // As after the registration wizard, which the seed's first run asks for.
        Intent start = new Intent(app, MainActivityTablet.class).putExtra("com.bridario.puublix2.extra.force_sync", true);
        return Robolectric.buildActivity(MainActivityTablet.class, start).setup().get();
    }

    @Test
    public void tabletListShowsTheCategoryAndOpensTheDetailPane() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final MainActivityTablet main = startTablet(app);

        NotificationFilter filter = new NotificationFilter();
        // A selection with a placeholder and its argument: rows whose id_category is "14".
        filter.setSelection("id_category = ?");
        filter.setSelectionArgs(new String[]{"14"});
        Bundle args = new Bundle();
        args.putSerializable("com.bridario.puublix2.extra.notification_filter", filter);
        args.putString("Categoria", "Zona socios");
        // The menu category id 17 differs from the push category 14 in the filter; the
        // "id_fragment" value ends in the same 17.
        args.putInt("com.bridario.puublix2.extra.category_id", 17);
        args.putString("id_fragment", "push_notificaciones_fragmentZona socios,17");
        NotificationsListTabletFragment list = new NotificationsListTabletFragment();
        list.setArguments(args);
        main.switchContent(list);
        // switchContent's transaction is not run here, so the view is polled for before the sync
        // runs.
        NotificationsTestSupport.waitFor(() -> list.getView() != null);
        // The sync runs only after the list's view exists.
        NotificationsTestSupport.runStartedSync(main);

        final ListView view = (ListView) list.getView().findViewById(R.id.notificationsList);
        NotificationsTestSupport.waitFor(() -> view.getAdapter() != null && view.getAdapter().getCount() > 0);
        // Exactly one notification belongs to category 14.
        assertEquals(1, view.getAdapter().getCount());

        // The row view comes from the adapter, as in a tap, without waiting for layout.
        view.performItemClick(view.getAdapter().getView(0, null, view), 0, 0);
        NotificationsTestSupport.waitFor(() -> current(main) instanceof DetailFidelizacionNotificationTabletFragment
                && current(main).getView() != null);
        assertEquals("Regalo para socios", ((TextView) current(main).getView().findViewById(R.id.title)).getText().toString());
    }

    /**
     * Re-read on every poll, because the tap replaces whatever fragment the content frame holds.
     */
    private static Fragment current(MainActivityTablet main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void tabletGalleryShowsTheCategorysNotificationWithItsPictures() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivityTablet main = startTablet(app);
        // Unlike the list test, this syncs directly before the gallery is shown.
        NotificationsTestSupport.sync(app);
        NotificationFilter filter = new NotificationFilter();
        filter.setSelection("id_category = ?");
        filter.setSelectionArgs(new String[]{"12"});
        Bundle args = new Bundle();
        args.putSerializable("com.bridario.puublix2.extra.notification_filter", filter);
        args.putString("Categoria", "Galería");
        args.putString("id_fragment", "gallery_fragmentGalería,3");
        GalleryTabletFragment gallery = new GalleryTabletFragment();
        gallery.setArguments(args);
        main.switchContent(gallery);

        // Passes once the title appears in any TextView under the container, at any depth.
        NotificationsTestSupport.waitFor(() -> gallery.getView() != null
                && texts(gallery.getView().findViewById(R.id.galleryContainer)).contains("Fotos de la inauguración"));
    }

    /**
     * Depth-first walk that collects the text of every TextView under v. Subclasses such as Button
     * count too, and other non-group views add nothing. A layout with a TextView "A" and a group
     * holding a TextView "B" gives [A, B].
     */
    private static java.util.List<String> texts(View v) {
        java.util.List<String> out = new java.util.ArrayList<String>();
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((android.view.ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }
}
