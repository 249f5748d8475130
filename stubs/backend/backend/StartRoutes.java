/*
 * Stand-in for the app's web services: the paths that the app's start calls (SplashActivity,
 * AppGlobals, AppConfigUtils.registerDevice, Utils.isAppExpired, the analytics tasks), answered
 * in the form in which that code reads them. Hosts do not matter (the app uses several).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public final class StartRoutes {

    private StartRoutes() {
    }

    /** PNGs already drawn, by "bundle/file". */
    private static final Map<String, byte[]> IMAGES = new ConcurrentHashMap<String, byte[]>();

    public static void register(Router r) {
        r.pattern("/api/appchanges/adv/{id}/vson/{version}", StartRoutes::appChanges);
        r.pattern("/api/language", StartRoutes::languages);
        r.pattern("/api/login/getapikey", StartRoutes::apiKey);
        r.pattern("/login/getapikey", StartRoutes::apiKey);
        r.pattern("/api/date/format/json", StartRoutes::date);
        r.pattern("/api/analytics/appLog/format/json", StartRoutes::appLog);
        r.pattern("/api/sns/createEndPoint", StartRoutes::createEndPoint);
        r.pattern("/api/getparent", StartRoutes::parent);
        r.pattern("/api/getparent/{id}", StartRoutes::parent);
        r.pattern("/api/logo/index/id", StartRoutes::logo);
        r.pattern("/api/logo/index/id/{id}", StartRoutes::logo);
        r.pattern("/resources/android/{bundle}/{file}", StartRoutes::advertiserImage);
        r.pattern("/resources/flags/{file}", StartRoutes::flag);
    }

    /**
     * GET /api/appchanges/adv/{idAdvertiser}/vson/{version} (SplashActivity.ReadJSONUpdated, then
     * AppConfigUtils.saveConfig). The app's version older than the server's: 200 with the whole
     * configuration and "update":"yes". Up to date: 202 with {"update":"no"}, which saveConfig
     * leaves alone (the app goes on either way, as long as the status is 200 or 202).
     * Unknown advertiser: 404.
     */
    static Response appChanges(Request r) {
        State state = State.get();
        String id = r.pathParams.get("id");
        JsonObject config = state.config(id);
        if (config == null) {
            return Response.error(404, "Unknown advertiser: " + id);
        }
        int serverVersion;
        JsonObject answer;
        synchronized (state) {
            serverVersion = State.version(config);
            answer = config.deepCopy();
        }
        int appVersion = State.toInt(r.pathParams.get("version"));
        if (appVersion < serverVersion) {
            answer.addProperty("update", "yes");
            return Response.json(200, answer);
        }
        JsonObject same = new JsonObject();
        same.addProperty("update", "no");
        same.addProperty("version", String.valueOf(serverVersion));
        return Response.json(202, same);
    }

    /**
     * POST /api/language, form idAdvertiser (SplashActivity.GetLanguages; the body is kept as
     * "language_list" and read by MainTabletFragment.getListLanguages): a JSON array of
     * {id, lang, name, flag}, the advertiser's languages in its order.
     */
    static Response languages(Request r) {
        State state = State.get();
        String id = r.paramOrEmpty("idAdvertiser");
        if (id.isEmpty()) {
            return Response.error(400, "idAdvertiser is required");
        }
        JsonObject adv = state.advertiser(id);
        if (adv == null) {
            return Response.error(404, "Unknown advertiser: " + id);
        }
        JsonArray out = new JsonArray();
        synchronized (state) {
            for (JsonElement code : adv.getAsJsonArray("languages")) {
                for (JsonObject lang : state.languages) {
                    if (lang.get("lang").getAsString().equals(code.getAsString())) {
                        JsonObject l = new JsonObject();
                        l.add("id", lang.get("id"));
                        l.add("lang", lang.get("lang"));
                        l.add("name", lang.get("name"));
                        l.add("flag", lang.get("flag"));
                        out.add(l);
                    }
                }
            }
        }
        return Response.json(out);
    }

    /**
     * POST /api/login/getapikey and /login/getapikey (SplashActivity, AppGlobals, LoginActivity,
     * PreRegisterActivity and the tablet screens). The code reads "key" from a 200 answer and
     * treats any other status as a failure. Forms sent:
     * email + password (+ idAdvertiser): a registered user with that password gets its key;
     * email only (the advertiser's contact address): the advertiser's key;
     * idAdvertiser only: the advertiser's key.
     */
    static Response apiKey(Request r) {
        State state = State.get();
        String email = r.paramOrEmpty("email");
        String password = r.param("password");
        String idAdvertiser = r.paramOrEmpty("idAdvertiser");
        if (!email.isEmpty() && password != null) {
            JsonObject user = state.user(email);
            if (user == null || !password.equals(user.get("password").getAsString())) {
                return Response.error(401, "Usuario o contraseña incorrectos");
            }
            if (!idAdvertiser.isEmpty() && user.has("idAdvertiser")
                    && !idAdvertiser.equals(user.get("idAdvertiser").getAsString())) {
                return Response.error(401, "El usuario no pertenece a esta aplicación");
            }
            return keyAnswer(state.keyFor("user:" + user.get("email").getAsString().toLowerCase()), user);
        }
        JsonObject adv = null;
        if (!email.isEmpty()) {
            adv = state.advertiserByEmail(email);
        } else if (!idAdvertiser.isEmpty()) {
            adv = state.advertiser(idAdvertiser);
        } else {
            return Response.error(400, "idAdvertiser or email is required");
        }
        if (adv == null) {
            return Response.error(403, "Unknown advertiser");
        }
        return keyAnswer(state.keyFor("adv:" + adv.get("idAdvertiser").getAsString()), null);
    }

    private static Response keyAnswer(String key, JsonObject user) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("status", true);
        m.put("key", key);
        if (user != null) {
            m.put("idUserDevice", user.get("idUserDevice").getAsString());
        }
        return Response.json(m);
    }

    /**
     * GET /api/date/format/json/ (Utils.isAppExpired): the server's current time, "date" in
     * seconds since 1970 (the code reads getLong("date") * 1000).
     */
    static Response date(Request r) {
        long now = System.currentTimeMillis();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("date", now / 1000L);
        m.put("datetime", f.format(new Date(now)));
        m.put("timezone", "UTC");
        return Response.json(m);
    }

    /**
     * POST /api/analytics/appLog/format/json (OpenAppTask, CloseAppTask, FirstInstallTask,
     * OpenCategoryTask, OpenPushTask, SharePushTask): header X-API-KEY, form idApplication, udid,
     * platform, action, and per action seconds / lat, lon / idCat / idPush, idUserDevice. The line
     * is stored; 200 when stored, 400 for missing or unknown parameters, 401 for a key that was
     * never handed out (the codes the tasks tell apart).
     */
    static Response appLog(Request r) {
        State state = State.get();
        String owner = state.ownerOfKey(r.header("X-API-KEY"));
        if (owner == null) {
            return Response.error(401, "Invalid API key");
        }
        List<String> missing = new ArrayList<String>();
        for (String name : new String[]{"idApplication", "udid", "platform", "action"}) {
            if (r.paramOrEmpty(name).isEmpty()) {
                missing.add(name);
            }
        }
        if (!missing.isEmpty()) {
            return Response.error(400, "Missing parameters: " + String.join(", ", missing));
        }
        String idApplication = r.paramOrEmpty("idApplication");
        JsonObject app = null;
        synchronized (state) {
            for (JsonObject a : state.advertisers.values()) {
                if (idApplication.equals(a.get("idApplication").getAsString())) {
                    app = a;
                }
            }
        }
        if (app == null) {
            return Response.error(400, "Unknown application: " + idApplication);
        }
        JsonObject line = new JsonObject();
        for (Map.Entry<String, List<String>> p : r.formAll.entrySet()) {
            line.addProperty(p.getKey(), p.getValue().isEmpty() ? "" : p.getValue().get(0));
        }
        line.addProperty("idAdvertiser", app.get("idAdvertiser").getAsString());
        line.addProperty("keyOwner", owner);
        line.addProperty("received", System.currentTimeMillis() / 1000L);
        int id = state.addAppLog(line);
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("status", true);
        m.put("id", id);
        return Response.json(m);
    }

    /**
     * POST /api/sns/createEndPoint (RegisterDeviceSNS): header X-API-KEY, form token, platform,
     * idAdvertiser. Stores the device endpoint (the same token keeps its endpoint) and answers
     * {"arn": endpoint ARN, "subscription": topic subscription ARN}; 400 with the reason (shown by
     * the app as a toast) when something is missing or unknown.
     */
    static Response createEndPoint(Request r) {
        State state = State.get();
        String owner = state.ownerOfKey(r.header("X-API-KEY"));
        if (owner == null) {
            return Response.error(400, "Invalid API key");
        }
        String token = r.paramOrEmpty("token");
        String platform = r.paramOrEmpty("platform");
        String id = r.paramOrEmpty("idAdvertiser");
        if (token.isEmpty() || platform.isEmpty()) {
            return Response.error(400, "token and platform are required");
        }
        JsonObject adv = state.advertiser(id);
        if (adv == null) {
            return Response.error(400, "Unknown advertiser: " + id);
        }
        String app = adv.get("bundleName").getAsString();
        JsonObject endpoint;
        synchronized (state) {
            endpoint = state.endpoint(token);
            if (endpoint == null) {
                endpoint = new JsonObject();
                endpoint.addProperty("token", token);
                endpoint.addProperty("arn", "arn:aws:sns:eu-west-1:000000000000:endpoint/" + platform + "/" + app + "/" + State.uuid());
                endpoint.addProperty("subscription", "arn:aws:sns:eu-west-1:000000000000:" + app + "-all:" + State.uuid());
                endpoint.addProperty("created", System.currentTimeMillis() / 1000L);
            }
            endpoint.addProperty("platform", platform);
            endpoint.addProperty("idAdvertiser", id);
            endpoint.addProperty("keyOwner", owner);
            state.putEndpoint(token, endpoint);
        }
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("arn", endpoint.get("arn").getAsString());
        m.put("subscription", endpoint.get("subscription").getAsString());
        return Response.json(m);
    }

    /**
     * GET /api/getparent/{idAdvertiser} (or form/query idAdvertiser): whether the advertiser has
     * a parent advertiser whose notifications it shows too (the app keeps these as the
     * preferences "has_parent" / "id_parent"; no code in the app calls this path today).
     */
    static Response parent(Request r) {
        String id = r.paramOrEmpty("id");
        if (id.isEmpty()) {
            id = r.paramOrEmpty("idAdvertiser");
        }
        JsonObject adv = State.get().advertiser(id);
        if (adv == null) {
            return Response.error(404, "Unknown advertiser: " + id);
        }
        String parent = adv.has("idParent") ? adv.get("idParent").getAsString() : "";
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("has_parent", !parent.isEmpty());
        m.put("id_parent", parent);
        return Response.json(m);
    }

    /**
     * GET /api/logo/index/id[/{idAdvertiser}] (FacebookWallPost: the picture of the app's wall
     * post): the advertiser's logo as PNG. Without an id, the first seeded advertiser's.
     */
    static Response logo(Request r) {
        State state = State.get();
        String id = r.paramOrEmpty("id");
        JsonObject adv;
        synchronized (state) {
            adv = id.isEmpty() ? (state.advertisers.isEmpty() ? null : state.advertisers.values().iterator().next())
                    : state.advertiser(id);
        }
        if (adv == null) {
            return Response.error(404, "Unknown advertiser: " + id);
        }
        return image(adv, "ic_launcher.png");
    }

    /**
     * GET /resources/android/{BUNDLE}/{bg_mdpi|bg_hdpi|bg_xhdpi|ic_header|ic_launcher|logo_aux}.png
     * (SplashActivity.changeBg and saveBase64IconsToPref, bundle upper-cased): placeholder PNGs in
     * the advertiser's main colour, one solid shape each.
     */
    static Response advertiserImage(Request r) {
        JsonObject adv = State.get().advertiserByBundle(r.pathParams.get("bundle"));
        if (adv == null) {
            return Response.notFound(r);
        }
        return image(adv, r.pathParams.get("file"));
    }

    private static Response image(JsonObject adv, String file) {
        String id = adv.get("idAdvertiser").getAsString();
        JsonObject config = State.get().config(id);
        String color = config == null ? "#808080" : config.getAsJsonObject("style").get("mainColorHEX").getAsString();
        int w;
        int h;
        Images.Shape shape;
        if ("bg_mdpi.png".equals(file)) {
            w = 320; h = 480; shape = Images.Shape.RECT;
        } else if ("bg_hdpi.png".equals(file)) {
            w = 480; h = 800; shape = Images.Shape.RECT;
        } else if ("bg_xhdpi.png".equals(file)) {
            w = 720; h = 1280; shape = Images.Shape.RECT;
        } else if ("ic_header.png".equals(file)) {
            w = 96; h = 96; shape = Images.Shape.DIAMOND;
        } else if ("ic_launcher.png".equals(file)) {
            w = 96; h = 96; shape = Images.Shape.CIRCLE;
        } else if ("logo_aux.png".equals(file)) {
            w = 256; h = 128; shape = Images.Shape.TRIANGLE;
        } else {
            return Response.error(404, "No image " + file);
        }
        String cacheKey = id + "/" + color + "/" + file;
        byte[] png = IMAGES.get(cacheKey);
        if (png == null) {
            png = Images.png(w, h, shape, color);
            IMAGES.put(cacheKey, png);
        }
        return Response.png(png);
    }

    /** GET /resources/flags/{lang}.png (the "flag" of each language): a flag-sized PNG. */
    static Response flag(Request r) {
        String file = r.pathParams.get("file");
        String lang = file.endsWith(".png") ? file.substring(0, file.length() - 4) : "";
        State state = State.get();
        synchronized (state) {
            for (JsonObject l : state.languages) {
                if (l.get("lang").getAsString().equals(lang)) {
                    String color = l.has("color") ? l.get("color").getAsString() : "#808080";
                    byte[] png = IMAGES.get("flag/" + lang);
                    if (png == null) {
                        png = Images.png(64, 40, Images.Shape.RECT, color);
                        IMAGES.put("flag/" + lang, png);
                    }
                    return Response.png(png);
                }
            }
        }
        return Response.error(404, "No flag for " + lang);
    }
}
