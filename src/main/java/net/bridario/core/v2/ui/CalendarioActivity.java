/*
 * Shows a month calendar for one category, highlights each day that has stored notifications with
 * a dateCalendar value, and lists the matching notifications below it. onCreate builds the header
 * and the calendar fragment and its listener, then starts LoadNotificationsInCalendarTask. That
 * task queries the notifications content provider off the main thread, then on the main thread
 * colours the event days, jumps to the next upcoming one and rebuilds the list. The listener and
 * updateCalendarListFragment share lastDateCalendar, which decides what the list shows. Broadcast
 * receivers, registered in onResume and removed in onPause, rerun the load when a remote change or
 * a sync result arrives.
 */
package net.bridario.core.v2.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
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
import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.model.Categoria;
import net.bridario.core.v2.util.FontUtils;
import net.bridario.demoja5291id4767.R;

import unnamed.AppConfigUtils;

public class CalendarioActivity extends FragmentActivity {

    // ui
    private View mHeadBarView;
    /**
     * Header bar whose background is painted with the configured main colour.
     */
    private RelativeLayout mHeadBar;
    private ViewGroup mLayoutParent;
    private TextView mTitleView;

    /**
     * Filter value for the list: null means every entry with a non-empty dateCalendar; otherwise
     * it is a LIKE pattern, either a stored day string or a month prefix ending in '%'.
     */
    private String lastDateCalendar;
    private SharedPreferences mPreferences;

    /**
     * Kept as a field so the load task, the listener and onSaveInstanceState all work on the same
     * calendar instance.
     */
    private CalendarioEventosCustomFragment caldroidFragment;
    /**
     * Maps each event day, at local midnight, to its original dateCalendar string, so a tapped day
     * can be turned back into the exact stored value. It is rebuilt on every load.
     */
    private Map<Date, String> dateCalendarMapFromUi;
    /**
     * Category id from the launching intent; it defaults to 0 when the extra is missing.
     */
    private int catId;
    private Categoria categoria;
    /**
     * Stays true until a load without errors reaches onPostExecute. This keeps onResume from
     * starting a second load next to the one onCreate already launched.
     */
    private boolean flagFirstLoad = true; // indica que aún no se ha completado la primera carga del calendario

    // puntero a Receiver de actualizaciones de contenido (sincronización en background)
    private ContentUpdateReceiver mContentUpdateReceiver = new ContentUpdateReceiver();

    // puntero a Receiver de sincronización de contenido (sincronización en primer plano)
    private ContentSyncReceiver mContentSyncReceiver = new ContentSyncReceiver();

    /**
     * Request code shared by onActivityResult and ContentSyncReceiver, which forwards sync
     * broadcasts as if they were a returned result.
     */
    private final int SYNC_PROGRESSBAR_DIALOG = 1;

    /**
     * Back goes through closeActivity so it gets the same vibration and exit animation as tapping
     * the header logo.
     */
    @Override
    public void onBackPressed() {
        closeActivity();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout comes from the configuration, but it must still contain rootNode, logoHeader,
        // titleScreen, logoEmpresa, headBar, calendar and listCalendar, because all of them are
        // looked up below.
        setContentView(AppConfigUtils.getCalendarLayout(this));

        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // setStatusBarColor exists only from Lollipop on, so older devices keep the default status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            float[] hsv = new float[3];
            Color.colorToHSV(Color.parseColor(AppConfigUtils.getConfiguration(getApplicationContext()).mainColorHEX), hsv);
            // Scaling the HSV value to 80% gives a darker shade of the main colour; for example, a
            // value of 1.0 becomes 0.8 while hue and saturation stay the same.
            hsv[2] *= 0.8f; // value component
            int color = Color.HSVToColor(hsv);
            window.setStatusBarColor(color);
        }

        lastDateCalendar = null;

        catId = getIntent().getIntExtra("com.bridario.puublix2.extra.category_id", 0);
        // Looks up the category by the intent id; the load task and the list filter later read its
        // extraData "idCategory", which must be an Integer.
        categoria = AppConfigUtils.getConfiguration(this).categoryMapById.get(catId);

        mLayoutParent = (ViewGroup) findViewById(R.id.rootNode);
        // fontType
        int tipoInterfaz = AppConfigUtils.getConfiguration(this).tipoInterfaz;
        // Types 3 get the light face; 1, 2, 4, 7 and 9 get the regular face; any other type leaves
        // the layout's fonts unchanged.
        switch (tipoInterfaz) {
            case 3:
                FontUtils.applyTypeface(this, mLayoutParent, FontUtils.FontFace.ROBOTO_LIGHT, true, false);
                break;
            case 1:
            case 2:
            case 4:
                FontUtils.applyTypeface(this, mLayoutParent, FontUtils.FontFace.ROBOTO_REGULAR, true, false);
                break;
            case 7:
            case 9:
                FontUtils.applyTypeface(this, mLayoutParent, FontUtils.FontFace.ROBOTO_REGULAR, true, false);
                break;
        }
        caldroidFragment = new CalendarioEventosCustomFragment();

        // ActionBar
        ImageView logoHeader = (ImageView) findViewById(R.id.logoHeader);
        // The header logo is stored in preferences as Base64 text and decoded into bytes, then
        // into a bitmap.
        byte[] decodedString = Base64.decode(mPreferences.getString("ic_header", ""), Base64.DEFAULT);
        logoHeader.setImageBitmap(BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length));

        // Reads the category from the configuration map a second time, so a catId with no entry
        // would fail here as well.
        String titulo = AppConfigUtils.getConfiguration(this).categoryMapById.get(catId).title;
        mTitleView = (TextView) findViewById(R.id.titleScreen);
        mTitleView.setText(titulo);
        mTitleView.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(this).foregroundHEX));

        // The logoEmpresa view works as an up/back button.
        mHeadBarView = findViewById(R.id.logoEmpresa);
        mHeadBarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });

        mHeadBar = (RelativeLayout) findViewById(R.id.headBar);
        mHeadBar.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(this).mainColorHEX));

        // Setup arguments

        // If Activity is created after rotation
        if (savedInstanceState != null) {
            // Restores the calendar's saved month and selection after a configuration change,
            // using the key written in onSaveInstanceState.
            caldroidFragment.restoreStatesFromKey(savedInstanceState, "CALDROID_SAVED_STATE");
        }

        // If activity is created from fresh
        if (savedInstanceState != null) {
            // A restored instance keeps its saved state; a fresh start instead opens on the
            // current month.
            caldroidFragment.restoreStatesFromKey(savedInstanceState, "CALDROID_SAVED_STATE");
        } else {
            Bundle args = new Bundle();
            Calendar cal = Calendar.getInstance();
            // Calendar.MONTH is zero-based, while the value given to the calendar fragment is
            // one-based, so 1 is added.
            args.putInt(CaldroidFragment.MONTH, cal.get(Calendar.MONTH) + 1);
            args.putInt(CaldroidFragment.YEAR, cal.get(Calendar.YEAR));
            args.putBoolean(CaldroidFragment.ENABLE_SWIPE, true);
            // Always drawing six weeks keeps the grid the same height from month to month.
            args.putBoolean(CaldroidFragment.SIX_WEEKS_IN_CALENDAR, true);
            args.putInt(CaldroidFragment.START_DAY_OF_WEEK, CaldroidFragment.MONDAY); // Monday
            caldroidFragment.setArguments(args);
        }

        // Created before the listener and the load task are set up, since both read and fill it.
        dateCalendarMapFromUi = new HashMap<Date, String>();

        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        // replace, not add, so that a recreated activity does not stack a second calendar in the
        // container.
        t.replace(R.id.calendar, caldroidFragment);
        t.commit();

        // Setup listener
        final CaldroidListener listener = new CaldroidListener() {

            @Override
            public void onSelectDate(Date date, View view) {
                // The lookup works only when the selected Date equals the midnight instant stored
                // by onPostExecute. A day with no event falls back to epoch seconds; for example,
                // 5000 ms gives the key "5", which as a LIKE pattern matches only a dateCalendar
                // equal to "5".
                String keyDateCalendar = dateCalendarMapFromUi.get(date);
                if (keyDateCalendar == null) {
                    keyDateCalendar = Long.toString(date.getTime() / 1000L);
                }
                lastDateCalendar = keyDateCalendar;
                // Rebuilds the list for the tapped day at once.
                updateCalendarListFragment();
            }

            @Override
            public void onChangeMonth(int month, int year) {
                // Builds a month prefix pattern; for example, month 3 of year Y gives "Y-03%",
                // which matches every dateCalendar in that month when the stored strings use a
                // zero-padded "year-month-day" form.
                String text = year + "-";
                if (month < 10)
                    text += "0";
                text += month + "%";
                lastDateCalendar = text;
                // During the first layout the list fragment may not exist yet; in that case only
                // the pattern is stored, and the list built when the load task finishes uses it.
                Fragment f = getSupportFragmentManager().findFragmentById(R.id.listCalendar);
                if (f != null) {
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
        (new LoadNotificationsInCalendarTask()).execute();

    }


    /**
     * Loads every dated notification of the category in doInBackground, then applies the result to
     * the calendar in onPostExecute on the main thread. Several instances can run one after
     * another, started from onCreate, onResume, the receivers and sync results.
     */
    class LoadNotificationsInCalendarTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Created fresh in onPreExecute, so each execution starts from an empty list.
         */
        private List<Notification> mNotificationsList;

        private final int LOAD_TASK_INTERNAL_ERROR   = -1;
        private final int LOAD_TASK_NO_NOTIFICATIONS = 0;
        private final int LOAD_TASK_FOUND_NOTIFICATIONS = 1;

        @Override
        protected void onPreExecute() {
            mNotificationsList = new ArrayList<>();
        }

        @Override
        protected Integer doInBackground(Void... params) {

            // Stays 0 when the query returns no rows or a null cursor; it becomes 1 when rows
            // exist and -1 when anything throws.
            Integer result = LOAD_TASK_NO_NOTIFICATIONS;

            String[] notificationsListProjection = {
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
                    "is_new",
            };

            try {
                Cursor cursorNotificationsList;
                NotificationFilter notificationFilter = new NotificationFilter();
                // Only rows of this category whose dateCalendar is set and not empty can be shown
                // on the calendar.
                notificationFilter.setSelection("id_category = ? and dateCalendar is not null and dateCalendar <> ?");
                notificationFilter.setSelectionArgs(new String[]{((Integer)categoria.extraData.get("idCategory")).toString(), ""});
                // Ascending order lets onPostExecute treat the first qualifying row as the
                // earliest upcoming event in that ordering.
                notificationFilter.setSortOrder("dateCalendar asc");

                cursorNotificationsList = getContentResolver().query(NotificationsContract.Notifications.CONTENT_URI,
                        notificationsListProjection, notificationFilter.getSelection(), notificationFilter.getSelectionArgs(), notificationFilter.getSortOrder());

                if (cursorNotificationsList != null) {

                    if (cursorNotificationsList.getCount() > 0) {
                        result = LOAD_TASK_FOUND_NOTIFICATIONS;
                    }

                    while (cursorNotificationsList.moveToNext()) {
                        Notification notification = new Notification();

                        notification.set_id(cursorNotificationsList.getString(cursorNotificationsList.getColumnIndex("_id")));
                        notification.setVersionCode(cursorNotificationsList.getInt(cursorNotificationsList.getColumnIndex("version")));
                        notification.setCategory(cursorNotificationsList.getInt(cursorNotificationsList.getColumnIndex("id_category")));
                        notification.setCreationDate(cursorNotificationsList.getLong(cursorNotificationsList.getColumnIndex("created_at")));
                        notification.setStartDate(cursorNotificationsList.getLong(cursorNotificationsList.getColumnIndex("start_date")));
                        notification.setEndDate(cursorNotificationsList.getLong(cursorNotificationsList.getColumnIndex("end_date")));
                        notification.setCoverImage(cursorNotificationsList.getString(cursorNotificationsList.getColumnIndex("cover_image")));
                        notification.setTitle(cursorNotificationsList.getString(cursorNotificationsList.getColumnIndex("title")));
                        notification.setDescription(cursorNotificationsList.getString(cursorNotificationsList.getColumnIndex("description")));
                        notification.setDateCalendar(cursorNotificationsList.getString(cursorNotificationsList.getColumnIndex("dateCalendar")));
                        // is_new is stored as an integer; any positive value counts as new.
                        notification.isNew(cursorNotificationsList.getInt(cursorNotificationsList.getColumnIndex("is_new")) > 0);

                        mNotificationsList.add(notification);
                    }
                    cursorNotificationsList.close();
                }

            } catch (Exception e) {
                // Any failure, such as a missing "idCategory" or a provider error, is logged and
                // reported as -1. onPostExecute then leaves the calendar as it is.
                result = LOAD_TASK_INTERNAL_ERROR;
                Debug.LogError(e);
                return result;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // An empty result and a found result are handled the same way, so the calendar is
            // cleared even when nothing matches.
            switch (result) {
                case LOAD_TASK_FOUND_NOTIFICATIONS:
                case LOAD_TASK_NO_NOTIFICATIONS:

                    // Resetting all highlights first means that days whose events were deleted
                    // since the last load lose their colours.
                    caldroidFragment.setBackgroundResourceForDates(new HashMap<Date, Integer>());
                    caldroidFragment.setTextColorForDates(new HashMap<Date, Integer>());

                    dateCalendarMapFromUi.clear();

                    Calendar cal = Calendar.getInstance();

                    // calcular hoy sin hora
                    Calendar calHoySinHora = Calendar.getInstance();
                    Date hoyDateUtil = new Date();
                    calHoySinHora.setTime(hoyDateUtil);
                    // Today at local midnight, used to choose the first event that is not in the
                    // past.
                    calHoySinHora.set(Calendar.HOUR_OF_DAY, 0);
                    calHoySinHora.set(Calendar.MINUTE, 0);
                    calHoySinHora.set(Calendar.SECOND, 0);
                    calHoySinHora.set(Calendar.MILLISECOND, 0);
                    Date hoyDate = calHoySinHora.getTime();
                    Long hoyDateTime = hoyDate.getTime();

                    Date candidatoFecha = null;

                    for (Notification notificacion : mNotificationsList) {

                        // The Calendar is reused for each row, so clear() drops every field left
                        // from the previous row before the new day is set.
                        cal.clear();
                        String keyDateCalendarNot = notificacion.getDateCalendar();

                        try {

                            // dateCalendar is expected as three '-'-separated numbers,
                            // year-month-day. Missing parts or non-numeric parts throw and are
                            // caught below, and that row is skipped.
                            StringTokenizer tk = new StringTokenizer(keyDateCalendarNot, "-");
                            String anio = tk.nextToken();
                            String mes = tk.nextToken();
                            String dia = tk.nextToken();

                            // The month is stored one-based and Calendar uses zero-based months;
                            // for example, "Y-07-15" becomes month index 6, day 15.
                            cal.set(Integer.parseInt(anio), Integer.parseInt(mes) - 1, Integer.parseInt(dia));

                            Date dateNot = cal.getTime();

                            // quitar la hora
                            cal.set(Calendar.HOUR_OF_DAY, 0);
                            cal.set(Calendar.MINUTE, 0);
                            cal.set(Calendar.SECOND, 0);
                            cal.set(Calendar.MILLISECOND, 0);
                            Date dateEvento = cal.getTime();

                            // Two rows on the same day share one key, and the later row's string
                            // replaces the earlier one.
                            dateCalendarMapFromUi.put(dateEvento, keyDateCalendarNot);

                            // TODO calculo sobre UTC, funcionaría bien??
                            if (candidatoFecha == null) {
                                // Only the first event on or after today's midnight is kept; with
                                // events dated yesterday, today and next week, today's event is
                                // chosen.
                                if (dateEvento.getTime() >= hoyDateTime) {
                                    candidatoFecha = dateEvento;
                                }
                            }

                            // The highlight and the text colour are read from the configuration
                            // for each event day.
                            caldroidFragment.setBackgroundResourceForDate(Color.parseColor(AppConfigUtils.getConfiguration(getApplicationContext()).mainColorHEX), dateNot);
                            caldroidFragment.setTextColorForDate(Color.parseColor(AppConfigUtils.getConfiguration(getApplicationContext()).foregroundHEX), dateNot);
                        } catch (Exception e) {
                            Log.w("CALENDARIO", "Error obteniendo dateCalendar" , e);
                        }

                    }

                    if (candidatoFecha != null) {
                        // Without a current or future event, the calendar stays on whatever month
                        // it already shows.
                        caldroidFragment.moveToDate(candidatoFecha);
                    }

                    // The per-day colours set above become visible only after this redraw.
                    caldroidFragment.refreshView();
                    // Reached only on success, so a failed first load keeps onResume from
                    // reloading.
                    flagFirstLoad = false;

                    break;

                case LOAD_TASK_INTERNAL_ERROR:
                default:
                    break;
            }

            // cargar lista
            updateCalendarListFragment();

        }


    }

    /**
     * Builds a notification filter from lastDateCalendar and shows a new
     * CalendarioNotificationsListFragment with it in listCalendar. It is called by the calendar
     * listener and at the end of every load.
     */
    private void updateCalendarListFragment() {

        NotificationFilter notificationFilter;

        // Null (before any selection or month change) shows every dated entry of the category,
        // using the same condition as the load task.
        if (lastDateCalendar==null) {
            notificationFilter = new NotificationFilter();
            notificationFilter.setSelection("id_category = ? and dateCalendar is not null and dateCalendar <> ?");
            notificationFilter.setSelectionArgs(new String[]{((Integer)categoria.extraData.get("idCategory")).toString(), ""});
        } else {
            notificationFilter = new NotificationFilter();
            // LIKE accepts both the exact day string from a tapped date and the "year-month%"
            // prefix from a month change.
            notificationFilter.setSelection("id_category = ? and dateCalendar LIKE ?");
            notificationFilter.setSelectionArgs(new String[]{((Integer) categoria.extraData.get("idCategory")).toString(), lastDateCalendar});
        }
        // Sorting by _id as a second key keeps entries on the same day in a stable order.
        notificationFilter.setSortOrder("dateCalendar, _id asc");

        Fragment fragment = new CalendarioNotificationsListFragment(notificationFilter);
        Bundle args = new Bundle();
        fragment.setArguments(args);
        // commitAllowingStateLoss lets this run from async callbacks after the activity's state
        // has been saved, where a plain commit would throw.
        getSupportFragmentManager().beginTransaction().replace(R.id.listCalendar, fragment).commitAllowingStateLoss();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            // Reached from a returned activity result or from ContentSyncReceiver, which forwards
            // sync broadcasts here with RESULT_OK.
            case SYNC_PROGRESSBAR_DIALOG:
                if (resultCode == RESULT_OK) {

                    if (data.getAction().equals("com.bridario.puublix2.action.ACTION_SYNC_RESULT")) {

                        Bundle extras = data.getExtras();

                        if (extras != null) {

                            ContentSyncService.SyncResult result =
                                    (ContentSyncService.SyncResult) extras.getSerializable("com.bridario.puublix2.extra.sync_service_result");

                            // New notifications reload the calendar and show a centred toast with
                            // the count in plural form; the other two outcomes only show a
                            // message.
                            if (result == ContentSyncService.SyncResult.NEW_NOTIFICATIONS) {
                                int numNotifications = extras.getInt("com.bridario.puublix2.extra.num_notifications");
                                String toastMsg = getResources().getQuantityString(R.plurals.notifications_available, numNotifications,
                                        numNotifications);
                                (new LoadNotificationsInCalendarTask()).execute();

                                Toast toast = Toast.makeText(CalendarioActivity.this,
                                        toastMsg, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();

                            } else if (result == ContentSyncService.SyncResult.NO_UPDATES) {
                                showToast(R.string.no_updates, Gravity.CENTER);
                            } else if (result == ContentSyncService.SyncResult.INFO_NOT_AVAILABLE) {
                                showToast(R.string.info_not_available, Gravity.CENTER);
                            }
                        }
                    }
                }

                break;
        }

    }

    /**
     * Shared exit path for the back key and the header logo. The transition override is called
     * right after finish so it replaces the default closing animation.
     */
    private void closeActivity() {
        Utils.vibrate(CalendarioActivity.this);
        finish();
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_open_exit);
    }


    // Receiver que gestiona las actualizaciones de contenido (sincronización en background y reacción por parte del servicio)
    public class ContentUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            (new LoadNotificationsInCalendarTask()).execute();

            if (intent.getAction().equals("com.bridario.puublix2.action.remote_add_notification"))
                showToast(R.string.notify_added_notifications);
            else if (intent.getAction().equals("com.bridario.puublix2.action.remote_update_notification"))
                showToast(R.string.notify_updated_notifications);
            else if (intent.getAction().equals("com.bridario.puublix2.action.remote_delete_notification"))
                showToast(R.string.notify_deleted_notifications);
        }
    }

    // Receiver que gestiona las actualizaciones de contenido (sincronización en primer plano)
    public class ContentSyncReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            onActivityResult(SYNC_PROGRESSBAR_DIALOG, RESULT_OK, intent);
        }
    }



    @Override
    protected void onPause() {
        super.onPause();
        // Both receivers are registered in onResume, so removing them here keeps each registration
        // paired; unregistering a receiver that is not registered throws.
        unregisterReceiver(mContentUpdateReceiver);
        unregisterReceiver(mContentSyncReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On the first resume, which follows onCreate, the initial load is already running. Later
        // resumes reload to pick up changes made while the screen was hidden.
        if(!flagFirstLoad) {
            (new LoadNotificationsInCalendarTask()).execute();
        }

        // Register for content update message broadcasts (Remote updates)
        IntentFilter remoteContentUpdateIntentFilter = new IntentFilter();
        remoteContentUpdateIntentFilter.addAction("com.bridario.puublix2.action.remote_add_notification");
        remoteContentUpdateIntentFilter.addAction("com.bridario.puublix2.action.remote_update_notification");
        remoteContentUpdateIntentFilter.addAction("com.bridario.puublix2.action.remote_delete_notification");
        registerReceiver(mContentUpdateReceiver, remoteContentUpdateIntentFilter);

        IntentFilter forceSyncIntentFilter = new IntentFilter();
        forceSyncIntentFilter.addAction("com.bridario.puublix2.action.ACTION_SYNC_RESULT");
        registerReceiver(mContentSyncReceiver, forceSyncIntentFilter);

    }

    /**
     * Función para mostrar Toast
     *
     * @param stringResId id de string con el texto a mostrar en la notificacion
     */
    public void showToast(int stringResId) {

        // Short toast at the bottom of the screen; the overload below takes any gravity.
        showToast(stringResId, Gravity.BOTTOM);
    }

    public void showToast(int stringResId, int gravity) {
        Toast toast = Toast.makeText(CalendarioActivity.this,
                stringResId, Toast.LENGTH_SHORT);
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (caldroidFragment != null) {
            // Written under the same key that onCreate restores from when savedInstanceState is
            // not null.
            caldroidFragment.saveStatesToKey(outState, "CALDROID_SAVED_STATE");
        }

    }

}
