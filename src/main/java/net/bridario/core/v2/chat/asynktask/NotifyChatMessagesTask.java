/*
 * Fetches the messages newer than the highest stored id, stores them, and posts one notification
 * for them. lastMessageId scans the local table on the background thread. doInBackground builds
 * the request from that id and saves each parsed message after converting its timestamp.
 * onPostExecute collects the other senders and, when there is at least one, builds the
 * notification whose tap intent comes from getChatIntent. Preferences supply the device id, the
 * key, isAdmin and the cached contact list.
 */
package net.bridario.core.v2.chat.asynktask;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import net.bridario.core.v1.commons.components.provider.SupportContract;
import net.bridario.core.v2.chat.ChatActivity;
import net.bridario.core.v2.chat.ChatConfigs;
import net.bridario.core.v2.chat.modal.ChatMessage;
import net.bridario.core.v2.chat.modal.Contact;
import net.bridario.core.v2.chat.util.JsonParser;
import net.bridario.demoja5291id4767.R;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import unnamed.AppConfigUtils;

/**
 * Run by ChatNotificationService on a chat push while no chat room is open
 * (ChatConfigs.enablePushChatMessages): fetches the messages newer than the last one kept, keeps
 * them, and for those sent by others posts the chat notification (id 10000000, which the chat
 * screens clear) that opens the chat: the sender's room when one contact wrote.
 */
public class NotifyChatMessagesTask extends AsyncTask<Void, Void, ArrayList<ChatMessage>> {

    /**
     * Used both as the notification id and as the PendingIntent request code, so each new post
     * replaces the previous notification and, with FLAG_UPDATE_CURRENT, the extras of its intent.
     */
    public static final int NOTIFICATION_ID = 10000000;
    private static final String URL = "https://www.chatservice.example/api/chat/messages/user/";

    protected final Context mContext;
    private final SharedPreferences preferences;

    public NotifyChatMessagesTask(Context context) {
        mContext = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns the largest _ID among stored messages as a string, or "0" when the table is empty or
     * the query gives no cursor; ids 12, 40 and 7 give "40".
     */
    private String lastMessageId() {
        long last = 0;
        Cursor c = mContext.getContentResolver().query(SupportContract.ChatMessages.CONTENT_URI,
                new String[]{SupportContract.ChatMessages._ID}, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                // Ids are compared as numbers, so "100" beats "99" where string order would not.
                last = Math.max(last, Long.parseLong(c.getString(0)));
            }
            c.close();
        }
        return String.valueOf(last);
    }

    @Override
    protected ArrayList<ChatMessage> doInBackground(Void... params) {
        // A null result makes onPostExecute do nothing.
        if (!ChatConfigs.enablePushChatMessages) {
            return null;
        }
        HttpGet get = new HttpGet(URL + preferences.getString("id_device", "") + "/lastmsg/" + lastMessageId());
        get.addHeader("X-API-KEY", preferences.getString("X-API-KEY", ""));
        try {
            HttpResponse response = new DefaultHttpClient().execute(get);
            // The body is read before the status check; any non-200 answer drops it and posts
            // nothing.
            String body = EntityUtils.toString(response.getEntity());
            if (response.getStatusLine().getStatusCode() != 200) {
                return null;
            }
            ArrayList<ChatMessage> messages = JsonParser.jsonToListMessages(mContext, body);
            for (ChatMessage message : messages) {
                // Converted to local time before saving, so stored timestamps are local.
                message.setTimestamp(AppConfigUtils.gmtToLocalDate(message.getTimestamp()));
                // save updates a row with the same id or inserts one, so a message fetched twice
                // stays a single row.
                message.save();
            }
            return messages;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(ArrayList<ChatMessage> messages) {
        if (messages == null) {
            return;
        }
        String me = preferences.getString("id_device", "");
        // Insertion-ordered set: repeated senders count once, so messages from A, B, A give two
        // senders.
        Set<String> senders = new LinkedHashSet<String>();
        String text = null;
        for (ChatMessage message : messages) {
            if (!message.getFrom().equals(me)) {
                senders.add(message.getFrom());
                // Each qualifying message overwrites text, so the notification shows the last one
                // from another sender; a non-text type shows the generic new-messages string.
                text = message.getType().equals("text") ? message.getMsg() : mContext.getString(R.string.chat_new_messages);
            }
        }
        // Only the user's own messages arrived, or none at all: nothing to notify.
        if (senders.isEmpty()) {
            return;
        }
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        String channel = mContext.getPackageName() + "_chat";
        // Android 8 and later need the channel to exist before a notification can be posted to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(channel,
                    mContext.getString(R.string.chat_new_messages), NotificationManager.IMPORTANCE_HIGH));
        }
        PendingIntent open = PendingIntent.getActivity(mContext, NOTIFICATION_ID, getChatIntent(senders),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(mContext, channel)
                .setSmallIcon(R.drawable.ic_launcher_app)
                .setContentTitle(mContext.getString(R.string.chat_new_messages))
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(open)
                .build());
    }

    /** ChatActivity; for the administrator, on the room of the only contact that wrote. */
    protected Intent getChatIntent(Set<String> senders) {
        // The new-task flag is needed because the activity may be started from a non-activity
        // context such as a service.
        Intent chat = new Intent(mContext, ChatActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Non-admins get the bare intent, with no room extras.
        if (preferences.getBoolean("isAdmin", false)) {
            chat.putExtra("numRooms", senders.size());
            if (senders.size() == 1) {
                String sender = senders.iterator().next();
                String name = sender;
                // Looks the sender up in the cached users list; without a match the name stays the
                // raw sender id, and with duplicates the last match wins.
                for (Contact contact : JsonParser.jsonToListContactos(preferences.getString("jsonChatContactList", ""))) {
                    if (contact.getIdUserDevice().equals(sender)) {
                        name = contact.getName();
                    }
                }
                chat.putExtra("id_user_device", sender);
                chat.putExtra("userName", name);
            }
        }
        return chat;
    }
}
