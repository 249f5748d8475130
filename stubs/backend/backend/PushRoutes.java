/*
 * Stand-in for the app's web services: what the push path calls beyond the start's paths.
 * UpdateDialog (opened by an update push) asks for the changed configuration under its own path,
 * answered as StartRoutes.appChanges answers the start (the app older than the server: the whole
 * configuration with "update":"yes").
 */
package backend;

public final class PushRoutes {

    private PushRoutes() {
    }

    public static void register(Router r) {
        r.pattern("/api/appchanges/adv/{id}/vjson/{version}/format/json", StartRoutes::appChanges);
    }
}
