/*
 * Base checked exception for native process operations, pairing a message or cause with an integer
 * code from getExceptionType. Subclasses override that method to return one of the constants
 * below, while the base class and CreateProcessTimeoutException return SYSTEM_ERROR.
 */
package zero.management.nativ.process.exception;

public class ProcessOpException extends Exception {
    private static final long serialVersionUID = 6210223201055870211L;

    /**
     * The codes run from 1 to 15 without gaps and none is 0, so 0 never names a valid type.
     */
    public static final int INVALID_PRIORITY = 1;
    public static final int INVALID_GROUPNAME = 2;
    public static final int INVALID_USERNAME = 3;
    public static final int INVALID_DIRECTORY = 4;
    public static final int INVALID_PROCESS_GROUP = 5;
    public static final int INVALID_FILE = 6;
    public static final int PROCESS_HAS_EXITED = 7;
    public static final int PROCESS_STILL_ACTIVE = 8;
    public static final int WAIT_FOR_SELF_TERM = 9;
    public static final int SYSTEM_ERROR = 10;
    public static final int INVALID_EXECUTABLE = 11;
    public static final int OUT_OF_FILE_HANDLES = 12;
    public static final int OUT_OF_MEMORY = 13;
    public static final int ACCESS_DENIED = 14;
    public static final int NATIVE_PROCESS_LIBRARY_NOT_AVAILABLE = 15;

    public ProcessOpException(String s) {
        super(s);
    }

    public ProcessOpException() {
    }

    public ProcessOpException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProcessOpException(Throwable cause) {
        super(cause);
    }

    /**
     * Default code for a failure that has no more specific type; subclasses override this to
     * report their own.
     */
    public int getExceptionType() {
        return SYSTEM_ERROR;
    }
}
