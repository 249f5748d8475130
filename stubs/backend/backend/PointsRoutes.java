/*
 * Stand-in for the app's web services: the loyalty gifts and their exchange for points
 * (FidelizacionActivity, RegalosAdapter, FidelizacionTabletFragment), gifts from
 * data/surveys.json, points as State keeps them (registration, surveys and shares add them).
 * Each call needs an X-API-KEY that the server handed out (401 otherwise).
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class PointsRoutes {

    private PointsRoutes() {
    }

    public static void register(Router r) {
        r.pattern("/api/points/getitemstoexchange/idAdvertiser/{id}/format/json", PointsRoutes::items);
        r.pattern("/api/points/purchaseitem/format/json", PointsRoutes::purchase);
    }

    /** {id: {id, itemName, itemDescription, points, stock, imageUri, idAdvertiser}}; 404 when there are none. */
    static Response items(Request r) {
        Response denied = SurveyRoutes.checkKey(r);
        if (denied != null) {
            return denied;
        }
        JsonObject out = new JsonObject();
        State state = State.get();
        synchronized (state) {
            for (JsonElement e : SurveyRoutes.seeded("gifts")) {
                JsonObject g = e.getAsJsonObject();
                if (g.get("idAdvertiser").getAsString().equals(r.pathParams.get("id"))) {
                    out.add(g.get("id").getAsString(), g.deepCopy());
                }
            }
        }
        return out.size() == 0 ? Response.error(404, "No gifts") : Response.json(out);
    }

    /**
     * POST, form idUserDevice, idItemToExchange: 404 for an unknown gift or device, 409 when it is
     * out of stock, 401 when the device has fewer points than it costs; else the points are
     * deducted, the stock lowered by one, and {"points": left} answered.
     */
    static Response purchase(Request r) {
        Response denied = SurveyRoutes.checkKey(r);
        if (denied != null) {
            return denied;
        }
        String device = r.paramOrEmpty("idUserDevice");
        State state = State.get();
        synchronized (state) {
            JsonObject gift = null;
            for (JsonElement e : SurveyRoutes.seeded("gifts")) {
                if (e.getAsJsonObject().get("id").getAsString().equals(r.paramOrEmpty("idItemToExchange"))) {
                    gift = e.getAsJsonObject();
                }
            }
            if (gift == null || device.isEmpty()) {
                return Response.error(404, "Unknown gift or device");
            }
            int stock = State.toInt(gift.get("stock").getAsString());
            if (stock <= 0) {
                return Response.error(409, "Out of stock");
            }
            int cost = State.toInt(gift.get("points").getAsString());
            if (state.addPoints(device, 0) < cost) {
                return Response.error(401, "Not enough points");
            }
            gift.addProperty("stock", String.valueOf(stock - 1));
            JsonObject out = new JsonObject();
            out.addProperty("points", String.valueOf(state.addPoints(device, -cost)));
            return Response.json(out);
        }
    }

    /** The picture of the gift whose imageUri is path (MapRoutes.image), or null. */
    static Response image(String path) {
        for (JsonElement e : SurveyRoutes.seeded("gifts")) {
            if (path.equals(e.getAsJsonObject().get("imageUri").getAsString())) {
                return Response.png(Images.png(200, 200, Images.Shape.DIAMOND, "#ad3cd6"));
            }
        }
        return null;
    }
}
