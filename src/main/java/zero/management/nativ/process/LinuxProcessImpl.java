package zero.management.nativ.process;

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
import zero.management.nativ.process.linuxutil.Mutex;
import zero.management.nativ.process.linuxutil.ThreadUtil;
import zero.network.util.ejs.ras.Tr;
import zero.network.util.ejs.ras.TraceComponent;
import zero.network.util.ffdc.FFDCFilter;

/**
 * A class that wraps a native implementation of a process object on Linux.
 * This class also acts as a factory for process objects.
 */

public class LinuxProcessImpl extends UnixProcessImpl {
  private static TraceComponent tc = Tr.register(LinuxProcessImpl.class, null, null);

  //thread in which the process is spawned and operated on
  private LinuxProcessSpawnerThread pSpawner = null;
  /**
   * Guards pSpawner between isAlive and the waitForTermination methods, so at most one of them
   * joins the spawner thread and clears the field.
   */
  private Mutex spawnerThreadMutex = null;

  public LinuxProcessImpl () {
    super();
    spawnerThreadMutex = new Mutex();
  }

  @Override
  public Process create(CreationParams p) throws ProcessOpException {
    if (tc.isEntryEnabled()) {
      Tr.entry(tc, "create() : Calling for a process create.");
    }
    //sanity checks
    if (p == null) {
      throw new ProcessOpException("A 'null' value was passed in for creation parameters.  Cannot execute.");
    }
    if (p.getExecutable() == null) {
      throw new InvalidExecutableException("A 'null' string was passed in as executable.  Cannot execute.");
    }
    // This instance only acts as a factory. The returned process is a separate object with its own
    // spawner thread and mutex.
    LinuxProcessImpl proc = new LinuxProcessImpl();

    if (tc.isDebugEnabled()) {
      Tr.debug(tc, "Creation params are: " + p.toString());
    }

    try {
      //instead of spawning the process directly, spawn it in a new spawner thread
      //for every creation; later operations on the process are handed to that thread.
      proc.initializeProcess(new LinuxProcessSpawnerThread(p));
    } catch (Exception ex) {
      // Generic fallback wrapping the original text. Only the exception types listed below are
      // replaced with a formatted message of the same kind.
      ProcessOpException poe = new ProcessOpException(ex.toString());
      if (ex instanceof InvalidUsernameException) {
        String msg = getXFormattedString ("PROC0001E",new Object[] {p.getUserId()});
        poe = new InvalidUsernameException(msg);
      } else if (ex instanceof InvalidGroupException) {
        String msg = getXFormattedString ("PROC0002E",new Object[] {p.getGroupId()});
        poe = new InvalidGroupException(msg);
      } else if (ex instanceof InvalidDirectoryException) {
        String msg = getXFormattedString ("PROC0003E",new Object[] {p.getWorkingDirectory()});
        poe = new InvalidDirectoryException(msg);
      } else if (ex instanceof InvalidExecutableException) {
        String msg = getXFormattedString ("PROC0004E",new Object[] {p.getExecutable()});
        poe = new InvalidExecutableException(msg);
      } else if (ex instanceof InvalidPriorityException) {
        String msg = getXFormattedString ("PROC0005E",new Object[] {p.getProcessPriority()});
        poe = new InvalidPriorityException(msg);
      } else if (ex instanceof InvalidProcessGroupException) {
        String msg = getXFormattedString ("PROC0006E",new Object[] {p.getProcessGroupId()});
        poe = new InvalidProcessGroupException(msg);
      } else if (ex instanceof InvalidFileException) {
        // Five message arguments: user id, working directory, then three standard file names. Null
        // or blank values become "".
        Object[] params = new Object[5];
        if (p.getUserId() == null || p.getUserId().trim().equals("")) {
          params[0] = "";
        } else {
          params[0] = p.getUserId().trim();
        }
        if (p.getWorkingDirectory() == null || p.getWorkingDirectory().trim().equals("")) {
          params[1] = "";
        } else {
          params[1] = p.getWorkingDirectory().trim();
        }
        if (p.getStdFileNames() != null) {
          String[] fNames = p.getStdFileNames();
          // A non-null std file name array must hold at least three entries, or this throws
          // ArrayIndexOutOfBoundsException.
          if (fNames[CreationParams.STDIN] != null) {
            params[2] = fNames[CreationParams.STDIN];
          } else {
            params[2] = "";
          }
          if (fNames[CreationParams.STDOUT] != null) {
            params[3] = fNames[CreationParams.STDOUT];
          } else {
            params[3] = "";
          }
          if (fNames[CreationParams.STDERR] != null) {
            params[4] = fNames[CreationParams.STDERR];
          } else {
            params[4] = "";
          }
        } else {
          params[2] = "";
          params[3] = "";
          params[4] = "";
        }
        // When every argument is empty, a message without arguments is used.
        if (params[0].equals("") && params[1].equals("") && params[2].equals("") && params[3].equals("") && params[4].equals("")) {
          String msg = getXString("PROC0007E");
          poe = new InvalidFileException(msg);
        } else if (p.getUserId() != null) {
          String msg = getXFormattedString ("PROC0015E",params);
          poe = new InvalidFileException(msg);
        } else {
          String msg = getXFormattedString ("PROC0016E",params);
          poe = new InvalidFileException(msg);
        }
      } else if (ex instanceof OutOfFileHandlesException) {
        String msg = getXString("PROC0008E");
        poe = new OutOfFileHandlesException(msg);
      } else if (ex instanceof OutOfMemoryException) {
        String msg = getXString("PROC0009E");
        poe = new OutOfMemoryException(msg);
      } else if (ex instanceof CreateProcessTimeoutException) {
        String msg = getXFormattedString ("PROC0031E", new Object[] {p.getExecutable(),p.getProcessPriority()});
        poe = new CreateProcessTimeoutException(msg);
      }
      throw poe;
    }

    // A detached process gets no further operations through its spawner. This blocks until that
    // thread exits and leaves pSpawner null, so later calls use the native glue path.
    if (p.getDetachProcess()) {
      proc.reclaimSpawnerThread();
    }

    if (tc.isEntryEnabled()) {
      Tr.exit(tc, "create() : Process created.");
    }

    // Reached only after a successful spawn; a failed create never enters the process table.
    addToProcessTable(proc);
    return (Process)proc;
  }

  @Override
  public Process bindTo(String pid) throws ProcessOpException {
    if (tc.isEntryEnabled()) {
      Tr.entry(tc, "bindTo() : Rebinding to a running porcess.");
    }
    LinuxProcessImpl proc = null;
    if (pid != null) {
      // The table lookup and the native recreate both use the trimmed pid. For example, " 42 "
      // binds as "42".
      pid = pid.trim();
      if (!pid.equals("")) {
        // An existing table entry is reused, so binding twice to the same pid returns the same
        // object.
        Object temp = getProcessFromTable(pid);
        if (temp != null) {
          proc = (LinuxProcessImpl)temp;
        } else {
          proc = new LinuxProcessImpl();
          try {
            proc.nativeHandle = UnixProcessGlue.recreate(pid);
          } catch (Exception ex) {
            ProcessOpException poe = new ProcessOpException(ex.toString());
            if (ex instanceof ProcessHasExitedException) {
              String msg = getXFormattedString("PROC0010E",new Object[] {pid});
              poe = new ProcessHasExitedException(msg);
            }
            throw poe;
          }
          addToProcessTable(proc);
        }
        if (tc.isEntryEnabled()) {
          Tr.exit(tc, "bindTo() : Done with rebind.");
        }
        return (Process)proc;
      }
    }
    // Reached only for a null pid, or one that is empty after trimming.
    if (pid == null) {
      throw new ProcessOpException("A 'null' string was passed in as the identifier for the process to bind to.  Cannot bind.");
    }
    throw new ProcessOpException("PID cannot be an empty string.  Cannot bind.");
  }

  @Override
  public Process createSelf() throws ProcessOpException {
    if (tc.isEntryEnabled()) {
      Tr.entry(tc, "createSelf() : Creating a process object to represent ourself.");
    }
    LinuxProcessImpl proc = new LinuxProcessImpl();
    //TODO: add check for return values/exceptions from this call as needed.
    proc.nativeHandle = UnixProcessGlue.createSelf();
    if (tc.isEntryEnabled()) {
      Tr.exit(tc, "createSelf() : Done creating self-process object.");
    }
    return proc;
  }

  @Override
  public void setCurrentProcessUser(String userName) throws NotSupportedException, AccessDeniedException, InvalidUsernameException, ProcessOpException, NullPointerException {
     // Always throws, whatever the argument.
     throw new NotSupportedException("The Linux OS when running processes with the old " +
        "LinuxThreads pthreads implementation cannot perform this operation due to non-" +
        "POSIX behaviors of LinuxThreads.  OS Limitation.");
  }

  @Override
  public void setCurrentProcessGroup(String groupName) throws NotSupportedException, AccessDeniedException, InvalidGroupException, ProcessOpException, NullPointerException {
    throw new NotSupportedException("The Linux OS when running processes with the old " +
       "LinuxThreads pthreads implementation cannot perform this operation due to non-" +
       "POSIX behaviors of LinuxThreads.  OS Limitation.");
  }

  @Override
  public boolean isPOSIXThreading() {
    boolean retVal = false;
    retVal = ThreadUtil.isPOSIXThreading();
    return retVal;
  }

  @Override
  public void waitForTermination() throws ProcessOpException {
    ProcessOpException poe = null;
    if (tc.isEntryEnabled()) {
      Tr.entry(tc, "waitForTermination() : Requesting to wait for process termination");
    }
    if (!released) {
      checkNativeHandle();
      //lock the spawnerThreadMutex before doing any operations with
      //pSpawner as we might be calling from isAlive at the time this
      //method is called.
      spawnerThreadMutex.lock();
      if (pSpawner != null && pSpawner.isAlive()) {
        if (tc.isDebugEnabled()) {
          Tr.debug(tc, "Setting PM thread operaton to WAIT_FOR_PROCESS");
        }
        pSpawner.setOperation(LinuxProcessSpawnerConstants.WAIT_FOR_PROCESS,null);
        pSpawner.interrupt();
        if (tc.isDebugEnabled()) {
          Tr.debug(tc, "Halting this thread for results of PM thread operaton WAIT_FOR_PROCESS");
        }
        pSpawner.waitForCommandOutcome();
        //make sure that an exception didn't occur during the operation
        poe = pSpawner.getException();
        try {
          if (tc.isDebugEnabled()) {
            Tr.debug(tc, "Waiting for pSpawner thread to terminate.");
          }
          // Blocks until the spawner thread exits. Clearing pSpawner makes later calls use the
          // native glue path.
          pSpawner.join();
          pSpawner = null;
          //unlock since we locked above
          spawnerThreadMutex.unlock();
        } catch (InterruptedException ie) {
          FFDCFilter.processException(ie, "zero.management.nativ.process.LinuxProcessImpl.waitForTermination", "135", this);
          if (tc.isDebugEnabled()) {
            Tr.debug(tc, "The wait was aborted due to some interruption, throwing exception.");
          }
          //unlock since we locked above
          spawnerThreadMutex.unlock();
          throw new ProcessOpException(ie.toString());
        }
        //if operation failed, throw the exception back up to the caller
        if (tc.isDebugEnabled()) {
          Tr.debug(tc, "Checking to see if an operation exception occured in the PM thread.");
        }
        if (poe != null) {
          if (tc.isDebugEnabled()) {
            Tr.debug(tc, "Operation exception occured, propagating the exception.");
          }
          // The mutex is already released here, and the process is not removed from the table when
          // the wait reports an error.
          throw poe;
        }
      } else {
        //unlock since we locked above
        spawnerThreadMutex.unlock();
        if (tc.isDebugEnabled()) {
          Tr.debug(tc, "Either the PM thread is locked, doesn't exist, or has already terminated.  Calling old monitor method.");
        }
        UnixProcessGlue.waitForTermination(nativeHandle);
        //TODO: add check for return values/excpetions as needed.
      }
      removeProcessFromTable(this);
      if (tc.isEntryEnabled()) {
        Tr.exit(tc, "waitForTermination() : Done with waiting for process termination");
      }
      return;
    } else {
      throw new ProcessOpException("Process Object already released.  No further calls allowed.");
    }
  }

  @Override
  public void waitForTermination(int timeoutSeconds) throws ProcessOpException {
    if (tc.isEntryEnabled()) {
      Tr.entry(tc, "waitForTermination() : Requesting to wait for process termination over a set time.");
    }
    ProcessOpException commandException = null;
    if (!released) {
      checkNativeHandle();
      // The timeout travels to the spawner as the single element of an int array.
      int[] args = new int[1];
      args[0] = timeoutSeconds;
      // trylock rather than lock, so this call never blocks behind a concurrent isAlive or
      // waitForTermination; if the mutex is busy it falls back to the native timed wait. The lock
      // can be taken even when pSpawner is null, so every path below must unlock when islocked is
      // true.
      boolean islocked = spawnerThreadMutex.trylock();
      if (pSpawner != null && islocked && pSpawner.isAlive()) {
        if (tc.isDebugEnabled()) {
          Tr.debug(tc, "Setting PM thread operaton to WAIT_FOR_PROCESS_WITH_TIMEOUT");
        }
        pSpawner.setOperation(LinuxProcessSpawnerConstants.WAIT_FOR_PROCESS_WITH_TIMEOUT,args);
        pSpawner.interrupt();
        if (tc.isDebugEnabled()) {
          Tr.debug(tc, "Halting this thread for results of PM thread operaton WAIT_FOR_PROCESS_WITH_TIMEOUT");
        }
        pSpawner.waitForCommandOutcome();
        try {
          if (tc.isDebugEnabled()) {
            Tr.debug(tc, "Waiting for pSpawner thread to terminate.");
          }
          //make sure that an exception didn't occur during the operation
          commandException = pSpawner.getException();
          //The spawner thread can die any time.  So check to see if the
          //thread is going down, and if it is, join to it.  If we don't do
          //this, it is possible to hit a window where the thread shows up
          //alive as we ping it and then dies, and we never join to clean it up.
          if (pSpawner != null && !pSpawner.isAlive()) {
            pSpawner.join();
            pSpawner = null;
          }
          //unlock since we locked above
          spawnerThreadMutex.unlock();
          islocked = false;
        } catch (InterruptedException ie) {
          FFDCFilter.processException(ie, "zero.management.nativ.process.LinuxProcessImpl.waitForTermination", "196", this);
          if (tc.isDebugEnabled()) {
            Tr.debug(tc, "The wait was aborted due to some interruption, throwing exception.");
          }
          //unlock since we locked above
          spawnerThreadMutex.unlock();
          islocked = false;
          ProcessOpException e;
          if (commandException != null) {
            // Both messages are joined into one, so the spawner's error is not lost when the join
            // is interrupted.
            e = new ProcessOpException(ie.toString() + commandException);
          } else {
            e = new ProcessOpException(ie.toString());
          }
          throw e;
        }
        //if operation failed, throw the exception back up to the caller
        if (tc.isDebugEnabled()) {
          Tr.debug(tc, "Checking to see if an operation exception occured in the PM thread.");
        }
        if (commandException != null) {
          if (tc.isDebugEnabled()) {
            Tr.debug(tc, "Operation exception occured, propagating the exception.");
          }
          throw commandException;
        }
      } else {
        if (tc.isDebugEnabled()) {
          Tr.debug(tc, "Either the PM thread is locked, doesn't exist, or has already terminated.  Calling old monitor method.");
        }
        if (islocked) {
          //unlock since we locked above
          spawnerThreadMutex.unlock();
          islocked = false;
        }
        UnixProcessGlue.waitForTerminationWithTimeout(nativeHandle,timeoutSeconds);
        //TODO: add check for return values/excpetions as needed.
      }
      removeProcessFromTable(this);
      if (tc.isEntryEnabled()) {
        Tr.exit(tc, "waitForTermination() : Done with waiting for process termination");
      }
      return;
    } else {
      throw new ProcessOpException("Process Object already finalized.  No further calls allowed.");
    }
  }

  /**
  * Utility method to initialize a new process object from its spawner thread
  * and set the native handle to a working (non-null) state.
  * This is where exception handling for process create will occur in most cases as
  * this is called from create.
  * @param thr The spawner thread that created the process.
  */
  private void initializeProcess(LinuxProcessSpawnerThread thr) throws ProcessOpException {
    if (tc.isEntryEnabled()) {
      Tr.entry(tc, "initializeProcess() : Initializing process object.");
    }
    pSpawner = thr;
    //now check for a few conditions that might have happened as we created the process and
    //bring up exceptions if so.
    if (tc.isDebugEnabled()) {
      Tr.debug(tc, "Checking to see if the process spawned correctly.");
    }
    // On a spawn failure the spawner thread is joined before throwing so it does not linger.
    // nativeHandle stays unset.
    if (pSpawner.getException() != null) {
      if (tc.isDebugEnabled()) {
        Tr.debug(tc, "Process spawn failure, throwing exception.");
      }
      ProcessOpException e = pSpawner.getException();
      try {
        if (tc.isDebugEnabled()) {
          Tr.debug(tc, "Process spawn failure, cleaning up spawner thread.");
        }
        pSpawner.join();
      } catch (InterruptedException ie) {
        FFDCFilter.processException(ie, "zero.management.nativ.process.LinuxProcessImpl.initializeProcess", "258", this);
        if (tc.isDebugEnabled()) {
          Tr.debug(tc, "Process spawn failure, couldn't clean up spawner thread.");
        }
        // If that join is interrupted, both messages are combined into one exception.
        e = new ProcessOpException(e.toString() + ie.toString());
      }
      throw e;
    }
    if (tc.isDebugEnabled()) {
      Tr.debug(tc, "Process spawn success, setting pointer to native process structure.");
    }
    // Set only on success. create relies on this object being discarded when an exception is
    // thrown above.
    nativeHandle = pSpawner.getNativeHandle();
    if (tc.isEntryEnabled()) {
      Tr.exit(tc, "initializeProcess() : Done initializing process object.");
    }
  }

  @Override
  public boolean isAlive() throws ProcessOpException {
    int isAlive = 0; //false
    ProcessOpException results = null;
    if (tc.isEntryEnabled()) {
      Tr.entry(tc, "ping() : Checking to see if a process exists.");
    }
    if (!released) {
      checkNativeHandle();
      //lock the spawnerThreadMutex before doing any operations with
      //pSpawner, this is to prevent race conditions between the
      //ping() and waitForTermination() methods which can both join
      //to the spawner thread to clean it up.  Only one must do a join
      //on it.
      boolean islocked = spawnerThreadMutex.trylock();
      // islocked is tested before pSpawner.isAlive(), so the thread is only queried while this
      // call holds the mutex.
      if (pSpawner != null && islocked && pSpawner.isAlive()) {
        pSpawner.setOperation(LinuxProcessSpawnerConstants.CHECK_PROCESS,null);
        pSpawner.interrupt();
        if (tc.isDebugEnabled()) {
          Tr.debug(tc, "Pinging process through PM thread");
        }
        pSpawner.waitForCommandOutcome();
        //make sure that an exception didn't occur during the operation
        results = pSpawner.getException();
        //The spawner thread can die any time.  So check to see if the
        //thread is going down, and if it is, join to it.  If we don't do
        //this, it is possible to hit a window where the thread shows up
        //alive as we ping it and then dies, and we never join to clean it up.
        if (pSpawner != null && !pSpawner.isAlive()) {
          try {
            reclaimSpawnerThread();
          } catch (ProcessOpException poe) {
            //unlock since we locked above
            spawnerThreadMutex.unlock();
            throw poe;
          }
        }
        //unlock since we locked above
        spawnerThreadMutex.unlock();
        // No exception from the spawner means the process is still running.
        // ProcessHasExitedException means not alive and drops the object from the table. Any other
        // exception is passed to the caller.
        if (results == null) {
          isAlive = 1; //true
        } else {
          if (results instanceof zero.management.nativ.process.exception.ProcessHasExitedException) {
            isAlive = 0; //false
            removeProcessFromTable(this);
          } else {
            throw results;
          }
        }
      } else {
        //unlock if we locked above
        if (islocked) {
          spawnerThreadMutex.unlock();
          islocked = false;
        }
        if (tc.isDebugEnabled()) {
          Tr.debug(tc, "Either the PM thread is locked, doesn't exist, or has already terminated.  Calling old monitor method.");
        }
        isAlive = UnixProcessGlue.ping(nativeHandle);
      }
      if (tc.isEntryEnabled()) {
        Tr.exit(tc, "ping() : Done with existance check");
      }
      // The native ping returns an int; any nonzero value counts as alive.
      return (isAlive != 0);
    } else {
      throw new ProcessOpException("Process Object already released.  No further calls allowed.");
    }
  }

  @Override
  public void stop() throws ProcessOpException {
    super.stop();
  }

  @Override
  public int getExitCode() throws ProcessOpException {
    if (tc.isEntryEnabled()) {
      Tr.entry(tc, "getExitCode() : Getting process exitCode (Return code)");
    }
    int ec = 0;
    //force a ping to ensure that the internal state
    //of the thread is correct and will update if needed
    //this also throws an exception if we are not in a good
    //state to run.
    isAlive();

    ec = super.getExitCode();
    if (tc.isEntryEnabled()) {
      Tr.exit(tc, "getExitCode() : Got return code: " + ec);
    }
    return ec;
  }

  @Override
  public void release() throws ProcessOpException {
    if (tc.isEntryEnabled()) {
      Tr.entry(tc, "release() : Doing finalization on process object.");
    }
    // A second release does nothing and throws nothing, unlike the other operations, which throw
    // once released.
    if (!released) {
      if (pSpawner != null) {
        removeProcessFromTable(this);
        // Only an idle spawner (SLEEP) is told to end. In any other state the object stays
        // unreleased and an exception is thrown.
        if (pSpawner.getOperation() == LinuxProcessSpawnerConstants.SLEEP) {
          //the flag will be in a state for us to free the spawner
          checkNativeHandle();
          if (pSpawner.isAlive()) {
            // Asks the spawner to end, wakes it, then waits for it before releasing the native
            // side.
            pSpawner.setOperation(LinuxProcessSpawnerConstants.KILL_SPAWNER_THREAD,null);
            pSpawner.interrupt();
            try {
              pSpawner.join();
              pSpawner = null;
            } catch (InterruptedException ie) {
              FFDCFilter.processException(ie, "zero.management.nativ.process.LinuxProcessImpl.release", "320", this);
              throw new ProcessOpException("Could not wait for spawner thread to join");
            }
          }
          super.release();
        } else {
          //the pspawner thread is tied up do to some operation, can't finialize.
          throw new ProcessOpException("Process object is in use.  Cannot finalize.");
        }
      } else {
        //no spawner thread left to clean up.
        super.release();
      }
    }
    if (tc.isEntryEnabled()) {
      Tr.exit(tc, "release() : Done with finalization on process object.");
    }
  }

  /**
  * Used to join with the spawner thread and clear it, for example after
  * spawning a process that is specified as detached, or once the spawner
  * thread has terminated.
  */
  private void reclaimSpawnerThread() throws ProcessOpException {
    if (tc.isEntryEnabled()) {
      Tr.entry(tc, "reclaimSpawnerThread() : Join with the spawner thread.  Process spawned as 'detached'");
    }
    try {
      pSpawner.join();
      pSpawner = null;
    } catch (InterruptedException ie) {
      FFDCFilter.processException(ie, "zero.management.nativ.process.LinuxProcessImpl.reclaimSpawnerThread", "371", this);
      throw new ProcessOpException("Could not wait for spawner thread to join");
    }
    if (tc.isEntryEnabled()) {
      Tr.exit(tc, "reclaimSpawnerThread() : Joined with the spawner thread.");
    }
  }
}
