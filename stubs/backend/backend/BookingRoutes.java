/*
 * Stand-in for the app's web services: bookings (GetBookingUserInfoTask(Tablet), UserBookingActivity,
 * UserBookingTabletFragment, AdminBookingActivity, AdminBookingTabletFragment). The booking form of
 * each advertiser and its administrators come from data/bookings.json, read on the first booking
 * request (the administrators then join the users); reservations are kept in State.reservations.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public final class BookingRoutes {

    /** Status codes as the screens read them. */
    static final int PENDING = 0, ACCEPTED = 1, REJECTED = 2, CANCELLED = 3, EXPIRED = 4;
    private static final String[] GROUPS = {"pending", "accepted", "rejected", "cancelled", "expired"};

    private BookingRoutes() {
    }

    public static void register(Router r) {
        r.pattern("/api/booking/index", BookingRoutes::index);
        r.pattern("/api/booking/getReservations", BookingRoutes::reservations);
        r.pattern("/api/booking/createReservation", BookingRoutes::create);
        r.pattern("/api/booking/changeStatus", BookingRoutes::changeStatus);
    }

    private static Response message(int status, String text) {
        return Response.json(status, new JsonPrimitive(text));
    }

    /** The booking forms, seeded from data/bookings.json on first use. Call holding the state's lock. */
    private static Map<String, JsonObject> configs(State state) {
        if (state.bookingConfigs.isEmpty()) {
            for (JsonElement e : state.seedList("bookings.json", "bookings")) {
                JsonObject config = e.getAsJsonObject();
                state.bookingConfigs.put(config.get("idAdvertiser").getAsString(), config);
                for (JsonElement admin : config.getAsJsonArray("admins")) {
                    if (state.user(admin.getAsJsonObject().get("email").getAsString()) == null) {
                        state.addUser(admin.getAsJsonObject().deepCopy());
                    }
                }
            }
        }
        return state.bookingConfigs;
    }

    private static boolean isAdmin(JsonObject config, String idUser) {
        for (JsonElement admin : config.getAsJsonArray("admins")) {
            if (admin.getAsJsonObject().get("idUserDevice").getAsString().equals(idUser)) {
                return true;
            }
        }
        return false;
    }

    /** A pending or accepted reservation whose date has passed becomes expired, keeping its old status. */
    private static void expire(State state) {
        long now = System.currentTimeMillis() / 1000L;
        for (JsonObject res : state.reservations) {
            int status = res.get("status").getAsInt();
            if ((status == PENDING || status == ACCEPTED) && res.get("date").getAsLong() < now) {
                res.addProperty("oldStatus", status);
                res.addProperty("status", EXPIRED);
            }
        }
    }

    /** A reservation as the screens read it: numbers as strings, "date_txt" "dd/MM/yyyy HH:mm". */
    private static JsonObject listed(JsonObject res) {
        JsonObject out = new JsonObject();
        for (String key : new String[]{"id", "status", "oldStatus", "date", "date_txt", "idUser", "username"}) {
            out.addProperty(key, res.get(key).getAsString());
        }
        out.add("fields", res.get("fields").deepCopy());
        return out;
    }

    /**
     * POST /api/booking/index: form idAdvertiser, idUser. The advertiser's booking form (id, title,
     * desc, header, opt1/opt2, fields) and the user's reservations; 404 for an unknown advertiser
     * configuration or user.
     */
    static Response index(Request r) {
        State state = State.get();
        synchronized (state) {
            JsonObject config = configs(state).get(r.paramOrEmpty("idAdvertiser"));
            if (config == null || state.userById(r.paramOrEmpty("idUser")) == null) {
                return message(404, "No hay reservas para este usuario");
            }
            expire(state);
            JsonObject answer = config.deepCopy();
            answer.remove("admins");
            answer.remove("idAdvertiser");
            JsonArray mine = new JsonArray();
            for (JsonObject res : state.reservations) {
                if (res.get("idUser").getAsString().equals(r.paramOrEmpty("idUser"))
                        && res.get("idConfig").getAsString().equals(config.get("id").getAsString())) {
                    mine.add(listed(res));
                }
            }
            answer.add("reservations", mine);
            return Response.json(answer);
        }
    }

    /**
     * POST /api/booking/getReservations: form idAdvertiser, idUser. 404 for an unknown user, 402
     * when the advertiser has no booking form, 403 when the user is not one of its administrators;
     * else every reservation of the form, grouped by status.
     */
    static Response reservations(Request r) {
        State state = State.get();
        synchronized (state) {
            String idUser = r.paramOrEmpty("idUser");
            JsonObject config = configs(state).get(r.paramOrEmpty("idAdvertiser"));
            if (state.userById(idUser) == null) {
                return message(404, "Usuario desconocido");
            }
            if (config == null) {
                return message(402, "No hay reservas configuradas");
            }
            if (!isAdmin(config, idUser)) {
                return message(403, "No es administrador");
            }
            expire(state);
            JsonObject answer = new JsonObject();
            for (String group : GROUPS) {
                answer.add(group, new JsonArray());
            }
            for (JsonObject res : state.reservations) {
                if (res.get("idConfig").getAsString().equals(config.get("id").getAsString())) {
                    answer.getAsJsonArray(GROUPS[res.get("status").getAsInt()]).add(listed(res));
                }
            }
            return Response.json(answer);
        }
    }

    /**
     * POST /api/booking/createReservation: header X-API-KEY, form idUser, idConfig, reservation
     * (a JSON array of {label, value}). 400 when a required field is empty, a choice is not one
     * offered, or the date is missing or already past; else stored as pending.
     */
    static Response create(Request r) {
        State state = State.get();
        if (state.ownerOfKey(r.header("X-API-KEY")) == null) {
            return message(401, "Invalid API key");
        }
        synchronized (state) {
            JsonObject user = state.userById(r.paramOrEmpty("idUser"));
            JsonObject config = null;
            for (JsonObject c : configs(state).values()) {
                if (c.get("id").getAsString().equals(r.paramOrEmpty("idConfig"))) {
                    config = c;
                }
            }
            if (user == null || config == null) {
                return message(404, "Usuario o reserva desconocidos");
            }
            JsonArray sent;
            try {
                sent = JsonParser.parseString(r.paramOrEmpty("reservation")).getAsJsonArray();
            } catch (RuntimeException e) {
                return message(400, "Reserva ilegible");
            }
            String date = null;
            String time = "00:00";
            JsonArray fields = new JsonArray();
            for (JsonElement f : config.getAsJsonArray("fields")) {
                JsonObject field = f.getAsJsonObject();
                String label = field.get("label").getAsString();
                String value = "";
                for (JsonElement s : sent) {
                    if (label.equals(s.getAsJsonObject().get("label").getAsString())) {
                        value = s.getAsJsonObject().get("value").getAsString().trim();
                    }
                }
                if (value.isEmpty()) {
                    if (field.get("required").getAsBoolean()) {
                        return message(400, "Falta " + label);
                    }
                    continue;
                }
                String type = field.get("type").getAsString();
                if (type.equals("combobox") && !field.getAsJsonArray("params").contains(new JsonPrimitive(value))) {
                    return message(400, "Opción no válida: " + value);
                } else if (type.equals("datetimepicker")) {
                    date = value;
                } else if (type.equals("datepicker")) {
                    date = value + " " + time;
                } else if (type.equals("timepicker")) {
                    time = value;
                    date = date == null ? null : date.substring(0, 10) + " " + value;
                }
                JsonObject entry = new JsonObject();
                entry.addProperty("label", label);
                entry.addProperty("value", value);
                fields.add(entry);
            }
            Date when;
            try {
                when = date == null ? null : new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(date);
            } catch (ParseException e) {
                when = null;
            }
            if (when == null || when.getTime() < System.currentTimeMillis()) {
                return message(400, "Fecha no válida");
            }
            JsonObject res = new JsonObject();
            res.addProperty("id", String.valueOf(state.reservations.size() + 1));
            res.addProperty("idConfig", config.get("id").getAsString());
            res.addProperty("idUser", user.get("idUserDevice").getAsString());
            res.addProperty("username", user.get("name").getAsString() + " " + user.get("surname").getAsString());
            res.addProperty("status", PENDING);
            res.addProperty("oldStatus", PENDING);
            res.addProperty("date", when.getTime() / 1000L);
            res.addProperty("date_txt", new SimpleDateFormat("dd/MM/yyyy HH:mm").format(when));
            res.add("fields", fields);
            state.reservations.add(res);
            return message(200, res.get("id").getAsString());
        }
    }

    /**
     * POST /api/booking/changeStatus: form idUser, idBooking, status. An administrator of the form
     * accepts (1) a pending or rejected reservation or rejects (2) a pending or accepted one; its
     * owner cancels (3) a pending or accepted one. 404 unknown reservation, 403 anyone else, 400
     * any other move (an expired reservation no longer changes).
     */
    static Response changeStatus(Request r) {
        State state = State.get();
        synchronized (state) {
            expire(state);
            JsonObject res = null;
            for (JsonObject x : state.reservations) {
                if (x.get("id").getAsString().equals(r.paramOrEmpty("idBooking"))) {
                    res = x;
                }
            }
            if (res == null) {
                return message(404, "Reserva desconocida");
            }
            JsonObject config = null;
            for (JsonObject c : configs(state).values()) {
                if (c.get("id").getAsString().equals(res.get("idConfig").getAsString())) {
                    config = c;
                }
            }
            String idUser = r.paramOrEmpty("idUser");
            int from = res.get("status").getAsInt();
            int to = State.toInt(r.paramOrEmpty("status"));
            boolean admin = isAdmin(config, idUser);
            if (!admin && !res.get("idUser").getAsString().equals(idUser)) {
                return message(403, "No autorizado");
            }
            boolean allowed = admin
                    ? (to == ACCEPTED && (from == PENDING || from == REJECTED)) || (to == REJECTED && (from == PENDING || from == ACCEPTED))
                    : to == CANCELLED && (from == PENDING || from == ACCEPTED);
            if (!allowed) {
                return message(400, "Cambio de estado no permitido");
            }
            res.addProperty("oldStatus", from);
            res.addProperty("status", to);
            return message(200, "OK");
        }
    }
}
