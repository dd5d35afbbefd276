/* Stand-in for the vendor PHP engine API (com.ibm.phpj), which cannot be had. It runs no PHP. */
package com.ibm.phpj.sapi;

public class SAPIException extends Exception {
    private static final long serialVersionUID = 1L;
    private final SAPIExceptionCode code;

    public SAPIException(SAPIExceptionCode code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public SAPIExceptionCode getExceptionCode() {
        return code;
    }
}
