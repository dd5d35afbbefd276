/*
 * Exception for an operation on a process that has already exited, tagged with its own code for
 * callers that branch on getExceptionType.
 */
package zero.management.nativ.process.exception;

public class ProcessHasExitedException extends ProcessOpException {
    private static final long serialVersionUID = 4987556534198640944L;

    public ProcessHasExitedException(String s) {
        super(s);
    }

    public ProcessHasExitedException() {
    }

    public ProcessHasExitedException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProcessHasExitedException(Throwable cause) {
        super(cause);
    }

    /**
     * Returns 7, replacing the SYSTEM_ERROR default inherited from ProcessOpException.
     */
    public int getExceptionType() {
        return PROCESS_HAS_EXITED;
    }
}
