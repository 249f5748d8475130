/*
 * Robolectric tests of loyalty points against the local backend server. The exchange test marks a
 * user as logged in through stored preferences and sets that user's balance to exactly 60. It then
 * opens FidelizacionActivity for category 13 and exchanges gifts through the row button and a
 * confirm dialog. It checks the screen, the backend's gift stock and the started activities. The
 * sharing test runs ShareNotificationTask directly on a bare host activity and reads the points
 * from the intent it starts.
 */
package net.bridario.core.v2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;

import net.bridario.core.v2.asynctask.ShareNotificationTask;
import net.bridario.core.v2.model.Regalo;
import net.bridario.demoja5291id4767.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FidelizacionActivityTest {

    @BeforeClass
    public static void startBackend() {
        backend.BackendServer.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.BackendServer.stop();
    }

    /**
     * Looks up a gift by id in the backend's gifts array and returns its stock as a string, or
     * null when no gift has that id.
     */
    private static String stock(String id) {
        for (JsonElement g : backend.State.get().surveys.getAsJsonArray("gifts")) {
            if (g.getAsJsonObject().get("id").getAsString().equals(id)) {
                return g.getAsJsonObject().get("stock").getAsString();
            }
        }
        return null;
    }

    /**
     * Presses the exchange button of a freshly built view for one row, then accepts the latest
     * AlertDialog, which is the confirmation that button opened.
     */
    private static void exchange(ListView gifts, int row) {
        gifts.getAdapter().getView(row, null, gifts).findViewById(R.id.btnCanjear).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * The loyalty screen shows the logged-in user's points and the gifts; a gift within the
     * points is exchanged (points deducted, stock lowered, BuyedDialog shown), a dearer one is
     * refused, and a gift out of stock offers no exchange.
     */
    @Test
    public void exchangesAGiftForPointsAndRefusesWithTooFew() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MapSurveyTestSupport.configure(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("emailRegistro", "demo@platform.example")
                .putString("password", "demo1234").putString("id_device", "1").putBoolean("is_user_logged", true).commit();
        int start = backend.State.get().addPoints("1", 0);
        // Adds the difference so the balance becomes exactly 60 whatever earlier tests left; for a
        // start of 25 it adds 35.
        backend.State.get().addPoints("1", 60 - start);

        Intent intent = new Intent(app, FidelizacionActivity.class).putExtra("com.bridario.puublix2.extra.category_id", 13);
        FidelizacionActivity loyalty = Robolectric.buildActivity(FidelizacionActivity.class, intent).setup().get();
        TextView points = (TextView) loyalty.findViewById(R.id.textPoints);
        String sixty = "60 " + loyalty.getString(R.string.points);
        // Points load asynchronously; the label reads the number, a space and the localized points
        // word.
        MapSurveyTestSupport.waitFor(() -> sixty.equals(points.getText().toString()));
        ListView gifts = (ListView) loyalty.findViewById(R.id.fidelizacionList);
        assertEquals(3, gifts.getAdapter().getCount());
        int taza = -1;
        int camiseta = -1;
        // Finds the two exchangeable gifts by name, whatever order the list has. The remaining
        // gift is out of stock and must hide its exchange button.
        for (int i = 0; i < 3; i++) {
            String name = ((Regalo) gifts.getAdapter().getItem(i)).getmName();
            if (name.equals("Taza")) {
                taza = i;
            } else if (name.equals("Camiseta")) {
                camiseta = i;
            } else {
                assertEquals(View.GONE, gifts.getAdapter().getView(i, null, gifts).findViewById(R.id.btnCanjear).getVisibility());
            }
        }

        // The exchange leaves 10 of the 60 points, lowers gift 41's stock to 2 and starts
        // BuyedDialog.
        exchange(gifts, taza);
        String ten = "10 " + loyalty.getString(R.string.points);
        MapSurveyTestSupport.waitFor(() -> ten.equals(points.getText().toString()));
        assertEquals("2", stock("41"));
        Intent buyed = shadowOf(loyalty).getNextStartedActivity();
        assertEquals(BuyedDialog.class.getName(), buyed.getComponent().getClassName());

        // Earlier toasts are cleared so the wait matches only the refusal.
        ShadowToast.reset();
        exchange(gifts, camiseta);
        MapSurveyTestSupport.waitFor(() -> loyalty.getString(R.string.no_enough_points).equals(ShadowToast.getTextOfLatestToast()));
        // The refused exchange changes neither gift 42's stock nor the balance, and starts no
        // activity.
        assertEquals("1", stock("42"));
        assertEquals(10, backend.State.get().addPoints("1", 0));
        assertNull(shadowOf(loyalty).getNextStartedActivity());
    }

    /**
     * Runs a share task for one network on the given activity and waits until the AsyncTask has
     * finished. It returns the activity the task started, or null when none was started.
     */
    private static Intent share(android.app.Activity detail, String network) throws Exception {
        ShareNotificationTask task = new ShareNotificationTask();
        task.setmContext(detail);
        task.setIdVersionCode("1");
        task.setRedSocial(network);
        task.execute();
        MapSurveyTestSupport.waitFor(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
        return shadowOf(detail).getNextStartedActivity();
    }

    /** Points won by sharing a notification on each network add up to the user's points. */
    @Test
    public void sharingAddsUpPoints() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MapSurveyTestSupport.configure(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("id_device", "1").commit();
        int start = backend.State.get().addPoints("1", 0);
        android.app.Activity detail = Robolectric.buildActivity(android.support.v4.app.FragmentActivity.class).setup().get();

        // Each first share on a network adds 10 points, shown in the started intent's Points
        // extra. A second share on TW starts nothing and adds nothing, so the total stays at start
        // + 20.
        assertEquals(String.valueOf(start + 10), share(detail, "FB").getStringExtra("Points"));
        assertEquals(String.valueOf(start + 20), share(detail, "TW").getStringExtra("Points"));
        assertNull(share(detail, "TW"));
        assertEquals(start + 20, backend.State.get().addPoints("1", 0));
    }
}
