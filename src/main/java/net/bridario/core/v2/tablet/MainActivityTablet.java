/*
 * Runs the tablet's main screen: on creation it may hand off to the pre-registration screen;
 * otherwise it builds the drawer menu from the configuration and fills the content frame. Fixed
 * rows send their taps to this activity's onClick, and category rows send theirs to their own
 * listeners. Every section change goes through switchContent or setAndGoToMainFragment, which
 * record the fragment's id in ConstsTablet.ID_LAST_FRAGMENT. The title and the last clicked view
 * live in static fields, so they outlast any one instance of the activity. A notification arriving
 * with the launch intent or a later one opens its detail fragment over whatever is shown.
 */
package net.bridario.core.v2.tablet;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.bridario.core.v1.commons.ui.ExpiredActivity;
import net.bridario.core.v1.commons.util.Utils;
import net.bridario.core.v2.model.Categoria;
import net.bridario.core.v2.tablet.fragments.AlertasTabletFragment;
import net.bridario.core.v2.tablet.fragments.DetailFidelizacionNotificationTabletFragment;
import net.bridario.core.v2.tablet.fragments.DetailNotificationActivityTabletFragment;
import net.bridario.core.v2.tablet.fragments.LoginTabletFragment;
import net.bridario.core.v2.tablet.fragments.MainTabletFragment;
import net.bridario.core.v2.tablet.fragments.PerfilTabletFragment;
import net.bridario.core.v2.tablet.fragments.PlayerTabletFragment;
import net.bridario.core.v2.tablet.util.CategoryNodeOnClickListenerTablet;
import net.bridario.core.v2.tablet.util.ConstsTablet;
import net.bridario.core.v2.tablet.util.UtilTablet;
import net.bridario.demoja5291id4767.R;

import unnamed.AppConfigUtils;
import unnamed.CategoryItemHolder;
import unnamed.Tree;

/**
 * The tablet's main screen: a drawer with the category tree (and the fixed sections: home, login or
 * profile, geo-alerts, shop) beside a content frame that shows one section's fragment at a time,
 * the home fragment first. In landscape the drawer stays open and the title shows above the content.
 */
public class MainActivityTablet extends FragmentActivity implements View.OnClickListener {

    /**
     * Static, so the value outlives any one instance of the activity; onCreate resets it and
     * isLastViewClickedAChild to null and false.
     */
    public static View lastViewClicked;
    public static boolean isLastViewClickedAChild;
    /**
     * Kept in a static field so that a recreated activity, whose title view starts blank, can show
     * the last title again in onCreate.
     */
    public static String titleScreen = "";

    private CustomDrawerLayout drawer;
    private TextView titleTextView;
    private CategoryItemHolder homeRow;
    private CategoryItemHolder loginRow;
    /**
     * alertsRow and shopRow stay null when their section is off in the configuration, which is why
     * onClick checks each row for null before comparing views.
     */
    private CategoryItemHolder alertsRow;
    private CategoryItemHolder shopRow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // First run with a registration wizard: the registration comes first; it comes back here
        // with force_sync whether the user registers or skips it.
        if (!getIntent().getBooleanExtra("com.bridario.puublix2.extra.force_sync", false)
                && preferences.getString("need_register", "").equals("1")
                && !preferences.getBoolean("is_user_registered", false)
                && getIntent().getParcelableExtra("com.bridario.puublix2.extra.notification") == null) {
            // finish() keeps this screen out of the back stack, and the return skips building a
            // layout that would never be seen.
            startActivity(new Intent(this, PreRegisterActivityTablet.class));
            finish();
            return;
        }

        setContentView(UtilTablet.getMainActivityLayoutResId(this));
        drawer = (CustomDrawerLayout) findViewById(R.id.drawer_layout);
        titleTextView = (TextView) findViewById(R.id.titleScreen);
        // The title bar takes the configured main and foreground colours, and Color.parseColor
        // throws on a malformed hex string.
        titleTextView.setBackgroundColor(Color.parseColor(AppConfigUtils.getConfiguration(this).mainColorHEX));
        titleTextView.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(this).foregroundHEX));
        titleTextView.setTypeface(AppConfigUtils.getRobotoBoldFont(this));

        if (UtilTablet.getOrientacionPantalla(this) == Configuration.ORIENTATION_LANDSCAPE) {
            // The menu stays beside the content.
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
            drawer.setScrimColor(Color.TRANSPARENT);
            View content = findViewById(R.id.contentLayout);
            DrawerLayout.LayoutParams lp = (DrawerLayout.LayoutParams) content.getLayoutParams();
            // The content is shifted right by the drawer's layout width so that the always-open
            // menu does not cover it.
            lp.leftMargin = findViewById(R.id.left_drawer).getLayoutParams().width;
            content.setLayoutParams(lp);
        } else {
            // In portrait the title bar is hidden, but setTitleScreen still stores the text and
            // sets it on the view.
            titleTextView.setVisibility(View.GONE);
        }

        // Static state from an earlier instance is cleared before the menu rows are created again.
        lastViewClicked = null;
        isLastViewClickedAChild = false;
        buildMenu();

        // Only a fresh start adds the home fragment and reads the notification extra. After a
        // recreation the fragment manager restores the fragments that were shown, so adding one
        // here would stack a second fragment on top.
        if (savedInstanceState == null) {
            setAndGoToMainFragment();
            openNotificationFromIntent(getIntent());
        } else {
            setTitleScreen(titleScreen);
        }
        // The expiry check runs on every creation, including restores.
        new CheckExpiredTask().execute();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent rather than the launch one.
        setIntent(intent);
        openNotificationFromIntent(intent);
    }

    /** A notification tapped in the status bar or a list opens in its detail fragment. */
    private void openNotificationFromIntent(Intent intent) {
        Parcelable notification = intent.getParcelableExtra("com.bridario.puublix2.extra.notification");
        if (notification == null) {
            return;
        }
        // The loyalty flag chooses both the detail fragment and the category half of its id. For a
        // loyalty notice the id is ID_DETAIL_NOTIFICATIONS_FRAGMENT, then ",", then
        // ID_CATEGORY_DETAIL_FIDELIZATION.
        boolean loyalty = intent.getBooleanExtra(ConstsTablet.IS_LOYALTY_NOTIFICATION, false);
        Fragment detail = loyalty ? new DetailFidelizacionNotificationTabletFragment() : new DetailNotificationActivityTabletFragment();
        String idFragment = ConstsTablet.ID_DETAIL_NOTIFICATIONS_FRAGMENT + ","
                + (loyalty ? ConstsTablet.ID_CATEGORY_DETAIL_FIDELIZATION : ConstsTablet.ID_CATEGORY_DETAIL);
        Bundle bundle = new Bundle();
        bundle.putString("id_fragment", idFragment);
        bundle.putParcelable("com.bridario.puublix2.extra.notification", notification);
        detail.setArguments(bundle);
        // The id goes both into the arguments, where switchContent uses it as tag and back stack
        // name, and into ConstsTablet.ID_LAST_FRAGMENT.
        ConstsTablet.ID_LAST_FRAGMENT = idFragment;
        switchContent(detail);
    }

    private void buildMenu() {
        LinearLayout menu = (LinearLayout) findViewById(R.id.menuContainer);
        // Clearing first lets the menu be built again without doubling its rows.
        menu.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        net.bridario.core.v2.config.Configuration config = AppConfigUtils.getConfiguration(this);

        // The drawer's order is home, the category tree, login or profile, then geo-alerts and
        // shop when the configuration turns them on.
        homeRow = addFixedRow(inflater, menu, config.title);
        addCategoryRows(inflater, config.catTree.getRoot(), menu);
        // Its text is left empty here; checkLogin, at the end of buildMenu, fills it according to
        // the login state.
        loginRow = addFixedRow(inflater, menu, "");
        if (config.geoAlerts) {
            alertsRow = addFixedRow(inflater, menu, getString(R.string.menu_geopromo));
        }
        if (config.shop) {
            shopRow = addFixedRow(inflater, menu, getString(R.string.shop));
        }
        checkLogin();
    }

    private CategoryItemHolder addFixedRow(LayoutInflater inflater, ViewGroup menu, String title) {
        // Fixed rows sit at depth zero with no icon and report their taps to this activity.
        CategoryItemHolder row = new CategoryItemHolder(0, inflater, menu);
        setupRow(row, title, "", 0);
        row.dataContainer.setOnClickListener(this);
        return row;
    }

    private void addCategoryRows(LayoutInflater inflater, Tree.TreeNode<Categoria> parent, ViewGroup container) {
        for (Tree.TreeNode<Categoria> node : parent.getChildren()) {
            Categoria categoria = node.getData();
            // A disabled category is skipped with its whole subtree, because the recursion below
            // never reaches its children.
            if (!categoria.enabled) {
                continue;
            }
            int depth = AppConfigUtils.getDepth(node);
            CategoryItemHolder row = new CategoryItemHolder(depth, inflater, container);
            setupRow(row, categoria.title, categoria.icon, depth);
            row.dataContainer.setOnClickListener(new CategoryNodeOnClickListenerTablet(this, node, row));
            if (categoria.type.equals("audio")) {
                addPlayer(row, categoria);
            }
            // Folders open and close their children on a tap.
            row.childrenContainer.setVisibility(View.GONE);
            // The recursion nests each child row inside its parent's children container, so the
            // tree of views mirrors the category tree.
            addCategoryRows(inflater, node, row.childrenContainer);
        }
    }

    private void setupRow(CategoryItemHolder row, String title, String icon, int depth) {
        row.nameText.setText(title);
        row.nameText.setTypeface(AppConfigUtils.getRobotoRegularFont(this));
        row.fontIcon.setText(icon);
        row.fontIcon.setTypeface(AppConfigUtils.getCategoriesFont(this));
        row.fontIcon.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(this).mainColorHEX));
        // The indent grows by 24 dp per level: depth 2 gives 48 dp, which is converted to pixels
        // for the margin's width.
        row.margin.getLayoutParams().width = (int) AppConfigUtils.dpToPx(this, 24 * depth);
        // Nested rows get the f2 background, while top-level rows keep the layout's own
        // background.
        if (depth > 0) {
            row.dataContainer.setBackgroundColor(getResources().getColor(R.color.f2));
        }
    }

    /**
     * An audio category plays from its row: its player fragment, tagged with the category's title,
     * sits in the row and the category's tap presses its button.
     */
    private void addPlayer(CategoryItemHolder row, Categoria categoria) {
        FrameLayout playerFrame = new FrameLayout(this);
        // The frame takes the category's id as its view id, so the fragment transaction below can
        // place the player into it.
        playerFrame.setId(categoria.id);
        row.dataContainer.addView(playerFrame, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The tag lookup stops a second player from being added when the fragment manager already
        // holds one, e.g. after the activity is recreated.
        if (getSupportFragmentManager().findFragmentByTag(categoria.title) == null) {
            PlayerTabletFragment player = new PlayerTabletFragment();
            Bundle bundle = new Bundle();
            bundle.putString("category", categoria.title);
            player.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().add(categoria.id, player, categoria.title).commit();
        }
    }

    @Override
    public void onClick(View v) {
        // Home is handled first: it needs no title or bundle from here and resets the back stack
        // itself.
        if (homeRow != null && v == homeRow.dataContainer) {
            setAndGoToMainFragment();
            return;
        }
        Fragment fragment;
        // The title is read from the tapped row's own name view, so it follows whatever text the
        // row shows, including the login row's text set by checkLogin.
        String title = ((TextView) v.findViewById(R.id.nombreCategoria)).getText().toString();
        String idFragment;
        if (loginRow != null && v == loginRow.dataContainer) {
            // One row has two targets: the profile when is_user_logged is true, the login form
            // otherwise.
            if (getUserLogged()) {
                fragment = new PerfilTabletFragment();
                idFragment = ConstsTablet.ID_PERFIL_FRAGMENT + "," + ConstsTablet.ID_CATEGORY_MI_PERFIL;
            } else {
                fragment = new LoginTabletFragment();
                idFragment = ConstsTablet.ID_LOGIN_NORMAL_FRAGMENT + "," + ConstsTablet.ID_CATEGORY_LOGIN;
            }
        } else if (alertsRow != null && v == alertsRow.dataContainer) {
            fragment = new AlertasTabletFragment();
            idFragment = ConstsTablet.ID_ALERTS_FRAGMENT + "," + ConstsTablet.ID_CATEGORY_GEOALERTS;
        } else if (shopRow != null && v == shopRow.dataContainer) {
            // The shop opens in its own activity, leaving the content frame and the title
            // unchanged.
            AppConfigUtils.startActivityWithTransition(this, new Intent(this, ShopTabletActivity.class));
            return;
        } else {
            // A tap on any other view is ignored.
            return;
        }
        // Each section's fragment gets its id and the row's title as arguments before it replaces
        // the content.
        Bundle bundle = new Bundle();
        bundle.putString("id_fragment", idFragment);
        bundle.putString("category", title);
        fragment.setArguments(bundle);
        ConstsTablet.ID_LAST_FRAGMENT = idFragment;
        switchContent(fragment);
        setTitleScreen(title);
        closeMenu();
    }

    public CustomDrawerLayout getDrawer() {
        return drawer;
    }

    /**
     * Shows the fragment in the content frame, tagged and kept on the back stack under its
     * "id_fragment" argument, so that back returns to the section before.
     */
    public void switchContent(Fragment fragment) {
        // Without arguments the tag is null, so the fragment is shown untagged and its back stack
        // entry has no name.
        String tag = fragment.getArguments() != null ? fragment.getArguments().getString("id_fragment") : null;
        // commitAllowingStateLoss lets this run after the state has been saved, e.g. from
        // onNewIntent, without throwing. The cost is that the change can be lost if the activity
        // is then destroyed.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment, tag)
                .addToBackStack(tag)
                .commitAllowingStateLoss();
    }

    public void setTitleScreen(String title) {
        // The static field is updated even when there is no title view yet, so that onCreate can
        // show the title later.
        titleScreen = title;
        if (titleTextView != null) {
            titleTextView.setText(title);
        }
    }

    public void closeMenu() {
        // Only portrait closes the drawer, since in landscape it is locked open.
        if (drawer != null && UtilTablet.getOrientacionPantalla(this) == Configuration.ORIENTATION_PORTRAIT) {
            drawer.closeDrawer(GravityCompat.START);
        }
    }

    /** Back to the home fragment, with the sections' back stack emptied. */
    public void setAndGoToMainFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every back stack entry.
        // The home fragment itself is not added to the stack, so back from home leaves the
        // activity.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        String title = AppConfigUtils.getConfiguration(this).title;
        MainTabletFragment fragment = new MainTabletFragment();
        Bundle bundle = new Bundle();
        bundle.putString("category", title);
        bundle.putString("id_fragment", ConstsTablet.ID_MAIN_FRAGMENT);
        fragment.setArguments(bundle);
        ConstsTablet.ID_LAST_FRAGMENT = ConstsTablet.ID_MAIN_FRAGMENT;
        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, fragment, ConstsTablet.ID_MAIN_FRAGMENT)
                .commitAllowingStateLoss();
        setTitleScreen(title);
        closeMenu();
    }

    /** The login row reads "my profile" once a user is logged in, the login title before. */
    public void checkLogin() {
        if (loginRow != null) {
            // loginRow is null until buildMenu runs, so a call made before then does nothing.
            loginRow.nameText.setText(getUserLogged() ? R.string.mi_perfil : R.string.REGISTER_LOGIN_NORMAL);
        }
    }

    /** The device has been given an API key (PreRegisterActivityTablet stores it). */
    public boolean checkApiKey() {
        // A missing key reads as the empty default and gives false.
        return !PreferenceManager.getDefaultSharedPreferences(this).getString("X-API-KEY", "").equals("");
    }

    /** A user has logged in (the login screens store is_user_logged, as on the phone). */
    public boolean getUserLogged() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("is_user_logged", false);
    }

    @Override
    public void onBackPressed() {
        // In portrait an open drawer takes the back press first. In landscape the drawer is locked
        // open, so back always goes to the fragment stack.
        if (UtilTablet.getOrientacionPantalla(this) == Configuration.ORIENTATION_PORTRAIT
                && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /** An expired app shows the expiry screen in place of the content. */
    private class CheckExpiredTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // The check runs off the main thread, and its result comes back to onPostExecute on
            // the main thread.
            return Utils.isAppExpired(getApplicationContext());
        }

        @Override
        protected void onPostExecute(Boolean expired) {
            // The isFinishing check stops the expiry screen from starting out of an activity that
            // is already closing.
            if (expired && !isFinishing()) {
                startActivity(new Intent(MainActivityTablet.this, ExpiredActivity.class));
                finish();
            }
        }
    }
}
