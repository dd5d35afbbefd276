package zero.management.nativ.process.exception;

public class InvalidUsernameException extends ProcessOpException {
    private static final long serialVersionUID = -1403760255380729260L;

    public InvalidUsernameException(String s) {
        super(s);
    }

    public InvalidUsernameException() {
    }

    public InvalidUsernameException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidUsernameException(Throwable cause) {
        super(cause);
    }

    /**
     * Gives INVALID_USERNAME (3) so the failure can be classified by code rather than by class.
     */
    public int getExceptionType() {
        return INVALID_USERNAME;
    }
}
