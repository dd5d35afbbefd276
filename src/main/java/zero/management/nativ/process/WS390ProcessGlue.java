/*
 * Binds Java to native process-control routines and loads one of two native libraries, chosen by
 * the VM bit mode, when the class is first initialized. Apart from create and terminate, which
 * take names and a command line, every method takes a byte array key that identifies the process
 * to the native side.
 */
package zero.management.nativ.process;

public class WS390ProcessGlue {

    static {
        try {
            String CurrentBitmode = System.getProperty("com.ibm.vm.bitmode");
            // Integer.parseInt throws NumberFormatException if the property is missing or not a
            // number; the catch below only prints it, so no library is loaded and later native
            // calls can fail with UnsatisfiedLinkError.
            int bitmode = Integer.parseInt(CurrentBitmode);
            // Only a value of exactly 64 selects bbgboa; any other number, such as 31, selects
            // bboboa.
            if(bitmode == 64){
               System.loadLibrary("bbgboa");
            }
            else{
               System.loadLibrary("bboboa");
            }
        } catch (Exception e) {
            // Only Exception is caught, so an UnsatisfiedLinkError from loadLibrary escapes and
            // fails class initialization.
            e.printStackTrace();
        }
    }

    public static native int create(String processname, String commandline, boolean killProcTree, byte[] processKey);

    public static native int terminate(String processname, String commandline);

    public static native int recreate(byte[] processKey);

    public static native int createSelf(byte[] processKey);

    public static native int waitForTerminationWithTimeout(byte[] processKey, int timeoutInMS);

    public static native int ping(byte[] processKey);

    public static native int stop(byte[] processKey);

    public static native int getLastError(byte[] processKey);

    public static native int getExitCode(byte[] processKey);

    public static native void done(byte[] processKey);

    public static native void pokeVMThreadDump(byte[] processKey);
}
