/*
 * Shows the notifications held by a content provider that match the NotificationFilter passed in
 * the launching intent, in a list whose styling depends on the configured list type
 * (tipoListaNotificaciones). onResume asks ContentSyncService for a refresh and registers two
 * receivers; a sync-result broadcast is routed into onActivityResult, which stops the refresh
 * animation, toasts the outcome and reloads through LoadNotificationsTask. That task fills a
 * private list off the UI thread and copies it into mNotificationsList, the one list object that
 * both the row adapter and the search-suggestion adapter are built on. The quick-action menu and
 * header buttons open a search bar or an edit mode whose delete button runs
 * DeleteNotificationsTask, and all of these read and flip the shared isSearchBarOpen and
 * isEditBarOpen flags. Tapping a notification opens a gallery, loyalty or plain detail screen
 * chosen by its parent category's type.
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
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.ralnevan.sdk.api.RalnevanSDK;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.bridario.core.v1.commons.adapters.NotificationsTitleAdapter;
import net.bridario.core.v1.commons.components.ContentSyncService;
import net.bridario.core.v1.commons.components.ContentSyncService.SyncResult;
import net.bridario.core.v1.commons.components.provider.NotificationsContract;
import net.bridario.core.v1.commons.model.Notification;
import net.bridario.core.v1.commons.model.NotificationFilter;
import net.bridario.core.v1.commons.quickaction.ActionItem;
import net.bridario.core.v1.commons.quickaction.QuickAction;
import net.bridario.core.v1.commons.ui.ImageGalleryActivity;
import net.bridario.core.v1.commons.util.Debug;
import net.bridario.core.v1.commons.util.SharedPreferencesCompat;
import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.adapters.NotificationsAdapter;
import net.bridario.core.v2.model.Categoria;
import net.bridario.core.v2.util.FontUtils;
import net.bridario.core.v2.util.FontUtils.FontFace;
import net.bridario.demoja5291id4767.R;

import unnamed.ScrollSpeedListener;
import unnamed.AppConfigUtils;

/**
 * Muestra las listas de las notificaciones en forma de lista o featured 
 */
public class NotificationsListActivity extends Activity implements View.OnClickListener {
	/**
	 * Result codes returned by LoadNotificationsTask.doInBackground and switched on in
	 * onPostExecute; the -2 code, returned when the intent carried no filter, makes the activity
	 * finish.
	 */
	private final int LOAD_TASK_FILTER_DESTROYED = -2;
	private final int LOAD_TASK_INTERNAL_ERROR = -1;
	private final int LOAD_TASK_NO_NOTIFICATIONS = 0;
	private final int LOAD_TASK_FOUND_NOTIFICATIONS = 1;
	
	/**
	 * Dialog ids for showDialog/onCreateDialog; both ids share one ProgressDialog instance and
	 * differ only in the message set on it.
	 */
	private final int SYNC_PROGRESSBAR_DIALOG = 1;
	private final int DELETE_PROGRESSBAR_DIALOG = 2;
	
	//Quickaction properties
	private static final int QA_ID_REFRESH = 1;
	/**
	 * Action ids carried by the ActionItems built in createQuickAction and switched on in
	 * quickActionOnItemClickListener; the search id is only added when the list type is 3.
	 */
	private static final int QA_ID_SEARCH = 2;
	private static final int QA_ID_ORGANIZE = 3;
	
	//Extras
	private final String EXTRA_CUR_POSITION = "listview_cur_position";
	
	//Members
	private ProgressDialog mProgressDialogView;
	/**
	 * mNotificationsList is created by the first LoadNotificationsTask.onPreExecute and afterwards
	 * only cleared and refilled in place, so both adapters keep being handed the same list object;
	 * it stays null until the first load starts.
	 */
	private ListView mNotificationsListView;
	private NotificationsAdapter mNotificationsAdapter;
	private List<Notification> mNotificationsList;
	private QuickAction mQuickAction;
	
	//Widgets
	private RelativeLayout mHeadBar;
	private ImageView mImagenBackground;
	private ImageView mImagenLogo;
	private TextView mNoDataView;
	private TextView mTitleTextView;
	private TextView mHelpTextView;
	private TextView mFooterLeyendTextView;
	private View mHelpContainerView;
	private View mCloseHelpView;
	private View mDeleteView;
	private View mEditControlsView;
	private View mCancelEditView;
	private View mMenuMoreover;
	private View mHeadBarLogoView;
	private TextView mRefreshView;
	private Animation mRotationRefresh;
	private View mLoadingProgressbarView;
	private View mSearchContainerView;
	private ImageView mCancelSearchView;
	private TextView btnSearch;
	private AutoCompleteTextView mSearchTextBoxView;
	private View mContainerErrorControl;
	private View mRetryLoadingDataView;
	/**
	 * Created in onCreate before setupWidgets, handed to each NotificationsAdapter, and fed every
	 * scroll event by the wrapper listener installed in setupWidgets.
	 */
	private ScrollSpeedListener listener;
	private ViewGroup mLayoutRootNode;
	
	//Receivers
	private ContentUpdateReceiver mContentUpdateReceiver = new ContentUpdateReceiver();
	private ContentSyncReceiver mContentSyncReceiver = new ContentSyncReceiver();
	
	//Helpers
	private Handler mHandler = new Handler();
	private SharedPreferences mPreferences;
	
	/**
	 * Both bar flags are flipped with an assignment inside the changeViewVisibleState argument, so
	 * the flag and the animation requested always change in the same call.
	 */
	private boolean isSearchBarOpen = false;
	private boolean isEditBarOpen = false;
	private boolean isAdvertiseBarOpen = true;
	/**
	 * Added to R.id.layoutRootNode in setupWidgets; nothing shown changes it from 0, so the root
	 * node id is looked up unchanged.
	 */
	private int offset = 0;
	private Boolean isLoyalty = false;
	private Boolean has_comments = false;
	private Boolean isGallery = false;
	private Context mContext = this;
	protected static final long TIME_BETWEEN_BANNERS = 6000;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	/**
	 * Category id from the launching intent, defaulting to 0; the value 99 swaps the empty-list
	 * text in setupWidgets.
	 */
	private int catId;
	/**
	 * First visible row recorded whenever scrolling goes idle; saved in onSaveInstanceState,
	 * restored in onCreate, and reapplied with setSelection after each successful load or delete.
	 */
	private int mCurPosition;
	/**
	 * Selection and arguments for the notifications query; when the intent carries none, the load
	 * task reports LOAD_TASK_FILTER_DESTROYED and the activity finishes.
	 */
	private NotificationFilter queryFilter;
	/**
	 * Set when the search bar is opened from btnSearch and cleared by the cancel-search click.
	 */
	private boolean hasSearch = false;
	
	private NotificationsTitleAdapter mNotificationsTitleAdapter;
	/**
	 * Screen title from the "Categoria" extra; when it equals the unread_notifications string, the
	 * load task applies the protected-category check to each row.
	 */
	private String currentCategory;


	//Callbacks
	private AdapterView.OnItemClickListener titleSuggestionsClickListener = new AdapterView.OnItemClickListener() {

		// Handles a pick from the search box's suggestion dropdown; it resolves the notification's
		// category to its configured Categoria and opens a gallery, loyalty detail or plain detail
		// screen, then hides the keyboard.
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Notification notification = (Notification) mNotificationsTitleAdapter.getItem(position);
			isLoyalty = false;
			isGallery = false;
			Utils.vibrate(NotificationsListActivity.this);
			
			// Two-step lookup: the notification's category id maps through categoryIdMapFormPushId
			// to a category id, which maps through categoryMapById to a Categoria; if either map
			// has no entry, both flags keep false and the plain detail screen opens.
			Integer idParent = AppConfigUtils.getConfiguration(getApplicationContext()).categoryIdMapFormPushId.get(notification.getCategory());
			if (idParent != null) {
				Categoria categoriaParent = AppConfigUtils.getConfiguration(getApplicationContext()).categoryMapById.get(idParent);
				if (categoriaParent != null) {
					if (categoriaParent.type.equals("push") ||
							categoriaParent.type.equals("calendar")) {
						// isLoyalty is only read for "push" and "calendar" parents; other types
						// keep the false set at the start of the click.
						isLoyalty = Boolean.TRUE.equals(categoriaParent.extraData.get("loyalty"));
					}
					if (categoriaParent.type.equals("gallery")) {
						isGallery = true;
					}else{
						isGallery = false;
					}
				}
			}

			if(isGallery){
				// Gallery notifications are marked as read before their image list is checked, so
				// a gallery with no stored images is still marked read even though no screen
				// opens.
				ArrayList<String> strArray = getImagesURL(notification.get_id());
				notification.setContext(mContext);
				notification.markAsRead();

				// getImagesURL returns null when the notification has no image rows; then nothing
				// is launched.
				if (strArray != null) {
					Intent intent = new Intent(mContext, ImageGalleryActivity.class);
					intent.putStringArrayListExtra("com.bridario.puublix2.extra.images_paths", strArray);
					intent.putExtra("com.bridario.puublix2.extra.pos_image_selected", 0);
					mContext.startActivity(intent);	
					((Activity) mContext).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
				}
			}else{
				Intent intent;
				// Loyalty takes priority only outside the gallery branch; the config supplies
				// which activity class handles each kind of detail.
				if (isLoyalty) {
					intent = new Intent(NotificationsListActivity.this, AppConfigUtils.getFidelizationDetailClass(NotificationsListActivity.this));
				}else{
					intent = new Intent(NotificationsListActivity.this, AppConfigUtils.getNotificationDetailClass(NotificationsListActivity.this));
				}

				intent.putExtra("com.bridario.puublix2.extra.notification", notification);
				startActivity(intent);
				overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
			}

			// The pick comes from the AutoCompleteTextView, so its window token is used to close
			// the soft keyboard that is still showing.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mSearchTextBoxView.getWindowToken(), 0);
		}};

	private AdapterView.OnItemClickListener notificationClickListener = new AdapterView.OnItemClickListener() {

		// Same routing as the suggestion listener, but for a row of the main list; afterwards it
		// re-sorts the list instead of hiding the keyboard.
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Notification notification = (Notification) mNotificationsAdapter.getItem(position);
			isLoyalty = false;
			isGallery = false;
			Utils.vibrate(NotificationsListActivity.this);

			Integer idParent = AppConfigUtils.getConfiguration(getApplicationContext()).categoryIdMapFormPushId.get(notification.getCategory());
			if (idParent != null) {
				Categoria categoriaParent = AppConfigUtils.getConfiguration(getApplicationContext()).categoryMapById.get(idParent);
				if (categoriaParent != null) {
					if (categoriaParent.type.equals("push") ||
							categoriaParent.type.equals("calendar")) {
						isLoyalty = Boolean.TRUE.equals(categoriaParent.extraData.get("loyalty"));
					}
					if (categoriaParent.type.equals("gallery")) {
						isGallery = true;
					}else{
						isGallery = false;
					}
				}
			}

			// In the gallery branch markAsRead is called on the very object held in
			// mNotificationsList, so the delayed re-sort and footer counts below see the changed
			// read state.
			if(isGallery){
				ArrayList<String> strArray = getImagesURL(notification.get_id());
				notification.setContext(mContext);
				notification.markAsRead();

				if (strArray != null) {
					Intent intent = new Intent(mContext, ImageGalleryActivity.class);
					intent.putStringArrayListExtra("com.bridario.puublix2.extra.images_paths", strArray);
					intent.putExtra("com.bridario.puublix2.extra.pos_image_selected", 0);
					mContext.startActivity(intent);	
					((Activity) mContext).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
				}
			}else{
				Intent intent;

				if (isLoyalty) {
					intent = new Intent(NotificationsListActivity.this, AppConfigUtils.getFidelizationDetailClass(NotificationsListActivity.this));
				}else{
					intent = new Intent(NotificationsListActivity.this, AppConfigUtils.getNotificationDetailClass(NotificationsListActivity.this));
				}

				intent.putExtra("com.bridario.puublix2.extra.notification", notification);
				startActivity(intent);
				overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
			}

			// Runs on the UI handler 500 ms after the click: sorts the shared list by
			// Notification's natural order, refreshes the adapter and recounts the footer totals.
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					Collections.sort(mNotificationsList); 
					mNotificationsAdapter.notifyDataSetChanged();
					updateFooterLeyend();
				}
			}, 500); //Reordenar tras un breve retardo

		}
	};



	private QuickAction.OnActionItemClickListener quickActionOnItemClickListener = new QuickAction.OnActionItemClickListener() {

		// Menu actions: refresh asks the server for new data, search opens the search bar and
		// focuses the box, and organize switches the footer to the edit bar and puts the adapter
		// in edit mode.
		@Override
		public void onItemClick(QuickAction source, int pos, int actionId) {
			switch (actionId) {
			case QA_ID_REFRESH:
				requestUpdateDataToServer();
				break;
			case QA_ID_SEARCH:
				// A null list means no load has run yet and still lets search open; only a loaded
				// but empty list shows the no-data toast.
				if (mNotificationsList == null || mNotificationsList.size() != 0) {
					if (!isSearchBarOpen) {
						changeViewVisibleState(mSearchContainerView, isSearchBarOpen = !isSearchBarOpen, true);
					}
					mSearchTextBoxView.requestFocus();

				}else{
					showToast(R.string.no_data_2);
				}
				break;
			case QA_ID_ORGANIZE:
				// Organize needs at least one row, so both a null and an empty list are refused
				// here.
				if (mNotificationsList == null || mNotificationsList.size() == 0) {
					showToast(R.string.no_data_2);
					return;
				}

				// switchFooterBar shows the edit bar 600 ms later, while edit mode takes effect on
				// the adapter at once.
				if (!isEditBarOpen) {
					switchFooterBar();
					mNotificationsAdapter.activateEditMode();
					mNotificationsAdapter.notifyDataSetChanged();
				}
				break;
			}
		}
	};





	//Metodos
	private void changeViewVisibleState(final View view, boolean show, boolean useAlpha) {
		// Shows or hides a view with either a fade or a vertical slide by the view's own height;
		// for example a 120 px tall bar slides in from 120 px below its place to 0 and slides out
		// from 0 to 120 px below.
		Animation animation;
		
		// A shown view is made VISIBLE before the animation starts so the animation can be seen; a
		// hidden view stays visible while it animates and only becomes GONE in onAnimationEnd.
		if (show) {
			view.setVisibility(View.VISIBLE);
			
			if (useAlpha) {
				animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);						
			}else{
				animation = new TranslateAnimation(0f, 0f, view.getHeight(), 0f);	
			}
		}else{
			if (useAlpha) {
				animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
			}else{
				animation = new TranslateAnimation(0f, 0f, 0f, view.getHeight());	
			}

			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					view.setVisibility(View.GONE);
				}
			});
		}

		// Only the slide gets an explicit 500 ms duration and an accelerating curve; the fades
		// keep the durations defined by the platform animation resources.
		if (!useAlpha) {
			animation.setDuration(500);
			animation.setInterpolator(new AccelerateInterpolator(1.0f));
		}
		view.startAnimation(animation);
	}

	/**
	 * Finishes with the close transition; used for the back key and the header logo.
	 */
	private void closeActivity() {
		finish();
		overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_open_exit);
	}

	/**
	 * Builds the overflow menu in order refresh, search (list type 3 only) and organize, and
	 * routes its clicks to quickActionOnItemClickListener.
	 */
	private void createQuickAction() {
		Resources resources = getResources();

		ActionItem refreshItem = new ActionItem(QA_ID_REFRESH, resources.getString(R.string.qa_refresh), resources.getDrawable(R.drawable.ic_menu_refresh_blanco));
		ActionItem searchItem = null;
		// The same list-type test guards both creating and adding the search item, so a null item
		// is never added.
		if (AppConfigUtils.getConfiguration(this).tipoListaNotificaciones == 3) {
			searchItem = new ActionItem(QA_ID_SEARCH, resources.getString(R.string.qa_seacrh), resources.getDrawable(R.drawable.ic_menu_search_blanco));
		}
		ActionItem organizeItem = new ActionItem(QA_ID_ORGANIZE, resources.getString(R.string.qa_organize), resources.getDrawable(R.drawable.ic_menu_delete_blanco));

		mQuickAction = new QuickAction(this, 1);

		mQuickAction.addActionItem(refreshItem);
		if (AppConfigUtils.getConfiguration(this).tipoListaNotificaciones == 3) {
			mQuickAction.addActionItem(searchItem);
		}
		mQuickAction.addActionItem(organizeItem);

		mQuickAction.setOnActionItemClickListener(quickActionOnItemClickListener);
	}



	/**
	 * Returns the image URLs stored for one notification, in cursor order, or null when the query
	 * yields no cursor or no rows; the cursor is closed on both paths.
	 */
	private ArrayList<String> getImagesURL(String idNotification) {
		String[] projection = new String[] { "image_url" };
		String selection = "id_notification = ?";		
		String[] selectionArgs = new String[] { idNotification };

		Cursor cursor = mContext.getContentResolver().query(NotificationsContract.Images.CONTENT_URI, projection, selection, selectionArgs, null);
		Debug.Log("Recuperar las imagenes de la id " + idNotification);
		if (cursor != null && cursor.getCount() > 0) {
			ArrayList<String> arrayList = new ArrayList<String>();
			while (cursor.moveToNext()) {
				arrayList.add(cursor.getString(cursor.getColumnIndex(projection[0])));
			}
			cursor.close();

			return arrayList;
		}

		if (cursor != null) {
			cursor.close();
		}
		return null;
	}


	/**
	 * With a network, starts ContentSyncService flagged as an activity request and swaps the menu
	 * button for a spinning refresh icon; the icon stays until the sync-result broadcast reaches
	 * onActivityResult.
	 */
	private void requestUpdateDataToServer() {
		if (Utils.networkAvailable(this)) {
			Intent intent = new Intent(this, ContentSyncService.class);
			intent.putExtra("intent.extra.activity_request", true);
			startService(intent);

			mMenuMoreover.setVisibility(View.GONE);
			mRefreshView.setVisibility(View.VISIBLE);
			mRefreshView.startAnimation(mRotationRefresh);
		}else{
			// Without a network nothing is fetched, so the list is reloaded from the local
			// provider instead.
			showToast(R.string.error_network_not_available);
			new LoadNotificationsTask().execute();
		}
	}

	/**
	 * Initialises the shared ImageLoader singleton with its default configuration and builds
	 * display options that use the bg drawable for empty or failed URIs, cache in memory and on
	 * disk, honour EXIF data and decode as RGB_565.
	 */
	private void setupImageWorker() {
		imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));

		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.bg)
		.showImageOnFail(R.drawable.bg)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.displayer(new SimpleBitmapDisplayer())
		.build();

	}

	/**
	 * Finds, colours and wires every view; it reads mPreferences, catId, listener and the intent
	 * extras, so onCreate must set those before calling it.
	 */
	private void setupWidgets() {
		mHeadBar = (RelativeLayout) findViewById(R.id.headBar);
		// Color.parseColor throws IllegalArgumentException for a colour string it cannot parse, so
		// the configured colour strings must be valid.
		mHeadBar.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(this).mainColorHEX));
		
		// Only layouts other than list type 1 have a background image to fill.
		if(AppConfigUtils.getConfiguration(this).tipoListaNotificaciones != 1){
			mImagenBackground = (ImageView) findViewById(R.id.background);
			changeBg(mImagenBackground);
		}
		
		mImagenLogo = (ImageView) findViewById(R.id.logoHeader);

		// The header logo is an image stored Base64-encoded in preferences and decoded into a
		// Bitmap here.
		byte[] decodedString = Base64.decode(mPreferences.getString("ic_header", ""), Base64.DEFAULT);
		Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
		mImagenLogo.setImageBitmap(decodedByte);

		
			mLayoutRootNode = (ViewGroup) findViewById(R.id.layoutRootNode+offset);

		
		mSearchTextBoxView = (AutoCompleteTextView) findViewById(R.id.txtSearch);
		mNotificationsListView = (ListView) findViewById(R.id.notificationsList);
		// AbsListView keeps a single scroll listener; the one set further down replaces this one
		// and hands each event on to listener, which the adapters read through their constructors.
		mNotificationsListView.setOnScrollListener(listener);
		mHelpTextView = (TextView) findViewById(R.id.txt_help);
		mTitleTextView = (TextView) findViewById(R.id.titleScreen);
		// The footer legend and the search button are looked up only outside list type 3; every
		// later use of them is guarded by the same type test.
		if (AppConfigUtils.getConfiguration(this).tipoListaNotificaciones != 3) {
			mFooterLeyendTextView = (TextView) findViewById(R.id.txtFooterLeyend);
		}
		mCancelSearchView = (ImageView) findViewById(R.id.btnCancelSearch);
		mCancelSearchView.setColorFilter(Color.parseColor(AppConfigUtils.getConfiguration(mContext).foregroundHEX));	
		mCancelSearchView.performClick();
		mSearchContainerView = findViewById(R.id.searchContainer);
		mSearchContainerView.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));
		mEditControlsView = findViewById(R.id.editControlsContainer);
		mLoadingProgressbarView = findViewById(R.id.loadingProgressbar);
		mNoDataView = (TextView) findViewById(R.id.txtNoData);
		// Category 99 gets its own empty-list message.
		if(catId == 99){
			mNoDataView.setText(mContext.getString(R.string.no_data_4));
		}
		mRetryLoadingDataView = findViewById(R.id.btnRetryLoadingData);
		mContainerErrorControl = findViewById(R.id.containerErrorControl);
		mHeadBarLogoView = findViewById(R.id.logoEmpresa);
		mHelpContainerView = findViewById(R.id.help_container);
		mCloseHelpView = findViewById(R.id.btn_close_help);
		mDeleteView = findViewById(R.id.btnDelete);
		mCancelEditView = findViewById(R.id.btnCancelEdit);
		mMenuMoreover = findViewById(R.id.qa_menu);
		if (AppConfigUtils.getConfiguration(this).tipoListaNotificaciones != 3) {
			((TextView) mMenuMoreover).setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(this).foregroundHEX));
			((TextView) mMenuMoreover).setTypeface(AppConfigUtils.getToolsFont(this));
		}

		mRefreshView = (TextView) findViewById(R.id.btnRefresh);
		mRefreshView.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(this).foregroundHEX));
		mRefreshView.setTypeface(AppConfigUtils.getToolsFont(this));
		if (AppConfigUtils.getConfiguration(this).tipoListaNotificaciones != 3) {
			btnSearch = (TextView) findViewById(R.id.btnSearch);
			btnSearch.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(this).foregroundHEX));
			btnSearch.setTypeface(AppConfigUtils.getToolsFont(this));
		}

		mCancelSearchView.setOnClickListener(this);
		mMenuMoreover.setOnClickListener(this);
		mDeleteView.setOnClickListener(this);
		mCancelEditView.setOnClickListener(this);
		mNoDataView.setOnClickListener(this);
		mRetryLoadingDataView.setOnClickListener(this);
		mHeadBarLogoView.setOnClickListener(this);
		mCloseHelpView.setOnClickListener(this);
		if (AppConfigUtils.getConfiguration(this).tipoListaNotificaciones != 3) {
			btnSearch.setOnClickListener(this);
		}

		mRotationRefresh = AnimationUtils.loadAnimation(this, R.anim.rotation_refresh);

		//Estilo para Android Holo
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mDeleteView.setBackgroundResource(R.drawable.bg_button_rounded_left_corners);
			mCancelEditView.setBackgroundResource(R.drawable.bg_button_rounded_right_corners);
		}

		// The help overlay shows on the first visit only: the flag defaults to true, and false is
		// written back through SharedPreferencesCompat.apply.
		if (mPreferences.getBoolean("notification_list_first_run", true)) {
			mHelpContainerView.setVisibility(View.VISIBLE);
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putBoolean("notification_list_first_run", false);
			SharedPreferencesCompat.apply(editor);
		}


		mSearchTextBoxView.setOnItemClickListener(titleSuggestionsClickListener);



		ColorDrawable color = new ColorDrawable(Color.parseColor(AppConfigUtils.getConfiguration(this).foregroundHEX));

		// Dividers use the foreground colour: type 2 sets it with zero height and type 4 with 2
		// px, while types 1 and 3 keep the layout's divider.
		if (AppConfigUtils.getConfiguration(this).tipoListaNotificaciones != 1) {
			if (AppConfigUtils.getConfiguration(this).tipoListaNotificaciones == 2) {	
				mNotificationsListView.setDivider(color);
				mNotificationsListView.setDividerHeight(0);

			}else if (AppConfigUtils.getConfiguration(this).tipoListaNotificaciones == 4) {
				mNotificationsListView.setDivider(color);
				mNotificationsListView.setDividerHeight(2);
			}
		}
		mNotificationsListView.setOnItemClickListener(notificationClickListener);
		mNotificationsListView.setTextFilterEnabled(true);	

		// Keeps the adapter's isScrolling flag true during touch scrolls and flings and false at
		// idle, where it also stores the first visible row in mCurPosition; every event is passed
		// to listener first.
		mNotificationsListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				listener.onScrollStateChanged(view, scrollState);
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					mNotificationsAdapter.isScrolling = true;
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					mCurPosition = view.getFirstVisiblePosition();
					mNotificationsAdapter.isScrolling = false;
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});


		mMenuMoreover.setVisibility(View.VISIBLE);
		mTitleTextView.setText(getIntent().getStringExtra("Categoria"));
		mTitleTextView.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(this).foregroundHEX));
		mHelpTextView.setText(R.string.notifications_list_help);



		//Aplicar la tipografía por defecto
		Context context;
		ViewGroup rootView;
		FontFace fontFace;
		// Picks the font for the whole layout from the interface type: type 3 uses Roboto Light,
		// types 1, 2, 4, 7 and 9 use Roboto Regular, and only type 9 passes the activity rather
		// than the application context.
		switch (AppConfigUtils.getConfiguration(getApplicationContext()).tipoInterfaz) {
		case 1:
			context = getApplicationContext();
			rootView = mLayoutRootNode;
			fontFace = FontFace.ROBOTO_REGULAR;
			break;
		case 2:
			context = getApplicationContext();
			rootView = mLayoutRootNode;
			fontFace = FontFace.ROBOTO_REGULAR;
			break;
		case 3:
			context = getApplicationContext();
			rootView = mLayoutRootNode;
			fontFace = FontFace.ROBOTO_LIGHT;
			break;
		case 4:
			context = getApplicationContext();
			rootView = mLayoutRootNode;
			fontFace = FontFace.ROBOTO_REGULAR;
			break;
		case 9:
			context = mContext;
			rootView = mLayoutRootNode;
			fontFace = FontFace.ROBOTO_REGULAR;
			break;	
		case 7:
			context = getApplicationContext();
			rootView = mLayoutRootNode;
			fontFace = FontFace.ROBOTO_REGULAR;
			break;
		// Any other interface type returns before applyTypeface, leaving the layout's own fonts.
		default:
			return;
		}

		FontUtils.applyTypeface(context, rootView, fontFace, true, false);
	}

	/**
	 * Fills the background view with the image stored Base64-encoded under "bgBase64".
	 */
	private void changeBg(ImageView imagenBackground) {
		byte[] decodeString = Base64.decode(mPreferences.getString("bgBase64", ""), Base64.DEFAULT);
		Bitmap decoded = BitmapFactory.decodeByteArray(decodeString, 0, decodeString.length);
		imagenBackground.setImageBitmap(decoded);
	}

	/**
	 * Toggles the edit bar: closing slides it out at once, while opening is posted 600 ms later
	 * and flips isEditBarOpen only when that runnable runs.
	 */
	private void switchFooterBar() {
		if (isEditBarOpen) {
			changeViewVisibleState(mEditControlsView, isEditBarOpen = !isEditBarOpen, false);
		}else{
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					changeViewVisibleState(mEditControlsView, isEditBarOpen = !isEditBarOpen, false);
				}
			}, 600);
		}
	}

	/**
	 * Counts all and unread notifications and writes a plural legend; for example 5 rows with 2
	 * unread give the "total" plural for 5 followed by the "new" plural for 2, and 0 unread adds
	 * nothing after the total.
	 */
	private void updateFooterLeyend() {
		int totalNotifications = 0;
		int totalUnReadNotifications = 0;

		if (mNotificationsList != null) {
			for (int i = 0; i < mNotificationsList.size(); i++) {
				totalNotifications++;
				if (mNotificationsList.get(i).isNew()) {
					totalUnReadNotifications++;
				}
			}
		}

		// An empty list makes the no-data view visible; this method never hides it, which the load
		// task does when rows are found.
		if (totalNotifications == 0) {
			mNoDataView.setVisibility(View.VISIBLE);
		}

		String text = getResources().getQuantityString(R.plurals.totalNumberOfNotifications, totalNotifications, totalNotifications); 
		if (totalUnReadNotifications > 0) {
			text += getResources().getQuantityString(R.plurals.numberOfNewNotifications, totalUnReadNotifications, totalUnReadNotifications);
		}

		// List type 3 has no footer legend view, so the text is only set elsewhere.
		if (AppConfigUtils.getConfiguration(this).tipoListaNotificaciones != 3) {
			mFooterLeyendTextView.setText(text);
		}
	}






	//Overrides
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles sync results; besides a real activity result it is called by ContentSyncReceiver
		// with the broadcast intent, request code 1 and RESULT_OK.
		super.onActivityResult(requestCode, resultCode, data);

		// The refresh spinner is stopped and the menu button restored before the intent is
		// examined, so this happens for any sync result.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			mRotationRefresh.cancel();
			mRefreshView.clearAnimation();
			mRefreshView.setVisibility(View.GONE);
			mMenuMoreover.setVisibility(View.VISIBLE);

			// A new-notifications result shows a centred count toast and an info-not-available
			// result a centred message; any result that carries extras then reloads the list,
			// while a result without extras leaves it as is.
			if (data.getAction().equals("com.bridario.puublix2.action.ACTION_SYNC_RESULT")) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					SyncResult syncResult = (SyncResult) extras.getSerializable("com.bridario.puublix2.extra.sync_service_result");

					if (syncResult == SyncResult.NEW_NOTIFICATIONS) {
						int numNotifications = extras.getInt("com.bridario.puublix2.extra.num_notifications");

						Toast toast = Toast.makeText(this, getResources().getQuantityString(R.plurals.notifications_available, numNotifications, numNotifications), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}else if (syncResult == SyncResult.INFO_NOT_AVAILABLE) {
						showToast(R.string.info_not_available, Gravity.CENTER);
					}					
					new LoadNotificationsTask().execute();
				}
			}
		}
	}


	@Override
	public void onBackPressed() {
		closeActivity();
	}


	/**
	 * Dispatches clicks by view identity for the buttons wired in setupWidgets.
	 */
	public void onClick(View view) {
		if (view == mCancelSearchView) {
			// This toggles rather than closes, clears the box and resets the adapter filter to
			// empty so every row shows again.
			changeViewVisibleState(mSearchContainerView, isSearchBarOpen = !isSearchBarOpen, true);
			mSearchTextBoxView.setText("");
			hasSearch = false;
			if (mNotificationsAdapter != null) {
				mNotificationsAdapter.getFilter(mSearchContainerView.getId()).filter("");
			}

			// Restoring the footer depends on the list type: type 1 shows it again, types 2 and 4
			// keep it hidden, and type 3 has none.
			if (AppConfigUtils.getConfiguration(this).tipoListaNotificaciones == 1) {
				mFooterLeyendTextView.setVisibility(View.VISIBLE);
			}else if (AppConfigUtils.getConfiguration(this).tipoListaNotificaciones == 2) { //Ocultar en filtrado cuando interface == 2
				mFooterLeyendTextView.setVisibility(View.GONE);
			}else if (AppConfigUtils.getConfiguration(this).tipoListaNotificaciones == 4) {
				mFooterLeyendTextView.setVisibility(View.GONE);
			}
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mSearchTextBoxView.getWindowToken(), 0);
		}else if (view == mDeleteView) {
			new DeleteNotificationsTask().execute();
		}else if (view == mMenuMoreover) {
			mQuickAction.show(view);
		}else if (view == mCancelEditView) {
			switchFooterBar();	
			mNotificationsAdapter.deactivateEditMode();
			mNotificationsAdapter.notifyDataSetChanged();
		}else if (view == mNoDataView) {
			requestUpdateDataToServer();
		}else if (view == mRetryLoadingDataView) {
			 new LoadNotificationsTask().execute();
		}else if (view == mHeadBarLogoView) {
			closeActivity();
		}else if (view == mCloseHelpView) {
			Utils.hideAndAnimateView(this, mHelpContainerView);
		}else if (view == btnSearch) {
			// Search opens only with data: a loaded empty list shows a toast, while a null, not
			// yet loaded list is allowed through.
			if (mNotificationsList != null && mNotificationsList.size() == 0) { //Evita que se abra la barra de búsqueda cuando no hay datos
				showToast(R.string.no_data_2);
				return;
			}

			if (!isSearchBarOpen) {
				changeViewVisibleState(mSearchContainerView, isSearchBarOpen = !isSearchBarOpen, true);
				mFooterLeyendTextView.setVisibility(View.GONE);
			}
			mSearchTextBoxView.requestFocus();
			// While set, onResume clicks the cancel-search view.
			hasSearch = true;
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the window, reads the intent extras and saved scroll position, then builds the
		// widgets and the quick-action menu; data loading starts later from onResume.
		super.onCreate(savedInstanceState);
		setContentView(AppConfigUtils.getNotificationListLayout(this));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { 
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			final float[] hsv = new float[3];
			Color.colorToHSV(Color.parseColor(AppConfigUtils.getConfiguration(getApplicationContext()).mainColorHEX), hsv);
			// The status bar uses the main colour darkened by scaling its HSV value by 0.8, so a
			// value of 1.0 becomes 0.8 with hue and saturation unchanged.
			hsv[2] *= 0.8f; 
			int darkenColor = Color.HSVToColor(hsv);
			getWindow().setStatusBarColor(darkenColor);
		}

		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		setupImageWorker();
		
		catId = getIntent().getIntExtra("com.bridario.puublix2.extra.category_id",0);
		currentCategory = getIntent().getStringExtra("Categoria");


		listener = new ScrollSpeedListener();
		queryFilter = (NotificationFilter) getIntent().getSerializableExtra("com.bridario.puublix2.extra.notification_filter");

		// Only the scroll position survives a recreation; everything else is rebuilt and reloaded.
		if (savedInstanceState != null) {
			mCurPosition = savedInstanceState.getInt(EXTRA_CUR_POSITION);
		}

		setupWidgets();
		createQuickAction();
	}


	@Override
	protected Dialog onCreateDialog(int id) {
		// Both progress ids share one ProgressDialog, created on first use as non-cancelable and
		// indeterminate; each call only changes its message.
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
			}else if (id == DELETE_PROGRESSBAR_DIALOG) {
				mProgressDialogView.setMessage(getResources().getString(R.string.deleting));
			}

			return mProgressDialogView;

		default:
			return null;
		}
	}


	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The hardware menu key opens the same quick-action menu, anchored on the menu button, and
		// the event still reaches the superclass.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			mQuickAction.show(mMenuMoreover);
		}
		return super.onKeyUp(keyCode, event);
	}


	@Override
	protected void onPause() {
		// Unregisters the two receivers registered in onResume; the pair must stay balanced, since
		// unregistering a receiver that is not registered throws IllegalArgumentException.
		super.onPause();

		unregisterReceiver(mContentUpdateReceiver);
		unregisterReceiver(mContentSyncReceiver);
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Every resume asks for a sync, or reloads locally when offline, so the list is refreshed
		// on each return to the screen.
		requestUpdateDataToServer(); //Realizar detección de actualizacion

		// When search was opened from btnSearch, the cancel click toggles the bar and clears the
		// text and filter before the list is shown again.
		if (hasSearch) {
			mCancelSearchView.performClick();
		}
		

		// Remote add, update and delete actions trigger a reload through ContentUpdateReceiver;
		// sync results go to ContentSyncReceiver.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.bridario.puublix2.action.remote_add_notification");
		intentFilter.addAction("com.bridario.puublix2.action.remote_update_notification");
		intentFilter.addAction("com.bridario.puublix2.action.remote_delete_notification");
		registerReceiver(mContentUpdateReceiver, intentFilter);
		registerReceiver(mContentSyncReceiver, new IntentFilter("com.bridario.puublix2.action.ACTION_SYNC_RESULT"));
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Persists only the first visible row, which onCreate reads back.
		super.onSaveInstanceState(outState);
		outState.putInt(EXTRA_CUR_POSITION, mCurPosition);
	}
	
	@Override
	protected void onStart()
	{
	    super.onStart();
	    // The push SDK is started only when the "ralnevan" preference holds a value.
	    if(!mPreferences.getString("ralnevan", "").equals(""))
			RalnevanSDK.start(getApplicationContext(), AppConfigUtils.getConfiguration(this).ralnevanKey, "YOUR_SENDER_ID");
	}



	//Manejador de la tarea asincrona para cargar las notificaciones
	class LoadNotificationsTask extends AsyncTask<Void, Void, Integer> {

		/** Filled in the background and handed to mNotificationsList on the UI thread, so the list's adapter never sees it change. */
		private final List<Notification> loaded = new ArrayList<Notification>();

		private LoadNotificationsTask() {}

		@Override
		protected void onPreExecute() {
			// Hides the list behind the loading spinner and the error box, then creates or empties
			// the shared list on the UI thread before the background query runs.
			mNotificationsListView.setVisibility(View.GONE);
			mLoadingProgressbarView.setVisibility(View.VISIBLE);

			if (mContainerErrorControl.getVisibility() == View.VISIBLE) {
				mContainerErrorControl.setVisibility(View.GONE);
			}

			if(mNotificationsList == null){
				mNotificationsList = new ArrayList<Notification>();
			}else{
				mNotificationsList.clear();
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Queries the notifications matching queryFilter ordered by start date and id, builds
			// a Notification per row, keeps the rows that pass the unread-screen check and sorts
			// the kept rows by natural order; any exception becomes LOAD_TASK_INTERNAL_ERROR.
			Integer result = LOAD_TASK_NO_NOTIFICATIONS;
			final String[] projection = { 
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

			Cursor cursor = null;
			if (queryFilter == null) {
				return LOAD_TASK_FILTER_DESTROYED;
			}

			try {
				cursor = getContentResolver().query(NotificationsContract.Notifications.CONTENT_URI, projection, queryFilter.getSelection(), queryFilter.getSelectionArgs(), "start_date, _id asc");

				if (cursor != null) {
					loaded.clear();

					// The result is chosen from the raw row count, before the unread-screen check
					// below can drop rows.
					if (cursor.getCount() > 0) {
						result = LOAD_TASK_FOUND_NOTIFICATIONS;
					}

					while (cursor.moveToNext()) {
						Notification notification = new Notification();
						notification.set_id(cursor.getString(cursor.getColumnIndex("_id")));
						notification.setVersionCode(cursor.getInt(cursor.getColumnIndex("version")));
						notification.setCategory(cursor.getInt(cursor.getColumnIndex("id_category")));
						notification.setCreationDate(cursor.getLong(cursor.getColumnIndex("created_at")));
						notification.setStartDate(cursor.getLong(cursor.getColumnIndex("start_date")));
						notification.setEndDate(cursor.getLong(cursor.getColumnIndex("end_date")));
						notification.setCoverImage(cursor.getString(cursor.getColumnIndex("cover_image")));
						notification.setTitle(cursor.getString(cursor.getColumnIndex("title")));
						notification.setDescription(cursor.getString(cursor.getColumnIndex("description")));
						notification.setDateCalendar(cursor.getString(cursor.getColumnIndex("dateCalendar")));
						notification.isNew(cursor.getInt(cursor.getColumnIndex("is_new")) > 0 ? true : false);
						
						
						// Each row's category must resolve through both config maps; an unmapped
						// category throws inside the try, and the whole load reports
						// LOAD_TASK_INTERNAL_ERROR.
						Categoria categoria = AppConfigUtils.getConfiguration(getApplicationContext()).categoryMapById.get(AppConfigUtils.getConfiguration(getApplicationContext()).categoryIdMapFormPushId.get(notification.getCategory()));
						int idCat = Integer.valueOf(categoria.getIdParent());
						
						//Si es una categoria padre se debe permitir entrar siempre, si es una categoria hija, se debe
						//revisar si esta protegida para permitir el ingreso, en caso contrario se debe revisar si su categoria padre
						//esta protegida
						
						Categoria cat_padre = AppConfigUtils.getConfiguration(getApplicationContext()).categoryMapById.get(idCat);

						
						// On the unread screen a row is kept when its own category has a protected
						// string, kept when it has no parent category, and otherwise kept only if
						// the parent's protected string is empty; for example, an unprotected
						// child of a protected parent is added and then removed. Any other title
						// keeps every row.
						if(currentCategory != null){
							if(currentCategory.equals(getString(R.string.unread_notifications))){
								if(!categoria.getProtectedStr().equals("")){
									loaded.add(notification);
								}else{
									if(cat_padre != null){
										loaded.add(notification);

										if(!cat_padre.getProtectedStr().equals("")){
											loaded.remove(notification);
										}
									}else{
										loaded.add(notification);
									}
								}
							}else{
								loaded.add(notification);
							}
						}else{
							loaded.add(notification);
						}
					}
					cursor.close();
					
					Collections.sort(loaded);
				}else{
					result = LOAD_TASK_NO_NOTIFICATIONS;
				}

			} catch (Exception e) {
				Debug.LogError(e);
				result = LOAD_TASK_INTERNAL_ERROR;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The loaded rows replace the shared list's contents on the UI thread, before the
			// result code is checked.
			mNotificationsList.clear();
			mNotificationsList.addAll(loaded);
			mLoadingProgressbarView.setVisibility(View.INVISIBLE);

			// Without a filter there is nothing to show, so the screen closes without updating any
			// view.
			if (result == LOAD_TASK_FILTER_DESTROYED) {	
				finish();
				return;
			}

			// An internal error swaps the empty-list view for the error box with its retry button.
			if (result == LOAD_TASK_INTERNAL_ERROR) {
				mNoDataView.setVisibility(View.GONE);
				mContainerErrorControl.setVisibility(View.VISIBLE);
			}else if (result == LOAD_TASK_NO_NOTIFICATIONS) {
				mNoDataView.setVisibility(View.VISIBLE);

			}else if (result == LOAD_TASK_FOUND_NOTIFICATIONS){
				mNotificationsAdapter = null;

				if (mNotificationsAdapter == null) {
					// A new pair of adapters is built on each successful load, both over
					// mNotificationsList, so the main list and the search dropdown show the same
					// rows.
					mNotificationsAdapter = new NotificationsAdapter(NotificationsListActivity.this, listener, mNotificationsList);
				
					mNotificationsTitleAdapter = new NotificationsTitleAdapter(NotificationsListActivity.this, R.layout.custom_drop_down, mNotificationsList);
					mNotificationsListView.setAdapter(mNotificationsAdapter);
					mSearchTextBoxView.setAdapter(mNotificationsTitleAdapter);
				}else{
					mNotificationsAdapter.notifyDataSetChanged();
				}
				if (mNoDataView.getVisibility() == View.VISIBLE) {
					mNoDataView.setVisibility(View.GONE);
				}

				if (mContainerErrorControl.getVisibility() == View.VISIBLE) {
					mContainerErrorControl.setVisibility(View.GONE);
				}

				Animation animation = AnimationUtils.loadAnimation(NotificationsListActivity.this, android.R.anim.fade_in);						
				mNotificationsListView.startAnimation(animation);
				mNotificationsListView.setVisibility(View.VISIBLE);
				// Restores the row remembered from the last idle scroll or from saved state.
				mNotificationsListView.setSelection(mCurPosition);
				
				mNotificationsAdapter.notifyDataSetChanged();
				mNotificationsTitleAdapter.notifyDataSetChanged();

			}
			// Footer counts are refreshed for every outcome that does not finish the activity.
			updateFooterLeyend();
		}
	}

	//Manejador de la tarea asincrona para eliminar las notificaciones
	class DeleteNotificationsTask extends AsyncTask<Void, Void, Integer> {

		/**
		 * Notifications removed in the background, taken out of the shared list only in
		 * onPostExecute on the UI thread.
		 */
		private final List<Notification> deleted = new ArrayList<Notification>();

		private DeleteNotificationsTask() {}

		@Override
		protected void onPreExecute() {
			showDialog(DELETE_PROGRESSBAR_DIALOG);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Walks the shared list, deletes every row whose selection flag is set through
			// Notification.delete with this activity as its context, and returns how many were
			// deleted.
			ArrayList<Notification> toDelete = new ArrayList<Notification>();

			for (int i = 0; i < mNotificationsList.size(); i++) {
				Notification notification = mNotificationsList.get(i);
				if (notification.isSelected()) {
					notification.setContext(NotificationsListActivity.this);
					notification.delete();
					toDelete.add(notification);
				}
			}

			Integer result = toDelete.size();

			deleted.addAll(toDelete);

			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The list is updated before the dialog goes away; removeDialog discards the cached
			// dialog so the next showDialog calls onCreateDialog again, which reuses
			// mProgressDialogView.
			mNotificationsList.removeAll(deleted);
			if (mProgressDialogView != null && mProgressDialogView.isShowing()) {
				removeDialog(DELETE_PROGRESSBAR_DIALOG);
			}

			// An open search bar is emptied and closed, and the footer legend is shown again
			// outside list type 3.
			if (isSearchBarOpen) {
				mSearchTextBoxView.setText("");

				if (AppConfigUtils.getConfiguration(NotificationsListActivity.this).tipoListaNotificaciones != 3) {
					mFooterLeyendTextView.setVisibility(View.VISIBLE);
				}
				changeViewVisibleState(mSearchContainerView, isSearchBarOpen = !isSearchBarOpen, true);
			}
			// Fresh adapters are built over the trimmed list and the previous scroll position is
			// reapplied.
			mNotificationsAdapter = new NotificationsAdapter(NotificationsListActivity.this, listener, mNotificationsList);
			
			mNotificationsTitleAdapter = new NotificationsTitleAdapter(NotificationsListActivity.this, R.layout.custom_drop_down, mNotificationsList);
			mNotificationsListView.setAdapter(mNotificationsAdapter);
			mNotificationsListView.setSelection(mCurPosition);
			mSearchTextBoxView.setAdapter(mNotificationsTitleAdapter);
			// The delete button sits in the edit bar, so this toggle closes that bar at once
			// whenever isEditBarOpen is true.
			switchFooterBar();
			updateFooterLeyend();

			// The toast uses the deleted count as the plural quantity, so 3 deletions pick the
			// plural form for 3 and 0 picks the form for 0.
			String message = getResources().getQuantityString(R.plurals.deletedNotifications, result, result);
			Toast.makeText(NotificationsListActivity.this, message, Toast.LENGTH_SHORT).show();
		}
	}


	public class ContentSyncReceiver extends BroadcastReceiver {

		/**
		 * Reuses onActivityResult by passing the broadcast intent with request code 1 and
		 * RESULT_OK, the only pair that method acts on.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			onActivityResult(1, Activity.RESULT_OK, intent);
		}
	}

	public class ContentUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any of the three remote actions reloads the whole list from the provider, and then a
			// toast names what changed.
			new LoadNotificationsTask().execute();

			if (intent.getAction().equals("com.bridario.puublix2.action.remote_add_notification")) {
				showToast(R.string.notify_added_notifications);
			}else if (intent.getAction().equals("com.bridario.puublix2.action.remote_update_notification")) {
				showToast(R.string.notify_updated_notifications);
			}else if (intent.getAction().equals("com.bridario.puublix2.action.remote_delete_notification")) {
				showToast(R.string.notify_deleted_notifications);
			}
		}
	}

	/**
	 * Short toast at the bottom of the screen.
	 */
	public void showToast(int msg){
		showToast(msg, Gravity.BOTTOM);
	}

	/**
	 * Short toast at the given gravity with no offset.
	 */
	public void showToast(int msg, int gravity){
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		toast.setGravity(gravity, 0, 0);
		toast.show();
	}

}
