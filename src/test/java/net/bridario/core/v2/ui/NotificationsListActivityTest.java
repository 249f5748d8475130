/*
 * Checks NotificationsListActivity for one category against the backend server. It covers which
 * notifications are listed, which detail activity a row opens for each configured type, deleting
 * checked rows, the search bar after a pause and resume, and where an older stored row is placed.
 * openList builds the activity with an id_category filter and runs the sync the activity started.
 * shownTitles waits for rows and reads their titles. Each controller is ended through pause, stop
 * and destroy before its test finishes.
 */
package net.bridario.core.v2.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;
import net.bridario.core.v1.commons.components.NotificationsTestSupport;
import net.bridario.core.v1.commons.components.provider.NotificationsContract;
import net.bridario.core.v1.commons.model.Notification;
import net.bridario.core.v1.commons.model.NotificationFilter;
import net.bridario.demoja5291id4767.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A "push" category's list, as the menu opens it, after a sync from the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsListActivityTest {

    @BeforeClass
    public static void startBackend() {
        BackendServer.start();
    }

    @AfterClass
    public static void stopBackend() {
        BackendServer.stop();
    }

    /**
     * Builds the intent as a menu tap does and runs setup() through resume. It then runs the sync
     * the activity started, and returns the controller so the caller can drive and end the
     * lifecycle.
     */
    private static ActivityController<NotificationsListActivity> openList(String idCategory, String title) {
        NotificationFilter filter = new NotificationFilter();
        filter.setSelection("id_category = ?");
        filter.setSelectionArgs(new String[]{idCategory});
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationsListActivity.class)
                .putExtra("com.bridario.puublix2.extra.notification_filter", filter)
                .putExtra("Categoria", title);
        ActivityController<NotificationsListActivity> c = Robolectric.buildActivity(NotificationsListActivity.class, intent);
        c.setup();
        NotificationsTestSupport.runStartedSync(c.get());
        return c;
    }

    private static List<String> shownTitles(final NotificationsListActivity list) throws Exception {
        final ListView view = (ListView) list.findViewById(R.id.notificationsList);
        // Waits for a non-empty adapter, so a category with no rows times out here instead of
        // returning an empty list.
        NotificationsTestSupport.waitFor(() -> view.getAdapter() != null && view.getAdapter().getCount() > 0);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            titles.add(((Notification) view.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    @Test
    public void listShowsOnlyTheCategorysNotificationsAndOpensTheDetailOfTheConfiguredType() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The extra "11" is passed only here; the configure calls in the loop below pass only the
        // detail type.
        NotificationsTestSupport.configure(app, 1, "11"); // push category 11 (Noticias) is no menu category's id

        ActivityController<NotificationsListActivity> first = openList("11", "Noticias");
        List<String> titles = shownTitles(first.get());
        // This list is ended before the loop opens four more.
        first.pause().stop().destroy();
        assertEquals(2, titles.size());
        assertEquals(true, titles.containsAll(Arrays.asList("Nueva tienda en el centro", "Ofertas de temporada")));

        // Indexed by type - 1: type 1 expects the m1 detail activity and type 4 expects the m4
        // one.
        Class<?>[] expected = {net.bridario.core.v1.m1.ui.DetailNotificationActivity.class,
                net.bridario.core.v1.m2.ui.DetailNotificationActivity.class,
                net.bridario.core.v1.m3.ui.DetailNotificationActivity.class,
                net.bridario.core.v1.m4.ui.DetailNotificationActivity.class};
        for (int type = 1; type <= 4; type++) {
            NotificationsTestSupport.configure(app, type);
            ActivityController<NotificationsListActivity> c = openList("11", "Noticias");
            NotificationsListActivity list = c.get();
            ListView view = (ListView) list.findViewById(R.id.notificationsList);
            // Called for its wait, so the adapter holds rows before row 0 is clicked.
            shownTitles(list);
            view.performItemClick(view.getChildAt(0), 0, 0);
            Intent next = shadowOf(list).getNextStartedActivity();
            assertEquals(expected[type - 1].getName(), next.getComponent().getClassName());
            // Idling for a second lets work posted by the click finish before the activity is
            // destroyed.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            c.pause().stop().destroy();
        }
    }

    @Test
    public void organizeDeletesTheCheckedNotifications() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationsTestSupport.configure(app, 1);
        ActivityController<NotificationsListActivity> c = openList("11", "Noticias");
        NotificationsListActivity list = c.get();
        ListView view = (ListView) list.findViewById(R.id.notificationsList);
        List<String> titles = shownTitles(list);

        // qa_menu opens a popup, and the test reads its content view to pick the organize entry,
        // child 1.
        list.findViewById(R.id.qa_menu).performClick();
        ViewGroup menu = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
        menu.getChildAt(1).performClick(); // refresh, organize (search has its own button here)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // getView with a null convertView builds row 0 afresh, and its delete box is checked. The
        // check below confirms that the first row is the one removed.
        View row = view.getAdapter().getView(0, null, view);
        ((CheckBox) row.findViewById(R.id.chkDeleteItem)).setChecked(true);
        list.findViewById(R.id.btnDelete).performClick();

        // The list is shown again once the delete task, which removes the row first, has ended.
        NotificationsTestSupport.waitFor(() -> NotificationsTestSupport.titles(app, "id_category = ?", new String[]{"11"}).size() == 1
                && view.getAdapter().getCount() == 1);
        // Of the two rows, the first was deleted, so the one left in the store is the second title
        // read before the delete.
        assertEquals(titles.get(1), NotificationsTestSupport.titles(app, "id_category = ?", new String[]{"11"}).get(0));
        assertEquals(1, view.getAdapter().getCount());
        c.pause().stop().destroy();
    }

    @Test
    public void aClosedSearchBarStaysClosedWhenTheListComesBack() throws Exception {
        NotificationsTestSupport.configure(RuntimeEnvironment.getApplication(), 1);
        ActivityController<NotificationsListActivity> c = openList("11", "Noticias");
        NotificationsListActivity list = c.get();
        shownTitles(list);
        // The search bar is opened and then cancelled. The pause and resume that follow must not
        // reopen it.
        list.findViewById(R.id.btnSearch).performClick();
        list.findViewById(R.id.btnCancelSearch).performClick();
        c.pause().resume();
        // Idling lets anything posted on resume run before the bar's visibility is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(false, list.findViewById(R.id.searchContainer).getVisibility() == View.VISIBLE);
        c.pause().stop().destroy();
    }

    @Test
    public void aNotificationStoredAMonthAgoIsListedAfterTheNewOnes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationsTestSupport.configure(app, 1);
        ContentValues old = new ContentValues();
        // A fixed _id of 900 and a start_date of 1000 ms after the epoch. The end date is a day
        // ahead, so the row is still current, and created_at is 30 days back (30 × 86,400,000 ms).
        old.put("_id", 900);
        old.put("id_category", 11);
        old.put("title", "Del mes pasado");
        old.put("start_date", 1000L);
        old.put("end_date", System.currentTimeMillis() + 86400000L);
        old.put("created_at", System.currentTimeMillis() - 30L * 86400000L);
        // Inserted through the content provider before the list opens, so the list's query returns
        // it along with the synced rows.
        app.getContentResolver().insert(NotificationsContract.Notifications.CONTENT_URI, old);

        ActivityController<NotificationsListActivity> c = openList("11", "Noticias");
        final ListView view = (ListView) c.get().findViewById(R.id.notificationsList);
        // Waits for three rows, the two synced notifications of category 11 plus this one;
        // shownTitles alone would stop at the first non-empty list.
        NotificationsTestSupport.waitFor(() -> view.getAdapter() != null && view.getAdapter().getCount() == 3);
        List<String> titles = shownTitles(c.get());
        c.pause().stop().destroy();
        // Index 2 is the last of the three, so the old row is sorted after the two newer ones.
        assertEquals("Del mes pasado", titles.get(2));
    }
}
