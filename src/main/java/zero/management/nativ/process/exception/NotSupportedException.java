package zero.management.nativ.process.exception;

public class NotSupportedException extends ProcessOpException {
    private static final long serialVersionUID = -7306425000829271644L;

    public NotSupportedException(String s) {
        super(s);
    }

    public NotSupportedException() {
    }

    public NotSupportedException(String message, Throwable cause) {
        super(message, cause);
    }

    public NotSupportedException(Throwable cause) {
        super(cause);
    }

    /**
     * Returns SYSTEM_ERROR like the base class, because the constants define no separate code for an operation the platform does not support.
     */
    public int getExceptionType() {
        return SYSTEM_ERROR;
    }
}
