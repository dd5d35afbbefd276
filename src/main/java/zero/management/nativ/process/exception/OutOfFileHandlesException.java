/*
 * Exception for a process operation that ran out of file handles, tagged with its own code so
 * callers can branch on getExceptionType.
 */
package zero.management.nativ.process.exception;

public class OutOfFileHandlesException extends ProcessOpException {
    private static final long serialVersionUID = -5913352988557590859L;

    public OutOfFileHandlesException(String s) {
        super(s);
    }

    public OutOfFileHandlesException() {
    }

    public OutOfFileHandlesException(String message, Throwable cause) {
        super(message, cause);
    }

    public OutOfFileHandlesException(Throwable cause) {
        super(cause);
    }

    /**
     * Returns 12, replacing the SYSTEM_ERROR default inherited from ProcessOpException.
     */
    public int getExceptionType() {
        return OUT_OF_FILE_HANDLES;
    }
}
