/*
 * Robolectric tests of CalendarioActivity opened for category 4 on a phone configuration, after
 * the backend's notifications are synced before each test. The calendar is the activity's
 * CaldroidFragment. Helpers find it, pick a day's cell from the page showing the current month,
 * read the event list's titles and dates, and wait for the footer's event count. The tests check
 * the event day's colours, selecting a day and opening its detail, and paging between months. They
 * also cover stopping the screen before its background work runs, and recreating it.
 */
package net.bridario.core.v2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.DateGridFragment;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.bridario.core.v1.commons.components.NotificationsTestSupport;
import net.bridario.core.v1.commons.model.Notification;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;

import unnamed.AppConfigUtils;

/** The "calendar" category (id 4, events of notification category 13) on a phone, as the menu opens it. */
@RunWith(RobolectricTestRunner.class)
public class CalendarioActivityTest {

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
        // Configuring and syncing before each test means the synced notifications are in place
        // before any activity is built.
        NotificationsTestSupport.configure(app, 1);
        NotificationsTestSupport.sync(app);
    }

    private CalendarioActivity open() throws Exception {
        Intent intent = new Intent(app, CalendarioActivity.class).putExtra("com.bridario.puublix2.extra.category_id", 4);
        final CalendarioActivity a = Robolectric.buildActivity(CalendarioActivity.class, intent).setup().get();
        // Caldroid months are 1-based, so 6 is June; this is polled until the calendar shows June
        // 2027.
        NotificationsTestSupport.waitFor(() -> calendar(a).getMonth() == 6 && calendar(a).getYear() == 2027);
        return a;
    }

    static CaldroidFragment calendar(android.support.v4.app.FragmentActivity a) {
        return (CaldroidFragment) a.getSupportFragmentManager().findFragmentById(R.id.calendar);
    }

    /** The cell of the day in the page of the month the calendar shows. */
    public static TextView cell(CaldroidFragment calendar, int year, int month, int day) {
        // date4j DateTime with a 1-based month and a zero time, so indexOf can match the grid's
        // entries.
        DateTime date = new DateTime(year, month, day, 0, 0, 0, 0);
        for (DateGridFragment page : calendar.getFragments()) {
            List<DateTime> days = page.getGridAdapter().getDatetimeList();
            // Caldroid keeps several pages. A June 2027 grid starts on 31 May, so entry 15 is 15
            // June. Its month and year mark the page that shows the calendar's current month.
            if (days.get(15).getMonth() == calendar.getMonth() && days.get(15).getYear() == calendar.getYear()) {
                return (TextView) page.getGridAdapter().getView(days.indexOf(date), null, page.getGridView());
            }
        }
        // Reached when no page shows the calendar's current month.
        throw new AssertionError("no page for " + date);
    }

    static List<String> eventTitles(final android.support.v4.app.FragmentActivity a) throws Exception {
        // Passes only when the list has a row, so this never returns an empty list; a month with
        // no events times out instead.
        NotificationsTestSupport.waitFor(() -> {
            ListView list = (ListView) a.findViewById(R.id.notificationsList);
            return list != null && list.getAdapter() != null && !list.getAdapter().isEmpty();
        });
        ListView list = (ListView) a.findViewById(R.id.notificationsList);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((Notification) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    @Test
    public void theEventsDayIsMarkedAndSelectingItListsItsEventWhichOpens() throws Exception {
        CalendarioActivity a = open();
        CaldroidFragment calendar = calendar(a);
        // The configured main colour, parsed from its hex string.
        int main = Color.parseColor(AppConfigUtils.getConfiguration(app).mainColorHEX);

        TextView eventDay = cell(calendar, 2027, 6, 20);
        // The event day takes the main colour as its background and the configured foreground
        // colour as its text.
        assertEquals(main, ((ColorDrawable) eventDay.getBackground()).getColor());
        assertEquals(Color.parseColor(AppConfigUtils.getConfiguration(app).foregroundHEX), eventDay.getCurrentTextColor());
        // The next day must either have no plain colour background or a colour other than the main
        // one.
        assertTrue(!(cell(calendar, 2027, 6, 21).getBackground() instanceof ColorDrawable)
                || ((ColorDrawable) cell(calendar, 2027, 6, 21).getBackground()).getColor() != main);

        // GregorianCalendar months are 0-based, so 5 is June: the same day as cell(2027, 6, 20).
        // The listener is called directly with that date and its cell.
        calendar.getCaldroidListener().onSelectDate(new java.util.GregorianCalendar(2027, 5, 20).getTime(), eventDay);
        List<String> titles = eventTitles(a);
        assertEquals(1, titles.size());

        ListView list = (ListView) a.findViewById(R.id.notificationsList);
        // The started activity must be the configured notification detail class.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(AppConfigUtils.getNotificationDetailClass(app).getName(), detail.getComponent().getClassName());
    }

    /** The footer under the events list once it has loaded, e.g. "Total number of events 1" and the new ones. */
    private static String footerOnceLoaded(final CalendarioActivity a, final int events) throws Exception {
        // The count picks the plural form and also fills its placeholder; startsWith allows more
        // text after it.
        final String expected = a.getResources().getQuantityString(R.plurals.totalNumberOfEvents, events, events);
        NotificationsTestSupport.waitFor(() -> {
            TextView footer = (TextView) a.findViewById(R.id.txtFooterLeyend);
            return footer != null && footer.getText().toString().startsWith(expected);
        });
        return expected;
    }

    @Test
    public void aMonthListsItsOwnEventsAndItsGridGreysTheNeighbouringMonthsDays() throws Exception {
        CalendarioActivity a = open();
        CaldroidFragment calendar = calendar(a);
        footerOnceLoaded(a, 1);

        // June 2027's grid starts on Monday 31 May.
        assertEquals(0xFFF0F0F0, ((ColorDrawable) cell(calendar, 2027, 5, 31).getBackground()).getColor());

        // Idling after nextMonth lets the page change and reload run; July 2027 has 0 events.
        calendar.nextMonth();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(7, calendar.getMonth());
        footerOnceLoaded(a, 0);

        // Back in June, the footer returns to 1 and the list holds only that event's date.
        calendar.prevMonth();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        footerOnceLoaded(a, 1);
        assertEquals(Arrays.asList("2027-06-20"), eventDates(a));
    }

    @Test
    public void leavingTheCalendarBeforeItsEventsHaveLoadedDoesNotCrashIt() throws Exception {
        // PausedExecutorService holds AsyncTask work until runAll, so the screen is paused, saved
        // and stopped before its events load.
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        Intent intent = new Intent(app, CalendarioActivity.class).putExtra("com.bridario.puublix2.extra.category_id", 4);
        ActivityController<CalendarioActivity> screen = Robolectric.buildActivity(CalendarioActivity.class, intent).setup();
        screen.pause().saveInstanceState(new Bundle()).stop();
        // The held work runs only now, against the stopped activity, and the looper is then idled
        // to deliver its results.
        tasks.runAll();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The test passes if nothing has thrown and the calendar still shows June.
        assertEquals(6, calendar(screen.get()).getMonth());
    }

    @Test
    public void aTurnedCalendarStillListsItsEvents() throws Exception {
        Intent intent = new Intent(app, CalendarioActivity.class).putExtra("com.bridario.puublix2.extra.category_id", 4);
        ActivityController<CalendarioActivity> screen = Robolectric.buildActivity(CalendarioActivity.class, intent).setup();
        // Waits for the first load to list events, so the recreate comes after it.
        eventTitles(screen.get());
        screen.recreate();
        // The recreated activity must list exactly the one event.
        assertEquals(Arrays.asList("Concierto en el parque"), eventTitles(screen.get()));
    }

    /**
     * Reads the adapter without waiting; the caller first waits on the footer.
     */
    private static List<String> eventDates(CalendarioActivity a) {
        ListView list = (ListView) a.findViewById(R.id.notificationsList);
        List<String> dates = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            dates.add(((Notification) list.getAdapter().getItem(i)).getDateCalendar());
        }
        return dates;
    }
}
