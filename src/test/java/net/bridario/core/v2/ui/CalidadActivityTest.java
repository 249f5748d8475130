/*
 * Robolectric test of the quality questionnaire. It opens CalidadActivity for category 10 against
 * the local backend server, which runs once for the whole class. It then rates the first question
 * by touch, types a suggestion, sends, and reads the mail the backend recorded. Backend state
 * outlives single tests, so mails are counted first and the new one is addressed by index. A
 * second open of the screen checks the once-per-day refusal, and an after-hook checks that no
 * service call used plain HTTP.
 */
package net.bridario.core.v2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.Collections;

import com.google.gson.JsonObject;

import net.bridario.core.v1.commons.components.NotificationsTestSupport;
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

import unnamed.AppConfigUtils;

@RunWith(RobolectricTestRunner.class)
public class CalidadActivityTest {

    @BeforeClass
    public static void startBackend() {
        backend.BackendServer.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.BackendServer.stop();
    }

    /**
     * Builds the activity through its full lifecycle with the category id extra. Each call creates
     * a new instance, which the test uses to act as a second visit.
     */
    private static CalidadActivity open(Application app) {
        Intent intent = new Intent(app, CalidadActivity.class).putExtra("com.bridario.puublix2.extra.category_id", 10);
        return Robolectric.buildActivity(CalidadActivity.class, intent).setup().get();
    }

    /**
     * Reads the title text of the i-th question row, so the assertions match the mail against
     * whatever titles the screen shows.
     */
    private static String title(LinearLayout questions, int i) {
        return ((TextView) questions.getChildAt(i).findViewById(R.id.title)).getText().toString();
    }

    /**
     * The quality questionnaire mails the stars given to each question and the suggestion to the
     * advertiser through the stand-in; a second questionnaire the same day is refused.
     */
    @Test
    public void mailsTheRatingsOncePerDay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MapSurveyTestSupport.configure(app);
        // Counted first so the new mail is found at index mailsBefore, and so the final check can
        // prove no second mail was added.
        int mailsBefore = backend.State.get().mails.size();
        CalidadActivity quality = open(app);
        LinearLayout questions = (LinearLayout) quality.findViewById(R.id.layoutCuestiones);
        assertEquals(3, questions.getChildCount());

        RatingBar first = (RatingBar) questions.getChildAt(0).findViewById(R.id.ratingBar);
        // A single ACTION_DOWN at 70% of the bar's width. The test expects this to register as 4
        // stars, while the untouched third question is mailed as 0.
        float x = first.getWidth() * 0.7f;
        first.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, 1, 0));
        ((EditText) quality.findViewById(R.id.editTextMessage)).setText("Abrid antes");
        quality.findViewById(R.id.btnEnviar).performClick();
        // Sending is asynchronous, so the test polls the backend until exactly one more mail
        // exists.
        MapSurveyTestSupport.waitFor(() -> backend.State.get().mails.size() == mailsBefore + 1);

        JsonObject mail = backend.State.get().mails.get(mailsBefore);
        assertEquals(AppConfigUtils.getConfiguration(app).email, mail.get("to").getAsString());
        String content = mail.get("content").getAsString();
        assertTrue(content, content.contains(title(questions, 0) + ": 4 "));
        assertTrue(content, content.contains(title(questions, 2) + ": 0 "));
        assertTrue(content, content.contains("Abrid antes"));
        assertTrue(content, content.contains(" Todos los derechos reservados. <br />"));
        // The success toast may arrive after the mail is stored, hence another wait.
        MapSurveyTestSupport.waitFor(() -> quality.getString(R.string.rate_send).equals(ShadowToast.getTextOfLatestToast()));

        // A fresh activity on the same day. Its send is refused with wait_quality at once, checked
        // without waiting, and the mail count stays at mailsBefore + 1.
        open(app).findViewById(R.id.btnEnviar).performClick();
        assertEquals(quality.getString(R.string.wait_quality), ShadowToast.getTextOfLatestToast());
        assertEquals(mailsBefore + 1, backend.State.get().mails.size());
    }

    /** No web service call of these jobs goes over plain HTTP, where its API key, credentials and data could be read. */
    @After
    public void noServiceCallGoesOverPlainHttp() {
        assertEquals(Collections.emptyList(), NotificationsTestSupport.plainServiceCalls());
    }
}
