package net.bridario.core.v2.tablet;

import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

/**
 * The tablet's main screen: a drawer with the category tree and a content frame. (Being written: issue 5.)
 */
public class MainActivityTablet extends FragmentActivity {

    public static View lastViewClicked;
    public static boolean isLastViewClickedAChild;
    public static String titleScreen = "";

    private CustomDrawerLayout drawer;

    public CustomDrawerLayout getDrawer() {
        return drawer;
    }

    public void switchContent(Fragment fragment) {
    }

    public void setTitleScreen(String title) {
        titleScreen = title;
    }

    public void closeMenu() {
    }

    public void setAndGoToMainFragment() {
    }

    public void checkLogin() {
    }

    /** The device has been given an API key (PreRegisterActivityTablet stores it). */
    public boolean checkApiKey() {
        return !PreferenceManager.getDefaultSharedPreferences(this).getString("X-API-KEY", "").equals("");
    }

    /** A user has logged in or registered (login and registration store its xid). */
    public boolean getUserLogged() {
        return !PreferenceManager.getDefaultSharedPreferences(this).getString("xid", "").equals("");
    }
}
