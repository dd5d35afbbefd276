/*
 * Signals that creating a process timed out, reporting the same generic code as a plain
 * ProcessOpException.
 */
package zero.management.nativ.process.exception;

public class CreateProcessTimeoutException extends ProcessOpException {
    private static final long serialVersionUID = 4987556534198640944L;

    public CreateProcessTimeoutException(String s) {
        super(s);
    }

    public CreateProcessTimeoutException() {
    }

    public CreateProcessTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }

    public CreateProcessTimeoutException(Throwable cause) {
        super(cause);
    }

    /**
     * SYSTEM_ERROR is also the base class default, so code that switches on getExceptionType
     * cannot tell a timeout apart by code alone.
     */
    public int getExceptionType() {
        return SYSTEM_ERROR;
    }
}
