package zero.management.nativ.process.exception;

public class OutOfMemoryException extends ProcessOpException {
    private static final long serialVersionUID = 8816040411927338253L;

    public OutOfMemoryException(String s) {
        super(s);
    }

    public OutOfMemoryException() {
    }

    public OutOfMemoryException(String message, Throwable cause) {
        super(message, cause);
    }

    public OutOfMemoryException(Throwable cause) {
        super(cause);
    }

    /**
     * Gives OUT_OF_MEMORY (13) so the failure can be classified by code rather than by class.
     */
    public int getExceptionType() {
        return OUT_OF_MEMORY;
    }
}
