/*
 * Shows a category's notifications as a list on tablets: rows are read from the notifications
 * content provider by LoadNotificationsTask, filtered by the NotificationFilter passed in the
 * arguments, and held in mNotificationsList, which both adapters, both tasks and the click
 * listeners share. Each onResume asks ContentSyncService to sync (or, offline, loads local rows),
 * and the list reloads when ContentSyncReceiver or ContentUpdateReceiver gets a broadcast. A tap
 * routes a notification to the image gallery, a loyalty detail fragment or a regular detail view,
 * depending on its configured category. A quick-action menu offers refresh, search and an edit
 * mode whose selected items DeleteNotificationsTask removes. onCreateView must build the views
 * before any task runs, and receivers live from onResume to onPause.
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
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import net.bridario.core.v1.commons.components.provider.NotificationsContract;
import net.bridario.core.v1.commons.model.Notification;
import net.bridario.core.v1.commons.model.NotificationFilter;
import net.bridario.core.v1.commons.quickaction.ActionItem;
import net.bridario.core.v1.commons.quickaction.QuickAction;
import net.bridario.core.v1.commons.ui.ImageGalleryActivity;
import net.bridario.core.v1.commons.util.Debug;
import net.bridario.core.v1.commons.util.SharedPreferencesCompat;
import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.model.Categoria;
import net.bridario.core.v2.tablet.MainActivityTablet;
import net.bridario.core.v2.tablet.adapters.NotificationsTabletAdapter;
import net.bridario.core.v2.tablet.util.ConstsTablet;
import net.bridario.core.v2.tablet.util.UtilTablet;
import net.bridario.core.v2.ui.shop.DrawerArrowDrawable;
import net.bridario.demoja5291id4767.R;

import unnamed.ScrollSpeedListener;
import unnamed.AppConfigUtils;

public class NotificationsListTabletFragment extends Fragment implements View.OnClickListener {

	// constantes
	private static final int QA_ID_REFRESH = 1;
	private static final int QA_ID_SEARCH = 2;
	private static final int QA_ID_ORGANIZE = 3;

	// valores calculados en función a los resultados de carga de datos
	private final int LOAD_TASK_FILTER_DESTROYED = -2;
	private final int LOAD_TASK_INTERNAL_ERROR = -1;
	private final int LOAD_TASK_NO_NOTIFICATIONS = 0;
	private final int LOAD_TASK_FOUND_NOTIFICATIONS = 1;

	private final int SYNC_PROGRESSBAR_DIALOG = 1;
	/**
	 * Dialog id the activity shows in DeleteNotificationsTask.onPreExecute and removes in its
	 * onPostExecute.
	 */
	private final int DELETE_PROGRESSBAR_DIALOG = 2;

	/**
	 * Bundle key under which onSaveInstanceState stores mCurPosition and onCreateView reads it
	 * back.
	 */
	private final String EXTRA_CUR_POSITION = "listview_cur_position";

	// receivers
	private ContentUpdateReceiver mContentUpdateReceiver = new ContentUpdateReceiver();
	/**
	 * Both are registered in onResume and unregistered in onPause; the calls must stay paired,
	 * because unregistering a receiver that is not registered throws IllegalArgumentException.
	 */
	private ContentSyncReceiver mContentSyncReceiver = new ContentSyncReceiver();

	// elementos de la interfaz de usuario
	private TextView btnSearch;
	private RelativeLayout mHeadBar;
	private Context mContext;
	private View mCancelSearchView;
	private View mEditControlsView;
	private View mLoadingProgressbarView;
	private View mNoDataView;
	private View mRetryLoadingDataView;
	private View mContainerErrorControl;
	private TextView mFooterLeyendTextView;
	private View mSearchContainerView;
	private AutoCompleteTextView mSearchTextBoxView;
	private ListView mNotificationsListView;
	private View mHelpContainerView;
	private View mCloseHelpView;
	private View mDeleteView;
	private View mCancelEditView;
	private TextView mHelpTextView;
	private TextView mTitleTextView;
	private View mHeadBarLogoView;
	private View mMenuMoreover;
	private TextView mRefreshView;
	private ViewGroup mLayoutRootNode;
	private ImageView mImagenBackground;
	private ProgressDialog mProgressDialogView;

	// adaptadores
	private NotificationsTitleAdapter mNotificationsTitleAdapter;
	private NotificationsTabletAdapter mNotificationsAdapter;
	private SharedPreferences mPreferences;

	// otras variables
	private boolean isSearchBarOpen = false;
	/**
	 * The search flag is flipped inline with its animation call, while the edit flag is flipped
	 * only inside switchFooterBar.
	 */
	private boolean isEditBarOpen = false;

	// Animations
	private boolean isAdvertiseBarOpen = true;
	/**
	 * Rotation played on mRefreshView while a sync runs; onActivityResult cancels it when the
	 * result arrives.
	 */
	private Animation mRotationRefresh;

	// posición visible de la lista
	private int mCurPosition;
	/**
	 * Shared by both adapters, both tasks and the click listeners; it is created in
	 * LoadNotificationsTask.onPreExecute, so it stays null until the first load starts.
	 */
	private List<Notification> mNotificationsList;

	// quick action
	private QuickAction mQuickAction;
	private Handler mHandler = new Handler();
	/**
	 * Read from the arguments in onCreateView; when it is null, LoadNotificationsTask returns
	 * LOAD_TASK_FILTER_DESTROYED and the hosting activity is finished.
	 */
	private NotificationFilter queryFilter;
	private int offset = 0;
	private Boolean isLoyalty = false;
	private Boolean has_comments = false;
	private Boolean isGallery = false;
	private DrawerArrowDrawable drawerArrowDrawable;
	private ImageView imageView;

	/**
	 * Category title from the arguments; when it equals the unread-notifications string, the load
	 * task applies the protected-category rule.
	 */
	private String currentCategory;

	/**
	 * Created in onCreateView before setupWidgets, passed to each NotificationsTabletAdapter, and
	 * fed every scroll event by the list's scroll listener.
	 */
	private ScrollSpeedListener listener;
	private int catId;
	private boolean createdStateInDestroyView;

	public NotificationsListTabletFragment() {
		mContext = getActivity();
		// getInstance returns the library's shared loader; setupImageWorker initialises it with a
		// default configuration.
		imageLoader = ImageLoader.getInstance();
	}

	/**
	 * Decodes the Base64 text stored under the bgBase64 preference into a bitmap and shows it;
	 * setupWidgets calls this only when tipoListaNotificaciones is not 1.
	 */
	private void changeBg(ImageView imagenBackground) {
		byte[] decodedString = Base64.decode(mPreferences.getString("bgBase64", ""), Base64.DEFAULT);
		Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
		imagenBackground.setImageBitmap(bitmap);

	}

	/**
	 * Make view become visible / invisible
	 *
	 * @param view
	 * @param isVisible
	 * @param smoothState
	 */
	private void changeViewVisibleState(final View view, final boolean isVisible, boolean smoothState) {
		Animation animation;

		// smoothState selects a fade; otherwise the view slides by its own height, so a 120 px bar
		// being shown moves from 120 px below into place, and one being hidden slides 120 px down.
		if (isVisible) {
			// The view is made visible before animating so that the enter animation is drawn.
			view.setVisibility(View.VISIBLE);
			if (smoothState) {
				animation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
			} else {
				animation = new TranslateAnimation(0, 0, view.getHeight(), 0);
			}
		} else {
			if (smoothState) {
				animation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
			} else {
				animation = new TranslateAnimation(0, 0, 0, view.getHeight());
			}
			// A hiding view stays visible while it animates out and is set GONE only when the
			// animation ends, so the exit can be seen and the view stops taking layout space
			// afterwards.
			animation.setAnimationListener(new Animation.AnimationListener() {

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

		// Slides get a fixed 500 ms accelerating curve; the fades keep the durations of the system
		// animation resources.
		if (!smoothState) {
			animation.setDuration(500);
			animation.setInterpolator(new AccelerateInterpolator(1.0f));
		}

		view.startAnimation(animation);
	}

	/**
	 * Create QuickActions Menu
	 */
	private void createQuickAction() {
		Resources resources = getResources(); // con esto obtenermos acceso a
												// los recursos desde esta clase

		ActionItem qa_refresh = new ActionItem(QA_ID_REFRESH, resources.getString(R.string.qa_refresh),
				resources.getDrawable(R.drawable.ic_menu_refresh_blanco));
		// The search item exists only for tipoListaNotificaciones 3, where the header btnSearch is
		// not bound; the same check guards adding it, so the null item is never added.
		ActionItem qa_search = null;
		if (AppConfigUtils.getConfiguration(getActivity()).tipoListaNotificaciones == 3) {
			qa_search = new ActionItem(QA_ID_SEARCH, resources.getString(R.string.qa_seacrh),
					resources.getDrawable(R.drawable.ic_menu_search_blanco));
		}

		ActionItem qa_deleteitems = new ActionItem(QA_ID_ORGANIZE, resources.getString(R.string.qa_organize),
				resources.getDrawable(R.drawable.ic_menu_delete_blanco));

		// Items appear in the order added: refresh, search when present, then organize. The
		// listener switches on their ids, not their positions.
		mQuickAction = new QuickAction(getActivity(), 1);
		mQuickAction.addActionItem(qa_refresh);
		if (AppConfigUtils.getConfiguration(getActivity()).tipoListaNotificaciones == 3) {
			mQuickAction.addActionItem(qa_search);
		}
		mQuickAction.addActionItem(qa_deleteitems);

		// setup the action item click listener
		mQuickAction.setOnActionItemClickListener(quickActionOnItemClickListener);
	}

	/**
	 * Obtiene las imagenes de la notificación con id <code>idNotification</code>
	 *
	 * @param idNotification
	 *            id de la notificación
	 * @return lista de imagenes o <code>null</code> si no se encontró ninguna
	 */
	private ArrayList<String> getImagesURL(String idNotification) {
		String[] projection = new String[] { "image_url" };
		String selection = "id_notification = ?";

		// Returns every image_url row for the notification in provider order; an empty result or a
		// null cursor yields null, and the cursor is closed on both paths.
		Cursor c = mContext.getContentResolver().query(NotificationsContract.Images.CONTENT_URI, projection, selection,
				new String[] { idNotification }, null);
		Debug.Log("Recuperar las imagenes de la id " + idNotification);
		if (c != null && c.getCount() > 0) {
			ArrayList<String> imagesPaths = new ArrayList<String>();

			while (c.moveToNext()) {
				imagesPaths.add(c.getString(c.getColumnIndex(projection[0])));
			}
			c.close();

			return imagesPaths;
		} else {
			if (c != null) {
				c.close();
			}
			return null;
		}
	}

	private void requestUpdateDataToServer() {


		// Offline, the locally stored notifications are loaded at once. Online, nothing is loaded
		// here: ContentSyncService is started, and the list reloads when its ACTION_SYNC_RESULT
		// broadcast reaches ContentSyncReceiver.
		if (!Utils.networkAvailable(getActivity())) {
			showToast(R.string.error_network_not_available);
			new LoadNotificationsTask().execute();
			return;
		}

		Intent mIntent = new Intent(getActivity(), ContentSyncService.class);

		mIntent.putExtra("intent.extra.activity_request", true);
		getActivity().startService(mIntent);

		// The overflow menu is swapped for the spinning refresh view until onActivityResult
		// restores it.
		mMenuMoreover.setVisibility(View.GONE);
		mRefreshView.setVisibility(View.VISIBLE);
		mRefreshView.startAnimation(mRotationRefresh);
	}

	/**
	 * IMAGE LOADER
	 */
	protected ImageLoader imageLoader;
	/**
	 * Built in setupImageWorker.
	 */
	DisplayImageOptions options;

	private void setAndGoToDetailFragment(Notification n) {
		// Hands the notification to a new detail fragment as a Parcelable and records the same
		// id_fragment in ConstsTablet.ID_LAST_FRAGMENT before switching content. In landscape the
		// activity title shows the notification title, matching setupWidgets, which hides this
		// fragment's own title view there.
		DetailNotificationActivityTabletFragment mDetailFragment = new DetailNotificationActivityTabletFragment();
		Bundle bundle = new Bundle();
		bundle.putString("id_fragment", "push_notificaciones_fragment,90008");
		bundle.putParcelable("com.bridario.puublix2.extra.notification", n);
		mDetailFragment.setArguments(bundle);

		ConstsTablet.ID_LAST_FRAGMENT = "push_notificaciones_fragment,90008";

		((MainActivityTablet) getActivity()).switchContent(mDetailFragment);
		if (UtilTablet.getOrientacionPantalla(getActivity()) == Configuration.ORIENTATION_LANDSCAPE)
			((MainActivityTablet) getActivity()).setTitleScreen(n.getTitle());
	}

	private void setAndGoToFidelizationDetailFragment(Notification n) {
		// Same flow as setAndGoToDetailFragment, but with the loyalty detail fragment and its own
		// id_fragment value.
		DetailFidelizacionNotificationTabletFragment mDetailFragment = new DetailFidelizacionNotificationTabletFragment();
		Bundle bundle = new Bundle();
		bundle.putString("id_fragment", "push_notificaciones_fragment,90009");
		bundle.putParcelable("com.bridario.puublix2.extra.notification", n);

		mDetailFragment.setArguments(bundle);

		ConstsTablet.ID_LAST_FRAGMENT = "push_notificaciones_fragment,90009";

		((MainActivityTablet) getActivity()).switchContent(mDetailFragment);
		if (UtilTablet.getOrientacionPantalla(getActivity()) == Configuration.ORIENTATION_LANDSCAPE)
			((MainActivityTablet) getActivity()).setTitleScreen(n.getTitle());
	}

	private void setHeadBar() {
		// Runs only while attached, because the drawer and its colours come from the hosting
		// activity.
		if (isAdded() && (MainActivityTablet) getActivity() != null) {
			// Only portrait shows the drawer arrow, tinted with the configured foreground colour;
			// in landscape the indicator is hidden.
			if (UtilTablet.getOrientacionPantalla(getActivity()) == Configuration.ORIENTATION_PORTRAIT) {
				drawerArrowDrawable = new DrawerArrowDrawable(getActivity().getResources());
				drawerArrowDrawable
						.setStrokeColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));
				imageView.setImageDrawable(drawerArrowDrawable);
				// A NullPointerException anywhere in this wiring is caught and dropped, which
				// leaves the arrow drawn but without the drawer listener or the click handler.
				try {
					((MainActivityTablet) getActivity()).getDrawer().setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
						private float offset;
						private boolean flipped;

						@Override
						public void onDrawerSlide(View drawerView, float slideOffset) {
							// setParameter always receives the raw offset, so the arrow is half
							// morphed at 0.5; the flip state changes only close to the fully open
							// or fully closed ends.
							offset = slideOffset;

							// Sometimes slideOffset ends up so close to but not quite 1 or 0.
							if (slideOffset >= .995) {
								flipped = true;
								drawerArrowDrawable.setFlip(flipped);
							} else if (slideOffset <= .005) {
								flipped = false;
								drawerArrowDrawable.setFlip(flipped);
							}

							drawerArrowDrawable.setParameter(offset);
						}
					});

					imageView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Tapping the arrow closes the start drawer if it is visible and opens
							// it otherwise.
							if (((MainActivityTablet) getActivity()).getDrawer().isDrawerVisible(Gravity.START)) {
								((MainActivityTablet) getActivity()).getDrawer().closeDrawer(Gravity.START);
							} else {
								((MainActivityTablet) getActivity()).getDrawer().openDrawer(Gravity.START);
							}

						}
					});
				}catch (NullPointerException exception){
				}

			} else {
				imageView.setVisibility(View.GONE);
			}

		}
	}

	private void setupImageWorker() {
		imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));

		// Empty or failed URIs show R.drawable.bg; images are cached in memory only and decoded as
		// RGB_565, which uses two bytes per pixel instead of the four of ARGB_8888.
		options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.bg).showImageOnFail(R.drawable.bg)
				.cacheInMemory(true).cacheOnDisk(false).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new SimpleBitmapDisplayer()).build();
	}

	/**
	 * Search view components and configure then
	 *
	 * @param contentView
	 */
	private void setupWidgets(View contentView) {

		mHeadBar = (RelativeLayout) contentView.findViewById(R.id.headBar);
		mHeadBar.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));
		if (AppConfigUtils.getConfiguration(getActivity()).tipoListaNotificaciones != 1) {
			mImagenBackground = (ImageView) contentView.findViewById(R.id.background);
			changeBg(mImagenBackground);
		}
		mLayoutRootNode = (ViewGroup) contentView.findViewById(R.layout.base_list_fragement + offset);

		mSearchTextBoxView = (AutoCompleteTextView) contentView.findViewById(R.id.txtSearch);
		mNotificationsListView = (ListView) contentView.findViewById(R.id.notificationsList);
		mNotificationsListView.setOnScrollListener(listener);
		mHelpTextView = (TextView) contentView.findViewById(R.id.txt_help);

		mTitleTextView = (TextView) contentView.findViewById(R.id.titleScreen);
		mTitleTextView.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));
		mTitleTextView.setTypeface(AppConfigUtils.getRobotoBoldFont(getActivity()));

		// mFooterLeyendTextView is found only when tipoListaNotificaciones is not 3, so each later
		// use either repeats this check or is reached only for the other types.
		if (AppConfigUtils.getConfiguration(getActivity()).tipoListaNotificaciones != 3) {
			mFooterLeyendTextView = (TextView) contentView.findViewById(R.id.txtFooterLeyend);
		}

		mCancelSearchView = contentView.findViewById(R.id.btnCancelSearch);
		mSearchContainerView = contentView.findViewById(R.id.searchContainer);
		mSearchContainerView.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(mContext).mainColorHEX));
		mEditControlsView = contentView.findViewById(R.id.editControlsContainer);
		mLoadingProgressbarView = contentView.findViewById(R.id.loadingProgressbar);
		mNoDataView = contentView.findViewById(R.id.txtNoData);
		mRetryLoadingDataView = contentView.findViewById(R.id.btnRetryLoadingData);
		mContainerErrorControl = contentView.findViewById(R.id.containerErrorControl);
		mHeadBarLogoView = contentView.findViewById(R.id.logoEmpresa);
		mHelpContainerView = contentView.findViewById(R.id.help_container);
		mCloseHelpView = contentView.findViewById(R.id.btn_close_help);
		mDeleteView = contentView.findViewById(R.id.btnDelete);
		mCancelEditView = contentView.findViewById(R.id.btnCancelEdit);
		mMenuMoreover = contentView.findViewById(R.id.qa_menu);
		if (AppConfigUtils.getConfiguration(getActivity()).tipoListaNotificaciones != 3) {
			((TextView) mMenuMoreover)
					.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));
			((TextView) mMenuMoreover).setTypeface(AppConfigUtils.getToolsFont(getActivity()));
		}
		mRefreshView = (TextView) contentView.findViewById(R.id.btnRefresh);
		mRefreshView.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));
		mRefreshView.setTypeface(AppConfigUtils.getToolsFont(getActivity()));
		// btnSearch exists only for types other than 3; type 3 reaches search through the
		// quick-action item instead.
		if (AppConfigUtils.getConfiguration(getActivity()).tipoListaNotificaciones != 3) {
			btnSearch = (TextView) contentView.findViewById(R.id.btnSearch);
			btnSearch.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));
			btnSearch.setTypeface(AppConfigUtils.getToolsFont(getActivity()));
		}

		mCancelSearchView.setOnClickListener(this);
		mMenuMoreover.setOnClickListener(this);
		mDeleteView.setOnClickListener(this);
		mCancelEditView.setOnClickListener(this);
		mNoDataView.setOnClickListener(this);
		mRetryLoadingDataView.setOnClickListener(this);
		mHeadBarLogoView.setOnClickListener(this);
		mCloseHelpView.setOnClickListener(this);
		if (AppConfigUtils.getConfiguration(getActivity()).tipoListaNotificaciones != 3) {
			btnSearch.setOnClickListener(this);
		}
		mRotationRefresh = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation_refresh);

		// The rounded-corner backgrounds for the delete and cancel buttons are applied from
		// Honeycomb on; older versions keep the layout's backgrounds.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mDeleteView.setBackgroundResource(R.drawable.bg_button_rounded_left_corners);
			mCancelEditView.setBackgroundResource(R.drawable.bg_button_rounded_right_corners);
		}

		// The help panel appears only on the first visit: the flag is cleared at once, so it stays
		// hidden afterwards even if the user never closes it.
		if (mPreferences.getBoolean("notification_list_first_run", true)) {
			mHelpContainerView.setVisibility(View.VISIBLE);

			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putBoolean("notification_list_first_run", false);
			SharedPreferencesCompat.apply(editor);
		}

		mSearchTextBoxView.setOnItemClickListener(titleSuggestionsClickListener);
		ColorDrawable colorDivide = new ColorDrawable(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));
		// Dividers: type 2 gets the foreground colour at zero height and type 4 a 2 px line, while
		// types 1 and 3 keep the layout's divider.
		if (AppConfigUtils.getConfiguration(getActivity()).tipoListaNotificaciones != 1) {
			if (AppConfigUtils.getConfiguration(getActivity()).tipoListaNotificaciones == 2) {
				mNotificationsListView.setDivider(colorDivide);
				mNotificationsListView.setDividerHeight(0);
			} else {
				if (AppConfigUtils
						.getConfiguration(getActivity()).tipoListaNotificaciones != 3) {
					if (AppConfigUtils.getConfiguration(getActivity())
							.tipoListaNotificaciones == 4) {
						mNotificationsListView.setDivider(colorDivide);
						mNotificationsListView.setDividerHeight(2);

					}
				}
			}
		}
		mNotificationsListView.setOnItemClickListener(notificationClickListener);
		mNotificationsListView.setTextFilterEnabled(true);
		// Replaces the scroll listener set earlier in this method. Every event is still forwarded
		// to listener, and the adapter's isScrolling flag is true while the list moves. When
		// scrolling stops, the first visible position is kept in mCurPosition for
		// onSaveInstanceState and the next setSelection.
		mNotificationsListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				listener.onScrollStateChanged(view, scrollState);
				if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					mNotificationsAdapter.isScrolling = true;
				} else {
					mCurPosition = view.getFirstVisiblePosition();
					mNotificationsAdapter.isScrolling = false;
				}

			}
		});

		mMenuMoreover.setVisibility(View.VISIBLE);
		// The title comes from the Categoria argument, the same value onResume passes to the
		// activity title.
		mTitleTextView.setText(getArguments().getString("Categoria"));
		mTitleTextView.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));
		mHelpTextView.setText(R.string.notifications_list_help);
		if (UtilTablet.getOrientacionPantalla(getActivity()) == Configuration.ORIENTATION_LANDSCAPE) {
			mTitleTextView.setVisibility(View.GONE);
		}
		// imageView must be found before setHeadBar, which draws the arrow into it.
		imageView = (ImageView) contentView.findViewById(R.id.drawer_indicator);
		if (isAdded()) {
			setHeadBar();
		}
	}

	/**
	 * Toggle the edit bar; opening it is delayed
	 */
	private void switchFooterBar() {

		// Closing runs at once. Opening waits 600 ms, and the flag flips only when the runnable
		// runs, so isEditBarOpen stays false during that wait.
		if (isEditBarOpen) {
			isEditBarOpen = !isEditBarOpen;
			changeViewVisibleState(mEditControlsView, isEditBarOpen, false);
		} else {
			mHandler.postDelayed(new Runnable() {
				public void run() {
					isEditBarOpen = !isEditBarOpen;
					changeViewVisibleState(mEditControlsView, isEditBarOpen, false);
				}
			}, 600);
		}
	}

	/**
	 * Update Totales de notificaciones(create listview footer)
	 */
	private void updateFooterLeyend() {
		int totalNumberOfNotifications = 0;
		int numOfNewNotifications = 0;
		String mItemsCounterText;

		if (mNotificationsList != null) {
			for (int i = 0; i < mNotificationsList.size(); i++) {
				totalNumberOfNotifications++;

				if (mNotificationsList.get(i).isNew()) {
					numOfNewNotifications++;
				}
			}
		}
		// An empty or not yet created list shows the no-data view; this method never hides it
		// again.
		if (totalNumberOfNotifications == 0) {
			mNoDataView.setVisibility(View.VISIBLE);
		}
		// getResources needs the fragment attached. For example, 5 notifications with 2 new give
		// the plural text for 5 followed by the plural text for 2; with none new, only the first
		// part is used.
		if (isAdded()) {
			// inicializar el texto del contador de elementos con el número total de notificaciones
			mItemsCounterText = getResources().getQuantityString(R.plurals.totalNumberOfNotifications,
					totalNumberOfNotifications, totalNumberOfNotifications);

			// si hay notificaciones no leídas, retocar el texto del contador de elementos para incluir su conteo
			if (numOfNewNotifications > 0) {
				mItemsCounterText += getResources().getQuantityString(R.plurals.numberOfNewNotifications,
						numOfNewNotifications, numOfNewNotifications);
			}

			// finalmente asignar el texto al objeto correspondiente y el listo
			if (AppConfigUtils.getConfiguration(getActivity()).tipoListaNotificaciones != 3) {
				mFooterLeyendTextView.setText(mItemsCounterText);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// ContentSyncReceiver also calls this with request code 1 and RESULT_OK, so sync
		// broadcasts arrive here. The spinner is stopped and the menu restored for any such call,
		// before the action is checked.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {

			mRotationRefresh.cancel();
			mRefreshView.clearAnimation();
			mRefreshView.setVisibility(View.GONE);
			mMenuMoreover.setVisibility(View.VISIBLE);

			/**
			 * Se recibió intent desde ContentSyncService con los resultados de
			 * la sincronización para actualizar interfaz
			 */
			if (data.getAction().equals("com.bridario.puublix2.action.ACTION_SYNC_RESULT")) {
				Bundle mExtras = data.getExtras();

				// The list is reloaded whenever extras are present, whatever the sync result.
				// NEW_NOTIFICATIONS also shows a centred count toast (3 gives the plural text for
				// 3), and INFO_NOT_AVAILABLE shows a centred message.
				if (mExtras != null) {
					ContentSyncService.SyncResult mServiceResult = (ContentSyncService.SyncResult) mExtras
							.getSerializable("com.bridario.puublix2.extra.sync_service_result");

					if (mServiceResult == ContentSyncService.SyncResult.NEW_NOTIFICATIONS) {
						int mNewNotificationsCount = mExtras.getInt("com.bridario.puublix2.extra.num_notifications");
						String yourMessage = getResources().getQuantityString(R.plurals.notifications_available,
								mNewNotificationsCount, mNewNotificationsCount);
						Toast mToast = Toast.makeText(getActivity(), yourMessage, Toast.LENGTH_SHORT);
						mToast.setGravity(Gravity.CENTER, 0, 0);
						mToast.show();
					} else if (mServiceResult == ContentSyncService.SyncResult.INFO_NOT_AVAILABLE) {
						showToast(R.string.info_not_available, Gravity.CENTER);
					}

					new LoadNotificationsTask().execute(); // recargar información
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view == mCancelSearchView) { // cancelando modo búsqueda
			// isSearchBarOpen was true, so the inline toggle closes the bar; an empty constraint
			// is then passed to the adapter's filter.
			changeViewVisibleState(mSearchContainerView, (isSearchBarOpen = !isSearchBarOpen), true);

			mSearchTextBoxView.setText(""); // limpiando texto de búsqueda
			mNotificationsAdapter.getFilter(mSearchContainerView.getId()).filter("");

			// After a search, the footer is shown for type 1 and hidden for types 2 and 4; type 3
			// has no footer view.
			if (AppConfigUtils.getConfiguration(getActivity()).tipoListaNotificaciones == 1) {

				mFooterLeyendTextView.setVisibility(View.VISIBLE);
			} else if (AppConfigUtils.getConfiguration(getActivity()).tipoListaNotificaciones == 2) {

				mFooterLeyendTextView.setVisibility(View.GONE);

			} else if (AppConfigUtils
					.getConfiguration(getActivity()).tipoListaNotificaciones != 3) {
				if (AppConfigUtils
						.getConfiguration(getActivity()).tipoListaNotificaciones == 4) {

					mFooterLeyendTextView.setVisibility(View.GONE);
				}
			}

			// The keyboard is hidden because the search box that held focus is gone.
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mSearchTextBoxView.getWindowToken(), 0);

		} else if (view == mDeleteView) { // borrando notificaciones
			// Deletes the items ticked in edit mode on a background task.
			new DeleteNotificationsTask().execute();
		} else if (view == mMenuMoreover) {
			mQuickAction.show(view);
		} else if (view == mCancelEditView) {
			switchFooterBar(); // notificaciones ya no serán eliminadas
			mNotificationsAdapter.deactivateEditMode();
			mNotificationsAdapter.notifyDataSetChanged();
		} else if (view == mNoDataView) {
			// Tapping the no-data view starts a sync, or a local reload when offline.
			requestUpdateDataToServer();
		} else if (view == mRetryLoadingDataView) {
			new LoadNotificationsTask().execute();
		} else if (view == mHeadBarLogoView) {
		} else if (view == mCloseHelpView) {
			Utils.hideAndAnimateView(getActivity(), mHelpContainerView);
		} else if (view == btnSearch) {
			// A null list, meaning no load has started, still opens the search bar; only a loaded
			// empty list shows the no-data toast.
			if (mNotificationsList != null && mNotificationsList.size() == 0) {
				showToast(R.string.no_data_2);
			} else {
				if (!isSearchBarOpen) {
					changeViewVisibleState(mSearchContainerView, (isSearchBarOpen = !isSearchBarOpen), true);
					mFooterLeyendTextView.setVisibility(View.GONE);
				}
				mSearchTextBoxView.requestFocus();
			}
		}
	}

	/**
	 * Inflate the layout and call setupWidgets method for search and
	 * configure components
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mContentView;

		// The layout is chosen by the app configuration and inflated without a parent.
		mContentView = inflater.inflate(AppConfigUtils.getNotificationListLayout(getActivity()), null);
		// mPreferences and mContext must be set before setupWidgets, which reads the preferences
		// for the background and the first-run help and uses mContext for the search bar colour.
		mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		mContext = getActivity();

		Bundle bundle = this.getArguments();
		if (bundle != null) {
			currentCategory = bundle.getString("Categoria");
		}
		setupImageWorker();
		// Created before setupWidgets, which attaches it to the list.
		listener = new ScrollSpeedListener();

		if (getArguments() != null) {
			catId = getArguments().getInt("com.bridario.puublix2.extra.category_id", 0);
			queryFilter = (NotificationFilter) getArguments().getSerializable("com.bridario.puublix2.extra.notification_filter");
		}

		// verificar si hay un estado de la actividad guardado
		if (savedInstanceState != null) {
			// The restored position takes effect after the next load, through setSelection.
			mCurPosition = savedInstanceState.getInt(EXTRA_CUR_POSITION);
		}

		setupWidgets(mContentView);
		createQuickAction();
		return mContentView;
	}

	@Override
	public void onDestroyView() {
		// Drops the list's adapter and references, empties the shared list and then removes this
		// fragment by its tag; any exception in these steps is caught and ignored.
		super.onDestroyView();
		try {
			mNotificationsListView.setAdapter(null);
			mNotificationsListView = null;
			mNotificationsTitleAdapter = null;
			mNotificationsAdapter = null;
			mNotificationsList.clear();

			Fragment fragment = (getFragmentManager().findFragmentByTag(this.getTag()));
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			ft.remove(fragment);
			ft.commit();

		} catch (Exception e) {
		}

	}

	// receivers
	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(mContentUpdateReceiver);
		getActivity().unregisterReceiver(mContentSyncReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		// On each resume, this fragment's id_fragment is recorded as the last fragment and a sync
		// (or, offline, a local load) is started, so the list refreshes every time the fragment
		// returns.
		if (isAdded()) {
			ConstsTablet.ID_LAST_FRAGMENT = getArguments().getString("id_fragment");
			requestUpdateDataToServer();

			IntentFilter mIfContentUpdate = new IntentFilter();

			mIfContentUpdate.addAction("com.bridario.puublix2.action.remote_add_notification");
			mIfContentUpdate.addAction("com.bridario.puublix2.action.remote_update_notification");
			mIfContentUpdate.addAction("com.bridario.puublix2.action.remote_delete_notification");
			getActivity().registerReceiver(mContentUpdateReceiver, mIfContentUpdate);

			IntentFilter mIfContentSync = new IntentFilter("com.bridario.puublix2.action.ACTION_SYNC_RESULT");
			getActivity().registerReceiver(mContentSyncReceiver, mIfContentSync);

			((MainActivityTablet) getActivity()).setTitleScreen(getArguments().getString("Categoria"));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the scroll position is saved; the notifications themselves are reloaded from the
		// provider.
		outState.putInt(EXTRA_CUR_POSITION, mCurPosition);
	}

	/**
	 * Activar los servicios de ralnevan cuando la aplicación se inicia (se obtiene
	 * la clave de la aplicación de ralnevan y el ID de proyecto del servicio de
	 * notificaciones en la nube para Android)
	 */
	@Override
	public void onStart() {
		super.onStart();

		// solo activar ralnevan si hay una AppKey definida
		if (!mPreferences.getString("ralnevan", "").equals("")) {
			// The key passed comes from the app configuration; the preference is only checked for
			// being non-empty.
			RalnevanSDK.start(getActivity(),
					AppConfigUtils.getConfiguration(getActivity()).ralnevanKey,
					"YOUR_GCM_SENDER_ID");
		}
	}

	// Mostrar un toast para mostrar mensajes al usuario
	public void showToast(int idMessage) {
		// Defaults to the bottom of the screen.
		showToast(idMessage, Gravity.BOTTOM);
	}

	// Mostrar un toast para mostrar mensajes al usuario
	public void showToast(int idMessage, int gravity) {
		Toast toast = Toast.makeText(getActivity(), idMessage, Toast.LENGTH_SHORT);
		toast.setGravity(gravity, 0, 0);
		toast.show();
	}

	/**
	 * Listeners
	 */

	private AdapterView.OnItemClickListener titleSuggestionsClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> l, View v, int position, long id) {
			// position comes from the suggestion dropdown and is resolved through
			// mNotificationsTitleAdapter, not the list adapter.
			Notification mSelectedNotification = mNotificationsTitleAdapter.getItem(position);

			Utils.vibrate(getActivity());

			// verificar tipo de notificación apara definir la activity que
			// tiene que abrir
			Integer idTargetClass = AppConfigUtils.getConfiguration(getActivity()).categoryIdMapFormPushId
					.get(mSelectedNotification.getCategory());
			// isLoyalty and isGallery are fields, so each click starts them from false.
			isLoyalty = false;
			isGallery = false;
			// Two lookups: the notification's push category id maps to a category id, which maps
			// to a Categoria. A missing entry at either step leaves both flags false, so the
			// default detail opens.
			if (idTargetClass != null) {
				Categoria mCategory = AppConfigUtils
						.getConfiguration(getActivity()).categoryMapById.get(idTargetClass);

				if (mCategory != null) {

					// Only push and calendar categories can be loyalty, and only when extraData
					// holds Boolean TRUE under loyalty. A gallery category is therefore never
					// loyalty, and the gallery branch is checked first.
					if (mCategory.type.equals("push") || mCategory.type.equals("calendar")) {
						isLoyalty = Boolean.TRUE.equals(mCategory.extraData.get("loyalty"));
					}
					if (mCategory.type.equals("gallery")) {
						isGallery = true;
					} else {
						isGallery = false;
					}
				}
			}

			// Gallery: the notification is marked read and the gallery activity opens at the first
			// image; with no stored images nothing opens, though the notification is still marked
			// read.
			if (isGallery) {// gallery detail
				ArrayList<String> imagesPaths = getImagesURL(mSelectedNotification.get_id());

				mSelectedNotification.setContext(mContext);
				mSelectedNotification.markAsRead();
				if (imagesPaths != null) {
					Intent intent = new Intent(mContext, ImageGalleryActivity.class);
					intent.putStringArrayListExtra("com.bridario.puublix2.extra.images_paths", imagesPaths);
					intent.putExtra("com.bridario.puublix2.extra.pos_image_selected", 0);

					mContext.startActivity(intent); // launch gallery activity
					((Activity) mContext).overridePendingTransition(R.anim.activity_open_enter,
							R.anim.activity_close_exit); // animacion de salida y
					// de entrada

				}
			} else if (isLoyalty) {// Loyalty detail
				setAndGoToFidelizationDetailFragment(mSelectedNotification);
			} else {
				// OTRO TIPO DE DETALLE SEGUN CATEGORY
				if (!AppConfigUtils.isTablet(getActivity())) {
					// Phones open the configured detail activity with the notification as an
					// extra.
					Intent intent = new Intent(getActivity(),
							AppConfigUtils.getNotificationDetailClass(getActivity()));
					intent.putExtra("com.bridario.puublix2.extra.notification", mSelectedNotification);
					startActivity(intent);
				} else {
					// Tablets switch to the detail fragment only when
					// ConstsTablet.TIPO_MENU_TABLET is positive; otherwise nothing opens.
					if (ConstsTablet.TIPO_MENU_TABLET > 0) {
						setAndGoToDetailFragment(mSelectedNotification);
					}
				}

			}
			// The keyboard is hidden after a suggestion is picked, whichever route was taken.
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mSearchTextBoxView.getWindowToken(), 0);

		}

	};

	private AdapterView.OnItemClickListener notificationClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> l, View v, int position, long id) {
			// Same routing as titleSuggestionsClickListener, but the item comes from the list
			// adapter at the tapped position.
			final Notification mSelectedNotification = (Notification) mNotificationsAdapter.getItem(position);
			Utils.vibrate(getActivity());

			// verificar tipo de notificación apara definir la activity que
			// tiene que abrir
			Integer idTargetClass = AppConfigUtils.getConfiguration(getActivity()).categoryIdMapFormPushId
					.get(mSelectedNotification.getCategory());
			// isLoyalty and isGallery are fields, so each click starts them from false.
			isLoyalty = false;
			isGallery = false;
			if (idTargetClass != null) {
				Categoria mCategory = AppConfigUtils
						.getConfiguration(getActivity()).categoryMapById.get(idTargetClass);

				if (mCategory != null) {

					if (mCategory.type.equals("push") || mCategory.type.equals("calendar")) {
						isLoyalty = Boolean.TRUE.equals(mCategory.extraData.get("loyalty"));
					}
					if (mCategory.type.equals("gallery")) {
						isGallery = true;
					} else {
						isGallery = false;
					}
				}
			}

			if (isGallery) {// gallery detail
				ArrayList<String> imagesPaths = getImagesURL(mSelectedNotification.get_id());

				mSelectedNotification.setContext(mContext);
				mSelectedNotification.markAsRead();
				if (imagesPaths != null) {
					Intent intent = new Intent(mContext, ImageGalleryActivity.class);
					intent.putStringArrayListExtra("com.bridario.puublix2.extra.images_paths", imagesPaths);
					intent.putExtra("com.bridario.puublix2.extra.pos_image_selected", 0);

					mContext.startActivity(intent); // launch gallery activity
					((Activity) mContext).overridePendingTransition(R.anim.activity_open_enter,
							R.anim.activity_close_exit); // animacion de salida y
					// de entrada

				}
			} else if (isLoyalty) {// Loyalty detail
				setAndGoToFidelizationDetailFragment(mSelectedNotification);
			} else {
				// OTRO TIPO DE DETALLE SEGUN CATEGORY
				if (!AppConfigUtils.isTablet(getActivity())) {
					Intent intent = new Intent(getActivity(),
							AppConfigUtils.getNotificationDetailClass(getActivity()));
					intent.putExtra("com.bridario.puublix2.extra.notification", mSelectedNotification);
					startActivity(intent);
				} else {
					if (ConstsTablet.TIPO_MENU_TABLET > 0) {
						setAndGoToDetailFragment(mSelectedNotification);
					}
				}

			}
			// 500 ms after routing, and only while attached, the list is re-sorted by
			// Notification's natural order and the footer counts are refreshed; the adapter check
			// covers onDestroyView having cleared it in the meantime.
			if (isAdded()) {
				if (mNotificationsList != null) {
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Collections.sort(mNotificationsList);

							if (mNotificationsAdapter != null) {
								mNotificationsAdapter.notifyDataSetChanged();
							}
							updateFooterLeyend();

						}
					}, 500);
				}

			}

		}

	};
	/**
	 * QuickAction OnItemClick
	 */
	private QuickAction.OnActionItemClickListener quickActionOnItemClickListener = new QuickAction.OnActionItemClickListener() {

		@Override
		public void onItemClick(QuickAction source, int pos, int actionId) {
			switch (actionId) {
				case QA_ID_REFRESH:
					requestUpdateDataToServer();

					break;

				case QA_ID_SEARCH:
					// Search opens when the list is non-empty or not loaded yet; if the bar is
					// already open, the box just takes focus again.
					if (mNotificationsList == null || mNotificationsList.size() != 0) {
						if (!isSearchBarOpen) {
							changeViewVisibleState(mSearchContainerView, (isSearchBarOpen = !isSearchBarOpen), true);
						}
						mSearchTextBoxView.requestFocus();
					} else {
						showToast(R.string.no_data_2);
					}
					break;

				case QA_ID_ORGANIZE:
					// Organize needs a loaded, non-empty list and does nothing while the edit bar
					// is open. Edit mode on the adapter starts at once, while the bar itself
					// appears after switchFooterBar's delay.
					if (mNotificationsList != null && mNotificationsList.size() != 0) {
						if (!isEditBarOpen) {
							// switch header and bottom bar
							switchFooterBar();
							mNotificationsAdapter.activateEditMode();
							mNotificationsAdapter.notifyDataSetChanged();
						}
					} else {
						showToast(R.string.no_data_2);
					}

					break;
			}
		}

	};

	/**
	 * UI Threads
	 */

	class DeleteNotificationsTask extends AsyncTask<Void, Void, Integer> {

		/**
		 * Notifications deleted in doInBackground; onPostExecute removes them from
		 * mNotificationsList.
		 */
		private final List<Notification> mDeletedList = new ArrayList<Notification>();

		@Override
		protected Integer doInBackground(Void... params) {
			int mNumOfDeletedItems;

			// Each selected notification deletes itself, using the activity as its context.
			for (int i = 0; i < mNotificationsList.size(); i++) {
				Notification n = mNotificationsList.get(i);

				if (n.isSelected()) {
					n.setContext(getActivity());
					n.delete();
					mDeletedList.add(n);
				}
			}
			mNumOfDeletedItems = mDeletedList.size();
			// Selected items are collected first and removed in onPostExecute, on the UI thread. Removing them inside
			// the index loop would shift the remaining items and skip the one after each removal.

			return mNumOfDeletedItems;
		}

		@Override
		protected void onPostExecute(Integer mNumberOfDeletedItems) {
			// Removal happens here, on the UI thread, before the adapter is told the data changed.
			mNotificationsList.removeAll(mDeletedList);
			if (mNotificationsAdapter != null) {
				mNotificationsAdapter.notifyDataSetChanged();
			}

			if (getActivity() != null) {
				getActivity().removeDialog(DELETE_PROGRESSBAR_DIALOG);
			}
			// An open search bar is cleared and closed, and the footer is shown again for list
			// types that have one.
			if (isSearchBarOpen) {
				mSearchTextBoxView.setText("");

				if (AppConfigUtils.getConfiguration(getActivity()).tipoListaNotificaciones != 3) {
					mFooterLeyendTextView.setVisibility(View.VISIBLE);
				}

				changeViewVisibleState(mSearchContainerView, (isSearchBarOpen = !isSearchBarOpen), true);
			}

			if (isAdded()) {
				// The adapters are rebuilt on the shortened list, the position restored, the edit
				// bar closed and the count toast shown only when notifications remain. For
				// example, deleting 2 of 5 rebuilds on 3 and shows the plural text for 2.
				if (mNotificationsList.size() > 0) {
					mNotificationsAdapter = new NotificationsTabletAdapter(getActivity(), listener, mNotificationsList);
					mNotificationsTitleAdapter = new NotificationsTitleAdapter(getActivity(), R.layout.custom_drop_down,
							mNotificationsList);
					mNotificationsListView.setAdapter(mNotificationsAdapter);
					mNotificationsListView.setSelection(mCurPosition);
					mSearchTextBoxView.setAdapter(mNotificationsTitleAdapter);
					switchFooterBar();
					updateFooterLeyend();
					String yourMessage = getResources().getQuantityString(R.plurals.deletedNotifications,
							mNumberOfDeletedItems, mNumberOfDeletedItems);
					Toast.makeText(getActivity(), yourMessage, Toast.LENGTH_SHORT).show();
				}

			}
		}

		@Override
		protected void onPreExecute() {

			// The progress dialog is owned by the activity and keyed by DELETE_PROGRESSBAR_DIALOG.
			getActivity().showDialog(DELETE_PROGRESSBAR_DIALOG);
		}

	}

	@SuppressWarnings("unused")
	class LoadNotificationsTask extends AsyncTask<Void, Void, Integer> {

		/** Filled in the background and handed to mNotificationsList on the UI thread, so the list's adapter never sees it change. */
		private final List<Notification> loaded = new ArrayList<Notification>();

		@Override
		protected Integer doInBackground(Void... params) {
			// Result stays LOAD_TASK_NO_NOTIFICATIONS for a null or empty cursor, becomes FOUND
			// when rows exist, and becomes INTERNAL_ERROR on any exception; a null filter returns
			// FILTER_DESTROYED before querying.
			Integer mResult = LOAD_TASK_NO_NOTIFICATIONS;

			String[] projection = new String[] { "_id", "version",
					"id_category", "created_at", "start_date",
					"end_date", "cover_image", "title",
					"description", "dateCalendar", "is_new" };

			if (queryFilter == null) {
				return LOAD_TASK_FILTER_DESTROYED;
			}

			Cursor c = null;
			try {

				// Rows arrive sorted by start_date and then _id, but loaded is re-sorted by
				// Notification's natural order afterwards, and that decides the final order.
				c = getActivity().getContentResolver().query(NotificationsContract.Notifications.CONTENT_URI, projection,
						queryFilter.getSelection(), queryFilter.getSelectionArgs(), "start_date, _id asc");

				if (c != null) {
					loaded.clear();

					if (c.getCount() > 0) {
						mResult = LOAD_TASK_FOUND_NOTIFICATIONS;
					}
					while (c.moveToNext()) {
						Notification notification = new Notification();
						notification.set_id(c.getString(c.getColumnIndex(projection[0])));
						notification.setVersionCode(c.getInt(c.getColumnIndex(projection[1])));
						notification.setCategory(c.getInt(c.getColumnIndex(projection[2])));
						notification.setCreationDate(c.getLong(c.getColumnIndex(projection[3])));
						notification.setStartDate(c.getLong(c.getColumnIndex(projection[4])));
						notification.setEndDate(c.getLong(c.getColumnIndex(projection[5])));
						notification.setCoverImage(c.getString(c.getColumnIndex(projection[6])));
						notification.setTitle(c.getString(c.getColumnIndex(projection[7])));
						notification.setDescription(c.getString(c.getColumnIndex(projection[8])));
						notification.setDateCalendar(c.getString(c.getColumnIndex(projection[9])));
						notification.isNew(c.getInt(c.getColumnIndex(projection[10])) > 0);
						// Same two-map lookup as the click listeners, from push category id to
						// Categoria.
						Categoria categoria = AppConfigUtils.getConfiguration(getActivity()).categoryMapById.get(AppConfigUtils.getConfiguration(getActivity()).categoryIdMapFormPushId.get(notification.getCategory()));
						// getIdParent is parsed as an int here. A push category missing from
						// the configuration, or a non-numeric parent id, throws, and the whole load
						// ends as LOAD_TASK_INTERNAL_ERROR.
						int cParent = Integer.valueOf(categoria.getIdParent());
						Categoria mCategoryParent = AppConfigUtils
								.getConfiguration(getActivity()).categoryMapById.get(cParent);

						// Unread-list rule: a notification is left out only when its own
						// category's protected string is empty and its parent category exists with
						// a non-empty one. So category "" under parent "x" is skipped, while
						// category "x" is kept. Any other or null current category keeps every
						// row.
						if (currentCategory != null) {
							if (currentCategory.equals(getActivity().getString(R.string.unread_notifications))) {
								if (!categoria.getProtectedStr().equals("")) {

									loaded.add(notification);

								} else if (mCategoryParent != null) {
									loaded.add(notification);
									if (!mCategoryParent.getProtectedStr().equals("")) {
										loaded.remove(notification);
									}

								} else {
									loaded.add(notification);
								}
							} else {
								loaded.add(notification);
							}
						} else {
							loaded.add(notification);
						}
					}
					c.close();
					Collections.sort(loaded);
				}
			} catch (Exception e) {
				Debug.LogError(e);
				mResult = LOAD_TASK_INTERNAL_ERROR;
			} finally {
				// The cursor is still open here only if an exception cut the loop short; the
				// isClosed check avoids closing it twice.
				if (c != null && !c.isClosed()) {
					c.close();
				}
			}

			return mResult;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The list is replaced with loaded for every result, including errors, before the
			// result is examined.
			mNotificationsList.clear();
			mNotificationsList.addAll(loaded);
			mLoadingProgressbarView.setVisibility(View.INVISIBLE);

			switch (result) {
				// A missing filter finishes the hosting activity; no views are updated.
				case LOAD_TASK_FILTER_DESTROYED:
					getActivity().finish();
					return;

				case LOAD_TASK_INTERNAL_ERROR:
					// An error swaps the no-data view for the retry control, whose click starts a
					// new load.
					mNoDataView.setVisibility(View.GONE);
					mContainerErrorControl.setVisibility(View.VISIBLE);
					break;

				case LOAD_TASK_NO_NOTIFICATIONS:
					mNoDataView.setVisibility(View.VISIBLE);
					break;

				case LOAD_TASK_FOUND_NOTIFICATIONS:
					// The adapter is always cleared first, so a non-empty list gets a fresh
					// NotificationsTabletAdapter and title adapter on each load.
					mNotificationsAdapter = null; // important!
					if (isAdded()) {
						if (mNotificationsAdapter == null) {
							if (mNotificationsList.size() > 0) {
								mNotificationsAdapter = new NotificationsTabletAdapter(getActivity(), listener,
										mNotificationsList);
								/* Create titleAdapter for SearchBar */
								mNotificationsTitleAdapter = new NotificationsTitleAdapter(getActivity(),
										R.layout.custom_drop_down, mNotificationsList);
								mNotificationsListView.setAdapter(mNotificationsAdapter);
								mSearchTextBoxView.setAdapter(mNotificationsTitleAdapter);
							}

						} else {
							mNotificationsAdapter.notifyDataSetChanged();
						}

						/**
						 * Cambiar propiedades de todos los elementos a excepción
						 * del ListView a invisibles(según corresponda)
						 */
						if (mNoDataView.getVisibility() == View.VISIBLE) {
							mNoDataView.setVisibility(View.GONE);
						}

						if (mContainerErrorControl.getVisibility() == View.VISIBLE) {
							mContainerErrorControl.setVisibility(View.GONE);
						}

						// The list fades back in and returns to mCurPosition, the first visible
						// row recorded at the last idle scroll or restored from saved state.
						Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
						mNotificationsListView.startAnimation(fadeIn);
						mNotificationsListView.setVisibility(View.VISIBLE);
						mNotificationsListView.setSelection(mCurPosition);

					}
					if (isAdded()) {
						updateFooterLeyend();
					}
					break;

			}
		}

		@Override
		protected void onPreExecute() {
			// Hides the list and shows the progress bar. mNotificationsList is created here on the
			// first load, which is why it can be null before then.
			mNotificationsListView.setVisibility(View.GONE);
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
	/**
	 * Registered in onResume for the remote add, update and delete actions.
	 */
	public class ContentUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A reload starts for any of these actions, then a toast names which change arrived.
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
	 * BroadcastReceiver
	 */
	public class ContentSyncReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Routes the sync broadcast through onActivityResult with request code 1 and
			// RESULT_OK, the values that method checks for.
			onActivityResult(1, Activity.RESULT_OK, intent);
		}
	}
}
