package net.bridario.core.v2.chat.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import net.bridario.core.v2.chat.modal.ChatMessage;
import net.bridario.core.v2.chat.modal.Contact;
import net.bridario.core.v2.chat.modal.Profile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the chat service's answers: the users list, a page of messages and a contact's profile.
 * Text that is empty or not of the expected form gives an empty result.
 */
public final class JsonParser {

    private JsonParser() {
    }

    /** [{"id_user_device", "name", "email", "platform", "genre", "color_icon", "banned", "last_msg_time", "unread_msgs"}] */
    public static ArrayList<Contact> jsonToListContactos(String json) {
        ArrayList<Contact> contacts = new ArrayList<Contact>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                contacts.add(new Contact(o.getString("id_user_device"), o.optString("name"),
                        o.optString("email"), o.optString("platform"), o.optString("genre"),
                        o.optString("color_icon", "DARKBLUE"), o.optString("banned", "0"),
                        o.optString("last_msg_time", "0"), o.optInt("unread_msgs")));
            }
        } catch (JSONException e) {
            contacts.clear();
        }
        return contacts;
    }

    /**
     * {"last_msg_read": id, "messages": [{"id", "from", "to", "type", "msg", "timestamp", "is_read"}]},
     * the messages in the order of their ids (the order in which they were sent).
     */
    public static ArrayList<ChatMessage> jsonToListMessages(Context context, String json) {
        ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
        try {
            JSONArray array = new JSONObject(json).getJSONArray("messages");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                ChatMessage message = new ChatMessage();
                message.setContext(context);
                message.setId(String.valueOf(o.getLong("id")));
                message.setFrom(o.getString("from"));
                message.setTo(o.getString("to"));
                message.setType(o.getString("type"));
                message.setMsg(o.getString("msg"));
                message.setTimestamp(o.getString("timestamp"));
                message.setIsRead(o.optString("is_read", "0"));
                messages.add(message);
            }
        } catch (JSONException e) {
            messages.clear();
        }
        Collections.sort(messages, new Comparator<ChatMessage>() {
            @Override
            public int compare(ChatMessage a, ChatMessage b) {
                return Long.compare(Long.parseLong(a.getId()), Long.parseLong(b.getId()));
            }
        });
        return messages;
    }

    /** {key: {"title", "value"}, ...} */
    public static Profile jsonProfileToObject(String json) {
        Profile profile = new Profile();
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                JSONObject field = object.getJSONObject(keys.next());
                profile.addField(field.getString("title"), field.getString("value"));
            }
        } catch (JSONException e) {
            return new Profile();
        }
        return profile;
    }
}
