/*
 * Exception raised when a process would wait for its own termination, tagged with its own code for
 * callers that branch on getExceptionType.
 */
package zero.management.nativ.process.exception;

public class WaitForSelfTerminationException extends ProcessOpException {
    private static final long serialVersionUID = -8602077573462004073L;

    public WaitForSelfTerminationException(String s) {
        super(s);
    }

    public WaitForSelfTerminationException() {
    }

    public WaitForSelfTerminationException(String message, Throwable cause) {
        super(message, cause);
    }

    public WaitForSelfTerminationException(Throwable cause) {
        super(cause);
    }

    /**
     * Returns 9, replacing the SYSTEM_ERROR default inherited from ProcessOpException.
     */
    public int getExceptionType() {
        return WAIT_FOR_SELF_TERM;
    }
}
