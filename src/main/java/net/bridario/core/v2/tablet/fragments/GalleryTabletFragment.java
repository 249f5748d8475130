/*
 * Shows a tablet gallery of notification images. A background task reads the notifications that
 * match the filter passed in the arguments from the notifications provider. The UI thread then
 * queries each notification's images and lays them out as a title header plus rows of four
 * thumbnails, and each thumbnail opens a full-screen image viewer. mNotificationsList is the state
 * shared between the loader task, the gallery builder and the footer count. A refresh starts
 * ContentSyncService and spins a refresh icon; the sync-result broadcast, received while resumed,
 * goes through onActivityResult, which stops the spin and reloads on new notifications, while
 * remote add, update or delete broadcasts also clear and reload the gallery.
 */
package net.bridario.core.v2.tablet.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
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
import net.bridario.core.v1.commons.ui.ImageGalleryActivity;
import net.bridario.core.v1.commons.util.Debug;
import net.bridario.core.v1.commons.util.SharedPreferencesCompat;
import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.tablet.MainActivityTablet;
import net.bridario.core.v2.tablet.util.ConstsTablet;
import net.bridario.core.v2.tablet.util.UtilTablet;
import net.bridario.core.v2.ui.shop.DrawerArrowDrawable;
import net.bridario.demoja5291id4767.R;

import unnamed.AppConfigUtils;

/**
 * Acts as the click listener for the menu, no-data, retry and logo views wired in setupWidgets;
 * onClick tells them apart by comparing the view reference.
 */
public class GalleryTabletFragment extends Fragment implements View.OnClickListener {

    private ImageView imageView;
    /**
     * Holds the loaded notifications in display order. onPreExecute empties it, onPostExecute
     * replaces it with the task's own list, and fillGalleryFromListNotifications and
     * updateFooterLeyend read it by index.
     */
    private List<Notification> mNotificationsList;
    /**
     * Process-wide image loader singleton, so every instance of this fragment shares it and its
     * memory cache.
     */
    protected com.nostra13.universalimageloader.core.ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Display settings built in onCreateView and passed to every displayImage call made while
     * building the gallery.
     */
    DisplayImageOptions options;
    // Quick action
    private QuickAction mQuickAction;
    /**
     * Action id of the only quick-action item that createQuickAction adds; the click listener set
     * in the constructor reacts to no other id.
     */
    private static final int QA_ID_REFRESH = 1;
    private static final int QA_ID_SEARCH = 2;
    private static final int QA_ID_ORGANIZE = 3;
    /**
     * Selection, arguments and sort order for the provider query, read from the fragment arguments
     * in onCreateView; when it is null, the load task reports LOAD_TASK_FILTER_DESTROYED.
     */
    private NotificationFilter queryFilter;
    /**
     * Result codes returned by LoadNotificationsTask.doInBackground and matched in onPostExecute;
     * the two negative values are failures.
     */
    private final int LOAD_TASK_FILTER_DESTROYED = -2;
    private final int LOAD_TASK_INTERNAL_ERROR = -1;
    private final int LOAD_TASK_NO_NOTIFICATIONS = 0;
    private final int LOAD_TASK_FOUND_NOTIFICATIONS = 1;
    private final int SYNC_PROGRESSBAR_DIALOG = 1;

    private final int DELETE_PROGRESSBAR_DIALOG = 2;

    //AVISOS DE IMAGENES

    private ArrayList<String> imgGalleryPaths;

    private LinearLayout galleryContainer;

    /**
     * Bundle key under which mCurPosition is saved in onSaveInstanceState and read back in
     * onCreateView.
     */
    private final String EXTRA_CUR_POSITION = "listview_cur_position";

    private View mLoadingProgressbarView;
    private View mNoDataView;
    private View mRetryLoadingDataView;
    private View mContainerErrorControl;
    private TextView mRefreshView;
    private TextView  mTitleTextView;

    private View mHeadBarLogoView;
    private View mMenuMoreover;
    private ViewGroup mLayoutRootNode;

    private Animation mRotationRefresh;

    private int mCurPosition;

    private ProgressDialog mProgressDialogView;

    private SharedPreferences mPreferences;

    /**
     * Both receivers are created once per fragment instance, registered in onResume and
     * unregistered in onPause, so broadcasts are handled only while the fragment is resumed.
     */
    private ContentUpdateReceiver mContentUpdateReceiver = new ContentUpdateReceiver();
    private ContentSyncReceiver mContentSyncReceiver = new ContentSyncReceiver();

    private Handler mHandler = new Handler();

    private boolean isSearchBarOpen = false;
    private boolean isEditBarOpen = false;
    private boolean isAdvertiseBarOpen = true;

    private int offset = 0;
    //CODIGO PARA LOS TABLETS
    private RelativeLayout mHeadBar;
    /**
     * Drawable shown in imageView in portrait only; setHeadBar creates it and the drawer listener
     * feeds it the slide offset and the flip state.
     */
    private DrawerArrowDrawable drawerArrowDrawable;
    private Context mContext;
    private ArrayList<String> mListaImagenesNotificacionGallery;

    /**
     * The quick-action listener is assigned here so that it is already set when onCreateView calls
     * createQuickAction, which attaches it. Tapping the refresh item starts a sync through
     * requestUpdateDataToServer.
     */
    public GalleryTabletFragment() {

        mContext = getActivity();
        mListaImagenesNotificacionGallery = new ArrayList<String>();

        quickActionOnItemClickListener = new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction quickAction, int pos, int actionId) {
                if (actionId == QA_ID_REFRESH) {

                    requestUpdateDataToServer();

                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout id comes from the app configuration, and setupWidgets expects that layout to
        // contain every id it looks up, including headBar, galleryContainer and drawer_indicator.
        View v = inflater.inflate(AppConfigUtils.getGalleryNotificationListLayout(getActivity()), container, false);

        // Initialises the shared loader with a default configuration before any displayImage call
        // made by the gallery.
        imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));

        // Images are cached in memory only, never on disk, and decoded as RGB_565, which uses two
        // bytes per pixel instead of four. A null or empty URL shows the launcher icon and a
        // failed load shows default_img.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_launcher_app)
                .showImageOnFail(R.drawable.default_img)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new SimpleBitmapDisplayer())
                .build();

        mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // The arguments must be present, because this line, setupWidgets and onResume all read
        // them without a null check. A missing filter entry leaves queryFilter null, and the load
        // task handles that case.
        queryFilter = (NotificationFilter)getArguments().getSerializable("com.bridario.puublix2.extra.notification_filter");

        // On recreation the saved position is restored before the widgets are set up.
        if (savedInstanceState != null) {
            mCurPosition = savedInstanceState.getInt(EXTRA_CUR_POSITION);
        }

        // setupWidgets must run before onActivityCreated starts the load, since the task's
        // onPreExecute uses mLoadingProgressbarView and mContainerErrorControl, which are found
        // here.
        setupWidgets(v);

        createQuickAction();

        return v;
    }

    //Se llama al cargador para que se llamen a las imagenes
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Clearing first keeps a reload from appending a second copy of each notification's
        // header, rows and separator, because the gallery builder only ever adds views.
        galleryContainer.removeAllViews();

        // Loading starts only once the host activity exists, because the task queries the provider
        // through getActivity().
        new LoadNotificationsTask().execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 with RESULT_OK is also what ContentSyncReceiver passes, so this branch
        // handles the broadcast sync result as well as any activity result with those values.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // Whatever the sync outcome, the spinning refresh icon started by
            // requestUpdateDataToServer is stopped and hidden, and the menu button comes back.
            mRotationRefresh.cancel();
            mRefreshView.clearAnimation();
            mRefreshView.setVisibility(View.GONE);
            mMenuMoreover.setVisibility(View.VISIBLE);

            // The intent must carry an action, and only the sync-result action is handled. A
            // missing extras bundle, or a result other than the three listed, leaves only the icon
            // reset above.
            if (data.getAction().equals("com.bridario.puublix2.action.ACTION_SYNC_RESULT")) {
                Bundle extras = data.getExtras();

                if (extras != null) {
                    ContentSyncService.SyncResult result = (ContentSyncService.SyncResult) extras.getSerializable("com.bridario.puublix2.extra.sync_service_result");

                    if (result == ContentSyncService.SyncResult.NEW_NOTIFICATIONS) {
                        // The count both selects the plural form for the current locale and fills
                        // in the number; the list is cleared and reloaded before the toast
                        // appears.
                        int numNotifications = extras.getInt("com.bridario.puublix2.extra.num_notifications");
                        String message = getResources().getQuantityString(R.plurals.notifications_available,numNotifications,numNotifications);

                        galleryContainer.removeAllViews();


                        new LoadNotificationsTask().execute();

                        Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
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

    @Override
    public void onPause() {
        super.onPause();

        // Unregisters the pair registered in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException, so these two callbacks must stay paired.
        getActivity().unregisterReceiver(mContentUpdateReceiver);
        getActivity().unregisterReceiver(mContentSyncReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The three remote-change actions go to ContentUpdateReceiver, and the single sync-result
        // action goes to ContentSyncReceiver.
        IntentFilter contentUpdateFilter = new IntentFilter();
        contentUpdateFilter.addAction("com.bridario.puublix2.action.remote_add_notification");
        contentUpdateFilter.addAction("com.bridario.puublix2.action.remote_update_notification");
        contentUpdateFilter.addAction("com.bridario.puublix2.action.remote_delete_notification");
        getActivity().registerReceiver(mContentUpdateReceiver, contentUpdateFilter);

        IntentFilter contentSyncFilter = new IntentFilter("com.bridario.puublix2.action.ACTION_SYNC_RESULT");
        getActivity().registerReceiver(mContentSyncReceiver, contentSyncFilter);

        // Stores this fragment's id argument in a static field shared with other classes and sets
        // the host title. The host activity must be a MainActivityTablet, or the cast throws
        // ClassCastException.
        ConstsTablet.ID_LAST_FRAGMENT = this.getArguments().getString("id_fragment");
        ((MainActivityTablet)getActivity()).setTitleScreen(this.getArguments().getString("Categoria"));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(EXTRA_CUR_POSITION, mCurPosition);
    }

    @Override
    public void onStart() {
        super.onStart();
        // RalnevanSDK is started only when a non-empty value is stored under "ralnevan". A missing key
        // reads as the default and skips the start.
        if(!mPreferences.getString("ralnevan","").equals("")){
            RalnevanSDK.start(getActivity(), AppConfigUtils.getConfiguration(getActivity()).ralnevanKey,"YOUR_GCM_SENDER_ID");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {

            // Looks the fragment up by its own tag and commits its removal through the activity's
            // fragment manager. Any exception thrown while doing so is caught and dropped, so view
            // destruction always completes.
            Fragment newFragment = getFragmentManager().findFragmentByTag(getTag());

            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.remove(newFragment);
            ft.commit();
        }catch(Exception ex){

        }
    }


    /**
     * Reads the notifications matching queryFilter off the UI thread into its own list, which
     * becomes mNotificationsList on the UI thread, then shows the gallery or the no-data or error
     * views. onPostExecute touches views only while the fragment is still added.
     */
    private class LoadNotificationsTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Filled only on the background thread and handed over in onPostExecute on the UI thread,
         * so the shared mNotificationsList is not written from two threads at once.
         */
        private final List<Notification> mLoaded = new ArrayList<Notification>();

        @Override
        protected Integer doInBackground(Void... args) {
            // Starts as no notifications. A cursor with at least one row raises it to found, a
            // null filter gives filter-destroyed, and any exception gives internal error, in which
            // case rows already read stay in mLoaded.
            Integer result = LOAD_TASK_NO_NOTIFICATIONS;

            String[] queryColumns = new String[] {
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

            if (queryFilter == null) {
                result = LOAD_TASK_FILTER_DESTROYED;
            } else {
                try {
                    Cursor c = getActivity().getContentResolver().query(NotificationsContract.Notifications.CONTENT_URI,
                            queryColumns,
                            queryFilter.getSelection(),
                            queryFilter.getSelectionArgs(),
                            queryFilter.getSortOrder());

                    if (c != null) {
                        if (c.getCount() > 0) {
                            result = LOAD_TASK_FOUND_NOTIFICATIONS;
                        }

                        Notification notification;

                        // Each cursor row becomes one Notification; is_new is stored as an
                        // integer, and any value above 0 counts as new.
                        while (c.moveToNext()) {
                            notification = new Notification();
                            notification.set_id(c.getString(c.getColumnIndex("_id")));
                            notification.setVersionCode(c.getInt(c.getColumnIndex("version")));
                            notification.setCategory(c.getInt(c.getColumnIndex("id_category")));
                            notification.setCreationDate(c.getLong(c.getColumnIndex("created_at")));
                            notification.setStartDate(c.getLong(c.getColumnIndex("start_date")));
                            notification.setEndDate(c.getLong(c.getColumnIndex("end_date")));
                            notification.setCoverImage(c.getString(c.getColumnIndex("cover_image")));
                            notification.setTitle(c.getString(c.getColumnIndex("title")));
                            notification.setDescription(c.getString(c.getColumnIndex("description")));
                            notification.setDateCalendar(c.getString(c.getColumnIndex("dateCalendar")));
                            notification.isNew(c.getInt(c.getColumnIndex("is_new")) > 0);
                            mLoaded.add(notification);
                        }

                        c.close();
                        c = null;

                        // Re-sorts by version code compared as text rather than as numbers, which
                        // replaces the filter's sort order; for example, versions 9, 10 and 2 end
                        // up in the order 10, 2, 9.
                        Collections.sort(mLoaded, new Comparator<Notification>() {
                            public int compare(Notification p1,
                                               Notification p2) {
                                String code1 = String.valueOf(p1.getVersionCode());
                                String code2 = String.valueOf(p2.getVersionCode());
                                return code1.compareToIgnoreCase(code2);
                            }
                        });
                    }
                } catch (Exception e) {
                    result = LOAD_TASK_INTERNAL_ERROR;
                    Debug.LogError(e);
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Assigns the list even when the fragment is no longer added, so mNotificationsList
            // always holds the result of the latest finished load.
            mNotificationsList = mLoaded;

            //Chequeo el isAdded, si se ha apesado puede saltar un error
            if(isAdded()) {

                // The isAdded guard keeps view and resource calls off a detached fragment. A
                // destroyed filter hides the spinner and returns without updating the footer.
                mLoadingProgressbarView.setVisibility(View.INVISIBLE);

                if (result == LOAD_TASK_FILTER_DESTROYED) {
                    return;
                } else if (result == LOAD_TASK_INTERNAL_ERROR) {

                    // On error the no-data text is hidden and the error container with the retry
                    // button is shown.
                    mNoDataView.setVisibility(View.GONE);
                    mContainerErrorControl.setVisibility(View.VISIBLE);

                } else if (result == LOAD_TASK_NO_NOTIFICATIONS) {
                    mNoDataView.setVisibility(View.VISIBLE);
                } else if (result == LOAD_TASK_FOUND_NOTIFICATIONS) {
                    // When notifications are found, both the no-data and error views are hidden
                    // before the gallery is built from mNotificationsList, which now holds this
                    // task's list.
                    if (mNoDataView.getVisibility() == View.VISIBLE) {
                        mNoDataView.setVisibility(View.GONE);
                    }

                    if (mContainerErrorControl.getVisibility() == View.VISIBLE) {
                        mContainerErrorControl.setVisibility(View.GONE);
                    }

                    Animation fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);

                    fillGalleryFromListNotifications();


                }

                // Runs for error, empty and found results. With an empty list it shows the no-data
                // view, so an error with no rows read ends with both the error and no-data views
                // visible.
                updateFooterLeyend();
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground. It shows the spinner, hides a previous
            // error and empties the list, so the footer and gallery never see the old rows once a
            // reload has started.
            mLoadingProgressbarView.setVisibility(View.VISIBLE);

            if (mContainerErrorControl.getVisibility() == View.VISIBLE) {
                mContainerErrorControl.setVisibility(View.GONE);
            }

            if (mNotificationsList == null) {
                mNotificationsList = new ArrayList<Notification>();
            } else {
                mNotificationsList.clear();
            }
        }
    }


    private void setupWidgets(View rootView) {
        mHeadBar = (RelativeLayout) rootView.findViewById(R.id.headBar);
        // Colors come from hex strings in the app configuration; Color.parseColor throws
        // IllegalArgumentException on a malformed value, which would make onCreateView fail.
        mHeadBar.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));
        // The class field offset is never changed from 0, so this looks up R.id.linearParent
        // itself; the drawer listener's offset is a separate field.
        mLayoutRootNode = (ViewGroup) rootView.findViewById(R.id.linearParent + offset);

        mTitleTextView = (TextView) rootView.findViewById(R.id.titleScreen);
        mTitleTextView.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));
       mTitleTextView.setTypeface(AppConfigUtils.getRobotoBoldFont(getActivity()));

        mLoadingProgressbarView = rootView.findViewById(R.id.loadingProgressbar);
        mNoDataView = rootView.findViewById(R.id.txtNoData);
        mRetryLoadingDataView = rootView.findViewById(R.id.btnRetryLoadingData);
        mContainerErrorControl = rootView.findViewById(R.id.containerErrorControl);
        mHeadBarLogoView = rootView.findViewById(R.id.logoEmpresa);
        mMenuMoreover = rootView.findViewById(R.id.qa_menu);

        // The menu view is treated as a TextView and styled only when the configured list type is
        // not 3; otherwise it is used as a plain View.
        if(AppConfigUtils.getConfiguration(getActivity()).tipoListaNotificaciones != 3) {
            ((TextView)mMenuMoreover).setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));
            ((TextView)mMenuMoreover).setTypeface(AppConfigUtils.getToolsFont(getActivity()));
        }
        mRefreshView = (TextView) rootView.findViewById(R.id.btnRefresh);
        mRefreshView.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));
        mRefreshView.setTypeface(AppConfigUtils.getToolsFont(getActivity()));

        mMenuMoreover.setOnClickListener(this);
        mNoDataView.setOnClickListener(this);
        mRetryLoadingDataView.setOnClickListener(this);
        mHeadBarLogoView.setOnClickListener(this);

        // Loaded once and reused for every refresh spin; onActivityResult cancels it.
        mRotationRefresh = AnimationUtils.loadAnimation(getActivity(),R.anim.rotation_refresh);

        // Marks the first run as done the first time the widgets are set up; nothing else in this
        // class reads the flag.
        if (mPreferences.getBoolean("notification_list_first_run", true)) {
            SharedPreferences.Editor prefEditor = mPreferences.edit();
            prefEditor.putBoolean("notification_list_first_run", false);
            SharedPreferencesCompat.apply(prefEditor);
        }


        int color = Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX);
        ColorDrawable colorDrawableHandle = new ColorDrawable(color);

        mMenuMoreover.setVisibility(View.VISIBLE);

       mTitleTextView.setText(this.getArguments().getString("Categoria"));

        // In landscape the title is hidden, while onResume still passes the same category text to
        // the host activity's title.
        if(UtilTablet.getOrientacionPantalla(getActivity()) == Configuration.ORIENTATION_LANDSCAPE){
            mTitleTextView.setVisibility(View.GONE);
        }

        // galleryContainer receives the headers, image rows and separators built by the gallery
        // methods.
        galleryContainer = (LinearLayout) rootView.findViewById(R.id.galleryContainer);
        imageView = (ImageView) rootView.findViewById(R.id.drawer_indicator);

        // setHeadBar wires the drawer toggle, which in portrait needs the host activity's drawer.
        if(isAdded()) {
            setHeadBar();
        }
    }

    @Override
    public void onClick(View v) {
        // The menu opens the refresh quick action, and tapping the empty-state text requests a
        // sync. Retry reloads from the local provider without contacting the server.
        if (v == mMenuMoreover) {
            mQuickAction.show(v);
        } else if (v == mNoDataView) {
            requestUpdateDataToServer();
        } else if (v == mRetryLoadingDataView) {
            galleryContainer.removeAllViews();
            new LoadNotificationsTask().execute();
        } else if (v == mHeadBarLogoView) {
        }
    }


    /**
     * Shows a short toast at the default position; the two-argument form also sets the gravity,
     * with zero offsets.
     */
    public void showToast(int resid) {
        Toast toast = Toast.makeText(getActivity(), resid, Toast.LENGTH_SHORT);
        toast.show();
    }

    public void showToast(int resid, int gravity) {
        Toast toast = Toast.makeText(getActivity(), resid, Toast.LENGTH_SHORT);
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }


    private void requestUpdateDataToServer() {
        // Without a network the request stops with a toast, and the menu and refresh views are
        // left unchanged.
        if (!Utils.networkAvailable(getActivity())) {
            showToast(R.string.error_network_not_available);
            return;
        }

        // Starts the sync service with the activity-request flag; its result later arrives as the
        // sync-result broadcast that ContentSyncReceiver handles.
        Intent i = new Intent(getActivity(), ContentSyncService.class);
        i.putExtra("intent.extra.activity_request", true);

        getActivity().startService(i);

        // Swaps the menu button for the spinning refresh icon until onActivityResult puts it back.
        mMenuMoreover.setVisibility(View.GONE);
        mRefreshView.setVisibility(View.VISIBLE);
        mRefreshView.startAnimation(mRotationRefresh);
    }

    /**
     * Reacts to the three remote-change actions registered in onResume. Any of them clears and
     * reloads the whole gallery, then a toast names the kind of change.
     */
    public class ContentUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            galleryContainer.removeAllViews();
            new LoadNotificationsTask().execute();

            if (intent.getAction().equals("com.bridario.puublix2.action.remote_add_notification")) {
                showToast(R.string.notify_added_notifications);
            } else if (intent.getAction().equals("com.bridario.puublix2.action.remote_update_notification")) {
                showToast(R.string.notify_updated_notifications);
            } else if (intent.getAction().equals("com.bridario.puublix2.action.remote_delete_notification")) {
                showToast(R.string.notify_deleted_notifications);
            }
        }
    }

    /**
     * Shows or hides a view with a slide or a fade. When showing, the view is made visible first
     * so the animation can be seen; when hiding, it becomes GONE only in onAnimationEnd, so it
     * stays on screen while it slides or fades out.
     */
    private void changeViewVisibleState(final View view, boolean visible, boolean useFade) {
        Animation anim = null;

        if (visible) {
            view.setVisibility(View.VISIBLE);

            if (!useFade) {
                // Slides the view up from one view height below its place to its place.
                anim = new TranslateAnimation(0, 0, view.getHeight(), 0);
            } else {
                anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
            }
        } else {
            if (!useFade) {
                anim = new TranslateAnimation(0, 0, 0, view.getHeight());
            } else {
                anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
            }

            anim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(View.GONE);
                }

                public void onAnimationRepeat(Animation animation) {
                }
                public void onAnimationStart(Animation animation) {
                }
            });
        }

        // Without useFade, changes slide by the view's height over 500 ms with acceleration.
        // With useFade they fade with the fade animation's own duration. A view that has not been
        // laid out has height 0, so its slide does not move.
        if (!useFade) {
            anim.setDuration(500);
            anim.setInterpolator(new AccelerateInterpolator(1));
        }

        view.startAnimation(anim);
    }

    /**
     * Counts the loaded notifications and those flagged new; a null or empty list leaves both
     * counts at 0 and shows the no-data view.
     */
    private void updateFooterLeyend() {
        int numberNotifications = 0;
        int numberNewNotifications = 0;

        if (mNotificationsList != null) {
                numberNotifications = 0;
                numberNewNotifications = 0;

                for (int i = 0; i < mNotificationsList.size(); i++) {
                        numberNotifications += 1;

                        if (mNotificationsList.get(i).isNew()) {
                            numberNewNotifications += 1;
                        }
                }
        }

        if (numberNotifications == 0) {
            mNoDataView.setVisibility(View.VISIBLE);
        }

        // The plural strings are fetched only while the fragment is added, because getResources on
        // a detached fragment throws IllegalStateException.
        if(isAdded()) {
            String footerLeyendText = getResources().getQuantityString(R.plurals.totalNumberOfNotifications, numberNotifications, numberNotifications);

           if (numberNewNotifications > 0) {
               footerLeyendText += getResources().getQuantityString(R.plurals.numberOfNewNotifications, numberNewNotifications, numberNewNotifications);
           }
        }
    }

    /**
     * Uses the listener assigned in the constructor; the single refresh item is the only way the
     * menu button triggers a sync.
     */
    private void createQuickAction() {
        Resources res = getResources();

        ActionItem nextItem = new ActionItem(QA_ID_REFRESH, res.getString(R.string.qa_refresh), res.getDrawable(R.drawable.ic_menu_refresh_blanco));

        mQuickAction = new QuickAction(getActivity(), 1);
        mQuickAction.addActionItem(nextItem);

        mQuickAction.setOnActionItemClickListener(quickActionOnItemClickListener);
    }

    private QuickAction.OnActionItemClickListener quickActionOnItemClickListener;


    /**
     * Forwards the sync-result broadcast to onActivityResult as request 1 with RESULT_OK, so
     * broadcast and activity results share one handling path.
     */
    public class ContentSyncReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            onActivityResult(1, Activity.RESULT_OK, intent);
        }
    }



    //SETEO DE LISTADO DE IMAGENES EN EL GALLERY
    private void fillGalleryFromListNotifications(){

        imgGalleryPaths = new ArrayList<String>();

        String[] queryColumns = {"image_url"};

        // Runs on the UI thread after the load and issues one provider query per notification,
        // newest image first by _id. A notification without images adds nothing, not even a
        // header.
        for(int i = 0; i < mNotificationsList.size(); i++){
            Cursor c = getActivity().getContentResolver().query(NotificationsContract.Images.CONTENT_URI,
                    queryColumns,
                    "id_notification = ?",
                    new String[]{mNotificationsList.get(i).get_id()},
                    "_id desc");

            if (c != null) {
                if (c.getCount() > 0) {

                    // j counts this notification's images and u is the index of the row being
                    // filled. urlImagesForEachRowFinal holds every image URL of this notification
                    // in display order, not only the current row's.
                    int j = 0;
                    int u = 0;

                    LinearLayout linear = null;

                    final ArrayList<String> urlImagesForEachRowFinal = new ArrayList<String>();

                    // The header is added before the rows, so it sits above them in the container.
                    addHeaderRowTitleToContainer(c,i);

                    while (c.moveToNext()) {
                        final ImageView imageView = new ImageView(getActivity());

                        setImageParams(imageView);

                        // Loads the image asynchronously into the new view with the shared
                        // options; the listeners do nothing.
                        imageLoader.displayImage(c.getString(c.getColumnIndex(queryColumns[0])),
                                imageView,
                                options,
                                new SimpleImageLoadingListener() {
                                    @Override
                                    public void onLoadingStarted(String imageUri, View view) {

                                    }

                                    @Override
                                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                                    }

                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    }
                                }, new ImageLoadingProgressListener() {
                                    @Override
                                    public void onProgressUpdate(String imageUri, View view, int current, int total) {
                                    }
                                });

                        // URLs are added in the same order as the image views, which keeps each
                        // view's pos aligned with its URL.
                        urlImagesForEachRowFinal.add(c.getString(c.getColumnIndex(queryColumns[0])));

                        //creacion de una linea cada n imagenes
                        linear = createdOneRowEachFourImages(linear,j);

                        //contador de filas
                        if(j % 4 == 0 && j != 0){
                            // u steps up exactly when j starts a new row, so u equals j / 4: j
                            // from 0 to 3 gives 0, and j = 4 gives 1.
                            u++;
                        }

                        linear.addView(imageView);

                        // Every image in the current row gets its click listener re-attached each
                        // time an image is added, with pos = u * 4 + l as its index in the URL
                        // list; for example, the second image of the third row gets 2 * 4 + 1 = 9.
                        // The list keeps growing until the loop ends, so a later tap passes all of
                        // the notification's URLs.
                        for(int l = 0; l < linear.getChildCount(); l ++){

                            final int pos = u * 4 + l;

                            ((ImageView)linear.getChildAt(l)).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Opens the full-screen viewer with this notification's URL
                                    // list and the tapped index, using custom open and close
                                    // transitions.
                                    Intent intent = new Intent(getActivity(), ImageGalleryActivity.class);
                                    intent.putStringArrayListExtra("com.bridario.puublix2.extra.images_paths", urlImagesForEachRowFinal);
                                    intent.putExtra("com.bridario.puublix2.extra.pos_image_selected",pos);

                                    getActivity().startActivity(intent);
                                    getActivity().overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
                                }
                            });
                        }

                        j++;
                    }

                    // A separator follows the last row of each notification that has images.
                    addFrontierGalleryShadow();

                }
                // The cursor is closed whether or not it had rows.
                c.close();
                c = null;
            }
        }
    }

    //AÑADE UNA LINEA SEPARADORA CADA VEZ QUE SE AÑADE UNA NOTIFICACION AL GALLERY
    private void addFrontierGalleryShadow(){

        // A separator 2 pixels high and as wide as galleryContainer's last measured width, with 20
        // pixels above and below.
        View newFrontier = new View(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(galleryContainer.getMeasuredWidth(),2);
        params.setMargins(0,20,0,20);
        newFrontier.setLayoutParams(params);
        newFrontier.setBackgroundResource(R.drawable.shh2);

        galleryContainer.addView(newFrontier);
    }
    
    /**
     * Inflates a new row, adds it to galleryContainer and returns it when i is a multiple of 4;
     * otherwise it returns the current row. i = 0, 4, 8 each begin a row, so a row holds at most
     * four images.
     */
    private LinearLayout createdOneRowEachFourImages(LinearLayout linear,int i){
        if(i % 4 == 0){
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.gallery_tablet_row_m1, null);
            galleryContainer.addView(view);

            return (LinearLayout)view;
        }

        return linear;
    }
    
    private void setImageParams(ImageView imageView){
        // The width is a quarter of the container's measured width minus 96, which equals four
        // images times 24 pixels of left and right margin. The height is that width / 10 * 8 in
        // integer steps; for example, a 1000-pixel container gives a width of 226 and a height of
        // 22 * 8 = 176.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((galleryContainer.getMeasuredWidth() - 96)/4, (galleryContainer.getMeasuredWidth() - 96) / 4 / 10 * 8);
        
        // CENTER_CROP fills the fixed box and crops the overflow while keeping the image's aspect
        // ratio.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        params.setMargins(12,15,12,15);
        imageView.setLayoutParams(params);
    }

    //añade el titulo y el contador de imagenes a cada notificacion
    private void addHeaderRowTitleToContainer(Cursor c, int r){

        // r indexes mNotificationsList and c is that notification's image cursor, so the text
        // shows its number of images, e.g. "3 fotos".
        String title = mNotificationsList.get(r).getTitle();
        String numberOfImages = c.getCount() + " fotos";

        // The header row is a left-aligned horizontal layout with 20-pixel vertical margins,
        // holding the bold title and the grey image count.
        LinearLayout linearHorizontal = new LinearLayout(getActivity());
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params2.gravity = Gravity.LEFT;
        linearHorizontal.setOrientation(LinearLayout.HORIZONTAL);
        params2.setMargins(0,20,0,20);
        linearHorizontal.setLayoutParams(params2);

        TextView titleNotification = new TextView(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(12,0,0,0);
        params.gravity = Gravity.CENTER;
        titleNotification.setLayoutParams(params);
        titleNotification.setText(title);

        titleNotification.setTextColor(getActivity().getResources().getColor(R.color.almost_black));
        titleNotification.setTypeface(AppConfigUtils.getRobotoBoldFont(getActivity()));
        titleNotification.setTextSize(18);
        

        TextView imageNumber = new TextView(getActivity());
        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params3.setMargins(12,0,0,0);
        params3.gravity = Gravity.CENTER;
        imageNumber.setLayoutParams(params3);
        imageNumber.setText(numberOfImages);
        imageNumber.setTextColor(getActivity().getResources().getColor(R.color.grisFullD));
        imageNumber.setTypeface(AppConfigUtils.getRobotoBoldFont(getActivity()));
        imageNumber.setTextSize(18);
        
        
        linearHorizontal.addView(titleNotification);
        linearHorizontal.addView(imageNumber);

        galleryContainer.addView(linearHorizontal);
    }


    /**
     * Wires the drawer toggle only while the fragment is added and attached. In portrait the image
     * view shows the drawable and toggles the drawer; in landscape it is hidden.
     */
    private void setHeadBar(){

        if(isAdded()){
            if((MainActivityTablet)getActivity() != null) {
                if (UtilTablet.getOrientacionPantalla(getActivity()) == Configuration.ORIENTATION_PORTRAIT) {
                    drawerArrowDrawable = new DrawerArrowDrawable(getActivity().getResources());
                    drawerArrowDrawable.setStrokeColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));

                    imageView.setImageDrawable(drawerArrowDrawable);
                    // The listener receives the drawer's slide offset, from 0 when closed to 1
                    // when fully open, and sets the flip flag near each end.
                    try {
                        ((MainActivityTablet) getActivity()).getDrawer().setDrawerListener(new DrawerLayout.SimpleDrawerListener() {

                            // offset and flipped belong to this listener and hide the fragment's
                            // own offset field.
                            private float offset;
                            private boolean flipped;

                            @Override
                            public void onDrawerSlide(View drawerView, float slideOffset) {

                                offset = slideOffset;

                                // Sometimes slideOffset ends up so close to but not quite 1 or 0.
                                if (slideOffset >= .995) {
                                    flipped = true;
                                    drawerArrowDrawable.setFlip(flipped);
                                } else if (slideOffset <= .005) {
                                    flipped = false;
                                    drawerArrowDrawable.setFlip(flipped);
                                }

                                // The flip flag changes only inside the two end bands, so between
                                // 0.005 and 0.995 it keeps the value from the end the drawer last
                                // reached. The raw offset goes to the drawable on every slide
                                // event.
                                drawerArrowDrawable.setParameter(offset);
                            }
                        });

                        // Tapping the icon closes the start drawer if any part of it is visible,
                        // and otherwise opens it.
                        imageView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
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
                    // In landscape the toggle icon is hidden.
                    imageView.setVisibility(View.GONE);
                }
            }

        }

    }

}
