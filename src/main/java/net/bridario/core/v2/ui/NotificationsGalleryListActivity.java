/*
 * Shows the notifications that match a filter passed in the launching intent as a stack of
 * swipeable cards. onCreate styles the header bar and status bar from the app configuration, binds
 * the widgets, builds the quick-action menu and starts LoadNotificationsTask. That task queries
 * the notifications provider off the UI thread, then turns each row into a CardModel that carries
 * its newest image URL. A reload runs again when the refresh menu item is chosen, when the retry
 * button is tapped, when a push broadcast adds, updates or deletes a notification, or when a
 * server sync reports new notifications. The two receivers are registered in onResume and
 * unregistered in onPause, so broadcasts are only handled while the activity is in the foreground.
 */
package net.bridario.core.v2.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnevan.sdk.api.RalnevanSDK;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.bridario.core.v1.commons.components.ContentSyncService;
import net.bridario.core.v1.commons.components.provider.NotificationsContract;
import net.bridario.core.v1.commons.model.Notification;
import net.bridario.core.v1.commons.model.NotificationFilter;
import net.bridario.core.v1.commons.quickaction.ActionItem;
import net.bridario.core.v1.commons.quickaction.QuickAction;
import net.bridario.core.v1.commons.util.Debug;
import net.bridario.core.v1.commons.util.SharedPreferencesCompat;
import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.gallerypush.CardContainer;
import net.bridario.core.v2.gallerypush.CardModel;
import net.bridario.core.v2.gallerypush.SimpleCardStackAdapter;
import net.bridario.core.v2.util.FontUtils;
import net.bridario.core.v2.util.FontUtils.FontFace;
import net.bridario.demoja5291id4767.R;

import unnamed.AppConfigUtils;

public class NotificationsGalleryListActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Result codes returned by LoadNotificationsTask.doInBackground; onPostExecute switches on
     * them to choose between finishing, showing the error panel, showing an empty stack or filling
     * the stack.
     */
    private final int LOAD_TASK_FILTER_DESTROYED = -2;
    private final int LOAD_TASK_INTERNAL_ERROR = -1;
    private final int LOAD_TASK_NO_NOTIFICATIONS = 0;
    private final int LOAD_TASK_FOUND_NOTIFICATIONS = 1;
    /**
     * Dialog ids for onCreateDialog; both ids share a single ProgressDialog instance and differ
     * only in its message.
     */
    private final int SYNC_PROGRESSBAR_DIALOG = 1;
    private final int DELETE_PROGRESSBAR_DIALOG = 2;

    /**
     * Bundle key under which mCurPosition is saved in onSaveInstanceState and read back in
     * onCreate.
     */
    private final String EXTRA_CUR_POSITION = "listview_cur_position";

    private CardContainer mCardContainer;

    private Animation mRotationRefresh;
    private TextView mRefreshView;

    private View mContainerErrorControl;
    private View mHelpContainerView;
    private View mMenuMoreover;
    private View mNoDataView;
    private View mLoadingProgressbarView;
    private View mHeadBarLogoView;
    private View mRetryLoadingDataView;
    private View mCloseHelpView;

    /**
     * Created once with the activity, so the same instances can be registered in onResume and
     * unregistered in onPause.
     */
    private ContentUpdateReceiver mContentUpdateReceiver = new ContentUpdateReceiver();
    private ContentSyncReceiver mContentSyncReceiver = new ContentSyncReceiver();

    /**
     * Action ids passed to ActionItem; the quick-action listener switches on them, and only
     * QA_ID_REFRESH is added to the menu.
     */
    private static final int QA_ID_REFRESH = 1;
    private static final int QA_ID_SEARCH = 2;
    private static final int QA_ID_ORGANIZE = 3;
    private QuickAction mQuickAction;
    private SharedPreferences mPreferences;
    private Handler mHandler = new Handler();

    /**
     * Read from the launching intent in onCreate; LoadNotificationsTask takes selection, arguments
     * and sort order from it and finishes the activity when it is null.
     */
    private NotificationFilter queryFilter;

    private ProgressDialog mProgressDialogView;
    private TextView mTitleTextView;
    private TextView btnSearch;
    private RelativeLayout mHeadBar;

    private ImageView mImagenLogo;
    private TextView mHelpTextView;
    private ViewGroup mLayoutRootNode;
    private boolean isSearchBarOpen = false;
    private boolean isEditBarOpen = false;
    private boolean isAdvertiseBarOpen = true;
    private int mCurPosition;
    private int offset = 0;
    private Context mContext = this;
    private ArrayList<String> mListaImagenesNotificacionGallery = new ArrayList<String>();
    /**
     * Shared with LoadNotificationsTask: onPreExecute clears it and onPostExecute replaces it with
     * the task's own list, which updateFooterLeyend then counts.
     */
    private List<Notification> mNotificationsList;
    private SimpleCardStackAdapter adapter;

    public NotificationsGalleryListActivity() {
    }

    /**
     * Shows or hides a view with either the platform fade animation or a vertical slide of 500 ms
     * with an accelerating interpolator. The visibility change is made before a show starts so the
     * animation is visible, but only after a hide ends, through the listener, so the view stays on
     * screen while it leaves.
     */
    private void changeViewVisibleState(final View view, boolean visible, boolean useFade) {
        Animation anim = null;

        if (visible) {
            view.setVisibility(View.VISIBLE);
            if (useFade) {
                anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
            } else {
                // Starts the view one full height lower and slides it up into place; with a height
                // of 120 px the view moves from y offset 120 to 0.
                anim = new TranslateAnimation(0, 0, view.getHeight(), 0);
            }
        } else {
            if (useFade) {
                anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
            } else {
                anim = new TranslateAnimation(0, 0, 0, view.getHeight());
            }
            // The listener is attached only on the hide path; a shown view has no end work to do.
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(View.GONE);
                }
            });
        }
        // The duration and interpolator are set only for the slide, because the fade animations
        // loaded from resources carry their own timing.
        if (!useFade) {
            anim.setDuration(500);
            anim.setInterpolator(new AccelerateInterpolator(1.0f));
        }
        view.startAnimation(anim);
    }

    /**
     * The transition override is called right after finish so that it applies to this activity's
     * exit; both the back key and the header logo close through here.
     */
    private void closeActivity() {
        finish();
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_open_exit);
    }

    /**
     * Reloads from the local provider only; it does not start a server sync, which is what
     * requestUpdateDataToServer does.
     */
    private QuickAction.OnActionItemClickListener quickActionOnItemClickListener = new QuickAction.OnActionItemClickListener() {

        @Override
        public void onItemClick(QuickAction source, int pos, int actionId) {
            switch (actionId) {
                case QA_ID_REFRESH:
                    new LoadNotificationsTask().execute();
                    break;
            }
        }
    };

    /**
     * Builds the one-item menu that is shown from the menu view or the hardware menu key. It must
     * run before either of those can be used, which is why onCreate calls it during startup.
     */
    private void createQuickAction() {
        Resources res = getResources();

        ActionItem refreshItem = new ActionItem(QA_ID_REFRESH, res.getString(R.string.qa_refresh),
                res.getDrawable(R.drawable.ic_menu_refresh_blanco));

        mQuickAction = new QuickAction(this, 1);
        mQuickAction.addActionItem(refreshItem);
        mQuickAction.setOnActionItemClickListener(quickActionOnItemClickListener);
    }

    /**
     * Returns the image_url of the image row with the largest _id for the given notification, or
     * null when the cursor is null or holds no rows. It runs a provider query on the calling
     * thread, and onPostExecute calls it once per card on the UI thread.
     */
    private String getFirstImageURL(String mSavedNotificationId) {

        String firstImgURL = null;

        String[] from = new String[]{"image_url"};
        // Descending _id order puts the highest id first, so a single moveToNext reads the row
        // that is wanted.
        String orderBy = "_id desc";

        Cursor c = getContentResolver().query(NotificationsContract.Images.CONTENT_URI, from, "id_notification = ?", new String[]{mSavedNotificationId}, orderBy);
        Debug.Log("Recuperar las imagenes de la id " + mSavedNotificationId);
        if (c != null) {
            if (c.getCount() > 0) {
                if (c.moveToNext()) {
                    firstImgURL = c.getString(c.getColumnIndex(from[0]));
                }
            }
            c.close();
        }

        return firstImgURL;
    }

    /**
     * Asks ContentSyncService to sync with the server, or shows a toast and returns at once when
     * there is no network. The result comes back as a broadcast that ContentSyncReceiver passes on
     * to onActivityResult.
     */
    private void requestUpdateDataToServer() {
        if (!Utils.networkAvailable(this)) {
            showToast(R.string.error_network_not_available);
            return;
        }

        // The boolean extra tells the service that a screen asked for this sync.
        Intent intent = new Intent(this, ContentSyncService.class);
        intent.putExtra("intent.extra.activity_request", true);
        startService(intent);

        // Replaces the menu button with the spinning refresh icon; onActivityResult stops the spin
        // and restores the menu once the sync result arrives.
        mMenuMoreover.setVisibility(View.GONE);
        mRefreshView.setVisibility(View.VISIBLE);
        mRefreshView.startAnimation(mRotationRefresh);
    }

    /**
     * Finds every widget, colours and styles the header from the app configuration, wires the
     * click listeners and applies the font chosen by the interface type. onCreate calls it after
     * mPreferences is set, because the logo and the first-run flag are read from it.
     */
    private void setupWidgets() {
// Componentes de la HeadBar. Un RelativeLayout que representa toda la barra y cambia de color en funcion del preference

        mHeadBar = (RelativeLayout) findViewById(R.id.headBar);
        mHeadBar.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(this).mainColorHEX));

        // Se añade e imagen del logo de la app
        mImagenLogo = (ImageView) findViewById(R.id.logoHeader);
        // The header logo is stored in preferences as Base64 text under "ic_header" and is turned
        // into a bitmap here.
        byte[] imageAsBytes = Base64.decode(mPreferences.getString("ic_header", ""), Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
        mImagenLogo.setImageBitmap(bitmap);


        mLayoutRootNode = (ViewGroup) findViewById(R.id.layout_gallerynotification_root + offset);
        mHelpTextView = (TextView) findViewById(R.id.txt_help);
        mTitleTextView = (TextView) findViewById(R.id.titleScreen);
        mLoadingProgressbarView = findViewById(R.id.loadingProgressbar);
        mNoDataView = findViewById(R.id.txtNoData);
        mRetryLoadingDataView = findViewById(R.id.btnRetryLoadingData);
        mContainerErrorControl = findViewById(R.id.containerErrorControl);
        mHeadBarLogoView = findViewById(R.id.logoEmpresa);
        mHelpContainerView = findViewById(R.id.help_container);
        mHelpContainerView.setVisibility(View.VISIBLE);
        mCloseHelpView = findViewById(R.id.btn_close_help);

        mMenuMoreover = findViewById(R.id.qa_menu);

        // When the list type is 3 the menu view is left with its own styling, and the search
        // button is never looked up, so btnSearch stays null.
        if(AppConfigUtils.getConfiguration(this).tipoListaNotificaciones != 3){
            ((TextView) mMenuMoreover).setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(this).foregroundHEX));
            ((TextView) mMenuMoreover).setTypeface(AppConfigUtils.getToolsFont(this));
        }

        mRefreshView = (TextView) findViewById(R.id.btnRefresh);
        mRefreshView.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(this).foregroundHEX));
        mRefreshView.setTypeface(AppConfigUtils.getToolsFont(this));

        // The search button is styled but then hidden at once, so it is still bound and wired
        // without being shown.
        if(AppConfigUtils.getConfiguration(this).tipoListaNotificaciones != 3){
            btnSearch = (TextView) findViewById(R.id.btnSearch);
            btnSearch.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(this).foregroundHEX));
            btnSearch.setTypeface(AppConfigUtils.getToolsFont(this));
            btnSearch.setVisibility(View.GONE);
        }

        mMenuMoreover.setOnClickListener(this);
        mNoDataView.setOnClickListener(this);
        mRetryLoadingDataView.setOnClickListener(this);
        mHeadBarLogoView.setOnClickListener(this);
        mCloseHelpView.setOnClickListener(this);

        // Same guard as above, so setOnClickListener is never called on a null btnSearch.
        if(AppConfigUtils.getConfiguration(this).tipoListaNotificaciones != 3)
            btnSearch.setOnClickListener(this);

        mRotationRefresh = AnimationUtils.loadAnimation(this, R.anim.rotation_refresh);


        // The flag defaults to true and is written as false the first time, so every later launch
        // reads false.
        boolean firstRun = mPreferences.getBoolean("notification_list_first_run", true);
        if (firstRun) {
            mHelpContainerView.setVisibility(View.VISIBLE);
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean("notification_list_first_run", false);
            SharedPreferencesCompat.apply(editor);
        }

        ColorDrawable transparentDrawable = new ColorDrawable(Color.parseColor(AppConfigUtils.getConfiguration(this).foregroundHEX));

        mMenuMoreover.setVisibility(View.VISIBLE);

        mTitleTextView.setText(getIntent().getStringExtra("Categoria"));

        mTitleTextView.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(this).foregroundHEX));
        mHelpTextView.setText(R.string.notifications_gallery_list_help);

        mCardContainer = (CardContainer) findViewById(R.id.layoutview);

        // Interface types 1, 2, 4, 7 and 9 get Roboto Regular, type 3 gets Roboto Light, and any
        // other type keeps the fonts from the layout.
        switch (AppConfigUtils.getConfiguration(getApplicationContext()).tipoInterfaz) {
            case 1:
                FontUtils.applyTypeface(getApplicationContext(), mLayoutRootNode, FontFace.ROBOTO_REGULAR, true, false);
                break;
            case 3:
                FontUtils.applyTypeface(getApplicationContext(), mLayoutRootNode, FontFace.ROBOTO_LIGHT, true, false);
                break;
            case 2:
                FontUtils.applyTypeface(getApplicationContext(), mLayoutRootNode, FontFace.ROBOTO_REGULAR, true, false);
                break;
            case 4:
                FontUtils.applyTypeface(getApplicationContext(), mLayoutRootNode, FontFace.ROBOTO_REGULAR, true, false);
                break;
            case 7:
                FontUtils.applyTypeface(getApplicationContext(), mLayoutRootNode, FontFace.ROBOTO_REGULAR, true, false);
                break;
            case 9:
                FontUtils.applyTypeface(mContext, mLayoutRootNode, FontFace.ROBOTO_REGULAR, true, false);
        }
    }

    /**
     * Counts all loaded notifications and the ones marked new, and shows the no-data view when the
     * count is zero. It runs at the end of every onPostExecute except the error and
     * filter-destroyed paths, which return before reaching it.
     */
    private void updateFooterLeyend() {

        int numTotalNotifications = 0;
        int numNewNotifications = 0;

        if (mNotificationsList != null) {
            for (int i = 0; i < mNotificationsList.size(); i++) {
                numTotalNotifications++;

                if (mNotificationsList.get(i).isNew()) {
                    numNewNotifications++;
                }
            }
        }
        if (numTotalNotifications == 0) {
            mNoDataView.setVisibility(View.VISIBLE);
        }
        // getQuantityString picks the plural form from the count and also fills the count into the
        // text, for example "3" for three notifications.
        String label = getResources().getQuantityString(R.plurals.totalNumberOfNotifications, numTotalNotifications, numTotalNotifications);
        if (numNewNotifications > 0) {
            label += getResources().getQuantityString(R.plurals.numberOfNewNotifications, numNewNotifications, numNewNotifications);
        }
    }

    /**
     * Handles sync results under request code 1. ContentSyncReceiver calls it directly with
     * RESULT_OK and the broadcast intent, so data is expected to be non-null and to carry an
     * action.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // Undoes what requestUpdateDataToServer did to the header: the spin stops, the
                // refresh icon hides and the menu button comes back.
                mRotationRefresh.cancel();
                mRefreshView.clearAnimation();
                mRefreshView.setVisibility(View.GONE);
                mMenuMoreover.setVisibility(View.VISIBLE);
                if (data.getAction().equals("com.bridario.puublix2.action.ACTION_SYNC_RESULT")) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        ContentSyncService.SyncResult result = (ContentSyncService.SyncResult) extras.getSerializable("com.bridario.puublix2.extra.sync_service_result");
                        // Only a result with new notifications reloads the list; the other two
                        // results just show a centred toast, and any other value does nothing.
                        if (result == ContentSyncService.SyncResult.NEW_NOTIFICATIONS) {
                            int numNotificaciones = extras.getInt("com.bridario.puublix2.extra.num_notifications");
                            String mensaje = getResources().getQuantityString(R.plurals.notifications_available, numNotificaciones, numNotificaciones);
                            new LoadNotificationsTask().execute();
                            Toast toast = Toast.makeText(this, mensaje, Toast.LENGTH_SHORT);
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
        }
    }

    @Override
    public void onBackPressed() {
        closeActivity();
    }

    /**
     * Dispatches on view identity. The no-data view starts a server sync, while the retry button
     * only repeats the local provider query.
     */
    @Override
    public void onClick(View view) {
        if (view == mMenuMoreover) {
            mQuickAction.show(view);
        } else if (view == mNoDataView) {
            requestUpdateDataToServer();
        } else if (view == mRetryLoadingDataView) {
            new LoadNotificationsTask().execute();
        } else if (view == mHeadBarLogoView) {
            closeActivity();
        } else if (view == mCloseHelpView) {
            Utils.hideAndAnimateView(this, mHelpContainerView);
        }
    }

    /**
     * The order matters: mPreferences and queryFilter have to be set before setupWidgets and the
     * first LoadNotificationsTask read them, and createQuickAction must run before the menu can be
     * opened.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppConfigUtils.getGalleryNotificationListLayout(this));

        // setStatusBarColor exists only from Lollipop on, and the system draws the status bar
        // colour only when FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            int mainColor = Color.parseColor(AppConfigUtils.getConfiguration(getApplicationContext()).mainColorHEX);
            float[] hsv = new float[3];
            Color.colorToHSV(mainColor, hsv);
            // Cuts the HSV value (brightness) to 80 % while hue and saturation stay the same; a
            // main colour with value 1.0 gives a status bar colour with value 0.8.
            hsv[2] *= 0.8f;
            int mainColorDarkest = Color.HSVToColor(hsv);

            window.setStatusBarColor(mainColorDarkest);
        }

        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        //Obtenemos el filtro de la query
        queryFilter = (NotificationFilter) getIntent().getSerializableExtra("com.bridario.puublix2.extra.notification_filter");

        // The position is restored only when the activity is being recreated; on a fresh start it
        // keeps its default of 0.
        if (savedInstanceState != null) {
            mCurPosition = savedInstanceState.getInt(EXTRA_CUR_POSITION);
        }

        // inicializo los componentes
        setupWidgets();

        // Creo el quickaction
        createQuickAction();

        new LoadNotificationsTask().execute();
    }

    /**
     * Lazily creates one ProgressDialog that cannot be cancelled and has no fixed progress, then
     * sets its message for the id asked for. Any other id returns null, so no dialog is shown for
     * it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case SYNC_PROGRESSBAR_DIALOG:
            case DELETE_PROGRESSBAR_DIALOG:
                if (mProgressDialogView == null) {
                    mProgressDialogView = new ProgressDialog(this);
                    mProgressDialogView.setCancelable(false);
                    mProgressDialogView.setIndeterminate(true);
                }
                if (id == SYNC_PROGRESSBAR_DIALOG) {
                    mProgressDialogView.setMessage(getResources().getString(R.string.synchronizing));
                } else if (id == DELETE_PROGRESSBAR_DIALOG) {
                    mProgressDialogView.setMessage(getResources().getString(R.string.deleting));
                }
                return mProgressDialogView;

        }
        return null;
    }

    /**
     * The hardware menu key opens the same quick action as the menu button, anchored to that
     * button, and the event is still passed on to the superclass.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            mQuickAction.show(mMenuMoreover);
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Unregisters both receivers that onResume registered; the calls must stay paired with
     * onResume, because unregistering a receiver that is not registered throws.
     */
    @Override
    protected void onPause() {
        super.onPause();

        unregisterReceiver(mContentUpdateReceiver);
        unregisterReceiver(mContentSyncReceiver);
    }

    /**
     * Registers one receiver for the three push actions and a second one for the sync result
     * action, each with its own filter.
     */
    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.bridario.puublix2.action.remote_add_notification");
        filter.addAction("com.bridario.puublix2.action.remote_update_notification");
        filter.addAction("com.bridario.puublix2.action.remote_delete_notification");
        registerReceiver(mContentUpdateReceiver, filter);

        filter = new IntentFilter("com.bridario.puublix2.action.ACTION_SYNC_RESULT");
        registerReceiver(mContentSyncReceiver, filter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(EXTRA_CUR_POSITION, mCurPosition);
    }

    @Override
    protected void onStart() {
        super.onStart();

        String ralnevanDeviceID = mPreferences.getString("ralnevan", "");
        // Ralnevan is started only when a device id has been stored under the "ralnevan" key.
        if (!ralnevanDeviceID.equals("")) {
            RalnevanSDK.start(getApplicationContext(), AppConfigUtils.getConfiguration(this).ralnevanKey, "YOUR_GCM_SENDER_ID");
        }
    }

    /**
     * Shows a short toast at the bottom of the screen.
     */
    public void showToast(int resId) {
        showToast(resId, Gravity.BOTTOM);
    }

    /**
     * Shows a short toast for the string resource at the given gravity, with no offset.
     */
    public void showToast(int resId, int gravity) {
        Toast toast = Toast.makeText(NotificationsGalleryListActivity.this, resId, Toast.LENGTH_SHORT);
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }

    /**
     * Loads the notifications that match queryFilter from the provider off the UI thread and
     * rebuilds the card stack with them. It is an inner class, so it reads queryFilter and writes
     * mNotificationsList and the views of the activity that started it.
     */
    class LoadNotificationsTask extends AsyncTask<Void, Void, Integer> {

        /**
         * A list owned by this task run; it becomes mNotificationsList only in onPostExecute, on
         * the UI thread.
         */
        private final List<Notification> mTaskList = new ArrayList<Notification>();

        /**
         * Returns one of the LOAD_TASK_ codes: FILTER_DESTROYED when there is no filter,
         * INTERNAL_ERROR when the query or reading a row throws, FOUND when the cursor had rows,
         * and NO_NOTIFICATIONS otherwise, including when the cursor is null.
         */
        @Override
        protected Integer doInBackground(Void... params) {
            int result = LOAD_TASK_NO_NOTIFICATIONS;

            final String[] from = new String[]{"_id", "version",
                    "id_category", "created_at",
                    "start_date", "end_date",
                    "cover_image", "title",
                    "description", "dateCalendar",
                    "is_new"};

            if (queryFilter == null) {
                return LOAD_TASK_FILTER_DESTROYED;
            }

            try {
                Cursor c = getContentResolver().query(NotificationsContract.Notifications.CONTENT_URI, from, queryFilter.getSelection(), queryFilter.getSelectionArgs(), queryFilter.getSortOrder());

                if (c != null) {
                    // The row count is read before iterating; once the cursor is closed it can no
                    // longer be asked.
                    boolean hasResults = (c.getCount() > 0);
                    while (c.moveToNext()) {

                        Notification notification = new Notification();
                        notification.set_id(c.getString(c.getColumnIndex(from[0])));
                        notification.setVersionCode(c.getInt(c.getColumnIndex(from[1])));
                        notification.setCategory(c.getInt(c.getColumnIndex(from[2])));
                        notification.setCreationDate(c.getLong(c.getColumnIndex(from[3])));
                        notification.setStartDate(c.getLong(c.getColumnIndex(from[4])));
                        notification.setEndDate(c.getLong(c.getColumnIndex(from[5])));
                        notification.setCoverImage(c.getString(c.getColumnIndex(from[6])));
                        notification.setTitle(c.getString(c.getColumnIndex(from[7])));
                        notification.setDescription(c.getString(c.getColumnIndex(from[8])));
                        notification.setDateCalendar(c.getString(c.getColumnIndex(from[9])));
                        // The is_new column is stored as an integer; any value above zero counts
                        // as new.
                        notification.isNew(c.getInt(c.getColumnIndex(from[10])) > 0);
                        mTaskList.add(notification);
                    }
                    c.close();

                    // Sorts by the version code as text, comparing character by character, so
                    // version 12 comes before version 9; this replaces the sort order given by the
                    // filter.
                    Collections.sort(mTaskList, new Comparator() {
                        public int compare(Object o1, Object o2) {
                            Notification p1 = (Notification) o1;
                            Notification p2 = (Notification) o2;
                            return String.valueOf(p1.getVersionCode()).compareToIgnoreCase(String.valueOf(p2.getVersionCode()));
                        }
                    });

                    if (hasResults) {
                        result = LOAD_TASK_FOUND_NOTIFICATIONS;
                    }
                }

            } catch (Exception e) {
                // Any exception, including a missing column, is logged and reported as an internal
                // error, so the retry control is shown instead of a crash.
                Debug.LogError(e);
                result = LOAD_TASK_INTERNAL_ERROR;
            }

            return result;
        }

        /**
         * Runs on the UI thread. It hides the spinner, publishes the task's list, and then
         * finishes the activity, shows the error panel, shows an empty stack or fills the stack,
         * depending on the result code.
         */
        @Override
        protected void onPostExecute(Integer result) {
            mLoadingProgressbarView.setVisibility(View.INVISIBLE);
            mNotificationsList = mTaskList;
            // With no filter there is nothing to query, so the activity closes without touching
            // any other view.
            if (result == LOAD_TASK_FILTER_DESTROYED) {
                finish();
                return;
            }
            Animation fadeIn;
            switch (result) {
                // Returns early, so the footer counts are not updated and the no-data view gives
                // way to the error panel with its retry button.
                case LOAD_TASK_INTERNAL_ERROR:
                    mNoDataView.setVisibility(View.GONE);
                    mContainerErrorControl.setVisibility(View.VISIBLE);
                    return;
                // An empty adapter is still attached so that cards from an earlier load are
                // removed from the stack.
                case LOAD_TASK_NO_NOTIFICATIONS:
                    adapter = new SimpleCardStackAdapter(mContext);
                    mCardContainer.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    mNoDataView.setVisibility(View.VISIBLE);
                    break;
                // Each notification becomes one card holding its id, its title, the URL of its
                // newest image and a fixed drawable, added in the sorted order.
                case LOAD_TASK_FOUND_NOTIFICATIONS:
                    if (mNoDataView.getVisibility() == View.VISIBLE) {
                        mNoDataView.setVisibility(View.GONE);
                    }
                    if (mContainerErrorControl.getVisibility() == View.VISIBLE) {
                        mContainerErrorControl.setVisibility(View.GONE);
                    }
                    fadeIn = AnimationUtils.loadAnimation(NotificationsGalleryListActivity.this, android.R.anim.fade_in);
                    adapter = new SimpleCardStackAdapter(mContext);

                    for (int i = 0; i<mNotificationsList.size(); i++) {
                        adapter.add(new CardModel(mNotificationsList.get(i).get_id(), mNotificationsList.get(i).getTitle(),
                                getFirstImageURL(mNotificationsList.get(i).get_id()),
                                mContext.getResources().getDrawable(R.drawable.actionbar_back)));
                    }
                    mCardContainer.setAdapter(adapter);
                    break;
            }

            updateFooterLeyend();
        }

        /**
         * Shows the spinner and hides any earlier error panel before the query starts.
         */
        @Override
        protected void onPreExecute() {
            mLoadingProgressbarView.setVisibility(View.VISIBLE);
            if (mContainerErrorControl.getVisibility() == View.VISIBLE) {
                mContainerErrorControl.setVisibility(View.GONE);
            }
            // This runs on the UI thread before doInBackground fills this task's list. Clearing the list
            // here stops a reload from appending to the previous results.
            if (mNotificationsList == null) {
                mNotificationsList = new ArrayList<Notification>();
            } else {
                mNotificationsList.clear();
            }
        }
    }

    /**
     * Reloads the list for every broadcast it gets, then shows a toast that depends on the action:
     * added, updated or deleted.
     */
    public class ContentUpdateReceiver extends BroadcastReceiver {

        public ContentUpdateReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The reload starts before the action is checked, so it runs even for an action that
            // has no matching toast.
            new LoadNotificationsTask().execute();
            if (intent.getAction().equals(
                    "com.bridario.puublix2.action.remote_add_notification")) {
                showToast(R.string.notify_added_notifications);
            } else if (intent
                    .getAction()
                    .equals("com.bridario.puublix2.action.remote_update_notification")) {
                showToast(R.string.notify_updated_notifications);
            } else if (intent
                    .getAction()
                    .equals("com.bridario.puublix2.action.remote_delete_notification")) {
                showToast(R.string.notify_deleted_notifications);
            }
        }
    }

    /**
     * Receives the sync result broadcast and hands it to onActivityResult with request code 1 and
     * RESULT_OK, so the sync result is handled by that one method.
     */
    public class ContentSyncReceiver extends BroadcastReceiver {

        public ContentSyncReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent data) {
            onActivityResult(1, Activity.RESULT_OK, data);
        }
    }
}
