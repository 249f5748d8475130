/*
 * Tests DetailNotificationActivity on notifications synced from backend.BackendServer. setUp
 * configures the app and runs a full sync before each test, and open then starts the detail with a
 * Notification built from an id, title, category and version code. The tests check the title and
 * screen header, the read flag in the notifications provider, the places passed to
 * LocationsListDialog, the comments loaded and posted, the Twitter share flow and its points, and
 * a category that shows no comments. comments reads the comment texts row by row from
 * cajaComentarios, so the comment tests depend on that layout.
 */
package net.bridario.core.v1.m1.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.preference.PreferenceManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import net.bridario.core.v1.commons.components.NotificationsTestSupport;
import net.bridario.core.v1.commons.model.Notification;
import net.bridario.core.v1.commons.model.NotificationLocation;
import net.bridario.core.v1.commons.ui.LocationsListDialog;
import net.bridario.core.v2.twitter.TwitterShareActivity;
import net.bridario.core.v2.ui.SharedDialog;
import net.bridario.demoja5291id4767.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A synced notification's detail: what it shows, its places, and its comments posted and listed back. */
@RunWith(RobolectricTestRunner.class)
public class DetailNotificationActivityTest {

    private Application app;

    @BeforeClass
    public static void startBackend() {
        BackendServer.start();
    }

    @AfterClass
    public static void stopBackend() {
        BackendServer.stop();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        NotificationsTestSupport.configure(app, 1);
        // The sync fills the notifications provider, so the read-flag check below finds row 101.
        NotificationsTestSupport.sync(app);
    }

    /**
     * Only the id, title, category and version code are set on the Notification. The activity is
     * then driven through setup to the resumed state.
     */
    private DetailNotificationActivity open(String id, String title, int category, int version) {
        Notification n = new Notification();
        n.set_id(id);
        n.setTitle(title);
        n.setCategory(category);
        n.setVersionCode(version);
        Intent intent = new Intent(app, DetailNotificationActivity.class).putExtra(DetailNotificationActivity.EXTRA_NOTIFICATION, n);
        return Robolectric.buildActivity(DetailNotificationActivity.class, intent).setup().get();
    }

    /**
     * Each child of cajaComentarios is one comment row whose comment TextView holds its text, and
     * the list keeps the row order.
     */
    private static List<String> comments(View root) {
        ViewGroup box = (ViewGroup) root.findViewById(R.id.cajaComentarios);
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < box.getChildCount(); i++) {
            out.add(((TextView) box.getChildAt(i).findViewById(R.id.comment)).getText().toString());
        }
        return out;
    }

    @Test
    public void detailShowsTheNotificationMarksItReadAndOpensItsPlaces() throws Exception {
        DetailNotificationActivity detail = open("101", "Nueva tienda en el centro", 11, 1);

        assertEquals("Nueva tienda en el centro", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        // Category 11 is expected to show News as the screen header.
        assertEquals("News", ((TextView) detail.findViewById(R.id.titleScreen)).getText().toString());
        // Opening the detail marks row 101 as read, so exactly one row matches id 101 with is_new
        // = 0.
        assertTrue(NotificationsTestSupport.titles(app, "_id = ? AND is_new = 0", new String[]{"101"}).size() == 1);

        detail.findViewById(R.id.btnLocations).performClick();
        Intent places = shadowOf(detail).getNextStartedActivity();
        assertEquals(LocationsListDialog.class.getName(), places.getComponent().getClassName());
        // The places reach LocationsListDialog as a parcelable list extra; its first entry's
        // address is Calle Mayor 1.
        ArrayList<NotificationLocation> list = places.getParcelableArrayListExtra("com.bridario.puublix2.extra.notification_locations");
        assertEquals("Calle Mayor 1", list.get(0).getAddress());
    }

    @Test
    public void aCommentPostedIsListedBack() throws Exception {
        final DetailNotificationActivity detail = open("101", "Nueva tienda en el centro", 11, 1);
        final View root = detail.findViewById(R.id.commentsContainer);
        // The server already holds one comment for notification 101. The list loads in the
        // background, so the test waits for that comment before posting.
        NotificationsTestSupport.waitFor(() -> comments(root).contains("¡Qué buena noticia!"));

        ((EditText) root.findViewById(R.id.editTextNick)).setText("Luis");
        ((EditText) root.findViewById(R.id.editTextComentario)).setText("Iré el sábado");
        root.findViewById(R.id.btnComentar).performClick();

        NotificationsTestSupport.waitFor(() -> comments(root).contains("Iré el sábado"));
        // The posted comment is listed alongside the existing one, which makes two rows.
        assertEquals(2, comments(root).size());
    }

    /** Confirms TwitterShareActivity as the user would and returns what the detail starts next. */
    private static Intent shareOnTwitter(DetailNotificationActivity detail) {
        detail.findViewById(R.id.btnTwitter).performClick();
        Intent confirm = shadowOf(detail).getNextStartedActivity();
        assertEquals(TwitterShareActivity.class.getName(), confirm.getComponent().getClassName());
        // The confirmation screen is answered with RESULT_OK without being built; the detail then
        // starts an ACTION_VIEW intent for the tweet.
        shadowOf(detail).receiveResult(confirm, Activity.RESULT_OK, null);
        Intent tweet = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        return tweet;
    }

    @Test
    public void sharingOnTwitterGivesTheNotificationsPointsOnceANetwork() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("id_device", "device-7").commit();
        final DetailNotificationActivity detail = open("101", "Nueva tienda en el centro", 11, 1);

        shareOnTwitter(detail);
        final Intent[] points = new Intent[1];
        // The points arrive after a background request, so the next started activity is polled.
        // The one-element array carries it out of the lambda, which can only capture effectively
        // final locals.
        NotificationsTestSupport.waitFor(() -> (points[0] = shadowOf(detail).getNextStartedActivity()) != null);
        assertEquals(SharedDialog.class.getName(), points[0].getComponent().getClassName());
        // A share is expected to award 10 points.
        assertEquals("10", points[0].getStringExtra("Points"));

        // A second share on the same network is refused with the once-per-network message instead
        // of awarding points again.
        shareOnTwitter(detail);
        NotificationsTestSupport.waitFor(() -> app.getString(R.string.no_se_puede_compartir_mas_de_una_vez_la_misma_red_social)
                .equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aCategoryWithoutCommentsShowsNone() throws Exception {
        // Category 13 is expected to show no comments, so commentsContainer has no children.
        DetailNotificationActivity detail = open("104", "Concierto en el parque", 13, 4);
        assertEquals(0, ((ViewGroup) detail.findViewById(R.id.commentsContainer)).getChildCount());
    }
}
