package zero.management.nativ.process.exception;

public class InvalidGroupException extends ProcessOpException {
    private static final long serialVersionUID = -4905335930377813519L;

    public InvalidGroupException(String s) {
        super(s);
    }

    public InvalidGroupException() {
    }

    public InvalidGroupException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidGroupException(Throwable cause) {
        super(cause);
    }

    /**
     * Gives INVALID_GROUPNAME (2) so the failure can be classified by code rather than by class.
     */
    public int getExceptionType() {
        return INVALID_GROUPNAME;
    }
}
