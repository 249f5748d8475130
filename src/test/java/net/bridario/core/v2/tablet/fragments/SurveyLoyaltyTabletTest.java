/*
 * Robolectric tests of the survey list, loyalty and quality questionnaire fragments. Each is shown
 * through MapSurveyTestSupport.showOnTablet with arguments built by category. The tests read and
 * change state the backend keeps in backend.State, namely points per device and sent mails. They
 * poll with waitFor wherever the fragments load asynchronously. After each test, no plain-HTTP
 * service call may have been recorded.
 */
package net.bridario.core.v2.tablet.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;

import net.bridario.core.v1.commons.components.NotificationsTestSupport;
import net.bridario.core.v2.tablet.MainActivityTablet;
import net.bridario.core.v2.ui.MapSurveyTestSupport;
import net.bridario.demoja5291id4767.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The survey, quality and loyalty categories on a tablet, in MainActivityTablet's content frame. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large")
public class SurveyLoyaltyTabletTest {

    @BeforeClass
    public static void startBackend() {
        backend.BackendServer.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.BackendServer.stop();
    }

    /**
     * Only two arguments are set: category(14, ...) gives category_id 14 and that id_fragment
     * string.
     */
    private static Bundle category(int id, String fragmentId) {
        Bundle args = new Bundle();
        args.putInt("com.bridario.puublix2.extra.category_id", id);
        args.putString("id_fragment", fragmentId);
        return args;
    }

    /** The surveys are listed, and a tap opens one with its questions in the content frame. */
    @Test
    public void listsTheSurveysAndOpensOne() throws Exception {
        ListEncuestasTabletFragment list = new ListEncuestasTabletFragment();
        MainActivityTablet tablet = MapSurveyTestSupport.showOnTablet(list, category(14, "list_surveys_fragmentEncuestas,14"));
        ListView rows = (ListView) list.getView().findViewById(R.id.encuestasList);
        // A set adapter counts as loaded; two surveys are expected.
        MapSurveyTestSupport.waitFor(() -> rows.getAdapter() != null);
        assertEquals(2, rows.getAdapter().getCount());

        // The click goes to the row's layoutContainer view rather than through the ListView, so
        // that inner view's click must open the survey.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.layoutContainer).performClick();
        MapSurveyTestSupport.waitFor(() -> tablet.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof EncuestasTabletFragment);
        Fragment survey = tablet.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        TextView title = (TextView) survey.getView().findViewById(R.id.titleSurvey);
        // The title is filled asynchronously, so it is polled rather than read once.
        MapSurveyTestSupport.waitFor(() -> "Tu opinión sobre nuestras tiendas".equals(title.getText().toString()));
        LinearLayout questions = (LinearLayout) survey.getView().findViewById(R.id.layoutSurveys);
        // Only a lower bound on question views is checked.
        assertTrue(questions.getChildCount() >= 3);
    }

    /** The logged-in user's points and the gifts are shown. */
    @Test
    public void showsPointsAndGifts() throws Exception {
        // commit() writes synchronously, so the login is stored before the fragment is shown.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("emailRegistro", "demo@platform.example").putString("password", "demo1234")
                .putString("id_device", "1").putBoolean("is_user_logged", true).commit();
        // The call with 0 reads device 1's current total, and the difference is then added, so the
        // total is 25 whatever earlier tests left. With 40 stored, it adds -15.
        backend.State.get().addPoints("1", 25 - backend.State.get().addPoints("1", 0));
        FidelizacionTabletFragment loyalty = new FidelizacionTabletFragment();
        MapSurveyTestSupport.showOnTablet(loyalty, category(13, "loyalty_fragmentPuntos y regalos,13"));
        GridView gifts = (GridView) loyalty.getView().findViewById(R.id.fidelizacionGrid);
        TextView points = (TextView) loyalty.getView().findViewById(R.id.textPoints);
        // Waits for both the gifts adapter and a points text starting with 25.
        MapSurveyTestSupport.waitFor(() -> gifts.getAdapter() != null && points.getText().toString().startsWith("25"));
        assertEquals(3, gifts.getAdapter().getCount());
    }

    /** The quality questionnaire lists its questions and mails the ratings. */
    @Test
    public void mailsTheQualityQuestionnaire() throws Exception {
        // The mail count is taken first because backend state persists between tests, so only the
        // increase is checked.
        int mails = backend.State.get().mails.size();
        CuestionarioCalidadTabletFragment quality = new CuestionarioCalidadTabletFragment();
        MapSurveyTestSupport.showOnTablet(quality, category(10, "cuestionario_calidad_fragmentTu opinión,10"));
        LinearLayout questions = (LinearLayout) quality.getView().findViewById(R.id.layoutCuestiones);
        // The three questions are present as soon as the fragment is shown, with no wait.
        assertEquals(3, questions.getChildCount());
        View send = quality.getView().findViewById(R.id.btnEnviar);
        send.performClick();
        MapSurveyTestSupport.waitFor(() -> backend.State.get().mails.size() == mails + 1);

        // A second rating the same day is refused.
        MapSurveyTestSupport.waitFor(send::isEnabled);
        send.performClick();
        // The refusal shows as a toast with the wait_quality string.
        assertEquals(quality.getString(R.string.wait_quality), ShadowToast.getTextOfLatestToast());
    }

    /** No web service call of these jobs goes over plain HTTP, where its API key, credentials and data could be read. */
    @After
    public void noServiceCallGoesOverPlainHttp() {
        // An empty list compared with assertEquals prints any recorded calls when the check fails.
        assertEquals(Collections.emptyList(), NotificationsTestSupport.plainServiceCalls());
    }
}
