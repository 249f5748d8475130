/*
 * Shows a list of notifications read from a content provider with a NotificationFilter, plus a
 * footer that counts total and new entries. onCreateView reads the category id from the arguments,
 * sets the loyalty flag, restores the saved scroll position, wires the widgets and starts
 * LoadNotificationsTask. That task clears the shared mNotificationsList on the UI thread, fills it
 * in the background, then binds it to the adapter and updates the footer. DeleteNotificationsTask
 * removes the selected entries from the same list and rebuilds the adapter. Tapping a row opens a
 * detail activity chosen by the loyalty flag, and mCurPosition, kept by the scroll listener, is
 * reapplied after each load or delete.
 */
package net.bridario.core.v2.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.bridario.core.v1.commons.components.provider.NotificationsContract;
import net.bridario.core.v1.commons.model.Notification;
import net.bridario.core.v1.commons.model.NotificationFilter;
import net.bridario.core.v1.commons.util.Debug;
import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.adapters.CalendarNotificationsAdapter;
import net.bridario.core.v2.model.Categoria;
import net.bridario.demoja5291id4767.R;

import unnamed.AppConfigUtils;

public class CalendarioNotificationsListFragment extends Fragment {

	private Context mContext;
	/**
	 * Supplies the selection, selection arguments and sort order for the provider query. It is
	 * only set by the one-argument constructor; with the no-argument constructor it stays null and
	 * loading ends with LOAD_TASK_FILTER_DESTROYED.
	 */
	private NotificationFilter queryFilter;
	/**
	 * Holds a Boolean cast from the category's extraData, which may be null. It is therefore
	 * tested with Boolean.TRUE.equals rather than unboxed.
	 */
	private Boolean isLoyalty = false;
	protected static final long TIME_BETWEEN_BANNERS = 6000;

	private ViewGroup mLayoutRootNode;
	private ListView mNotificationsListView;
	private TextView mFooterLeyendTextView;
	private CalendarNotificationsAdapter mNotificationsAdapter; 
	private View mLoadingProgressbarView;
	private List<Notification> mNotificationsList;

	private ProgressDialog mProgressDialogView;

	//Control de resultados de la tarea: LoadNotificationsTask
	private final int LOAD_TASK_FILTER_DESTROYED = -2;
	/**
	 * Result codes returned by LoadNotificationsTask.doInBackground and checked in onPostExecute.
	 * Only LOAD_TASK_FOUND_NOTIFICATIONS shows the list, and only LOAD_TASK_FILTER_DESTROYED skips
	 * the footer update.
	 */
	private final int LOAD_TASK_INTERNAL_ERROR = -1;
	private final int LOAD_TASK_NO_NOTIFICATIONS = 0;
	private final int LOAD_TASK_FOUND_NOTIFICATIONS = 1;

	//Dialogs IDs.
	private final int SYNC_PROGRESSBAR_DIALOG = 1;
	private final int DELETE_PROGRESSBAR_DIALOG = 2;

	/**
	 * Bundle key that onCreateView reads from savedInstanceState to restore mCurPosition.
	 */
	private final String EXTRA_CUR_POSITION = "listview_cur_position";

	/**
	 * First visible row, recorded when scrolling stops and passed to setSelection after a load or
	 * delete so the list keeps its place.
	 */
	private int mCurPosition;
	private int catId;

	/**
	 * Used by the click listener to run a delayed refresh on the thread that created the fragment.
	 */
	private Handler mHandler = new Handler();
	private int offset = 0;

	public CalendarioNotificationsListFragment() {
	}

	public CalendarioNotificationsListFragment(NotificationFilter queryFilter){
		this.queryFilter = queryFilter;
	}

	/*
	 * ************************* Background tasks
	 * *****************************************
	 */

	class DeleteNotificationsTask extends AsyncTask<Void, Void, Integer> {

		private DeleteNotificationsTask() {}

		@Override
		protected void onPreExecute() {
			getActivity().showDialog(DELETE_PROGRESSBAR_DIALOG);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Selected items are first gathered into removeList and removed only after the loop,
			// so the list is not shortened while it is indexed by i.
			final List<Notification> removeList = new ArrayList<Notification>();
			for (int i = 0; i < mNotificationsList.size(); i++) {
				final Notification current = mNotificationsList.get(i);
				if (current.isSelected()) {
					current.setContext(getActivity());
					current.delete();
					removeList.add(current);
				}
			}

			// The count is taken before removeAll so the toast reports how many were deleted, for
			// example 3 out of 10.
			final Integer n_notifications_deleted = removeList.size();
			mNotificationsList.removeAll(removeList);

			return n_notifications_deleted;
		}

		@Override
		protected void onPostExecute(Integer n_notifications_deleted) {
			if (mProgressDialogView != null && mProgressDialogView.isShowing()) {
				getActivity().removeDialog(DELETE_PROGRESSBAR_DIALOG);
			}

			// A new adapter is built over the shortened list and the saved position is reapplied,
			// so the view does not depend on the old adapter's state.
			mNotificationsAdapter = new CalendarNotificationsAdapter(
					getActivity(), mNotificationsList);
			mNotificationsListView.setAdapter(mNotificationsAdapter);

			mNotificationsListView.setSelection(mCurPosition);

			updateFooterLeyend();

			final String toastText = getResources().getQuantityString(
					R.plurals.deletedNotifications, n_notifications_deleted,
					n_notifications_deleted);
			Toast.makeText(getActivity(), toastText, Toast.LENGTH_SHORT).show();
		}
	}

	class LoadNotificationsTask extends AsyncTask<Void, Void, Integer> {

		private LoadNotificationsTask() {}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the query: the list is hidden while loading, and the
			// same list instance is cleared rather than replaced, so an adapter already wrapping
			// it sees the refill through notifyDataSetChanged.
			mNotificationsListView.setVisibility(View.GONE);
			mLoadingProgressbarView.setVisibility(View.VISIBLE);

			if (mNotificationsList == null) {
				mNotificationsList = new ArrayList<Notification>();
			} else {
				mNotificationsList.clear();
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			Integer load_result = LOAD_TASK_NO_NOTIFICATIONS;
			// These column names must match the getColumnIndex lookups below; a name missing here
			// makes getColumnIndex return -1 and the cursor read fail, which the catch turns into
			// LOAD_TASK_INTERNAL_ERROR.
			final String[] projection = new String[] { "_id",
					"version", "id_category",
					"created_at", "start_date",
					"end_date", "cover_image",
					"title", "description",
					"dateCalendar", "is_new"};

			// Si el filtro es nulo, parar sin actualizar ninguna vista.
			if (queryFilter == null) {
				load_result = LOAD_TASK_FILTER_DESTROYED;
			} else {

				Cursor cursor = null;
				 try {
				cursor = getActivity().getContentResolver().query(
						NotificationsContract.Notifications.CONTENT_URI, projection,
						queryFilter.getSelection(),
						queryFilter.getSelectionArgs(),
						queryFilter.getSortOrder());

				if (cursor != null) {
					// A cursor with rows marks the load as found. A null or empty cursor leaves
					// LOAD_TASK_NO_NOTIFICATIONS.
					if (cursor.getCount() > 0) {
						load_result = LOAD_TASK_FOUND_NOTIFICATIONS;
					}

					while (cursor.moveToNext()) {
						Notification current = new Notification();

						current.set_id(cursor.getString(cursor
								.getColumnIndex("_id")));
						current.setVersionCode(cursor.getInt(cursor
								.getColumnIndex("version")));
						current.setCategory(cursor.getInt(cursor
								.getColumnIndex("id_category")));
						current.setCreationDate(cursor.getLong(cursor
								.getColumnIndex("created_at")));
						current.setStartDate(cursor.getLong(cursor
								.getColumnIndex("start_date")));
						current.setEndDate(cursor.getLong(cursor
								.getColumnIndex("end_date")));
						current.setCoverImage(cursor.getString(cursor
								.getColumnIndex("cover_image")));
						current.setTitle(cursor.getString(cursor
								.getColumnIndex("title")));
						current.setDescription(cursor.getString(cursor
								.getColumnIndex("description")));
						current.setDateCalendar(cursor.getString(cursor
								.getColumnIndex("dateCalendar")));
						// is_new is stored as an integer, and any value above zero counts as new.
						current.isNew(cursor.getInt(cursor
								.getColumnIndex("is_new")) > 0);
						mNotificationsList.add(current);
					}

					cursor.close();
				}
				 }catch (Exception e) {
						if (cursor != null) {
							cursor.close();
						}
						Debug.LogError(e);
						return LOAD_TASK_INTERNAL_ERROR;
					}
			}

			return load_result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			mLoadingProgressbarView.setVisibility(View.INVISIBLE);

			// A null filter returns before the footer update. The error and empty cases fall
			// through with the list left hidden, and the footer then counts whatever
			// mNotificationsList holds.
			if (result == LOAD_TASK_FILTER_DESTROYED) {
				return;
			} else if (result == LOAD_TASK_INTERNAL_ERROR) {
			} else if (result == LOAD_TASK_NO_NOTIFICATIONS) {
			} else if (result == LOAD_TASK_FOUND_NOTIFICATIONS) {
				// The first successful load creates the adapter over mNotificationsList. Later
				// loads refill that same list, so notifying the existing adapter is enough.
				if (mNotificationsAdapter == null) {
					mNotificationsAdapter = new CalendarNotificationsAdapter(
							mContext, mNotificationsList);
					mNotificationsListView.setAdapter(mNotificationsAdapter);
				} else {
					mNotificationsAdapter.notifyDataSetChanged();
				}

				final Animation fadeIn = AnimationUtils.loadAnimation(mContext,
						android.R.anim.fade_in);
				mNotificationsListView.startAnimation(fadeIn);
				mNotificationsListView.setVisibility(View.VISIBLE);
				mNotificationsListView.setSelection(mCurPosition);
			}

			updateFooterLeyend();
		}
	}

	public void showToast(int messageResId) {
		showToast(messageResId, Gravity.BOTTOM);
	}

	public void showToast(int messageResId, int gravity) {
		final Toast toast = Toast.makeText(mContext, messageResId,
				Toast.LENGTH_SHORT);
		toast.setGravity(gravity, 0, 0);
		toast.show();
	}

	/*
	 * *********************** END background tasks
	 * **************************************
	 */

	/**
	 * Hace aparecer/desaparecer la view indicada.
	 */
	@SuppressWarnings("deprecation")
	private void changeViewVisibleState(final View view,
			final boolean visible, boolean useFadeAnim) {
		final Animation anim;

		if (visible) {
			view.setVisibility(View.VISIBLE);

			if (useFadeAnim) {
				anim = AnimationUtils.loadAnimation(getActivity(),
						android.R.anim.fade_in);
			} else {
				// Slides the view up from one view-height below into place; for a 120 px view it
				// moves from y=120 to y=0 over the 500 ms set below.
				anim = new TranslateAnimation(0, 0, view.getHeight(), 0);
			}
		} else {
			if (useFadeAnim) {
				anim = AnimationUtils.loadAnimation(getActivity(),
						android.R.anim.fade_out);
			} else {
				anim = new TranslateAnimation(0, 0, 0, view.getHeight());
			}

			// The listener is attached only when hiding, so the view stays visible while it fades
			// or slides out and becomes GONE once the animation ends.
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// Do nothing.
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					// Do nothing.
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					view.setVisibility(View.GONE);
				}
			});
		}

		// Fade animations keep the durations from the platform resources; only the slide gets an
		// explicit 500 ms and acceleration.
		if (!useFadeAnim) {
			anim.setDuration(500);
			anim.setInterpolator(new AccelerateInterpolator());
		}

		view.startAnimation(anim);
	}

	private void setupWidgets(View rootView) {
		mLayoutRootNode = (ViewGroup) rootView.findViewById(R.id.rootNode + offset);
		mNotificationsListView = (ListView) rootView.findViewById(R.id.notificationsList);
		mFooterLeyendTextView = (TextView) rootView.findViewById(R.id.txtFooterLeyend);
		mLoadingProgressbarView = rootView.findViewById(R.id.loadingProgressbar);

		// Color.parseColor throws IllegalArgumentException if foregroundHEX is not a valid color
		// string.
		ColorDrawable cd = new ColorDrawable(Color.parseColor(AppConfigUtils
				.getConfiguration(getActivity()).foregroundHEX));

		// tipoListaNotificaciones picks the divider style: 2 uses the foreground color with zero
		// height, and 4 uses it with a height of 2 px. 1, 3 and any other value keep the layout's
		// own divider.
		if (AppConfigUtils.getConfiguration(getActivity()).tipoListaNotificaciones == 1) {
		// seteo por default en la lista
		} else if (AppConfigUtils.getConfiguration(getActivity()).tipoListaNotificaciones == 2) {
			mNotificationsListView.setDivider(cd);
			mNotificationsListView.setDividerHeight(0);
		}else if (AppConfigUtils.getConfiguration(getActivity()).tipoListaNotificaciones == 3) {
		}else if (AppConfigUtils.getConfiguration(getActivity()).tipoListaNotificaciones == 4) {
			mNotificationsListView.setDivider(cd);
			mNotificationsListView.setDividerHeight(2);
		}
		mNotificationsListView.setOnItemClickListener(notificationClickListener);
		mNotificationsListView.setTextFilterEnabled(true);
		mNotificationsListView
				.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
						// While the list moves, the adapter's isScrolling flag is raised. When
						// scrolling stops, the first visible row is stored and the rows are
						// redrawn with the flag cleared.
						if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
							mNotificationsAdapter.isScrolling = true;
						} else {
							mCurPosition = view.getFirstVisiblePosition();
							mNotificationsAdapter.isScrolling = false;
							mNotificationsAdapter.notifyDataSetChanged();
						}
					}

					@Override
					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {
						// Do nothing.
					}
				});
	}

	private AdapterView.OnItemClickListener notificationClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			final Notification notification = (Notification) mNotificationsAdapter
					.getItem(position);
			Utils.vibrate(getActivity());

			// The notification's category is first mapped through categoryIdMapFormPushId to a
			// category id, then looked up in categoryMapById. isLoyalty is overwritten only for
			// push or calendar categories; otherwise the value from onCreateView or an earlier
			// click decides.
			Integer catId = AppConfigUtils.getConfiguration(getActivity()).categoryIdMapFormPushId.get(notification.getCategory());

			if(catId != null){
				Categoria cat = AppConfigUtils.getConfiguration(getActivity()).categoryMapById.get(catId);
				if (cat.type.equals("push") || cat.type.equals("calendar")) {
					isLoyalty = (Boolean) cat.extraData.get("loyalty");
				}
			}

			// Iniciamos la actividad para visualizar la notificacion
			// seleccionada
			Intent openDetailIntent = null;
			if(Boolean.TRUE.equals(isLoyalty)) {
				openDetailIntent = new Intent(getActivity(), AppConfigUtils.getFidelizationDetailClass(getActivity()));
			} else {
				openDetailIntent = new Intent(getActivity(), AppConfigUtils.getNotificationDetailClass(getActivity()));
			}
			// The Notification object itself travels as an intent extra to the detail activity.
			openDetailIntent.putExtra("com.bridario.puublix2.extra.notification", notification);
			startActivity(openDetailIntent);
			getActivity().overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);

			// Half a second after the detail screen opens, the rows and footer are refreshed from
			// mNotificationsList.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mNotificationsAdapter.notifyDataSetChanged();
					updateFooterLeyend();
				}
			}, 500);
		}
	};

	private void updateFooterLeyend() {
		int total_notifications = 0;
		int new_notifications = 0;
		if (mNotificationsList != null) {
			int counter = 0;
			// Walks the whole list once. The total ends equal to its size, and the new count
			// includes only entries whose isNew() is true.
			while (counter < mNotificationsList.size()) {
				total_notifications = total_notifications + 1;
				final Notification current = mNotificationsList.get(counter);

				if (current.isNew()) {
					new_notifications = new_notifications + 1;
				}

				counter = counter + 1;
			}
		}

		String result = "";
		// getResources needs the fragment to be attached, so the footer is left untouched when an
		// update arrives after the fragment is detached.
		if (isAdded()) {
			final String totalNotificationsText = getResources()
					.getQuantityString(R.plurals.totalNumberOfEvents, total_notifications, total_notifications);
			result = totalNotificationsText;

			// With 5 entries of which 2 are new, the totalNumberOfEvents plural for 5 is followed
			// by the numberOfNewEvents plural for 2. With no new entries, only the total is shown.
			if (new_notifications > 0) {
				final String newUnreadNotificationsText = getResources()
						.getQuantityString(R.plurals.numberOfNewEvents, new_notifications, new_notifications);
				result = totalNotificationsText + newUnreadNotificationsText;
			}

			mFooterLeyendTextView.setText(result);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(AppConfigUtils.getCalendarNotificationListLayout(getActivity()),
				container, false);
		mContext = getActivity();

		Bundle args = getArguments();
		// getArguments must be non-null here. A missing category id falls back to 0, and an id
		// with no matching category leaves isLoyalty false.
		catId = args.getInt("com.bridario.puublix2.extra.category_id", 0);
		Categoria category = AppConfigUtils.getConfiguration(getActivity()).categoryMapById.get(catId);
		if (category != null) {
			isLoyalty = (Boolean) category.extraData.get("loyalty");
		}

		if (savedInstanceState != null) {
			mCurPosition = savedInstanceState.getInt(EXTRA_CUR_POSITION);
		}

		setupWidgets(rootView);
		
		// Loading starts only after setupWidgets, because onPreExecute and onPostExecute touch the
		// list view and the progress bar it looks up.
		new LoadNotificationsTask().execute();

		return rootView;
	}

}
