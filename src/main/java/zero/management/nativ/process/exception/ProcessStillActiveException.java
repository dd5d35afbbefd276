/*
 * Exception for an operation that needs a process to have ended while it is still running, tagged
 * with its own code.
 */
package zero.management.nativ.process.exception;

public class ProcessStillActiveException extends ProcessOpException {
    private static final long serialVersionUID = -3784444600055966567L;

    public ProcessStillActiveException(String s) {
        super(s);
    }

    public ProcessStillActiveException() {
    }

    public ProcessStillActiveException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProcessStillActiveException(Throwable cause) {
        super(cause);
    }

    /**
     * Returns 8, replacing the SYSTEM_ERROR default inherited from ProcessOpException.
     */
    public int getExceptionType() {
        return PROCESS_STILL_ACTIVE;
    }
}
