/*
 * Handles a tap on one category row of the tablet menu tree. onClick may first ask for a password,
 * then performClick acts on the category's type string: it expands or collapses child rows, swaps
 * the main content fragment, opens an external viewer, or starts a background task. Each
 * setAndGoTo helper builds an argument Bundle with an "id_fragment" string made of a prefix, the
 * title, a comma and the id. It copies that string into ConstsTablet.ID_LAST_FRAGMENT, calls
 * switchContent, and then sets the title or closes the menu depending on orientation. Row
 * highlighting is shared by all listeners through the static fields
 * MainActivityTablet.lastViewClicked and isLastViewClickedAChild, so the row painted before is
 * reset before the new one is painted.
 */
package net.bridario.core.v2.tablet.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.bridario.core.v1.commons.model.NotificationFilter;
import net.bridario.core.v2.analytics.OpenCategoryTask;
import net.bridario.core.v2.model.Categoria;
import net.bridario.core.v2.tablet.MainActivityTablet;
import net.bridario.core.v2.tablet.booking.asynctask.GetBookingUserInfoTabletTask;
import net.bridario.core.v2.tablet.chat.asynktask.GetChatUsersTaskForTablet;
import net.bridario.core.v2.tablet.fragments.CalendarioTabletFragment;
import net.bridario.core.v2.tablet.fragments.CuestionarioCalidadTabletFragment;
import net.bridario.core.v2.tablet.fragments.FidelizacionTabletFragment;
import net.bridario.core.v2.tablet.fragments.GalleryTabletFragment;
import net.bridario.core.v2.tablet.fragments.ListEncuestasTabletFragment;
import net.bridario.core.v2.tablet.fragments.MapTabletFragment;
import net.bridario.core.v2.tablet.fragments.NotificationsListTabletFragment;
import net.bridario.core.v2.tablet.fragments.PlayerTabletFragment;
import net.bridario.core.v2.tablet.fragments.RSSFragmentTablet;
import net.bridario.core.v2.tablet.fragments.VideosTabletFragment;
import net.bridario.core.v2.tablet.fragments.WebFragmentTablet;
import net.bridario.core.v2.ui.MainActivity;
import net.bridario.core.v2.ui.PasswordDialog;
import net.bridario.demoja5291id4767.R;

import unnamed.AppConfigUtils;
import unnamed.CategoryItemHolder;
import unnamed.Tree;

/**
 * One listener is bound to one tree node and its row holder. Only clicks on the holder's
 * dataContainer lead to navigation, but every click that reaches onClick updates the row
 * highlight. Most branches cast act to MainActivityTablet, and menu types 4 and 8 cast it to
 * MainActivity, so a different Activity would throw ClassCastException there.
 */
public class CategoryNodeOnClickListenerTablet implements View.OnClickListener {
    /**
     * The Activity this listener was built with.
     */
    private Activity act;
    /**
     * Supplies the Categoria read on each click, plus the parent whose id decides between child
     * and top-level highlight styling.
     */
    private final Tree.TreeNode<Categoria> node;
    /**
     * Its dataContainer is compared by reference in onClick to decide whether to navigate, and its
     * childrenContainer is shown or hidden for categories of type "none".
     */
    private CategoryItemHolder viewHolder;
    private SharedPreferences shared;

    public CategoryNodeOnClickListenerTablet(Activity act, Tree.TreeNode<Categoria> node, CategoryItemHolder viewHolder) {
        this.act = act;
        this.node = node;
        this.viewHolder = viewHolder;
        this.shared = PreferenceManager.getDefaultSharedPreferences(act);
    }

    /**
     * Compares categoria.type with equals, so type must not be null. A type matching no branch
     * does no navigation, but the analytics task and the static title update at the end still run.
     */
    private void performClick(Categoria categoria) {
        if (categoria.type.equals("none")) {
            // Type "none" has no content of its own. Menu types 4 and 8 hand the node to the main
            // activity to show its children, type 5 does nothing here, and every other menu type
            // toggles the inline children container.
            if (AppConfigUtils.getConfiguration(act).tipoMenuPrincipal == 4) {
                ((MainActivity) act).replaceCategoriesM4ChildrenOfNode(node);
            } else if (AppConfigUtils.getConfiguration(act).tipoMenuPrincipal == 8) {
                ((MainActivity) act).replaceCategoriesM8ChildrenOfNode(node);
            } else if (AppConfigUtils.getConfiguration(act).tipoMenuPrincipal != 5) {
                // Toggle: a visible container is hidden, and a hidden or invisible one is made
                // visible. Only with menu type 6 is the data row also recoloured, darker when
                // collapsed and lighter when expanded, with the shadow kept invisible both ways.
                if (viewHolder.childrenContainer.getVisibility() == View.VISIBLE) {
                    viewHolder.childrenContainer.setVisibility(View.GONE);
                    if (AppConfigUtils.getConfiguration(act).tipoMenuPrincipal == 6) {
                        viewHolder.dataContainer.setBackgroundColor(Color.parseColor("#1A1A1A"));
                        viewHolder.shadow.setVisibility(View.INVISIBLE);
                    }
                } else {
                    viewHolder.childrenContainer.setVisibility(View.VISIBLE);
                    if (AppConfigUtils.getConfiguration(act).tipoMenuPrincipal == 6) {
                        viewHolder.dataContainer.setBackgroundColor(Color.parseColor("#333333"));
                        viewHolder.shadow.setVisibility(View.INVISIBLE);
                    }
                }
            }

        } else if (categoria.type.equals("push")) {
            setAndGoToPushNotificationsFragment(categoria);
        } else if (categoria.type.equals("static")) {
            setAndGoToTextStaticFragment(categoria);
        } else if (categoria.type.equals("web")) {
            setAndGoToWebFragment(categoria);
        } else if (categoria.type.equals("youtube")) {
            setAndGoToVideosFragment(categoria);
        } else if (categoria.type.equals("video")) {
            // The "url" entry of extraData must be a String, or the cast throws. Any exception
            // from the cast, parsing or starting the viewer is caught and turned into a short
            // error toast.
            try {
                Uri uri = Uri.parse((String) categoria.extraData.get("url"));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                AppConfigUtils.startActivityWithTransition(act, intent);
            } catch (Exception e) {
                Toast.makeText(act, act.getResources().getString(R.string.error_player), Toast.LENGTH_SHORT).show();
            }
        } else if (categoria.type.equals("rss")) {
            setAndGoToRssFragment(categoria);
        } else if (categoria.type.equals("quality")) {
            setAndGoToCuestionarioCalidadFragment(categoria);
        } else if (categoria.type.equals("map")) {
            setAndGoToMapFragment(categoria);
        } else if (categoria.type.equals("audio")) {
            // Other stations are paused and unchecked first, so only one stream plays at a time.
            // The player fragment must already be registered under a tag equal to the category
            // title; if it is not, findFragmentByTag returns null and the dereference throws,
            // because this branch has no catch.
            refreshControlsStateForAllOthersPlayersFragments(categoria.title);
            //El fragmento tendrá el tag con el titulo de la categoría exactamente igual.
            ((PlayerTabletFragment) ((MainActivityTablet) act).getSupportFragmentManager().findFragmentByTag(categoria.title)).mPlayerButton.performClick(); //Hago click en el mPlayerButton para reproducir el streaming.
        } else if (categoria.type.equals("loyalty")) {
            setAndGoToLoyaltyFragment(categoria);
        } else if (categoria.type.equals("calendar")) {
            setAndGoToCalendarFragment(categoria);
        } else if (categoria.type.equals("gallery")) {
            setAndGoToGalleryFragment(categoria);
        } else if (categoria.type.equals("survey")) {
            setAndGoToSurveyFragment(categoria);
        } else if (categoria.type.equals("support")) {
            // Chat users are fetched only for a logged-in user; otherwise a must-register toast is
            // shown and nothing else happens in this branch.
            if (((MainActivityTablet) act).getUserLogged()) {
                new GetChatUsersTaskForTablet(act, categoria.id).execute();
            } else {
                Toast.makeText(act, act.getResources().getString(R.string.must_register), Toast.LENGTH_SHORT).show();
            }
        } else if (categoria.type.equals("booking")) {
            // Same login gate as the chat branch. The task gets the category id and the
            // reservations endpoint as its execute argument.
            if (((MainActivityTablet) act).getUserLogged()) {
                new GetBookingUserInfoTabletTask(act, categoria.id).execute("https://www.bookingserver.example/api/booking/getReservations");
            } else {
                Toast.makeText(act, act.getResources().getString(R.string.must_register), Toast.LENGTH_SHORT).show();
            }
        }

        // Runs after every branch, including "none", unmatched types and branches that only showed
        // a must-register toast, so an open event is sent for each accepted click.
        OpenCategoryTask openCategoryTask = new OpenCategoryTask();
        openCategoryTask.setIdCategoria(String.valueOf(categoria.id));
        openCategoryTask.setmContext(act.getApplicationContext());
        openCategoryTask.execute();

        // The static screen title is replaced on every call, even when no new fragment was shown.
        MainActivityTablet.titleScreen = categoria.title;

    }

    /**
     * Walks the configured map of station labels. For every key other than currentCategory, it
     * finds the fragment tagged with that key, pauses it and unchecks its play button. Example:
     * with stations A, B and C and currentCategory B, the players for A and C are paused and B is
     * left as it is.
     */
    public void refreshControlsStateForAllOthersPlayersFragments(String currentCategory) {

        Iterator<?> iterator = AppConfigUtils.getConfiguration(act).hashMapLabelStreamStationsUrl.entrySet().iterator();

        // Recorremos las emisoras para pausar y desmarcar el botón de cada PlayerFragment salvo el actual.
        while (iterator.hasNext()) {
            // The iterator is wildcard-typed, so entries are handled as a raw Map.Entry and keys
            // are compared through toString.
            @SuppressWarnings("rawtypes")
            Map.Entry pairs = (Map.Entry) iterator.next();
            // A missing tag (null, giving NullPointerException) or a fragment that is not a player
            // (ClassCastException) is swallowed, so one bad station does not stop the others from
            // being paused.
            try {
                if (!(pairs.getKey().toString().equals(currentCategory))) {
                    ((PlayerTabletFragment) ((MainActivityTablet) act).getSupportFragmentManager().findFragmentByTag(pairs.getKey().toString())).onPause();
                    ((PlayerTabletFragment) ((MainActivityTablet) act).getSupportFragmentManager().findFragmentByTag(pairs.getKey().toString())).mPlayerButton.setChecked(false);
                }
            } catch (Exception ex) {
                // Fragment missing or not a player, ignore it.
            }
        }

    }

    /**
     * Shows a new calendar fragment. Example: title "Events" with id 12 gives
     * "calendar_fragmentEvents,12" both in the bundle and in ID_LAST_FRAGMENT. After switching,
     * landscape sets the title and portrait closes the menu; any other orientation does neither.
     */
    private void setAndGoToCalendarFragment(Categoria categoria) {

        CalendarioTabletFragment fragment = new CalendarioTabletFragment();

        Bundle bundle = new Bundle();
        bundle.putString("Categoria", categoria.title);
        bundle.putInt("com.bridario.puublix2.extra.category_id", categoria.id);

        // The same prefix-title-comma-id string is built twice, once for the bundle and once for
        // ID_LAST_FRAGMENT, so a change to one must be repeated in the other.
        bundle.putString("id_fragment", "calendar_fragment" + categoria.title + "," + categoria.id);

        ConstsTablet.ID_LAST_FRAGMENT = "calendar_fragment" + categoria.title + "," + categoria.id;

        fragment.setArguments(bundle);
        ((MainActivityTablet) act).switchContent(fragment);


        //En landscape secundario title
        if (UtilTablet.getOrientacionPantalla(act) == Configuration.ORIENTATION_LANDSCAPE) {
            ((MainActivityTablet) act).setTitleScreen(categoria.title);
        }
        //En vertical, cierro el menu
        if (UtilTablet.getOrientacionPantalla(act) == Configuration.ORIENTATION_PORTRAIT) {
            ((MainActivityTablet) act).closeMenu();
        }
    }

    /**
     * The bundle and ID_LAST_FRAGMENT are prepared before the login check, so ID_LAST_FRAGMENT
     * changes even when the user is not logged in and only the toast is shown.
     */
    private void setAndGoToCuestionarioCalidadFragment(Categoria categoria) {

        // The result of checkApiKey is used as the login flag that gates this screen.
        boolean userLogged = ((MainActivityTablet) act).checkApiKey();
        CuestionarioCalidadTabletFragment fragment = new CuestionarioCalidadTabletFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("com.bridario.puublix2.extra.category_id", categoria.id);

        bundle.putString("id_fragment", "cuestionario_calidad_fragment" + categoria.title + "," + categoria.id);

        ConstsTablet.ID_LAST_FRAGMENT = "cuestionario_calidad_fragment" + categoria.title + "," + categoria.id;

        fragment.setArguments(bundle);

        // The menu is closed and the title set only for a logged-in user; otherwise the menu stays
        // as it was.
        if (userLogged) {
            ((MainActivityTablet) act).switchContent(fragment);

            //En vertical, cierro el menu
            if (UtilTablet.getOrientacionPantalla(act) == Configuration.ORIENTATION_PORTRAIT) {
                ((MainActivityTablet) act).closeMenu();
            }

            //En landscape secundario title
            if (UtilTablet.getOrientacionPantalla(act) == Configuration.ORIENTATION_LANDSCAPE) {
                ((MainActivityTablet) act).setTitleScreen(categoria.title);
            }

        } else {
            Toast.makeText(act, act.getResources().getString(R.string.must_register), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * First tries to reuse a fragment tagged with the bare "gallery_fragment", while a freshly
     * built one carries an id_fragment that also includes title and id. The orientation handling
     * at the end runs in both cases.
     */
    private void setAndGoToGalleryFragment(Categoria categoria) {

        if (putExistingFragmentIfYouCan("gallery_fragment")) {
            System.out.println("existing fragment put");
        } else {

            // Filters rows by category. The "idCategory" entry of extraData must be an Integer;
            // for example, 7 gives the selection args {"7"} for "id_category = ?".
            NotificationFilter filter = new NotificationFilter();
            filter.setSelection("id_category = ?");
            filter.setSelectionArgs(new String[]{((Integer) categoria.extraData.get("idCategory")).toString()});

            GalleryTabletFragment fragment = new GalleryTabletFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("com.bridario.puublix2.extra.notification_filter", filter);
            bundle.putString("Categoria", categoria.title);
            bundle.putInt("com.bridario.puublix2.extra.category_id", categoria.id);

            bundle.putString("id_fragment", "gallery_fragment" + categoria.title + "," + categoria.id);

            ConstsTablet.ID_LAST_FRAGMENT = "gallery_fragment" + categoria.title + "," + categoria.id;

            fragment.setArguments(bundle);
            ((MainActivityTablet) act).switchContent(fragment);

        }

        //En landscape secundario title
        if (UtilTablet.getOrientacionPantalla(act) == Configuration.ORIENTATION_LANDSCAPE) {
            ((MainActivityTablet) act).setTitleScreen(categoria.title);
        }
        //En vertical, cierro el menu
        if (UtilTablet.getOrientacionPantalla(act) == Configuration.ORIENTATION_PORTRAIT) {
            ((MainActivityTablet) act).closeMenu();
        }

    }

    /**
     * Same flow as the quality questionnaire: arguments and ID_LAST_FRAGMENT are set first, and
     * the fragment is shown only if checkApiKey returns true, else a must-register toast appears.
     */
    private void setAndGoToLoyaltyFragment(Categoria categoria) {
        boolean userLogged = ((MainActivityTablet) act).checkApiKey();
        FidelizacionTabletFragment fragment = new FidelizacionTabletFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("com.bridario.puublix2.extra.category_id", categoria.id);

        bundle.putString("id_fragment", "loyalty_fragment" + categoria.title + "," + categoria.id);

        ConstsTablet.ID_LAST_FRAGMENT = "loyalty_fragment" + categoria.title + "," + categoria.id;

        fragment.setArguments(bundle);
        if (userLogged) {
            ((MainActivityTablet) act).switchContent(fragment);

            //En vertical, cierro el menu
            if (UtilTablet.getOrientacionPantalla(act) == Configuration.ORIENTATION_PORTRAIT) {
                ((MainActivityTablet) act).closeMenu();
            }

            //En landscape secundario title
            if (UtilTablet.getOrientacionPantalla(act) == Configuration.ORIENTATION_LANDSCAPE) {
                ((MainActivityTablet) act).setTitleScreen(categoria.title);
            }

        } else {
            Toast.makeText(act, act.getResources().getString(R.string.must_register), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Unlike the other login-gated screens, the portrait menu is closed whether or not the user is
     * logged in, and only the landscape title depends on a successful switch.
     */
    private void setAndGoToMapFragment(Categoria categoria) {

        boolean userLogged = ((MainActivityTablet) act).checkApiKey();

        MapTabletFragment fragment = new MapTabletFragment();
        Bundle bundle = new Bundle();
        bundle.putString("com.bridario.puublix2.extra.map_activity_titulo", categoria.title);
        // The "mapId" entry of extraData must be a String, or the cast throws.
        bundle.putString("com.bridario.puublix2.extra.map_activity_map_id", (String) categoria.extraData.get("mapId"));

        bundle.putString("id_fragment", "map_fragment" + categoria.title + "," + categoria.id);

        ConstsTablet.ID_LAST_FRAGMENT = "map_fragment" + categoria.title + "," + categoria.id;

        fragment.setArguments(bundle);

        if (userLogged) {
            ((MainActivityTablet) act).switchContent(fragment);

            //En landscape secundario title
            if (UtilTablet.getOrientacionPantalla(act) == Configuration.ORIENTATION_LANDSCAPE) {
                ((MainActivityTablet) act).setTitleScreen(categoria.title);
            }

        } else {
            Toast.makeText(act, act.getResources().getString(R.string.must_register), Toast.LENGTH_SHORT).show();
        }

        //En vertical, cierro el menu
        if (UtilTablet.getOrientacionPantalla(act) == Configuration.ORIENTATION_PORTRAIT) {
            ((MainActivityTablet) act).closeMenu();
        }

    }

    /**
     * Opens the notifications list filtered by the category's "idCategory" entry, which must be an
     * Integer, in the same way as the gallery. There is no reuse check, so a new fragment is built
     * on each click.
     */
    private void setAndGoToPushNotificationsFragment(Categoria categoria) {

        NotificationsListTabletFragment fragment = new NotificationsListTabletFragment();

        Set<String> pushIdCategoriesToList = AppConfigUtils.getConfiguration(act).pushIdCategoriesToList;

        NotificationFilter filter = new NotificationFilter();
        filter.setSelection("id_category = ?");
        filter.setSelectionArgs(new String[]{((Integer) categoria.extraData.get("idCategory")).toString()});

        Bundle bundle = new Bundle();
        bundle.putSerializable("com.bridario.puublix2.extra.notification_filter", filter);
        bundle.putString("Categoria", categoria.title);
        bundle.putInt("com.bridario.puublix2.extra.category_id", categoria.id);

        bundle.putString("id_fragment", "push_notificaciones_fragment" + categoria.title + "," + categoria.id);

        ConstsTablet.ID_LAST_FRAGMENT = "push_notificaciones_fragment" + categoria.title + "," + categoria.id;

        fragment.setArguments(bundle);

        ((MainActivityTablet) act).switchContent(fragment);


        //En landscape secundario title
        if (UtilTablet.getOrientacionPantalla(act) == Configuration.ORIENTATION_LANDSCAPE) {
            ((MainActivityTablet) act).setTitleScreen(categoria.title);
        }

        //En vertical, cierro el menu
        if (UtilTablet.getOrientacionPantalla(act) == Configuration.ORIENTATION_PORTRAIT) {
            ((MainActivityTablet) act).closeMenu();
        }
    }

    /**
     * The "url" entry of extraData must be a String; it is passed to the RSS fragment together
     * with the title.
     */
    private void setAndGoToRssFragment(Categoria categoria) {

        RSSFragmentTablet fragment = new RSSFragmentTablet();
        Bundle bundle = new Bundle();
        bundle.putString("com.bridario.puublix2.extra.rss_activity_titulo", categoria.title);
        bundle.putString("com.bridario.puublix2.extra.rss_activity_url", (String) categoria.extraData.get("url"));

        bundle.putString("id_fragment", "rss_fragment" + categoria.title + "," + categoria.id);

        ConstsTablet.ID_LAST_FRAGMENT = "rss_fragment" + categoria.title + "," + categoria.id;

        fragment.setArguments(bundle);

        ((MainActivityTablet) act).switchContent(fragment);

        //En landscape secundario title
        if (UtilTablet.getOrientacionPantalla(act) == Configuration.ORIENTATION_LANDSCAPE) {
            ((MainActivityTablet) act).setTitleScreen(categoria.title);
        }
        //En vertical, cierro el menu
        if (UtilTablet.getOrientacionPantalla(act) == Configuration.ORIENTATION_PORTRAIT) {
            ((MainActivityTablet) act).closeMenu();
        }
    }

    /**
     * The survey list gets only the category id, with no title in its arguments.
     */
    private void setAndGoToSurveyFragment(Categoria categoria) {

        ListEncuestasTabletFragment fragment = new ListEncuestasTabletFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("com.bridario.puublix2.extra.category_id", categoria.id);

        bundle.putString("id_fragment", "list_surveys_fragment" + categoria.title + "," + categoria.id);

        ConstsTablet.ID_LAST_FRAGMENT = "list_surveys_fragment" + categoria.title + "," + categoria.id;

        fragment.setArguments(bundle);

        ((MainActivityTablet) act).switchContent(fragment);

        //En landscape secundario title
        if (UtilTablet.getOrientacionPantalla(act) == Configuration.ORIENTATION_LANDSCAPE) {
            ((MainActivityTablet) act).setTitleScreen(categoria.title);
        }

        //En vertical, cierro el menu
        if (UtilTablet.getOrientacionPantalla(act) == Configuration.ORIENTATION_PORTRAIT) {
            ((MainActivityTablet) act).closeMenu();
        }
    }

    /**
     * Uses the same WebFragmentTablet class as web categories, but passes the category id as a
     * static-content id instead of a URL.
     */
    private void setAndGoToTextStaticFragment(Categoria categoria) {

        WebFragmentTablet fragment = new WebFragmentTablet();

        Bundle bundle = new Bundle();
        bundle.putString("com.bridario.puublix2.extra.web_activity_titulo", categoria.title);
        bundle.putInt("com.bridario.puublix2.extra.web_activity_static_id", categoria.id);

        bundle.putString("id_fragment", "text_static_fragment" + categoria.title + "," + categoria.id);

        fragment.setArguments(bundle);

        ConstsTablet.ID_LAST_FRAGMENT = "text_static_fragment" + categoria.title + "," + categoria.id;

        ((MainActivityTablet) act).switchContent(fragment);

        //En landscape secundario title
        if (UtilTablet.getOrientacionPantalla(act) == Configuration.ORIENTATION_LANDSCAPE) {
            ((MainActivityTablet) act).setTitleScreen(categoria.title);
        }

        //En vertical, cierro el menu
        if (UtilTablet.getOrientacionPantalla(act) == Configuration.ORIENTATION_PORTRAIT) {
            ((MainActivityTablet) act).closeMenu();
        }
    }

    /**
     * The "user" entry of extraData must be a String. The title is passed under the plain
     * "category" key rather than a prefixed extra.
     */
    private void setAndGoToVideosFragment(Categoria categoria) {

        VideosTabletFragment fragment = new VideosTabletFragment();
        Bundle bundle = new Bundle();
        bundle.putString("com.bridario.puublix2.extra.youtube_activity_user", (String) categoria.extraData.get("user"));

        bundle.putString("id_fragment", "videos_fragment" + categoria.title + "," + categoria.id);
        bundle.putString("category", categoria.title);
        ConstsTablet.ID_LAST_FRAGMENT = "videos_fragment" + categoria.title + "," + categoria.id;

        fragment.setArguments(bundle);

        ((MainActivityTablet) act).switchContent(fragment);

        //En landscape secundario title
        if (UtilTablet.getOrientacionPantalla(act) == Configuration.ORIENTATION_LANDSCAPE) {
            ((MainActivityTablet) act).setTitleScreen(categoria.title);
        }

        //En vertical, cierro el menu
        if (UtilTablet.getOrientacionPantalla(act) == Configuration.ORIENTATION_PORTRAIT) {
            ((MainActivityTablet) act).closeMenu();
        }
    }

    /**
     * The "url" entry of extraData must be a String; the title and URL go to the web fragment.
     */
    private void setAndGoToWebFragment(Categoria categoria) {

        WebFragmentTablet fragment = new WebFragmentTablet();

        Bundle bundle = new Bundle();
        bundle.putString("com.bridario.puublix2.extra.web_activity_titulo", categoria.title);
        bundle.putString("com.bridario.puublix2.extra.web_activity_url", (String) categoria.extraData.get("url"));

        bundle.putString("id_fragment", "web_fragment" + categoria.title + "," + categoria.id);

        fragment.setArguments(bundle);

        ConstsTablet.ID_LAST_FRAGMENT = "web_fragment" + categoria.title + "," + categoria.id;

        ((MainActivityTablet) act).switchContent(fragment);


        //En landscape secundario title
        if (UtilTablet.getOrientacionPantalla(act) == Configuration.ORIENTATION_LANDSCAPE) {
            ((MainActivityTablet) act).setTitleScreen(categoria.title);
        }
        //En vertical, cierro el menu
        if (UtilTablet.getOrientacionPantalla(act) == Configuration.ORIENTATION_PORTRAIT) {
            ((MainActivityTablet) act).closeMenu();
        }

    }

    /**
     * Resets a top-level row: white background, near-black title, and the icon in the configured
     * main colour. Color.parseColor throws IllegalArgumentException if mainColorHEX cannot be
     * parsed.
     */
    private void setNormalViewState(View view) {
        @SuppressWarnings("deprecation")
        int mainColor = Color.parseColor(AppConfigUtils.getConfiguration(act).mainColorHEX);

        // Setup title and container views
        view.setBackgroundColor(act.getResources().getColor(R.color.white));

        ((TextView) view.findViewById(R.id.nombreCategoria)).setTextColor(act.getResources().getColor(R.color.almost_black));
        ((TextView) view.findViewById(R.id.categoriaFontIcon)).setTextColor(mainColor);


    }

    /**
     * Child-row version of the reset; it differs from the top-level one only in the background
     * colour resource.
     */
    private void setNormalViewStateForChild(View view) {
        @SuppressWarnings("deprecation")
        int mainColor = Color.parseColor(AppConfigUtils.getConfiguration(act).mainColorHEX);

        // Setup title and container views
        view.setBackgroundColor(act.getResources().getColor(R.color.f2));

        ((TextView) view.findViewById(R.id.nombreCategoria)).setTextColor(act.getResources().getColor(R.color.almost_black));
        ((TextView) view.findViewById(R.id.categoriaFontIcon)).setTextColor(mainColor);


    }

    /**
     * Paints the pressed state with the main colour as background and white title and icon.
     */
    private void setPressedStateAfterClick(View view) {
        @SuppressWarnings("deprecation")
        //Se pone el backgrouund del layout con el mainColor
                int mainColor = Color.parseColor(AppConfigUtils.getConfiguration(act).mainColorHEX);
        view.setBackgroundColor(mainColor);

        //Se pone el color del texto a white
        ((TextView) view.findViewById(R.id.nombreCategoria)).setTextColor(act.getResources().getColor(R.color.white));

        //Se pone el color de la fuente icono a white
        ((TextView) view.findViewById(R.id.categoriaFontIcon)).setTextColor(act.getResources().getColor(R.color.white));

        // Records that the highlighted row is top-level, so the next reset picks the white
        // background.
        MainActivityTablet.isLastViewClickedAChild = false;


    }

    /**
     * Pressed state for child rows; it looks the same as the top-level one and differs only in the
     * flag it stores.
     */
    private void setPressedStateAfterClickForChildCategories(View view) {
        @SuppressWarnings("deprecation")
        //Se pone el backgrouund del layout con el mainColor
                int mainColor = Color.parseColor(AppConfigUtils.getConfiguration(act).mainColorHEX);
        view.setBackgroundColor(mainColor);

        //Se pone el color del texto a white
        ((TextView) view.findViewById(R.id.nombreCategoria)).setTextColor(act.getResources().getColor(R.color.white));

        //Se pone el color de la fuente icono a white
        ((TextView) view.findViewById(R.id.categoriaFontIcon)).setTextColor(act.getResources().getColor(R.color.white));


        // Marks the highlighted row as a child, so the next reset uses the child background.
        MainActivityTablet.isLastViewClickedAChild = true;


    }

    /**
     * The order matters: the flag read here still describes the previous row, and
     * setPressedStateAfterClick overwrites it. It resets the old row, stores the new one, then
     * paints it. Clicking the same view twice resets it and at once repaints it as pressed.
     */
    private void setViewStates(View view) {
        // Update the view state for the previously pressed item
        // Back to normal
        if (MainActivityTablet.lastViewClicked != null) {
            // On the very first click lastViewClicked is null, so there is nothing to reset.
            if (MainActivityTablet.isLastViewClickedAChild) {
                setNormalViewStateForChild(MainActivityTablet.lastViewClicked);
            } else {
                setNormalViewState(MainActivityTablet.lastViewClicked);
            }
        }

        MainActivityTablet.lastViewClicked = view;

        // Setup title and container views
        setPressedStateAfterClick(view);
    }

    /**
     * Same reset-store-paint order as setViewStates, but the new row ends up flagged as a child.
     */
    private void setViewStatesForChild(View view) {
        // Update the view state for the previously pressed item
        // Back to normal
        if (MainActivityTablet.lastViewClicked != null) {
            if (MainActivityTablet.isLastViewClickedAChild) {
                setNormalViewStateForChild(MainActivityTablet.lastViewClicked);
            } else {
                setNormalViewState(MainActivityTablet.lastViewClicked);
            }
        }

        MainActivityTablet.lastViewClicked = view;

        // Setup title and container views
        setPressedStateAfterClickForChildCategories(view);
    }

    @Override
    public void onClick(View v) {
        // The category is read once here. For protected categories, the dialog later returns its
        // own Categoria to the callback, and that is the one performClick uses.
        final Categoria categoria = node.getData();
        if (v == viewHolder.dataContainer) {
            // A protected category is handled only when the dialog accepts the password; until
            // then no navigation, analytics or title update happens.
            if (this.node.getData().isPasswordProtected()) {
                PasswordDialog.OnPasswordAcceptedListener onPasswordAcceptedListener = new PasswordDialog.OnPasswordAcceptedListener() {
                    @Override
                    public void onPasswordAccepted(Categoria categoria) {
                        performClick(categoria);
                    }
                };
                Dialog dialog = PasswordDialog.createDialog((MainActivityTablet) act, onPasswordAcceptedListener, categoria);
                // Replaces the dialog window's default background with a transparent one, so only
                // the dialog's own layout is drawn.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.show();
            } else {
                performClick(categoria);
            }
        }

        //Change los View States de los ListItems
        //según sean child categories o no
        if (node.getParent().getData().id != 0) {
            // Reached when the parent's id is not 0, so the row is styled as a child. A parent
            // with id 0 counts as the root, and its direct children get top-level styling. The
            // highlight changes right away, even while a password dialog is still open or when the
            // click did not come from the data container.
            setViewStatesForChild(v);
        } else {
            setViewStates(v);
        }
    }


    /**
     * Looks up an already-added fragment by tag in the support fragment manager. If found, it is
     * shown again and ID_LAST_FRAGMENT is set to the bare tag, with no title or id, and true is
     * returned. Otherwise nothing changes and false tells the caller to build a new fragment.
     */
    public boolean putExistingFragmentIfYouCan(String idFragment) {
        if ((((MainActivityTablet) act).getSupportFragmentManager()).findFragmentByTag(idFragment) != null) {
            Fragment targetFragment = (((MainActivityTablet) act).getSupportFragmentManager()).findFragmentByTag(idFragment);
            ((MainActivityTablet) act).switchContent(targetFragment);

            //Mark the reused fragment as the last one shown
            ConstsTablet.ID_LAST_FRAGMENT = idFragment;

            //The existing fragment was put.
            return true;
        } else {
            return false;
        }
    }


}
