package zero.management.nativ.process;

import zero.management.nativ.process.exception.ProcessOpException;

/**
 * One native process. In NetwProcessImpl, each method first requires a nonzero handle and throws
 * ProcessOpException once release() has run. The timed waitForTermination can return while the
 * process is still running, so isAlive() tells whether it actually ended. id() is a String so that
 * each platform can use its own identifier format.
 */
public interface Process {
    /**
     * Returns a <code>String</code> object which represents an identifier for
     * this Process.  This identifier may take on a different type for different
     * platforms. For Unix-based platforms, it is a String representation of
     * what POSIX describes as 'pid_t', which in Java would be represented as a
     * <code>long</code>.
     * 
     * @return A <code>String</code> object in the format for this platform.
     * @throws ProcessOpException
     */
    public String id() throws ProcessOpException;

    /**
     * This method causes the calling thread to be blocked until the process
     * being managed by this managent component has been terminated.
     * 
     * @throws ProcessOpException - An exception of this type indicates that
     *             there was a problem with the creation of the process.
     */
    public void waitForTermination() throws ProcessOpException;

    /**
     * This method causes the calling thread to be blocked until the process
     * being managed by this managent component has been terminated or if the
     * wait times out after specified number of seconds.
     * 
     * @param timeoutSeconds - Time to wait before returning to caller.
     * @throws ProcessOpException - An exception of this type indicates that
     *             there was a problem with the creation of the process.
     */
    public void waitForTermination(int timeoutSeconds) throws ProcessOpException;

    /**
     * Returns the value returned from the process when it exited.
     * 
     * @return <code>int</code> object representing the exit code of the
     *             process.
     * @throws ProcessOpException - An exception of this type indicates that
     *             there was a problem with the creation of the process.
     */
    public int getExitCode() throws ProcessOpException;

    /**
     * Returns true if the process is alive.
     * 
     * @return <code>true</code> if the process is alive, otherwise <code>false</code>.
     * @throws ProcessOpException - An exception of this type indicates that
     *             there was a problem with the creation of the process.
     */
    public boolean isAlive() throws ProcessOpException;

    /**
     * Terminates the process managed by this component.
     * 
     * @throws ProcessOpException - An exception of this type indicates that
     *             there was a problem with the creation of the process.
     */
    public void stop() throws ProcessOpException;

    /**
     * "Cleans up" anything related to the process which requires release.  This
     * method is called to ensure things like the process handle are physically
     * released by the operating system.  After a call to this method, all
     * further calls will be invalid.

     * @throws ProcessOpException - An exception of this type indicates that
     *             there was a problem with the creation of the process.
     */
    public void release() throws ProcessOpException;

    /**
     * Causes a JVM diagnostic dump to be generated in the current working
     * directory of the launching JVM.
     * 
     * @throws ProcessOpException - An exception of this type indicates that
     *             there was a problem with the creation of the process.
     */
    public void generateJVMDump() throws ProcessOpException;
}
