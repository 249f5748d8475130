/*
 * Checks the tablet calendar category, CalendarioTabletFragment, placed in MainActivityTablet by
 * switchContent. Before each test the notification data is configured and synced and the streaming
 * service is bound. One test waits for the Caldroid child fragment to show the event's month,
 * checks how the event's day is marked, selects that day and follows the listed event into the
 * content pane. The other holds back the fragment's AsyncTasks until the activity has saved its
 * state and stopped, then runs them and checks that the calendar is still there.
 */
package net.bridario.core.v2.tablet.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.roomorama.caldroid.CaldroidFragment;

import java.util.GregorianCalendar;

import net.bridario.core.v1.commons.components.NotificationsTestSupport;
import net.bridario.core.v1.commons.model.Notification;
import net.bridario.core.v1.commons.streaming.StreamingTestSupport;
import net.bridario.core.v2.tablet.MainActivityTablet;
import net.bridario.core.v2.ui.CalendarioActivityTest;
import net.bridario.demoja5291id4767.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The "calendar" category on a tablet: CalendarioTabletFragment in the main screen, as the menu row opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large")
public class CalendarioTabletFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startBackend() {
        backend.BackendServer.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.BackendServer.stop();
    }

    @Before
    public void syncEvents() throws Exception {
        NotificationsTestSupport.configure(app, 1);
        // The sync runs before any screen is built, so the calendar finds its events when it
        // loads.
        NotificationsTestSupport.sync(app);
        StreamingTestSupport.bindMediaPlayerService(app);
    }

    /** The list of the events fragment now under the calendar. */
    private static ListView shownList(CalendarioTabletFragment calendarScreen) {
        android.support.v4.app.Fragment events = calendarScreen.getChildFragmentManager().findFragmentById(R.id.listCalendar);
        // Null until the events fragment is attached and its view created, so polling callers can
        // simply retry.
        return events == null || events.getView() == null ? null : (ListView) events.getView().findViewById(R.id.notificationsList);
    }

    @Test
    public void theEventsDayIsMarkedAndSelectingItListsItsEventWhichOpensInTheContentPane() throws Exception {
        // Started as SplashActivity starts it once past the first run's registration.
        final MainActivityTablet main = Robolectric.buildActivity(MainActivityTablet.class,
                new android.content.Intent(app, MainActivityTablet.class)
                        .putExtra("com.bridario.puublix2.extra.force_sync", true)).setup().get();
        final CalendarioTabletFragment calendarScreen = new CalendarioTabletFragment();
        Bundle bundle = new Bundle();
        bundle.putString("Categoria", "Events");
        // The arguments give the screen its category and fragment id, as a menu row would.
        bundle.putInt("com.bridario.puublix2.extra.category_id", 4);
        bundle.putString("id_fragment", "calendar_fragmentEvents,4");
        calendarScreen.setArguments(bundle);
        main.switchContent(calendarScreen);
        NotificationsTestSupport.waitFor(() -> {
            CaldroidFragment c = (CaldroidFragment) calendarScreen.getChildFragmentManager().findFragmentById(R.id.calendar);
            // GregorianCalendar below counts months from zero, so its 5 and Caldroid's month 6
            // both mean June.
            return c != null && c.getMonth() == 6 && c.getYear() == 2027;
        });
        CaldroidFragment calendar = (CaldroidFragment) calendarScreen.getChildFragmentManager().findFragmentById(R.id.calendar);

        // The tablet marks an event's day in white with black text, as its other days look.
        TextView eventDay = CalendarioActivityTest.cell(calendar, 2027, 6, 20);
        assertEquals(Color.WHITE, ((ColorDrawable) eventDay.getBackground()).getColor());
        assertEquals(Color.BLACK, eventDay.getCurrentTextColor());
        // Only one date has a text colour entry, so only the event's day is marked.
        assertEquals(1, calendar.getTextColorForDateTimeMap().size());

        calendar.getCaldroidListener().onSelectDate(new GregorianCalendar(2027, 5, 20).getTime(), eventDay);
        NotificationsTestSupport.waitFor(() -> {
            ListView shown = shownList(calendarScreen);
            // Two items are expected: a header entry followed by the one event of that day.
            return shown != null && shown.getAdapter() != null && shown.getAdapter().getCount() == 2;
        });
        ListView list = shownList(calendarScreen);
        assertEquals("header", ((Notification) list.getAdapter().getItem(0)).get_id());
        Notification event = (Notification) list.getAdapter().getItem(1);
        assertEquals("2027-06-20", event.getDateCalendar());

        // Position 1 skips the header; pending transactions are then executed so the detail
        // fragment is in content_frame when the assertion reads it.
        list.performItemClick(list.getChildAt(1), 1, 1);
        main.getSupportFragmentManager().executePendingTransactions();
        assertEquals(DetailNotificationActivityTabletFragment.class,
                main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
    }

    @Test
    public void leavingTheCalendarBeforeItsEventsHaveLoadedDoesNotCrashIt() throws Exception {
        // The paused executor holds every AsyncTask, so the screen can be left before the events
        // load.
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        ActivityController<MainActivityTablet> screen = Robolectric.buildActivity(MainActivityTablet.class,
                new android.content.Intent(app, MainActivityTablet.class)
                        .putExtra("com.bridario.puublix2.extra.force_sync", true)).setup();
        CalendarioTabletFragment calendarScreen = new CalendarioTabletFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("com.bridario.puublix2.extra.category_id", 4);
        bundle.putString("id_fragment", "calendar_fragmentEvents,4");
        calendarScreen.setArguments(bundle);
        screen.get().switchContent(calendarScreen);
        screen.get().getSupportFragmentManager().executePendingTransactions();
        // The held tasks run only after the activity has paused, saved its state and stopped, so
        // their results arrive on a screen that is no longer active.
        screen.pause().saveInstanceState(new Bundle()).stop();
        tasks.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        // The test passes when the task results do not crash the stopped screen and the calendar
        // fragment is still attached, showing month 6.
        assertEquals(6, ((CaldroidFragment) calendarScreen.getChildFragmentManager().findFragmentById(R.id.calendar)).getMonth());
    }
}
