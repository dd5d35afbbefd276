/*
 * Implements both the process factory and the process object on top of NetwProcessGlue, keeping
 * each process as an int handle. Each factory method builds a new instance and stores the handle
 * that native code returns, leaving the factory object's own fields alone. Every Process method
 * rejects calls after release and checks for a nonzero handle before calling native code. release
 * ends the handle's use and marks the object released, and finalize does the same for objects that
 * were never released. terminate and the user and group accessors do no native work.
 */
package zero.management.nativ.process;

import zero.management.nativ.process.exception.AccessDeniedException;
import zero.management.nativ.process.exception.InvalidGroupException;
import zero.management.nativ.process.exception.InvalidUsernameException;
import zero.management.nativ.process.exception.NotSupportedException;
import zero.management.nativ.process.exception.ProcessOpException;
import zero.network.util.ejs.ras.Tr;
import zero.network.util.ejs.ras.TraceComponent;

public class NetwProcessImpl implements Process, ProcessObjectFactory {
    private static TraceComponent tc;

    static {
        // Loaded when the class is initialized, before any factory method can reach the native
        // methods.
        System.loadLibrary("WsProc");

        tc = Tr.register(NetwProcessImpl.class, null, null);
    }

    /**
     * 0 means no native handle; checkNativeHandle rejects it.
     */
    protected int nativeHandle = 0;
    /**
     * Once true, each Process method throws, including a second release.
     */
    protected boolean released = false;

    public NetwProcessImpl() {
        // do nothing
    }

    /* @see zero.management.nativ.process.ProcessObjectFactory#create(zero.management.nativ.process.CreationParams) */
    @Override
    public Process create(CreationParams creationParams) throws ProcessOpException {
        NetwProcessImpl proc = new NetwProcessImpl();
        // Only six creation parameters reach native code, and the command line is flattened into
        // bytes by getCmdlineInBytes. If native create returns 0, the object is still returned and
        // its first Process call fails in checkNativeHandle.
        proc.nativeHandle = NetwProcessGlue.create(creationParams.getExecutable(),
                                                   getCmdlineInBytes(creationParams),
                                                   creationParams.getEnvironment(),
                                                   creationParams.getWorkingDirectory(),
                                                   creationParams.getProcessPriority(),
                                                   creationParams.getStdFileNames());
        return proc;
    }

    /*
     * Builds a null-terminated command line in which each argument is quoted
     * and embedded quotes and trailing backslashes are escaped with backslashes.
     */
    static byte[] getCmdlineInBytes(CreationParams creationParams) {

        StringBuilder cmdline = new StringBuilder(4096);

        String[] args = creationParams.getCommandLineArgs();

        // Each non-null argument becomes a space followed by a quoted copy. Null arguments are
        // skipped, and an empty argument gives a space and two quotes.
        for (int i = 0; i < args.length; ++i) {
            if (args[i] != null) {
                cmdline.append(" \"");
                int argLen = args[i].length();
                int nEndBackslashes = 0;

                for (int j = 0; j < argLen; ++j) {
                    char c = args[i].charAt(j);

                    // Counts a run of backslashes. The run itself is copied as it goes, and extra
                    // copies are added only when a quote or the end of the argument follows.
                    if (c == '\\') {
                        ++nEndBackslashes;
                    } else {
                        // Backslashes directly before a quote are doubled, and the quote then gets
                        // its own backslash, so \" becomes \\\".
                        if (c == '"') {
                            while (nEndBackslashes-- > 0) {
                                cmdline.append('\\');
                            }
                            cmdline.append('\\');
                        }
                        // The reset is needed because the post-decrement loop leaves the count at
                        // -1, and any other character also breaks the run.
                        nEndBackslashes = 0;
                    }
                    cmdline.append(c);
                }
                // Trailing backslashes are doubled so that the closing quote stays a quote: dir\
                // becomes "dir\\".
                while (nEndBackslashes-- > 0) {
                    cmdline.append('\\');
                }
                cmdline.append('"');
            }
        }

        // The trailing NUL ends the string for native code. getBytes() uses the platform default
        // charset, and with no arguments the result is just the NUL.
        cmdline.append('\0');

        return cmdline.toString().getBytes();
    }

    /* @see zero.management.nativ.process.ProcessObjectFactory#bindTo(java.lang.String) */
    @Override
    public Process bindTo(String pid) throws ProcessOpException {
        NetwProcessImpl proc = new NetwProcessImpl();
        // Binds to an existing process by its id string rather than starting one.
        proc.nativeHandle = NetwProcessGlue.recreate(pid);
        return proc;
    }

    /* @see zero.management.nativ.process.ProcessObjectFactory#createSelf() */
    @Override
    public Process createSelf() throws ProcessOpException {
        NetwProcessImpl proc = new NetwProcessImpl();
        // Gets a handle for the running process itself.
        proc.nativeHandle = NetwProcessGlue.createSelf();
        return proc;
    }

    /* @see zero.management.nativ.process.ProcessObjectFactory#terminate(zero.management.nativ.process.StopParams) */
    @Override
    public void terminate(StopParams procInfo) throws ProcessOpException {}

    /* @see zero.management.nativ.process.ProcessObjectFactory#isPOSIXThreading() */
    @Override
    public boolean isPOSIXThreading() {
        return true;
    }

    /* @see zero.management.nativ.process.Process#id() */
    @Override
    public String id() throws ProcessOpException {
        // Each Process method below follows the same steps: check released, then check the handle,
        // then make the native call.
        if (!released) {
            checkNativeHandle();
            return NetwProcessGlue.id(nativeHandle);
        } else {
            throw new ProcessOpException("Process Object already released.  No further calls allowed.");
        }
    }

    /* @see zero.management.nativ.process.Process#waitForTermination() */
    @Override
    public void waitForTermination() throws ProcessOpException {
        if (!released) {
            checkNativeHandle();
            NetwProcessGlue.waitForTermination(nativeHandle);
        } else {
            throw new ProcessOpException("Process Object already released.  No further calls allowed.");
        }
    }

    /* @see zero.management.nativ.process.Process#waitForTermination(int) */
    @Override
    public void waitForTermination(int timeoutSeconds) throws ProcessOpException {
        if (!released) {
            checkNativeHandle();
            NetwProcessGlue.waitForTerminationWithTimeout(nativeHandle, timeoutSeconds);
        } else {
            throw new ProcessOpException("Process Object already released.  No further calls allowed.");
        }
    }

    /* @see zero.management.nativ.process.Process#getExitCode() */
    @Override
    public int getExitCode() throws ProcessOpException {
        if (!released) {
            checkNativeHandle();
            return NetwProcessGlue.getExitCode(nativeHandle);
        } else {
            throw new ProcessOpException("Process Object already released.  No further calls allowed.");
        }
    }

    /* @see zero.management.nativ.process.Process#isAlive() */
    @Override
    public boolean isAlive() throws ProcessOpException {
        if (!released) {
            checkNativeHandle();
            int isAlive = NetwProcessGlue.ping(nativeHandle);
            // Any nonzero ping counts as alive.
            return (isAlive != 0);
        } else {
            throw new ProcessOpException("Process Object already released.  No further calls allowed.");
        }
    }

    /* @see zero.management.nativ.process.Process#stop() */
    @Override
    public void stop() throws ProcessOpException {
        if (!released) {
            checkNativeHandle();
            NetwProcessGlue.stop(nativeHandle);
        } else {
            throw new ProcessOpException("Process Object already released.  No further calls allowed.");
        }
    }

    /* @see zero.management.nativ.process.Process#release() */
    @Override
    public void release() throws ProcessOpException {
        if (!released) {
            checkNativeHandle();
            NetwProcessGlue.done(nativeHandle);
            // Set only after done returns, so a failing check or native call leaves the object
            // unreleased.
            released = true;
        } else {
            throw new ProcessOpException("Process Object already released.  No further calls allowed.");
        }
    }

    /* @see zero.management.nativ.process.Process#generateJVMDump() */
    @Override
    public void generateJVMDump() throws ProcessOpException {
        if (!released) {
            checkNativeHandle();
            NetwProcessGlue.pokeVMThreadDump(nativeHandle);
        } else {
            throw new ProcessOpException("Process Object already released.  No further calls allowed.");
        }
    }

    /*
     * Releases the native handle if the caller has not done so.
     */
    @Override
    protected void finalize() throws Throwable {
        // These checks keep finalization from throwing, since release throws on an object already
        // released or on a 0 handle.
        if (!released && (nativeHandle != 0)) {
            release();
        }

        super.finalize();
    }

    protected void checkNativeHandle() throws ProcessOpException {
        if (tc.isEntryEnabled())
            Tr.entry(tc, "Checking validity of nativeHandle.");

        // Only the zero value is rejected here.
        if (nativeHandle == 0) {
            throw new ProcessOpException("Invalid process object.  nativeHandle (pointer) is 'null'");
        }

        if (tc.isEntryEnabled())
            Tr.entry(tc, "Done checking validity of nativeHandle.  Appears valid.");
    }

    /**
     * The four user and group accessors always throw NotSupportedException, whatever the argument.
     */
    @Override
    public String getCurrentProcessUser() throws NotSupportedException, ProcessOpException {
        throw new NotSupportedException("Not implemented for NetWare");
    }

    @Override
    public void setCurrentProcessUser(String userName) throws NotSupportedException, AccessDeniedException, InvalidUsernameException, ProcessOpException, NullPointerException {
        // userName is ignored
        throw new NotSupportedException("Not implemented for NetWare");
    }

    @Override
    public String getCurrentProcessGroup() throws NotSupportedException, ProcessOpException {
        throw new NotSupportedException("Not implemented for NetWare");
    }

    @Override
    public void setCurrentProcessGroup(String groupName) throws NotSupportedException, AccessDeniedException, InvalidGroupException, ProcessOpException, NullPointerException {
        // groupName is ignored
        throw new NotSupportedException("Not implemented for NetWare");
    }
}
