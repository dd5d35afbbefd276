package zero.management.nativ.process;

import java.util.Properties;

import zero.management.nativ.process.exception.AccessDeniedException;
import zero.management.nativ.process.exception.InvalidGroupException;
import zero.management.nativ.process.exception.InvalidUsernameException;
import zero.management.nativ.process.exception.NativeLibraryNotAvailableException;
import zero.management.nativ.process.exception.NotSupportedException;
import zero.management.nativ.process.exception.ProcessHasExitedException;
import zero.management.nativ.process.exception.ProcessOpException;
import zero.network.util.ffdc.FFDCFilter;

/**
 * 
 * ProcessFactory provides the methods to create, bind to and terminate processes and to query or change
 * the user and group of the current process.
 * 
 * A new implementation of process creation or binding to an existing process can be provided by declaring that implementation
 * in processImpl.properties file and implementing ProcessObjectFactory interface. 
 * 
 * The properties file is searched for in the CLASSPATH. This is the single point to update to plug in a new implementation 
 * of process object
 * 
 *
 */
public class ProcessFactory {

	/**
	 * Read once at class load; every OS choice below compares prefixes of this value.
	 */
	private static String osName = System.getProperty("os.name");
	private static Properties props = null;
	private static ProcessObjectFactory procClass; 
	private static EnvUtil envUtilClass;
	/**
	 * Once set it is never cleared, so one native load failure makes every later call of either
	 * getter fail fast, with no retry.
	 */
	private static boolean libraryLoadingFailed = false;
	
	/**
	 * Shared by the four user and group calls, so that reading the user or group never runs at the
	 * same time as changing it.
	 */
	private static Object userMutex =  new Object();
	
	/**
	 * Returns true if the native library for process management is available 
	 * @return true if the process object factory could be obtained, false otherwise
	 */
	public static boolean isLibraryAvailable() {
        // Any Throwable, not only ProcessOpException, counts as unavailable. The first call also
        // builds and caches the factory as a side effect.
        try{
        	getProcessObjectFactory();
        	return true;
        }catch(Throwable er){
        	return false;
        }
  	}

	/**
     * Creates a new process with the specified configuration and returns a handle for it.
     *   
     * @param p Process creation parameters
     * @return Process instance on successful creation.
     * @throws ProcessOpException on failure to create the process.
     */
    public static Process create(CreationParams p) throws ProcessOpException {
        ProcessObjectFactory proc = getProcessObjectFactory();   
        try{
        	return proc.create(p);
        } catch(ProcessOpException ex){
			FFDCFilter.processException(ex, "zero.management.nativ.process.ProcessFactory.create", "58");
			throw ex;
        }
    }

    /**
     * Binds to an already running process via its ID.
     * 
     * 
     * @return Process instance on successful binding to existing process.
     * @throws ProcessOpException on failure to bind to the process.
     */
    public static Process bindTo(String idString) throws ProcessOpException {
        ProcessObjectFactory proc = getProcessObjectFactory();
        try{
        	return proc.bindTo(idString);
        } catch(ProcessOpException ex){
        	// An exited process is an expected outcome of binding, so it is rethrown without an
        	// FFDC record.
        	if (!(ex instanceof ProcessHasExitedException))
        		FFDCFilter.processException(ex, "zero.management.nativ.process.ProcessFactory.bindTo", "93");
			throw ex;
        }
    }
    
    
    /**
     * Creates a Process instance for the current process.
     * 
     * @throws ProcessOpException 
     */
    public static Process createSelf() throws ProcessOpException
    {
        ProcessObjectFactory proc = getProcessObjectFactory();
        try{
            return proc.createSelf();
    	} catch(ProcessOpException ex){
			FFDCFilter.processException(ex, "zero.management.nativ.process.ProcessFactory.createSelf", "104");
			throw ex;
    	}
    }
    
    /**
     * Terminates a process with the specifed information.
     * Do not use the Process instance post termination call.
     * 
     * There are 3 modes in which this function can operate
     * 1. Normal stop (STOP ) , here you need just the process ID
     * 2. Forceful stop (FORCE), here you need just the process ID
     * 3. Cancel the process (CANCEL)
     *    On z/OS you will need the modify command in addition to the process ID which needs to be cancelled
     *  
     * @param processInfo - information about the process to be terminated
     * @throws ProcessOpException on failure to terminate the process.
     */
    public static synchronized void terminate(StopParams processInfo) throws ProcessOpException 
	{
    	// Being static synchronized, terminations are serialized with each other and with the lazy
    	// setup in the two getters, which hold the same class lock.
    	ProcessObjectFactory proc = getProcessObjectFactory();
    	try{
    		proc.terminate(processInfo);
    	} catch(ProcessOpException ex){
			FFDCFilter.processException(ex, "zero.management.nativ.process.ProcessFactory.terminate", "142");
			throw ex;
    	}
	}
    
    public static EnvUtil getEnvUtil() throws ProcessOpException {
    	return getEnvUtilImpl();
    }

    /**
     * Obtains the username under which the current process is running.
     * @return String - the username of the process
     * @throws NotSupportedException - not supported on the platform by the implementation class
     * @throws ProcessOpException - an error occured with the process management implementation class
     * 
     */
    public static String getCurrentProcessUser() throws NotSupportedException, ProcessOpException{
    	ProcessObjectFactory proc = getProcessObjectFactory();
    	String userName = null;    	
    	try{
    		synchronized(userMutex) {
    			userName  = proc.getCurrentProcessUser();
    		}
    		return userName;
    	} catch(ProcessOpException ex){    		
    		// NotSupportedException is the platform's answer rather than a fault, so it is
    		// rethrown without an FFDC record; the other user and group calls do the same.
    		if (!(ex instanceof NotSupportedException))
    			FFDCFilter.processException(ex, "zero.management.nativ.process.ProcessFactory.getCurrentProcessUser", "189");
    		throw ex;
    	}
    }
      
    /**
     * Sets the user for the current process.
     * @param userName the user as which the current process will run
     * @throws NotSupportedException - not supported on the platform by the implementation class
     * @throws AccessDeniedException - current user doesn't have permission to change user
     * @throws InvalidUsernameException - invalid username provided for non existant user
     * @throws ProcessOpException - an error occured with the process management implementation class
     * @throws NullPointerException - a value of username has not been specified
     * 
     * 
     */
    public static void setCurrentProcessUser(String userName) throws NotSupportedException, AccessDeniedException,
    		InvalidUsernameException, ProcessOpException, NullPointerException
    {
    	ProcessObjectFactory proc = getProcessObjectFactory();
    	try{
    		synchronized(userMutex) {
    			proc.setCurrentProcessUser(userName);
    		} 
    	} catch(ProcessOpException ex){
    		if (!(ex instanceof NotSupportedException))
    			FFDCFilter.processException(ex, "zero.management.nativ.process.ProcessFactory.setCurrentProcessUser", "224");
    		throw ex;
    	} catch(NullPointerException npe) {
    		// The user name is passed on unchecked. The NullPointerException the implementation
    		// raises for null is recorded and rethrown unchanged.
    		FFDCFilter.processException(npe, "zero.management.nativ.process.ProcessFactory.setCurrentProcessUser", "229");
    		throw npe;		
    	}
    }
    
    /**
     * Obtains the group name of the process under which the current process is running.
     * @throws NotSupportedException - not supported on the platform by the implementation class
     * @throws ProcessOpException - an error occured with the process management implementation class
     * 
     */
    public static String getCurrentProcessGroup() throws NotSupportedException, ProcessOpException{
    	ProcessObjectFactory proc = getProcessObjectFactory();
    	String userName = null;
    	try{
    		synchronized(userMutex) {
    			userName  = proc.getCurrentProcessGroup();
    		}
    		return userName;
    	} catch(ProcessOpException ex){
    		if (!(ex instanceof NotSupportedException))
    			FFDCFilter.processException(ex, "zero.management.nativ.process.ProcessFactory.getCurrentProcessGroup", "237");
    		throw ex;
    	}
    }
    
    /**
     * Sets the group for the current process.
     * @param groupName the group as which the current process will run
     * @throws NotSupportedException - not supported on the platform by the implementation class
     * @throws AccessDeniedException - current user doesn't have permission to change group
     * @throws InvalidGroupException - invalid groupname provided for non existant group
     * @throws ProcessOpException - an error occured with the process management implementation class
     * @throws NullPointerException - a value of groupname has not been specified
     * 
     */
    public static void setCurrentProcessGroup(String groupName) throws NotSupportedException, AccessDeniedException,
    		InvalidGroupException, ProcessOpException, NullPointerException
    {
    	ProcessObjectFactory proc = getProcessObjectFactory();
    	try{
    		synchronized(userMutex) {
    			proc.setCurrentProcessGroup(groupName);
    		} 
    	} catch(ProcessOpException ex){
    		if (!(ex instanceof NotSupportedException))
    			FFDCFilter.processException(ex, "zero.management.nativ.process.ProcessFactory.setCurrentProcessUser", "224");
    		throw ex;
    	} catch(NullPointerException npe) {
    		FFDCFilter.processException(npe, "zero.management.nativ.process.ProcessFactory.setCurrentProcessUser", "229");
    		throw npe;		
    	}
    }

    private static String getProcessImplClassName() throws ProcessOpException {
    	try {
			loadProperties();
		} catch (Exception ex) {
			FFDCFilter.processException(ex, "zero.management.nativ.process.ProcessFactory.getProcessImplClassName", "123");
			throw new ProcessOpException(ex.toString());
		}
		// Check if running on a windows Platform
		if (osName.startsWith("Windows"))
			return props.getProperty("wintel");
		else if (osName.startsWith("NetWare"))
			return props.getProperty("netware");
		else if (osName.startsWith("Linux"))
			return props.getProperty("linux");
		else if (osName.startsWith("z/OS") || osName.startsWith("OS/390"))
			return props.getProperty("zOS");		
		
		// Any os.name not matched above, for example AIX or Mac OS X, falls back to the unix
		// entry. A missing key yields null.
		return props.getProperty("unix");
    }
    
    /*
     * Looks up the implementation class for the given key, falling back to the one for the running OS.
     */
    private static String getProcessImplClassName(String os_Name) throws ProcessOpException {
    	try {
			loadProperties();
		} catch (Exception ex) {
			FFDCFilter.processException(ex, "zero.management.nativ.process.ProcessFactory.getProcessImplClassName", "123");
			throw new ProcessOpException(ex.toString());
		}
			
    	// An explicit key wins. Only when it has no entry does the lookup fall back to the running
    	// OS, exactly as in the no-argument form.
    	String className = props.getProperty(os_Name);
    	if (className != null)
    		return className;
    	
		// Check if running on a windows Platform
		if (osName.startsWith("Windows"))
			return props.getProperty("wintel");
		else if (osName.startsWith("NetWare"))
			return props.getProperty("netware");
		else if (osName.startsWith("Linux"))
			return props.getProperty("linux");
		else if (osName.startsWith("z/OS") || osName.startsWith("OS/390"))
			return props.getProperty("zOS");		
		
		return props.getProperty("unix");
    }

    private static String getEnvUtilImplClassName() throws ProcessOpException {
    	try {
			loadProperties();
		} catch (Exception ex) {
			FFDCFilter.processException(ex, "zero.management.nativ.process.ProcessFactory.getProcessImplClassName", "123");
			throw new ProcessOpException(ex.toString());
		}
		return props.getProperty("genericEnvUtil");
    }

    /**
     * This method has no lock of its own. It is reached only from the two synchronized getters.
     * props stays null after a failed load, so the next call reads the file again.
     */
    private static void loadProperties() throws Exception {
    	if (props == null) {
    		PropsLoader pl = new PropsLoader();
    		props  = pl.loadProperties();
    	}
    }
    /*
     * Instantiates the configured process implementation for this OS and caches it.
     */
    private static synchronized ProcessObjectFactory getProcessObjectFactory() throws ProcessOpException  {
    	if (libraryLoadingFailed)
			throw new NativeLibraryNotAvailableException();
    	// procClass is assigned only after the createSelf check succeeds. On an ordinary exception
    	// it stays null, and the next call builds and checks a new instance.
    	if (procClass == null) {
			try {
				// The class needs a public no-argument constructor. A native library that fails to
				// load surfaces as UnsatisfiedLinkError, an Error that the Exception clause below
				// does not catch.
				ProcessObjectFactory tempProcClass =  (ProcessObjectFactory)Class.forName(getProcessImplClassName()).newInstance();

				// On Linux, an implementation that uses POSIX threading is replaced by the unix one
				if (tempProcClass.isPOSIXThreading() && osName.startsWith("Linux"))	{						
					tempProcClass = (ProcessObjectFactory)Class.forName(getProcessImplClassName("unix")).newInstance();
				}
				
				// Verify the implementation works by binding to the current process.
				tempProcClass.createSelf();
				
				// No failures to obtain a process factory
				procClass = tempProcClass;				
				
			} catch (Exception ex) {			
				FFDCFilter.processException(ex, "zero.management.nativ.process.ProcessFactory.getProcessObjectFactory", "172");
				throw new ProcessOpException(ex);
			} catch (UnsatisfiedLinkError er) {    	
		       libraryLoadingFailed = true;
		       throw new NativeLibraryNotAvailableException(er);
			}
    	}
        return procClass;
    }
    
    private static synchronized EnvUtil getEnvUtilImpl() throws ProcessOpException  {
    	if (libraryLoadingFailed)
			throw new NativeLibraryNotAvailableException();
    	if (envUtilClass == null) {
			try {
				// Unlike the process factory, this instance is cached without a verification call.
				final EnvUtil tempEnvUtilClass =  (EnvUtil)Class.forName(getEnvUtilImplClassName()).newInstance();
				envUtilClass = tempEnvUtilClass;				
			} catch (Exception ex) {			
				FFDCFilter.processException(ex, "zero.management.nativ.process.ProcessFactory.getEnvUtilObject", "172");
				throw new ProcessOpException(ex);
			} catch (UnsatisfiedLinkError er) {    	
				// The flag is shared with the process factory, so a native failure here also
				// disables process creation and binding.
				libraryLoadingFailed = true;
				throw new NativeLibraryNotAvailableException(er);
			}
    	}
    	return envUtilClass;
    }

}
