/* Stand-in for the vendor PHP engine API (com.ibm.phpj), which cannot be had. It runs no PHP. */
package com.ibm.phpj.xapi;

/** Unchecked: stream types throw it from open() without a throws clause. */
public class XAPIException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public XAPIException(XAPIExceptionCode code) {
        super(String.valueOf(code));
    }
}
