/* Stand-in for the vendor PHP engine API (com.ibm.phpj), which cannot be had. It runs no PHP. */
package com.ibm.phpj.sapi;

public enum SAPIExceptionCode {
    ErrorRaised, ScriptFailed
}
