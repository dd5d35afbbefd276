/*
 * Exception for a process operation that found an unusable executable, tagged with its own code so
 * callers can branch on getExceptionType.
 */
package zero.management.nativ.process.exception;

public class InvalidExecutableException extends ProcessOpException {
    private static final long serialVersionUID = 2756948220402543818L;

    public InvalidExecutableException(String s) {
        super(s);
    }

    public InvalidExecutableException() {
    }

    public InvalidExecutableException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidExecutableException(Throwable cause) {
        super(cause);
    }

    /**
     * Replaces the base class default of SYSTEM_ERROR; the value returned is 11.
     */
    public int getExceptionType() {
        return INVALID_EXECUTABLE;
    }
}
