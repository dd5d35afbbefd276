/* Stand-in for the vendor PHP engine API (com.ibm.phpj), which cannot be had. It runs no PHP. */
package com.ibm.phpj.xapi.types;

/** Resolves a variable lazily, on its first use. */
public interface XAPIValueCallback {
    Object resolveValue(String variableName);
}
