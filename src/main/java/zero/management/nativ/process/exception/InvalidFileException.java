package zero.management.nativ.process.exception;

public class InvalidFileException extends ProcessOpException {
    private static final long serialVersionUID = 7461520310268145502L;

    public InvalidFileException(String s) {
        super(s);
    }

    public InvalidFileException() {
    }

    public InvalidFileException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidFileException(Throwable cause) {
        super(cause);
    }

    /**
     * Gives INVALID_FILE (6) so the failure can be classified by code rather than by class.
     */
    public int getExceptionType() {
        return INVALID_FILE;
    }
}
