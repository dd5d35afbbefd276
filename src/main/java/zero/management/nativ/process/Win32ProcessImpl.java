/*
 * Wraps Windows processes behind the Process and ProcessObjectFactory interfaces, each object
 * holding a native handle obtained from Win32ProcessGlue by create, bindTo or createSelf. create
 * and bindTo register the new object in a class-wide table keyed by process ID, so a later bindTo
 * for the same ID hands back the registered object instead of opening another handle; waiting for
 * termination, a negative liveness check and release take it out again. Most instance operations
 * refuse to run once the released flag is set and reject a zero handle before passing it to the
 * glue layer. Failures from the glue are rethrown as the same exception types carrying messages
 * looked up in a resource bundle, and finalize frees the handle through Win32ProcessGlue.done.
 */
package zero.management.nativ.process;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import zero.management.nativ.process.exception.AccessDeniedException;
import zero.management.nativ.process.exception.InvalidDirectoryException;
import zero.management.nativ.process.exception.InvalidExecutableException;
import zero.management.nativ.process.exception.InvalidFileException;
import zero.management.nativ.process.exception.InvalidGroupException;
import zero.management.nativ.process.exception.InvalidPriorityException;
import zero.management.nativ.process.exception.InvalidProcessGroupException;
import zero.management.nativ.process.exception.InvalidUsernameException;
import zero.management.nativ.process.exception.NotSupportedException;
import zero.management.nativ.process.exception.OutOfFileHandlesException;
import zero.management.nativ.process.exception.OutOfMemoryException;
import zero.management.nativ.process.exception.ProcessHasExitedException;
import zero.management.nativ.process.exception.ProcessOpException;
import zero.management.nativ.process.exception.ProcessStillActiveException;
import zero.network.util.ejs.ras.Tr;
import zero.network.util.ejs.ras.TraceComponent;
import zero.network.util.ffdc.FFDCFilter;

public class Win32ProcessImpl implements Process, ProcessObjectFactory
{
	/**
	 * Windows null device path, put in place of each standard stream name that is missing when a
	 * detached process does not inherit the parent's streams.
	 */
	private final static String              DEV_NULL = "\\Device\\Null"; //$NON-NLS-1$
	private         static TraceComponent    tc = Tr.register(Win32ProcessImpl.class, null, null);

	/**
	 * Zero means no handle: checkNativeHandle rejects it, and finalize passes only a nonzero value
	 * to Win32ProcessGlue.done before resetting it to zero.
	 */
	protected long      nativeHandle = 0; // A pointer to the OS Process object.
	/**
	 * Set only by release; afterwards every public operation that tests it throws, and finalize
	 * uses it to decide whether release still has to run.
	 */
	protected boolean   released = false; // object finalized
	
	/**
	 * Loaded by the first getXString or getXFormattedString call and reused by all later lookups.
	 */
	private static ResourceBundle resourceBundle = null;
	private static final String resourceBundlePackage = "zero.management.nativ.process.processmessages"; //$NON-NLS-1$

	/**
	* 	The following static variable are used to implement
	*   the tracking of known processes to ensure that there
	*   are no duplicate process objects for the same process. 
	*/
	static private Hashtable<String, Win32ProcessImpl> procTable = new Hashtable<String, Win32ProcessImpl>();
	/**
	 * True while this object is the table entry for its PID. removeProcessFromTable acts only when
	 * it is set, and addToProcessTable clears it on an object whose entry is replaced.
	 */
	private boolean        inTable = false;

	/**
	* 	The Win32ProcessImpl object constructor
	*/
	public Win32ProcessImpl()
	{
		// procTable is shared by every instance and is created when the class is initialized.
	}

	/**
	 *  This will execute a command
	 *
	 * @param p - a object containing the various parameters needed to execute a command
	 * @return a Process Object
	 * @throws ProcessOpException -
	 */
	public Process create(CreationParams p)
		throws ProcessOpException
	{
		if (tc.isEntryEnabled()) 
		{ Tr.entry(tc, "create() : Calling for a process create.");} //$NON-NLS-1$ 
		// Null parameters are rejected before any process object or native handle exists.
		if (p==null) {
			throw new ProcessOpException(
				"A 'null' value was passed in for creation parameters.  Cannot execute."); //$NON-NLS-1$
		}
		// The executable is checked here because getCmdlineString calls trimQuotes on it, which
		// needs a non-null string.
		if (p.getExecutable()==null)  {
			throw new InvalidExecutableException(
				"A 'null' string was passed in as executable.  Cannot execute."); //$NON-NLS-1$
		}

		// The new object keeps a zero handle until the glue call below succeeds, and it is
		// registered only after that.
		Win32ProcessImpl proc = new Win32ProcessImpl();
		if ( tc.isDebugEnabled() )
		{Tr.debug( tc, "create() : Creation params are: " + p.toString() );} //$NON-NLS-1$
		String []stdFileNames = p.getStdFileNames();
		// Only a detached process that does not inherit the parent's streams gets defaults. With
		// no array, all three names become DEV_NULL; otherwise only the null entries are filled,
		// so {null, "out.log", null} becomes {DEV_NULL, "out.log", DEV_NULL}.
		if ( (p.getInheritParentStreams() == false) && p.getDetachProcess() )
		{
			if (stdFileNames == null)
			{
				stdFileNames = new String[3];
				for (int i = 0; i < stdFileNames.length; i++)
				{
					stdFileNames[i] = DEV_NULL;
				}
			}
			else
			{
				for (int i = 0; i < stdFileNames.length; i++)
				{
					if (stdFileNames[i] == null)
						stdFileNames[i] = DEV_NULL;
				}
			}
		}
		try
		{
		    // The executable and arguments go to the glue as one quoted command line built by
		    // getCmdlineString, and the environment is expanded by EnvUtilImpl before the call.
		    proc.nativeHandle = Win32ProcessGlue.create(
		    		getCmdlineString(p),
		    		EnvUtilImpl.static_expandEnvironment(p.getEnvironment()),
		    		p.getWorkingDirectory(),
		    		p.getProcessPriority(),
		    		stdFileNames,
		    		p.getInheritParentStreams()
		    		);
		}
		catch(Exception ex)
		{
		    // Any exception type not matched below keeps this generic wrapper around
		    // ex.toString(). Matched types are rebuilt with a bundle message naming the offending
		    // parameter. Because the throw happens before addToProcessTable, a failed creation
		    // leaves nothing in the table.
		    ProcessOpException poe    = new ProcessOpException( ex.toString());
		    String             msg    = null;
		    if ( ex instanceof InvalidUsernameException)
		    {
				msg = getXFormattedString("PROC0001E", new Object[] {p.getUserId()}); //$NON-NLS-1$
				poe = new InvalidUsernameException( msg );
		    }
		    else if ( ex instanceof InvalidGroupException)
		    {
				msg = getXFormattedString("PROC0002E", new Object[] {p.getGroupId()}); //$NON-NLS-1$
				poe = new InvalidGroupException( msg );
		    }
		    else if ( ex instanceof InvalidDirectoryException)
		    {
		    	msg = getXFormattedString("PROC0003E", new Object[] {p.getWorkingDirectory()}); //$NON-NLS-1$
				poe = new InvalidDirectoryException( msg );
		    }
		    else if (ex instanceof InvalidExecutableException)
		    {
		    	msg = getXFormattedString("PROC0004E", new Object[] {p.getExecutable()}); //$NON-NLS-1$
		        poe = new InvalidExecutableException( msg );
		    }
		    else if ( ex instanceof InvalidPriorityException )
		    {
	    		msg = getXFormattedString("PROC0005E", new Object[] {p.getProcessPriority()}); //$NON-NLS-1$
		        poe = new InvalidPriorityException( msg );
		    }
		    else if ( ex instanceof InvalidProcessGroupException)
		    {
		    	msg = getXFormattedString("PROC0006E", new Object[] {p.getProcessGroupId()}); //$NON-NLS-1$
		        poe = new InvalidProcessGroupException( msg );
		    }
		    else if ( ex instanceof InvalidFileException )
		    {
		    	msg = getXString("PROC0007E"); //$NON-NLS-1$
		    	poe = new InvalidFileException( msg );
		    }
		    else if ( ex instanceof OutOfFileHandlesException )
		    {
		    	msg = getXString("PROC0008E"); //$NON-NLS-1$
		    	poe = new OutOfFileHandlesException( msg );
		    }
		    else if ( ex instanceof OutOfMemoryException )
		    {
		    	msg = getXString("PROC0009E"); //$NON-NLS-1$
		    	poe = new OutOfMemoryException( msg );
		    }
		    throw poe;
		}

		// Registration must follow the handle assignment: the table key comes from proc.id(),
		// which yields "0" for a zero handle.
		addToProcessTable( proc );
		if (tc.isEntryEnabled()) 
		{ Tr.exit(tc, "create() : Done with process create.");} //$NON-NLS-1$ 
		return proc;
	}

	/**
	 * Binds to an already running process.
	 *
	 * @param pid - the ID of the running process to bind to
	 * @return a Process Object
	 * @throws ProcessOpException
	 */
	public Process bindTo(String pid)
		throws ProcessOpException
	{
		if (tc.isEntryEnabled()) 
		{ Tr.entry(tc, "recreate() : Rebinding to a running process.");} //$NON-NLS-1$ 
		Win32ProcessImpl proc = null;
		if ( pid != null )
		{
			// Trimming makes " 1234 " bind as "1234", both for the numeric check and for the table
			// lookup.
			pid = pid.trim();
			if ( !pid.equals("") ) //$NON-NLS-1$
			{
				boolean validPid = false;
				try
				{
					// The parsed value is discarded; the call only checks that the text is a
					// decimal long. For example, "12a" fails and leads to PROC0017E, while "-5"
					// passes.
					Long.parseLong( pid );
					validPid = true;
				}
				catch( NumberFormatException nfe )
				{
				    validPid = false;
				}
				if ( validPid )
				{
					// The table is shared by all instances, so repeated binds to a registered PID
					// return that same object and never open a second native handle.
					Object temp = getProcessFromTable(pid);
					if ( temp != null )
					    proc = (Win32ProcessImpl)temp;
					else
					{
					    proc = new Win32ProcessImpl();
					    try
					    {
						    // If recreate throws, the unregistered object is simply dropped; only
						    // exited-process and access-denied failures get bundle messages, and
						    // any other exception type keeps its original text.
						    proc.nativeHandle = Win32ProcessGlue.recreate( pid );
					    }
					    catch(Exception ex)
					    {
					        ProcessOpException poe = new ProcessOpException( ex.toString() );
					        String           msg = null;
					        if ( ex instanceof ProcessHasExitedException )
					        {
					            msg = getXFormattedString("PROC0010E", new Object[] {pid}); //$NON-NLS-1$
					           	poe = new ProcessHasExitedException( msg );
					        }
					        else if ( ex instanceof AccessDeniedException )
					        {
					            msg = getXFormattedString("PROC0018E", new Object[] {pid}); //$NON-NLS-1$
								poe = new AccessDeniedException( msg );
					        }
					        throw poe;
					    }
					    // The entry is keyed by the string id() returns for the new handle, not by
					    // the pid text passed in.
					    addToProcessTable( proc );
					}
					if (tc.isEntryEnabled()) 
					{ Tr.exit(tc, "recreate() : Done with rebind.");} //$NON-NLS-1$ 
					return proc;
				}
				else
				{
				    String msg = getXFormattedString("PROC0017E", new Object[] {pid}); //$NON-NLS-1$
				    throw new ProcessOpException(msg);
				}
			}
			else
			{
			    throw new ProcessOpException(
					"PID cannot be an empty string.  Cannot bind."); //$NON-NLS-1$
			}

		}
		else
		{
		    throw new ProcessOpException(
				"A 'null' string was passed in as the identifier for the process to bind to.  Cannot bind."); //$NON-NLS-1$
		}
	}

	/**
	* Creates a process object for the current process.
	*
	* @return a Process object.
	* @throws ProcessOpException 
	 */
	public Process createSelf()
			throws ProcessOpException
	{
		if (tc.isEntryEnabled()) 
		{ Tr.entry(tc, "createSelf() : Calling for a process create of myself.");} //$NON-NLS-1$ 
		// createSelf does not register this object, so a later bindTo with the current process's
		// PID creates a separate object.
		Win32ProcessImpl proc = new Win32ProcessImpl();
		proc.nativeHandle = Win32ProcessGlue.createSelf();

		if (tc.isEntryEnabled()) 
		{ Tr.exit(tc, "createSelf() : Done with process create of myself.");} //$NON-NLS-1$
		return proc;
	}

	/**
	* Method to Kill a process 
	*
	* @param procInfo A StopParams containing data on how to stop a process
	* @throws ProcessOpException thrown is the process is still active
	*/
	public void terminate(StopParams procInfo)
			throws ProcessOpException
	{
		if (tc.isEntryEnabled()) { Tr.entry(tc, "terminate() : Calling for a process termination.");} //$NON-NLS-1$ 
		// Without a StopParams that carries a process ID, nothing is bound, and PROC0012E is
		// thrown.
		if ( procInfo != null && procInfo.getProcessID() != null )
		{
		    try
		    {
				// Goes through ProcessFactory.bindTo instead of this object's bindTo, and casts
				// the result, so the factory must return a Win32ProcessImpl.
				Win32ProcessImpl tempProc = (Win32ProcessImpl)ProcessFactory.bindTo(procInfo.getProcessID());
				// Stop mode 0 goes through stop() and its error mapping; any other mode calls kill
				// on the bound handle directly.
				if ( procInfo.getStopMode() == 0 )
				    tempProc.stop();
				else
				    Win32ProcessGlue.kill( tempProc.nativeHandle);

				try
				{
				    // Gives the process 20 seconds to exit. Only ProcessStillActiveException is
				    // turned into PROC0014E; any other ProcessOpException from the wait is
				    // swallowed, and terminate then returns normally.
				    tempProc.waitForTermination( 20 );
				}
				catch (ProcessOpException poe)
				{
				    if ( poe instanceof ProcessStillActiveException )
				    {
				        String msg = getXFormattedString("PROC0014E", new Object[] {procInfo.getProcessID()}); //$NON-NLS-1$
				        throw new ProcessStillActiveException( msg );
				    }
				}

		    }
		    catch (Exception e)
		    {
		        // ProcessStillActiveException is rethrown unchanged so that the PROC0014E message
		        // built above survives; exited and access-denied failures are rebuilt with their
		        // own keys, and anything else is wrapped in PROC0013E with the exception text.
		        if (e instanceof ProcessHasExitedException)
		        {
		            String msg = getXFormattedString("PROC0010E", new Object[] {procInfo.getProcessID()}); //$NON-NLS-1$
		            throw new ProcessHasExitedException( msg );
		        }
		        else if (e instanceof AccessDeniedException)
		        {
		        	String msg = getXFormattedString("PROC0011E", new Object[] {procInfo.getProcessID()}); //$NON-NLS-1$
		            throw new AccessDeniedException( msg );
		        }
		        else if (e instanceof ProcessStillActiveException)
		        {
		            throw (ProcessStillActiveException)e;
		        }
		        else
		        {
		        	String msg = getXFormattedString("PROC0013E", new Object[] {e.toString()}); //$NON-NLS-1$
		        	throw new ProcessOpException( msg );
		        }
		    }
			if (tc.isEntryEnabled()) { Tr.exit(tc, "Terminate()");} //$NON-NLS-1$
		}
		else
		{
			String msg = getXString("PROC0012E"); //$NON-NLS-1$
			throw new ProcessOpException(msg);
		}
	}

	/**
	 * @see zero.management.nativ.process.Process#getCurrentProcessUser()
	 */
	public String getCurrentProcessUser()
			throws NotSupportedException,
				   ProcessOpException
	{
		throw new NotSupportedException( "Not implemented for Windows" ); //$NON-NLS-1$
	}

	/**
	 * @see zero.management.nativ.process.Process#setCurrentProcessUser(String)
	 */
	public void setCurrentProcessUser(String userName)
		throws NotSupportedException,
			   AccessDeniedException,
			   InvalidUsernameException,
			   ProcessOpException,
			   NullPointerException
	{
		throw new NotSupportedException( "Not implemented for Windows, as Windows does not have the capability to do this." ); //$NON-NLS-1$
	}

	/**
	 * @return N/A
	 * @throws NotSupportedException
	 * @throws ProcessOpException
	 */
	public String getCurrentProcessGroup()
			throws NotSupportedException,
				   ProcessOpException
	{
		throw new NotSupportedException( "Not implemented for Windows" ); //$NON-NLS-1$
	}

	/**
	 * @param groupName
	 * @throws NotSupportedException
	 * @throws AccessDeniedException
	 * @throws InvalidGroupException
	 * @throws ProcessOpException
	 * @throws NullPointerException
	 */
	public void setCurrentProcessGroup(String groupName)
		throws NotSupportedException,
			   AccessDeniedException,
			   InvalidGroupException,
			   ProcessOpException,
			   NullPointerException
	{
		throw new NotSupportedException( "Not implemented for Windows, as Windows does not have the capability to do this." ); //$NON-NLS-1$
	}
	
	/**
	 * @return always true
	 */
	public boolean isPOSIXThreading()
	{
	    // Returned unconditionally; nothing is queried from the OS.
	    return true;
	}

	/**
	 * @return The Process ID.
	 */
	public String id() throws ProcessOpException
	{
		if (tc.isEntryEnabled()) { Tr.entry(tc, "id() : Obtaining process ID.");} //$NON-NLS-1$
		if ( !this.released )
		{
		    String pid;
		    try
		    {
		        this.checkNativeHandle();
		        pid = Win32ProcessGlue.id(this.nativeHandle);
		    }
		    catch ( ProcessOpException pe )
		    {
		        // A zero handle, or any ProcessOpException from the glue, is reported to FFDC and
		        // turned into the string "0" rather than an exception, so table operations keyed
		        // by id() see "0" in that case.
		        FFDCFilter.processException( pe, "zero.management.nativ.process.Win32ProcessImpl.id", "199", this ); //$NON-NLS-1$ //$NON-NLS-2$
				if (tc.isDebugEnabled())
				{ Tr.debug( tc, "Bad nativeHandle, returning PID: 0:");} //$NON-NLS-1$
		        return "0"; //$NON-NLS-1$
		    }
			if (tc.isEntryEnabled()) { Tr.exit(tc, "id() : Obtained process ID: " +pid );} //$NON-NLS-1$
		    return pid;
		}
		throw new ProcessOpException(
			"Process Object already released.  No further calls allowed." ); //$NON-NLS-1$
	}

	/**
	 * Waits until the process this object is bound to
	 * terminates, then removes it from the tracking table.
	 * 
	 * @throws ProcessOpException
	 */
	public void waitForTermination()
		throws ProcessOpException
	{
		if (tc.isEntryEnabled()) { Tr.entry(tc, "waitForTermination() : Requesting to wait for process termination" );} //$NON-NLS-1$
		if ( !this.released )
		{
		    this.checkNativeHandle();
		    // Blocks until the glue call returns. Only then is the entry removed, so if the glue
		    // throws, the object stays in the table.
		    Win32ProcessGlue.waitForTermination( this.nativeHandle );
		    removeProcessFromTable( this );
			if (tc.isEntryEnabled()) { Tr.exit(tc, "waitForTermination() : Done with waiting for process termination" );} //$NON-NLS-1$
			return;
		}
		else
		{
			throw new ProcessOpException(
				   		"Process Object already released.  No further calls allowed." ); //$NON-NLS-1$
		}
	}


	/**
	 * Waits up to the given number of seconds for the process
	 * this object is bound to to terminate, then removes it
	 * from the tracking table.
	 * 
	 */
	public void waitForTermination(int timeoutSeconds)
		throws ProcessOpException
	{
		if (tc.isEntryEnabled()) 
			{ Tr.entry(tc, "waitForTermination() : Requesting to wait for process termination over a set time." );} //$NON-NLS-1$
		if ( !this.released )
		{
		    this.checkNativeHandle();
			// If the glue throws, for example ProcessStillActiveException, which terminate relies
			// on, the table removal below is skipped and the entry remains.
			Win32ProcessGlue.waitForTerminationWithTimeout( this.nativeHandle,
                                                            timeoutSeconds );
			removeProcessFromTable( this );
			if (tc.isEntryEnabled()) 
				{ Tr.exit(tc, "waitForTermination() : Done with waiting for process termination" );} //$NON-NLS-1$
			return;
		}
		else
		{
			throw new ProcessOpException(
				"Process Object already released.  No further calls allowed." ); //$NON-NLS-1$
		}
	}

	/**
	 * @return The Exit Code.
	 * The return code of the subprocess.
	 */
	public int getExitCode()
			throws ProcessOpException
	{
		if (tc.isEntryEnabled()) { Tr.entry(tc, "getExitCode() : Getting process exitCode (Return code)" );} //$NON-NLS-1$
		if ( !this.released )
		{
		    this.checkNativeHandle();
		    // Returns whatever code the glue reports; unlike the wait methods, this leaves the
		    // table entry in place.
		    int ec  = Win32ProcessGlue.getExitCode( this.nativeHandle );
			if (tc.isEntryEnabled()) { Tr.exit(tc, "getExitCode() : Got return code: " + ec );} //$NON-NLS-1$
		    return ec;
		}
		throw new ProcessOpException(
			 "Process Object already released.  No further calls allowed." ); //$NON-NLS-1$

	}

	/**
	 * @return true if the process exists.
	 * Checks for the existence of a process.
	 * @throws ProcessOpException 
	 */
	public boolean isAlive() throws ProcessOpException
	{
		if (tc.isEntryEnabled()) { Tr.entry(tc, "ping() : Checking to see if a process exists." );} //$NON-NLS-1$
		if ( !this.released )
		{
		    this.checkNativeHandle();
			// The glue returns an int: zero means the process no longer exists and drops it from
			// the table, and any nonzero value is reported as alive.
			int isAlive = Win32ProcessGlue.ping( this.nativeHandle );
			if (tc.isEntryEnabled()) { Tr.exit(tc, "ping() : Done with existance check" );};
			if ( isAlive==0 )
			{
			    removeProcessFromTable( this );
			}
			return ( isAlive==0 ) ? false : true;
		}
		else
		{
			throw new ProcessOpException(
				"Process Object already released.  No further calls allowed." ); //$NON-NLS-1$
		}
	}

	/**
	 * This will stop the running process.
	 * @throws ProcessOpException 
	 */
	public void stop() throws ProcessOpException
	{
		if (tc.isEntryEnabled()) { Tr.entry(tc, "stop() : Requesting to kill a running process." );} //$NON-NLS-1$
		if ( !this.released )
		{
		    this.checkNativeHandle();
		    try
		    {
		        Win32ProcessGlue.stop( this.nativeHandle );
		    }
		    catch (Exception e)
		    {
		        // this.id() is safe to call for the message because checkNativeHandle has already
		        // passed; other ProcessOpExceptions are rethrown unchanged, and exceptions of
		        // other types are wrapped in PROC0013E.
		        if (e instanceof ProcessHasExitedException)
		        {
		            String msg = getXFormattedString("PROC0010E", new Object[] {this.id()}); //$NON-NLS-1$
		            throw new ProcessHasExitedException( msg );
		        }
		        else if (e instanceof AccessDeniedException)
		        {
		        	String msg = getXFormattedString("PROC0011E", new Object[] {this.id()}); //$NON-NLS-1$
		            throw new AccessDeniedException( msg );
		        }
		        else if (e instanceof ProcessOpException)
		        {
		            throw (ProcessOpException)e;
		        }
		        else
		        {
		        	String msg = getXFormattedString("PROC0013E", new Object[] {e.toString()}); //$NON-NLS-1$
		        	throw new ProcessOpException( msg );
		        }
		    }
			if (tc.isEntryEnabled()) { Tr.exit(tc, "stop() : Done STOP_PROCESS operation." );} //$NON-NLS-1$
			return;
		}
		else
		{
			throw new ProcessOpException(
				   	"Process Object already released.  No further calls allowed." ); //$NON-NLS-1$
		}
	}

	/**
	 * Releases this process object by removing it
	 * from the tracking table.
	 * @throws ProcessOpException
	 */
	public void release() throws ProcessOpException
	{
		if (tc.isEntryEnabled()) { Tr.entry(tc, "release() : Doing finalization on process object." );}
		if ( !this.released )
		{
		    try
		    {
		        // With a zero handle, checkNativeHandle throws before the table is touched; that
		        // failure is only reported to FFDC and release still completes.
		        this.checkNativeHandle();
		    	removeProcessFromTable( this );
		    }
		    catch ( ProcessOpException pe )
		    {
		        // Dont have to actually do anything in here.
		        FFDCFilter.processException( pe, "zero.management.nativ.process.Win32ProcessImpl.done", "304", this );  //$NON-NLS-1$//$NON-NLS-2$
		    }
		    // Must come after removeProcessFromTable, which ignores released objects. From here
		    // on, a second release or any other guarded call throws. The native handle itself is
		    // freed only in finalize.
		    this.released = true;
			if (tc.isEntryEnabled()) { Tr.exit(tc, "release() : Done with finalization on process object." );} //$NON-NLS-1$
			return;
		}
		else
		{
			throw new ProcessOpException(
				"Process Object already released.  No further calls allowed." ); //$NON-NLS-1$
		}
	}

	/**
	 * Forces the JVM to do a Java dump through com.ibm.jvm.Dump.
	 * On non-IBM JVMs an error is logged instead.
	 * @throws ProcessOpException 
	 */
	public void generateJVMDump() throws ProcessOpException
	{
		if (tc.isEntryEnabled()) 
		{ Tr.entry(tc, "generateJVMDump() : Attempting to cause JVM Thread Dump." );} //$NON-NLS-1$

		if ( !this.released )
		{
			// A vendor not starting with "ibm" only gets PROC0030E logged; no dump is attempted
			// and nothing is thrown.
			String vmVendor = System.getProperty("java.vendor"); //$NON-NLS-1$
			vmVendor = vmVendor.toLowerCase();
			if ( vmVendor != null && !vmVendor.startsWith("ibm") ) //$NON-NLS-1$
			{
				String msg = getXFormattedString("PROC0030E", new Object[] {System.getProperty("java.version") , System.getProperty("java.vendor")}); //$NON-NLS-1$ //$NON-NLS-2$
				Tr.error(tc, msg);
			}
			else
			{
				Class<?> dumpClass = null;
				try
				{
					// The class is loaded by name, so this code has no compile-time dependency on
					// com.ibm.jvm.Dump and runs where the class is absent.
					dumpClass = Class.forName( "com.ibm.jvm.Dump" ); //$NON-NLS-1$
					if ( dumpClass != null )
					{
						Method dumpMethod = null;
						try
						{
							// Looks up the public no-argument JavaDump method and invokes it with
							// a null receiver, as a static call.
							dumpMethod = dumpClass.getMethod( "JavaDump", (Class[])null ); //$NON-NLS-1$
							if ( dumpMethod != null )
							{
								try
								{
									dumpMethod.invoke( null, (Object[])null );
								}
								catch ( IllegalAccessException iae )
								{
									// Each reflection failure is logged under its own message key
									// and never thrown, so generateJVMDump returns normally even
									// when no dump is produced.
									String msg = getXFormattedString("PROC0027E", new Object[] {"com.ibm.jvm.Dump", System.getProperty("java.version") , System.getProperty("java.vendor"), "JavaDump()"}); //$NON-NLS-1$ //$NON-NLS-2$
									Tr.error(tc, msg);
								}
								catch ( IllegalArgumentException iarge )
								{
									String msg = getXFormattedString("PROC0028E", new Object[] {"com.ibm.jvm.Dump", System.getProperty("java.version") , System.getProperty("java.vendor"), "JavaDump()"}); //$NON-NLS-1$ //$NON-NLS-2$
									Tr.error(tc, msg);
								}
								catch (	InvocationTargetException ite )
								{
									String msg = getXFormattedString("PROC0029E", new Object[] {"com.ibm.jvm.Dump", System.getProperty("java.version") , System.getProperty("java.vendor"), "JavaDump()"}); //$NON-NLS-1$ //$NON-NLS-2$
									Tr.error(tc, msg);
								}
								catch ( NullPointerException npe )
								{
									String msg = getXFormattedString("PROC0024E", new Object[] {"com.ibm.jvm.Dump", System.getProperty("java.version") , System.getProperty("java.vendor"), "JavaDump()"}); //$NON-NLS-1$ //$NON-NLS-2$
									Tr.error(tc, msg);
								}
								catch (ExceptionInInitializerError eiie)
								{
									String msg = getXFormattedString("PROC0026E", new Object[] { "JavaDump()", System.getProperty("java.version") , System.getProperty("java.vendor") }); //$NON-NLS-1$ //$NON-NLS-2$
									Tr.error(tc, msg);
								}
							}
							else
							{
								String msg = getXFormattedString("PROC0023E", new Object[] {"com.ibm.jvm.Dump", System.getProperty("java.version") , System.getProperty("java.vendor"), "JavaDump()"}); //$NON-NLS-1$ //$NON-NLS-2$
								Tr.error(tc, msg);
							}
						}
						catch ( NoSuchMethodException nsme )
						{
							String msg = getXFormattedString("PROC0023E", new Object[] {"com.ibm.jvm.Dump", System.getProperty("java.version") , System.getProperty("java.vendor"), "JavaDump()"}); //$NON-NLS-1$ //$NON-NLS-2$
							Tr.error(tc, msg);
						}
						catch ( NullPointerException npe )
						{
							String msg = getXFormattedString("PROC0024E", new Object[] {"com.ibm.jvm.Dump", System.getProperty("java.version") , System.getProperty("java.vendor"), "JavaDump()"}); //$NON-NLS-1$ //$NON-NLS-2$
							Tr.error(tc, msg);
						}

						catch ( SecurityException se )
						{
							String msg = getXFormattedString("PROC0025E", new Object[] {"com.ibm.jvm.Dump", System.getProperty("java.version") , System.getProperty("java.vendor"), "JavaDump()"}); //$NON-NLS-1$ //$NON-NLS-2$
							Tr.error(tc, msg);
						}
					}
					else
					{
						String msg = getXFormattedString("PROC0019E", new Object[] {"com.ibm.jvm.Dump", System.getProperty("java.version") , System.getProperty("java.vendor")}); //$NON-NLS-1$ //$NON-NLS-2$
						Tr.error(tc, msg);
					}
				}
				catch (ExceptionInInitializerError eie)
				{
					String msg = getXFormattedString("PROC0020E", new Object[] {"com.ibm.jvm.Dump", System.getProperty("java.version") , System.getProperty("java.vendor")}); //$NON-NLS-1$ //$NON-NLS-2$
					Tr.error(tc, msg);
				}
				catch (LinkageError le)
				{
					String msg = getXFormattedString("PROC0021E", new Object[] {"com.ibm.jvm.Dump", System.getProperty("java.version") , System.getProperty("java.vendor")}); //$NON-NLS-1$ //$NON-NLS-2$
					Tr.error(tc, msg);
				}
				catch (ClassNotFoundException cnfe)
				{
					String msg = getXFormattedString("PROC0019E", new Object[] {"com.ibm.jvm.Dump", System.getProperty("java.version") , System.getProperty("java.vendor")}); //$NON-NLS-1$ //$NON-NLS-2$
					Tr.error(tc, msg);
				}
			}
			if (tc.isEntryEnabled()) 
			{ Tr.entry(tc, "generateJVMDump() : Done attempting to cause JVM Thread Dump." );} //$NON-NLS-1$
			return;
		}
		else
		{
			throw new ProcessOpException(
				"Process Object already released.  No further calls allowed." ); //$NON-NLS-1$
		}
	}

	/**
	 * Checks that this object holds a native handle.
	 * (No OS level checking)
	 * @throws ProcessOpException 
	 */
	protected void checkNativeHandle() throws ProcessOpException
	{
		if (tc.isEntryEnabled()) 
		{ Tr.entry(tc, "checkNativeHandle() : Checking validity of nativeHandle." );} //$NON-NLS-1$

		// Only the stored value is tested; a nonzero handle for a process that has since exited
		// still passes.
		if ( nativeHandle == 0 )
		{
		throw new ProcessOpException(
			"Invalid process object.  nativeHandle (pointer) is 'null'" ); //$NON-NLS-1$
		}
		if (tc.isEntryEnabled()) 
		{ Tr.entry(tc, "checkNativeHandle() : Done checking validity of nativeHandle.  Appears valid." );} //$NON-NLS-1$
		return;
	}

	protected void finalize() throws Throwable
	{
		// release runs first because it needs a valid handle: removeProcessFromTable calls id(),
		// which depends on it. Freeing the handle first would leave the table entry behind.
		if( !this.released && (this.nativeHandle != 0))
		{
			this.release();
		}
		if (this.nativeHandle != 0)
		{
			Win32ProcessGlue.done(this.nativeHandle);
			// Reset so that a later release or finalize never hands the freed handle to the glue
			// again.
			this.nativeHandle = 0;
		}
		super.finalize();
	}

	static String getCmdlineString(CreationParams p)
	{
		// Starts with room for 4096 characters and grows beyond that if needed.
		StringBuilder cmdline = new StringBuilder(4096);

		if (tc.isEntryEnabled()) 
		{ Tr.entry(tc, "getCmdLineString() : Commandline conversion." );} //$NON-NLS-1$
		// The executable comes first, then each non-null argument after a single space, with null
		// arguments skipped. For example, executable "\"C:\Program Files\app.exe\"" with args
		// {"-v", null, "a b"} yields "C:\Program Files\app.exe" -v "a b", since trimQuotes removes
		// the caller's quotes and processArg adds them back only where a space needs them.
		cmdline.append(processArg(trimQuotes(p.getExecutable())));
		String[] args = p.getCommandLineArgs();
		if (args!=null)
		{
			for(int i=0; i<args.length;i++)
			{
				if (args[i]!= null)
				{
					cmdline.append(" "); //$NON-NLS-1$
					cmdline.append(processArg(trimQuotes(args[i])));
				}
			}
		}
		if (tc.isDebugEnabled()) { Tr.debug(tc, "Commandline called was: " + cmdline.toString() );} //$NON-NLS-1$
		if (tc.isEntryEnabled()) 
		{ Tr.exit(tc, "getCmdLineString() : Done with commandline conversion." );} //$NON-NLS-1$
		return(cmdline.toString());
	}


	private static String trimQuotes(String arg)
	{
		int argLen = arg.length();
		if (tc.isEntryEnabled()) 
		{ Tr.entry(tc, "trimQuotes() : Stripping begin and end quotes off of initial arg if necessary" );} //$NON-NLS-1$
		// Removes one pair of enclosing quotes and recurses, so ""x"" ends as x. Quotes that do
		// not enclose the whole string, as in "a"b, are left for processArg to escape.
		if (argLen > 0 &&
			arg.charAt(0) == '"' &&
			arg.charAt(argLen - 1) == '"')
		{
			arg = arg.substring(1, argLen - 1);
			arg = trimQuotes(arg);
		}
		if (tc.isEntryEnabled()) 
		{ Tr.exit(tc, "trimQuotes() : Done processing" );} //$NON-NLS-1$
		return(arg);
	}


	private static String processArg(String arg)
	{
		StringBuilder argBuf = new StringBuilder();
		boolean quoteAll = false;
		int argLen = arg.length();
		int nEndBackslashes = 0;
		
		if (tc.isEntryEnabled()) 
		{ Tr.entry(tc, "processArg() : Escaping and examining args." );} //$NON-NLS-1$

		// Only a space character triggers the enclosing quotes.
		if (arg.indexOf(" ") != -1) //$NON-NLS-1$
		{
			quoteAll = true;
			argBuf.append('"');
		}

		// Escapes one argument for a Windows command line. Every double quote gets a backslash in
		// front, and backslashes directly before a quote are doubled so that they do not swallow
		// the quote's escape. For example, say "hi" becomes "say \"hi\"", and it is wrapped in
		// quotes because it holds a space.
		for (int j = 0; j < argLen; j++)
		{
			char c = arg.charAt(j);

			if (c == '\\')
			{
				nEndBackslashes++;
			}
			else
			{
				if (c == '"')
				{
					// The run of backslashes already appended is written again, doubling it, and
					// one more backslash escapes the quote. For example, a\"b becomes a\\\"b.
					while (nEndBackslashes-- > 0)
					{
						argBuf.append('\\');
					}
					argBuf.append('\\');
				}
				// Any character other than a backslash resets the count, so only a run directly
				// before a quote or at the end is doubled. For example, C:\dir\x keeps its single
				// backslashes.
				nEndBackslashes = 0;
			}
			argBuf.append(c);
		}

		// nEndBackslashes counts only the final run of backslashes, because any other character
		// resets it. That run is doubled here so a closing quote added below is not escaped: C:\my
		// dir\ becomes "C:\my dir\\". The doubling happens only when a quote is added.
		while (quoteAll && nEndBackslashes-- > 0)
		{
			argBuf.append('\\');
		}

		if (quoteAll)
		{
			argBuf.append('"');
		}

		if (tc.isEntryEnabled()) 
		{ Tr.exit(tc, "processArg() : Done escaping and examining args." );} // $NON-NLS-1$
		return(argBuf.toString());
	}

	/**
	 * 
	 * @param key - Message Key
	 * @return String of the message
	 */
	protected static String getXString( String key )
	{
		String ret = null;
		try
		{
			// A missing bundle or missing key yields the key itself, so callers get text such as
			// "PROC0007E" instead of an exception.
			if ( resourceBundle == null )
				resourceBundle = ResourceBundle.getBundle( resourceBundlePackage );
			if ( resourceBundle != null )
				ret = resourceBundle.getString( key );
			else
				ret = key;
		}
		catch (MissingResourceException mre)
		{
			ret = key;
		}
		return ret;
	}

	/**
	 * 
	 * @param key - Message Key
	 * @param objArray - values that get put into the resource message
	 * @return - formatted string.
	 */
	protected static String getXFormattedString( String key, Object[] objArray )
	{
		String ret = null;
		try
		{
			if ( resourceBundle == null )
				resourceBundle = ResourceBundle.getBundle( resourceBundlePackage );
			if ( resourceBundle != null )
			{
				ret = resourceBundle.getString( key );
				// MessageFormat replaces {0}, {1} and so on in the bundle text with the objArray
				// entries in order.
				ret = MessageFormat.format( ret, objArray );
			}
			else
			{
				ret = key;
			}
		}
		catch (MissingResourceException mre)
		{
			ret = key;
		}
		return ret;
	} 

	protected void addToProcessTable( Win32ProcessImpl proc)
		throws ProcessOpException
	{
		if (tc.isEntryEnabled()) 
		{ Tr.entry(tc, "addToProcessTable() : Adding processto tracking table." );} //$NON-NLS-1$
		// A null object is ignored, and nothing is registered.
		if (proc != null)
		{
			// Every table access locks procTable, so procTable must already exist; it is created
			// when the class is initialized.
			synchronized (procTable)
			{
				// The key is recomputed with proc.id() on each access. An existing entry for the
				// same PID is replaced and its inTable flag cleared, so when that older object
				// later waits or is released, removeProcessFromTable skips it and cannot evict the
				// newer entry.
				if ( !procTable.containsKey( proc.id() ) )
				{
					procTable.put( proc.id(), proc );
					proc.inTable = true;
				}
				else
				{
					Win32ProcessImpl oldProc = procTable.remove( proc.id() );
					if ( oldProc != null )
					{
						oldProc.inTable = false;
					}
					procTable.put( proc.id(), proc );
					proc.inTable = true;
				}
			}
		}
		if (tc.isEntryEnabled()) 
		{ Tr.exit(tc, "addToProcessTable() : Done adding process to tracking table." );} //$NON-NLS-1$

	}

	protected Win32ProcessImpl getProcessFromTable( String pid)
		throws ProcessOpException
	{
		Win32ProcessImpl proc = null;
		if (tc.isEntryEnabled()) 
		{ Tr.entry(tc, "getProcessFromTable() : Retrieving process object for pid: " + pid );} //$NON-NLS-1$
		synchronized (procTable)
		{
			// A null PID yields null without a lookup; the lock keeps reads consistent with
			// concurrent add and remove calls.
			if ( pid != null )
			{
				proc = procTable.get(pid);
			}
		}
		if (tc.isEntryEnabled()) 
		{ Tr.exit(tc, "getProcessFromTable() : Retrieved process for pid: " + pid );} //$NON-NLS-1$
		return proc;
	}

	protected Win32ProcessImpl removeProcessFromTable( Win32ProcessImpl proc )
		throws ProcessOpException
	{
		Win32ProcessImpl tableProc = null;
		if (tc.isEntryEnabled()) 
		{ Tr.entry(tc, "removeProcessFromTable() : Removing process object from table" );} //$NON-NLS-1$
		synchronized (procTable)
		    {
		String pid = null;
		// Acts only for an unreleased object still marked as the table entry; because
		// addToProcessTable clears the flag on replaced objects, the entry removed under this PID
		// is this object. Returns the removed object, or null when nothing was removed.
		if ( proc != null && !proc.released && proc.inTable)
		{
				pid = proc.id();
		    if ( procTable.containsKey( pid ) )
		    {
			tableProc = procTable.remove( pid );
			if ( tableProc != null )
			{
			    tableProc.inTable = false;
			}
			if (tc.isDebugEnabled()) { Tr.debug(tc, "removeProcessFromTable() : Removed process object for pid: [" + pid + "]" );} //$NON-NLS-1$ //$NON-NLS-2$
		    }
		    else
			{
				if (tc.isDebugEnabled()) { Tr.debug(tc, "removeProcessFromTable() : Not removing process object for pid: [" + pid + "].  No such object mapping"); } //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		}
		if (tc.isEntryEnabled()) 
		{ Tr.exit(tc, "removeProcessFromTable()" );} //$NON-NLS-1$
		return tableProc;
	}
}
