/*
 * Stand-in for the app's web services: surveys (ListEncuestasActivity, EncuestasActivity and
 * their tablet fragments), from data/surveys.json, in the form in which that code reads them.
 * A survey is open between its start and end dates; one that a device (udid, or the registered
 * user's idUserDevice) has answered is no longer available to it. Each call needs an X-API-KEY
 * that the server handed out (401 otherwise).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class SurveyRoutes {

    private SurveyRoutes() {
    }

    public static void register(Router r) {
        r.pattern("/api/surveys/isavailable/idAdvertiser/{id}/udid/{udid}/format/json", SurveyRoutes::isAvailable);
        r.pattern("/api/surveys/getsurveys/idAdvertiser/{id}/udid/{udid}/format/json", SurveyRoutes::surveys);
        r.pattern("/api/surveys/getsurveys/idAdvertiser/{id}/udid/{udid}/idUserDevice/{user}/format/json", SurveyRoutes::surveys);
        r.pattern("/api/surveys/getsurvey/idAdvertiser/{id}/udid/{udid}/idsurvey/{survey}/format/json", SurveyRoutes::survey);
        r.pattern("/api/surveys/getsurvey/idAdvertiser/{id}/udid/{udid}/idUserDevice/{user}/idsurvey/{survey}/format/json", SurveyRoutes::survey);
        r.pattern("/api/surveys/saveresult/format/json", SurveyRoutes::saveResult);
    }

    /** The seeded list under key ("surveys" or "gifts"), loaded once into State. */
    static JsonArray seeded(String key) {
        State state = State.get();
        synchronized (state) {
            if (state.surveys == null) {
                state.surveys = state.seed("surveys.json").getAsJsonObject();
            }
            return state.surveys.getAsJsonArray(key);
        }
    }

    static Response checkKey(Request r) {
        return State.get().ownerOfKey(r.header("X-API-KEY")) == null ? Response.error(401, "Invalid API key") : null;
    }

    /** Whether this device (udid or, when given, the user) has answered the survey. */
    static boolean answered(String idPoll, String udid, String user) {
        State state = State.get();
        synchronized (state) {
            for (JsonObject a : state.surveyResults) {
                if (a.get("idPoll").getAsString().equals(idPoll) && (a.get("udid").getAsString().equals(udid)
                        || (user != null && !user.isEmpty() && a.get("idUserDevice").getAsString().equals(user)))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The advertiser's surveys open today that the device has not answered. */
    static JsonObject open(String idAdvertiser, String udid, String user) {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        JsonObject out = new JsonObject();
        for (JsonElement e : seeded("surveys")) {
            JsonObject s = e.getAsJsonObject();
            String id = s.get("id").getAsString();
            if (s.get("idAdvertiser").getAsString().equals(idAdvertiser)
                    && s.get("start").getAsString().compareTo(today) <= 0 && s.get("end").getAsString().compareTo(today) >= 0
                    && !answered(id, udid, user)) {
                out.add(id, s);
            }
        }
        return out;
    }

    /** true or false: whether the device has a survey to answer. */
    static Response isAvailable(Request r) {
        Response denied = checkKey(r);
        if (denied != null) {
            return denied;
        }
        boolean any = open(r.pathParams.get("id"), r.pathParams.get("udid"), null).size() > 0;
        return Response.text(200, Response.JSON, String.valueOf(any));
    }

    /** {surveyId: survey, ...}: the surveys still open to the device; 404 when none. */
    static Response surveys(Request r) {
        Response denied = checkKey(r);
        if (denied != null) {
            return denied;
        }
        JsonObject out = open(r.pathParams.get("id"), r.pathParams.get("udid"), r.pathParams.get("user"));
        return out.size() == 0 ? Response.error(404, "No surveys") : Response.json(out);
    }

    /** One survey with its questions; 404 when it is unknown, closed or already answered by the device. */
    static Response survey(Request r) {
        Response denied = checkKey(r);
        if (denied != null) {
            return denied;
        }
        JsonObject out = open(r.pathParams.get("id"), r.pathParams.get("udid"), r.pathParams.get("user"));
        JsonElement s = out.get(r.pathParams.get("survey"));
        return s == null ? Response.error(404, "Survey not available") : Response.json(s);
    }

    /**
     * POST, form idAdvertiser, udid, idUserDevice, idPoll, answers ({idQuestion: {idQuestion,
     * answer}}). 401 when the device has answered it already; 400 when the survey is not open or a
     * question has no valid answer (options: distinct numbers 1..n, at most maxselect; text: not
     * empty; stars: 1..5; "nsnc" only where hasnsnc is 1). Else the answers are stored and a
     * registered user gets the survey's points: {"points": total, "pointsAdded": bool}.
     */
    static Response saveResult(Request r) {
        Response denied = checkKey(r);
        if (denied != null) {
            return denied;
        }
        String idPoll = r.paramOrEmpty("idPoll");
        String udid = r.paramOrEmpty("udid");
        String user = r.paramOrEmpty("idUserDevice");
        if (answered(idPoll, udid, user)) {
            return Response.error(401, "Already answered");
        }
        JsonObject survey = open(r.paramOrEmpty("idAdvertiser"), udid, user).getAsJsonObject(idPoll);
        if (survey == null) {
            return Response.error(400, "Survey not open");
        }
        JsonObject answers;
        try {
            answers = JsonParser.parseString(r.paramOrEmpty("answers")).getAsJsonObject();
        } catch (RuntimeException e) {
            return Response.error(400, "answers is not a JSON object");
        }
        for (JsonElement q : survey.getAsJsonArray("questions")) {
            JsonObject question = q.getAsJsonObject();
            JsonObject a = answers.getAsJsonObject(question.get("id").getAsString());
            if (a == null || !valid(question, a.get("answer").getAsString())) {
                return Response.error(400, "No valid answer to question " + question.get("id").getAsString());
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("idPoll", idPoll);
        result.addProperty("udid", udid);
        result.addProperty("idUserDevice", user);
        result.add("answers", answers);
        int add = State.get().userByDevice(user) == null ? 0 : State.toInt(survey.get("points").getAsString());
        State state = State.get();
        int total;
        synchronized (state) {
            state.surveyResults.add(result);
            total = add > 0 ? state.addPoints(user, add) : 0;
        }
        JsonObject out = new JsonObject();
        out.addProperty("points", String.valueOf(total));
        out.addProperty("pointsAdded", add > 0);
        return Response.json(out);
    }

    static boolean valid(JsonObject question, String answer) {
        if (answer.isEmpty()) {
            return false;
        }
        if (answer.equals("nsnc")) {
            return "1".equals(question.get("hasnsnc").getAsString());
        }
        switch (question.get("idPollType").getAsString()) {
            case "1":
                Set<String> chosen = new HashSet<String>();
                int options = question.getAsJsonArray("options").size();
                for (String o : Arrays.asList(answer.split(","))) {
                    int n = State.toInt(o);
                    if (n < 1 || n > options || !chosen.add(o.trim())) {
                        return false;
                    }
                }
                return chosen.size() <= State.toInt(question.get("maxselect").getAsString());
            case "3":
                int stars = State.toInt(answer.contains(".") ? answer.substring(0, answer.indexOf('.')) : answer);
                return stars >= 1 && stars <= 5;
            default:
                return true;
        }
    }
}
