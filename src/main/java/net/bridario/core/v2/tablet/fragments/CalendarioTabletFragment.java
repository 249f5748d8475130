/*
 * Shows a month calendar for one category on a tablet, with a child list of that category's
 * notifications beneath it. onActivityCreated adds the calendar and its listener, then starts a
 * background task. That task queries the notifications provider for the category's dated
 * notifications, colours those days, maps each day to its stored date text and moves the calendar
 * to the first upcoming day. It then rebuilds the list. Picking a day or changing month sets
 * lastDateCalendar, which becomes the list's filter. Receivers registered in onResume and
 * unregistered in onPause reload the calendar on remote changes and sync results.
 */
package net.bridario.core.v2.tablet.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import net.bridario.core.v1.commons.components.ContentSyncService;
import net.bridario.core.v1.commons.components.provider.NotificationsContract;
import net.bridario.core.v1.commons.model.Notification;
import net.bridario.core.v1.commons.model.NotificationFilter;
import net.bridario.core.v1.commons.util.Debug;
import net.bridario.core.v2.model.Categoria;
import net.bridario.core.v2.tablet.MainActivityTablet;
import net.bridario.core.v2.tablet.util.ConstsTablet;
import net.bridario.core.v2.tablet.util.UtilTablet;
import net.bridario.core.v2.ui.shop.DrawerArrowDrawable;
import net.bridario.demoja5291id4767.R;

import unnamed.AppConfigUtils;

public class CalendarioTabletFragment extends Fragment {

    /**
     * Calendar child fragment, created anew in each onActivityCreated before the load task starts,
     * because onPostExecute writes day colours into it.
     */
    private CalendarioCustomCaldroid caldroidFragment;
    /**
     * Current list child, replaced on every updateCalendarListFragment call and removed in
     * onDestroyView.
     */
    private CalendarioNotificationsListTabletFragment fragment;
    private Categoria categoria;
    private int catId;
    /**
     * List filter value: null means every dated notification of the category; otherwise a LIKE
     * argument that is either a month pattern or one day's stored text.
     */
    private String lastDateCalendar;
    /**
     * Stays true until the first load finishes without error, so onResume does not start a second
     * load next to the one onActivityCreated already started.
     */
    private boolean flagFirstLoad = true;
    /**
     * Maps the local-midnight Date of each coloured day to its stored dateCalendar text, so
     * onSelectDate can filter on the exact stored string; it is cleared and refilled on every
     * load.
     */
    private Map<Date, String> dateCalendarMapFromUi;

    private RelativeLayout headBar;
    private TextView mTitleTextView;
    private DrawerArrowDrawable drawerArrowDrawable;
    private ImageView imageView;

    /**
     * Both receivers live as long as the fragment instance; they are registered in onResume and
     * unregistered in onPause.
     */
    private ContentUpdateReceiver mContentUpdateReceiver = new ContentUpdateReceiver();
    private ContentSyncReceiver mContentSyncReceiver = new ContentSyncReceiver();

    /**
     * Request code checked by onActivityResult; ContentSyncReceiver passes the same code so that
     * broadcasts take the same path.
     */
    private final int SYNC_PROGRESSBAR_DIALOG = 1;

    /**
     * Portrait only: draws the drawer arrow in the configured foreground colour, animates it from
     * the drawer's slide callbacks and toggles the start drawer on click. Landscape hides the
     * indicator instead. imageView must already be set by setupWidgets. A NullPointerException
     * while wiring the drawer is swallowed, which leaves the indicator without listeners.
     */
    private void setHeadBar() {
        if (isAdded() && (MainActivityTablet) getActivity() != null) {

            if (UtilTablet.getOrientacionPantalla(getActivity()) == Configuration.ORIENTATION_PORTRAIT) {
                drawerArrowDrawable = new DrawerArrowDrawable(getActivity().getResources());
                drawerArrowDrawable.setStrokeColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));
                imageView.setImageDrawable(drawerArrowDrawable);

                try {
                    ((MainActivityTablet) getActivity()).getDrawer().setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                        // Kept across slide callbacks, so the flip state set at one end of the
                        // slide persists until the other end is reached.
                        private float offset;
                        private boolean flipped;

                        @Override
                        public void onDrawerSlide(View drawerView, float slideOffset) {
                            offset = slideOffset;

                            // Flip the arrow only near the ends of the slide.
                            if (slideOffset >= .995) {
                                flipped = true;
                                drawerArrowDrawable.setFlip(flipped);
                            } else if (slideOffset <= .005) {
                                flipped = false;
                                drawerArrowDrawable.setFlip(flipped);
                            }

                            // The slide offset drives the arrow's shape on every callback, whether
                            // or not the flip changed.
                            drawerArrowDrawable.setParameter(offset);
                        }
                    });

                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Visibility includes a partly open drawer, so a click during a slide
                            // closes it.
                            if (((MainActivityTablet) getActivity()).getDrawer().isDrawerVisible(Gravity.START)) {
                                ((MainActivityTablet) getActivity()).getDrawer().closeDrawer(Gravity.START);
                            } else {
                                ((MainActivityTablet) getActivity()).getDrawer().openDrawer(Gravity.START);
                            }
                        }
                    });
                } catch (NullPointerException ex) {
                }

            } else {
                imageView.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Builds a provider filter from lastDateCalendar and swaps in a fresh list fragment. With null
     * it selects all non-empty dateCalendar rows of the category. Otherwise it uses LIKE with the
     * stored value: a month pattern such as "Y-03%", a day's exact stored text, or epoch seconds
     * for a day absent from the map, which has no wildcard and so matches only equal text.
     */
    private void updateCalendarListFragment() {
        NotificationFilter nFilter;

        if (lastDateCalendar == null) {
            nFilter = new NotificationFilter();
            nFilter.setSelection(
                    "id_category = ? and dateCalendar is not null and dateCalendar <> ?"
            );
            // The category id comes from extraData under "idCategory" and must be an Integer; the
            // empty-string argument excludes blank dates.
            nFilter.setSelectionArgs(new String[]{((Integer) categoria.extraData.get("idCategory")).toString(), ""});
        } else {
            nFilter = new NotificationFilter();
            nFilter.setSelection(
                    "id_category = ? and dateCalendar LIKE ?"
            );
            nFilter.setSelectionArgs(new String[]{((Integer) categoria.extraData.get("idCategory")).toString(), lastDateCalendar});
        }

        // _id breaks ties, so notifications sharing a date keep a stable order.
        nFilter.setSortOrder("dateCalendar, _id asc");

        fragment = new CalendarioNotificationsListTabletFragment(nFilter);

        Bundle bundle = new Bundle();
        // The bundle stays empty; the filter is handed over through the constructor.
        fragment.setArguments(bundle);

        // Replaced only while attached, because this is reached from the task's onPostExecute and
        // from calendar callbacks, which may run after detach; state loss is allowed for the same
        // reason.
        if (isAdded()) {
            if (fragment != null)
                getChildFragmentManager().beginTransaction().replace(R.id.listCalendar, fragment).commitAllowingStateLoss();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Creates and configures the calendar, creates the day map before the load task needs it,
        // commits the calendar into R.id.calendar, attaches the listener and starts the first
        // load.
        super.onActivityCreated(savedInstanceState);

        // Setup caldroid fragment
        caldroidFragment = new CalendarioCustomCaldroid();

        Bundle bundle = new Bundle();

        // Current month
        Calendar cal = Calendar.getInstance();

        // Calendar.MONTH counts from 0, while Caldroid's MONTH counts from 1, so January, returned
        // as 0, is passed as 1.
        bundle.putInt(CaldroidFragment.MONTH, cal.get(Calendar.MONTH) + 1);
        bundle.putInt(CaldroidFragment.YEAR, cal.get(Calendar.YEAR));
        bundle.putBoolean(CaldroidFragment.ENABLE_SWIPE, true);
        bundle.putBoolean(CaldroidFragment.SIX_WEEKS_IN_CALENDAR, true);
        // Weeks start on Monday, and six rows are always shown so the grid height stays fixed.
        bundle.putInt(CaldroidFragment.START_DAY_OF_WEEK,
                CaldroidFragment.MONDAY);

        caldroidFragment.setArguments(bundle);

        // Must exist before LoadNotificationsInCalendarTask runs, because its onPostExecute clears
        // and fills it.
        dateCalendarMapFromUi = new HashMap<>();

        FragmentTransaction t = getChildFragmentManager().beginTransaction();
        t.replace(R.id.calendar, caldroidFragment);
        t.commit();

        // Setup listener
        final CaldroidListener listener = new CaldroidListener() {

            @Override
            public void onSelectDate(Date date, View view) {
                // Only days coloured by the last load have entries. For other days the fallback is
                // the day's epoch seconds as text: 1000000 ms becomes "1000".
                String dateSaved = dateCalendarMapFromUi.get(date);
                if (dateSaved == null) {
                    dateSaved = Long.toString(date.getTime() / 1000);

                }
                lastDateCalendar = dateSaved;

                updateCalendarListFragment();
            }

            @Override
            public void onChangeMonth(int month, int year) {
                // Builds a year-month pattern with a zero-padded month: month 3 gives "Y-03%" and
                // month 11 gives "Y-11%". The trailing % lets LIKE match every "year-month-day"
                // string of that month.
                String dateMonth = year + "-";
                if (month < 10) {
                    dateMonth += "0";
                }
                dateMonth += month;

                dateMonth += "%";

                lastDateCalendar = dateMonth;

                // No list is built until the first load has placed one, so early month-change
                // callbacks only store the pattern.
                if (getChildFragmentManager().findFragmentById(R.id.listCalendar) != null) {
                    updateCalendarListFragment();
                }
            }

            @Override
            public void onLongClickDate(Date date, View view) {

            }

            @Override
            public void onCaldroidViewCreated() {

            }

        };

        // Setup Caldroid
        caldroidFragment.setCaldroidListener(listener);

        // Load the notifications into the calendar
        new LoadNotificationsInCalendarTask().execute();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only the sync request code with RESULT_OK and the sync-result action.
        // ContentSyncReceiver also calls this directly with each sync broadcast.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SYNC_PROGRESSBAR_DIALOG && resultCode == Activity.RESULT_OK
                && data.getAction().equals("com.bridario.puublix2.action.ACTION_SYNC_RESULT")) {
            Bundle extras = data.getExtras();

            if (extras != null) {
                ContentSyncService.SyncResult syncResult =
                        (ContentSyncService.SyncResult) extras
                                .getSerializable("com.bridario.puublix2.extra.sync_service_result");

                // Only a NEW_NOTIFICATIONS result reloads the calendar; NO_UPDATES and
                // INFO_NOT_AVAILABLE just show a centred message, and any other result does
                // nothing.
                if (syncResult == ContentSyncService.SyncResult.NEW_NOTIFICATIONS) {

                    int numNotifications =
                            extras.getInt("com.bridario.puublix2.extra.num_notifications");
                    // The count selects the plural form and is also inserted into the text, so 3
                    // picks the "other" form in English and shows 3.
                    String msg = getResources().
                            getQuantityString(R.plurals.notifications_available, numNotifications, numNotifications);
                    new LoadNotificationsInCalendarTask().execute();
                    Toast toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                } else if (syncResult == ContentSyncService.SyncResult.NO_UPDATES) {

                    showToast(R.string.no_updates, Gravity.CENTER);

                } else if (syncResult == ContentSyncService.SyncResult.INFO_NOT_AVAILABLE) {

                    showToast(R.string.info_not_available, Gravity.CENTER);

                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Resets the filter to "all dated" on every new view, then resolves the category before
        // setupWidgets builds the header.
        View view = inflater.inflate(AppConfigUtils.getCalendarLayout(getActivity()), container, false);
        lastDateCalendar = null;
        // 0 means the argument is absent, and then the last id remembered in ConstsTablet is used.
        // A nonzero id is stored there for later re-creations.
        catId = getArguments().getInt("com.bridario.puublix2.extra.category_id", 0);
        if (catId != 0) {
            ConstsTablet.CalendarCatId = catId;
        } else {
            catId = ConstsTablet.CalendarCatId;
        }
        // If the id is unknown in the configuration, the category last stored in ConstsTablet is
        // used instead.
        categoria = AppConfigUtils.getConfiguration(getActivity()).categoryMapById.get(catId);

        if (categoria != null) {
            ConstsTablet.CalendarCategory = categoria;

        } else {
            categoria = ConstsTablet.CalendarCategory;
        }
        setupWidgets(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Removes both child fragments, then removes this fragment itself from the activity's
        // fragment manager by its tag. Any exception from that last step is ignored.
        super.onDestroyView();
        if (fragment != null) {
            getChildFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
        if (caldroidFragment != null) {
            getChildFragmentManager().beginTransaction().remove(caldroidFragment).commitAllowingStateLoss();
        }
        try {
            if (getFragmentManager().findFragmentByTag(getTag()) != null) {

                Fragment frag = getFragmentManager().findFragmentByTag(getTag());
                FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();
                t.remove(frag);
                t.commit();

            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering a receiver that is not registered throws IllegalArgumentException; the
        // catch covers that case, for example when onResume returned early.
        try {
            getActivity().unregisterReceiver(mContentUpdateReceiver);
            getActivity().unregisterReceiver(mContentSyncReceiver);
        } catch (Exception ex) {
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Returns before any receiver is registered when the fragment is detached, so onPause may
        // later unregister receivers that were never registered.
        if (!isAdded() || getActivity() == null) return;

        // Later resumes reload so that changes made while paused appear.
        if (!flagFirstLoad) {
            new LoadNotificationsInCalendarTask().execute();
        }

        IntentFilter filterAdd = new IntentFilter();
        filterAdd.addAction("com.bridario.puublix2.action.remote_add_notification");
        filterAdd.addAction("com.bridario.puublix2.action.remote_update_notification");
        filterAdd.addAction("com.bridario.puublix2.action.remote_delete_notification");
        getActivity().registerReceiver(mContentUpdateReceiver, filterAdd);

        //Resgistramos el broadcast para actualizar listado del calendario con los resultados del servicio de sync. remoto.
        IntentFilter filterSync = new IntentFilter();
        filterSync.addAction("com.bridario.puublix2.action.ACTION_SYNC_RESULT");
        getActivity().registerReceiver(mContentSyncReceiver, filterSync);

        // Records this fragment's "id_fragment" argument as the last shown fragment and sets the
        // activity title from the "Categoria" argument.
        ConstsTablet.ID_LAST_FRAGMENT = getArguments().getString("id_fragment");
        ((MainActivityTablet) getActivity()).setTitleScreen(getArguments().getString("Categoria"));
    }

    /**
     * Colours the header and title from the app configuration and shows the category name only in
     * portrait. It must assign imageView before setHeadBar runs, because setHeadBar uses it.
     */
    public void setupWidgets(View view) {

        headBar = (RelativeLayout) view.findViewById(R.id.headBar);
        headBar.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));

        mTitleTextView = (TextView) view.findViewById(R.id.titleScreen);
        mTitleTextView.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));
        mTitleTextView.setTypeface(AppConfigUtils.getRobotoBoldFont(getActivity()));
        imageView = (ImageView) view.findViewById(R.id.drawer_indicator);

        if (UtilTablet.getOrientacionPantalla(getActivity()) == Configuration.ORIENTATION_PORTRAIT) {
            mTitleTextView.setText(getArguments().getString("Categoria"));
        }
        if (isAdded()) setHeadBar();
    }

    public class ContentUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignored while detached. Otherwise it reloads the calendar and shows a bottom toast
            // matching the add, update or delete action.
            if (CalendarioTabletFragment.this.isAdded()) {
                new LoadNotificationsInCalendarTask().execute();

                if (intent.getAction().equals("com.bridario.puublix2.action.remote_add_notification"))
                    showToast(R.string.notify_added_notifications);
                else if (intent.getAction().equals("com.bridario.puublix2.action.remote_update_notification"))
                    showToast(R.string.notify_updated_notifications);
                else if (intent.getAction().equals("com.bridario.puublix2.action.remote_delete_notification"))
                    showToast(R.string.notify_deleted_notifications);
            }

        }
    }

    /**
     * Se encarga de cargar las notificaciones necesarias para el calendario desde la BD
     */
    class LoadNotificationsInCalendarTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Result codes: -1 on any exception, 0 for no rows or a null cursor, 1 when rows were
         * read.
         */
        private final int LOAD_TASK_INTERNAL_ERROR = -1;
        private final int LOAD_TASK_NO_NOTIFICATIONS = 0;
        private final int LOAD_TASK_FOUND_NOTIFICATIONS = 1;
        private List<Notification> mNotificationsList;

        private LoadNotificationsInCalendarTask() {
        }

        @Override
        protected void onPreExecute() {
            // Created on the UI thread, filled in doInBackground and read in onPostExecute;
            // AsyncTask runs these steps in that order.
            mNotificationsList = new ArrayList<>();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Stays 0 when the cursor is null or empty; onPostExecute still clears the colours and
            // rebuilds the list in that case.
            Integer result = LOAD_TASK_NO_NOTIFICATIONS;
            String[] PROJECTION = new String[]{
                    "_id",
                    "version",
                    "id_category",
                    "created_at",
                    "start_date",
                    "end_date",
                    "cover_image",
                    "title",
                    "description",
                    "dateCalendar",
                    "is_new"
            };
            try {
                NotificationFilter nFilter = new NotificationFilter();
                // Uses the same selection as the list's null-filter case, but sorts only by date,
                // because rows are read here only for their days.
                nFilter.setSelection(
                        "id_category = ? and dateCalendar is not null and dateCalendar <> ?"
                );
                nFilter.setSelectionArgs(new String[]{((Integer) categoria.extraData.get("idCategory")).toString(), ""});
                nFilter.setSortOrder("dateCalendar asc");

                Cursor c = getActivity().getContentResolver().query(NotificationsContract.Notifications.CONTENT_URI, PROJECTION, nFilter.getSelection(),
                        nFilter.getSelectionArgs(), nFilter.getSortOrder());

                if (c != null) {
                    if (c.getCount() > 0) {
                        result = LOAD_TASK_FOUND_NOTIFICATIONS;

                        // Each row becomes a Notification. is_new counts as true for any positive
                        // value.
                        while (c.moveToNext()) {
                            Notification n = new Notification();
                            n.set_id(c.getString(c.getColumnIndex("_id")));
                            n.setVersionCode(c.getInt(c.getColumnIndex("version")));
                            n.setCategory(c.getInt(c.getColumnIndex("id_category")));
                            n.setCreationDate(c.getLong(c.getColumnIndex("created_at")));
                            n.setStartDate(c.getLong(c.getColumnIndex("start_date")));
                            n.setEndDate(c.getLong(c.getColumnIndex("end_date")));
                            n.setCoverImage(c.getString(c.getColumnIndex("cover_image")));
                            n.setTitle(c.getString(c.getColumnIndex("title")));
                            n.setDescription(c.getString(c.getColumnIndex("description")));
                            n.setDateCalendar(c.getString(c.getColumnIndex("dateCalendar")));
                            n.isNew(c.getInt(c.getColumnIndex("is_new")) > 0);

                            mNotificationsList.add(n);
                        }

                    }

                    // The cursor is closed only when reading finishes without an exception.
                    c.close();
                }
            } catch (Exception e) {
                Debug.LogError(e);
                result = LOAD_TASK_INTERNAL_ERROR;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {

            // On error the calendar keeps its previous colours and flagFirstLoad stays true, but
            // the list is still rebuilt below.
            if (result != LOAD_TASK_INTERNAL_ERROR) {
                // ******* MODIFICAR COLOR PARA LAS FECHAS CON DATOS ********

                // Reset all colors
                caldroidFragment.setBackgroundResourceForDates(new HashMap<Date, Integer>());
                caldroidFragment.setTextColorForDates(new HashMap<Date, Integer>());
                dateCalendarMapFromUi.clear();
                Date selectDate = null;
                // today is the local midnight of the current day, in milliseconds, and is compared
                // with each parsed day.
                Calendar tmp = Calendar.getInstance();
                tmp.setTime(new Date());
                tmp.set(Calendar.HOUR_OF_DAY, 0);
                tmp.set(Calendar.MINUTE, 0);
                tmp.set(Calendar.SECOND, 0);
                tmp.set(Calendar.MILLISECOND, 0);
                long today = tmp.getTime().getTime();

                for (Notification n : mNotificationsList) {
                    // Clearing first means fields from the previous notification do not carry into
                    // the next one.
                    tmp.clear();

                    StringTokenizer st;

                    String dateCalendar = n.getDateCalendar();

                    try {
                        // Expects "year-month-day" text: "Y-03-07" sets month index 2 and day 7.
                        // Fewer than three tokens, or a non-numeric token, throws; the exception
                        // is logged and that notification is skipped. Tokens after the third are
                        // ignored.
                        st = new StringTokenizer(dateCalendar, "-");

                        String year = st.nextToken();
                        String mounth = st.nextToken();
                        String day = st.nextToken();

                        tmp.set(Integer.parseInt(year), Integer.parseInt(mounth) - 1, Integer.parseInt(day)); // El mes debe empezar desde 0
                        Date date = tmp.getTime();
                        // Time fields are zeroed again before date2 is taken, because date2 is the
                        // map key that onSelectDate must match.
                        tmp.set(Calendar.HOUR_OF_DAY, 0);
                        tmp.set(Calendar.MINUTE, 0);
                        tmp.set(Calendar.SECOND, 0);
                        tmp.set(Calendar.MILLISECOND, 0);
                        Date date2;
                        date2 = tmp.getTime();
                        dateCalendarMapFromUi.put(date2, dateCalendar);
                        // Keeps the first day at or after today in text-sorted order. With
                        // zero-padded dates this is the earliest upcoming day.
                        if (selectDate == null) {
                            if (date2.getTime() >= today) {
                                selectDate = date2;
                            }
                        }
                        // Each dated day gets a white background and black text. Colours from the
                        // previous load were cleared by the empty maps above.
                        caldroidFragment.setBackgroundResourceForDate(Integer.valueOf(Color.parseColor("#FFFFFF")), date);
                        caldroidFragment.setTextColorForDate(Integer.valueOf(Color.parseColor("#000000")), date);
                    } catch (Exception e) {
                        Log.w("CALENDARIO", "Error obteniendo dateCalendar", e);
                    }
                }
                // The calendar moves only when an upcoming dated day exists; otherwise it stays on
                // its current month.
                if (selectDate != null) {
                    caldroidFragment.moveToDate(selectDate);
                }
                caldroidFragment.refreshView();
                flagFirstLoad = false;
            }
            // Runs after every load, including failed ones, so the list always matches the current
            // lastDateCalendar.
            updateCalendarListFragment();
        }
    }

    public class ContentSyncReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Forwards each sync broadcast as an OK activity result with the sync request code, so
            // onActivityResult's action check and handling apply.
            CalendarioTabletFragment.this.onActivityResult(SYNC_PROGRESSBAR_DIALOG, Activity.RESULT_OK, intent);
        }

    }

    /**
     * Shows the message at the bottom.
     */
    public void showToast(int resId) {
        // Uses bottom gravity, which the add, update and delete notices rely on.
        showToast(resId, Gravity.BOTTOM);

    }

    public void showToast(int resId, int gravity) {
        // Short toast at the given gravity with zero offsets. getActivity() must be non-null when
        // this is called.
        Toast toast = Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT);
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }
}
