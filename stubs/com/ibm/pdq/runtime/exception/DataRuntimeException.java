/*
 * Stand-in for the vendor data runtime's exception type (the runtime cannot be had): only the
 * constructors zero.data uses. Unchecked, as the callers in zero.resource expect.
 */
package com.ibm.pdq.runtime.exception;

public class DataRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DataRuntimeException(String message) {
        super(message);
    }

    public DataRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
