/*
 * Robolectric tests of surveys against the local backend server. ListEncuestasActivity lists the
 * open surveys of category 14, and a row click starts EncuestasActivity with the survey id.
 * Pressing the finish button posts the answers, which the tests read back from the backend's
 * surveyResults. Results are counted before each test and addressed by index, because backend
 * state is shared by the whole class. One test follows a registered device from the list to its
 * points and back to a shorter list; the other drives a device with no id_device through the
 * service's refusals and its repeat check.
 */
package net.bridario.core.v2.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;

import java.util.Collections;

import com.google.gson.JsonObject;

import net.bridario.core.v1.commons.components.NotificationsTestSupport;
import net.bridario.core.v2.model.Encuesta;
import net.bridario.demoja5291id4767.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EncuestasActivityTest {

    @BeforeClass
    public static void startBackend() {
        backend.BackendServer.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.BackendServer.stop();
    }

    /**
     * Opens the list for category 14 and waits until either the adapter is set or the empty-list
     * text becomes visible, so it returns in both the filled and the empty case.
     */
    private static ListView openList(Application app) throws Exception {
        Intent intent = new Intent(app, ListEncuestasActivity.class).putExtra("com.bridario.puublix2.extra.category_id", 14);
        ListEncuestasActivity list = Robolectric.buildActivity(ListEncuestasActivity.class, intent).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.encuestasList);
        MapSurveyTestSupport.waitFor(() -> rows.getAdapter() != null
                || list.findViewById(R.id.txtEncuestas).getVisibility() == android.view.View.VISIBLE);
        return rows;
    }

    /**
     * The survey category lists the open surveys; one is answered through its form (an option,
     * a text, the stars), the stand-in stores the answers, the registered user gets its points,
     * and the survey is no longer listed.
     */
    @Test
    public void answersASurveyWhichThenLeavesTheList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MapSurveyTestSupport.configure(app);
        // The udid and id_device "1" make this device the registered user whose points are checked
        // below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("udid", "device-survey")
                .putString("id_device", "1").commit();
        // Adding zero returns the current balance without changing it, which gives the baseline
        // for the +10 check.
        int before = backend.State.get().addPoints("1", 0);
        int stored = backend.State.get().surveyResults.size();

        ListView rows = openList(app);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("31", ((Encuesta) rows.getAdapter().getItem(0)).getmIdSurvey());

        // Builds row 0's view directly from the adapter and clicks its container. The started
        // intent is taken from the list activity, which is the ListView's context.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.layoutContainer).performClick();
        Intent open = shadowOf((android.app.Activity) rows.getContext()).getNextStartedActivity();
        assertEquals("31", open.getStringExtra("idSurvey"));
        EncuestasActivity survey = Robolectric.buildActivity(EncuestasActivity.class, open).setup().get();
        LinearLayout questions = (LinearLayout) survey.findViewById(R.id.layoutSurveys);
        // Questions load asynchronously; this survey has three.
        MapSurveyTestSupport.waitFor(() -> questions.getChildCount() == 3);

        // Pressing finish with nothing answered is refused locally with check_vacio. It is checked
        // without waiting and before anything is stored.
        survey.findViewById(R.id.btnTerminar).performClick();
        assertEquals(survey.getString(R.string.check_vacio), ShadowToast.getTextOfLatestToast());

        // Ticking the option at index 2 is stored as answer "2" for question 311. The text goes to
        // 312, and the untouched stars question 313 arrives as "1".
        LinearLayout options = (LinearLayout) questions.getChildAt(0).findViewById(R.id.layoutQuestions);
        ((CheckBox) options.getChildAt(2)).performClick();
        ((EditText) questions.getChildAt(1).findViewById(R.id.editTextRespuesta)).setText("Más cajas");
        survey.findViewById(R.id.btnTerminar).performClick();
        // The activity finishes once the answers are accepted, after which the result is in the
        // backend.
        MapSurveyTestSupport.waitFor(survey::isFinishing);

        JsonObject result = backend.State.get().surveyResults.get(stored);
        assertEquals("31", result.get("idPoll").getAsString());
        JsonObject answers = result.getAsJsonObject("answers");
        assertEquals("2", answers.getAsJsonObject("311").get("answer").getAsString());
        assertEquals("Más cajas", answers.getAsJsonObject("312").get("answer").getAsString());
        assertEquals("1", answers.getAsJsonObject("313").get("answer").getAsString());
        // The survey earns 10 points, then SharedDialog is started to show them.
        assertEquals(before + 10, backend.State.get().addPoints("1", 0));
        Intent points = shadowOf(survey).getNextStartedActivity();
        assertEquals(SharedDialog.class.getName(), points.getComponent().getClassName());

        // Reopening the list shows only survey 32, so an answered survey leaves the list.
        ListView after = openList(app);
        assertEquals(1, after.getAdapter().getCount());
        assertEquals("32", ((Encuesta) after.getAdapter().getItem(0)).getmIdSurvey());
    }

    /**
     * Opens a survey directly, passing the udid as an extra and an empty id_device. It waits until
     * the title text is filled, which means either the survey or the already-answered message has
     * loaded.
     */
    private static EncuestasActivity openSurvey(Application app, String id, String udid) throws Exception {
        Intent open = new Intent(app, EncuestasActivity.class).putExtra("idSurvey", id)
                .putExtra("com.bridario.puublix2.extra.category_id", 14).putExtra("udid", udid).putExtra("id_device", "");
        EncuestasActivity survey = Robolectric.buildActivity(EncuestasActivity.class, open).setup().get();
        TextView title = (TextView) survey.findViewById(R.id.titleSurvey);
        MapSurveyTestSupport.waitFor(() -> title.getText().length() > 0);
        return survey;
    }

    /**
     * An empty answer is refused by the service (nothing stored), "don't know" is accepted where
     * the question allows it, and a survey answered once is not offered to the device again.
     */
    @Test
    public void refusesEmptyAnswersAndASecondAnswer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MapSurveyTestSupport.configure(app);
        int stored = backend.State.get().surveyResults.size();
        EncuestasActivity survey = openSurvey(app, "32", "device-rules");
        // Clears earlier toasts so the wait below can only match a toast from this press.
        ShadowToast.reset();
        survey.findViewById(R.id.btnTerminar).performClick();
        // Unlike check_vacio, this refusal comes from the service, so it needs a wait; nothing
        // must be added to surveyResults.
        MapSurveyTestSupport.waitFor(() -> survey.getString(R.string.answers_empty).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(stored, backend.State.get().surveyResults.size());

        LinearLayout questions = (LinearLayout) survey.findViewById(R.id.layoutSurveys);
        // The "don't know" box of question 321 is enough for the service to accept the survey and
        // store "nsnc".
        questions.getChildAt(0).findViewById(R.id.checkNSNC).performClick();
        survey.findViewById(R.id.btnTerminar).performClick();
        MapSurveyTestSupport.waitFor(survey::isFinishing);
        JsonObject answers = backend.State.get().surveyResults.get(stored).getAsJsonObject("answers");
        assertEquals("nsnc", answers.getAsJsonObject("321").get("answer").getAsString());

        // Same survey and same udid: the title shows already_answer and the finish area is hidden,
        // so no second answer can be sent.
        EncuestasActivity again = openSurvey(app, "32", "device-rules");
        assertEquals(again.getString(R.string.already_answer), ((TextView) again.findViewById(R.id.titleSurvey)).getText().toString());
        assertEquals(View.GONE, again.findViewById(R.id.layoutTerminar).getVisibility());
    }

    /** No web service call of these jobs goes over plain HTTP, where its API key, credentials and data could be read. */
    @After
    public void noServiceCallGoesOverPlainHttp() {
        assertEquals(Collections.emptyList(), NotificationsTestSupport.plainServiceCalls());
    }
}
