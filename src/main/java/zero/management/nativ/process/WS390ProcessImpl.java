package zero.management.nativ.process;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import zero.management.nativ.process.exception.AccessDeniedException;
import zero.management.nativ.process.exception.InvalidGroupException;
import zero.management.nativ.process.exception.InvalidUsernameException;
import zero.management.nativ.process.exception.NotSupportedException;
import zero.management.nativ.process.exception.ProcessHasExitedException;
import zero.management.nativ.process.exception.ProcessOpException;
import zero.management.nativ.process.exception.ProcessStillActiveException;
import zero.network.internal.util.PlatformHelper;
import zero.network.internal.util.PlatformHelperFactory;
import zero.network.util.ejs.ras.Tr;
import zero.network.util.ejs.ras.TraceComponent;
import zero.network.util.ffdc.FFDCFilter;

/**
 * Implementation of the Process interface for z/OS.  Process operations are
 * done via JNI (WS390ProcessGlue) or, outside the controller and servant
 * JVMs on z/OS, by launching through bbo3csl.exe.
 *
 * @see Process
 */
public class WS390ProcessImpl implements Process, ProcessObjectFactory {
    /**
     * The 16 byte identifier (STOKEN) of the process this object represents.
     */
    private byte [] mvsIdentifier = null;
    
    /**
     * Tracks whether handle has been released (finalized).
     */
    private boolean released = false;

    /** Debug tracing */
    private static TraceComponent tc = Tr.register(WS390ProcessImpl.class, null, null);
    
    /** Command for terminate.  Issued for stop mode 0 (normal shutdown). */
    private static String stopCmd = "STOP";
    
    /** Command for terminate.  Issued for stop mode 1 (immediate shutdown). */
    private static String forceCmd = "FORCE";
    
    /** Command for terminate.  Issued for stop mode 2 (cancel). */
    private static String cancelCmd = "CANCEL";
    
    /** 
     * Code page encoding (IBM-1047) used for reading the output of bbo3csl.
     */
    private static String EBCDIC_CP = "cp1047";

    /**
     * Code page encoding (US-ASCII) used for converting the MVS identifier
     * to and from strings.
     */
    private static String ASCII_CP = "US-ASCII";

    /** Location of properties file containing messages used by this class. */
    private static final String resourceBundlePackage = "zero.management.nativ.process.processmessages";
    
    /** Java localized string cache.  Instantiated as needed. */
    private static ResourceBundle resourceBundle = null;

    /** Marker in the output of bbo3csl.exe that precedes the STOKEN of the
     * created process. */
    private static final String BBO3CSL_RETURN_STOKEN_START = "bbo3cslStokenStart(";
    
    /**
     * Create a new process.  On z/OS outside the controller and servant JVMs
     * the process is launched through bbo3csl.exe, otherwise via JNI.
     * 
     * @param p Creation params which contains basic information for process
     * creation
     * @return Process from Z/OS native create.
     * 
     * @see Process
     * @see ProcessObjectFactory#create(CreationParams)
     */
    public Process create(CreationParams p) throws ProcessOpException {
        if (tc.isEntryEnabled()) Tr.entry(tc, "create() : Calling for a process create.");
        if (tc.isDebugEnabled()) Tr.debug(tc, "Creation params are: " + p.toString());
        
        // Create a new Process object.
        WS390ProcessImpl proc = new WS390ProcessImpl();
        
        // Storage allocated to return the native (MVS STOKEN in this case)
        byte [] localPID = new byte [16];
        
        // JNI return code.
        int rc = 0;
        
        // Generic Java processes are not supported.
        if (p.getExecutable().equalsIgnoreCase("java")) {
            // Only the exact name "java", in any case, is refused. Paths or other names for a Java
            // launcher pass this check.
            throw new ProcessOpException ("WS390ProcessImpl Object does not "
                    + "support creation of generic java processes.");
        }
        
        // This changes the caller's CreationParams. The single empty argument is skipped by
        // generateCommaCommandLine, so the native call gets an empty argument string.
        if (p.getCommandLineArgs() == null) {
            p.setCommandLineArgs(new String [] {""});
        }
        
        PlatformHelper ph = PlatformHelperFactory.getPlatformHelper();

        // JNI is used everywhere except z/OS outside the controller and servant JVMs, where
        // scriptLaunch runs bbo3csl.exe instead. Only the JNI path checks native return codes
        // here.
        if (!ph.isZOS() || ph.isControlJvm() || ph.isServantJvm()) {
            // Can Use BBOSVAS
            if (tc.isEntryEnabled()) Tr.entry(tc, "create() : Calling for a process create.");
        
            try  {
                // Build the comma separated argument list for the native call.
                String cla = generateCommaCommandLine (p.getCommandLineArgs());
                boolean shellMode = p.getZOSShellMode();
                // The lowercased name is used only for the mode checks. The executable is passed
                // to the native call exactly as given.
                String execName = p.getExecutable().toLowerCase();
                
                // If shellmode not explicitly set, was the executable given an extension to kick-off
                // this automatically?
                if (shellMode == false) {
                    // Shell mode is implied only when the caller did not set it: first by a .sh
                    // suffix, then by an absolute path.
                    if (execName.endsWith(".sh")) {
                        if (tc.isDebugEnabled()) Tr.debug(tc, "create() : Executable [" 
                                + p.getExecutable()
                                + "] ends with .sh, presuming shell mode required.");
                        shellMode = true;
                    }
                }
                
                // Check for additional cases (absolute path specification)
                if (shellMode == false) {
                    // Did someone just specify an absolute path?  If so, need to run it (-s) 
                    // via bbxbatch
                    if (execName.startsWith("/")) {
                        if (tc.isDebugEnabled()) Tr.debug(tc, "create() : Executable [" 
                                + p.getExecutable()
                                + "] starts with /, absolute path, presuming shell mode (BBXBATCH), required.");
                        shellMode = true;
                    }
                }
                
                // The MVS START or S command is not run in shell mode.
                if (shellMode == true) {
                    // This check runs last, so a START or S prefix turns shell mode off even when
                    // the caller asked for it or the .sh and absolute path rules turned it on.
                    // Matching uses the lowercased name, so "START X" also matches.
                    if (execName.startsWith("start ") || execName.startsWith("s ")) {
                        if (tc.isDebugEnabled()) Tr.debug(tc, "create() : Executable [" 
                                + p.getExecutable()
                                + "] started with the MVS START or S command, disabling shell mode.");
                        shellMode = false;
                    }
                }
                
                if (tc.isDebugEnabled()) Tr.debug(tc, "create() : Executing command: [" 
                        + p.getExecutable() + "] with args [" + cla + "].  Shell mode enabled: [" + shellMode + "]");
                    
                // Create the process.
                rc = WS390ProcessGlue.create(p.getExecutable(), cla, shellMode, localPID);
            } catch (Exception e) {
                // The trace is printed and the cause's text is kept in the message, but the
                // wrapped exception is not chained.
                e.printStackTrace();
                throw new ProcessOpException("WS390ProcessImpl create failed with "
                        + "exception: " + e);
            }
    
            // Check return codes.
            if (rc != 0) {
                if (rc == 1) {
                    throw new ProcessOpException("WS390ProcessImpl create failed.  It "
                            + "could be any of many problems, OPT is too long, MGCRE failures, "
                            + "or even config problems.  Return code was: [" + rc + "]");
                } else if (rc == 8) {
                    throw new ProcessOpException("WS390ProcessImpl create failed.  The "
                            + "returned unique process identifier was not the proper length.  "
                            + "Return code was: [" + rc + "]");
                } else if (rc == 12) {
                    throw new ProcessOpException("WS390ProcessImpl create failed.  The creation "
                            + "call occurred outside the controller region.  This is not allowed.  "
                            + "Return code was: [" + rc + "]");
                } else if (rc == 16) {
                    throw new ProcessOpException ("WS390ProcessImpl create failed."
                            + "  A system exception was caught.  A message was logged.  "
                            + "Return code: [" + rc + "]");
                } else if (rc == 20) {
                    throw new ProcessOpException ("WS390ProcessImpl create failed."
                            + "  An user exception was caught.  A message was logged.  Return code "                            
                            + "was: [" + rc + "]");
                } else if (rc == 24) {
                    throw new ProcessOpException ("WS390ProcessImpl create failed."
                            + "  An unknown exception was caught.  A message was logged."
                            + "  Return code was: [" + rc + "]");
                } else {
                    throw new ProcessOpException("WS390ProcessImpl create failed.  Unknown "
                            + "error.  Return code was: [" + rc + "]");
                }
            }
              
            proc.mvsIdentifier = localPID;
        } else {
            // On z/OS outside the controller and servant JVMs BBOSVAS cannot be used,
            // so BBO3CSL is used as the 'shell'.
            proc = scriptLaunch(p);
        }

        if (tc.isDebugEnabled()) Tr.debug(tc, "create(): process id: " + proc.id());
        // rc is always 0 here. The scriptLaunch path never sets it, and any non-zero JNI code has
        // already thrown.
        if (tc.isEntryEnabled()) Tr.exit(tc, "create() : Return Code " + rc);
    
        // Return the new process.
        return proc;
    }

    /**
     * Terminate a process based on the StopParams.  Params are interpreted as follows:
     * 
     * process ID: The name of the job to operate on.
     * stop mode: 0, 1 and 2 are issued as STOP, FORCE and CANCEL commands,
     *            respectively.
     * z/OS command: If set, it is issued with the job name instead of the
     *            command for the stop mode.
     *            
     * @param procInfo  The parameters of the termination.
     * 
     * @see StopParams
     * @see ProcessObjectFactory#terminate(StopParams)
     */
     public void terminate(StopParams procInfo) throws ProcessOpException {
        // Native return code.
        int rc = 0;
        
        if (procInfo != null) {
            // Extract information from procInfo for easier readablity.
            String jobId = procInfo.getProcessID();
            String zOSCmd = procInfo.getZOSCommand();
            int stopMode = procInfo.getStopMode();
            
            // Build the native command buffer. 
            StringBuilder cmd = new StringBuilder("");
            
            if (tc.isEntryEnabled()) Tr.entry(tc, "terminate() : Calling for a process termination.");
        
            if (zOSCmd == null) {
                // Stop modes 0, 1 and 2 map to STOP, FORCE and CANCEL followed by the job name.
                // For example, mode 1 with job "JOB1" is issued as "FORCE JOB1".
                switch (stopMode) {
                    case StopParams.STOP: // normal shutdown
                        cmd.append (stopCmd);
                        cmd.append(" ");
                        cmd.append(jobId);
                    break;
                    case StopParams.FORCE: // immediate shutdown
                        cmd.append (forceCmd);
                        cmd.append(" ");
                        cmd.append(jobId);
                    break;
                    case StopParams.CANCEL: // cancel
                        cmd.append (cancelCmd);
                        cmd.append(" ");
                        cmd.append(jobId);
                    break;
                }
            } else {
                // An explicit z/OS command replaces the stop-mode command, and the stop mode is
                // then ignored. For example, "MODIFY" with job "JOB1" is issued as "MODIFY JOB1".
                cmd.append (zOSCmd);
                cmd.append (" ");
                cmd.append(jobId);
            }
        
        
            if (tc.isDebugEnabled()) Tr.debug(tc, "Terminate params are: " + procInfo.toString());
            try  {
                // Issue the command.
                rc = WS390ProcessGlue.terminate(cmd.toString(), "");
            } catch (Exception e) {
                e.printStackTrace();
                throw new ProcessOpException("WS390ProcessImpl terminate failed with "
                        + "exception: " + e);
            }
            
            if (rc != 0) {
                if (rc == 1) {
                    throw new ProcessOpException("A failure occurred issuing the command (MVS "
                            + "MCGRE service return was non-zero).");
                } else if (rc == 12) {
                    throw new ProcessOpException("Stop call was done outside the "
                            + "controller region.  Not allowed.");
                } else if (rc == 16) {
                    throw new ProcessOpException ("A system exception was"
                            + " caught.  A message with the exception was logged.");
                } else if (rc == 20) {
                    throw new ProcessOpException("A user exception was"
                            + " caught.  A message with the exception was logged.");
                } else if (rc == 24) {
                    throw new ProcessOpException ("An unknown exception was"
                            + " caught.  A message with the exception was logged.");
                } else { // UNKNOWN ERROR.
                    throw new ProcessOpException("WS390ProcessImpl terminate failed: " + rc);
                }
            }
            if (tc.isEntryEnabled()) Tr.exit(tc, "terminate() : Return Code: " + rc);
        } else {
            // A null StopParams is rejected only after the branch above is skipped. No native call
            // is made.
            throw new ProcessOpException("StopParams for process termination cannot be null");
        }
    }
     
/**
     * Used to bind to a running process using platform specific or implementation
     * specific means.
     * 
     * @param pid The persistent identifier used this class to bind to a
     * running process and perform operations against it.
     * 
     * @return Process object representing the rebound object
     * 
     * @throws ProcessHasExitedException If the process to bind to is not active
     * @throws ProcessOpException If a bind operation fails for some other reason.
     * 
     * @see ProcessObjectFactory#bindTo
     */
    public Process bindTo(String pid) throws ProcessOpException {
        if (tc.isEntryEnabled()) Tr.entry(tc, "bindTo() : Rebinding to a running process.");
        
        // JNI return code.
        int rc = 0;
        
        // New Process on return.
        WS390ProcessImpl proc = new WS390ProcessImpl();
        
        // Don't bind to a process null PID
        if (pid != null) {
            // The PID must be 16 characters so that its ASCII bytes match the 16-byte STOKEN that
            // the native recreate expects.
            if (pid.length() != 16){
                if (tc.isDebugEnabled()) Tr.debug(tc, "bindTo() : Malformed PID."
                        + "  Not 16 characters.");    
                throw new ProcessOpException("WS390ProcessImpl bindTo/recreate; " +
                "input incorrect length");
            }
            try {
                // Recreate the native object in JNI corresponding to pid.
                rc = WS390ProcessGlue.recreate(pid.getBytes(ASCII_CP));
            } catch (Exception e) {
                e.printStackTrace();
                throw new ProcessOpException("WS390ProcessImpl bindTo/recreate failed: "
                        + e);
            } 
        } else {
            throw new ProcessOpException ("WS390ProcessImpl bindTo/recreate failed.  " +
                                            "'null' passed in for 'pid'");
        }
        
        // Check for success.
        if (rc == 0){
            try  {
                // All is well, associate the executable identifier (stoken), with the process object.
                // Note use of ASCII codepage here for JNI character conversion.
                proc.mvsIdentifier = pid.getBytes(ASCII_CP);
            } catch (UnsupportedEncodingException usece) {
                // Fall back to the default encoding.
                proc.mvsIdentifier = pid.getBytes();
            }
         } else {
            // Return code 8 means the job is not active and is reported as
            // ProcessHasExitedException. Every other non-zero code is a plain ProcessOpException.
            if (rc == 8) {
                String msg = "Failure on lookup of job with PID: [{0}].  The native error code was: [{1}].  The process requested is not active.";
                msg = MessageFormat.format(msg, new Object [] {pid, Integer.valueOf(rc)}); 
                throw new ProcessHasExitedException(msg);
            } else {
                String msg  = "Failure on lookup of job with PID: [{0}].  The native error code was: [{1}]";
                msg = MessageFormat.format(msg, new Object [] {pid, Integer.valueOf(rc)}); 
                throw new ProcessOpException(msg);
            }
        }
        if (tc.isEntryEnabled()) Tr.exit(tc, "bindTo() : Done with rebind.");

        // Return a new object with the correct handles filled out to the proposed jobname.
        return proc;
    }
    /**
     * Create a process object for ourselves.
     * @return Process object representing the process we're running under.
     */
    public Process createSelf() throws ProcessOpException {
        if (tc.isEntryEnabled()) Tr.entry(tc, "createSelf() : Creating a process object to represent ourself.");
        
        // JNI return code
        int rc = 0;
        
        // New process object.  
        WS390ProcessImpl proc = new WS390ProcessImpl();
        
        // Receives the native PID.
        byte [] localPID = new byte[16];
        
        try {
            rc = WS390ProcessGlue.createSelf(localPID);
            if (tc.isDebugEnabled()) Tr.debug(tc, "createSelf(), rc =" + rc);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ProcessOpException("WS390ProcessImpl createSelf failed "
                    + "with exception class: [" + e.getClass().getName() + "] value: [" + this.toString() +  "]");
        }
        
        // Check to see if JNI call was successful.
        if (rc != 0) {
            // Return code 8 means the 16-byte buffer was too small for the native PID.
            if (rc == 8) {
                String msg = "Internal error.  The Process ID array was too small " +
                                "to contain the 16 byte PID.";
                throw new ProcessOpException(msg);
            } else { // UNKNOWN ERROR.
                throw new ProcessOpException("WS390ProcessImpl createSelf failed.  Native error code was: ["
                                                + rc + "]");
            }
        }
        
        // The identifier is a separate copy, so it does not share the buffer the native call wrote
        // into.
        proc.mvsIdentifier = new byte [16];
        
        System.arraycopy(localPID, 0, proc.mvsIdentifier, 0, proc.mvsIdentifier.length);
        
        if (tc.isEntryEnabled()) Tr.exit(tc, "createSelf()");
        
        return proc;
    }

    /**
     * Get the process identifier for this object.
     * 
     * @return process ID of this object
     */
    public String id() throws ProcessOpException {
        if (tc.isEntryEnabled()) Tr.entry(tc, "id() : Obtaining process ID.");
        if (!this.released) {
            String pid;
            try {
                // Verify validity of JNI handle first.
                checkNativeHandle();
                
                // Returns PID.  In our case, it is the STOKEN, converted with the ASCII
                // code page.
                try {
                    // ASCII decoding mirrors the encoding used in bindTo and scriptLaunch, so an
                    // id can be passed back to bindTo unchanged.
                    pid = new String(this.mvsIdentifier, ASCII_CP);
                } catch (UnsupportedEncodingException usece) {
                    pid = new String(this.mvsIdentifier);
                } 
            } catch (ProcessOpException pe) {
                FFDCFilter.processException(pe,"zero.management.nativ.process.WS390ProcessImpl.id",
                                         "186",this);  
                if (tc.isDebugEnabled()) Tr.debug(tc, "Bad nativeHandle, returning PID: 0:");
                // A missing identifier is logged to FFDC and reported as "0" instead of thrown.
                // This differs from the sixteen-zero identifier that scriptLaunch keeps.
                pid = "0";
            }
            
            if (tc.isEntryEnabled()) Tr.exit(tc, "id() : Obtained process ID: " + pid);
            
            return pid;
        } else {
            throw new ProcessOpException("Process Object already released.  No further calls allowed.");
        }
    }

    /**
     * Wait for the process to exit.
     * 
     * @throws ProcessStillActiveException  If the process is still active.
     * @throws ProcessOpException If this object was released or has no valid handle.
     */
    public void waitForTermination() throws ProcessOpException {
        // Native return code.
        int rc = 0;
        
        if (tc.isEntryEnabled()) Tr.entry(tc, "waitForTermination() : Requesting to wait for process termination");

        // Check to see if handle released.
        if (!this.released) {
            checkNativeHandle();
            // A timeout of 0 is passed to the native wait. Any non-zero return is reported as
            // still active.
            rc = WS390ProcessGlue.waitForTerminationWithTimeout (this.mvsIdentifier, 0);
            if (rc != 0) {
                throw new ProcessStillActiveException("waitForTermination(): Process still active.");
            }
        } else {
            throw new ProcessOpException("Process Object already released.  No further calls allowed.");
        }
        
        if (tc.isEntryEnabled()) Tr.exit(tc, "waitForTermination() : Done with waiting for process termination");
    }

    public void waitForTermination(int timeoutSeconds) throws ProcessOpException{
        // Native return code.
        int rc = 0;

        if (tc.isEntryEnabled()) Tr.entry(tc, "waitForTermination(" + timeoutSeconds + ") : Requesting to wait for process termination over a set time.");
        
        // Check to see if handle released.
        if (!this.released) {
            checkNativeHandle();
            rc = WS390ProcessGlue.waitForTerminationWithTimeout(this.mvsIdentifier, timeoutSeconds);
            if (rc != 0) {
                String msg = "waitForTermination(int): Process represented by PID: [{0}] still active.";
                // The identifier is decoded with the default charset here, not ASCII_CP as in
                // id().
                msg = MessageFormat.format(msg, new Object [] {new String(this.mvsIdentifier)});
                throw new ProcessStillActiveException(msg);
            }
        } else {
            throw new ProcessOpException("Process Object already released.  No further calls allowed.");
        }
                
        if (tc.isEntryEnabled()) Tr.exit(tc, "waitForTermination() : Done with waiting for process termination");

    }
    /**
     * Get the exit code (return code) of the process.
     * 
     * @return exit value (return code) of the process.
     * 
     * @throws ProcessOpException If this object was released or has no valid handle.
     */
    public int getExitCode() throws ProcessOpException {
        if (tc.isEntryEnabled()) Tr.entry(tc, "getExitCode() : Getting process exitCode (Return code)");
    
        // Handle not released.  
        if (!this.released) {
            checkNativeHandle();
            // The native exit code is returned as is, with no success check.
            int ec = WS390ProcessGlue.getExitCode(this.mvsIdentifier);
            if (tc.isEntryEnabled()) Tr.exit(tc, "getExitCode() : Got return code: " + ec);

            return ec;
        } else {
            throw new ProcessOpException("Process Object already released.  No further calls allowed.");
        }
    }

    /**
     * Check if a process is still alive.
     * 
     * @return true if the object represents a running process, false if not.
     */
    public boolean isAlive() throws ProcessOpException {
       if (tc.isEntryEnabled()) Tr.entry(tc, "ping() : Checking to see if a process exists.");
       
        if (!this.released) {
            int isAlive = 0;
            checkNativeHandle();
            isAlive = WS390ProcessGlue.ping(this.mvsIdentifier);
            if (tc.isEntryEnabled()) Tr.exit(tc, "ping() : Done with existence check (" + isAlive + ")");
            // Any non-zero result from the native ping means the process is alive.
            return (isAlive != 0);
        } else {
            throw new ProcessOpException("Process Object already released.  No further calls allowed.");
        }
    }


    /**
     * Stop the process represented by this object.
     * 
     * @throws ProcessOpException Thrown if the stop fails.
     */
    public void stop() throws ProcessOpException {
        if (tc.isEntryEnabled()) Tr.entry(tc, "stop() : Requesting to kill a running process.");
        
        // Native return code.
        int rc = 0;
        
        if (!this.released) {
            checkNativeHandle();
            rc = WS390ProcessGlue.stop(this.mvsIdentifier);
     
            // Check return code...
            if (rc != 0) {
                if (rc == 1) {
                    throw new ProcessOpException("WS390ProcessImpl stop failed.  The "
                            + "MCGRE service return was non-zero.  JNI return code was: ["
                            + rc + "]");
                } else if (rc == 4) {
                    // Return code 4 means no job name matched the identifier, so the process is
                    // treated as exited.
                    throw new ProcessHasExitedException("WS390ProcessImpl stop failed.  "
                            + "Could not find job name associated with the unique process ID.  "
                            + "JNI return code was: [" + rc + "]");
                } else if (rc == 12) {
                    throw new ProcessOpException("WS390ProcessImpl stop failed."
                            + "  The stop command was issued outside of the controller region."
                            + "  Not allowed.  JNI return code was: [" + rc + "]");
                } else if (rc == 16) {
                    throw new ProcessOpException ("WS390ProcessImpl create failed."
                            + "  A system exception was caught.  A message was logged.  "
                            + "Return code: [" + rc + "]");
                } else if (rc == 20) {
                    throw new ProcessOpException ("WS390ProcessImpl create failed."
                            + "  An user exception was caught.  A message was logged.  " 
                            + "Return code was: [" + rc + "]");
                } else if (rc == 24) {
                    throw new ProcessOpException ("WS390ProcessImpl create failed."
                            + "  An unknown exception was caught.  A message was logged."
                            + "  Return code was: [" + rc + "]");
                } else {
                    throw new ProcessOpException("WS390ProcessImpl stop failed.  "
                            + "JNI return code was: [" + rc + "]");
                }
            }
            if (tc.isEntryEnabled()) Tr.exit(tc, "stop() : Done STOP_PROCESS operation.");
        } else {
            throw new ProcessOpException("Process Object already released.  No further calls allowed.");
        }
    }
    /**
     * Explicitly release this object.  After this no further calls are allowed.
     */
    public void release() throws ProcessOpException {
        if (tc.isEntryEnabled()) Tr.entry(tc, "release() : Doing finalization on process object.");
        
        if (!this.released) {
            // This throws when the identifier is null, so such an object can never be marked
            // released. release() only sets the flag and makes no native call.
            checkNativeHandle();
            if (tc.isDebugEnabled()) Tr.debug(tc, "release pid :" + new String(this.mvsIdentifier));
            
            // Indicate that finalization has occurred
            this.released = true;
            if (tc.isEntryEnabled()) Tr.exit(tc, "release() : Done with finalization on process object.");
        } else {
            throw new ProcessOpException("Process Object already released.  No further calls allowed.");
        }
    }
    
    /**
     * Check that the native identifier is set.
     * @throws ProcessOpException  If the identifier is null.
     */
    protected void checkNativeHandle() throws ProcessOpException {
        // Only null is rejected. The identifier's length and content are not checked.
        if (tc.isEntryEnabled()) Tr.entry(tc, "checkNativeHandle() : Checking validity of nativeHandle.");
        
        if (this.mvsIdentifier == null) {
            throw new ProcessOpException("Invalid process object.  nativeHandle (mvsToken) is 'null'");    
        }
        if (tc.isEntryEnabled()) Tr.exit(tc, "checkNativeHandle() : Done checking validity of nativeHandle.  Appears valid.");
    }

    /**
     * Request a JVM thread dump for the JVM associated with this object.
     * 
     * @throws ProcessOpException If this object was released or has no valid handle.
     */
    public void generateJVMDump() throws ProcessOpException {
        if (tc.isEntryEnabled()) Tr.entry(tc, "generateJVMDump() : Attempting to cause JVM Thread Dump.");
        
        // Check to see if handle released.
        if (!this.released) {
            checkNativeHandle();
            
            // No error code returned.
            WS390ProcessGlue.pokeVMThreadDump(this.mvsIdentifier);

            if (tc.isEntryEnabled()) Tr.exit(tc, "generateJVMDump() : Done attempting to cause JVM Thread Dump.");
        } else {
            throw new ProcessOpException("Process Object already released.  No further calls allowed.");
        }
    }

    /**
     * Not supported on z/OS.
     */
    public String getCurrentProcessUser() throws NotSupportedException, ProcessOpException {
        // User and group queries and changes are not supported on z/OS and always throw
        // NotSupportedException.
        throw new NotSupportedException("Not implemented for z/OS");
    }

    public void setCurrentProcessUser(String userName)
            throws NotSupportedException, AccessDeniedException, InvalidUsernameException,
            ProcessOpException, NullPointerException {
        throw new NotSupportedException("Not implemented for z/OS");
    }

    public String getCurrentProcessGroup() throws NotSupportedException, ProcessOpException {
        throw new NotSupportedException("Not implemented for z/OS");
    }

    public void setCurrentProcessGroup(String groupName) throws NotSupportedException,
            AccessDeniedException, InvalidGroupException, ProcessOpException,
            NullPointerException {
        throw new NotSupportedException("Not implemented for z/OS");
    }


    

    /**
     * Release the object if it was not released explicitly.
     */
    @Override
    protected void finalize() throws Throwable {
        
        try {
            // The null check keeps release() from throwing in checkNativeHandle. Any other
            // Throwable is swallowed so that super.finalize() still runs.
            if ((this.released == false) && (this.mvsIdentifier != null)) {
                release();
            }
        } catch (Throwable th) {
            // Empty body on purpose.
        } finally {
            super.finalize();
        } 
    }
    
    /**
     * Whether or not this object uses POSIX threading model.
     * @return true if POSIX threading.
     */
    public boolean isPOSIXThreading() {
        // z/OS processes are always reported as using POSIX threading.
        return true;
    }

    protected static String getXString(String key) {
        // Return value.
        String ret;
        
        try {
            // The bundle is cached on first use without synchronization, so concurrent first calls
            // may each load it. getBundle throws MissingResourceException rather than returning
            // null, and the catch below turns that into returning the key itself.
            if (resourceBundle == null) {
                resourceBundle = ResourceBundle.getBundle(resourceBundlePackage);
            }

            // Perform null check on resource bundle to make sure there is one
            if (resourceBundle != null) {
                ret = resourceBundle.getString(key);
            } else {
                ret = key;
            }
        } catch (MissingResourceException mre) {
            // Fall back to the key itself.
            ret = key;
        }
        
        // Return computed value.
        return ret;
    } 
        
    protected static String getXFormattedString(String key, Object [] objArray) {
        // Return value.
        String ret;
    
        try {
            // This shares the cache with getXString. A missing bundle or key returns the
            // unformatted key.
            if (resourceBundle == null) {
                resourceBundle = ResourceBundle.getBundle(resourceBundlePackage);
            }
        
            // Perform null check on resource bundle to make sure there is one
            if (resourceBundle != null) {
                ret = resourceBundle.getString(key);   
                // The {0}, {1} placeholders in the bundle text are filled from objArray.
                ret = MessageFormat.format(ret, objArray);
            } else {
                ret = key;
            }
        } catch (MissingResourceException mre) {
            // Fall back to the key itself.
            ret = key;
        }
    
        // Return computed value.
        return ret;
    }

    /**
     * Launch the process through bbo3csl.exe on behalf of the caller.  Used on
     * z/OS when the caller is not in a controller or servant JVM.
     * 
     * @param p the creation params of the process to launch
     * @return the process which scriptLaunch created
     * @throws ProcessOpException on failure to create process.
     */
    private WS390ProcessImpl scriptLaunch(CreationParams p)
                      throws ProcessOpException {
        
        WS390ProcessImpl proc = new WS390ProcessImpl();
        
        // This is the ID that is kept if no STOKEN is found in the output.
        String nullIdentifier = "0000000000000000";
        
        byte [] localPID = null;
        
        if (tc.isEntryEnabled()) Tr.entry(tc, "scriptLaunch() : Process create from shell.");
        
        try {
            // Sixteen ASCII '0' characters give 16 bytes, the same length as a STOKEN. id() then
            // returns "0000000000000000" for a process whose STOKEN could not be parsed.
            localPID = nullIdentifier.getBytes(ASCII_CP);
        } catch (UnsupportedEncodingException usece) {
            localPID = nullIdentifier.getBytes();
        }
        
        java.lang.Process p0 = null;
        int rc = 999;

        // output and error stream of p0
        BufferedReader processErrorStream = null;
        BufferedReader processOutputStream = null;
        String errorStream = null;
        String outputStream = null;
        String ln_str = null;

        try {
            Runtime runtime = Runtime.getRuntime();

            String commaSepArgs = generateCommaCommandLine(p.getCommandLineArgs());
            
            // Each array element is a separate argument to bbo3csl.exe, so the executable and the
            // comma-joined options are not split on spaces.
            final String [] command = new String [] {"bbo3csl.exe",
                                                     "start",
                                                     p.getExecutable(),
                                                     commaSepArgs};
            
            if (tc.isDebugEnabled()) Tr.debug(tc, "WS390ProcessImpl: Executing command: [" + "bbo3csl.exe" +
                                                                " start " + p.getExecutable() +
                                                                " " + commaSepArgs + "]");


            p0 = runtime.exec(command);
            // The error stream is read on a separate thread while the output stream is read
            // here, and the exit code is taken once the output stream has been read.
            processErrorStream = new BufferedReader(new InputStreamReader(p0.getErrorStream(), EBCDIC_CP));
            final BufferedReader errReader = processErrorStream;
            final String [] errHolder = new String [1];
            Thread errThread = new Thread() {
                public void run() {
                    try {
                        // errHolder stays null when bbo3csl writes nothing to stderr. Otherwise it
                        // holds every line, each ending with '\n'.
                        String line = errReader.readLine();
                        if (line != null) {
                            String text = line + '\n';
                            while ((line = errReader.readLine()) != null) {
                                text += line + '\n';
                            }
                            errHolder[0] = text;
                        }
                    } catch (Exception e) {
                        // Empty body on purpose.
                    }
                }
            };
            errThread.start();

            // Read the output stream from BBO3CSL.  If all went well, this contains the STOKEN of the
            // created process.
            processOutputStream = new BufferedReader(new InputStreamReader(p0.getInputStream(), EBCDIC_CP));
            ln_str = processOutputStream.readLine();
            if (ln_str != null) {
                outputStream = ln_str + '\n';
                while ((ln_str = processOutputStream.readLine()) != null) {
                    outputStream += ln_str + '\n';
                }
            }
            p0.waitFor();                                                                                                                  
            rc = p0.exitValue();
            if (tc.isDebugEnabled()) Tr.debug(tc, "WS390ProcessImpl: Runtime exec exit value: [" + rc + "]");
            
            // Wait until the error stream of bbo3csl has been read.
            errThread.join();
            errorStream = errHolder[0];
            if (tc.isDebugEnabled()) Tr.debug(tc, "WS390ProcessImpl: Error stream from bbo3csl:\n" + errorStream);
            
            // The output stream of BBO3CSL was read before waiting for it to exit.
            
            if (tc.isDebugEnabled()) Tr.debug(tc, "WS390ProcessImpl: Output stream of bbo3csl:\n" + outputStream);
           
        } catch (Exception err) {
            err.printStackTrace();
            throw new ProcessOpException("WS390ProcessImpl: (from shell) create failed with exception: " + err);
        } finally {
            if (p0 != null) {
                // The child is destroyed in every case, but only after both streams have been read
                // or an exception has been thrown.
                p0.destroy();
            }
        }
        
        // A non-zero bbo3csl exit code fails the create, and the collected stderr goes into the
        // message.
        if (rc != 0) {
            throw new ProcessOpException("WS390ProcessImpl: (from shell) create failed. Return code = " + rc + ", errorStream = " + errorStream);
        }
        
        try  {
                // With no output, or no marker, the default identifier is kept without any error.
                // The created process then reports id "0000000000000000".
                if (outputStream != null) {
                    int stokenPosition = 0;
                    
                    // Find the STOKEN following bbo3cslStokenStart(
                    stokenPosition = outputStream.indexOf(BBO3CSL_RETURN_STOKEN_START);
                    
                    // The STOKEN is the 16 characters right after the marker, so a marker at
                    // offset 0 puts it at 19 to 35. With fewer than 16 characters after the
                    // marker, substring throws, and the catch below reports it as a
                    // ProcessOpException.
                    if (stokenPosition != -1) {
                        // Offset at start of string.
                        int startingPosition = stokenPosition + BBO3CSL_RETURN_STOKEN_START.length();
                        // End at right spot.
                        int endingPosition = startingPosition + localPID.length;
                        
                        // Extract the STOKEN.
                        String localSTOKEN_String = outputStream.substring(startingPosition, endingPosition);
                        
                        if (tc.isDebugEnabled()) Tr.debug(tc, "WS390ProcessImpl: Determined local mvsToken "
                                                              + "to be: [" + localSTOKEN_String + "]");

                        // Only accept a token of the full length.
                        if (localSTOKEN_String.length() == localPID.length) {

                            // Store away the value we parsed off for later.
                            try {
                                localPID = localSTOKEN_String.getBytes(ASCII_CP);
                            } catch (UnsupportedEncodingException usece) {
                                localPID = localSTOKEN_String.getBytes();
                            }
                        } // Else, if it is not 16, default to 0 for the value...
                    }   
                } // Else, outputStream is null, no stoken...
                // Without a STOKEN, the default null identifier (0000000000000000) is kept.
                proc.mvsIdentifier = localPID;
                
        } catch (Exception err) {
            throw new ProcessOpException("WS390ProcessImpl (from shell) create failed. Error retrieving "
                                          + "PID/STOKEN: " + err);
        }
        
        if (tc.isEntryEnabled()) Tr.exit(tc, "scriptLaunch() : Process create from shell.");
        
        return proc;
    
    }

    
    /**
     * Joins the non-empty arguments into a comma separated string.
     * @param args  Arguments to join.
     * @return comma separated string that should be passed to the OPTIONS argument
     * of MGCRE
     */
    private static String generateCommaCommandLine (String [] args) {
       StringBuilder strBuf = new StringBuilder("");
        
        if (args != null) {
            for (int i=0;i<args.length;i++) {
                String arg = args[i];
                
                // Skip null or empty members of the array.
                if (arg == null || arg.equals("")) {
                    continue;
                }
                
                // Strip leading and trailing commas from the argument.
                arg = arg.trim();
                // Whitespace is trimmed first, then leading and trailing commas are stripped, so
                // an argument cannot add extra comma-separated options. For example, ",x," becomes
                // "x".
                arg = processArg(arg); 
                // Throw in a comma if an earlier argument was already added.
                if (strBuf.length() > 0) {
                    strBuf.append(",");
                }
                strBuf.append(arg);
                
            }
        } 
        
        // The trim removes whitespace at the ends of the joined result, but not commas.
        return strBuf.toString().trim();
    }
    
    // Strips leading and trailing commas, recursively.
    private static String processArg(String arg) {
        if (arg != null) {
            // The length guard keeps a lone comma. For example ",,a," becomes "a", but ",,"
            // becomes "," and stops there, because a one-character string is never stripped or
            // recursed on.
            if (arg.startsWith(",") && (arg.length() > 1)) {
                arg = arg.substring(1, arg.length());
            } 
            
            if (arg.endsWith(",") && (arg.length() > 1)) {
                arg = arg.substring(0, arg.length()-1);
            }
            
            arg = arg.trim();
            
            // Re-call if another word break has been found.
            if ((arg.startsWith(",")) || (arg.endsWith(","))) {
                if (arg.length() > 1) {
                    arg = processArg(arg);
                }
            }
        }
        return arg;
    }
}
