/*
 * Hosts the chat screens in one container view and swaps fragments into it depending on whether
 * the user is an admin. onCreate reads the intent extras and the isAdmin preference, then
 * setFragment picks the first screen. The public set*Fragment methods let other code switch
 * screens, and each one tags its fragment. onBackPressed uses those tags and the static
 * isLastScreenContactList flag to send admins back to a list before the activity closes. The
 * static fields are shared by every instance and by any code that sets them.
 */
package net.bridario.core.v2.chat;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import net.bridario.core.v2.chat.fragments.ChatContactListFragment;
import net.bridario.core.v2.chat.fragments.ChatLastConversationsListFragment;
import net.bridario.core.v2.chat.fragments.ChatProfileFragment;
import net.bridario.core.v2.chat.fragments.ChatRoomFragment;
import net.bridario.demoja5291id4767.R;

import unnamed.AppConfigUtils;

/**
 * Librería Chat Core v2. Activity que ejecuta el chat
 *
 */
public class ChatActivity extends FragmentActivity {

    /**
     * Enumeración de colores de iconos para los usuarios
     *
     */
    public enum ColorIcon {RED, DARKBLUE, DARKGREEN, YELLOW, PINK, PURPLE, LIGHTGREEN, LIGHTBLUE, ORANGE, BROWN};

    /**
     * Static, so the value survives across instances; onBackPressed resets it to false once it has
     * shown the contact list.
     */
    static public boolean isLastScreenContactList = false;
    static public int profileColor;
    static public String contactIdUserDevice;
    static public String platform;
    static public String isUserBanned;
    private int numRooms = 0;
    private String id_user_device = "";
    private String userName = "";
    /**
     * Read once in onCreate from preferences, so a later change to the preference does not affect
     * a chat that is already open.
     */
    private boolean isAdmin;
    // Objetos que permiten ejecutar fragments
    private FragmentManager fm;
    private SharedPreferences preferences;

    /**
     * Función para cerrar el Activity con una animación de salida
     */
    private void closeActivity() {
        // The transition override comes right after finish so the closing animation replaces the
        // default one.
        finish();
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_open_exit);
    }

    /**
     * Función para devolver el color asociado a cada icono de usuario, devuelve el color de la enumeración
     */
    public String getColorForUserIcon(ColorIcon color) {
        // Each of the ten constants maps to a hex colour string, for example PURPLE gives #a24cb1,
        // so the empty default is not reached for any constant of the enum.
        switch (color) {
            case RED: {
                return "#f44236";
            }

            case DARKBLUE: {
                return "#5167e6";
            }

            case DARKGREEN: {
                return "#4cb050";
            }

            case YELLOW: {
                return "#ffa626";
            }

            case PINK: {
                return "#ea467e";
            }

            case PURPLE: {
                return "#a24cb1";
            }

            case LIGHTGREEN: {
                return "#8cc24a";
            }

            case LIGHTBLUE: {
                return "#29b4f4";
            }

            case ORANGE: {
                return "#fd5621";
            }

            case BROWN: {
                return "#785448";
            }

            default: {
                return "";
            }
        }
    }

    @Override
    public void onBackPressed() {

        // Only admins get the list-based back navigation; other users fall straight through to the
        // default behaviour below.
        if (isAdmin) {

            // When the flag is set, the contact list is shown if it is missing or hidden, and the
            // flag is cleared; if the list is already visible, the press falls through and leaves
            // the activity.
            if (isLastScreenContactList) {
                ChatContactListFragment contactsFragment = new ChatContactListFragment();
                if (fm.findFragmentByTag("contactListFragment") == null) {
                    fm.beginTransaction()
                            .replace(R.id.layFragmentContainer, contactsFragment, "contactListFragment")
                            .commit();
                    isLastScreenContactList = false;
                    return;
                }
                else {
                    if (fm.findFragmentByTag("contactListFragment") == null) {
                        return;
                    }

                    if (!fm.findFragmentByTag("contactListFragment").isVisible()) {
                        fm.beginTransaction()
                                .replace(R.id.layFragmentContainer, contactsFragment, "contactListFragment")
                                .commit();
                        isLastScreenContactList = false;
                        return;
                    }
                }
            }
            else {
                // Same pattern for the last conversations list, except that no flag is changed, so
                // a press on a visible list closes the activity.
                ChatLastConversationsListFragment lastConversationsFragment = new ChatLastConversationsListFragment();
                if (fm.findFragmentByTag("lastConversationsFragment") == null) {
                    fm.beginTransaction()
                            .replace(R.id.layFragmentContainer, lastConversationsFragment, "lastConversationsFragment")
                            .commit();
                    return;
                }
                else {
                    if (fm.findFragmentByTag("lastConversationsFragment") == null) {
                        return;
                    }

                    if (!fm.findFragmentByTag("lastConversationsFragment").isVisible()) {
                        fm.beginTransaction()
                                .replace(R.id.layFragmentContainer, lastConversationsFragment, "lastConversationsFragment")
                                .commit();
                        return;
                    }
                }
            }
        }

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Seteamos layout del Chat
        setContentView(AppConfigUtils.getChatLayout(this));

        // The isAdmin key read below is the one GetBookingUserInfoTask writes after its request.
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Missing extras give null for the strings and 0 for numRooms, which makes an admin start
        // on the conversations list.
        try {
            // Recogemos información del intent
            id_user_device = getIntent().getStringExtra("id_user_device");
            userName = getIntent().getStringExtra("userName");
            numRooms = getIntent().getIntExtra("numRooms", 0);
        } catch (Exception ex) { /* No hay parametros */ }

        // Recogemos si el usuario es administrador o no de las sharedpreferences
        isAdmin = preferences.getBoolean("isAdmin", false);
        // Creamos objeto fragmentmanager para crear fragments
        fm = getSupportFragmentManager();
        // Ejecutamos fragment acorde a numero de usuarios y usuario logueado
        setFragment();
    }

    /**
     * Tagged contactListFragment so onBackPressed can look it up.
     */
    public void setContactsListFragment() {
        ChatContactListFragment contactsFragment = new ChatContactListFragment();
        fm.beginTransaction()
                .replace(R.id.layFragmentContainer, contactsFragment, "contactListFragment")
                .commit();
    }

    /**
     * Non-admins always open the room with an empty user id and the admin name string. An admin
     * with exactly one room goes straight to that room with viaPush true, and with any other count
     * sees the last conversations list.
     */
    public void setFragment() {
        if (!isAdmin) {
            setRoomFragment("", getString(R.string.administrador));
        }
        else if (isAdmin) {

            if (numRooms == 1) {
                setRoomFragment(id_user_device, userName, true);
            }
            else {
                setLastConversationsFragment();
            }
        }
    }

    public void setLastConversationsFragment() {
        ChatLastConversationsListFragment lastConversationsFragment = new ChatLastConversationsListFragment();
        fm.beginTransaction()
                .replace(R.id.layFragmentContainer, lastConversationsFragment, "lastConversationsFragment")
                .commit();
    }

    /**
     * The JSON text is passed as the jsonInfoChatProfile argument for the profile fragment to
     * read.
     */
    public void setProfileFragment(String infoUser) {
        Bundle bundle = new Bundle();
        bundle.putString("jsonInfoChatProfile", infoUser);

        ChatProfileFragment profileFragment = new ChatProfileFragment();
        profileFragment.setArguments(bundle);

        fm.beginTransaction()
                .replace(R.id.layFragmentContainer, profileFragment, "profileFragment")
                .commit();
    }

    /**
     * Same as the three-argument overload with viaPush set to false.
     */
    public void setRoomFragment(String user, String name) {
        Bundle bundle = new Bundle();
        bundle.putString("id_user_device", user);
        bundle.putString("userName", name);
        bundle.putBoolean("viaPush", false);

        ChatRoomFragment roomFragment = new ChatRoomFragment();
        roomFragment.setArguments(bundle);

        fm.beginTransaction().replace(R.id.layFragmentContainer, roomFragment, "roomFragment").commit();
    }

    /**
     * Replacing the container's content means only one room is shown at a time; the viaPush flag
     * is passed through unchanged.
     */
    public void setRoomFragment(String user, String name, boolean viaPush) {
        Bundle bundle = new Bundle();
        bundle.putString("id_user_device", user);
        bundle.putString("userName", name);
        bundle.putBoolean("viaPush", viaPush);

        ChatRoomFragment roomFragment = new ChatRoomFragment();
        roomFragment.setArguments(bundle);

        fm.beginTransaction().replace(R.id.layFragmentContainer, roomFragment, "roomFragment").commit();
    }
}
