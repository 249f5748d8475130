/*
 * Handles taps on a category row, either opening the category at once or after a password dialog
 * accepts it. Opening branches on the category's type string: "none" expands, collapses or
 * replaces the children list, while most other types build an Intent with extras and start an
 * activity through AppConfigUtils. Some types first require a registered user, and "audio" toggles
 * a PlayerFragment and pauses the others. Every call to openCategory ends by running an
 * OpenCategoryTask with the category id. Many branches cast the activity to MainActivity, so the
 * listener must be built with one.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import net.bridario.core.v1.commons.model.NotificationFilter;
import net.bridario.core.v1.commons.ui.WebActivity;
import net.bridario.core.v2.analytics.OpenCategoryTask;
import net.bridario.core.v2.booking.asynctask.GetBookingUserInfoTask;
import net.bridario.core.v2.chat.asynktask.GetChatUsersTask;
import net.bridario.core.v2.model.Categoria;
import net.bridario.core.v2.ui.CalendarioActivity;
import net.bridario.core.v2.ui.CalidadActivity;
import net.bridario.core.v2.ui.FidelizacionActivity;
import net.bridario.core.v2.ui.ListEncuestasActivity;
import net.bridario.core.v2.ui.MainActivity;
import net.bridario.core.v2.ui.MapsActivity;
import net.bridario.core.v2.ui.NotificationsGalleryListActivity;
import net.bridario.core.v2.ui.NotificationsListActivity;
import net.bridario.core.v2.ui.PasswordDialog;
import net.bridario.core.v2.ui.PlayerFragment;
import net.bridario.core.v2.ui.RSSActivity;
import net.bridario.core.v2.ui.VideosActivity;
import net.bridario.core.v2.ui.VideosActivityOld;
import net.bridario.demoja5291id4767.R;

/**
 * One instance is bound to one tree node and its row holder; the same node supplies the category
 * for every click.
 */
public class CategoryClickListener implements View.OnClickListener {

    /**
     * The activity this listener was built with.
     */
    private Activity activity;
    /**
     * Row whose childrenContainer, dataContainer and shadow are changed for "none" categories;
     * dataContainer is also the only view whose clicks are acted on.
     */
    private CategoryItemHolder holder;
    /**
     * The whole node, not just its Categoria, is needed because menu types 4 and 8 hand it to
     * MainActivity to show its children.
     */
    private final Tree.TreeNode<Categoria> categoryProvider;

    public CategoryClickListener(Activity activity, Tree.TreeNode<Categoria> categoryProvider, CategoryItemHolder holder) {
        this.activity = activity;
        this.categoryProvider = categoryProvider;
        this.holder = holder;
    }

    /**
     * For every configured stream-station label except tag, finds the fragment registered under
     * that label, pauses it and unchecks its player button. Any exception is swallowed, so a label
     * with no matching fragment is skipped. Example: labels A, B and C with tag B pause A and C
     * and leave B as is.
     */
    public void pauseOtherPlayers(String tag) {
        HashMap<String, String> map = AppConfigUtils.getConfiguration(activity).hashMapLabelStreamStationsUrl;
        for (Map.Entry<String, String> entry : map.entrySet() ) {
            try {
                if (!entry.getKey().toString().equals(tag)) {
                    ((PlayerFragment)(((MainActivity) activity).getSupportFragmentManager().findFragmentByTag(entry.getKey().toString()))).onPause();
                    ((PlayerFragment) (((MainActivity) activity).getSupportFragmentManager().findFragmentByTag(entry.getKey().toString()))).mPlayerButton.setChecked(false);
                }
            } catch (Exception e) {
            }
        }
    }


    /**
     * Dispatches on category.type; the chain checks each type in turn and an unmatched type starts
     * nothing, though the analytics task at the end still runs.
     */
    private void openCategory(Categoria category) {

        Intent nextActivity;

        if (category.type.equals("none")) {
            // Main-menu types 4 and 8 let MainActivity replace the list with this node's children,
            // type 5 does nothing, and any other type toggles the children inline. Example: with
            // type 3 and children visible, a tap hides them.
            if (AppConfigUtils.getConfiguration(activity).tipoMenuPrincipal == 4) {
                ((MainActivity) activity).replaceCategoriesM4ChildrenOfNode(categoryProvider);
            } else if  (AppConfigUtils.getConfiguration(activity).tipoMenuPrincipal == 8) {
                ((MainActivity) activity).replaceCategoriesM8ChildrenOfNode(categoryProvider);
            } else if (AppConfigUtils.getConfiguration(activity).tipoMenuPrincipal != 5) {
                if (holder.childrenContainer.getVisibility() == View.VISIBLE) {
                    holder.childrenContainer.setVisibility(View.GONE);
                    // In menu type 6 a collapsed row gets the darker background and an expanded
                    // row the lighter one; the shadow is hidden in both states.
                    if (AppConfigUtils.getConfiguration(activity).tipoMenuPrincipal == 6) {
                        holder.dataContainer.setBackgroundColor(Color.parseColor("#1A1A1A"));
                        holder.shadow.setVisibility(View.INVISIBLE);
                    }
                } else {
                    holder.childrenContainer.setVisibility(View.VISIBLE);
                    if (AppConfigUtils.getConfiguration(activity).tipoMenuPrincipal == 6) {
                        holder.dataContainer.setBackgroundColor(Color.parseColor("#333333"));
                        holder.shadow.setVisibility(View.INVISIBLE);
                    }
                }
            }

        } else if (category.type.equals("push")) {
            // The filter limits the notifications list to rows whose id_category equals the
            // category's "idCategory" extra, which must be an Integer or the cast fails.
            NotificationFilter filter = new NotificationFilter();
            // we need a filter for the notifications list
            filter.setSelection("id_category = ?");
            filter.setSelectionArgs(new String[]{((Integer)category.extraData.get("idCategory")).toString()});

            nextActivity = new Intent();
            nextActivity.setClass(activity, NotificationsListActivity.class);
            nextActivity.putExtra("com.bridario.puublix2.extra.notification_filter", filter);
            nextActivity.putExtra("Categoria", category.title);
            nextActivity.putExtra("com.bridario.puublix2.extra.category_id", category.id);
            // With FLAG_ACTIVITY_CLEAR_TOP, an instance of the list activity already in the task
            // is brought forward and the activities above it are finished.
            nextActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            AppConfigUtils.startActivityWithTransition(activity, nextActivity);
        } else if (category.type.equals("gallery")) {
            // Same filter and extras as "push", but shown in the gallery list activity.
            NotificationFilter filter = new NotificationFilter();
            // we need a filter for the notifications list
            filter.setSelection("id_category = ?");
            filter.setSelectionArgs(new String[]{((Integer)category.extraData.get("idCategory")).toString()});

            nextActivity = new Intent();
            nextActivity.setClass(activity, NotificationsGalleryListActivity.class);
            nextActivity.putExtra("com.bridario.puublix2.extra.notification_filter", filter);
            nextActivity.putExtra("Categoria", category.title);
            nextActivity.putExtra("com.bridario.puublix2.extra.category_id", category.id);
            nextActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            AppConfigUtils.startActivityWithTransition(activity, nextActivity);
        } else if (category.type.equals("static")) {
            // "static" and "web" both open WebActivity with the title and category id; only "web"
            // adds the URL from extraData.
            nextActivity = new Intent();
            nextActivity.setClass(activity, WebActivity.class);
            nextActivity.putExtra("com.bridario.puublix2.extra.web_activity_titulo", category.title);
            nextActivity.putExtra("com.bridario.puublix2.extra.web_activity_static_id", category.id);

            AppConfigUtils.startActivityWithTransition(activity, nextActivity);
        } else if (category.type.equals("web")) {
            nextActivity = new Intent();
            nextActivity.setClass(activity, WebActivity.class);
            nextActivity.putExtra("com.bridario.puublix2.extra.web_activity_titulo", category.title);
            nextActivity.putExtra("com.bridario.puublix2.extra.web_activity_static_id", category.id);
            nextActivity.putExtra("com.bridario.puublix2.extra.web_activity_url", (String) category.extraData.get("url"));

            AppConfigUtils.startActivityWithTransition(activity, nextActivity);

        } else if (category.type.equals("youtube")) {
            nextActivity = new Intent();
            // Devices at Ice Cream Sandwich or later get VideosActivity, older ones
            // VideosActivityOld; both receive the "user" extra.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                nextActivity.setClass(activity, VideosActivity.class);
            } else {
                nextActivity.setClass(activity, VideosActivityOld.class);
            }
            nextActivity.putExtra("com.bridario.puublix2.extra.youtube_activity_user", (String) category.extraData.get("user"));

            AppConfigUtils.startActivityWithTransition(activity, nextActivity);


        } else if (category.type.equals("video")) {

            // Hands the URL to whatever app handles ACTION_VIEW; any exception thrown while
            // parsing or starting shows the player error toast instead.
            try {
                Uri uri = Uri.parse((String) category.extraData.get("url"));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                AppConfigUtils.startActivityWithTransition(activity, intent);
            } catch (Exception e) {
                Toast.makeText(activity, activity.getResources().getString(R.string.error_player), Toast.LENGTH_SHORT).show();
            }

        } else if (category.type.equals("rss")) {
            nextActivity = new Intent();
            nextActivity.setClass(activity, RSSActivity.class);
            nextActivity.putExtra("com.bridario.puublix2.extra.rss_activity_titulo", category.title);
            nextActivity.putExtra("com.bridario.puublix2.extra.rss_activity_url", (String) category.extraData.get("url"));

            AppConfigUtils.startActivityWithTransition(activity, nextActivity);

        } else if (category.type.equals("quality")) {
            // "quality", "map" and "loyalty" require checkApiKey to be true; the Intent is built
            // either way but is only started for a registered user, otherwise a toast asks the
            // user to register.
            boolean userIntern = ((MainActivity) activity).checkApiKey();
            nextActivity = new Intent();
            nextActivity.setClass(activity, CalidadActivity.class);
            nextActivity.putExtra("com.bridario.puublix2.extra.category_id", category.id);

            if (userIntern) {
                AppConfigUtils.startActivityWithTransition(activity, nextActivity);
            } else {
                Toast.makeText(activity, activity.getResources().getString(R.string.must_register), Toast.LENGTH_SHORT).show();
            }

        } else if (category.type.equals("map")) {
            boolean userIntern = ((MainActivity) activity).checkApiKey();
            nextActivity = new Intent();
            nextActivity.setClass(activity, MapsActivity.class);
            nextActivity.putExtra("com.bridario.puublix2.extra.map_activity_titulo", category.title);
            nextActivity.putExtra("com.bridario.puublix2.extra.map_activity_map_id", (String) category.extraData.get("mapId"));

            if (userIntern) {
                AppConfigUtils.startActivityWithTransition(activity, nextActivity);
            } else {
                Toast.makeText(activity, activity.getResources().getString(R.string.must_register), Toast.LENGTH_SHORT).show();
            }

        } else if (category.type.equals("audio")) {
            ((PlayerFragment)(((MainActivity) activity).getSupportFragmentManager().findFragmentByTag(category.title))).mPlayerButton.performClick();
            // The tapped station's button has just been clicked, so the other stations are paused
            // afterwards; the category title must equal the fragment tag for the lookup above to
            // find it.
            pauseOtherPlayers(category.title);
        } else if (category.type.equals("loyalty")) {
            boolean userIntern = ((MainActivity) activity).checkApiKey();
            nextActivity = new Intent();
            nextActivity.setClass(activity, FidelizacionActivity.class);
            nextActivity.putExtra("com.bridario.puublix2.extra.category_id", category.id);

            if (userIntern) {
                AppConfigUtils.startActivityWithTransition(activity, nextActivity);
            } else {
                Toast.makeText(activity, activity.getResources().getString(R.string.must_register), Toast.LENGTH_SHORT).show();
            }

        } else if (category.type.equals("calendar")) {
            nextActivity = new Intent();
            nextActivity.setClass(activity, CalendarioActivity.class);
            nextActivity.putExtra("com.bridario.puublix2.extra.category_id", category.id);

            AppConfigUtils.startActivityWithTransition(activity, nextActivity);

        } else if (category.type.equals("survey")) {
            nextActivity = new Intent();
            nextActivity.setClass(activity, ListEncuestasActivity.class);
            nextActivity.putExtra("com.bridario.puublix2.extra.category_id", category.id);

            AppConfigUtils.startActivityWithTransition(activity, nextActivity);

        } else if (category.type.equals("support")) {
            // "support" and "booking" check getUserLogged instead of checkApiKey before starting
            // their background tasks.
            boolean userIntern = ((MainActivity) activity).getUserLogged();

            if (userIntern) {
                new GetChatUsersTask(activity).execute();
            } else {
                Toast.makeText(activity, activity.getResources().getString(R.string.must_register), Toast.LENGTH_SHORT).show();
            }

        } else if (category.type.equals("booking")) {
            boolean userIntern = ((MainActivity) activity).getUserLogged();

            if (userIntern) {
                // The booking task receives the category id plus the endpoint it queries.
                new GetBookingUserInfoTask(activity, category.id).execute("https://www.booking-host.example/api/booking/getReservations");
            } else {
                Toast.makeText(activity, activity.getResources().getString(R.string.must_register), Toast.LENGTH_SHORT).show();
            }
        }

        // Runs after every branch, including unmatched types and branches that only showed the
        // must-register toast, so each opening attempt is reported.
        OpenCategoryTask openCatAsyncTask = new OpenCategoryTask();

        openCatAsyncTask.setIdCategoria(String.valueOf(category.id));
        openCatAsyncTask.setmContext(activity.getApplicationContext());
        openCatAsyncTask.execute();

    }

    @Override
    public void onClick(View v) {
        // Read once here, so the password dialog receives the same category that a direct open
        // would use.
        Categoria category = categoryProvider.getData();

        // Clicks on any other view sharing this listener are ignored.
        if (v == holder.dataContainer) {

            // Protected categories open only from the dialog's acceptance callback, which passes
            // back the category it was created with.
            if (categoryProvider.getData().isPasswordProtected()) {
                // create our password accepted listener
                PasswordDialog.OnPasswordAcceptedListener listener = new PasswordDialog.OnPasswordAcceptedListener() {

                    @Override
                    public void onPasswordAccepted(Categoria category) {
                        openCategory(category);
                    }
                };

                Dialog dialog = PasswordDialog.createDialog((MainActivity) activity, listener, category);

                // A transparent window background leaves only the dialog layout's own drawing
                // visible.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.show();
            } else {
                openCategory(category);
            }
        }
    }
}
