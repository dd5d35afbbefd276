/*
 * Loads the native process library when the class is first initialised and exposes static JNI
 * methods that work on opaque long handles. A create, recreate or createSelf call yields a handle,
 * which the id, wait, ping, stop, kill and exit-code methods then take. A load failure on
 * platforms other than OS/400 is rethrown as an UnsatisfiedLinkError.
 */
package zero.management.nativ.process;

/*
 *  Wraps the native methods complimenting the impl package
 * 
 */
public class UnixProcessGlue {

    static {
        String osName = System.getProperty("os.name");
        // Only an exact "OS/400" match takes this path; any other OS name loads the library by
        // name instead.
        if ( osName.compareTo("OS/400") == 0 ) 
        {
            String library = System.getProperty("was.install.library");
            // With the property unset, only a message is printed and no library is loaded, so
            // native calls later fail with UnsatisfiedLinkError.
            if (library == null)
            {
               System.out.println("was.install.library not set");
            }
            else
            {
               System.load("/QSYS.LIB/" + library + ".LIB/QWASPROC.SRVPGM");
            }
        } else {
        	// Try to load the library and if fails indicate to the factory.
    		try {
    			System.loadLibrary("ZeroProcessManagement");
    		} catch (Throwable th) {
    			String emitDebug = System.getProperty("zero.management.nativ.process.forceEmitLoaderFailure");
    			UnsatisfiedLinkError ule = null;
    			if (emitDebug != null && emitDebug.toLowerCase().equals("true"))
    				th.printStackTrace();
    			// Wrapping any other Throwable, such as a SecurityException, keeps
    			// UnsatisfiedLinkError as the only failure type, with the original kept as its
    			// cause.
    			if (!(th instanceof UnsatisfiedLinkError)) {
    				ule = new UnsatisfiedLinkError();
    				ule.initCause(th);
    			} else
    				ule = (UnsatisfiedLinkError)th;
    			throw ule;
    		}
        }
    }
    
    public static native long create(String command, String[] argv, String[] envp, String workingDir, int stdinEOF, String[] fileDescriptors, long parentHandle, 
    	String outputfile, String errorfile, int affinityMask, String userId, boolean redirectErrors, boolean copyIds);
    public static native long recreate(String processId);
    
    // Returns a handle for the current process.
    public static native long createSelf();

    public static native String id(long handle);
    public static native void waitForTermination(long handle);
    public static native void waitForTerminationWithTimeout(long handle, int timeout);
    public static native int ping(long handle);
    public static native void stop(long handle);
    public static native int getExitCode(long handle);
    
    public static native void done(long handle);
    
    public static native void pokeVMThreadDump(long handle);
    public static native void kill (long handle);
    public static native String getCurrentProcessUser();
    public static native String getCurrentProcessGroup();
    public static native void setCurrentProcessUser(String userName);
    public static native void setCurrentProcessGroup(String groupName);
    public static native String getCurrentProcessUserOSHomeDir();

}
