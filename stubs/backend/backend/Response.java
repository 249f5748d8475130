// Stand-in for the app's web services (the *.example hosts): what a route handler answers.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** Status, content type and body, plus any extra headers. */
public final class Response {

    public static final String JSON = "application/json; charset=utf-8";
    public static final String TEXT = "text/plain; charset=utf-8";
    public static final String HTML = "text/html; charset=utf-8";
    public static final String PNG = "image/png";

    /** Serializes JsonElements, maps, lists and plain objects; keeps nulls and non-ASCII as is. */
    public static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    public final int status;
    public final String contentType;
    public final byte[] body;
    public final Map<String, String> headers = new LinkedHashMap<String, String>();

    public Response(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body == null ? new byte[0] : body;
    }

    /** Any JsonElement, Map, List or plain object, written with Gson. */
    public static Response json(int status, Object value) {
        return text(status, JSON, GSON.toJson(value));
    }

    public static Response json(Object value) {
        return json(200, value);
    }

    public static Response text(int status, String contentType, String text) {
        return new Response(status, contentType, text.getBytes(StandardCharsets.UTF_8));
    }

    public static Response png(byte[] bytes) {
        return new Response(200, PNG, bytes);
    }

    /** {"status":false,"error":message} with the given status. */
    public static Response error(int status, String message) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("status", false);
        m.put("error", message);
        return json(status, m);
    }

    public static Response notFound(Request r) {
        return error(404, "Unknown path: " + r.method + " " + r.path);
    }

    public Response header(String name, String value) {
        headers.put(name, value);
        return this;
    }
}
