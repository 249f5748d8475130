/*
 * Shows a list of calendar notifications that a content provider returns for a NotificationFilter,
 * with a footer that counts total and new items. onCreateView inflates a layout chosen by the app
 * configuration, reads the category id to set the loyalty flag, wires the widgets and starts
 * LoadNotificationsTask. That task fills mNotificationsList in the background and binds it to the
 * adapter on the main thread. Tapping a row opens one of two detail fragments, and
 * DeleteNotificationsTask removes selected rows. mNotificationsList, the adapter and mCurPosition
 * are shared by both tasks, the click and scroll listeners and the footer, so setupWidgets must
 * run before any load.
 */
package net.bridario.core.v2.tablet.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.ColorStateList;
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
import net.bridario.core.v2.model.Categoria;
import net.bridario.core.v2.tablet.MainActivityTablet;
import net.bridario.core.v2.tablet.adapters.CalendarNotificationsTabletAdapter;
import net.bridario.core.v2.tablet.util.ConstsTablet;
import net.bridario.demoja5291id4767.R;

import unnamed.AppConfigUtils;

/**
 * <p>
 * Fragmento donde se visualizan los notificaciones
 * </p>
 */
public class CalendarioNotificationsListTabletFragment extends Fragment {

    /**
     * Result codes returned by LoadNotificationsTask.doInBackground and switched on in its
     * onPostExecute; only the -2 case returns before the footer is refreshed.
     */
    private final int LOAD_TASK_FILTER_DESTROYED = -2;
    private final int LOAD_TASK_INTERNAL_ERROR = -1;
    private final int LOAD_TASK_NO_NOTIFICATIONS = 0;
    private final int LOAD_TASK_FOUND_NOTIFICATIONS = 1;

    /**
     * Dialog ids passed to the hosting activity's showDialog and removeDialog, which must both use
     * the same id.
     */
    private final int SYNC_PROGRESSBAR_DIALOG = 1;
    private final int DELETE_PROGRESSBAR_DIALOG = 2;

    private final String EXTRA_CUR_POSITION = "listview_cur_position";
    protected static final long TIME_BETWEEN_BANNERS = 6000;
    /**
     * Created or cleared in LoadNotificationsTask.onPreExecute and filled in its background step;
     * the delete task, the footer count and the adapter all read this list.
     */
    private List<Notification> mNotificationsList;
    private CalendarNotificationsTabletAdapter mNotificationsAdapter;
    private ListView mNotificationsListView;
    private TextView mFooterLeyendTextView;
    private View mLoadingProgressbarView;
    private ProgressDialog mProgressDialogView;

    /**
     * First visible row, recorded when scrolling settles and reapplied with setSelection after
     * each load and delete so the list reopens near the same place.
     */
    private int mCurPosition;

    private Handler mHandler = new Handler();
    /**
     * Added to the root layout id in setupWidgets; at 0 the plain layoutRootNode id is looked up.
     */
    private int offset = 0;
    private ViewGroup mLayoutRootNode;
    /**
     * Chooses the detail fragment a click opens; set from the category's "loyalty" extra in
     * onCreateView and again in the click listener, and kept between clicks otherwise.
     */
    private Boolean isLoyalty = false;
    /**
     * Reassigned in onCreateView; the load task's onPostExecute and showToast use it for the
     * adapter, the fade animation and toasts.
     */
    private Context mContext = getActivity();
    //Filtro
    private NotificationFilter queryFilter;
    /**
     * Category id read from the arguments, with 0 when the key is absent.
     */
    private int catId;

    /**
     * No-argument constructor, as the framework uses when it recreates a fragment; queryFilter
     * stays null here, so a load ends with LOAD_TASK_FILTER_DESTROYED.
     */
    public CalendarioNotificationsListTabletFragment() {
        super();
    }

    /**
     * The filter is stored only in a field and not in the arguments bundle; the annotation
     * silences the lint check on non-default fragment constructors.
     */
    @SuppressLint("ValidFragment")
    public CalendarioNotificationsListTabletFragment(NotificationFilter queryFilter) {
        super();
        this.queryFilter = queryFilter;

    }

    /**
     * Showing sets VISIBLE before animating so the animation can be seen, while hiding sets GONE
     * only when the animation ends so the view stays on screen during it. The slide starts or ends
     * one view height away, so a 120 px view moves from 120 to 0 when shown. Only the slide gets
     * the 500 ms duration and accelerating interpolator; the fades keep the platform resource's
     * timing.
     */
    private void changeViewVisibleState(final View view, boolean show, boolean useFade) {
        Animation animation = null;
        if (show) {
            view.setVisibility(View.VISIBLE);
            if (useFade) {
                animation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
            } else {
                animation = new TranslateAnimation(0, 0, view.getHeight(), 0);
            }
        } else {
            if (useFade) {
                animation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
            } else {
                animation = new TranslateAnimation(0, 0, 0, view.getHeight());
            }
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
        if (!useFade) {
            animation.setDuration(500);
            animation.setInterpolator(new AccelerateInterpolator(1));
        }
        view.startAnimation(animation);
    }

    /**
     * Shows the delete progress dialog, deletes every selected notification in the background,
     * then drops them from the list, rebinds it and toasts the count.
     */
    private class DeleteNotificationsTask extends AsyncTask<Void, Void, Integer> {

        private final ArrayList<Notification> notificationsToDelete = new ArrayList<Notification>();

        @Override
        protected void onPreExecute() {
            getActivity().showDialog(DELETE_PROGRESSBAR_DIALOG);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Selected items are collected first and removed in one removeAll in onPostExecute, so
            // the index-based loop never skips an element as the list shrinks.

            // Check what they want to delete
            for (int i = 0; i < mNotificationsList.size(); i++) {
                // Items are deleted one by one as they are found, so rows handled before a failure
                // stay deleted even if later ones are not.
                Notification currentNotification = mNotificationsList.get(i);
                if (currentNotification.isSelected()) {
                    currentNotification.setContext(getActivity());
                    currentNotification.delete();
                    notificationsToDelete.add(currentNotification);
                }
            }
            // The count drives the toast's plural form, for example 3 selected items give the
            // plural message with 3.
            Integer deleted = notificationsToDelete.size();

            return deleted;
        }

        @Override
        protected void onPostExecute(Integer deletedNotifications) {
            getActivity().removeDialog(DELETE_PROGRESSBAR_DIALOG);
            // Removal from the shared list happens here on the main thread rather than in
            // doInBackground, while the adapter may still be reading the list.
            mNotificationsList.removeAll(notificationsToDelete);

            // Re-update list
            mNotificationsAdapter = new CalendarNotificationsTabletAdapter(getActivity(), mNotificationsList);
            // A fresh adapter replaces the old one, and the saved position is restored after it is
            // set.
            mNotificationsListView.setAdapter(mNotificationsAdapter);
            mNotificationsListView.setSelection(mCurPosition);
            // Update footer
            updateFooterLeyend();

            // The count is passed twice: once to pick the plural form and once as the format
            // argument.
            String msg = getResources().getQuantityString(R.plurals.deletedNotifications,
                    deletedNotifications,
                    deletedNotifications);
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Reloads mNotificationsList from the provider using queryFilter, hiding the list behind the
     * progress view until the result is known.
     */
    private class LoadNotificationsTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            // Clearing the list before each load stops a second load from duplicating rows.
            mNotificationsListView.setVisibility(View.GONE);
            mLoadingProgressbarView.setVisibility(View.VISIBLE);

            if (mNotificationsList == null) {
                mNotificationsList = new ArrayList<Notification>();
            } else {
                mNotificationsList.clear();
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        protected Integer doInBackground(Void... content) {

            // Stays NO_NOTIFICATIONS when the cursor is null or empty; the column names in the
            // projection must match the getColumnIndex lookups below.
            Integer result = LOAD_TASK_NO_NOTIFICATIONS;

            // Campos a coger
            final String[] PROJECTION = new String[]{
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
                    "is_new",};

            if (queryFilter == null)
                return LOAD_TASK_FILTER_DESTROYED;

            Cursor cursorToFind = null;
            try {
                // Selection, selection arguments and sort order all come from queryFilter.
                cursorToFind = getActivity().getContentResolver().query(
                        NotificationsContract.Notifications.CONTENT_URI,
                        PROJECTION,
                        queryFilter.getSelection(),
                        queryFilter.getSelectionArgs(),
                        queryFilter.getSortOrder());

                if (cursorToFind != null) {
                    // Any row means there are notifications
                    if (cursorToFind.getCount() > 0) {
                        result = LOAD_TASK_FOUND_NOTIFICATIONS;
                    }

                    while (cursorToFind.moveToNext()) {
                        Notification item = new Notification();
                        item.set_id(cursorToFind.getString(cursorToFind.getColumnIndex("_id")));
                        item.setVersionCode(cursorToFind.getInt(cursorToFind.getColumnIndex("version")));
                        item.setCategory(cursorToFind.getInt(cursorToFind.getColumnIndex("id_category")));
                        item.setCreationDate(cursorToFind.getLong(cursorToFind.getColumnIndex("created_at")));
                        item.setStartDate(cursorToFind.getLong(cursorToFind.getColumnIndex("start_date")));
                        item.setEndDate(cursorToFind.getLong(cursorToFind.getColumnIndex("end_date")));
                        item.setCoverImage(cursorToFind.getString(cursorToFind.getColumnIndex("cover_image")));
                        item.setTitle(cursorToFind.getString(cursorToFind.getColumnIndex("title")));
                        item.setDescription(cursorToFind.getString(cursorToFind.getColumnIndex("description")));
                        item.setDateCalendar(cursorToFind.getString(cursorToFind.getColumnIndex("dateCalendar")));
                        // Any positive is_new value counts as new; 0 means seen.
                        item.isNew(cursorToFind.getInt(cursorToFind.getColumnIndex("is_new")) > 0);
                        mNotificationsList.add(item);
                    }
                    // Normal close; the finally block closes the cursor only when an exception
                    // skipped this line.
                    cursorToFind.close();
                }

            } catch (Exception e) {
                // Any failure yields INTERNAL_ERROR, but rows added before it stay in the list and
                // still count in the footer.
                Debug.LogError(e);
                result = LOAD_TASK_INTERNAL_ERROR;
            } finally {
                if (cursorToFind != null && !cursorToFind.isClosed())
                    cursorToFind.close();
            }
            return result;
        }

        /**
         * Progress becomes INVISIBLE, keeping its space. On error or no results the list stays
         * GONE from onPreExecute and only the footer updates, for example showing a total of 0.
         */
        @Override
        protected void onPostExecute(Integer result) {
            // Hide loading
            mLoadingProgressbarView.setVisibility(View.INVISIBLE);

            // Load list if there's something
            switch (result) {
                case LOAD_TASK_FILTER_DESTROYED:
                    return;

                case LOAD_TASK_INTERNAL_ERROR:
                    break;

                case LOAD_TASK_NO_NOTIFICATIONS:
                    break;

                case LOAD_TASK_FOUND_NOTIFICATIONS:

                    // The first successful load creates the adapter; later loads refill the same
                    // list and only notify the existing adapter.
                    if (mNotificationsAdapter == null) {
                        mNotificationsAdapter = new CalendarNotificationsTabletAdapter(mContext, mNotificationsList);
                        mNotificationsListView.setAdapter(mNotificationsAdapter);
                    } else {
                        mNotificationsAdapter.notifyDataSetChanged();
                    }

                    Animation animation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);

                    mNotificationsListView.startAnimation(animation);
                    mNotificationsListView.setVisibility(View.VISIBLE);
                    mNotificationsListView.setSelection(mCurPosition);

                    break;
            }

            updateFooterLeyend();
        }


    }

    /**
     * Rows whose id is "header" ignore clicks. Otherwise the item's push category maps to an app
     * category id and then to a Categoria, and only "push" or "calendar" types update isLoyalty
     * from their extra data.
     */
    private AdapterView.OnItemClickListener notificationClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Notification item = mNotificationsAdapter.getItem(position);
            if (!item.get_id().equals("header")) {
                Utils.vibrate(getActivity());
                Integer categoryId = AppConfigUtils.getConfiguration(getActivity()).categoryIdMapFormPushId.get(item.getCategory());
                if (categoryId != null) {
                    Categoria categoria = AppConfigUtils.getConfiguration(getActivity()).categoryMapById.get(categoryId.intValue());
                    if (categoria.type.equals("push") || categoria.type.equals("calendar")) {
                        isLoyalty = (Boolean) categoria.extraData.get("loyalty");

                    }
                }
                // Boolean.TRUE.equals treats a null loyalty value as false.
                if (Boolean.TRUE.equals(isLoyalty)) {
                    setAndGoToFidelizationDetailFragment(item);
                } else {
                    setAndGoToDetailFragment(item);
                }

                // Half a second after switching content, the rows and footer counts are redrawn
                // from the current list.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mNotificationsAdapter.notifyDataSetChanged();
                        updateFooterLeyend();
                    }
                }, 500);
            }
        }
    };

    /**
     * Passes the notification and an id_fragment string to the detail fragment and stores the same
     * string in ConstsTablet.ID_LAST_FRAGMENT before switching. The cast requires the host to be
     * MainActivityTablet, or a ClassCastException is thrown.
     */
    private void setAndGoToDetailFragment(Notification notification) {
        DetailNotificationActivityTabletFragment fragment = new DetailNotificationActivityTabletFragment();

        Bundle b = new Bundle();
        b.putString("id_fragment", "push_notificaciones_fragment,90008");
        b.putParcelable("com.bridario.puublix2.extra.notification", notification);
        fragment.setArguments(b);

        ConstsTablet.ID_LAST_FRAGMENT = "push_notificaciones_fragment,90008";
        ((MainActivityTablet) getActivity()).switchContent(fragment);
    }

    /**
     * Same steps as setAndGoToDetailFragment but for the loyalty detail fragment, with its own
     * id_fragment string.
     */
    private void setAndGoToFidelizationDetailFragment(Notification notification) {
        DetailFidelizacionNotificationTabletFragment fragment = new DetailFidelizacionNotificationTabletFragment();

        Bundle b = new Bundle();
        b.putString("id_fragment", "push_notificaciones_fragment,90009");
        b.putParcelable("com.bridario.puublix2.extra.notification", notification);
        fragment.setArguments(b);

        ConstsTablet.ID_LAST_FRAGMENT = "push_notificaciones_fragment,90009";
        ((MainActivityTablet) getActivity()).switchContent(fragment);
    }


    /**
     * ColorStateList uses the first row whose states match, so a pressed but unfocused view gets
     * pressedColor. The empty state row matches everything and must stay last as the fallback.
     */
    private void setRightOptionsSelector(TextView v, int selectedOptionColor) {

        int focusedColor = getActivity().getResources().getColor(R.color.gris3b);

        int pressedColor = getActivity().getResources().getColor(R.color.gris3b);

        int[][] states = new int[][]{
                new int[]{android.R.attr.state_focused},
                new int[]{android.R.attr.state_pressed},
                new int[]{}
        };

        int[] colors = new int[]{
                focusedColor,
                pressedColor,
                selectedOptionColor
        };

        ColorStateList buttonColorList = new ColorStateList(states, colors);
        v.setTextColor(buttonColorList);

    }

    private void setupWidgets(View root) {
        // Root node
        mLayoutRootNode = (ViewGroup) root.findViewById(R.id.layoutRootNode + offset);

        // List view
        mNotificationsListView = (ListView) root.findViewById(R.id.notificationsList);

        // Footer
        mFooterLeyendTextView = (TextView) root.findViewById(R.id.txtFooterLeyend);

        // Loading progressbar
        mLoadingProgressbarView = root.findViewById(R.id.loadingProgressbar);

        // Divider color comes from the configured foreground hex; Color.parseColor throws
        // IllegalArgumentException on text it cannot parse.
        ColorDrawable divi = new ColorDrawable(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));

        // List types 1 and 3 keep the default divider
        if (AppConfigUtils.getConfiguration(getActivity()).tipoListaNotificaciones == 1) {
        } else if (AppConfigUtils.getConfiguration(getActivity()).tipoListaNotificaciones == 2) {
            // List type 2 uses the colored divider at height 0, and type 4 uses it at 2 px.
            mNotificationsListView.setDivider(divi);
            mNotificationsListView.setDividerHeight(0);
        } else if (AppConfigUtils.getConfiguration(getActivity()).tipoListaNotificaciones == 3) {
        } else if (AppConfigUtils.getConfiguration(getActivity()).tipoListaNotificaciones == 4) {
            mNotificationsListView.setDivider(divi);
            mNotificationsListView.setDividerHeight(2);
        }
        // Define on click elements
        mNotificationsListView.setOnItemClickListener(notificationClickListener);
        mNotificationsListView.setTextFilterEnabled(true);
        // Tell the adapter whether the list is scrolling
        mNotificationsListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            // Idle records the first visible row, clears the adapter's isScrolling flag and
            // redraws the rows; any other state sets isScrolling so the adapter knows a scroll is
            // in progress.
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    mCurPosition = view.getFirstVisiblePosition();
                    mNotificationsAdapter.isScrolling = false;
                    mNotificationsAdapter.notifyDataSetChanged();
                } else {
                    mNotificationsAdapter.isScrolling = true;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

    }

    /**
     * Counts only rows not marked "header" and appends the new-items phrase only when some are
     * new. For example, 6 rows with 1 header and 2 new give a total of 5 plus a 2-new suffix. The
     * isAdded check keeps getResources from running on a detached fragment.
     */
    private void updateFooterLeyend() {
        int totalNumber = 0;
        int totalNew = 0;
        String footerText = "";

        if (mNotificationsList != null) {
            for (int i = 0; i < mNotificationsList.size(); i++) {
                Notification cur = mNotificationsList.get(i);
                if (!cur.get_id().equals("header")) {
                    totalNumber++;

                    if (cur.isNew()) {
                        totalNew++;
                    }
                }
            }
        }

        if (isAdded()) {
            footerText = getResources().getQuantityString(R.plurals.totalNumberOfEvents, totalNumber, totalNumber);
            if (totalNew > 0) {
                footerText += getResources().getQuantityString(R.plurals.numberOfNewEvents, totalNew, totalNew);
            }

            mFooterLeyendTextView.setText(footerText);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout resource is chosen from configuration, so every variant must contain the ids
        // looked up in setupWidgets.
        View rootView = inflater.inflate(AppConfigUtils.getCalendarNotificationListLayout(getActivity()), container, false);

        mContext = getActivity();
        catId = getArguments().getInt("com.bridario.puublix2.extra.category_id", 0);
        // Look for the subcategory loyalty
        Categoria categoria = AppConfigUtils.getConfiguration(getActivity()).categoryMapById.get(catId);
        // Only a category found in the map updates isLoyalty; otherwise it keeps false.
        if (categoria != null) {
            isLoyalty = (Boolean) categoria.extraData.get("loyalty");

        }
        setupWidgets(rootView);
        // Started after setupWidgets because onPreExecute touches the list view and the progress
        // view.
        new LoadNotificationsTask().execute();

        return rootView;
    }

    /**
     * Shows the message at the bottom through the gravity overload.
     */
    public void showToast(int string) {

        // Uses mContext, so it works only after onCreateView has set it.
        showToast(string, Gravity.BOTTOM);

    }

    public void showToast(int string, int gravity) {

        Toast toast = Toast.makeText(mContext,
                string,
                Toast.LENGTH_SHORT);
        // Zero x and y offsets place the toast at the edge the gravity selects.
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }
}
