// Stand-in for the app's web services (the *.example hosts): maps paths to route handlers.
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Routes are tried in the order they were added; the first that matches answers. The host is not
 * looked at. A pattern is a path where "{name}" matches one segment (possibly empty), captured
 * into Request.pathParams; a trailing slash is optional. A prefix matches the path itself and
 * everything below it. Nothing matching answers 404.
 */
public final class Router {

    /** A route handler: the request in, the answer out. */
    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    private static final class Route {
        final Pattern pattern;
        final List<String> names;
        final Handler handler;

        Route(Pattern pattern, List<String> names, Handler handler) {
            this.pattern = pattern;
            this.names = names;
            this.handler = handler;
        }
    }

    private final List<Route> routes = new ArrayList<Route>();

    /** E.g. pattern("/api/appchanges/adv/{id}/vson/{version}", handler). */
    public synchronized Router pattern(String pathPattern, Handler handler) {
        List<String> names = new ArrayList<String>();
        StringBuilder regex = new StringBuilder();
        Matcher m = Pattern.compile("\\{([A-Za-z0-9_]+)\\}").matcher(pathPattern);
        int last = 0;
        while (m.find()) {
            regex.append(Pattern.quote(pathPattern.substring(last, m.start())));
            regex.append("([^/]*)");
            names.add(m.group(1));
            last = m.end();
        }
        String rest = pathPattern.substring(last);
        if (rest.endsWith("/")) {
            rest = rest.substring(0, rest.length() - 1);
        }
        if (!rest.isEmpty()) {
            regex.append(Pattern.quote(rest));
        }
        regex.append("/?");
        routes.add(new Route(Pattern.compile(regex.toString()), names, handler));
        return this;
    }

    /** E.g. prefix("/resources/android/", handler): that path and everything under it. */
    public synchronized Router prefix(String pathPrefix, Handler handler) {
        String p = pathPrefix.endsWith("/") ? pathPrefix.substring(0, pathPrefix.length() - 1) : pathPrefix;
        routes.add(new Route(Pattern.compile(Pattern.quote(p) + "(/.*)?"), new ArrayList<String>(), handler));
        return this;
    }

    /** A full Java regular expression over the decoded path; groups go to pathParams "1", "2", ... */
    public synchronized Router regex(String pathRegex, Handler handler) {
        routes.add(new Route(Pattern.compile(pathRegex), null, handler));
        return this;
    }

    Response dispatch(Request request) throws Exception {
        List<Route> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<Route>(routes);
        }
        for (Route route : snapshot) {
            Matcher m = route.pattern.matcher(request.path);
            if (!m.matches()) {
                continue;
            }
            request.pathParams.clear();
            for (int i = 1; i <= m.groupCount(); i++) {
                String name = route.names == null ? String.valueOf(i)
                        : (i <= route.names.size() ? route.names.get(i - 1) : null);
                if (name != null && m.group(i) != null) {
                    request.pathParams.put(name, m.group(i));
                }
            }
            return route.handler.handle(request);
        }
        return Response.notFound(request);
    }
}
