/*
 * Starts a daemon thread that spawns a native Unix process and then serves commands about it:
 * waiting for it to exit, waiting with a timeout, checking that it still exists, or ending the
 * poll. The constructor starts the thread, and run creates the process. Unless the process is
 * detached, run then enters commandPoll, which sleeps on this object's monitor until a command is
 * pending. Callers post a command with setOperation and block in waitForCommandOutcome until
 * operation is back to PM_WAIT; results come back through the shared failedException field. The
 * volatile handle and exception fields let getNativeHandle and getException poll from other
 * threads while creation runs on the spawner thread.
 */
package zero.management.nativ.process;

import zero.management.nativ.process.exception.ProcessHasExitedException;
import zero.management.nativ.process.exception.ProcessOpException;
import zero.network.util.ejs.ras.Tr;
import zero.network.util.ejs.ras.TraceComponent;
import zero.network.util.ffdc.FFDCFilter;

class LinuxProcessSpawnerThread extends Thread {
    private static TraceComponent tc = Tr.register(LinuxProcessSpawnerThread.class, null, null);

    // Operation codes handled by the command poll
    private static final int PM_WAIT = 0;
    private static final int PM_WAIT_FOR_PROC_TERM = 1;
    private static final int PM_WAIT_FOR_PROC_TERM_WITH_TIMEOUT = 2;
    private static final int PM_EXIT_THREAD = 3;
    private static final int PM_PROCESS_EXISTS = 4;

    /**
     * Set to PM_WAIT in the constructor before start(), because getOperation synchronizes on this
     * field and a null would throw NullPointerException. After construction it is written only
     * while holding the wait lock.
     */
    private Integer operation = null;
    /**
     * Stays 0 until the spawner thread's native create returns; volatile so that getNativeHandle,
     * polling from another thread, sees the write.
     */
    private volatile long nativeHandle;
    private CreationParams pParams = null;
    /**
     * Holds the last failure from creation or from a command, or null. A non-null value also ends
     * the polling loops in getNativeHandle and getException.
     */
    private volatile ProcessOpException failedException = null;
    /**
     * Arguments for the current command; only the timed wait reads them, passing params[0] as the
     * timeout.
     */
    private int[] params = null;
    /**
     * Held while a command is dispatched and while operation or params change, so a poster or
     * waitForCommandOutcome never sees a command half done.
     */
    private Object wait = new Object();
    /**
     * Set once the process is created; getException waits for this or for a failure.
     */
    volatile boolean initialized = false;
    /**
     * Copied from the creation parameters; when true, run returns after creation without entering
     * the command poll.
     */
    boolean startDetached = false;
    /**
     * Once true, setOperation ignores new commands; set when the poll ends and again when run
     * finishes.
     */
    boolean exiting = false;

    /**
     * Starts the thread at once and returns without waiting, so the process may not exist yet;
     * getNativeHandle or getException block until creation is done. Daemon status keeps this
     * thread from holding the JVM open.
     */
    LinuxProcessSpawnerThread(CreationParams creationParams) throws ProcessOpException {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "LinuxProcessSpawnerThread() : Constructing PM thread");

        this.pParams = creationParams;
        this.operation = PM_WAIT;

        setDaemon(true);
        start();

        if (tc.isEntryEnabled())
            Tr.exit(tc, "LinuxProcessSpawnerThread() : Done constructing PM thread");
    }

    /**
     * Runs on the spawner thread. If the native create throws, initialized stays false and run
     * stores the exception, which is what releases callers blocked in getException or
     * getNativeHandle.
     */
    private void createProcess() throws ProcessOpException {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "createProcess() : Spawning process...");

        // The environment passes through EnvUtilImpl.static_expandEnvironment before it reaches
        // native code; every other creation parameter is passed as given.
        nativeHandle = UnixProcessGlue.create(pParams.getExecutable(),
                                              pParams.getCommandLineArgs(),
                                              EnvUtilImpl.static_expandEnvironment(pParams.getEnvironment()),
                                              pParams.getWorkingDirectory(),
                                              pParams.getProcessPriority(),
                                              pParams.getStdFileNames(),
                                              pParams.getUmask(),
                                              pParams.getGroupId(),
                                              pParams.getUserId(),
                                              pParams.getProcessGroupId(),
                                              pParams.getProcessName(),
                                              pParams.getInheritParentStreams(),
                                              pParams.getDetachProcess());

        // Reached only when create returns without an exception.
        initialized = true;

        if (pParams.getDetachProcess()) {
            startDetached = true;
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "createProcess() : Done spawning process...");
    }

    /**
     * Blocks the spawner thread until the process ends. It is called from the poll while both
     * locks are held, so setOperation and the lock step in waitForCommandOutcome wait for it too.
     */
    private void waitForProcess() throws ProcessOpException {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "waitForProcess() : Waiting for process to exit.");

        if (tc.isDebugEnabled())
            Tr.debug(tc, "Calling nativeCode to wait.");

        UnixProcessGlue.waitForTermination(nativeHandle);

        if (tc.isEntryEnabled())
            Tr.exit(tc, "waitForProcess() : Done waiting for process to exit.");
    }

    /**
     * Stops the process through the native Unix glue.
     * @throws ProcessOpException
     */
    protected void stopProcess() throws ProcessOpException {
        // Takes neither lock and runs on the caller's thread rather than through the poll, so it
        // can act while the poll is blocked waiting for the process.
        if (tc.isEntryEnabled())
            Tr.entry(tc, "stopProcess() : Stopping process");

        UnixProcessGlue.stop(nativeHandle);

        if (tc.isEntryEnabled())
            Tr.exit(tc, "stopProcess() : Done stopping process.");
    }

    /**
     * Thread body: create the process, then serve commands unless detached. A ProcessOpException
     * from either step is recorded in failedException for the polling callers.
     */
    public void run() {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "run() : Starting up PM thread...");

        try {
            createProcess();

            // A detached process gets no command poll, so the thread finishes right after
            // creation.
            if (!startDetached) {
                commandPoll();
            }
        }
        catch (ProcessOpException pe) {
            FFDCFilter.processException(pe, "zero.management.nativ.process.LinuxProcessSpawnerThread.run", "143", this);

            failedException = pe;
        }

        // Marks the thread as done on every path, including a failed create, so setOperation drops
        // later commands and waitForCommandOutcome sees PM_WAIT and returns.
        synchronized (this) {
            synchronized (wait) {
                exiting = true;
                operation = PM_WAIT;
            }
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "run() : PM Thread exited.");
    }

    /**
     * Runs with the monitor of this held, since commandPoll calls it, and waits on that monitor. A
     * command is dispatched only through the InterruptedException path. That exception is thrown
     * here when an operation is already pending, or by wait() when the thread is interrupted. A
     * normal return from wait() makes the poll loop call this again, which then sees the pending
     * operation and throws.
     */
    private synchronized void waitForOperation() throws InterruptedException {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "waitForOperation() : PM Thread Waiting for operation to perform.");

        if (getOperation() == PM_WAIT) {
            wait();

            if (tc.isEntryEnabled())
                Tr.exit(tc, "waitForOperation() : PM Thread interrupted, operation to perform.");
        }
        else {
            if (tc.isEntryEnabled())
                Tr.exit(tc, "waitForOperation() : PM Thread OP isn't currently SLEEP.  Therefore, operation came in before wait.");
            throw new InterruptedException();
        }
    }

    /**
     * Holds the monitor of this for its whole run and releases it only inside wait(), so
     * setOperation can post a command only while the poll is idle in wait().
     */
    private synchronized void commandPoll() throws ProcessOpException {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "commandPoll() : PM Thread command poll started.");

        boolean continueLoop = true;

        while (continueLoop) {
            try {
                waitForOperation();
            }
            catch (InterruptedException e) {
                // The wait lock is held for the whole dispatch, so waitForCommandOutcome cannot
                // pass its lock step until the command and the reset to PM_WAIT are both done.
                synchronized (wait) {
                    switch (getOperation()) {
                        // A wake-up with no pending command just loops back to waiting.
                        case PM_WAIT:
                            if (tc.isDebugEnabled())
                                Tr.debug(tc, "PM Thread requested to sleep.");

                            continueLoop = true;
                            break;

                        case PM_WAIT_FOR_PROC_TERM:
                            if (tc.isDebugEnabled())
                                Tr.debug(tc, "PM Thread requested to wait for process to terminate.");

                            try {
                                waitForProcess();
                            }
                            catch (ProcessOpException poe) {
                                failedException = poe;
                            }

                            // Waiting for exit ends the poll whether or not the native wait
                            // failed.
                            exiting = true;
                            continueLoop = false;

                            operation = PM_WAIT;
                            break;

                        case PM_WAIT_FOR_PROC_TERM_WITH_TIMEOUT: {
                            if (tc.isDebugEnabled())
                                Tr.debug(tc, "PM Thread requested to wait for process (with a timeout).");
                            // Without params this exception leaves commandPoll, and run records
                            // it, ending the thread.
                            if (params == null)
                                throw new ProcessOpException();

                            int pingResult = 0;

                            if (tc.isDebugEnabled())
                                Tr.debug(tc, "Calling native to wait with a timeout.");
                            try {
                                // Cleared first so that an error left by an earlier command is not
                                // reported for this one.
                                failedException = null;
                                if (tc.isDebugEnabled())
                                    Tr.debug(tc, "Calling native to wait with a timeout.");
                                UnixProcessGlue.waitForTerminationWithTimeout(nativeHandle, params[0]);
                                if (tc.isDebugEnabled())
                                    Tr.debug(tc, "Exited the waitForTerm call.");
                            }
                            catch (Exception ex) {
                                if (tc.isDebugEnabled())
                                    Tr.debug(tc, "Exited the waitForTerm call with an exception.");

                                failedException = (ProcessOpException) ex;
                            }

                            try {
                                if (tc.isDebugEnabled())
                                    Tr.debug(tc, "Pinging the process to make sure it's there.");
                                pingResult = UnixProcessGlue.ping(nativeHandle);
                            }
                            catch (Exception ex) {
                                if (tc.isDebugEnabled())
                                    Tr.debug(tc, "Some problem, process gone.");

                                pingResult = 0;
                                failedException = (ProcessOpException) ex;
                            }

                            // The ping decides the outcome. A result of 1 means the process is
                            // still there and the poll continues; 0 or a failed ping ends it.
                            // Example: a timeout that expires on a live process gives ping 1, so
                            // the caller can post another timed wait.
                            if (pingResult == 1) {
                                if (tc.isDebugEnabled())
                                    Tr.debug(tc, "Continuing loop.");

                                continueLoop = true;
                            }
                            else {
                                if (tc.isDebugEnabled())
                                    Tr.debug(tc, "Exiting loop");

                                exiting = true;
                                continueLoop = false;
                            }

                            operation = PM_WAIT;
                            break;
                        }

                        // Ends the poll without touching the process.
                        case PM_EXIT_THREAD:
                            if (tc.isDebugEnabled())
                                Tr.debug(tc, "requested to kill off the spawner thread.");

                            exiting = true;
                            continueLoop = false;

                            operation = PM_WAIT;
                            break;

                        case PM_PROCESS_EXISTS: {
                            if (tc.isDebugEnabled())
                                Tr.debug(tc, "requested to check process existance.");

                            int pingResult = 0;

                            try {
                                pingResult = UnixProcessGlue.ping(nativeHandle);

                                // A ping of 0 is reported as ProcessHasExitedException and ends
                                // the poll; any other value clears failedException and keeps
                                // polling.
                                if (pingResult == 0) {
                                    failedException = new ProcessHasExitedException();
                                    exiting = true;
                                    continueLoop = false;
                                }
                                else {
                                    failedException = null;
                                }
                            }
                            catch (Exception poe) {
                                failedException = (ProcessOpException) poe;
                                exiting = true;
                                continueLoop = false;
                            }

                            operation = new Integer(PM_WAIT);
                            break;
                        }
                    }
                }
            }
        }

        if (tc.isEntryEnabled())
            Tr.entry(tc, "commandPoll() : PM Thread command poll complete.  Exiting Poll..");
    }

    /**
     * Blocks the caller, checking once a second, until the spawner thread has a handle or creation
     * has failed. On failure it returns the handle as it stands, which is 0 if create threw. sleep
     * is the static Thread.sleep, so it pauses the caller, not the spawner.
     */
    public long getNativeHandle() {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "getNativeHandle() : Obtaining native handle (pointer) to native process object..");

        while (nativeHandle == 0
               && failedException == null) {
            try {
                sleep(1000);
            }
            catch (InterruptedException ie) {
                // no-op
            }
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "getNativeHandle() : Obtained native handle (pointer) to native process object.");
        return nativeHandle;
    }

    /**
     * Posts a command and its arguments, and does nothing once exiting is set. Because it is
     * synchronized on this, it can only go through while the poll is inside wait().
     */
    public synchronized void setOperation(int op, int[] prms) {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "setOperation() : Setting operation to perform.");
        if (!exiting) {
            synchronized (wait) {
                operation = op;
                params = prms;
            }
        }
        if (tc.isEntryEnabled())
            Tr.exit(tc, "setOperation() : Set operation to perform.");
    }

    /**
     * Waits on the caller's thread, once a second, until creation has succeeded or failed, then
     * returns the current failure. Right after a successful create this is null; later it reflects
     * the last command.
     */
    public ProcessOpException getException() {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "getException() : Getting exception object");
        while ((!initialized) && (failedException == null)) {
            try {
                sleep(1000);
            }
            catch (InterruptedException ie) {
                // no-op
            }
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "getException() : Got exception object");

        return failedException;
    }

    /**
     * Synchronizes on the Integer object that operation currently refers to.
     */
    protected int getOperation() {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "getOperation() : Getting operation to perform.");
        synchronized (operation) {
            if (tc.isEntryEnabled())
                Tr.exit(tc, "getOperation() : Got operation to perform.");
            return operation.intValue();
        }
    }

    /**
     * Polls once a second until operation is PM_WAIT again, and returns at once if no command is
     * pending or the thread has exited. The empty synchronized block makes each round wait for any
     * dispatch in progress, since the poll holds that lock from reading the command until it
     * resets operation.
     */
    public void waitForCommandOutcome() {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "waitForCommandOutcome() : Halting caller to wait for operation to complete.");

        while (true) {
            if (getOperation() == PM_WAIT)
                break;

            if (tc.isDebugEnabled())
                Tr.entry(tc, "waitForCommandOutcome() : Operation currently is: " + getOperation());

            try {
                sleep(1000);
            }
            catch (InterruptedException ie) {
                // no-op
            }

            synchronized (wait) {
                // no-op
            }
        }

        if (tc.isEntryEnabled())
            Tr.exit(tc, "waitForCommandOutcome() : Operation completed.");
    }
}
