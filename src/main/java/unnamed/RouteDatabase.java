package unnamed;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A route that failed is postponed until a connection over it succeeds; every method synchronizes
 * on this instance.
 */
public final class RouteDatabase {
    /**
     * Repeated failures of one route are stored once.
     */
    public final Set<ConnectionRoute> failedRoutes = new LinkedHashSet();

    public final synchronized void failed(ConnectionRoute failedRoute) {
        Checks.checkNotNullParameter(failedRoute, "failedRoute");
        this.failedRoutes.add(failedRoute);
    }

    public final synchronized void connected(ConnectionRoute route) {
        Checks.checkNotNullParameter(route, "route");
        this.failedRoutes.remove(route);
    }

    public final synchronized boolean shouldPostpone(ConnectionRoute route) {
        Checks.checkNotNullParameter(route, "route");
        return this.failedRoutes.contains(route);
    }
}
