/*
 * Exception reporting that the native process library could not be used, tagged with its own code
 * so it can be told apart from other ProcessOpException failures.
 */
package zero.management.nativ.process.exception;

public class NativeLibraryNotAvailableException extends ProcessOpException {

    private static final long serialVersionUID = -6739775654376818818L;

    public NativeLibraryNotAvailableException(String s) {
        super(s);
    }

    public NativeLibraryNotAvailableException() {
    }

    public NativeLibraryNotAvailableException(String message, Throwable cause) {
        super(message, cause);
    }

    public NativeLibraryNotAvailableException(Throwable cause) {
        super(cause);
    }

    /**
     * Returns 15, the highest code defined in ProcessOpException.
     */
    public int getExceptionType() {
        return NATIVE_PROCESS_LIBRARY_NOT_AVAILABLE;
    }
}
