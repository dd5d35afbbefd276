package zero.core.context.zones;

/** The /request zone: one store per request, on the thread that serves it. */
public class RequestZoneHandler extends ZoneHandler {

    public RequestZoneHandler() {
        super("request", true);
    }
}
