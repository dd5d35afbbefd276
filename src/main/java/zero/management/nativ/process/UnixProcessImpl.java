package zero.management.nativ.process;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import zero.management.nativ.process.exception.AccessDeniedException;
import zero.management.nativ.process.exception.CreateProcessTimeoutException;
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

/**
 *  This class implements all the functionality that is contained within the Process interface.
 *  This class relies on UnixProcessGlue to do most of the work that it is responsible for supplying.
 *  It provides much of the interface between the user and the native process commands.
 */
public class UnixProcessImpl implements Process, ProcessObjectFactory {
  
  /** Trace variable for logging **/
  private static TraceComponent tc =
    Tr.register(UnixProcessImpl.class,
                null,
                null);
  /** Null device property of the operating system **/
  private static final String DEV_NULL = "/dev/null"; 
  /** Native pointer to the process table entry of this process (running) **/
  protected long nativeHandle = 0;
  /**
   *  Determines whether this process object should be allowed to perform any operation or throw
   * an exception indicating that no operation may be performed on it.
   */
  protected boolean released = false;
  /** For process message use */
  private static final String resourceBundlePackage = "zero.management.nativ.process.processmessages";
  /** For process message use */
  private static ResourceBundle resourceBundle = null;
  /** Table of live process objects */
  protected static Hashtable<String,UnixProcessImpl> procTable = new Hashtable<String, UnixProcessImpl>();

  /** Check for whether this process instance is presently in the live process table. */
  protected boolean inTable = false;
  
  /**
   * Creates an unbound process object. The shared live process table is created when the class
   * is initialized.
   */
  public UnixProcessImpl() {
  }

  /**
   * @see Process#create(CreationParams)
   */
  public Process create(CreationParams creationParams) throws ProcessOpException {
    if (tc.isEntryEnabled()) Tr.entry(tc, "create() : Calling for a process create.");
    String msg;
    if ( creationParams == null ) {
      throw new ProcessOpException("A 'null' value was passed in for creation parameters.  Cannot execute.");
    }
    if ( creationParams.getExecutable() == null) {
      throw new InvalidExecutableException("A 'null' string was passed in as executable.  Cannot execute.");
    }
    UnixProcessImpl proc = new UnixProcessImpl();
    if (tc.isDebugEnabled()) Tr.debug(tc, "Creation params are: " + creationParams.toString());
    String[] stdFileNames = creationParams.getStdFileNames();

    // VALIDATE CONTENTS OF STD FILE NAMES and PARENT STREAM INHERIT ARE CORRECT
    if ( creationParams.getInheritParentStreams() || !creationParams.getDetachProcess() ) {
      // Leave the specified stdFileNames array of strings alone.  No reassignment.
    }
    else {
      // Null defaults are filled only when the process is detached and does not inherit the parent
      // streams. In every other case the caller's array, including null entries, goes to the glue
      // unchanged.
      if ( stdFileNames == null ) {
        // Order is stdin, stdout, stderr. The InvalidFileException branch below reads indices 0 to
        // 2 in the same order.
        stdFileNames = new String[3]; // Allocate an array of 3.  1 for stdin, 1 for stdout, 1 for stderr
        for(int i = 0; i < stdFileNames.length; i++) {
          stdFileNames[i] = "/dev/null";
        }
      }
      else {
        // Given entries are kept, and only the null ones become the null device.
        for(int i = 0; i < stdFileNames.length; i++) {
          if ( stdFileNames[i] == null ) {
            stdFileNames[i] = "/dev/null";
          }
        }
      }
    }
    
    // Make a call to UnixProcessGlue which will relay that call into the JNI glue
    try {
      proc.nativeHandle = UnixProcessGlue.create(
              creationParams.getExecutable(),
              creationParams.getCommandLineArgs(),
              EnvUtilImpl.static_expandEnvironment(creationParams.getEnvironment()),
              creationParams.getWorkingDirectory(),
              creationParams.getProcessPriority(),
              stdFileNames,
              creationParams.getUmask(),
              creationParams.getGroupId(),
              creationParams.getUserId(),
              creationParams.getProcessGroupId(),
              creationParams.getProcessName(),
              creationParams.getInheritParentStreams(),
              creationParams.getDetachProcess()
              );
    } catch(Exception ex) {
      // This is the fallback for failures with no mapping below. Each mapped case replaces it with
      // a bundle message of the same family.
      ProcessOpException poe = new ProcessOpException(ex.toString());
      if ( ex instanceof InvalidUsernameException ) {
        msg = getXFormattedString("PROC0001E", new Object[] {creationParams.getUserId()});
        poe = new InvalidUsernameException(msg);
      }
      else if ( ex instanceof InvalidGroupException ) {
        msg = getXFormattedString("PROC0002E", new Object[] {creationParams.getGroupId()});
        poe = new InvalidGroupException(msg);
      }
      else if ( ex instanceof InvalidDirectoryException ) {
        msg = getXFormattedString("PROC0003E", new Object[] {creationParams.getWorkingDirectory()});
        poe = new InvalidDirectoryException(msg);
      }
      else if ( ex instanceof InvalidExecutableException ) {
        msg = getXFormattedString("PROC0004E", new Object[] {creationParams.getExecutable()});
        poe = new InvalidExecutableException(msg);
      }
      else if ( ex instanceof InvalidPriorityException ) {
        msg = getXFormattedString("PROC0005E", new Object[] {creationParams.getProcessPriority()});
        poe = new InvalidPriorityException(msg);
      }
      else if ( ex instanceof InvalidProcessGroupException ) {
        msg = getXFormattedString("PROC0006E", new Object[] {creationParams.getProcessGroupId()});
        poe = new InvalidProcessGroupException(msg);
      }
      else if ( ex instanceof InvalidFileException ) {
        // Message arguments are user id, working directory, stdin, stdout and stderr, in that
        // order. Missing or blank values become "" so the message never shows "null".
        Object[] params = new Object[5];
        if ( (creationParams.getUserId() != null) && (!creationParams.getUserId().trim().equals("")) ) {
          params[0] = creationParams.getUserId().trim();
        } else params[0] = "";
        if ( (creationParams.getWorkingDirectory() != null) && (!creationParams.getWorkingDirectory().trim().equals("")) ) {
          params[1] = creationParams.getWorkingDirectory().trim();
        } else params[1] = "";
        if ( creationParams.getStdFileNames() != null ) {
          // The original caller array is read here, not the one defaulted above, and indices 0 to
          // 2 are expected to exist.
          String[] fNames = creationParams.getStdFileNames();
          if ( fNames[CreationParams.STDIN] != null ) {
            params[2] = fNames[CreationParams.STDIN];
          } else params[2] = "";
          if ( fNames[CreationParams.STDOUT] != null ) {
            params[3] = fNames[CreationParams.STDOUT];
          } else params[3] = "";
          if ( fNames[CreationParams.STDERR] != null ) {
            params[4] = fNames[CreationParams.STDERR];
          } else params[4] = "";
        }
        else {
          params[2] = "";
          params[3] = "";
          params[4] = "";
        }
        // When every argument is empty, the message without arguments is used.
        if ( params[0].equals("") && params[1].equals("") && params[2].equals("") && params[3].equals("") && params[4].equals("") ) {
          msg = getXString("PROC0007E");
          poe = new InvalidFileException(msg);
        }
        else if ( creationParams.getUserId() != null ) { // If not null, then I was supplied a username...
          msg = getXFormattedString("PROC0015E", params);
          poe = new InvalidFileException(msg);
        }
        else {
          // No userId was given
          msg = getXFormattedString("PROC0016E", params);
          poe = new InvalidFileException(msg);
        }
      }
      else if ( ex instanceof OutOfFileHandlesException ) {
        msg = getXString("PROC0008E");
        poe = new OutOfFileHandlesException(msg);
      }
      else if ( ex instanceof OutOfMemoryException ) {
        msg = getXString("PROC0009E");
        poe = new OutOfMemoryException(msg);
      }
      else if( ex instanceof CreateProcessTimeoutException ) {
        msg = getXFormattedString("PROC0031E", new Object[] { creationParams.getExecutable(), creationParams.getProcessPriority() } );
        poe = new CreateProcessTimeoutException(msg);
      }

      // This path always throws. Nothing is added to the table when native creation fails.
      throw poe;  // Throw the exception generated for whatever error occurred here...
    }
    if (tc.isEntryEnabled()) Tr.exit(tc, "create() : Process created.");
    // Put it in the master table so others can access it via id()
    addToProcessTable(proc);       
    return proc;
  }
  
  /**
   * Binds a process object to the running process with the given pid, reusing a tracked
   * object for that pid when one exists.
   */
  public Process bindTo(String pid) throws ProcessOpException {
    if (tc.isEntryEnabled()) Tr.entry(tc, "recreate() : Rebinding to a running process.");
    String msg;
    UnixProcessImpl proc = null;
    if ( pid != null ) {
      // The trimmed pid is used both as the table key and for the native rebind.
      pid = pid.trim();
      // Validate the processPIDStr ...
      if ( !pid.equals("") ) {  // If the string is not equal to empty string capacity ("") of trim'd processId param...
        // Check the table to see if we have a pre-existing mapping for this pid
        // that is already in the table...
        Object temp = getProcessFromTable(pid);
        // An object already tracked for this pid is returned as is, with no native rebind, so
        // repeated binds share one instance.
        if ( temp != null ) {
          proc = (UnixProcessImpl)temp;
        }
        else {
          proc = new UnixProcessImpl();
          try {
            proc.nativeHandle = UnixProcessGlue.recreate(pid);
          } catch(Exception ex) {
            ProcessOpException poe = new ProcessOpException(ex.toString());
            if ( ex instanceof ProcessHasExitedException ) {
              msg = getXFormattedString("PROC0010E", new Object[] {pid});
              poe = new ProcessHasExitedException(msg);
            }
          
            throw poe;   // Forward on the problem encountered.
          } // try/catch
          addToProcessTable(proc);
        }
      }
      else {
        throw new ProcessOpException("PID cannot be an empty string.  Cannot bind.");
      }
    } // if pid != null
    else {
      throw new ProcessOpException("A 'null' string was passed in as the identifier for the process to bind to.  Cannot bind.");
    }

    if (tc.isEntryEnabled()) Tr.exit(tc, "recreate() : Done with rebind.");
    return proc;
  }
  
  /**
   * @see zero.management.nativ.process.ProcessObjectFactory#createSelf()
   */
  public Process createSelf() throws ProcessOpException {
    if (tc.isEntryEnabled()) Tr.entry(tc, "createSelf() : Creating a process object to represent ourself.");
    UnixProcessImpl proc = new UnixProcessImpl();
    // The object representing this process is not put in the live process table.
    proc.nativeHandle = UnixProcessGlue.createSelf();

    if (tc.isEntryEnabled()) Tr.exit(tc, "createSelf() : Done creating self-process object.");
    return proc;
  }
  
  /**
   * @see zero.management.nativ.process.Process#terminate(StopParams)
   */
  public void terminate(StopParams procInfo) throws ProcessOpException {
    if (tc.isEntryEnabled()) Tr.entry(tc, "terminate() : Calling for a process termination.");
    String msg;
    if ( ( procInfo != null ) && ( procInfo.getProcessID() != null ) ) {
      try {
        // The target is bound by the pid in procInfo, not this instance. An already tracked object
        // for that pid is reused, otherwise a new one is bound and tracked.
        UnixProcessImpl tempProc = (UnixProcessImpl)ProcessFactory.bindTo(procInfo.getProcessID());
        // Stop mode 0 asks the process to stop through stop(); any other value kills it through
        // the glue.
        if (procInfo.getStopMode() == 0) {
          tempProc.stop();
        }
        else {
          // Forcibly kill the process
          UnixProcessGlue.kill(tempProc.nativeHandle);          
        }
        // Try to perform waitForTermination for 20 seconds.  If unable to obtain state change in that much time, then assume still active.
        try {
          // Only ProcessStillActiveException from the 20-second wait is reported. Any other
          // ProcessOpException from the wait is dropped, and terminate returns normally.
          tempProc.waitForTermination(20);
        } catch( ProcessOpException poe ) {
          if ( poe instanceof ProcessStillActiveException ) {
            msg = getXFormattedString("PROC0014E", new Object[] { procInfo.getProcessID()});
            throw new ProcessStillActiveException(msg);
          }
        }
      }
      catch(Exception e) {
        // Rethrown as is, so the still-active message built above is not wrapped again as
        // PROC0013E by the final branch.
        if ( e instanceof ProcessStillActiveException ) {
          throw (ProcessStillActiveException)e;
        }
        else if ( e instanceof ProcessHasExitedException ) {
          msg = getXFormattedString("PROC0010E", new Object[] { procInfo.getProcessID()});          
          throw new ProcessHasExitedException(msg);            
        }
        else if ( e instanceof AccessDeniedException ) {
          msg = getXFormattedString("PROC0011E", new Object[] { procInfo.getProcessID()});
          throw new AccessDeniedException(msg);            
        }
        else {
          msg = getXFormattedString("PROC0013E", new Object[] {e.toString()});
          throw new ProcessOpException(msg);
        }          
      } // try/catch
      if (tc.isEntryEnabled()) Tr.exit(tc, "Terminate()");
      return;
    }
    else {
      msg = getXString("PROC0012E");
      throw new ProcessOpException(msg);
    } 
  }

  /**
   * @see zero.management.nativ.process.Process#getCurrentProcessUser()
   */
  public String getCurrentProcessUser() throws NotSupportedException, ProcessOpException {
    String userName = null;
    if (tc.isEntryEnabled()) Tr.entry(tc, "getCurrentProcessUser()");
    try {
      userName = UnixProcessGlue.getCurrentProcessUser();
    } catch(Exception ex) {
      ProcessOpException poe = null;
      // ProcessOpException and its subtypes pass through unchanged; anything else is wrapped using
      // its toString().
      if ( !(ex instanceof ProcessOpException ) )
        poe = new ProcessOpException(ex.toString());
      else                             
        poe = (ProcessOpException)ex;
      
      throw poe;
    } // try/catch
    if (tc.isEntryEnabled()) Tr.exit(tc, "getCurrentProcessUser()");
    return userName;
  }
  
  /**
   * @see zero.management.nativ.process.Process#setCurrentProcessUser(java.lang.String)
   */
  public void setCurrentProcessUser(String userName) throws NotSupportedException, AccessDeniedException, InvalidUsernameException, ProcessOpException, NullPointerException {
    if (tc.isEntryEnabled()) Tr.entry(tc, "setCurrentProcessUser(String)");
    if ( userName != null ) {
      try {
        if ( tc.isDebugEnabled() ) {
          Tr.debug(tc, "Attempting to set the current process to run as user: [" + userName + "]");
        }
        UnixProcessGlue.setCurrentProcessUser(userName);
        // Keep the Java user name and home properties in line with the new process user
        System.setProperty("user.name", userName);
        String homeDir = UnixProcessGlue.getCurrentProcessUserOSHomeDir();
        if ( homeDir != null ) {
          System.setProperty("user.home", homeDir);
        }
      } catch(Exception ex) { 
        ProcessOpException poe = null;
        if ( !(ex instanceof ProcessOpException) ) {
          poe = new ProcessOpException(ex.toString());
        }
        else {
          poe = (ProcessOpException)ex;
        }
        throw poe;
      }
    }
    else {
      throw new NullPointerException("userName cannot be null");
    }
    if (tc.isEntryEnabled()) Tr.exit(tc, "setCurrentProcessUser(String)");
  }

  /**
   * @see zero.management.nativ.process.Process#getCurrentProcessGroup()
   */
  public String getCurrentProcessGroup() throws NotSupportedException, ProcessOpException {
    String groupName = null;
    if (tc.isEntryEnabled()) Tr.entry(tc, "getCurrentProcessGroup()");
    try {
      groupName = UnixProcessGlue.getCurrentProcessGroup();
    } catch(Exception ex) {
      ProcessOpException poe = null;
      // As for the user lookup, process exceptions keep their type and others are wrapped.
      if ( !(ex instanceof ProcessOpException ) ) {
        poe = new ProcessOpException(ex.toString());
      }
      else {
        poe = (ProcessOpException)ex;
      }
      throw poe;
    } // try/catch
    if (tc.isEntryEnabled()) Tr.exit(tc, "getCurrentProcessGroup()");
    return groupName;
  }

  /**
   * @see zero.management.nativ.process.Process#setCurrentProcessGroup(String)
   */
  public void setCurrentProcessGroup(String groupName) throws NotSupportedException, AccessDeniedException, InvalidGroupException, ProcessOpException, NullPointerException {
    if (tc.isEntryEnabled()) Tr.entry(tc, "setCurrentProcessEffectivGroup(String)");
    if ( groupName != null ) {
      try {
        if ( tc.isDebugEnabled() ) {
          Tr.debug(tc, "Attempting to set the current process to run as group: [" + groupName + "]");
        }
        UnixProcessGlue.setCurrentProcessGroup(groupName);
      } catch(Exception ex) {
        ProcessOpException poe = null;
        // Process exceptions keep their type so callers can still catch InvalidGroupException or
        // AccessDeniedException.
        if ( !(ex instanceof ProcessOpException) ) {
          poe = new ProcessOpException(ex.toString());
        }
        else {
          poe = (ProcessOpException)ex;
        }
        throw poe;
      }
    }
    else {
      throw new NullPointerException("groupName cannot be null");
    }
    if (tc.isEntryEnabled()) Tr.exit(tc, "setCurrentProcessEffectivGroup(String)");
  }

  /**
   * @see zero.management.nativ.process.Process#isPOSIXThreading()
   */
  public boolean isPOSIXThreading() {
    // This implementation always reports POSIX threading.
    return true;
  }
  
  // **************************************
  // Static utility methods
  // **************************************
  /** 
   * Given array of strings, returns an array of byte arrays
   * in the platform default encoding representing that string information.
   */
  static byte[][] strArray2ByteArrArray(String[] strArr) {
    if (tc.isEntryEnabled()) Tr.entry(tc, "strArray2ByteArrArray() : Converting a string array to a byte array.");
    byte[][] result;
    if ( strArr != null ) {
      result = new byte[strArr.length][];
      for (int i = 0; i < strArr.length; i++) {
        // Bytes use the platform default charset; for example, "ab" gives two bytes, 0x61 and
        // 0x62, under UTF-8. A null element throws NullPointerException.
        result[i] = strArr[i].getBytes();
      }
      if (tc.isEntryEnabled()) Tr.exit(tc, "strArray2ByteArrArray() : Done with converting a string array to a byte array.");
      return result;
    }
    // A null input yields a one-element array holding null, not an empty array, so the glue always
    // receives at least one slot.
    result = new byte[1][];
    result[0] = null;
    if (tc.isEntryEnabled()) Tr.exit(tc, "strArray2ByteArrArray() : Done with converting a string array to a byte array.");
    return result;
  }

  /**
   * @see zero.management.nativ.process.Process#id()
   */
  public String id() throws ProcessOpException {
    if (tc.isEntryEnabled()) Tr.entry(tc, "id() : Obtaining process ID.");
    String pid;

    if (!released) {
      try {
        checkNativeHandle();
        pid = UnixProcessGlue.id(nativeHandle);
      }
      catch ( ProcessOpException pe ) {
        // A bad handle or a failed native lookup gives "0" rather than an exception. The table
        // helpers, which key entries by id(), then see "0" as the pid.
        FFDCFilter.processException(pe, "zero.management.nativ.process.UnixProcessImpl.id", "186", this);
        if (tc.isDebugEnabled()) Tr.debug(tc, "Bad nativeHandle, returning PID: 0:");
        return "0";
      }

      if (tc.isEntryEnabled()) Tr.exit(tc, "id() : Obtained process ID: " + pid);
      return pid;
    }
    else throw new ProcessOpException("Process Object already released.  No further calls allowed.");
  }
  
  /**
   * @see zero.management.nativ.process.Process#waitForTermination()
   */
  public void waitForTermination() throws ProcessOpException {
    if (tc.isEntryEnabled()) Tr.entry(tc, "waitForTermination() : Requesting to wait for process termination");
    if (!released) {
      checkNativeHandle();
      UnixProcessGlue.waitForTermination(nativeHandle);
      // Removal from the table happens only after the wait returns. If the native wait throws, the
      // entry stays.
      removeProcessFromTable(this);
      if (tc.isEntryEnabled()) Tr.exit(tc, "waitForTermination() : Done with waiting for process termination");
    }
    else throw new ProcessOpException("Process Object already released.  No further calls allowed.");
  }

  /**
   * @see zero.management.nativ.process.Process#waitForTermination(int)
   */
  public void waitForTermination(int timeoutSeconds) throws ProcessOpException {
    if (tc.isEntryEnabled()) Tr.entry(tc, "waitForTermination() : Requesting to wait for process termination over a set time.");
    if (!released) {
      checkNativeHandle();
      // If the wait times out with an exception, the object stays in the table, so a later wait or
      // ping can still find it by pid.
      UnixProcessGlue.waitForTerminationWithTimeout(nativeHandle, timeoutSeconds);
      removeProcessFromTable(this);
      if (tc.isEntryEnabled()) Tr.exit(tc, "waitForTermination() : Done with waiting for process termination");
      return; 
    }
    else {
      throw new ProcessOpException("Process Object already released.  No further calls allowed.");
    }
  }

  /**
   * @see zero.management.nativ.process.Process#getExitCode
   */
  public int getExitCode() throws ProcessOpException {
    int ec = 0;

    if (tc.isEntryEnabled()) Tr.entry(tc, "getExitCode() : Getting process exitCode (Return code)");
    if (!released) {
      checkNativeHandle();      
      ec = UnixProcessGlue.getExitCode(nativeHandle);
      if (tc.isEntryEnabled()) Tr.exit(tc, "getExitCode() : Got return code: " + ec);
      return ec;
    }
    else throw new ProcessOpException("Process Object already released.  No further calls allowed.");
  }

  /**
   * @see zero.management.nativ.process.Process#isAlive()
   */
  public boolean isAlive() throws ProcessOpException {
    if (tc.isEntryEnabled()) Tr.entry(tc, "ping() : Checking to see if a process exists.");
    if (!released) {
      checkNativeHandle();    
      int isAlive = UnixProcessGlue.ping(nativeHandle);
      // If the process is not alive, remove it from the table
      if ( isAlive == 0 ) {
        removeProcessFromTable(this);
      }
      if (tc.isEntryEnabled()) Tr.exit(tc, "ping() : Done with existance check");
      return ( isAlive !=0 );
    }
    else throw new ProcessOpException("Process Object already released.  No further calls allowed.");
  }
  
  /**
   * @see zero.management.nativ.process.Process#stop()
   */
  public void stop() throws ProcessOpException {
    String msg;
    if (tc.isEntryEnabled()) Tr.entry(tc, "stop() : Requesting to kill a running process.");
    if (!released) {
      checkNativeHandle();
      try {
        UnixProcessGlue.stop(nativeHandle);
      } catch(Exception e) {
        if ( e instanceof ProcessHasExitedException ) {
          // id() returns "0" rather than throwing if the pid cannot be read, so the message still
          // builds.
          msg = getXFormattedString("PROC0010E", new Object[] { this.id() });          
          throw new ProcessHasExitedException(msg);            
        }
        else if ( e instanceof AccessDeniedException ) {
          msg = getXFormattedString("PROC0011E", new Object[] { this.id() });
          throw new AccessDeniedException(msg);            
        }
        else if ( e instanceof ProcessOpException ) {
          throw (ProcessOpException)e;
        }
        else {
          msg = getXFormattedString("PROC0013E", new Object[] {e.toString()});
          throw new ProcessOpException(msg);
        }        
      }
      if (tc.isEntryEnabled()) Tr.exit(tc, "stop() : Done STOP_PROCESS operation.");
    }
    else throw new ProcessOpException("Process Object already released.  No further calls allowed.");
  }

  /**
   * @see zero.management.nativ.process.Process#release()
   */
  public void release() throws ProcessOpException {
    if (tc.isEntryEnabled()) Tr.entry(tc, "release() : Doing finalization on process object.");
    if (!released) {
      // An object whose handle is 0 fails here before being marked released, so it can never be
      // released.
      checkNativeHandle();
      // Drop this object from the live process table before marking it released
      removeProcessFromTable(this);
      // Marking released must come after the removal above, because removeProcessFromTable skips
      // released objects; in the other order the pid entry would stay in the table.
      released = true;
      if (tc.isEntryEnabled()) Tr.exit(tc, "release() : Done with finalization on process object.");
    }
    else throw new ProcessOpException("Process Object already released.  No further calls allowed.");
  }  

  /**
   *  Tool method which verifies that the nativeHandle field of the instance object
   * represents a valid native pointer value.
   */
  protected void checkNativeHandle() throws ProcessOpException {
    if (tc.isEntryEnabled()) Tr.entry(tc, "checkNativeHandle() : Checking validity of nativeHandle.");
    // 0 is the value of an object that was never bound to a native process.
    if (nativeHandle == 0) throw new ProcessOpException("Invalid process object.  nativeHandle (pointer) is 'null'");
    if (tc.isEntryEnabled()) Tr.exit(tc, "checkNativeHandle() : Done checking validity of nativeHandle.  Appears valid.");
  }

  /**
   * @see zero.management.nativ.process.Process#generateJVMDump()
   */
  public void generateJVMDump() throws ProcessOpException {
    if (tc.isEntryEnabled()) Tr.entry(tc, "generateJVMDump() : Attempting to cause JVM Thread Dump.");
    if (!released) {
      checkNativeHandle();
      UnixProcessGlue.pokeVMThreadDump(nativeHandle);
      if (tc.isEntryEnabled()) Tr.exit(tc, "generateJVMDump() : Done attempting to cause JVM Thread Dump.");
    }
    else throw new ProcessOpException("Process Object already released.  No further calls allowed.");
  }

  /**
   *  The finalize method is called when the object construct is being torn down by the Java
   * Virtual Machine.  If the process object has not been already released, it will call the
   * release method to release resources.  Once the release method returns a graceful completion,
   * this method will then call upon the JNI Glue to release its native handle resource which will
   * invoke native clean-up routines.
   */
  @Override
  protected void finalize() throws Throwable {
    // Release the object first...
    if ( ( !released ) && ( nativeHandle != 0 ) ) {
      // Release first while the object is still unreleased, so its table entry is dropped before
      // the handle is freed below. A handle of 0 is skipped because release() would throw from
      // checkNativeHandle.
      release();  // Leave the table and be not tracked...
            
    }
    // Now also make sure the native handle has been let go of also.
    if ( nativeHandle != 0 ) {
      // release() never frees the native handle; only this call does. It therefore runs whether or
      // not release() was called earlier, and only when the handle is non-zero.
      UnixProcessGlue.done(nativeHandle);
      nativeHandle = 0; // Note this is a redundant statement as the Java VM will have us destructed after this method exits
    }    

    super.finalize();
  }

  // **************************************
  // Message and table helper methods
  // **************************************
  /**
   * Tool method which provides for access of a value for a key from the message bundle associated with the 
   * class method
   */  
  protected static String getXString(String key) {
    String ret;
    try {
      // The bundle is loaded on first use and then shared by both message helpers.
      if ( resourceBundle == null ) {
        resourceBundle = ResourceBundle.getBundle(resourceBundlePackage);
      }
      if ( resourceBundle != null ) {
        ret = resourceBundle.getString(key);
      }
      else {
        ret = key;
      }
    }
    catch(MissingResourceException mre) {
      // A missing bundle or key falls back to the key itself, so the message shows its code rather
      // than failing.
      ret = key;
    }
    return ret;
  }
  
  /**
   * Tool method which provides for access of a value for a key from the message bundle associated with the
   * class method. The string result has its arguments substituted with the corresponding object values from the
   * objArray argument array.
   */  
   protected static String getXFormattedString(String key, Object[] objArray) {
    String ret;
    try {
      if ( resourceBundle == null ) {
        resourceBundle = ResourceBundle.getBundle(resourceBundlePackage);
      }
      if ( resourceBundle != null ) {
        ret = resourceBundle.getString(key);
        // Arguments fill the {0}, {1} placeholders in order. Number arguments get locale grouping,
        // for example 12345 becomes "12,345" in an English locale.
        ret = MessageFormat.format(ret, objArray);
      }      
      else {
        ret = key;
      }
    }
    catch(MissingResourceException mre) {
      ret = key;
    }
    return ret;
  }
  
  /**
   *  Given a process valid object constructed representation, add has a table key
   * of the process ID string value of the process.
   */
  protected void addToProcessTable(UnixProcessImpl proc) throws ProcessOpException {
    if (tc.isEntryEnabled()) Tr.entry(tc, "addToProcessTable() : Adding processto tracking table.");
    // A null object is ignored and nothing is added.
    if ( proc != null ) {
      UnixProcessImpl oldProc = null;
      synchronized(procTable) {
        if ( !procTable.containsKey(proc.id()) ) {
          procTable.put(proc.id(), proc);
          proc.inTable = true;
        }
        else {
          // When the pid is already mapped, the old object's inTable flag is cleared. A later
          // removeProcessFromTable on that old object then does nothing, instead of dropping the
          // new mapping for the same pid.
          oldProc = procTable.remove(proc.id());  // Replace the stale mapping for this pid...
          if ( oldProc != null ) {
            oldProc.inTable = false;
          }
          procTable.put(proc.id(),proc);
          proc.inTable = true;
        }
      }
    }
    if (tc.isEntryEnabled()) Tr.exit(tc, "addToProcessTable() : Done adding process to tracking table.");
  }

  /**
   *  Given a PID for a process, try to retrieve the process object from the PID --> Process Object
   * table.
   */
  protected UnixProcessImpl getProcessFromTable(String pid) throws ProcessOpException {
    UnixProcessImpl proc = null;
    if (tc.isEntryEnabled()) Tr.entry(tc, "getProcessFromTable() : Retrieving process object for pid: " + pid);
    synchronized(procTable) {
      // A null pid finds nothing and returns null.
      if ( pid != null ) {
        proc = procTable.get(pid);
      }
    }
    if (tc.isEntryEnabled()) Tr.exit(tc, "getProcessFromTable() : Retrieved process for pid: " + pid);
    return proc;
  }
  
  /**
   *  Given an process instance, try to remove it from the PID --> Process Object table.
   *  Only an unreleased instance that is marked as being in the table is considered; the
   * table entry for its pid is then removed, if there is one.
   */
  protected UnixProcessImpl removeProcessFromTable(UnixProcessImpl proc) throws ProcessOpException {
    // Local var
    UnixProcessImpl tableProc = null;
  
    if (tc.isEntryEnabled()) Tr.entry(tc, "removeProcessFromTable() : Removing process object from table");
    synchronized(procTable) {
      String pid = null;
      // Only an unreleased object still marked inTable may remove the entry. Because
      // addToProcessTable clears inTable on any object it replaces, the entry removed by pid is
      // the one this object put there.
      if ( (proc != null) 
            && 
           (!proc.released) 
            && 
           proc.inTable
         ) 
      {
        pid = proc.id();
        // See if there is a mapping stored for this pid
        if ( procTable.containsKey(pid) ) {
          tableProc = procTable.remove(pid);
          if ( tableProc != null ) {
            tableProc.inTable = false; // Even though we just threw this instance away, because I am here I need to tell
                                       //  the person that has the hookup that I have been removed from the visible
                                       //  table...hookup may be useful for getting knowledge out about the process
                                       //  after it is gone.
          }
          if ( tc.isDebugEnabled() ) {
            Tr.debug(tc, "removeProcessFromTable() : Removed process object for pid: [" + pid + "]");
          }
        }
        else {
          if ( tc.isDebugEnabled() ) {
            Tr.debug(tc, "removeProcessFromTable() : Not removing process object for pid: [" + pid + "].  No such object mapping");
          }
        }
      }
    } // synchronized procTable
    if (tc.isEntryEnabled()) Tr.exit(tc, "removeProcessFromTable()");
    return tableProc;
  }
}
