package zero.network.internal.util;

/**
 * Gives the one PlatformHelper of this JVM.
 */
public class PlatformHelperFactory {

    private static final PlatformHelper helper = new PlatformHelper();

    public static PlatformHelper getPlatformHelper() {
        return helper;
    }
}
