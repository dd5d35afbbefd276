/* Stand-in for the vendor PHP engine API (com.ibm.phpj), which cannot be had. It runs no PHP. */
package com.ibm.phpj.sapi;

/** What the host provides to the runtime; the host overrides the callbacks it serves. */
public abstract class SAPICallbacks {

    public void setCookie(String name, String value, Integer maxAge, String path, String domain,
            Boolean secure, Boolean httpOnly) {
    }
}
