package zero.management.nativ.process.exception;

public class InvalidPriorityException extends ProcessOpException {
    private static final long serialVersionUID = 5560238155317201947L;

    public InvalidPriorityException(String s) {
        super(s);
    }

    public InvalidPriorityException() {
    }

    public InvalidPriorityException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidPriorityException(Throwable cause) {
        super(cause);
    }

    /**
     * Gives INVALID_PRIORITY (1) so the failure can be classified by code rather than by class.
     */
    public int getExceptionType() {
        return INVALID_PRIORITY;
    }
}
