/*
 * Declares native process operations keyed by a long handle and loads the ZeroProcessManagement
 * library in a static initializer that fails class initialization if loading fails. A handle is
 * returned by create, recreate or createSelf and is then passed to the other methods.
 */
package zero.management.nativ.process;

public class Win32ProcessGlue {

    static {
        try {
            System.loadLibrary("ZeroProcessManagement");
        } catch (Throwable th) {
            // Setting this system property to true, in any letter case, prints the original
            // failure's stack trace before it is rethrown.
            String emitDebug = System.getProperty("zero.management.nativ.process.forceEmitLoaderFailure");
            UnsatisfiedLinkError ule = null;
            if (emitDebug != null && emitDebug.toLowerCase().equals("true")) {
                th.printStackTrace();
            }
            // Every load failure is rethrown as an UnsatisfiedLinkError so callers see one error
            // type; a failure of another type, such as a SecurityException, is kept as the cause.
            if (!(th instanceof UnsatisfiedLinkError)) {
                ule = new UnsatisfiedLinkError();
                ule.initCause(th);
            } else {
                ule = (UnsatisfiedLinkError) th;
            }
            throw ule;
        }
    }

    public static native long create(String processname, String[] arguments, String directory,
                                     int priority, String[] userEnvironment, boolean killProcTree);

    public static native long recreate(String processname);

    public static native long createSelf();

    public static native String id(long processhandle);

    public static native void waitForTermination(long processhandle);

    /**
     * The timeout here is in seconds, unlike the millisecond timeout taken by WS390ProcessGlue.
     */
    public static native void waitForTerminationWithTimeout(long processhandle, int timeoutInSeconds);

    public static native int ping(long processhandle);

    public static native void stop(long processhandle);

    public static native int getExitCode(long processhandle);

    public static native void done(long processhandle);

    public static native void pokeVMThreadDump(long processhandle);

    public static native void kill(long processHandle);
}
