/*
 * Stand-in for the app's web services: notifications, their comments and shares, as
 * ContentSyncService, ComentariosFragment/ComentariosTabletFragment and ShareNotificationTask call
 * them. Seeded from data/notifications.json (notifications per advertiser and category, personal
 * notifications, comments); comments and shares are kept in memory and listed back.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class NotificationRoutes {

    private NotificationRoutes() {
    }

    private static List<JsonObject> notifications;
    private static List<JsonObject> personal;
    private static List<JsonObject> comments;
    /** "idUserDevice/idVersionCode/network" of each share made. */
    private static Set<String> shares;

    public static void register(Router r) {
        load();
        r.pattern("/api/notification/index/{adv}/{version}", NotificationRoutes::index);
        r.pattern("/api/personalnotification/index/{version}", NotificationRoutes::personal);
        r.pattern("/api/getcommentsofnotification/{id}", NotificationRoutes::comments);
        r.pattern("/api/addcomment", NotificationRoutes::addComment);
        r.pattern("/api/points/sharenotification/format/json", NotificationRoutes::share);
        r.pattern("/resources/notifications/{file}", NotificationRoutes::image);
    }

    /** (Re)reads the seed; the server's start calls it, so each start begins from the seed. */
    static synchronized void load() {
        State state = State.get();
        notifications = list(state.seedList("notifications.json", "notifications"));
        personal = list(state.seedList("notifications.json", "personal"));
        comments = list(state.seedList("notifications.json", "comments"));
        shares = new HashSet<String>();
    }

    private static List<JsonObject> list(JsonArray a) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonElement e : a) {
            out.add(e.getAsJsonObject().deepCopy());
        }
        return out;
    }

    /**
     * GET /api/notification/index/{idAdvertiser}/{lastVersionCode}: 200 {"notifications": [...]}
     * with the advertiser's notifications whose versionCode is above the one given, in version
     * order; 204 when there is none newer (the app then keeps what it has).
     */
    static Response index(Request r) {
        String adv = r.pathParams.get("adv");
        int last = State.toInt(r.pathParams.get("version"));
        JsonArray out = new JsonArray();
        synchronized (NotificationRoutes.class) {
            for (JsonObject n : notifications) {
                if (n.get("idAdvertiser").getAsString().equals(adv) && n.get("versionCode").getAsInt() > last) {
                    out.add(n);
                }
            }
        }
        return out.size() == 0 ? new Response(204, Response.JSON, new byte[0]) : answer(out);
    }

    /** GET /api/personalnotification/index/{versionCode}: the personal notification of that version; 404 if none. */
    static Response personal(Request r) {
        int version = State.toInt(r.pathParams.get("version"));
        JsonArray out = new JsonArray();
        synchronized (NotificationRoutes.class) {
            for (JsonObject n : personal) {
                if (n.get("versionCode").getAsInt() == version) {
                    out.add(n);
                }
            }
        }
        return out.size() == 0 ? Response.error(404, "No personal notification " + version) : answer(out);
    }

    private static Response answer(JsonArray list) {
        JsonObject o = new JsonObject();
        o.add("notifications", list);
        return Response.json(o);
    }

    private static boolean known(String idNotification) {
        for (List<JsonObject> l : java.util.Arrays.asList(notifications, personal)) {
            for (JsonObject n : l) {
                if (n.get("id").getAsString().equals(idNotification)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static JsonObject byVersion(String versionCode) {
        for (JsonObject n : notifications) {
            if (n.get("versionCode").getAsString().equals(versionCode)) {
                return n;
            }
        }
        return null;
    }

    /** The X-API-KEY that the app got from getapikey; null when it is missing or unknown. */
    private static Response checkKey(Request r) {
        return State.get().ownerOfKey(r.header("X-API-KEY")) == null ? Response.error(401, "Invalid API key") : null;
    }

    /**
     * GET /api/getcommentsofnotification/{idNotification} (X-API-KEY): 200 {"comments": [{id,
     * nickname, comment, created_at (seconds)}]}, oldest first; 404 for an unknown notification.
     */
    static Response comments(Request r) {
        Response denied = checkKey(r);
        if (denied != null) {
            return denied;
        }
        String id = r.pathParams.get("id");
        JsonArray out = new JsonArray();
        synchronized (NotificationRoutes.class) {
            if (!known(id)) {
                return Response.error(404, "Unknown notification: " + id);
            }
            for (int i = 0; i < comments.size(); i++) {
                JsonObject c = comments.get(i);
                if (c.get("idNotification").getAsString().equals(id)) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", String.valueOf(i + 1));
                    o.add("nickname", c.get("nickname"));
                    o.add("comment", c.get("comment"));
                    o.addProperty("created_at", c.get("created_at").getAsString());
                    out.add(o);
                }
            }
        }
        JsonObject o = new JsonObject();
        o.add("comments", out);
        return Response.json(o);
    }

    /**
     * POST /api/addcomment (X-API-KEY), form nickname, comment, idNotification: stores the comment
     * and answers 201; 400 when a field is empty, 404 for an unknown notification.
     */
    static Response addComment(Request r) {
        Response denied = checkKey(r);
        if (denied != null) {
            return denied;
        }
        String nick = r.paramOrEmpty("nickname");
        String text = r.paramOrEmpty("comment");
        String id = r.paramOrEmpty("idNotification");
        if (nick.isEmpty() || text.isEmpty() || id.isEmpty()) {
            return Response.error(400, "nickname, comment and idNotification are required");
        }
        synchronized (NotificationRoutes.class) {
            if (!known(id)) {
                return Response.error(404, "Unknown notification: " + id);
            }
            JsonObject c = new JsonObject();
            c.addProperty("idNotification", id);
            c.addProperty("nickname", nick);
            c.addProperty("comment", text);
            c.addProperty("created_at", System.currentTimeMillis() / 1000);
            comments.add(c);
            JsonObject o = new JsonObject();
            o.addProperty("status", "created");
            o.addProperty("id", String.valueOf(comments.size()));
            return Response.json(201, o);
        }
    }

    /**
     * POST /api/points/sharenotification/format/json (X-API-KEY), form idUserDevice,
     * idVersionCode and FB_shared=1 or TW_shared=1: the first share of a notification on a network
     * gives the device the notification's sharePoints: 200 {"points": total, "pointsAdded": bool};
     * sharing it again on the same network: 405.
     */
    static Response share(Request r) {
        Response denied = checkKey(r);
        if (denied != null) {
            return denied;
        }
        String device = r.paramOrEmpty("idUserDevice");
        String version = r.paramOrEmpty("idVersionCode");
        String network = "1".equals(r.param("FB_shared")) ? "FB" : "1".equals(r.param("TW_shared")) ? "TW" : "";
        if (version.isEmpty() || network.isEmpty()) {
            return Response.error(400, "idVersionCode and FB_shared or TW_shared are required");
        }
        synchronized (NotificationRoutes.class) {
            JsonObject n = byVersion(version);
            if (n == null) {
                return Response.error(404, "Unknown notification version: " + version);
            }
            if (!shares.add(device + "/" + version + "/" + network)) {
                return Response.error(405, "Already shared on " + network);
            }
            int add = device.isEmpty() ? 0 : n.get("sharePoints").getAsInt();
            int total = State.get().addPoints(device, add);
            JsonObject o = new JsonObject();
            o.addProperty("points", String.valueOf(total));
            o.addProperty("pointsAdded", add > 0);
            return Response.json(o);
        }
    }

    /** GET /resources/notifications/{file}.png: a plain picture, its colour taken from the name. */
    static Response image(Request r) {
        String file = r.pathParams.get("file");
        String[] colors = {"#C0392B", "#2980B9", "#27AE60", "#8E44AD", "#D35400", "#16A085"};
        String color = colors[Math.abs(file.hashCode()) % colors.length];
        return Response.png(Images.png(320, 200, Images.Shape.RECT, color));
    }
}
