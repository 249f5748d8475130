// Stand-in for the app's web services (the *.example hosts): one request as a route handler sees it.
package backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Method, path (decoded), its segments, query and form parameters (first value of each name;
 * all values through queryAll/formAll), the raw body, the headers, the host asked for, and the
 * values that a route pattern captured ("{name}" parts).
 */
public final class Request {

    public final String method;
    public final String host;
    public final boolean https;
    public final String path;
    public final List<String> segments;
    public final Map<String, List<String>> queryAll;
    public final Map<String, List<String>> formAll;
    public final byte[] body;
    public final Headers headers;
    /** Filled by the router from the "{name}" parts of the matching pattern. */
    public final Map<String, String> pathParams = new LinkedHashMap<String, String>();

    Request(HttpExchange exchange, boolean https) throws IOException {
        this.method = exchange.getRequestMethod().toUpperCase();
        this.headers = exchange.getRequestHeaders();
        this.https = https;
        String h = headers.getFirst("Host");
        this.host = h == null ? "" : h.replaceAll(":\\d+$", "");
        this.path = exchange.getRequestURI().getPath();
        List<String> segs = new ArrayList<String>();
        for (String s : exchange.getRequestURI().getRawPath().split("/")) {
            if (!s.isEmpty()) {
                segs.add(decode(s));
            }
        }
        this.segments = Collections.unmodifiableList(segs);
        this.queryAll = parse(exchange.getRequestURI().getRawQuery());
        this.body = readAll(exchange.getRequestBody());
        String type = headers.getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
            this.formAll = parse(new String(body, StandardCharsets.UTF_8));
        } else {
            this.formAll = new LinkedHashMap<String, List<String>>();
        }
    }

    /** First query parameter of that name, or null. */
    public String query(String name) {
        List<String> v = queryAll.get(name);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    /** First form parameter (x-www-form-urlencoded body) of that name, or null. */
    public String form(String name) {
        List<String> v = formAll.get(name);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    /** Form parameter, else query parameter, else path parameter; null when none. */
    public String param(String name) {
        String v = form(name);
        if (v == null) {
            v = query(name);
        }
        if (v == null) {
            v = pathParams.get(name);
        }
        return v;
    }

    /** Like param, but "" instead of null and trimmed. */
    public String paramOrEmpty(String name) {
        String v = param(name);
        return v == null ? "" : v.trim();
    }

    public String header(String name) {
        return headers.getFirst(name);
    }

    public String bodyText() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /** Segment i of the path, or null when the path is shorter. */
    public String segment(int i) {
        return i < segments.size() ? segments.get(i) : null;
    }

    public boolean isPost() {
        return "POST".equals(method);
    }

    public boolean isGet() {
        return "GET".equals(method) || "HEAD".equals(method);
    }

    @Override
    public String toString() {
        return method + " " + (https ? "https://" : "http://") + host + path;
    }

    private static Map<String, List<String>> parse(String raw) {
        Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            List<String> values = map.get(name);
            if (values == null) {
                values = new ArrayList<String>();
                map.put(name, values);
            }
            values.add(value);
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
