// Stand-in for the app's web services (the *.example hosts): the server's data, in memory.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * All that the stand-in knows, held in memory and seeded from the JSON files in the data folder
 * (system property backend.data, else stubs/backend/data): advertisers.json, config.json,
 * languages.json, users.json. Each file is an object whose "_comment" says what it is (dropped on
 * reading); a list is kept under a named key, e.g. {"_comment": ..., "users": [...]}.
 * Feature route classes add their own fields here and seed them with {@link #seed(String)}.
 * Methods that change or read collections are synchronized on this object.
 */
public final class State {

    private static State instance;

    /** The current state, seeded on first use. */
    public static synchronized State get() {
        if (instance == null) {
            instance = new State();
        }
        return instance;
    }

    /** Drops everything and reseeds from the data folder. */
    public static synchronized State reset() {
        instance = new State();
        return instance;
    }

    public final File dataDir;

    /** Advertisers (the app owners) by idAdvertiser. */
    public final Map<String, JsonObject> advertisers = new LinkedHashMap<String, JsonObject>();
    /** The full app configuration (the form of assets/json.json) by idAdvertiser. */
    public final Map<String, JsonObject> configs = new LinkedHashMap<String, JsonObject>();
    /** The language catalogue: {id, lang, name, flag}. */
    public final List<JsonObject> languages = new ArrayList<JsonObject>();
    /** Registered users by e-mail (lower case). */
    public final Map<String, JsonObject> users = new LinkedHashMap<String, JsonObject>();
    /** API key to its owner ("adv:{idAdvertiser}" or "user:{email}"), and owner to key. */
    public final Map<String, String> keyOwners = new LinkedHashMap<String, String>();
    public final Map<String, String> ownerKeys = new LinkedHashMap<String, String>();
    /** Analytics lines posted to /api/analytics/appLog, in arrival order. */
    public final List<JsonObject> appLogs = new ArrayList<JsonObject>();
    /** Push endpoints by device token. */
    public final Map<String, JsonObject> endpoints = new LinkedHashMap<String, JsonObject>();
    /** Mails the server sent ({to, subject, content}), in order: new passwords, questionnaires. */
    public final List<JsonObject> mails = new ArrayList<JsonObject>();
    /** One-use hashes of a change of password (/login/editUser) to the user's e-mail. */
    public final Map<String, String> passwordHashes = new LinkedHashMap<String, String>();
    /** data/positions.json (map groups, positions, geo alerts), read on first use by MapRoutes. */
    public JsonObject positions;
    /** data/surveys.json (surveys and gifts), read on first use by SurveyRoutes and PointsRoutes. */
    public JsonObject surveys;
    /** Answers stored by /api/surveys/saveresult: {idPoll, udid, idUserDevice, answers}. */
    public final List<JsonObject> surveyResults = new ArrayList<JsonObject>();
    /** Points of devices that no registered user holds, by idUserDevice. */
    private final Map<String, Integer> devicePoints = new LinkedHashMap<String, Integer>();
    /** Booking forms by idAdvertiser, with their administrators (seeded by BookingRoutes). */
    public final Map<String, JsonObject> bookingConfigs = new LinkedHashMap<String, JsonObject>();
    /** Reservations made, in order; id is the position from 1. */
    public final List<JsonObject> reservations = new ArrayList<JsonObject>();
    /** Every request served, as "METHOD http(s)://host/path". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private final SecureRandom random = new SecureRandom();
    private int nextUserId = 1;

    private State() {
        dataDir = new File(System.getProperty("backend.data", "stubs/backend/data"));
        for (JsonElement e : seedList("advertisers.json", "advertisers")) {
            JsonObject a = e.getAsJsonObject();
            advertisers.put(a.get("idAdvertiser").getAsString(), a);
        }
        JsonElement cfg = seed("config.json");
        JsonArray cfgs = cfg.isJsonArray() ? cfg.getAsJsonArray() : single(cfg);
        for (JsonElement e : cfgs) {
            JsonObject c = e.getAsJsonObject();
            configs.put(c.getAsJsonObject("config").get("idAdvertiser").getAsString(), c);
        }
        for (JsonElement e : seedList("languages.json", "languages")) {
            languages.add(e.getAsJsonObject());
        }
        for (JsonElement e : seedList("users.json", "users")) {
            addUser(e.getAsJsonObject());
        }
    }

    /** Reads data/{name} with Gson; a top-level "_comment" member is removed. */
    public JsonElement seed(String name) {
        File f = new File(dataDir, name);
        try {
            JsonElement e = JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            if (e.isJsonObject()) {
                e.getAsJsonObject().remove("_comment");
            }
            return e;
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot read seed " + f.getAbsolutePath(), ex);
        }
    }

    /** The array under key in data/{name}, a file of the form {"_comment": ..., key: [...]}. */
    public JsonArray seedList(String name, String key) {
        JsonElement e = seed(name);
        return e.isJsonArray() ? e.getAsJsonArray() : e.getAsJsonObject().getAsJsonArray(key);
    }

    // ---- advertisers and configuration

    public synchronized JsonObject advertiser(String idAdvertiser) {
        return idAdvertiser == null ? null : advertisers.get(idAdvertiser.trim());
    }

    public synchronized JsonObject advertiserByEmail(String email) {
        for (JsonObject a : advertisers.values()) {
            if (a.has("email") && a.get("email").getAsString().equalsIgnoreCase(email.trim())) {
                return a;
            }
        }
        return null;
    }

    /** The advertiser whose bundleName equals the given one, ignoring case. */
    public synchronized JsonObject advertiserByBundle(String bundle) {
        for (JsonObject a : advertisers.values()) {
            if (a.has("bundleName") && a.get("bundleName").getAsString().equalsIgnoreCase(bundle)) {
                return a;
            }
        }
        return null;
    }

    public synchronized JsonObject config(String idAdvertiser) {
        return idAdvertiser == null ? null : configs.get(idAdvertiser.trim());
    }

    /** The configuration's config.version as a number (0 when absent or not a number). */
    public static int version(JsonObject config) {
        return toInt(config.getAsJsonObject("config").get("version").getAsString());
    }

    /** Replaces an advertiser's configuration, raising its config.version by one. */
    public synchronized void publishConfig(String idAdvertiser, JsonObject newConfig) {
        JsonObject old = configs.get(idAdvertiser);
        int v = old == null ? 1 : version(old) + 1;
        newConfig.getAsJsonObject("config").addProperty("version", String.valueOf(v));
        configs.put(idAdvertiser, newConfig);
    }

    // ---- users and API keys

    public synchronized JsonObject user(String email) {
        return email == null ? null : users.get(email.trim().toLowerCase());
    }

    /** The user with that idUserDevice, or null. */
    public synchronized JsonObject userById(String idUserDevice) {
        for (JsonObject u : users.values()) {
            if (u.get("idUserDevice").getAsString().equals(idUserDevice)) {
                return u;
            }
        }
        return null;
    }

    /** Stores a user (needs "email"); gives it an "idUserDevice" when it has none. */
    public synchronized JsonObject addUser(JsonObject user) {
        if (!user.has("idUserDevice")) {
            user.addProperty("idUserDevice", String.valueOf(nextUserId));
        }
        nextUserId = Math.max(nextUserId, toInt(user.get("idUserDevice").getAsString()) + 1);
        users.put(user.get("email").getAsString().trim().toLowerCase(), user);
        return user;
    }

    /** The owner's API key, made (40 hex digits) the first time it is asked for. */
    public synchronized String keyFor(String owner) {
        String key = ownerKeys.get(owner);
        if (key == null) {
            StringBuilder sb = new StringBuilder();
            byte[] b = new byte[20];
            random.nextBytes(b);
            for (byte x : b) {
                sb.append(String.format("%02x", x & 0xff));
            }
            key = sb.toString();
            ownerKeys.put(owner, key);
            keyOwners.put(key, owner);
        }
        return key;
    }

    /** "adv:{id}" or "user:{email}" for a key that was handed out, else null. */
    public synchronized String ownerOfKey(String key) {
        return key == null ? null : keyOwners.get(key.trim());
    }

    public synchronized void addMail(String to, String subject, String content) {
        JsonObject mail = new JsonObject();
        mail.addProperty("to", to);
        mail.addProperty("subject", subject);
        mail.addProperty("content", content);
        mails.add(mail);
    }

    /** The user with this idUserDevice, or null. */
    public synchronized JsonObject userByDevice(String idUserDevice) {
        for (JsonObject u : users.values()) {
            if (u.get("idUserDevice").getAsString().equals(idUserDevice)) {
                return u;
            }
        }
        return null;
    }

    /**
     * Adds delta (negative to spend) to a device's points and gives the new total: a registered
     * user's "currentPoints" (what login shows), else the device's own count.
     */
    public synchronized int addPoints(String idUserDevice, int delta) {
        JsonObject user = userByDevice(idUserDevice);
        int total = (user != null ? toInt(user.has("currentPoints") ? user.get("currentPoints").getAsString() : "0")
                : devicePoints.containsKey(idUserDevice) ? devicePoints.get(idUserDevice) : 0) + delta;
        if (user != null) {
            user.addProperty("currentPoints", String.valueOf(total));
        } else {
            devicePoints.put(idUserDevice, total);
        }
        return total;
    }

    // ---- analytics and push endpoints

    public synchronized int addAppLog(JsonObject line) {
        appLogs.add(line);
        return appLogs.size();
    }

    public synchronized List<JsonObject> appLogs(String action) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject l : appLogs) {
            if (action == null || action.equals(l.get("action").getAsString())) {
                out.add(l);
            }
        }
        return out;
    }

    public synchronized JsonObject endpoint(String token) {
        return endpoints.get(token);
    }

    public synchronized void putEndpoint(String token, JsonObject endpoint) {
        endpoints.put(token, endpoint);
    }

    // ---- helpers

    public static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** A random lower-case UUID, for ids that the server makes up (ARNs, ...). */
    public static String uuid() {
        return java.util.UUID.randomUUID().toString();
    }

    private static JsonArray single(JsonElement e) {
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }
}
