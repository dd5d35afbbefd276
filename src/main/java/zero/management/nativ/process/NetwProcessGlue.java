/*
 * Declares the JNI entry points for process control through int handles. create, recreate and
 * createSelf return a handle that the other methods take, and done ends its use.
 */
package zero.management.nativ.process;

public class NetwProcessGlue {
    /**
     * commandLine is the NUL-terminated byte form built by NetwProcessImpl.getCmdlineInBytes.
     */
    public static native int create(String executable, byte[] commandLine, String[] environment, String workingDirectory, int processPriority, String[] stdFileNames);

    public static native int recreate(String pid);

    public static native int createSelf();

    public static native String id(int nativeHandle);

    public static native void waitForTermination(int nativeHandle);

    public static native void waitForTerminationWithTimeout(int nativeHandle, int timeoutSeconds);

    public static native int ping(int nativeHandle);

    public static native void stop(int nativeHandle);

    public static native int getLastError(int nativeHandle);

    public static native int getExitCode(int nativeHandle);

    public static native void done(int nativeHandle);

    public static native void pokeVMThreadDump(int nativeHandle);
}
