/*
 * Records okhttp routes that have failed: failed adds a route, connected clears it, and
 * shouldPostpone reports whether it is still listed.
 */
package unnamed;

import java.util.LinkedHashSet;
import java.util.Set;

import okhttp3.Route;

public final class RouteDatabase {
    public final Set<Route> failedRoutes = new LinkedHashSet();

    /**
     * All three methods lock this instance, so updates and checks never interleave. A repeated
     * failure is stored once.
     */
    public final synchronized void failed(Route failedRoute) {
        Checks.checkNotNullParameter(failedRoute, "failedRoute");
        this.failedRoutes.add(failedRoute);
    }

    public final synchronized void connected(Route route) {
        Checks.checkNotNullParameter(route, "route");
        this.failedRoutes.remove(route);
    }

    public final synchronized boolean shouldPostpone(Route route) {
        Checks.checkNotNullParameter(route, "route");
        return this.failedRoutes.contains(route);
    }
}
