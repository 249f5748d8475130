/*
 * Hosts the tablet chat area and picks its first screen. onCreateView reads the user id, name and
 * room count from the arguments, and reads the isAdmin flag from default shared preferences, the
 * same key the booking task writes. onResume then calls setFragment: non-admins get a room with
 * the administrator, an admin with exactly one room gets that room, and other admins get the last
 * conversations list. Room screens replace the whole activity content through
 * MainActivityTablet.switchContent. The contact, conversation and profile lists are placed in the
 * child container R.id.layFragmentContainer.
 */
package net.bridario.core.v2.tablet.chat;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.bridario.core.v2.chat.fragments.ChatContactListFragment;
import net.bridario.core.v2.chat.fragments.ChatProfileFragment;
import net.bridario.core.v2.tablet.MainActivityTablet;
import net.bridario.core.v2.tablet.chat.fragments.ChatLastConversationsListFragmentTablet;
import net.bridario.core.v2.tablet.chat.fragments.ChatRoomFragmentTablet;
import net.bridario.core.v2.tablet.util.ConstsTablet;
import net.bridario.demoja5291id4767.R;

public class ChatMainTabletFragment extends Fragment {

    /**
     * Icon colour names; getColorForUserIcon maps each one to a hex string.
     */
    public enum ColorIcon {
        RED, DARKBLUE, DARKGREEN, YELLOW, PINK, PURPLE, LIGHTGREEN, LIGHTBLUE, ORANGE, BROWN
    }

    private FragmentManager fragmentManager;

    /**
     * String id_user_device -> Id of the user, read from the fragment arguments
     * String userName -> name of the user, read from the fragment arguments
     * Boolean isAdmin -> read from the shared preferences
     * SharedPreferences preferences -> where isAdmin is stored
     * int numRooms -> Number of rooms, read from the fragment arguments
     */
    private String id_user_device = "";
    private String userName = "";
    private boolean isAdmin;

    private SharedPreferences preferences;

    private int numRooms = 0;

    private View rootView = null;

    public static boolean isLastScreenContactList = false;

    /**
     * Returns a hex string that Color.parseColor can read, for example PINK gives "#ea467e". Every
     * constant has a case, so an empty result cannot occur, but a null name throws in the switch.
     */
    public String getColorForUserIcon(ColorIcon name) {
        String color = "";

        switch (name) {
            case DARKBLUE:
                color = "#5167e6";
                break;
            case DARKGREEN:
                color = "#4cb050";
                break;
            case YELLOW:
                color = "#ffa626";
                break;
            case RED:
                color = "#f44236";
                break;
            case PINK:
                color = "#ea467e";
                break;
            case PURPLE:
                color = "#a24cb1";
                break;
            case LIGHTGREEN:
                color = "#8cc24a";
                break;
            case LIGHTBLUE:
                color = "#29b4f4";
                break;
            case ORANGE:
                color = "#fd5621";
                break;
            case BROWN:
                color = "#785448";
                break;
        }
        return color;
    }

    /**
     * onCreateView
     * Get arguments
     **/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(unnamed.AppConfigUtils.getChatLayout(getActivity()), null);
        // The setup runs only while the fragment is attached, because it needs getActivity() for
        // preferences.
        if (isAdded()) {

            preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

            // A failure here, such as null arguments, is swallowed, and the fields keep their
            // defaults of "" and 0. A key that is absent makes getString return null.
            try {
                id_user_device = getArguments().getString("id_user_device");
                userName = getArguments().getString("userName");
                numRooms = getArguments().getInt("numRooms", 0);
            } catch (Exception e) {
            }

            isAdmin = preferences.getBoolean("isAdmin", false);
            // The child manager keeps the list fragments inside this fragment's own container.
            fragmentManager = getChildFragmentManager();
        }

        return rootView;
    }

    /**
     * on Resume
     * Check if is admin and set fragment
     **/
    @Override
    public void onResume() {

        super.onResume();

        if (isAdded()) {
            setFragment();
        }
        // Stores this fragment's id_fragment argument as the last fragment after the screen has
        // been chosen.
        ConstsTablet.ID_LAST_FRAGMENT = getArguments().getString("id_fragment");
    }

    public void setContactsListFragment() {
        ChatContactListFragment contactListFragment = new ChatContactListFragment();

        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();

        fragmentTransaction.replace(R.id.layFragmentContainer,
                contactListFragment, "contactListFragment").commit();

    }

    public void setFragment() {

        // Trace: isAdmin false opens a room with an empty id and the localized administrator name.
        // If isAdmin is true and numRooms is 1, the room opens with the user's own id and name and
        // viaPush set to true. If numRooms is 0 or 2 or more, the last conversations list is
        // shown.
        if (!isAdmin) {
            setRoomFragment("", getActivity().getResources().getString(R.string.administrador));
        } else if (isAdmin) {
            if (numRooms == 1) {
                setRoomFragment(id_user_device, userName, true);
            } else {
                setLastConversationsFragment();
            }
        }

    }

    public void setLastConversationsFragment() {
        ChatLastConversationsListFragmentTablet lastConversationsFragment = new ChatLastConversationsListFragmentTablet();

        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();

        fragmentTransaction.replace(R.id.layFragmentContainer, lastConversationsFragment,
                "lastConversationsFragment").commit();

    }

    /**
     * The profile JSON is passed through unchanged as the argument jsonInfoChatProfile.
     */
    public void setProfileFragment(String jsonInfoChatProfile) {
        Bundle args = new Bundle();
        args.putString("jsonInfoChatProfile", jsonInfoChatProfile);
        ChatProfileFragment chatProfileFragment = new ChatProfileFragment();
        chatProfileFragment.setArguments(args);
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();

        fragmentTransaction.replace(R.id.layFragmentContainer,
                chatProfileFragment, "profileFragment").commit();

    }

    /**
     * Same as the three-argument overload with viaPush set to false.
     */
    public void setRoomFragment(String id_user_device, String userName) {

        Bundle args = new Bundle();
        args.putString("id_user_device", id_user_device);
        args.putString("userName", userName);
        args.putBoolean("viaPush", false);
        args.putString("id_fragment", "chat_main_fragment," + "roomFragment");

        ChatRoomFragmentTablet mainRoomFragment = new ChatRoomFragmentTablet();
        mainRoomFragment.setArguments(args);
        ConstsTablet.ID_LAST_FRAGMENT = "chat_main_fragment," + "roomFragment";
        ((MainActivityTablet) getActivity()).switchContent(mainRoomFragment);

    }

    public void setRoomFragment(String id_user_device, String userName, boolean viaPush) {

        Bundle args = new Bundle();
        args.putString("id_user_device", id_user_device);
        args.putString("userName", userName);
        args.putBoolean("viaPush", viaPush);
        args.putString("id_fragment", "chat_main_fragment," + "roomFragment");

        ChatRoomFragmentTablet mainRoomFragment = new ChatRoomFragmentTablet();
        mainRoomFragment.setArguments(args);
        ConstsTablet.ID_LAST_FRAGMENT = "chat_main_fragment," + "roomFragment";
        ((MainActivityTablet) getActivity()).switchContent(mainRoomFragment);

    }
}
