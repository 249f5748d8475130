/*
 * Reuses the phone's conversation list and supplies only the two tablet hooks: the row adapter,
 * and navigation to the contact list within MainActivityTablet's content pane.
 */
package net.bridario.core.v2.tablet.chat.fragments;

import android.os.Bundle;
import android.widget.ListAdapter;

import java.util.ArrayList;

import net.bridario.core.v2.chat.fragments.ChatLastConversationsListFragment;
import net.bridario.core.v2.chat.modal.Contact;
import net.bridario.core.v2.tablet.MainActivityTablet;
import net.bridario.core.v2.tablet.chat.adapters.LastConversationsAdapterTablet;
import net.bridario.core.v2.tablet.util.ConstsTablet;

import unnamed.ScrollSpeedListener;

/**
 * The administrator's conversations on a tablet (MainActivityTablet): rows with the unread count,
 * opening ChatRoomFragmentTablet.
 */
public class ChatLastConversationsListFragmentTablet extends ChatLastConversationsListFragment {

    @Override
    protected ListAdapter adapterFor(ArrayList<Contact> conversations, ScrollSpeedListener listener) {
        // The conversations list and scroll listener passed in by the parent go straight to the
        // tablet row adapter.
        return new LastConversationsAdapterTablet(getActivity(), listener, conversations);
    }

    @Override
    protected void openContacts() {
        ChatContactListFragmentTablet contacts = new ChatContactListFragmentTablet();
        Bundle args = new Bundle();
        args.putString("id_fragment", "chat_main_fragment,contactListFragment");
        contacts.setArguments(args);
        // Mirrors ChatContactListFragmentTablet.onClick: the id goes into the arguments and the
        // static last-fragment id before switchContent, here naming the contact list.
        ConstsTablet.ID_LAST_FRAGMENT = "chat_main_fragment,contactListFragment";
        ((MainActivityTablet) getActivity()).switchContent(contacts);
    }
}
