/*
 * Fills the phone's chat contact rows and reacts to their two touch targets. Each row shows the
 * contact's name, email, coloured icon glyph, platform and banned mark. Touching the message area
 * asks ChatActivity to open the contact's room. Touching the info mark copies the contact's
 * details into ChatActivity's static fields, then runs GetProfileTask to fetch the profile off the
 * main thread and hand it back on the main thread. The host Activity must be a ChatActivity,
 * because both the rows and the task cast it.
 */
package net.bridario.core.v2.chat.adapters;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

import net.bridario.core.v2.chat.ChatActivity;
import net.bridario.core.v2.chat.modal.Contact;
import net.bridario.core.v2.tablet.chat.adapters.CustomAdapter;
import net.bridario.demoja5291id4767.R;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import unnamed.AppConfigUtils;
import unnamed.ScrollSpeedListener;

/**
 * The phone's chat contacts (ChatActivity): a row opens the contact's room, its info mark loads
 * the contact's profile and opens it.
 */
public class ContactAdapter extends CustomAdapter {

    /**
     * Base of the profile request; the device id, "/friend/" and the contact's id are appended
     * after it.
     */
    private static final String PROFILE_URL = "https://www.chatservice.example/api/chat/profile/user/";

    /**
     * Must be a ChatActivity: getRowView and GetProfileTask both cast it.
     */
    private final Activity mContext;

    public ContactAdapter(Activity context, ScrollSpeedListener scrollListener, List<Contact> contacts) {
        super(context, scrollListener, contacts);
        mContext = context;
    }

    @Override
    protected View getRowView(int position, View convertView, ViewGroup parent) {
        final Contact contact = (Contact) getItem(position);
        // Recycled rows are fully rebound below, including new listeners for the current contact.
        if (convertView == null) {
            convertView = mContext.getLayoutInflater().inflate(R.layout.chat_contact_tablet_row, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.txtContactName)).setText(contact.getName());
        ((TextView) convertView.findViewById(R.id.txtContactEmail)).setText(contact.getEmail());
        // The contact's colour name must match a ChatActivity.ColorIcon constant, or valueOf
        // throws IllegalArgumentException.
        final int color = Color.parseColor(((ChatActivity) mContext)
                .getColorForUserIcon(ChatActivity.ColorIcon.valueOf(contact.getColorIcon())));
        TextView icon = (TextView) convertView.findViewById(R.id.txtContactImage);
        icon.setTypeface(AppConfigUtils.getCategoriesFont(mContext));
        icon.setTextColor(color);
        // One of two glyphs of the categories font, picked by whether the genre equals the
        // R.string.mujer text.
        icon.setText(contact.getGenre().equals(mContext.getString(R.string.mujer)) ? "\u00a2" : "\u00a1");
        ((ImageView) convertView.findViewById(R.id.imgPlatform)).setImageResource(
                contact.getPlatform().equals(mContext.getString(R.string.android)) ? R.drawable.user_android : R.drawable.user_apple);
        // Only "0" means not banned; INVISIBLE keeps the mark's space, so rows stay aligned.
        convertView.findViewById(R.id.txtBannedImage).setVisibility(contact.getBanned().equals("0") ? View.INVISIBLE : View.VISIBLE);
        convertView.findViewById(R.id.txtInfoContact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Static fields shared with ChatActivity are set before the request starts, so
                // tapping another contact overwrites them even while the first request is still
                // running.
                ChatActivity.contactIdUserDevice = contact.getIdUserDevice();
                ChatActivity.platform = contact.getPlatform();
                ChatActivity.isUserBanned = contact.getBanned();
                ChatActivity.profileColor = color;
                new GetProfileTask().execute(contact.getIdUserDevice());
            }
        });
        convertView.findViewById(R.id.layMessageContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ChatActivity) mContext).setRoomFragment(contact.getIdUserDevice(), contact.getName());
            }
        });
        return convertView;
    }

    /** GET profile/user/{me}/friend/{contact}: 200 opens the profile, else the reason is shown. */
    private class GetProfileTask extends AsyncTask<String, Void, String> {
        /**
         * Written in doInBackground and read in onPostExecute; it stays 0 when the request throws.
         */
        private int status;

        @Override
        protected String doInBackground(String... contact) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            // The device id and API key come from the default preferences; a missing entry leaves
            // an empty string in the path or the header.
            HttpGet get = new HttpGet(PROFILE_URL + prefs.getString("id_device", "") + "/friend/" + contact[0]);
            get.addHeader("X-API-KEY", prefs.getString("X-API-KEY", ""));
            try {
                HttpResponse response = new DefaultHttpClient().execute(get);
                status = response.getStatusLine().getStatusCode();
                return EntityUtils.toString(response.getEntity());
            } catch (IOException e) {
                // On a network failure the exception text becomes the result, and because status
                // is still 0 it is shown as a toast.
                return e.toString();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Only 200 passes the body to the profile fragment; any other status shows the body
            // itself as the message.
            if (status == 200) {
                ((ChatActivity) mContext).setProfileFragment(result);
            } else if (result != null) {
                Toast.makeText(mContext, result, Toast.LENGTH_LONG).show();
            }
        }
    }
}
