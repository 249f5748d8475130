/*
 * Shows the chat contacts saved as JSON in the default shared preferences under
 * "jsonChatContactList" in a list, using the chat list layout with its search label and field
 * hidden. The conversations label in the header switches the content pane to
 * ChatLastConversationsListFragmentTablet. Before the switch, the target's id string is written
 * both to the new fragment's arguments and to the static ConstsTablet.ID_LAST_FRAGMENT.
 */
package net.bridario.core.v2.tablet.chat.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import net.bridario.core.v2.chat.util.JsonParser;
import net.bridario.core.v2.tablet.MainActivityTablet;
import net.bridario.core.v2.tablet.chat.adapters.ContactAdapterTablet;
import net.bridario.core.v2.tablet.util.ConstsTablet;
import net.bridario.demoja5291id4767.R;

import unnamed.AppConfigUtils;
import unnamed.ScrollSpeedListener;

/**
 * The administrator's chat contacts on a tablet, as GetChatUsersTaskForTablet kept them
 * ("jsonChatContactList"): a row opens the contact's room, its info mark the contact's profile.
 */
public class ChatContactListFragmentTablet extends Fragment implements View.OnClickListener {

    /**
     * Kept so onClick can tell the conversations label apart from any other view that reaches the
     * listener.
     */
    private TextView txtConversations;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_list_fragment, container, false);
        // The header colour comes from the configured mainColorHEX; Color.parseColor throws
        // IllegalArgumentException on a string it cannot parse.
        view.findViewById(R.id.headBar).setBackgroundColor(
                Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));
        ((TextView) view.findViewById(R.id.titleScreen)).setText(R.string.contacts);
        // This screen offers no search, so the search label and its field are hidden.
        view.findViewById(R.id.txtHeadBarSearchListContacto).setVisibility(View.GONE);
        view.findViewById(R.id.edSearch).setVisibility(View.GONE);
        txtConversations = (TextView) view.findViewById(R.id.txtHeadBarMessageListContacto);
        txtConversations.setText(R.string.chat_conversations);
        txtConversations.setOnClickListener(this);
        // One listener instance is shared by the list's scroll events and the adapter.
        ScrollSpeedListener listener = new ScrollSpeedListener();
        ListView list = (ListView) view.findViewById(R.id.listChats);
        list.setOnScrollListener(listener);
        // If the key was never stored, the default empty string is what gets parsed.
        list.setAdapter(new ContactAdapterTablet(getActivity(), listener, JsonParser.jsonToListContactos(
                PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("jsonChatContactList", ""))));
        return view;
    }

    @Override
    public void onClick(View v) {
        // Only the conversations label triggers navigation; any other clicked view is ignored.
        if (v == txtConversations) {
            ChatLastConversationsListFragmentTablet conversations = new ChatLastConversationsListFragmentTablet();
            Bundle args = new Bundle();
            args.putString("id_fragment", "chat_main_fragment,lastConversationsFragment");
            conversations.setArguments(args);
            // This is the same id that was put in the arguments, and it is set before
            // switchContent.
            ConstsTablet.ID_LAST_FRAGMENT = "chat_main_fragment,lastConversationsFragment";
            ((MainActivityTablet) getActivity()).switchContent(conversations);
        }
    }
}
