package zero.management.nativ.process.exception;

public class AccessDeniedException extends ProcessOpException {
    private static final long serialVersionUID = 3126583017743093441L;

    public AccessDeniedException(String s) {
        super(s);
    }

    public AccessDeniedException() {
    }

    public AccessDeniedException(String message, Throwable cause) {
        super(message, cause);
    }

    public AccessDeniedException(Throwable cause) {
        super(cause);
    }

    /**
     * Gives ACCESS_DENIED (14) so the failure can be classified by code rather than by class.
     */
    public int getExceptionType() {
        return ACCESS_DENIED;
    }
}
