package net.bridario.core.v2.tablet;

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

    public void checkApiKey() {
    }

    public boolean getUserLogged() {
        return false;
    }
}
