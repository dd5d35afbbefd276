/*
 * Exception for an invalid process group, tagged with its own code so callers can branch on
 * getExceptionType instead of the class.
 */
package zero.management.nativ.process.exception;

public class InvalidProcessGroupException extends ProcessOpException {
    private static final long serialVersionUID = 284512239962458713L;

    public InvalidProcessGroupException(String s) {
        super(s);
    }

    public InvalidProcessGroupException() {
    }

    public InvalidProcessGroupException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidProcessGroupException(Throwable cause) {
        super(cause);
    }

    /**
     * Returns 5, replacing the SYSTEM_ERROR default inherited from ProcessOpException.
     */
    public int getExceptionType() {
        return INVALID_PROCESS_GROUP;
    }
}
