/*
 * Shows the cached users list at once, then refreshes it from the service on every resume and on
 * each "UpdateChatList" broadcast. Both refresh paths run GetUsersTask, which stores a 200 body as
 * the new cache and rebuilds the adapter through showContacts, lastConversations and adapterFor.
 * The receiver lives between onResume and onPause, and the contacts control hands off to the host
 * activity.
 */
package net.bridario.core.v2.chat.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.bridario.core.v2.chat.ChatActivity;
import net.bridario.core.v2.chat.adapters.ContactAdapter;
import net.bridario.core.v2.chat.modal.Contact;
import net.bridario.core.v2.chat.util.JsonParser;
import net.bridario.demoja5291id4767.R;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import unnamed.AppConfigUtils;
import unnamed.ScrollSpeedListener;

/**
 * The administrator's conversations: the contacts that have messages, the latest first, loaded
 * again from the chat service when shown and when a chat push arrives ("UpdateChatList"). On the
 * phone in ChatActivity (ChatLastConversationsListFragmentTablet: on a tablet).
 */
public class ChatLastConversationsListFragment extends Fragment implements View.OnClickListener {

    static final String USERS_URL = "https://www.chatservice.example/api/chat/users/user/";

    private ListView listViewChat;
    private TextView txtContacts;
    /**
     * One scroll listener, shared by the list view and by every adapter that showContacts builds.
     */
    private final ScrollSpeedListener listener = new ScrollSpeedListener();
    /**
     * Set in onCreateView; the task and showContacts rely on it.
     */
    private SharedPreferences mPreferences;

    /**
     * Registered only while resumed, so broadcasts sent while paused trigger no reload.
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new GetUsersTask().execute();
        }
    };

    /** The contacts with a conversation (last message time not "0"), the latest first. */
    public static ArrayList<Contact> lastConversations(List<Contact> contacts) {
        // Filtering keeps only contacts whose time is not the "0" marker; the input list is left
        // untouched.
        ArrayList<Contact> conversations = new ArrayList<Contact>();
        for (Contact contact : contacts) {
            if (!contact.getLastMsgTime().equals("0")) {
                conversations.add(contact);
            }
        }
        Collections.sort(conversations, new Comparator<Contact>() {
            @Override
            public int compare(Contact a, Contact b) {
                // Arguments are reversed for descending order; plain string comparison matches
                // time order only while all times use one zero-padded layout, so a later time
                // sorts first.
                return b.getLastMsgTime().compareTo(a.getLastMsgTime());
            }
        });
        return conversations;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_list_fragment, container, false);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Header colors come from the app configuration's hex strings.
        view.findViewById(R.id.headBar).setBackgroundColor(
                Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));
        TextView title = (TextView) view.findViewById(R.id.titleScreen);
        title.setTextColor(Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).foregroundHEX));
        title.setText(R.string.chat_conversations);
        view.findViewById(R.id.txtHeadBarSearchListContacto).setVisibility(View.GONE);
        view.findViewById(R.id.edSearch).setVisibility(View.GONE);
        txtContacts = (TextView) view.findViewById(R.id.txtHeadBarMessageListContacto);
        txtContacts.setText(R.string.contacts);
        txtContacts.setOnClickListener(this);
        listViewChat = (ListView) view.findViewById(R.id.listChats);
        listViewChat.setOnScrollListener(listener);
        // Renders the cached list immediately, so the screen is not empty while onResume's request
        // runs.
        showContacts(mPreferences.getString("jsonChatContactList", ""));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Must stay paired with the unregister in onPause; unregistering a receiver that is not
        // registered throws.
        getActivity().registerReceiver(updateReceiver, new IntentFilter("UpdateChatList"));
        // Every resume reloads, including the first one right after onCreateView.
        new GetUsersTask().execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(updateReceiver);
    }

    private void showContacts(String json) {
        // Parses the JSON, keeps the conversations in latest-first order and replaces the adapter
        // each time.
        listViewChat.setAdapter(adapterFor(lastConversations(JsonParser.jsonToListContactos(json)), listener));
    }

    /**
     * Protected so a subclass can supply another adapter for the same rows.
     */
    protected ListAdapter adapterFor(ArrayList<Contact> conversations, ScrollSpeedListener listener) {
        return new ContactAdapter(getActivity(), listener, conversations);
    }

    /** Shows all the contacts. */
    protected void openContacts() {
        ((ChatActivity) getActivity()).setContactsListFragment();
    }

    @Override
    public void onClick(View v) {
        if (v == txtContacts) {
            // openContacts casts the host to ChatActivity, so this fragment must be hosted by it
            // or by a subclass of it.
            openContacts();
        }
    }

    /** The users list again; a 200 answer is kept and shown. */
    private class GetUsersTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            HttpGet get = new HttpGet(USERS_URL + mPreferences.getString("id_device", ""));
            get.addHeader("X-API-KEY", mPreferences.getString("X-API-KEY", ""));
            try {
                HttpResponse response = new DefaultHttpClient().execute(get);
                String body = EntityUtils.toString(response.getEntity());
                // Only a 200 body is passed on; other statuses and IOException give null, which
                // leaves the current list in place.
                return response.getStatusLine().getStatusCode() == 200 ? body : null;
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // The request can finish after the fragment is detached; isAdded skips the update
            // then.
            if (result != null && isAdded()) {
                // The fresh list also becomes the cache that onCreateView and the other chat code
                // read.
                mPreferences.edit().putString("jsonChatContactList", result).commit();
                showContacts(result);
            }
        }
    }
}
