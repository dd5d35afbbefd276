package zero.network.internal.util;

/**
 * Tells the process code which platform and which kind of server JVM it runs in.
 */
public class PlatformHelper {

    private final String osName = System.getProperty("os.name", "");

    /** True on z/OS (os.name "z/OS" or "OS/390"). */
    public boolean isZOS() {
        return osName.startsWith("z/OS") || osName.startsWith("OS/390");
    }

    /**
     * True in a z/OS controller region JVM. This platform starts no controller or servant
     * regions, so a JVM it runs is neither.
     */
    public boolean isControlJvm() {
        return false;
    }

    /** True in a z/OS servant region JVM; see isControlJvm. */
    public boolean isServantJvm() {
        return false;
    }
}
