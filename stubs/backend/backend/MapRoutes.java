/*
 * Stand-in for the app's web services: the map's groups and positions and the geo-marketing
 * alerts (MapsActivity, MapTabletFragment, GetAlertsGeoMarketingTask, AlertasActivity,
 * AlertasTabletFragment), from data/positions.json, in the form in which that code reads them.
 * Each call needs an X-API-KEY that the server handed out (401 otherwise).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public final class MapRoutes {

    private MapRoutes() {
    }

    public static void register(Router r) {
        r.pattern("/api/positions/getlistofgroupsbyadv/id/{id}/format/json", MapRoutes::groups);
        r.pattern("/api/positions/getpositiondatabyadv/id/{id}/walerts/{walerts}/format/json", MapRoutes::positions);
        r.pattern("/api/positions/getpositiondatabyadv/id/{id}/idgroup/{group}/walerts/{walerts}/format/json", MapRoutes::positions);
        r.pattern("/api/positions/getallalerts/format/json/idadvertiser/{id}/versioncode/{version}", MapRoutes::alerts);
        r.pattern("/api/positions/getallalerts/format/json/idadvertiser/{id}", MapRoutes::alerts);
        r.pattern("/uploads/{folder}/{file}", MapRoutes::image);
    }

    private static JsonArray seeded(String key) {
        State state = State.get();
        synchronized (state) {
            if (state.positions == null) {
                state.positions = state.seed("positions.json").getAsJsonObject();
            }
            return state.positions.getAsJsonArray(key);
        }
    }

    private static Response checkKey(Request r) {
        return State.get().ownerOfKey(r.header("X-API-KEY")) == null ? Response.error(401, "Invalid API key") : null;
    }

    private static boolean mine(JsonObject o, Request r) {
        return o.get("idAdvertiser").getAsString().equals(r.pathParams.get("id"));
    }

    /** {"groups": [{id, title, description, color, idAdvertiser}]}: the advertiser's groups. */
    static Response groups(Request r) {
        Response denied = checkKey(r);
        if (denied != null) {
            return denied;
        }
        JsonArray out = new JsonArray();
        for (JsonElement e : seeded("groups")) {
            if (mine(e.getAsJsonObject(), r)) {
                out.add(e);
            }
        }
        if (out.size() == 0) {
            return Response.error(404, "No groups");
        }
        JsonObject answer = new JsonObject();
        answer.add("groups", out);
        return Response.json(answer);
    }

    /**
     * {"positions": [{id, title, lat, lon, email, phone, web, description, image, group: [{id,
     * title, description, color}]}]}: the advertiser's positions, those of one group when the
     * path names it.
     */
    static Response positions(Request r) {
        Response denied = checkKey(r);
        if (denied != null) {
            return denied;
        }
        String group = r.pathParams.get("group");
        JsonArray out = new JsonArray();
        for (JsonElement e : seeded("positions")) {
            JsonObject p = e.getAsJsonObject();
            if (!mine(p, r) || (group != null && !p.getAsJsonArray("groups").contains(new JsonPrimitive(group)))) {
                continue;
            }
            JsonObject o = p.deepCopy();
            o.remove("groups");
            o.remove("idAdvertiser");
            JsonArray groups = new JsonArray();
            for (JsonElement g : seeded("groups")) {
                if (p.getAsJsonArray("groups").contains(g.getAsJsonObject().get("id"))) {
                    JsonObject gc = g.getAsJsonObject().deepCopy();
                    gc.remove("idAdvertiser");
                    groups.add(gc);
                }
            }
            o.add("group", groups);
            out.add(o);
        }
        JsonObject answer = new JsonObject();
        answer.add("positions", out);
        return Response.json(answer);
    }

    /** {"alerts": [...]}: the advertiser's alerts newer than the app's versioncode. */
    static Response alerts(Request r) {
        Response denied = checkKey(r);
        if (denied != null) {
            return denied;
        }
        int known = State.toInt(r.pathParams.containsKey("version") ? r.pathParams.get("version") : "0");
        JsonArray out = new JsonArray();
        for (JsonElement e : seeded("alerts")) {
            JsonObject a = e.getAsJsonObject();
            if (mine(a, r) && State.toInt(a.get("versioncode").getAsString()) > known) {
                out.add(a);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("alerts", out);
        return Response.json(answer);
    }

    /**
     * GET /uploads/{folder}/{file}: the picture of a position, an alert or a gift (its "image",
     * "images" url or "imageUri", or that name with "_thumb" before the extension, as the app asks
     * for it), a placeholder PNG (positions: a blue disc, alerts: an orange rectangle, gifts: a
     * violet diamond); 404 for other names.
     */
    static Response image(Request r) {
        String path = "uploads/" + r.pathParams.get("folder") + "/" + r.pathParams.get("file").replace("_thumb.", ".");
        for (JsonElement e : seeded("positions")) {
            if (path.equals(e.getAsJsonObject().get("image").getAsString())) {
                return Response.png(Images.png(200, 200, Images.Shape.CIRCLE, "#325efc"));
            }
        }
        for (JsonElement e : seeded("alerts")) {
            for (JsonElement i : e.getAsJsonObject().getAsJsonArray("images")) {
                if (path.equals(i.getAsJsonObject().get("url").getAsString())) {
                    return Response.png(Images.png(320, 200, Images.Shape.RECT, "#ff7a1c"));
                }
            }
        }
        Response gift = PointsRoutes.image(path);
        return gift != null ? gift : Response.notFound(r);
    }
}
