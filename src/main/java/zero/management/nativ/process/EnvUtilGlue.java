package zero.management.nativ.process;

/**
 * This class is responsible for managing some of the interfaces to native 
 * code 
 */
public class EnvUtilGlue
{    
	static {
		// The native library is loaded once, when the class is first initialized. native_getenv
		// and native_getentireenv need it.
		String osName = System.getProperty("os.name");
		// On OS/400 load the service program from the install library
		if (osName.compareTo("OS/400") == 0) 
		{
			String library = System.getProperty("was.install.library");
			if (library != null) 
			{
				System.load("/QSYS.LIB/" + library +".LIB/QWASPROC.SRVPGM");
			} 
			else 
			{
				// Nothing is loaded on this path, so later native calls fail with
				// UnsatisfiedLinkError.
				System.out.println("was.install.library not set");
			}
		} else if (osName.startsWith("z/OS") || osName.startsWith("OS/390")) {
			try {
			String CurrentBitmode = System.getProperty("com.ibm.vm.bitmode");
			// A missing or non-numeric bitmode throws NumberFormatException, which is caught
			// below, and no library is loaded.
			int bitmode = Integer.parseInt(CurrentBitmode);
				if (bitmode==64){
					System.loadLibrary("bbgboa");
				} else {
					System.loadLibrary("bboboa");
				}  
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {   // Any other platform
	        try
	        {
				System.loadLibrary("ZeroProcessManagement");
	        } catch (Throwable th)
	        {
	        	/*
	        	 * Print the failure when the debug system property is set, then rethrow it
	        	 * as an UnsatisfiedLinkError.
	        	 */	        	
	        	String emitDebug = System.getProperty("zero.management.nativ.process.forceEmitLoaderFailure");
	        	UnsatisfiedLinkError ule = null;
	        	if (emitDebug != null && emitDebug.toLowerCase().equals("true"))
	        	{
	        		th.printStackTrace();
	        	}
	        	if (!(th instanceof UnsatisfiedLinkError))
	        	{
	        		ule = new UnsatisfiedLinkError();
	        		ule.initCause(th);
	        	}
	        	else
	        	{
	        		ule = (UnsatisfiedLinkError) th;
	        	}
	        	// Only this branch fails class initialization. The other branches print the
	        	// problem and let initialization continue.
	        	throw ule;
	        }
		}
	}
	/**
	 * Returns the value of the indicated environment variable from native code.
	 */
	public static native String native_getenv(String envVar);
	
	/**
	 * Returns all environment variables known to native code.
	 */
	public static native String[] native_getentireenv();
}
