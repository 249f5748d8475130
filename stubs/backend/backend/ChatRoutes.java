/*
 * Stand-in for the app's web services: the support chat (ChatActivity, ChatRoomFragment(Tablet),
 * GetChatUsersTask(ForTablet), NotifyChatMessagesTask, the profile and ban tasks). Users are
 * State's users (by idUserDevice); the administrators of each advertiser's chat come from
 * data/chat.json. Messages and bans are kept in memory. Every call needs a handed-out X-API-KEY
 * (else 400). Errors answer their reason as plain text, which the app shows as it is.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Each handler fetches chat() and then locks the chat's State, so the chat's collections are
 * guarded by the same lock the other routes use when they lock the State.
 */
public final class ChatRoutes {

    /**
     * A contact's icon colour is picked by the id read through State.toInt, modulo the ten names;
     * if toInt gives 13, then 13 % 10 = 3 picks YELLOW.
     */
    private static final String[] COLORS = {"RED", "DARKBLUE", "DARKGREEN", "YELLOW", "PINK", "PURPLE",
        "LIGHTGREEN", "LIGHTBLUE", "ORANGE", "BROWN"};

    /** The chat of one State (a State.reset() starts an empty chat). */
    public static final class Chat {
        /**
         * chat() compares this State with State.get() to notice that the State has been replaced
         * and a new chat is needed.
         */
        final State state;
        final Set<String> admins = new HashSet<String>();
        /**
         * Messages are only ever appended, and send gives each one the id size()+1, so ids run 1,
         * 2, 3… in sending order; the unread and last-read comparisons depend on that order.
         */
        final List<JsonObject> messages = new ArrayList<JsonObject>();
        /**
         * Holds idUserDevice values; send checks this set against the sender only.
         */
        final Set<String> banned = new HashSet<String>();
        /** Per reader, per sender: the id of the last message read. */
        final Map<String, Map<String, Long>> read = new HashMap<String, Map<String, Long>>();

        /**
         * An admin whose email is already a user is not added again, but its idUserDevice is still
         * taken from chat.json.
         */
        Chat(State state) {
            this.state = state;
            for (JsonElement e : state.seedList("chat.json", "admins")) {
                JsonObject admin = e.getAsJsonObject();
                // Seed entries need an email and an idUserDevice, since Gson's get gives null for
                // a missing key and getAsString then fails.
                if (state.user(admin.get("email").getAsString()) == null) {
                    state.addUser(admin.deepCopy());
                }
                admins.add(admin.get("idUserDevice").getAsString());
            }
        }

        /**
         * Looks through every user and returns the first whose idUserDevice matches, or null; each
         * user must have an idUserDevice entry.
         */
        JsonObject user(String id) {
            for (JsonObject u : state.users.values()) {
                if (u.get("idUserDevice").getAsString().equals(id)) {
                    return u;
                }
            }
            return null;
        }

        /** The administrator of the user's advertiser. */
        String adminOf(JsonObject user) {
            // Admins are kept in a HashSet, so if two admins share an advertiser, which one is
            // returned is not fixed.
            for (String admin : admins) {
                if (user(admin).get("idAdvertiser").getAsString().equals(user.get("idAdvertiser").getAsString())) {
                    return admin;
                }
            }
            return null;
        }

        /**
         * With no mark the result is 0, so every message (ids start at 1) counts as unread.
         */
        long lastRead(String reader, String sender) {
            Map<String, Long> m = read.get(reader);
            Long id = m == null ? null : m.get(sender);
            return id == null ? 0 : id;
        }
    }

    /**
     * Read and replaced only inside the synchronized chat().
     */
    private static Chat chat;

    private ChatRoutes() {
    }

    /** The chat of the current State, made (administrators added to the users) on first use. */
    public static synchronized Chat chat() {
        // A new State gives an empty chat, so messages, bans and read marks from before a reset
        // are dropped.
        if (chat == null || chat.state != State.get()) {
            chat = new Chat(State.get());
        }
        return chat;
    }

    public static void register(Router r) {
        r.pattern("/api/chat/users/user/{id}", ChatRoutes::users);
        // The same handler serves both message paths; messages treats a null friend as all of the
        // user's conversations.
        r.pattern("/api/chat/messages/user/{id}/lastmsg/{last}", ChatRoutes::messages);
        r.pattern("/api/chat/messages/user/{id}/friend/{friend}/lastmsg/{last}", ChatRoutes::messages);
        r.pattern("/api/chat/message/user/{id}/friend/{friend}", ChatRoutes::send);
        r.pattern("/api/chat/profile/user/{id}/friend/{friend}", ChatRoutes::profile);
        r.pattern("/api/chat/ban/user/{id}/friend/{friend}", r2 -> ban(r2, true));
        r.pattern("/api/chat/unban/user/{id}/friend/{friend}", r2 -> ban(r2, false));
    }

    private static Response text(int status, String message) {
        return Response.text(status, Response.TEXT, message);
    }

    /** The calling user, or null when the key or the user is unknown. */
    private static JsonObject caller(Chat c, Request r) {
        // The key only has to have an owner; the user acted for is then looked up by the path's
        // {id}.
        return c.state.ownerOfKey(r.header("X-API-KEY")) == null ? null : c.user(r.pathParams.get("id"));
    }

    /**
     * GET users/user/{id}: the administrator's contacts (the other users of its advertiser) with
     * their last message time ("0" without messages) and unread count; 403 for a plain user, 404
     * when there is nobody.
     */
    static Response users(Request r) {
        Chat c = chat();
        synchronized (c.state) {
            JsonObject me = caller(c, r);
            if (me == null) {
                return text(400, "Unknown user or key");
            }
            String id = me.get("idUserDevice").getAsString();
            if (!c.admins.contains(id)) {
                return text(403, "Only the chat administrator has contacts");
            }
            JsonArray contacts = new JsonArray();
            for (JsonObject u : c.state.users.values()) {
                String other = u.get("idUserDevice").getAsString();
                // This skips the administrator itself and any user of another advertiser.
                if (other.equals(id) || !u.get("idAdvertiser").getAsString().equals(me.get("idAdvertiser").getAsString())) {
                    continue;
                }
                String last = "0";
                int unread = 0;
                // Messages are in sending order, so last ends as the newest timestamp. Unread
                // counts the contact's messages above the admin's read mark: with messages 1, 2
                // and 3 from the contact and a mark of 1, unread is 2.
                for (JsonObject m : c.messages) {
                    if (between(m, id, other)) {
                        last = m.get("timestamp").getAsString();
                        if (m.get("from").getAsString().equals(other) && m.get("id").getAsLong() > c.lastRead(id, other)) {
                            unread++;
                        }
                    }
                }
                JsonObject contact = new JsonObject();
                contact.addProperty("id_user_device", other);
                // A user with neither name nor surname gets an empty name.
                contact.addProperty("name", (u.has("name") ? u.get("name").getAsString() : "")
                        + (u.has("surname") ? " " + u.get("surname").getAsString() : ""));
                contact.addProperty("email", u.get("email").getAsString());
                contact.addProperty("platform", u.has("platform") ? u.get("platform").getAsString() : "Android");
                contact.addProperty("genre", u.has("genre") ? u.get("genre").getAsString() : "Hombre");
                contact.addProperty("color_icon", COLORS[State.toInt(other) % COLORS.length]);
                contact.addProperty("banned", c.banned.contains(other) ? "1" : "0");
                contact.addProperty("last_msg_time", last);
                contact.addProperty("unread_msgs", unread);
                contacts.add(contact);
            }
            // The administrator's own entry is skipped, so an advertiser with no other users gives
            // 404.
            if (contacts.size() == 0) {
                return text(404, "No users available");
            }
            return Response.json(contacts);
        }
    }

    /**
     * Direction does not matter: a message a→b and a message b→a both match.
     */
    private static boolean between(JsonObject m, String a, String b) {
        String from = m.get("from").getAsString();
        String to = m.get("to").getAsString();
        return (from.equals(a) && to.equals(b)) || (from.equals(b) && to.equals(a));
    }

    /**
     * GET messages/user/{id}[/friend/{friend}]/lastmsg/{last}: the user's messages (with the
     * friend only, when given) after id {last}, which the user has now read; "last_msg_read" is
     * the last of the user's own messages that the other side has read.
     */
    static Response messages(Request r) {
        Chat c = chat();
        synchronized (c.state) {
            JsonObject me = caller(c, r);
            if (me == null) {
                return text(400, "Unknown user or key");
            }
            String id = me.get("idUserDevice").getAsString();
            String friend = r.pathParams.get("friend");
            long after = State.toInt(r.pathParams.get("last"));
            JsonArray list = new JsonArray();
            long lastMsgRead = 0;
            for (JsonObject m : c.messages) {
                String from = m.get("from").getAsString();
                String to = m.get("to").getAsString();
                // && binds tighter than ||, so a message is skipped when it does not involve the
                // user, or when a friend is given and the message is not between the two.
                if (!from.equals(id) && !to.equals(id) || friend != null && !between(m, id, friend)) {
                    continue;
                }
                long msgId = m.get("id").getAsLong();
                // Scanning in id order leaves the highest of the user's own messages that the
                // receiver has read. For example, own messages 2 and 4 to X, with X having read up
                // to 3, give 2.
                if (from.equals(id) && msgId <= c.lastRead(to, id)) {
                    lastMsgRead = msgId;
                }
                // Only messages after {last} are returned and marked read. Math.max keeps a mark
                // from going back when a client asks again with a smaller {last}.
                if (msgId > after) {
                    list.add(m);
                    if (to.equals(id)) {
                        Map<String, Long> mine = c.read.get(id);
                        if (mine == null) {
                            mine = new HashMap<String, Long>();
                            c.read.put(id, mine);
                        }
                        mine.put(from, Math.max(msgId, c.lastRead(id, from)));
                    }
                }
            }
            JsonObject answer = new JsonObject();
            // Sent as a string; 0 means nothing of the user's has been read.
            answer.addProperty("last_msg_read", String.valueOf(lastMsgRead));
            answer.add("messages", list);
            return Response.json(answer);
        }
    }

    /**
     * POST message/user/{id}/friend/{friend}, form type (text or image), msg: stores the message
     * (a user without a friend writes to its advertiser's administrator); 403 when the sender is
     * blocked.
     */
    static Response send(Request r) {
        Chat c = chat();
        synchronized (c.state) {
            JsonObject me = caller(c, r);
            if (me == null) {
                return text(400, "Unknown user or key");
            }
            String id = me.get("idUserDevice").getAsString();
            String friend = r.pathParams.get("friend");
            // An empty friend path segment sends the message to the administrator of the sender's
            // advertiser; if there is none, to stays null and the request gets 400.
            String to = friend.isEmpty() ? c.adminOf(me) : friend;
            String type = r.paramOrEmpty("type");
            String msg = r.paramOrEmpty("msg");
            // Input is checked before the block, so a blocked user sending a bad request gets 400,
            // not 403.
            if (to == null || c.user(to) == null || msg.isEmpty() || !(type.equals("text") || type.equals("image"))) {
                return text(400, "A known receiver, a type (text or image) and a message are needed");
            }
            if (c.banned.contains(id)) {
                return text(403, "You have been blocked by the administrator");
            }
            // The zero-padded GMT format sorts as text in time order, and users() passes it on
            // unchanged as last_msg_time.
            SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
            JsonObject m = new JsonObject();
            m.addProperty("id", c.messages.size() + 1);
            m.addProperty("from", id);
            m.addProperty("to", to);
            m.addProperty("type", type);
            m.addProperty("msg", msg);
            m.addProperty("timestamp", gmt.format(new Date()));
            // Stored as "0" for good; what has been read is tracked in Chat.read instead.
            m.addProperty("is_read", "0");
            c.messages.add(m);
            JsonObject answer = new JsonObject();
            answer.addProperty("id", m.get("id").getAsLong());
            return Response.json(answer);
        }
    }

    /** GET profile/user/{id}/friend/{friend}: the friend's entries, {key: {title, value}}; 403 unless {id} is the administrator. */
    static Response profile(Request r) {
        Chat c = chat();
        synchronized (c.state) {
            JsonObject friend = c.user(r.pathParams.get("friend"));
            // Unlike the other calls, an unknown key or user answers 404 here.
            if (caller(c, r) == null || friend == null) {
                return text(404, "Unknown user");
            }
            // {id} is the caller's own id, because caller looked the user up by it.
            if (!c.admins.contains(r.pathParams.get("id"))) {
                return text(403, "Only the chat administrator sees profiles");
            }
            JsonObject profile = new JsonObject();
            field(profile, "name", "Name", friend, "name");
            field(profile, "surname", "Apellidos", friend, "surname");
            field(profile, "email", "Email", friend, "email");
            field(profile, "phone", "Tel\u00e9fono", friend, "phone");
            field(profile, "genre", "G\u00e9nero", friend, "genre");
            return Response.json(profile);
        }
    }

    /**
     * Entries the user lacks are left out of the profile rather than sent empty.
     */
    private static void field(JsonObject profile, String key, String title, JsonObject user, String from) {
        if (user.has(from)) {
            JsonObject f = new JsonObject();
            f.addProperty("title", title);
            f.addProperty("value", user.get(from).getAsString());
            profile.add(key, f);
        }
    }

    /** GET (un)ban/user/{id}/friend/{friend}: the administrator blocks or unblocks a contact. */
    static Response ban(Request r, boolean ban) {
        Chat c = chat();
        synchronized (c.state) {
            JsonObject me = caller(c, r);
            String friend = r.pathParams.get("friend");
            if (me == null || c.user(friend) == null) {
                return text(400, "Unknown user or key");
            }
            if (!c.admins.contains(me.get("idUserDevice").getAsString())) {
                return text(403, "Only the chat administrator blocks users");
            }
            // Adding to or removing from the set repeats harmlessly; the answer only echoes the
            // requested state.
            if (ban) {
                c.banned.add(friend);
            } else {
                c.banned.remove(friend);
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("banned", ban ? "1" : "0");
            return Response.json(answer);
        }
    }
}
