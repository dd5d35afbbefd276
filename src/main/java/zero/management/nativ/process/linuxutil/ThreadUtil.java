/*
 * Holds the native mutex entry points used by Mutex and loads the native code they need when the
 * class is initialized. On OS/400 it loads a service program from the library named by
 * was.install.library. On every other system it loads ZeroProcessManagement and turns any load
 * failure into an UnsatisfiedLinkError.
 */
package zero.management.nativ.process.linuxutil;

public class ThreadUtil {

    static{
        String osName = System.getProperty("os.name");
        // compareTo returns zero only for an exact, case-sensitive match of the OS name.
        if(osName.compareTo("OS/400") == 0){
            String library = System.getProperty("was.install.library");
            if(library == null){
                // When the property is unset nothing is loaded and no error is thrown, so the
                // first native call fails instead.
                System.out.println("was.install.library not set");
            }
            else{
                 // For a library value of X the path becomes /QSYS.LIB/X.LIB/QWASPROC.SRVPGM.
                 System.load("/QSYS.LIB/"+library+".LIB/QWASPROC.SRVPGM");
            }
        }
        else{
            try{
                System.loadLibrary("ZeroProcessManagement");
            }catch(Throwable th){
                 String emitDebug = System.getProperty("zero.management.nativ.process.forceEmitLoaderFailure");
                 UnsatisfiedLinkError ule = null;
                 // Setting this property to true, in any letter case, prints the original failure
                 // before it is rethrown.
                 if(  emitDebug != null &&
                      emitDebug.toLowerCase().equals("true") ){
                     th.printStackTrace();
                 }
                 // Every failure leaves as an UnsatisfiedLinkError, with a failure of another type
                 // kept as its cause.
                 if(!(th instanceof UnsatisfiedLinkError) ){
                    ule = new UnsatisfiedLinkError();
                    ule.initCause(th);
                 }
                 else{
                    ule = (UnsatisfiedLinkError)th;
                 }
                 throw ule;
            }
        }
    }
    
    public static native long createMutex();
    
    public static native void mutexLock(long mutexHandle);
    
    public static native void mutexUnlock(long mutexHandle);
    
    public static native int  mutexTrylock(long mutexHandle);
    
    public static native int freeMutex(long mutexHandle);
    
    public static native boolean isPOSIXThreading();
}
