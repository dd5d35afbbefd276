package zero.core.context;

import zero.core.context.zones.ZoneRegistry;

/** A context: its zones, each a store of values under paths. */
public class Context {

    /** Returned by a TypeHandler when a value path does not resolve. */
    public static final Object NO_VALUE = new Object();

    private final ZoneRegistry zoneRegistry = new ZoneRegistry();

    public ZoneRegistry getZoneRegistry() {
        return zoneRegistry;
    }
}
