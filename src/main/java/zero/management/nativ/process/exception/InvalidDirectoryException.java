package zero.management.nativ.process.exception;

public class InvalidDirectoryException extends ProcessOpException {
    private static final long serialVersionUID = -2211408734512378106L;

    public InvalidDirectoryException(String s) {
        super(s);
    }

    public InvalidDirectoryException() {
    }

    public InvalidDirectoryException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidDirectoryException(Throwable cause) {
        super(cause);
    }

    /**
     * Gives INVALID_DIRECTORY (4) so the failure can be classified by code rather than by class.
     */
    public int getExceptionType() {
        return INVALID_DIRECTORY;
    }
}
