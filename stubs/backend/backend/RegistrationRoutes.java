/*
 * Stand-in for the app's web services: registration, login, password and profile (RegisterSinglePush,
 * PreRegisterActivity(Tablet), RegisterNormalTabletFragment, LoginActivity, LoginTabletFragment,
 * PerfilActivity, PerfilTabletFragment) and the mail that the quality questionnaire sends. Users
 * live in State.users; mails sent are kept in State.mails.
 */
package backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.List;
import java.util.Map;

public final class RegistrationRoutes {

    /** Form parameters that describe the device or the request, not the user. */
    private static final String[] NOT_STORED = {"XID", "platform", "udid", "arn", "facebook", "idAdvertiser"};
    /** Fields that the login answer always holds (the app reads each with getString). */
    private static final String[] LOGIN_FIELDS = {"name", "surname", "email", "phone_number", "cp", "locality",
            "address", "city", "country", "dni"};

    private RegistrationRoutes() {
    }

    public static void register(Router r) {
        r.pattern("/login/regdevice", RegistrationRoutes::register);
        r.pattern("/login/logindevice/format/json", RegistrationRoutes::login);
        r.pattern("/login/changepassword", RegistrationRoutes::forgottenPassword);
        r.pattern("/login/editUser", RegistrationRoutes::editUser);
        r.pattern("/api/users/deleteUser", RegistrationRoutes::deleteUser);
        r.pattern("/api/mailing/sendmail/format/json", RegistrationRoutes::sendMail);
    }

    /** A JSON string body, the form in which the app shows a message (it strips the quotes). */
    private static Response message(int status, String text) {
        return Response.json(status, new JsonPrimitive(text));
    }

    /**
     * POST /login/regdevice: form idAdvertiser, email, password and the configured registration
     * fields (name, surname, phone, ...), facebook 0/1. Stores the user. 400 when idAdvertiser,
     * email or password is missing or the advertiser is unknown, 401 when the e-mail is already
     * registered; else {"result": {idUserDevice, points, pointsAdded}}, the advertiser's
     * registration points (advertisers.json "registrationPoints") given to the new user.
     */
    static Response register(Request r) {
        State state = State.get();
        String email = r.paramOrEmpty("email");
        String password = r.paramOrEmpty("password");
        JsonObject adv = state.advertiser(r.paramOrEmpty("idAdvertiser"));
        if (email.isEmpty() || password.isEmpty() || adv == null) {
            return message(400, "Faltan parámetros");
        }
        int points = adv.has("registrationPoints") ? adv.get("registrationPoints").getAsInt() : 0;
        JsonObject user = new JsonObject();
        synchronized (state) {
            if (state.user(email) != null) {
                return message(401, "El usuario ya existe");
            }
            for (Map.Entry<String, List<String>> p : r.formAll.entrySet()) {
                if (!java.util.Arrays.asList(NOT_STORED).contains(p.getKey()) && !p.getValue().isEmpty()) {
                    user.addProperty(p.getKey(), p.getValue().get(0).trim());
                }
            }
            user.addProperty("idAdvertiser", adv.get("idAdvertiser").getAsString());
            user.addProperty("facebook", "1".equals(r.param("facebook")) ? "1" : "0");
            user.addProperty("currentPoints", String.valueOf(points));
            user.addProperty("created_at", System.currentTimeMillis() / 1000L);
            state.addUser(user);
        }
        JsonObject result = new JsonObject();
        result.addProperty("idUserDevice", user.get("idUserDevice").getAsString());
        result.addProperty("points", String.valueOf(points));
        result.addProperty("pointsAdded", points > 0);
        JsonObject answer = new JsonObject();
        answer.add("result", result);
        return Response.json(answer);
    }

    /**
     * POST /login/logindevice/format/json: form email, password, idAdvertiser. 400 when one is
     * missing, 401 when the user is unknown, of another app or the password is wrong; else the
     * user's data (all that registration stored, the password left out).
     */
    static Response login(Request r) {
        String email = r.paramOrEmpty("email");
        String password = r.paramOrEmpty("password");
        String idAdvertiser = r.paramOrEmpty("idAdvertiser");
        if (email.isEmpty() || password.isEmpty() || idAdvertiser.isEmpty()) {
            return message(400, "Faltan parámetros");
        }
        State state = State.get();
        synchronized (state) {
            JsonObject user = state.user(email);
            if (user == null || !password.equals(user.get("password").getAsString())
                    || !idAdvertiser.equals(user.get("idAdvertiser").getAsString())) {
                return message(401, "Email o contraseña incorrectos");
            }
            JsonObject answer = user.deepCopy();
            answer.remove("password");
            for (String field : LOGIN_FIELDS) {
                if (!answer.has(field)) {
                    answer.addProperty(field, field.equals("phone_number") && user.has("phone")
                            ? user.get("phone").getAsString() : "");
                }
            }
            return Response.json(answer);
        }
    }

    /**
     * POST /login/changepassword (the forgotten-password dialog): form email, idAdvertiser. Gives
     * the user a new password and mails it (State.mails); 404 for an unknown e-mail.
     */
    static Response forgottenPassword(Request r) {
        State state = State.get();
        synchronized (state) {
            JsonObject user = state.user(r.paramOrEmpty("email"));
            if (user == null || !user.get("idAdvertiser").getAsString().equals(r.paramOrEmpty("idAdvertiser"))) {
                return message(404, "Email no registrado");
            }
            String password = State.uuid().substring(0, 8);
            user.addProperty("password", password);
            state.addMail(user.get("email").getAsString(), "Nueva contraseña", "Tu nueva contraseña es " + password);
        }
        return message(200, "Te hemos enviado una nueva contraseña");
    }

    /**
     * POST /login/editUser, the two steps of a change of password: email + password (the current
     * one) answer 201 with a one-use hash as a JSON string; hash + newpassword set the new password
     * (200). 401 when the data is missing or does not match.
     */
    static Response editUser(Request r) {
        State state = State.get();
        synchronized (state) {
            String hash = r.paramOrEmpty("hash");
            if (!hash.isEmpty()) {
                String email = state.passwordHashes.remove(hash);
                String newPassword = r.paramOrEmpty("newpassword");
                if (email == null || newPassword.isEmpty()) {
                    return message(401, "Faltan datos");
                }
                state.user(email).addProperty("password", newPassword);
                return message(200, "Contraseña cambiada");
            }
            JsonObject user = state.user(r.paramOrEmpty("email"));
            if (user == null || !user.get("password").getAsString().equals(r.paramOrEmpty("password"))) {
                return message(401, "Faltan datos");
            }
            hash = State.uuid().replace("-", "");
            state.passwordHashes.put(hash, user.get("email").getAsString().toLowerCase());
            return message(201, hash);
        }
    }

    /**
     * POST /api/users/deleteUser: header X-API-KEY (the user's own, from getapikey), form id
     * (idUserDevice). Removes the user; 400 with the reason otherwise.
     */
    static Response deleteUser(Request r) {
        State state = State.get();
        synchronized (state) {
            String owner = state.ownerOfKey(r.header("X-API-KEY"));
            String id = r.paramOrEmpty("id");
            for (JsonObject user : state.users.values()) {
                if (user.get("idUserDevice").getAsString().equals(id)) {
                    String email = user.get("email").getAsString().toLowerCase();
                    if (!("user:" + email).equals(owner)) {
                        return message(400, "Clave no válida para este usuario");
                    }
                    state.users.remove(email);
                    return message(200, "Usuario eliminado");
                }
            }
        }
        return message(400, "Usuario desconocido");
    }

    /**
     * POST /api/mailing/sendmail/format/json: header X-API-KEY (any key handed out), form
     * destinatary, subject, content. The mail is kept in State.mails; 401 for an unknown key,
     * 400 when a field is missing.
     */
    static Response sendMail(Request r) {
        State state = State.get();
        if (state.ownerOfKey(r.header("X-API-KEY")) == null) {
            return message(401, "Invalid API key");
        }
        String to = r.paramOrEmpty("destinatary");
        String subject = r.paramOrEmpty("subject");
        String content = r.paramOrEmpty("content");
        if (to.isEmpty() || subject.isEmpty() || content.isEmpty()) {
            return message(400, "Faltan parámetros");
        }
        state.addMail(to, subject, content);
        return message(200, "Email enviado");
    }
}
