/*
 * Builds a profile screen from a JSON argument and from static fields of ChatActivity, then lets
 * the user toggle the contact's block state or open its room. onCreateView parses the profile,
 * fills one row per entry except the name, and calls showBanned. onClick either starts
 * BanOrUnbanTask or asks ChatActivity for the room. ChatActivity.isUserBanned is the shared state:
 * showBanned reads it, onClick picks the endpoint from it, and a 200 answer rewrites it.
 */
package net.bridario.core.v2.chat.fragments;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Map;

import net.bridario.core.v2.chat.ChatActivity;
import net.bridario.core.v2.chat.modal.Profile;
import net.bridario.core.v2.chat.util.JsonParser;
import net.bridario.demoja5291id4767.R;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import unnamed.AppConfigUtils;

/**
 * A contact's profile (phone), from the argument "jsonInfoChatProfile" and the contact that
 * ContactAdapter put in ChatActivity: its entries, the name as the title, and the controls to
 * block or unblock the contact and to open its room.
 */
public class ChatProfileFragment extends Fragment implements View.OnClickListener {

    /**
     * Both endpoints take the user's device id and then the contact's; BanOrUnbanTask tells them
     * apart by comparing against BAN_URL.
     */
    private static final String BAN_URL = "https://www.chatservice.example/api/chat/ban/user/";
    private static final String UNBAN_URL = "https://www.chatservice.example/api/chat/unban/user/";

    private TextView txtBan, txtMessage, txtName;
    private ImageView txtBannedImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The tablet profile layout is reused; the drawer and call controls it has are hidden
        // below.
        View view = inflater.inflate(R.layout.chat_profile_tablet, container, false);
        view.findViewById(R.id.headBar).setBackgroundColor(
                Color.parseColor(AppConfigUtils.getConfiguration(getActivity()).mainColorHEX));
        view.findViewById(R.id.drawer_indicator).setVisibility(View.GONE);
        view.findViewById(R.id.txtHeadBarCallPerfil).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.titleScreen)).setText(R.string.informaci_n_de_usuario);
        ((ImageView) view.findViewById(R.id.imgPlatform)).setImageResource(
                getString(R.string.android).equals(ChatActivity.platform) ? R.drawable.user_android : R.drawable.user_apple);
        TextView icon = (TextView) view.findViewById(R.id.txtPerfilIcono);
        icon.setTypeface(AppConfigUtils.getCategoriesFont(getActivity()));
        icon.setTextColor(ChatActivity.profileColor);
        txtName = (TextView) view.findViewById(R.id.txtNombreUsuario);
        txtBannedImage = (ImageView) view.findViewById(R.id.txtBannedImage);
        txtBan = (TextView) view.findViewById(R.id.txtHeadBadReportPerfil);
        txtBan.setOnClickListener(this);
        txtMessage = (TextView) view.findViewById(R.id.txtHeadBarMessagePerfil);
        txtMessage.setText(R.string.chat_write_message);
        txtMessage.setOnClickListener(this);

        Profile profile = JsonParser.jsonProfileToObject(getArguments().getString("jsonInfoChatProfile"));
        LinearLayout info = (LinearLayout) view.findViewById(R.id.layoutInfo);
        // The name entry only sets the title and gets no row; every other entry, gender included,
        // gets a title/value row in the profile's own iteration order.
        for (Map.Entry<String, String> field : profile.getFields().entrySet()) {
            if (field.getKey().equals(getString(R.string.name))) {
                txtName.setText(field.getValue());
                continue;
            }
            // A value equal to one of the two gender strings also sets the icon's character; any
            // other value leaves the icon text as the layout set it.
            if (field.getValue().equals(getString(R.string.hombre))) {
                icon.setText("\u00a1");
            } else if (field.getValue().equals(getString(R.string.mujer))) {
                icon.setText("\u00a2");
            }
            View row = inflater.inflate(R.layout.list_item_info_chat_profile_tablet, info, false);
            ((TextView) row.findViewById(R.id.lblTitle)).setText(field.getKey());
            ((TextView) row.findViewById(R.id.lblInfo)).setText(field.getValue());
            info.addView(row);
        }
        // Run last so the ban controls match the current shared state when the view first appears.
        showBanned();
        return view;
    }

    private void showBanned() {
        // Only "1" counts as blocked; "0", null or anything else shows the block action.
        boolean banned = "1".equals(ChatActivity.isUserBanned);
        txtBannedImage.setVisibility(banned ? View.VISIBLE : View.INVISIBLE);
        txtBan.setText(banned ? R.string.chat_unban : R.string.chat_ban);
    }

    @Override
    public void onClick(View v) {
        if (v == txtBan) {
            // Reads the state at click time: "1" sends the unban request, otherwise the ban
            // request.
            new BanOrUnbanTask().execute("1".equals(ChatActivity.isUserBanned) ? UNBAN_URL : BAN_URL);
        } else if (v == txtMessage) {
            ((ChatActivity) getActivity()).setRoomFragment(ChatActivity.contactIdUserDevice, txtName.getText().toString());
        }
    }

    /** GET (un)ban/user/{me}/friend/{contact}: 200 changes the contact's state, else the reason is shown. */
    private class BanOrUnbanTask extends AsyncTask<String, Void, String> {
        /**
         * Stays 0 when the request throws, so the exception text goes to the toast branch.
         */
        private int status;
        private boolean ban;

        @Override
        protected String doInBackground(String... url) {
            // Recorded here so onPostExecute knows which way the state flipped.
            ban = url[0].equals(BAN_URL);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // The contact id comes from ChatActivity's static field at request time.
            HttpGet get = new HttpGet(url[0] + prefs.getString("id_device", "") + "/friend/" + ChatActivity.contactIdUserDevice);
            get.addHeader("X-API-KEY", prefs.getString("X-API-KEY", ""));
            try {
                HttpResponse response = new DefaultHttpClient().execute(get);
                status = response.getStatusLine().getStatusCode();
                return EntityUtils.toString(response.getEntity());
            } catch (IOException e) {
                return e.toString();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // The answer may arrive after the fragment is detached; nothing is touched then.
            if (!isAdded()) {
                return;
            }
            if (status == 200) {
                // Set from the request that was made, not read back from the response body.
                ChatActivity.isUserBanned = ban ? "1" : "0";
                // The contacts are loaded again, with the new state, when the list is shown next.
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().remove("jsonChatContactList").commit();
                // Refreshes the image and label, so the next click sends the opposite request.
                showBanned();
                Toast.makeText(getActivity(), ban ? R.string.usuario_bloqueado_correctamente
                        : R.string.usuario_desbloqueado_correctamente, Toast.LENGTH_SHORT).show();
            } else if (result != null) {
                // Non-200 answers show the service's body as is.
                Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
            }
        }
    }
}
