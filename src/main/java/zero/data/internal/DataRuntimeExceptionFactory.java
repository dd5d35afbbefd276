/*
 * Wraps messages and causes in a DataRuntimeException so that checked data failures can be
 * rethrown unchecked.
 */
package zero.data.internal;

import com.ibm.pdq.runtime.exception.DataRuntimeException;

/** Builds the unchecked exception that data access failures are reported with. */
public class DataRuntimeExceptionFactory {

    public static DataRuntimeException create(String message) {
        return new DataRuntimeException(message);
    }

    public static DataRuntimeException create(String message, Throwable cause) {
        return new DataRuntimeException(message, cause);
    }

    /**
     * The message is taken from the cause, so it is null when the cause has none.
     */
    public static DataRuntimeException create(Throwable cause) {
        return new DataRuntimeException(cause.getMessage(), cause);
    }
}
